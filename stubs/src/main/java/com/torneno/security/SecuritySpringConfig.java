// Stand-in for the platform's security configuration: the beans that tell who the current user is.
package com.torneno.security;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.changelog.RoleMapStringFormatterProvider;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecuritySpringConfig {
    @Bean
    public ServiceContextProvider serviceContextProvider() {
        return new ServiceContextProvider();
    }

    @Bean
    public SecurityContextProvider securityContextProvider() {
        return new SecurityContextProvider();
    }

    @Bean
    public UserService userService() {
        return new UserService();
    }

    @Bean
    public KdbRdbmsIdBinder kdbRdbmsIdBinder(UserService userService) {
        return new KdbRdbmsIdBinder(userService);
    }

    @Bean
    public RoleMapStringFormatterProvider roleMapStringFormatterProvider(UserService userService) {
        return new RoleMapStringFormatterProvider(userService);
    }
}
