/*
 * Turns OSHI process objects into lightweight snapshots and skips processes excluded by names and
 * paths read from osProcess.properties in the monitor configuration directory. The static
 * initializer loads that file once and fills the two filter lists. getOSProcessSimples drops
 * matching processes and maps the rest through getOSProcessSimple, which reuses snapshots from a
 * 500-entry LRU cache keyed by process ID, start time, name and path, refreshing only the state on
 * a hit. Costly attributes are read from the wrapped OSProcess on the first getter call and kept
 * afterwards.
 */
package weaver.monitor.rule.common.entity;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;
import cn.hutool.core.collection.CollectionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import oshi.software.os.OSProcess;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OSProcessSimple {

    /**
     * Set only by init; getProp reads it.
     */
    private static Properties properties;

    /**
     * Exact, case-sensitive process names to exclude. They are split on commas without trimming,
     * so "java, bash" yields " bash", which matches only a name with that leading space.
     */
    public static List<String> filterNames = new ArrayList<>();
    /**
     * Path fragments to exclude, matched as case-insensitive substrings of the executable path.
     */
    public static List<String> filterPaths = new ArrayList<>();

    static {
        init();
    }

    private static void init() {
        try {
            // Any exception here is printed and swallowed, so if the file can't be read both lists
            // stay empty and no process is filtered out.
            properties = PropUtil.getProperties(new File(RuntimeUtil.getMonitorConf(), "osProcess.properties"));
            String filterNamesChars = properties.getProperty("filterNames");
            String filterPathsChars = properties.getProperty("filterPaths");
            if (StringUtils.isNotBlank(filterNamesChars)) {
                filterNames = new ArrayList<>(Arrays.asList(filterNamesChars.split(",")));
            }
            if (StringUtils.isNotBlank(filterPathsChars)) {
                filterPaths = new ArrayList<>(Arrays.asList(filterPathsChars.split(",")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false to drop a process: its name is listed in filterNames, or its path contains any
     * filterPaths entry ignoring case. For example, an entry "system32" drops
     * C:\Windows\System32\svchost.exe. A null path contains nothing, so it passes the path check.
     */
    private static final Predicate<OSProcess> filter = osProcess -> {
        if (osProcess.getName() != null && filterNames.contains(osProcess.getName())) {
            return false;
        }
        if (filterPaths.stream().anyMatch(fp -> StringUtils.containsIgnoreCase(osProcess.getPath(), fp))) {
            return false;
        }
        return true;
    };


    /**
     * Holds at most 500 snapshots; when it is full, the least recently used entry is evicted.
     */
    private static Cache<String, OSProcessSimple> osProcessCache = CacheUtil.newLRUCache(500);

    public static OSProcessSimple getOSProcessSimple(OSProcess osProcess) {
        // Start time is part of the key so that a new process reusing an old PID gets its own
        // snapshot, e.g. "1234_5000_java_/usr/bin/java".
        String key = osProcess.getProcessID() + "_" + osProcess.getStartTime() + "_" + osProcess.getName() + "_" + osProcess.getPath();
        if (osProcessCache.containsKey(key)) {
            OSProcessSimple cached = osProcessCache.get(key);
            // Only the state is refreshed on a hit; lazily loaded fields such as kernel, user and
            // up time keep the values from their first read.
            cached.setState(osProcess.getState().name());
            return cached;
        }
        // Only cheap fields are filled here; the rest stay null until a lazy getter loads them
        // from osProcess.
        OSProcessSimple rs =  OSProcessSimple.builder()
                .osProcess(osProcess)
                .name(osProcess.getName())
                .path(osProcess.getPath())
                .state(osProcess.getState().name())
                .processID(osProcess.getProcessID())
                .parentProcessID(osProcess.getParentProcessID())
                .build();
        osProcessCache.put(key, rs);
        return rs;
    }

    /**
     * Source for the lazy getters. When it is null, for example after the no-arg constructor,
     * those getters just return the stored field.
     */
    private OSProcess osProcess;

    private String name;
    private String path;
    private String commandLine;
    private List<String> arguments;
    private Map<String, String> environmentVariables;
    private String currentWorkingDirectory;
    private String user;
    private String userID;

    private String group;
    private String state;
    private Integer processID;
    private Integer parentProcessID;
    private Long kernelTime;
    private Long userTime;
    private Long upTime;
    private Long startTime;

    /**
     * Each lazy getter follows this order: return the stored value if present, else return it
     * unchanged when there is no osProcess, else fetch it from osProcess and store it.
     */
    public String getCommandLine() {
        if (commandLine != null) {
            return commandLine;
        }
        if (this.osProcess == null) {
            return commandLine;
        }
        commandLine = this.osProcess.getCommandLine();
        return commandLine;
    }

    public List<String> getArguments() {
        // Emptiness, not null, is tested, so an empty argument list is fetched again on every
        // call.
        if (CollectionUtil.isNotEmpty(arguments)) {
            return arguments;
        }
        if (this.osProcess == null) {
            return arguments;
        }
        arguments = this.osProcess.getArguments();
        return arguments;
    }

    public String getUser() {
        if (this.user != null) {
            return this.user;
        }
        if (this.osProcess == null) {
            return this.user;
        }
        this.user = this.osProcess.getUser();
        return this.user;
    }

    public String getUserID() {
        if (this.userID != null) {
            return this.userID;
        }
        if (this.osProcess == null) {
            return this.userID;
        }
        this.userID = this.osProcess.getUserID();
        return this.userID;
    }

    public String getGroup() {
        if (this.group != null) {
            return this.group;
        }
        if (this.osProcess == null) {
            return this.group;
        }
        this.group = this.osProcess.getGroup();
        return this.group;
    }

    public Map<String, String> getEnvironmentVariables() {
        // As with arguments, an empty map is refetched on each call.
        if (this.environmentVariables != null && this.environmentVariables.size() > 0) {
            return this.environmentVariables;
        }
        if (this.osProcess == null) {
            return this.environmentVariables;
        }
        this.environmentVariables = this.osProcess.getEnvironmentVariables();
        return this.environmentVariables;
    }

    public String getCurrentWorkingDirectory() {
        if (this.currentWorkingDirectory != null) {
            return this.currentWorkingDirectory;
        }
        if (this.osProcess == null) {
            return this.currentWorkingDirectory;
        }
        this.currentWorkingDirectory = this.osProcess.getCurrentWorkingDirectory();
        return this.currentWorkingDirectory;
    }

    public Long getKernelTime() {
        if (this.kernelTime != null) {
            return this.kernelTime;
        }
        if (this.osProcess == null) {
            return this.kernelTime;
        }
        this.kernelTime = this.osProcess.getKernelTime();
        return this.kernelTime;
    }

    public Long getUserTime() {
        if (this.userTime != null) {
            return this.userTime;
        }
        if (this.osProcess == null) {
            return this.userTime;
        }
        this.userTime = this.osProcess.getUserTime();
        return this.userTime;
    }

    public Long getUpTime() {
        if (this.upTime != null) {
            return this.upTime;
        }
        if (this.osProcess == null) {
            return this.upTime;
        }
        this.upTime = this.osProcess.getUpTime();
        return this.upTime;
    }

    public Long getStartTime() {
        if (this.startTime != null) {
            return this.startTime;
        }
        if (this.osProcess == null) {
            return this.startTime;
        }
        this.startTime = this.osProcess.getStartTime();
        return this.startTime;
    }

    public static OSProcess.State getState(String name) {
        // Enum valueOf throws IllegalArgumentException for a name that is not a State constant and
        // NullPointerException for null.
        return OSProcess.State.valueOf(name);
    }


    /**
     * The state string comes from State.name(), so valueOf maps it back; RUNNING, SLEEPING and
     * WAITING all count as running.
     */
    public boolean isRunning() {
        return getState(this.state).equals(OSProcess.State.RUNNING) ||
                getState(this.state).equals(OSProcess.State.SLEEPING) ||
                getState(this.state).equals(OSProcess.State.WAITING);
    }

    public static List<OSProcessSimple> getOSProcessSimples(List<OSProcess> osProcess) {
        // Keeps the input order and returns a new list.
        return osProcess.stream().filter(filter).map(OSProcessSimple::getOSProcessSimple).collect(Collectors.toList());
    }

    /**
     * 返回 osProcess.properties 中的全部配置项
     */
    public static Map<String,Object> getProp() {
        // Each key is copied with its string value; getProperty gives null for a non-string value.
        Map<String,Object> rs = new HashMap<>();
        for (Object key: properties.keySet()) {
            String keyChars = (String) key;
            rs.put(keyChars, properties.getProperty(keyChars));
        }
        return rs;
    }


}
