/*
 * Service for front-end resource records that adds bulk deletion by page ids to the generic
 * IService operations.
 */
package weaver.monitor.rule.common.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import weaver.monitor.rule.common.entity.FrontResource;

/**
 * <p>
 * E9EMonitor : 前端使用到资源 服务类
 * </p>
 *
 */
public interface FrontResourceService extends IService<FrontResource> {
    void deleteResourceByPageId(List<Long> pageIds);
}
