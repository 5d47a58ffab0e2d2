/*
 * Wires the document chat backend into a Spring context. It builds the configuration, the service,
 * the data converter and the persistence, cleanup and migration objects, then builds each query
 * function and reaction from them, and gathers the query functions into one FunctionSupplier keyed
 * by their FN_ID. Spring resolves every bean method parameter by type, so the service and
 * converter defined near the end of the class are the shared instances handed to the function and
 * reaction beans above them; the order of definitions in the file does not set the order of
 * creation. Beans that reach content storage get a lambda that looks up ExtendedContentService
 * under runAsAdmin each time it is called.
 */
package com.torneno.documentChat;

import com.torneno.common.config.AppianPersistenceDaoProvider;
import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.documentChat.api.DocumentChatRestClient;
import com.torneno.documentChat.config.DocumentChatConfiguration;
import com.torneno.documentChat.function.DocumentChatCreateKnowledgeSetFolderReaction;
import com.torneno.documentChat.function.DocumentChatDeleteDocumentsReaction;
import com.torneno.documentChat.function.DocumentChatDeleteKnowledgeSetFolderReaction;
import com.torneno.documentChat.function.DocumentChatDeleteKnowledgeSetReaction;
import com.torneno.documentChat.function.DocumentChatGetConfigurationFunction;
import com.torneno.documentChat.function.DocumentChatGetConversationsFunction;
import com.torneno.documentChat.function.DocumentChatGetDocumentStatusFunction;
import com.torneno.documentChat.function.DocumentChatGetDocumentsFunction;
import com.torneno.documentChat.function.DocumentChatGetFeedbackForSystemMessageIdFunction;
import com.torneno.documentChat.function.DocumentChatGetKnowledgeSetFeedbackFunction;
import com.torneno.documentChat.function.DocumentChatGetKnowledgeSetSecurityFunction;
import com.torneno.documentChat.function.DocumentChatGetKnowledgeSetStatusFunction;
import com.torneno.documentChat.function.DocumentChatGetKnowledgeSetsWithContextFunction;
import com.torneno.documentChat.function.DocumentChatGetMessageByIdFunction;
import com.torneno.documentChat.function.DocumentChatGetMessagesByConversationIdFunction;
import com.torneno.documentChat.function.DocumentChatGetOldestMessageByConversationIdFunction;
import com.torneno.documentChat.function.DocumentChatGetSiteFeedbackFunction;
import com.torneno.documentChat.function.DocumentChatGetSystemKnowledgeBaseUuidFunction;
import com.torneno.documentChat.function.DocumentChatIsEnterpriseCopilotRegionSupportedFunction;
import com.torneno.documentChat.function.DocumentChatMetricsFunction;
import com.torneno.documentChat.function.DocumentChatQueryFunction;
import com.torneno.documentChat.function.DocumentChatSetKnowledgeSetSecurityReaction;
import com.torneno.documentChat.function.DocumentChatUploadDocumentsReaction;
import com.torneno.documentChat.function.DocumentChatWriteConversationReaction;
import com.torneno.documentChat.function.DocumentChatWriteKnowledgeSetReaction;
import com.torneno.documentChat.function.DocumentChatWriteMessageReaction;
import com.torneno.documentChat.function.DocumentChatWriteSiteFeedbackReaction;
import com.torneno.documentChat.function.DocumentChatWriteUserFeedbackReaction;
import com.torneno.documentChat.function.utils.DocumentChatDataConverter;
import com.torneno.documentChat.logging.DocumentChatSecurityAuditLog;
import com.torneno.documentChat.logging.DocumentChatSecurityAuditLogger;
import com.torneno.documentChat.migration.DocumentChatSystemKnowledgeSetMigration;
import com.torneno.documentChatTools.DocumentChatSystemKnowledgeBaseUuidProvider;
import com.torneno.documentChatTools.DocumentChatToolsSpringConfig;
import com.torneno.documentchat.persistence.DocumentChatConversationDao;
import com.torneno.documentchat.persistence.DocumentChatDocumentDao;
import com.torneno.documentchat.persistence.DocumentChatFeedbackDao;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSetDao;
import com.torneno.documentchat.persistence.DocumentChatKnowledgeSetDaoHbImpl;
import com.torneno.documentchat.persistence.DocumentChatMessageDao;
import com.torneno.documentchat.persistence.DocumentChatSourceDao;
import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.changelog.RoleMapStringFormatterProvider;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.security.user.service.UserService;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Beans here reach each other only through method parameters that Spring fills in, never by one
 * bean method calling another.
 */
@Configuration
@Import({
        // Parameters this class does not build itself, such as FeatureToggleClient, SafeTracer,
        // DaoContext, LegacyServiceProvider or DocumentChatRestClient, must be resolvable from
        // these configurations or elsewhere in the context, or startup fails with an unsatisfied
        // dependency.
        DocumentChatFeatureToggleSpringConfig.class, AppianPersistenceSpringConfig.class, SecuritySpringConfig.class,
        TracingSpringConfig.class, DocumentChatToolsSpringConfig.class,
        DocumentChatClientSpringConfig.class,
})
public class DocumentChatSpringConfig {
    // Filled in by field injection rather than passed as a method parameter; documentChatService
    // and documentChatDataConverter both read this field, so they share the same UserService.
    @Autowired
    private UserService userService;

    /**
     * Backend and functions start here
     */

    @Bean
    DocumentChatConfiguration documentChatConfiguration() {
        // This one DocumentChatConfiguration instance backs both the configuration-reading
        // function and the cleanup service, so both see the same settings object.
        return new DocumentChatConfiguration();
    }

    @Bean
    DocumentChatGetConfigurationFunction documentChatGetConfigurationFunction(
        DocumentChatConfiguration documentChatConfiguration
    ) {
        // Its only dependency is the shared configuration; it needs no service, converter or REST
        // access.
        return new DocumentChatGetConfigurationFunction(documentChatConfiguration);
    }

    @Bean
    DocumentChatQueryFunction documentChatQueryFunction(
        DocumentChatRestClient documentChatRestClient,
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        // The status functions take only the REST client and the read functions take only the
        // service and converter, but the query function receives all three.
        return new DocumentChatQueryFunction(documentChatRestClient, documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetKnowledgeSetsWithContextFunction documentChatGetKnowledgeSetsWithContextFunction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        // Receives the same service and converter beans as every other function and reaction that
        // takes them; none of them gets a copy of its own.
        return new DocumentChatGetKnowledgeSetsWithContextFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetKnowledgeSetStatusFunction documentChatGetKnowledgeSetStatusFunction(
        DocumentChatRestClient documentChatRestClient
    ) {
        // Status lookups depend only on the REST client, not on the service or any database DAO.
        return new DocumentChatGetKnowledgeSetStatusFunction(documentChatRestClient);
    }

    @Bean
    DocumentChatGetDocumentStatusFunction documentChatGetDocumentStatusFunction(
        DocumentChatRestClient documentChatRestClient
    ) {
        return new DocumentChatGetDocumentStatusFunction(documentChatRestClient);
    }
    
    
    @Bean 
    DocumentChatGetConversationsFunction documentChatGetConversationsFunction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetConversationsFunction(documentChatService, documentChatDataConverter);
    }
    
    @Bean
    DocumentChatGetMessagesByConversationIdFunction documentChatGetMessagesByConversationIdFunction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetMessagesByConversationIdFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetOldestMessageByConversationIdFunction documentChatGetOldestMessageByConversationIdFunction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetOldestMessageByConversationIdFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetDocumentsFunction documentChatGetDocumentsFunction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetDocumentsFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetKnowledgeSetSecurityFunction documentChatGetKnowledgeSetSecurityFunction(
        DocumentChatService documentChatService
    ) {
        // Takes the service but no converter, unlike most of the service-backed read functions in
        // this class.
        return new DocumentChatGetKnowledgeSetSecurityFunction(documentChatService);
    }
    
    @Bean
    DocumentChatGetSystemKnowledgeBaseUuidFunction documentChatGetSystemKnowledgeBaseUuidFunction(
        DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider
    ) {
        // Takes the tools-module provider directly rather than going through the service; the same
        // provider bean is also handed to the knowledge set DAO, the service and the migration.
        return new DocumentChatGetSystemKnowledgeBaseUuidFunction(
            documentChatSystemKnowledgeBaseUuidProvider
        );
    }

    @Bean
    DocumentChatWriteConversationReaction documentChatWriteConversationReaction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatWriteConversationReaction(
            documentChatService,
            documentChatDataConverter
        );
    }

    @Bean
    DocumentChatWriteMessageReaction documentChatWriteMessageReaction(
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatWriteMessageReaction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatWriteKnowledgeSetReaction documentChatWriteKnowledgeSetReaction(
        DocumentChatRestClient documentChatRestClient,
        DocumentChatService documentChatService,
        DocumentChatDataConverter documentChatDataConverter,
        LegacyServiceProvider legacyServiceProvider
    ) {
        // The fourth argument is a lambda, so ExtendedContentService is fetched when the reaction
        // calls it, not when the bean is built, and each call runs getExtendedContentService
        // through runAsAdmin. The cast makes the method reference a Callable so runAsAdmin
        // receives it in that form. HttpClients.createDefault() builds a new HTTP client for this
        // reaction alone.
        return new DocumentChatWriteKnowledgeSetReaction(
            documentChatRestClient,
            documentChatService,
            documentChatDataConverter,
            () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService),
            HttpClients.createDefault()
        );
    }

    @Bean
    DocumentChatDeleteDocumentsReaction documentChatDeleteDocumentsReaction(
        DocumentChatRestClient documentChatRestClient,
        DocumentChatService documentChatService,
        LegacyServiceProvider legacyServiceProvider
    ) {
        // Uses the same admin-wrapped content service lookup as the knowledge set write reaction,
        // but gets no converter and no HTTP client.
        return new DocumentChatDeleteDocumentsReaction(
            documentChatRestClient,
            documentChatService,
            () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService)
        );
    }

    @Bean
    DocumentChatUploadDocumentsReaction documentChatUploadDocumentsReaction(
            DocumentChatRestClient documentChatRestClient,
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter,
            LegacyServiceProvider legacyServiceProvider
    ) {
        // Gets its own HTTP client from createDefault(), separate from the one given to the
        // knowledge set write reaction, so the two beans do not share a connection pool.
        return new DocumentChatUploadDocumentsReaction(
            documentChatRestClient,
            documentChatService,
            documentChatDataConverter,
            () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService),
            HttpClients.createDefault()
        );
    }

    @Bean
    DocumentChatDeleteKnowledgeSetReaction documentChatDeleteKnowledgeSetReaction(
        DocumentChatRestClient documentChatRestClient,
        DocumentChatService documentChatService,
        LegacyServiceProvider legacyServiceProvider
    ) {
        // Has the same shape as the document delete reaction: REST client, service, and the
        // admin-wrapped content service lookup.
        return new DocumentChatDeleteKnowledgeSetReaction(
            documentChatRestClient,
            documentChatService,
            () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService)
        );
    }
    
    @Bean
    DocumentChatCreateKnowledgeSetFolderReaction documentChatCreateKnowledgeSetFolderReaction(
            LegacyServiceProvider legacyServiceProvider,
            DocumentChatService documentChatService
    ) {
        // The argument order differs from the other reactions: the content service lambda comes
        // first and the service second.
        return new DocumentChatCreateKnowledgeSetFolderReaction(
            () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService),
            documentChatService
        );
    }
    
    @Bean
    DocumentChatDeleteKnowledgeSetFolderReaction documentChatDeleteKnowledgeSetFolderReaction(
            LegacyServiceProvider legacyServiceProvider
    ) {
        // Of the reactions here, this is the only one built from the content service lambda alone;
        // it gets no REST client, service or converter.
        return new DocumentChatDeleteKnowledgeSetFolderReaction(
                () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService)
        );
    }
    
    @Bean
    DocumentChatSetKnowledgeSetSecurityReaction documentChatSetKnowledgeSetSecurityReaction(
    		DocumentChatService documentChatService,
    		DocumentChatDataConverter documentChatDataConverter,
            LegacyServiceProvider legacyServiceProvider
    ) {
    	// Gets the service, the converter and the admin-wrapped content service lookup, but no
    	// REST client.
    	return new DocumentChatSetKnowledgeSetSecurityReaction(
    			documentChatService,
    			documentChatDataConverter,
                () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService)
    	);
    }

    @Bean
    DocumentChatWriteUserFeedbackReaction documentChatWriteUserFeedbackReaction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatWriteUserFeedbackReaction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetKnowledgeSetFeedbackFunction documentChatGetKnowledgeSetFeedbackFunction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetKnowledgeSetFeedbackFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetFeedbackForSystemMessageIdFunction documentChatGetFeedbackForSystemMessageIdFunction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetFeedbackForSystemMessageIdFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatWriteSiteFeedbackReaction documentChatWriteSiteFeedbackReaction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatWriteSiteFeedbackReaction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetSiteFeedbackFunction documentChatGetSiteFeedbackFunction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetSiteFeedbackFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatGetMessageByIdFunction documentChatGetMessageByIdFunction(
            DocumentChatService documentChatService,
            DocumentChatDataConverter documentChatDataConverter
    ) {
        return new DocumentChatGetMessageByIdFunction(documentChatService, documentChatDataConverter);
    }

    @Bean
    DocumentChatIsEnterpriseCopilotRegionSupportedFunction documentChatIsEnterpriseCopilotRegionSupportedFunction(
            DocumentChatService documentChatService
    ) {
        return new DocumentChatIsEnterpriseCopilotRegionSupportedFunction(documentChatService);
    }

    @Bean
    DocumentChatMetricsFunction documentChatMetricsFunction() {
        // Built with no dependencies, yet it is still registered in the function map below like
        // the others.
        return new DocumentChatMetricsFunction();
    }

    // Spring passes in every function bean by type. A new function is exposed through the supplier
    // only if it gets a bean method, a parameter here and a put call. None of the reaction beans
    // is placed in this map.
    @Bean
    public FunctionSupplier documentChatFunctions(
        DocumentChatGetConfigurationFunction documentChatGetConfigurationFunction,
        DocumentChatQueryFunction documentChatQueryFunction,
        DocumentChatGetKnowledgeSetsWithContextFunction documentChatGetKnowledgeSetsWithContextFunction,
        DocumentChatGetKnowledgeSetStatusFunction documentChatGetKnowledgeSetStatusFunction,
        DocumentChatGetDocumentStatusFunction documentChatGetDocumentStatusFunction,
        DocumentChatGetConversationsFunction documentChatGetConversationsFunction,
        DocumentChatGetMessagesByConversationIdFunction documentChatGetMessagesByConversationIdFunction,
        DocumentChatGetOldestMessageByConversationIdFunction documentChatGetOldestMessageByConversationIdFunction,
        DocumentChatGetDocumentsFunction documentChatGetDocumentsFunction,
        DocumentChatGetKnowledgeSetSecurityFunction documentChatGetKnowledgeSetSecurityFunction,
        DocumentChatGetKnowledgeSetFeedbackFunction documentChatGetKnowledgeSetFeedbackFunction,
        DocumentChatGetSiteFeedbackFunction documentChatGetSiteFeedbackFunction,
        DocumentChatGetFeedbackForSystemMessageIdFunction documentChatGetFeedbackForSystemMessageIdFunction,
        DocumentChatGetMessageByIdFunction documentChatGetMessageByIdFunction,
        DocumentChatGetSystemKnowledgeBaseUuidFunction documentChatGetSystemKnowledgeBaseUuidFunction,
        DocumentChatIsEnterpriseCopilotRegionSupportedFunction documentChatIsEnterpriseCopilotRegionSupportedFunction,
        DocumentChatMetricsFunction documentChatMetricsFunction
    ) {
        // Keys are each function class's FN_ID. HashMap.put replaces the value on an equal key, so
        // if two classes shared an FN_ID only the later put would stay registered, with no error
        // raised.
        Map<Id, Function> functions = new HashMap<>();
        functions.put(DocumentChatGetConfigurationFunction.FN_ID, documentChatGetConfigurationFunction);
        functions.put(DocumentChatQueryFunction.FN_ID, documentChatQueryFunction);
        functions.put(
            DocumentChatGetKnowledgeSetsWithContextFunction.FN_ID,
            documentChatGetKnowledgeSetsWithContextFunction
        );
        functions.put(DocumentChatGetKnowledgeSetStatusFunction.FN_ID, documentChatGetKnowledgeSetStatusFunction);
        functions.put(DocumentChatGetDocumentStatusFunction.FN_ID, documentChatGetDocumentStatusFunction);
        functions.put(DocumentChatGetConversationsFunction.FN_ID, documentChatGetConversationsFunction);
        functions.put(DocumentChatGetMessagesByConversationIdFunction.FN_ID, documentChatGetMessagesByConversationIdFunction);
        functions.put(DocumentChatGetOldestMessageByConversationIdFunction.FN_ID, documentChatGetOldestMessageByConversationIdFunction);
        functions.put(DocumentChatGetDocumentsFunction.FN_ID, documentChatGetDocumentsFunction);
        functions.put(DocumentChatGetKnowledgeSetSecurityFunction.FN_ID, documentChatGetKnowledgeSetSecurityFunction);
        functions.put(DocumentChatGetKnowledgeSetFeedbackFunction.FN_ID, documentChatGetKnowledgeSetFeedbackFunction);
        functions.put(DocumentChatGetSiteFeedbackFunction.FN_ID, documentChatGetSiteFeedbackFunction);
        functions.put(DocumentChatGetFeedbackForSystemMessageIdFunction.FN_ID, documentChatGetFeedbackForSystemMessageIdFunction);
        functions.put(DocumentChatGetMessageByIdFunction.FN_ID, documentChatGetMessageByIdFunction);
        functions.put(
            DocumentChatGetSystemKnowledgeBaseUuidFunction.FN_ID,
            documentChatGetSystemKnowledgeBaseUuidFunction
        );
        functions.put(
            DocumentChatIsEnterpriseCopilotRegionSupportedFunction.FN_ID,
            documentChatIsEnterpriseCopilotRegionSupportedFunction
        );
        functions.put(DocumentChatMetricsFunction.FN_ID, documentChatMetricsFunction);
        // By this line all seventeen parameters have been put into the map, one entry per
        // function, and the supplier is built from that finished map.
        return new FunctionSupplier(functions);
    }

    /**
     * Database persistence layer starts here
     */

    @Bean
    DocumentChatKnowledgeSetDao documentChatKnowledgeSetDao(
            DaoContext daoContext,
            KdbRdbmsIdBinder kdbRdbmsIdBinder,
            DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider,
            FeatureToggleClient featureToggleClient
    ) {
        // Declared as the DocumentChatKnowledgeSetDao interface, so the service is wired by that
        // type. Unlike the other DAOs, this one is not taken from appianPersistenceDaoProvider;
        // the HbImpl is built here from DaoContext, the ID binder, the system knowledge base
        // provider and the feature toggle client.
        return new DocumentChatKnowledgeSetDaoHbImpl(
                daoContext,
                kdbRdbmsIdBinder,
                documentChatSystemKnowledgeBaseUuidProvider,
                featureToggleClient
        );
    }

    @Bean
    DocumentChatSecurityAuditLog documentChatSecurityAuditLog(RoleMapStringFormatterProvider roleMapStringFormatterProvider) {
        // The audit log is a bean of its own, while the logger that wraps it is created only
        // inside the service bean method below.
        return new DocumentChatSecurityAuditLog(roleMapStringFormatterProvider);
    }

    @Bean
    public DocumentChatService documentChatService(
        AppianPersistenceDaoProvider appianPersistenceDaoProvider,
        KdbRdbmsIdBinder kdbRdbmsIdBinder,
        SecurityContextProvider scp,
        DocumentChatKnowledgeSetDao documentChatKnowledgeSetDao,
        DocumentChatSecurityAuditLog documentChatSecurityAuditLog,
        LegacyServiceProvider legacyServiceProvider,
        DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider
    ) {
        // Created inline, so this logger belongs to the service alone and no other bean can be
        // given it.
        DocumentChatSecurityAuditLogger documentChatSecurityAuditLogger = new DocumentChatSecurityAuditLogger(
            documentChatSecurityAuditLog
        );
        // Five DAOs come from appianPersistenceDaoProvider.getDao by class, and the knowledge set
        // DAO is the bean defined above. The service also gets the injected userService field and,
        // as the reactions do, a lambda that fetches ExtendedContentService through runAsAdmin
        // each time it is used.
        return new DocumentChatServiceImpl(
            documentChatKnowledgeSetDao,
            appianPersistenceDaoProvider.getDao(DocumentChatConversationDao.class),
            appianPersistenceDaoProvider.getDao(DocumentChatMessageDao.class),
            appianPersistenceDaoProvider.getDao(DocumentChatDocumentDao.class),
            appianPersistenceDaoProvider.getDao(DocumentChatSourceDao.class),
            appianPersistenceDaoProvider.getDao(DocumentChatFeedbackDao.class),
            userService,
            kdbRdbmsIdBinder,
            scp,
            documentChatSecurityAuditLogger,
            () -> SpringSecurityContextHelper.runAsAdmin((Callable<ExtendedContentService>) legacyServiceProvider::getExtendedContentService),
            documentChatSystemKnowledgeBaseUuidProvider
        );
    }

    @Bean
    public DocumentChatDataConverter documentChatDataConverter() {
        // Uses the same injected UserService field that the service receives.
        return new DocumentChatDataConverter(userService);
    }

    @Bean
    public DocumentChatCleanupService documentChatCleanupService(
            AppianPersistenceDaoProvider appianPersistenceDaoProvider,
            DocumentChatConfiguration documentChatConfiguration,
            SafeTracer tracer
    ) {
        // Cleanup gets only the conversation and feedback DAOs, plus the shared configuration and
        // the tracer; it works on those DAOs directly rather than going through
        // DocumentChatService.
        return new DocumentChatCleanupServiceImpl(
                appianPersistenceDaoProvider.getDao(DocumentChatConversationDao.class),
                appianPersistenceDaoProvider.getDao(DocumentChatFeedbackDao.class),
                documentChatConfiguration,
                tracer
        );
    }

    @Bean
    public DocumentChatCleanupJob documentChatCleanupJob(
            DocumentChatCleanupService documentChatCleanupService,
            FeatureToggleClient featureToggleClient
    ) {
        // The job receives the cleanup service and the feature toggle client; the same toggle
        // client is also passed to the knowledge set DAO and the migration.
        return new DocumentChatCleanupJob(documentChatCleanupService, featureToggleClient);
    }

    @Bean
    public DocumentChatSystemKnowledgeSetMigration documentChatSystemKnowledgeSetMigration(
            DocumentChatService documentChatService,
            DocumentChatSystemKnowledgeBaseUuidProvider documentChatSystemKnowledgeBaseUuidProvider,
            FeatureToggleClient featureToggleClient
    ) throws Exception {
        // The method declares throws Exception, so any exception from building the migration
        // leaves this bean method, Spring cannot create the bean, and context startup fails.
        return new DocumentChatSystemKnowledgeSetMigration(
                documentChatService,
                documentChatSystemKnowledgeBaseUuidProvider,
                featureToggleClient
        );
    }
}
