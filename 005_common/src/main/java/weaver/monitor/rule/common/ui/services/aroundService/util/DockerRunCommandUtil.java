/*
 * Rewrites shell scripts so that each docker run command uses the image reported by docker load
 * output, and lists the container names given with --name. A script is split into commands on
 * semicolons and newlines outside quotes, joining backslash-continued lines. Each command is then
 * split into whitespace-separated tokens outside quotes. The image is taken as the first
 * non-option token after "run", skipping the value of known options. All methods are static and
 * share only the compiled pattern.
 */
package weaver.monitor.rule.common.ui.services.aroundService.util;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DockerRunCommandUtil {

    /**
     * Captures the rest of the line after "Loaded image:", since "." stops at a line break;
     * leading spaces are absorbed by the whitespace part of the pattern.
     */
    private static final Pattern DOCKER_LOAD_IMAGE_PATTERN =
            Pattern.compile("Loaded image:\\s*(.+)");

    private DockerRunCommandUtil() {
    }


    /**
     * When the output reports several images the last one wins: lines "Loaded image: a:1" and
     * "Loaded image: b:2" give "b:2". Returns null for blank output or when nothing matches.
     */
    public static String extractImageNameFromDockerLoadOutput(String loadOutput) {
        if (StrUtil.isBlank(loadOutput)) {
            return null;
        }
        Matcher matcher = DOCKER_LOAD_IMAGE_PATTERN.matcher(loadOutput);
        String lastMatched = null;
        while (matcher.find()) {
            lastMatched = StrUtil.trim(matcher.group(1));
        }
        return lastMatched;
    }


    /**
     * Leaves the command unchanged when either argument is blank, no "run" token exists or no
     * image token is found. Otherwise the tokens are rejoined with single spaces, so tabs and
     * repeated spaces collapse while quotes inside tokens are kept.
     */
    public static String updateSingleDockerRunImage(String dockerRunCommand, String newImageName) {
        if (StrUtil.isBlank(dockerRunCommand) || StrUtil.isBlank(newImageName)) {
            return dockerRunCommand;
        }

        List<String> tokens = tokenize(dockerRunCommand);
        if (tokens.isEmpty()) {
            return dockerRunCommand;
        }

        // Only the first exact "run" token counts; in "sudo docker run ..." it sits at index 2.
        int runIndex = -1;
        for (int i = 0; i < tokens.size(); i++) {
            if ("run".equals(tokens.get(i))) {
                runIndex = i;
                break;
            }
        }
        if (runIndex < 0) {
            return dockerRunCommand;
        }

        int imageIndex = -1;
        for (int i = runIndex + 1; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (StrUtil.isBlank(token)) {
                continue;
            }
            // The image is the first token after run that does not begin with a dash.
            if (!token.startsWith("-")) {
                imageIndex = i;
                break;
            }
            // A listed option written as two tokens consumes the next token as its value, so "-p
            // 8080:80 nginx" picks "nginx" rather than "8080:80"; the "=" form such as
            // "--name=web" is a single token and needs no skip.
            if (isOptionWithValue(token) && !token.contains("=") && i + 1 < tokens.size()) {
                i++;
            }
        }

        if (imageIndex < 0 || imageIndex >= tokens.size()) {
            return dockerRunCommand;
        }

        tokens.set(imageIndex, newImageName);
        return String.join(" ", tokens);
    }


    /**
     * Finds the loaded image, splits the script into commands, swaps the image in every docker run
     * command and rejoins all commands with a semicolon plus newline. For example "cd /a" and
     * "docker run -d old" on two lines, with output "Loaded image: new:1", become "cd /a;" and
     * "docker run -d new:1". Blank lines vanish in the split.
     */
    public static String updateScriptDockerRunImages(String script, String loadOutput) {
        if (StrUtil.isBlank(script)) {
            return script;
        }

        String newImageName = extractImageNameFromDockerLoadOutput(loadOutput);
        if (StrUtil.isBlank(newImageName)) {
            return script;
        }

        List<String> commands = splitToCommands(script);
        List<String> updatedCommands = new ArrayList<>();
        for (String command : commands) {
            String trimmed = StrUtil.trim(command);
            if (isDockerRunCommand(trimmed)) {
                updatedCommands.add(updateSingleDockerRunImage(trimmed, newImageName));
            } else {
                updatedCommands.add(trimmed);
            }
        }

        return String.join(";\n", updatedCommands);
    }


    public static List<String> extractContainerNames(String script) {
        if (StrUtil.isBlank(script)) {
            return new ArrayList<>();
        }

        // The LinkedHashSet drops repeated names and keeps first-seen order.
        Set<String> containerNames = new LinkedHashSet<>();
        List<String> commands = splitToCommands(script);
        for (String command : commands) {
            String trimmed = StrUtil.trim(command);
            if (!isDockerRunCommand(trimmed)) {
                continue;
            }

            String containerName = extractContainerNameFromDockerRun(trimmed);
            if (StrUtil.isNotBlank(containerName)) {
                containerNames.add(containerName);
            }
        }

        return new ArrayList<>(containerNames);
    }


    public static List<String> splitToCommands(String script) {
        List<String> commands = new ArrayList<>();
        if (StrUtil.isBlank(script)) {
            return commands;
        }

        // Windows and old Mac line endings become plain newlines so the loop below only has to
        // check one separator.
        String normalized = script.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder current = new StringBuilder();
        boolean inSingleQuotes = false;
        boolean inDoubleQuotes = false;

        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            // Quote state follows shell quoting: a single quote inside double quotes, or a double
            // quote inside single quotes, is literal text and does not toggle.
            if (ch == '\'' && !inDoubleQuotes) {
                inSingleQuotes = !inSingleQuotes;
                current.append(ch);
                continue;
            }
            if (ch == '"' && !inSingleQuotes) {
                inDoubleQuotes = !inDoubleQuotes;
                current.append(ch);
                continue;
            }
            // A backslash right before a newline outside single quotes is a line continuation;
            // both characters become one space so the command stays whole.
            if (ch == '\\' && !inSingleQuotes && i + 1 < normalized.length() && normalized.charAt(i + 1) == '\n') {
                current.append(' ');
                i++;
                continue;
            }
            // Semicolons and newlines split only outside quotes, so "echo 'a;b'" stays one
            // command; blank pieces are dropped.
            if (!inSingleQuotes && !inDoubleQuotes && (ch == ';' || ch == '\n')) {
                String cmd = StrUtil.trim(current.toString());
                if (StrUtil.isNotBlank(cmd)) {
                    commands.add(cmd);
                }
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }

        // Flushes the text after the last separator.
        String last = StrUtil.trim(current.toString());
        if (StrUtil.isNotBlank(last)) {
            commands.add(last);
        }

        return commands;
    }

    private static boolean isDockerRunCommand(String command) {
        if (StrUtil.isBlank(command)) {
            return false;
        }
        String lower = command.toLowerCase();
        // Matching is case-insensitive and allows a sudo prefix, but expects single spaces between
        // the words, followed after run by a space, a tab or the end of the string.
        return lower.startsWith("docker run ")
                || lower.startsWith("docker run\t")
                || lower.equals("docker run")
                || lower.startsWith("sudo docker run ")
                || lower.startsWith("sudo docker run\t")
                || lower.equals("sudo docker run");
    }

    private static String extractContainerNameFromDockerRun(String dockerRunCommand) {
        List<String> tokens = tokenize(dockerRunCommand);
        // Returns the value of the first --name occurrence, written either as two tokens or as
        // "--name=value", with one pair of surrounding quotes removed.
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if ("--name".equals(token) && i + 1 < tokens.size()) {
                return stripQuotes(tokens.get(i + 1));
            }
            if (token.startsWith("--name=")) {
                return stripQuotes(token.substring("--name=".length()));
            }
        }
        return null;
    }

    private static String stripQuotes(String value) {
        if (StrUtil.isBlank(value)) {
            return value;
        }
        String trimmed = StrUtil.trim(value);
        // Strips one matching pair of outer quotes, single or double; unmatched quotes are left in
        // place.
        if ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || (trimmed.startsWith("'") && trimmed.endsWith("'"))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static List<String> tokenize(String command) {
        List<String> tokens = new ArrayList<>();
        if (StrUtil.isBlank(command)) {
            return tokens;
        }

        // Uses the same quote rules as splitToCommands but splits on any whitespace outside
        // quotes; the quote characters stay inside the tokens.
        String normalized = command.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder current = new StringBuilder();
        boolean inSingleQuotes = false;
        boolean inDoubleQuotes = false;

        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch == '\'' && !inDoubleQuotes) {
                inSingleQuotes = !inSingleQuotes;
                current.append(ch);
                continue;
            }
            if (ch == '"' && !inSingleQuotes) {
                inDoubleQuotes = !inDoubleQuotes;
                current.append(ch);
                continue;
            }
            if (!inSingleQuotes && !inDoubleQuotes && Character.isWhitespace(ch)) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
                continue;
            }
            current.append(ch);
        }

        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private static boolean isOptionWithValue(String option) {
        // Options whose value follows as a separate token; the image search skips that value.
        return "-e".equals(option)
                || "--env".equals(option)
                || "-v".equals(option)
                || "--volume".equals(option)
                || "-p".equals(option)
                || "--publish".equals(option)
                || "--name".equals(option)
                || "--net".equals(option)
                || "--network".equals(option)
                || "--restart".equals(option)
                || "-w".equals(option)
                || "--workdir".equals(option)
                || "-u".equals(option)
                || "--user".equals(option)
                || "--cpus".equals(option)
                || "-m".equals(option)
                || "--memory".equals(option);
    }
}
