/*
 * Spring service for FrontResourcePageList records; all of its behaviour is the generic
 * MyBatis-Plus ServiceImpl CRUD over FrontResourcePageListMapper.
 */
package weaver.monitor.rule.common.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.FrontResourcePageList;
import weaver.monitor.rule.common.mapper.FrontResourcePageListMapper;
import weaver.monitor.rule.common.service.FrontResourcePageListService;

@Service
public class FrontResourcePageListServiceImpl extends ServiceImpl<FrontResourcePageListMapper, FrontResourcePageList> implements FrontResourcePageListService {
}
