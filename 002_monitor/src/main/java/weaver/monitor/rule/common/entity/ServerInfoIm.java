/*
 * Lombok data holder describing one monitored server process: its ports, install paths, start and
 * stop scripts and status flags. Each of the three port fields holds a comma-separated list, which
 * callers grow one port at a time through the add methods.
 */
package weaver.monitor.rule.common.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoIm {
    private String id;
    private String serverId;
    private Integer pid;
    private String wPid;
    private String serverName;
    private String showName;
    private String serverDesc;
    private String servertype;

    private String serverport;
    private String serverTcpPort;
    private String serverWsPort;

    private String installPath;
    private String serverDir;
    private String commandLine;
    private String serverUrl;
    private Integer serverstatus;
    private Integer isMasterNode;

    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;
    private String sortOrder;
    private String enable;
    private Integer isScanned;

    private List<Integer> nodeIds;


    /**
     * An unset (null) field takes the port as given; otherwise the port is appended, so "8080"
     * plus "8081" gives "8080,8081". Duplicates are not filtered.
     */
    public void addServerTcpPort (String port){
        if (getServerTcpPort() == null){
            setServerTcpPort(port);
        }else {
            // Copying into an ArrayList is required because the list from Arrays.asList is
            // fixed-size and add would throw UnsupportedOperationException.
            List<String> ports = new ArrayList<>(Arrays.asList(getServerTcpPort().split(",")));
            ports.add(port);
            setServerTcpPort(String.join(",", ports));
        }
    }

    /**
     * Same append rule as addServerTcpPort, applied to serverport.
     */
    public void addServerPort (String port){
        if (getServerport() == null){
            setServerport(port);
        }else {
            List<String> ports = new ArrayList<>(Arrays.asList(getServerport().split(",")));
            ports.add(port);
            setServerport(String.join(",", ports));
        }
    }

    /**
     * Same append rule, applied to serverWsPort.
     */
    public void addServerWsPort (String port){
        if (getServerWsPort() == null){
            setServerWsPort(port);
        }else {
            List<String> ports = new ArrayList<>(Arrays.asList(getServerWsPort().split(",")));
            ports.add(port);
            setServerWsPort(String.join(",", ports));
        }
    }

}
