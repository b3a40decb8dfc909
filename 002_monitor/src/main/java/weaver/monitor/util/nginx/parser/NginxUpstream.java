package weaver.monitor.util.nginx.parser;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An upstream block of an nginx configuration: its name and its server addresses.
 */
@Data
public class NginxUpstream {

    private String name;

    private List<String> servers = new ArrayList<>();

    public void addServer(String server) {
        servers.add(server);
    }
}
