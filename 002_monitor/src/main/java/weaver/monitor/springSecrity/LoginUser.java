/*
 * Adapts a MonitorUser to Spring Security's UserDetails: name and password come from the wrapped
 * user, and authorities come from the permission strings.
 */
package weaver.monitor.springSecrity;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import weaver.monitor.rule.common.entity.MonitorUser;

/**
 * 登录用户：用户信息及其菜单权限标识
 */
@Data
@NoArgsConstructor
public class LoginUser implements UserDetails {

    private MonitorUser user;

    /**
     * 权限标识（菜单的perms）
     */
    private List<String> permissions;

    /**
     * Both arguments are kept as given; permissions must not be null, because getAuthorities
     * streams over it.
     */
    public LoginUser(MonitorUser user, List<String> permissions) {
        this.user = user;
        this.permissions = permissions;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Each permission string becomes one SimpleGrantedAuthority; an empty list gives a user
        // with no authorities.
        return permissions.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getUserName();
    }

    @Override
    public boolean isAccountNonExpired() {
        // Expiry, locking, credential age and enabling are not tracked, so all four status checks
        // return true.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
