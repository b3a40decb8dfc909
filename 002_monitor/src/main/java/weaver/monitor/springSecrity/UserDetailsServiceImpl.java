/*
 * Spring Security's user lookup: it finds the user with the given name and status 0 through a
 * MyBatis-Plus query, loads that user's permission keys by id from the menu mapper, and wraps both
 * in a LoginUser. An unknown name, or a user whose status is not 0, raises
 * UsernameNotFoundException with a message that does not say whether the name or the password was
 * wrong.
 */
package weaver.monitor.springSecrity;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.entity.MonitorUser;
import weaver.monitor.rule.common.mapper.MonitorMenuMapper;
import weaver.monitor.rule.common.mapper.MonitorUserMapper;

/**
 * 用户验证实现类
 */
@Service
public class UserDetailsServiceImpl implements UserDetailsService {

    @Autowired
    private MonitorUserMapper monitorUserMapper;

    @Autowired
    private MonitorMenuMapper monitorMenuMapper;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

        // 数据库查询用户登录信息
        LambdaQueryWrapper<MonitorUser> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(MonitorUser::getUserName,username);
        wrapper.eq(MonitorUser::getStatus,0);
        // selectOne returns null when nothing matches and fails when more than one row has this
        // name and status.
        MonitorUser user = monitorUserMapper.selectOne(wrapper);
        if (Objects.isNull(user)) {
            throw new UsernameNotFoundException("用户名或密码错误");
        }
        List<String> permissionKeyList = monitorMenuMapper.selectPermsByUserId(user.getId());
        return new LoginUser(user, permissionKeyList);

    }
}
