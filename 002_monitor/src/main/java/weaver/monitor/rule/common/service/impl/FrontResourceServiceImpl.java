/*
 * Spring service for FrontResource records that adds one operation to the generic MyBatis-Plus
 * ServiceImpl CRUD: deleting resources by a list of page ids through FrontResourceMapper.
 */
package weaver.monitor.rule.common.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.FrontResource;
import weaver.monitor.rule.common.mapper.FrontResourceMapper;
import weaver.monitor.rule.common.service.FrontResourceService;

@Service
public class FrontResourceServiceImpl extends ServiceImpl<FrontResourceMapper, FrontResource> implements FrontResourceService {

    @Resource
    private FrontResourceMapper frontResourceMapper;

    /**
     * Passes the id list unchanged to the mapper's query; what an empty list does is decided
     * there.
     */
    @Override
    public void deleteResourceByPageId(List<Long> pageId) {
        frontResourceMapper.deleteResourceByPageId(pageId);
    }
}
