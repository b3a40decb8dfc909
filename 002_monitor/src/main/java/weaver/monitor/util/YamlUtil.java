package weaver.monitor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

import weaver.monitor.log.Logger;

public class YamlUtil {
    private static final Logger LOGGER = Logger.getLogger(YamlUtil.class);

    /**
     * Returns an empty map when the file is missing or unreadable. An empty document makes load
     * return null, and a non-mapping root throws ClassCastException.
     */
    public static Map getYaml(File file) {
        Yaml yaml = new Yaml();
        Map map = new HashMap<String, Object>();
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            map = (Map) yaml.load(input);
            input.close();
        } catch (FileNotFoundException ignored) {
            LOGGER.error("yaml file not found,{}", file.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e.getClass().getName(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error("close stream Exception", e);
                }
            }
        }
        return map;
    }

    public static Object getObject(File file) {
        Yaml yaml = new Yaml();
        Object map = null;
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            map = yaml.load(input);
            input.close();
        } catch (FileNotFoundException ignored) {
            LOGGER.error("yaml file not found,{}", file.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e.getClass().getName(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error("close stream Exception", e);
                }
            }
        }
        return map;
    }

    /**
     * An empty file name writes nothing. Block style puts one key per line. The file is rebuilt
     * from the map, so comments and formatting are not kept.
     */
    public static void dumpYaml(String fileName, Object map) throws IOException {
        if (StringUtils.isNotEmpty(fileName)) {
            try (FileWriter fileWriter = new FileWriter(fileName)) {
                DumperOptions options = new DumperOptions();
                options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
                Yaml yaml = new Yaml(options);
                yaml.dump(map, fileWriter);
            }
        }
    }

    /**
     * A dotted key walks nested maps one segment at a time: "a.b.c" looks up "a", then "b.c"
     * inside it. A missing key gives null. A non-map value under an intermediate key throws
     * ClassCastException.
     */
    public static Object getProperty(Map<?, ?> map, Object qualifiedKey) {
        if (map == null || map.isEmpty() || qualifiedKey == null) {
            return null;
        }
        String input = String.valueOf(qualifiedKey);
        if ("".equals(input)) {
            return null;
        }
        if (input.contains(".")) {
            int index = input.indexOf(".");
            String left = input.substring(0, index);
            String right = input.substring(index + 1, input.length());
            return getProperty((Map<?, ?>) map.get(left), right);
        }
        if (map.containsKey(input)) {
            return map.get(input);
        }
        return null;
    }

    /**
     * An empty map is left unchanged. Intermediate maps are never created, so a missing segment
     * ends the walk without writing anything.
     */
    public static void setProperty(Map<?, ?> map, Object qualifiedKey, Object value) {
        if (map == null || map.isEmpty() || qualifiedKey == null) {
            return;
        }
        String input = String.valueOf(qualifiedKey);
        if (input.equals("")) {
            return;
        }
        if (input.contains(".")) {
            int index = input.indexOf(".");
            String left = input.substring(0, index);
            String right = input.substring(index + 1, input.length());
            setProperty((Map<?, ?>) map.get(left), right, value);
        } else {
            ((Map<Object, Object>) map).put(qualifiedKey, value);
        }
    }

    public static Object getProperty(String fileName, String key) {
        Map yaml = getYaml(new File(fileName));
        return getProperty(yaml, key);
    }

    /**
     * Reads the file, updates the map and rewrites the whole file, which drops comments.
     * updateByPath edits a single line instead.
     */
    public static void setProperty(String fileName, String key, String value) {
        Map yaml = getYaml(new File(fileName));
        setProperty(yaml, key, value);
        try {
            dumpYaml(fileName, yaml);
        } catch (IOException e) {
            // Handle potential file write exceptions
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Updates a specific path in the YAML content while preserving structure and comments,
     * and appends any trailing comments to the updated line
     *
     * @param yamlContent    Original YAML content
     * @param pathExpression Path to update (e.g., "key1:key2")
     * @param newValue       New value to set
     * @return Updated YAML content with appended comments if any
     */
    public static String updateByPath(String yamlContent, String pathExpression, String newValue) {
        // Path segments here are separated by ':', not '.' as in getProperty.
        String[] pathSegments = pathExpression.split(":");

        // Compose the YAML node
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(options);
        Node node = yaml.compose(new StringReader(yamlContent));

        // Find the path location
        AnnotationPosition position = findNodeByPath((MappingNode) node, pathSegments);
        if (!position.found()) {
            throw new RuntimeException("Path not found: " + pathExpression);
        }

        // Split content into lines and update the target line
        List<String> lines = new ArrayList<>(Arrays.asList(yamlContent.split("\n")));
        int targetLine = position.line;

        // Get original line with proper indentation
        String originalLine = lines.get(targetLine);
        // The replaced line is the one where the value node starts. For a scalar written after its
        // key, that is the key's own line.
        String newLine = createValueLine(originalLine, newValue);
        lines.set(targetLine, newLine);

        return String.join("\n", lines);
    }

    /**
     * Locates the nested path in the YAML tree
     * @param root       Root node to search
     * @param pathSegments Path segments
     * @return AnnotationPosition holding the line of the value at the path
     */
    private static AnnotationPosition findNodeByPath(MappingNode root, String[] pathSegments) {
        AnnotationPosition position = new AnnotationPosition();
        traversePath(root, 0, pathSegments, 0, position);
        return position;
    }

    private static void traversePath(Node currentNode, int currentDepth, String[] pathSegments, int segmentIndex,
                                     AnnotationPosition position) {
        // Once a match is found the search stops, so only the first matching path is used.
        if (position.found() || segmentIndex >= pathSegments.length) {
            return;
        }

        String currentSegment = pathSegments[segmentIndex];

        if (currentNode instanceof MappingNode) {
            for (NodeTuple tuple : ((MappingNode) currentNode).getValue()) {
                Node key = tuple.getKeyNode();
                Node value = tuple.getValueNode();

                if (key instanceof ScalarNode &&
                        ((ScalarNode)key).getValue().equals(currentSegment)) {
                    // Track position at current level
                    position.updateLine(key.getStartMark().getLine());

                    if (segmentIndex == pathSegments.length - 1) {
                        position.found = true;
                        position.line = value.getStartMark().getLine();
                        return;
                    }

                    // Recursively search deeper
                    traversePath(value, currentDepth + 1, pathSegments, segmentIndex + 1, position);
                }
            }
        }
    }

    /**
     * Creates a new YAML line with the updated value and preserves or appends comments
     * @param originalLine Original YAML line (including indentation and comments)
     * @param newValue     New value to set
     * @return             Updated YAML line with appended comments if applicable
     */
    private static String createValueLine(String originalLine, String newValue) {
        // Extract leading whitespace
        Matcher indentMatcher = Pattern.compile("^(\\s*)").matcher(originalLine);
        indentMatcher.find();
        String indent = indentMatcher.group(1);

        // Extract the key portion before the colon
        Matcher keyMatcher = Pattern.compile("^\\s*([^:]+)\\s*:\\s*").matcher(originalLine);
        String key = keyMatcher.find() ? keyMatcher.group(1) : "";

        // Keep a trailing comment unless a quote precedes it
        String endComment = "";
        // A comment is kept only if it does not start the line and no quote comes before it,
        // because a '#' inside a quoted value is not a comment.
        int commentIndex = originalLine.indexOf('#');
        if (commentIndex > 0 && !originalLine.substring(0, commentIndex).contains("\"") &&
                !originalLine.substring(0, commentIndex).contains("'")) {
            endComment = originalLine.substring(commentIndex);
        }

        // Handle quoted strings properly
        boolean needsQuotes = newValue.contains(":") || newValue.contains(" ") || newValue.contains("#");
        String formattedValue = needsQuotes ? "\"" + newValue + "\"" : newValue;

        return indent + key + ": " + formattedValue + (endComment.isEmpty() ? "" : "  " + endComment);
    }

    /**
     * Chains several path updates over one string. Each update re-parses the whole content.
     */
    public static class YamlUpdateBuilder {

        private String contents;

        private YamlUpdateBuilder(String contents){
            this.contents = contents;
        }

        public  String getContents() {
            return contents;
        }

        public static YamlUpdateBuilder newBuilder(String contents) {
            return new YamlUpdateBuilder(contents);
        }


        public YamlUpdateBuilder updateByPath(String pathExpression, String newValue){
            this.contents = YamlUtil.updateByPath(this.contents,pathExpression,newValue);
            return this;
        }

        /**
         * Returns the same content as getContents.
         */
        public String builder(){
            return this.contents;
        }
    }

    /**
     * Line position of a path located in the YAML tree
     */
    static class AnnotationPosition {
        /**
         * -1 means no key line has been recorded yet.
         */
        int line = -1;
        boolean found = false;

        boolean found() {
            return found;
        }

        void updateLine(int newLine) {
            if (line == -1) {
                line = newLine;
            }
        }
    }

    /**
     * Parse YAML content and return a map with colon-joined path keys (e.g., "a:b:c")
     *
     * @param yamlContent YAML file content as string
     * @return Map where keys are colon-joined paths and values are the corresponding values
     */
    public static Map<String, String> parseYamlToFlattenedMap(String yamlContent) {
        // Keys are joined with ':' in the same form updateByPath accepts. Lists are stored as
        // their toString text and nulls as "". The root must be a mapping.
        Yaml yaml = new Yaml();
        Map<String, Object> yamlMap = yaml.load(yamlContent);
        Map<String, String> flattenedMap = new HashMap<>();
        flattenMap("", yamlMap, flattenedMap);
        return flattenedMap;
    }

    private static void flattenMap(String prefix, Map<String, Object> source, Map<String, String> result) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + ":" + entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map) {
                // Recursively flatten nested maps
                Map<String, Object> nestedMap = (Map<String, Object>) value;
                flattenMap(key, nestedMap, result);
            } else if (value instanceof Iterable) {
                // Handle lists or arrays
                result.put(key, value.toString());
            } else {
                // Base case: Add key-value pair to the result
                result.put(key, value != null ? value.toString() : "");
            }
        }
    }
}
