package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import weaver.monitor.rule.common.entity.ServerInfoLog;

public interface ServerInfoLogMapper extends BaseMapper<ServerInfoLog> {

    /**
     * Takes the whole list in one call and returns an int count instead of per-row results; an
     * empty list leaves nothing to insert.
     */
    int batchInsert(List<ServerInfoLog> serverInfoLogs);
}
