// Stand-in for the platform's persistence configuration: Hibernate over H2 (JDBC URL from the setting
// documentChat.jdbcUrl), the schema from the entities' mappings, and Spring transactions, which honour the
// javax.transaction.Transactional annotations.
package com.torneno.common.config;

import com.torneno.features.FeatureToggleSpringConfig;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoWithRoleMapHbImpl;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.SecurityContextProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostLoadEventListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Beans build in dependency order: the data source first runs the role-map table DDL, then
 * Hibernate updates the schema and gains a post-load listener attaching role maps. The DAO context
 * and provider sit on top. The URL is read straight from system properties, falling back to a
 * named in-memory H2 database kept open for the JVM's life.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
@Import({SecuritySpringConfig.class, FeatureToggleSpringConfig.class})
public class AppianPersistenceSpringConfig {
    public static final String JDBC_URL_SETTING = "documentChat.jdbcUrl";

    @Bean
    public DataSource dataSource() throws SQLException {
        DataSource dataSource = new DriverManagerDataSource(
                System.getProperty(JDBC_URL_SETTING, "jdbc:h2:mem:documentChat;DB_CLOSE_DELAY=-1"));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(GenericDaoWithRoleMapHbImpl.ROLE_MAP_TABLE_DDL);
        }
        return dataSource;
    }

    @Bean
    public SessionFactory sessionFactory(DataSource dataSource) {
        SessionFactory sessionFactory = new LocalSessionFactoryBuilder(dataSource)
                .scanPackages("com.torneno")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "update")
                .buildSessionFactory();
        sessionFactory.unwrap(SessionFactoryImplementor.class).getServiceRegistry().getService(EventListenerRegistry.class)
                .appendListeners(EventType.POST_LOAD, (PostLoadEventListener) GenericDaoWithRoleMapHbImpl::attachRoleMap);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }

    @Bean
    public DaoContext daoContext(SessionFactory sessionFactory, SecurityContextProvider securityContextProvider) {
        return new DaoContext(sessionFactory, securityContextProvider);
    }

    @Bean
    public AppianPersistenceDaoProvider appianPersistenceDaoProvider(DaoContext daoContext) {
        return new AppianPersistenceDaoProvider(daoContext);
    }

    @Bean
    public LegacyServiceProvider legacyServiceProvider() {
        return new LegacyServiceProvider();
    }
}
