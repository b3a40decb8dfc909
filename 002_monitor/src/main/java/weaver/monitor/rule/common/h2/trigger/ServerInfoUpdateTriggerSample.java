/*
 * H2 row trigger that records when column 13 of a server row changes. Each fire compares the old
 * and new values of that column. On a real change it upserts a row holding the old row's id and
 * the current time, through a mapper taken from the Spring context.
 */
package weaver.monitor.rule.common.h2.trigger;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.h2.api.Trigger;

import weaver.monitor.rule.common.entity.ServerInfoUpdateStatusTime;
import weaver.monitor.rule.common.mapper.ServerInfoUpdateStatusTimeMapper;
import weaver.monitor.util.SpringContextUtil;

public class ServerInfoUpdateTriggerSample implements Trigger {

    // Looked up at the first fire: H2 creates the trigger when it opens the database, before the context is up.
    private ServerInfoUpdateStatusTimeMapper serverInfoUpdateStatusTimeMapper;

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        if (serverInfoUpdateStatusTimeMapper == null) {
            serverInfoUpdateStatusTimeMapper = SpringContextUtil.getBean(ServerInfoUpdateStatusTimeMapper.class);
        }
        // Rows whose id, or whose column 13 before or after the change, is null are ignored.
        if(oldRow[0] != null && oldRow[13]!= null && newRow[13] != null) {
            // Only a change between two values other than -1 counts. For example, 2 to 3 is
            // recorded, but -1 to 3 and 3 to -1 are not.
            if(!oldRow[13].equals(newRow[13]) && !String.valueOf(oldRow[13]).equals("-1") && !String.valueOf(newRow[13]).equals("-1")) {
                ServerInfoUpdateStatusTime serverInfoUpdateStatusTime = new ServerInfoUpdateStatusTime(String.valueOf(oldRow[0]),new Date());
                Long count = serverInfoUpdateStatusTimeMapper.selectCount(new LambdaQueryWrapper<ServerInfoUpdateStatusTime>().eq(ServerInfoUpdateStatusTime::getId, oldRow[0]));
                // If a row for this id already exists, its time is replaced; otherwise a first row
                // is inserted.
                if(count>0){
                    serverInfoUpdateStatusTimeMapper.updateById(serverInfoUpdateStatusTime);
                }else{
                    serverInfoUpdateStatusTimeMapper.insert(serverInfoUpdateStatusTime);
                }
            }
        }
    }
}
