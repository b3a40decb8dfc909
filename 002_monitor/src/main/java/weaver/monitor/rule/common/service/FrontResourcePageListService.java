package weaver.monitor.rule.common.service;

import com.baomidou.mybatisplus.extension.service.IService;

import weaver.monitor.rule.common.entity.FrontResourcePageList;

/**
 * <p>
 * E9EMonitor : 前端资源页面清单 服务类
 * </p>
 *
 */
public interface FrontResourcePageListService extends IService<FrontResourcePageList> {

}
