/*
 * Reads and edits nginx configuration text around upstream blocks. parseUpstreams turns the text
 * into NginxUpstream objects, and findUpstream selects those that list any given address. The
 * delete and add methods return rewritten text with a "server addr;" line removed or inserted, and
 * their list overloads chain the single-upstream edit across names.
 */
package weaver.monitor.util.nginx.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * nginx的格式化conf
 */
public class NginxParser {

    /**
     * 从指定内容中解析出所有的Nginx upstream块
     *
     * @param confContent Nginx配置文件内容
     * @return Nginx upstream列表
     * @throws IOException IOException
     */
    public static List<NginxUpstream> parseUpstreams(String confContent) throws IOException {
        List<NginxUpstream> upstreamList = new ArrayList<>();

        // 使用正则表达式解析所有的upstream块
        Pattern upstreamPattern = Pattern.compile(
            "upstream\\s+(\\S+)\\s*\\{([^}]*)\\}",
            Pattern.MULTILINE
        );
        Matcher upstreamMatcher = upstreamPattern.matcher(confContent);

        while (upstreamMatcher.find()) {
            String upstreamName = upstreamMatcher.group(1);
            String upstreamBody = upstreamMatcher.group(2);

            NginxUpstream upstream = new NginxUpstream();
            upstream.setName(upstreamName);

            // 使用正则表达式解析所有的server块
            Pattern serverPattern = Pattern.compile(
                "server\\s+(\\S+);",
                Pattern.MULTILINE
            );
            Matcher serverMatcher = serverPattern.matcher(upstreamBody);

            while (serverMatcher.find()) {
                String serverAddress = serverMatcher.group(1);
                upstream.addServer(serverAddress);
            }

            upstreamList.add(upstream);
        }

        return upstreamList;
    }

    public static List<NginxUpstream> findUpstream(List<NginxUpstream> upstreams, List<String> ipPorts) {
        // Keeps, in input order, each upstream whose getServers() contains at least one of the
        // given ipPorts.
        return upstreams.stream()
            .filter(nginxUpstream -> ipPorts.stream()
                .anyMatch(ipPort -> nginxUpstream.getServers().contains(ipPort))
            )
            .collect(Collectors.toList());
    }

    public static String delNginxServerConf(String confContent, List<String> upstreamNames, String server) {
        // Each name is edited on the result of the previous one, and an exception from any name
        // aborts the whole call.
        for (String upstreamName : upstreamNames) {
            confContent = delNginxServerConf(confContent, upstreamName, server);
        }
        return confContent;
    }

    public static String delNginxServerConf(String confContent, String upstreamName, String server) {

        // Takes the text after the first occurrence of upstreamName up to the next "}"; this slice
        // is edited and later swapped back in.
        String updateConfContent = confContent.split(upstreamName)[1].split("}")[0];
        // These flags re-attach the slice's edge newlines after it is split into lines and joined
        // again.
        boolean startPN = updateConfContent.startsWith("\n");
        boolean endPN = updateConfContent.endsWith("\n");
        //删除服务
        List<String> updateConfLines = new ArrayList<>(Arrays.asList(updateConfContent.split("\n")));
        List<String> serverLines = updateConfLines.stream()
            .filter(line -> line.trim().startsWith("server") && line.contains(server))
            .collect(Collectors.toList());
        if (serverLines.size() != 1) {
            throw new RuntimeException("找到了" + serverLines.size() + "个server,无法定位server");
        }
        List<String> targetConfLines = new ArrayList<>(updateConfLines);
        if (serverLines.get(0).replace("server", "").replace(server + ";", "").trim()
            .equals("")) {
            targetConfLines.removeIf(line -> line.equals(serverLines.get(0)));
        } else {
            targetConfLines = targetConfLines.stream()
                .map(line -> {
                    if (line.equals(serverLines.get(0))) {
                        return line.replaceAll("server\\s+" + Pattern.quote(server) + "(\\s[^;]*)?;", "");
                    }
                    return line;
                }).collect(Collectors.toList());
        }

        String targetConf = String.join("\n", targetConfLines);
        if (startPN) {
            targetConf = "\n" + targetConf;
        }
        if (endPN) {
            targetConf = targetConf + "\n";
        }
        // Every place where the name is followed by the original slice receives the edited slice.
        return confContent.replace(upstreamName + updateConfContent, upstreamName + targetConf);
    }


    public static String addNginxServerConf(String confContent, List<String> upstreamNames, String server) {
        for (String upstreamName : upstreamNames) {
            confContent = addNginxServerConf(confContent, upstreamName, server);
        }
        return confContent;
    }

    public static String addNginxServerConf(String confContent, String upstreamName, String server) {
        //添加服务
        List<String> confContents = new ArrayList<>(Arrays.asList(confContent.split("\n")));

        // Both "upstream" and the name are matched case-insensitively as substrings of the line.
        List<Integer> indices = IntStream.range(0, confContents.size())
            .filter(i -> confContents.get(i).toLowerCase().contains("upstream") && confContents.get(i)
                .toLowerCase().contains(upstreamName.toLowerCase()))
            .boxed()
            .collect(Collectors.toList());
        // The new tab-indented directive goes directly after the first matching line, and with no
        // match the lines are rejoined unchanged.
        if (indices.size() > 0) {
            int index = indices.get(0);
            confContents.add(index + 1, "\tserver " + server + ";");
        }
        return String.join("\n", confContents);
    }


}
