/*
 * Each host owns a started AiServiceStandIn and a plug-in Spring context on its own in-memory H2
 * database. Both are reached through system properties that are set before the context is built
 * and cleared on close. Functions and reactions found in the context are indexed by name and by
 * key, so tests can invoke them directly. as must run before call, writeKnowledgeSet or
 * documentData, because those read the script context it builds.
 */
package com.torneno.documentChat;

import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.generativeai.server.AiServiceStandIn;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.User;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.knowledge.Document;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the platform's part for the tests: starts the stand-in AI service and the plug-in's context, registers its
 * functions by name and reactions by key, and calls them as a user.
 */
final class DocumentChatHost implements AutoCloseable {
    final AiServiceStandIn aiService;
    final AnnotationConfigApplicationContext context;
    private final Map<String, Function> functions = new HashMap<>();
    private final Map<String, ReactionFunction> reactions = new HashMap<>();
    /**
     * Null until as is first called. call and the helpers that read the effective username depend
     * on it.
     */
    private AppianScriptContext scriptContext;

    DocumentChatHost(String database) throws Exception {
        aiService = AiServiceStandIn.start(0);
        System.setProperty("generativeAi.baseUrl", aiService.getBaseUrl());
        // Each database name gives a separate in-memory database. DB_CLOSE_DELAY=-1 keeps it alive
        // while connections come and go, until the JVM exits.
        System.setProperty(AppianPersistenceSpringConfig.JDBC_URL_SETTING, "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        context = new AnnotationConfigApplicationContext(DocumentChatSpringConfig.class);
        // Indexes every function of every FunctionSupplier bean by the name of its id. If a name
        // repeats, the last one put wins.
        context.getBeansOfType(FunctionSupplier.class).values()
                .forEach(supplier -> supplier.getFunctions().forEach((id, function) -> functions.put(id.getName(), function)));
        // Reactions are indexed by getKey in the same way, with the same last-wins rule for
        // repeats.
        context.getBeansOfType(ReactionFunction.class).values().forEach(reaction -> reactions.put(reaction.getKey(), reaction));
    }

    User as(String username) {
        User user = SecurityContextProvider.setCurrentUser(username);
        // Scripts run as this user in English, so locale-dependent results don't vary with the
        // machine's locale.
        scriptContext = new AppianScriptContext(username, Locale.ENGLISH);
        return user;
    }

    Value call(String function, Value... arguments) throws ScriptException {
        // For an unknown name, get returns null and the call throws NullPointerException.
        return functions.get(function).eval(new EvalPath(), arguments, scriptContext);
    }

    Value react(String key, Value... arguments) {
        return reactions.get(key).activate(arguments);
    }

    /** Stores a text file in a folder of the content store, as a user's upload does; returns its document id. */
    long upload(long folderId, String name, String text) throws Exception {
        Document document = new Document();
        document.setName(name);
        document.setParent(folderId);
        // The text is stored as its UTF-8 bytes.
        document.setBytes(text.getBytes(StandardCharsets.UTF_8));
        return context.getBean(LegacyServiceProvider.class).getExtendedContentService().create(document, ContentConstants.UNIQUE_NONE);
    }

    /** Creates a knowledge set folder, uploads the texts into it and writes the knowledge set with them. */
    ImmutableDictionary writeKnowledgeSet(String name, String... texts) throws Exception {
        // The folder reaction returns the new folder's id as a number.
        long folderId = react("document_chat_create_knowledge_set_folder_reaction").longValue();
        ImmutableDictionary[] documents = new ImmutableDictionary[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // File names are the set name, a hyphen, the index and .txt, for example
            // Conversations-0.txt.
            documents[i] = documentData(upload(folderId, name + "-" + i + ".txt", texts[i]));
        }
        // The folder id is passed as a string, and the creator is the current script user.
        return map(react("document_chat_write_knowledge_set_reaction", Type.MAP.valueOf(ImmutableDictionary.of(
                "name", Type.STRING.valueOf(name), "description", Type.STRING.valueOf("About " + name),
                "folderId", Type.STRING.valueOf(String.valueOf(folderId)), "createdBy", Type.USERNAME.valueOf(scriptContext.getEffectiveUsername()),
                "createdOn", now())), Type.LIST_OF_MAP.valueOf(documents)));
    }

    ImmutableDictionary documentData(long documentId) {
        return ImmutableDictionary.of("documentId", Type.INTEGER.valueOf((int) documentId),
                "uploadedBy", Type.USERNAME.valueOf(scriptContext.getEffectiveUsername()), "uploadedOn", now());
    }

    static Value now() {
        // A timestamp from the local clock, read afresh on each call.
        return Type.TIMESTAMP.valueOf(LocalDateTime.now());
    }

    static ImmutableDictionary map(Value value) {
        return (ImmutableDictionary) value.getValue();
    }

    static ImmutableDictionary[] list(Value value) {
        return (ImmutableDictionary[]) value.getValue();
    }

    @Override
    public void close() {
        // The context closes before the service stops, and the properties are cleared last so a
        // later host does not inherit them.
        context.close();
        aiService.stop();
        System.clearProperty("generativeAi.baseUrl");
        System.clearProperty(AppianPersistenceSpringConfig.JDBC_URL_SETTING);
    }
}
