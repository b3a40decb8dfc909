/*
 * Declares MicroServerDetail queries and writes beyond the inherited CRUD set, including lookups,
 * saves, id updates and deletes by id, sname or parent name. selectByCondition binds its argument
 * under the name microServerDetail, so its SQL reaches fields as microServerDetail.x.
 * deletedByParentName binds both parentName and taskId by name, while the remaining methods take
 * at most one unnamed argument.
 */
package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import weaver.monitor.rule.common.entity.install.MicroServerDetail;

/**
 * 分组配置
 */
public interface MicroServerDetailMapper extends BaseMapper<MicroServerDetail> {

    List<MicroServerDetail> selectByCondition(@Param("microServerDetail") MicroServerDetail microServerDetail);

    String queryLastGroup();

    void saveDetail(MicroServerDetail microServerDetail);

    void updateDetail(MicroServerDetail microServerDetail);

    void updateDetailId(MicroServerDetail microServerDetail);

    void updateDetailServerId(MicroServerDetail microServerDetail);

    void deleteDetail(String id);

    void deleteDetailBySname(String sname);

    void deletedByParentName(@Param("parentName") String parentName,@Param("taskId") String taskId);
}
