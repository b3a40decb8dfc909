/*
 * Saves websocket messages as rows in websocket_log through a JdbcTemplate taken from the Spring
 * context when the class initialises.
 */
package weaver.monitor.manager;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

public class WebsocketManager {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static class WebsocketManagerHolder{
        private final static WebsocketManager websocketManager = new WebsocketManager();
    }

    public static WebsocketManager getInstance(){
        return WebsocketManagerHolder.websocketManager;
    }

    public boolean saveWebsocket(String tagetPage,String msg){
        final String sql = "insert into websocket_log ( target_page, msg) values (?,?)";
        int update = jdbcTemplate.update(sql, new Object[]{tagetPage, msg});
        // Success means exactly one inserted row; database errors are not caught here and reach
        // the caller.
        if(update == 1){
            return true;
        }else{
            return false;
        }
    }
}
