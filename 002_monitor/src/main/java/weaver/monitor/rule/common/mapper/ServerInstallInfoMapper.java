/*
 * Maintains ServerInstallInfo rows through generic CRUD, an unfiltered deleteAll and a
 * condition-driven select.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.install.ServerInstallInfo;

public interface ServerInstallInfoMapper extends BaseMapper<ServerInstallInfo> {
    void deleteAll();

    List<ServerInstallInfo> selectByCondition(@Param("serverInstallInfo") ServerInstallInfo serverInstallInfo);
}
