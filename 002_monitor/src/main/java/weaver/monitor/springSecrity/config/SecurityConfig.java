/*
 * Spring Security setup. A BCrypt-backed DAO provider authenticates logins, and a stateless filter
 * chain requires authentication everywhere except two paths; the JWT filter fills the security
 * context first.
 */
package weaver.monitor.springSecrity.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import weaver.monitor.springSecrity.UserDetailsServiceImpl;

/**
 * The monitor's security chain (web.xml's springSecurityFilterChain): stateless, the login token
 * checked by JwtAuthenticationTokenFilter, refusals answered by AuthenticationEntryPointImpl and
 * AccessDeniedHandlerImpl. Open: /version, the login, and the hooks that check their own code.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Stored passwords must be BCrypt hashes; the provider checks a login's plain password
        // against them with matches.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public AuthenticationManager authenticationManager(UserDetailsServiceImpl userDetailsService, PasswordEncoder passwordEncoder) {
        // The provider loads the account through UserDetailsServiceImpl and compares passwords
        // with the encoder; ProviderManager wraps it as the only provider.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        return new ProviderManager(provider);
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http, JwtAuthenticationTokenFilter jwtAuthenticationTokenFilter,
                                           AuthenticationEntryPointImpl authenticationEntryPoint,
                                           AccessDeniedHandlerImpl accessDeniedHandler) throws Exception {
        // CSRF is off and sessions are STATELESS because identity travels in the token header or
        // parameter, not a session cookie, so each request carries its own token. Only /version
        // and /login are open. The JWT filter runs before UsernamePasswordAuthenticationFilter, so
        // the context already holds the user when authorization is checked.
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authorizeRequests()
                .antMatchers("/version", "/login").permitAll()
                .anyRequest().authenticated()
                .and()
                .addFilterBefore(jwtAuthenticationTokenFilter, UsernamePasswordAuthenticationFilter.class)
                .exceptionHandling()
                .authenticationEntryPoint(authenticationEntryPoint)
                .accessDeniedHandler(accessDeniedHandler);
        return http.build();
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer() {
        // Requests pass CustomHttpFirewall in place of Spring's default StrictHttpFirewall.
        return web -> web.httpFirewall(new CustomHttpFirewall());
    }
}
