// Does the platform's part, which is not in this repository: starts the stand-in AI service and the Document Chat
// plug-in's Spring context, registers its functions, reactions and background jobs as the platform does, and lets a
// person call them with commands read from standard input, one a line (the commands are described in the README).
package com.torneno.documentChat.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.Group;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.documentChat.DocumentChatSpringConfig;
import com.torneno.generativeai.server.AiServiceStandIn;
import com.torneno.quartz.BackgroundJob;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.User;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.knowledge.Document;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * A command loop that gathers the plug-in's functions, reactions and background jobs from its
 * Spring context into name-keyed maps and serves them from text lines passed through execute. Job
 * beans are scheduled on their own cron expressions in a one-thread in-memory Quartz scheduler,
 * and the job command waits for a manual run through a future in runs that a job listener
 * completes. JSON arguments become platform values in toValue and results go back to JSON in
 * toJson. Named results stay in kept for later ref paths. The as step sets the user and
 * scriptContext that every function call uses.
 */
public final class DocumentChatExample implements AutoCloseable {
    /**
     * Nulls are serialized so that empty fields still show up in results, and HTML escaping is off
     * so that texts such as "<username>" in help print unchanged.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /**
     * Strict parsing refuses malformed JSON such as unquoted words, so call can report it as bad
     * JSON instead of guessing a meaning.
     */
    private static final Gson STRICT = new GsonBuilder().setStrictness(Strictness.STRICT).create();
    /**
     * Matches either a double-quoted run, captured without its quotes, or a run of non-space
     * characters; for bob group "Sales Team" it yields bob, group and Sales Team.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * An identifier, an equals sign, then a command that starts at a non-space; for doc = upload
     * 12 a.pdf, group 1 is doc and group 2 is upload 12 a.pdf.
     */
    private static final Pattern NAMED = Pattern.compile("([A-Za-z_]\\w*)\\s*=\\s*(\\S.*)");
    /**
     * The first entry doubles as the usage text that the as command reports.
     */
    private static final List<String> COMMANDS = List.of("as <username> [admin] [group <name>]...", "upload <folderId> <file>",
            "job <name>", "[<result name> =] <function or reaction name> <JSON array of arguments>", "help", "quit");

    private final AnnotationConfigApplicationContext context;
    private final Scheduler scheduler;
    private final ExtendedGroupService groups = new ExtendedGroupService();
    /**
     * TreeMaps keep help listing names in sorted order; a later entry with the same name replaces
     * the earlier one.
     */
    private final Map<String, Function> functions = new TreeMap<>();
    private final Map<String, ReactionFunction> reactions = new TreeMap<>();
    /**
     * Keyed by the bean's class simple name, which also serves as the Quartz job and trigger
     * identity.
     */
    private final Map<String, BackgroundJob> jobs = new TreeMap<>();
    /**
     * Holds the future a waiting job command blocks on; it is concurrent because the listener
     * completes it on the Quartz worker thread.
     */
    private final Map<String, CompletableFuture<JobExecutionException>> runs = new ConcurrentHashMap<>();
    /**
     * Insertion order makes the error in ref list kept names in the order they were first stored;
     * reusing a name replaces its value.
     */
    private final Map<String, Value<?>> kept = new LinkedHashMap<>();
    private AppianScriptContext scriptContext;

    public static void main(String[] args) throws Exception {
        // Set only when absent, so a -D option given on the command line wins.
        if (System.getProperty("log4j.configuration") == null) {
            System.setProperty("log4j.configuration", "documentChat-log4j.properties");
        }
        AiServiceStandIn aiService = System.getProperty("generativeAi.baseUrl") == null ? AiServiceStandIn.start(0) : null;
        if (aiService != null) {
            System.setProperty("generativeAi.baseUrl", aiService.getBaseUrl());
        }
        // Closing the host stops the scheduler and the context before the finally block stops the
        // AI service.
        try (DocumentChatExample host = new DocumentChatExample()) {
            // Printed to standard error so that standard output carries only command results.
            System.err.printf("Document Chat example: AI service at %s, role-map audit log in %s, jobs %s. Type help, or quit.%n",
                    System.getProperty("generativeAi.baseUrl"), System.getProperty("documentChat.auditLog",
                            "document-chat-rolemap-audit.csv"), host.jobs.keySet());
            host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        } finally {
            if (aiService != null) {
                aiService.stop();
            }
        }
    }

    /** Loads the plug-in and registers what the platform registers; acts as "administrator" until told otherwise. */
    DocumentChatExample() throws Exception {
        context = new AnnotationConfigApplicationContext(DocumentChatSpringConfig.class);
        // Each supplier's functions are flattened into one map keyed by the function id's name.
        context.getBeansOfType(FunctionSupplier.class).values()
                .forEach(supplier -> supplier.getFunctions().forEach((id, function) -> functions.put(id.getName(), function)));
        context.getBeansOfType(ReactionFunction.class).values().forEach(reaction -> reactions.put(reaction.getKey(), reaction));
        // getUserClass looks past a proxy subclass, so the key is the bean's declared class name.
        context.getBeansOfType(BackgroundJob.class).values().forEach(job -> jobs.put(ClassUtils.getUserClass(job).getSimpleName(), job));

        Properties quartz = new Properties();
        // One worker thread makes jobs run one at a time, and the RAM job store keeps nothing
        // between runs.
        quartz.putAll(Map.of("org.quartz.scheduler.instanceName", "DocumentChatExample", "org.quartz.scheduler.skipUpdateCheck", "true",
                "org.quartz.threadPool.threadCount", "1", "org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore"));
        scheduler = new StdSchedulerFactory(quartz).getScheduler();
        // Quartz is handed the Spring bean itself, found by job key name, in place of a new
        // instance of the class given in the job detail.
        scheduler.setJobFactory((bundle, ignored) -> jobs.get(bundle.getJobDetail().getKey().getName())); // Quartz runs the bean
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "jobCommand";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext run, JobExecutionException failure) {
                // Completes the waiting command's future with the run's failure, or with null on
                // success; a cron run that no command waits for completes a throwaway future.
                runs.getOrDefault(run.getJobDetail().getKey().getName(), new CompletableFuture<>()).complete(failure);
            }
        });
        // Each job gets a detail and a cron trigger under the same name as its key in jobs.
        for (Map.Entry<String, BackgroundJob> job : jobs.entrySet()) {
            scheduler.scheduleJob(JobBuilder.newJob(job.getValue().getClass()).withIdentity(job.getKey()).build(),
                    TriggerBuilder.newTrigger().withIdentity(job.getKey())
                            .withSchedule(CronScheduleBuilder.cronSchedule(job.getValue().getCronExpression())).build());
        }
        scheduler.start();
        // Runs after the scheduler starts, so that scriptContext exists before the first command
        // calls a function.
        as(List.of("administrator"));
    }

    void run(BufferedReader in) throws Exception {
        // With no console, the input is taken as piped.
        boolean echo = System.console() == null; // input piped in: show each command above its result
        // Reading stops at end of input or at a line that is quit once trimmed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Blank lines and lines starting with # are skipped, so scripts can hold comments.
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            if (echo) {
                System.out.println("> " + line.trim());
            }
            try {
                System.out.println(GSON.toJson(execute(line.trim())));
            } catch (Exception e) {
                // IllegalArgumentException carries this host's own usage and lookup messages and
                // is shown bare; other exceptions show their class name too.
                System.out.println("error: " + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString()));
            }
        }
    }

    /** One command; "name = command" also keeps its result, for {"ref": "name..."} in later arguments. */
    JsonElement execute(String line) throws Exception {
        Matcher named = NAMED.matcher(line);
        // Splits into a command word and its remainder; for x = getDoc [5], parts is getDoc and
        // [5].
        String[] parts = (named.matches() ? named.group(2) : line).split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        Value<?> result;
        // as, job and help return directly, so a name given to them keeps nothing; upload and
        // calls fall through to kept and toJson.
        switch (parts[0]) {
            case "as":
                return as(tokens(rest));
            case "job":
                return runJob(rest);
            case "help":
                return object("commands", COMMANDS, "functions", functions.keySet(), "reactions", reactions.keySet(),
                        "jobs", jobs.keySet());
            case "upload":
                result = upload(tokens(rest));
                break;
            default:
                result = call(parts[0], rest);
        }
        if (named.matches()) {
            kept.put(named.group(1), result);
        }
        return toJson(result);
    }

    private JsonElement as(List<String> tokens) {
        List<Long> groupIds = new ArrayList<>();
        boolean admin = false;
        // Tokens after the username are admin flags or group followed by a name; a trailing group
        // with no name falls to the usage error.
        for (int i = 1; i < tokens.size(); i++) {
            if (tokens.get(i).equals("admin")) {
                admin = true;
            } else if (tokens.get(i).equals("group") && i + 1 < tokens.size()) {
                groupIds.add(groups.createGroup(tokens.get(++i)).getId());
            } else {
                throw new IllegalArgumentException("usage: " + COMMANDS.get(0));
            }
        }
        // Checked after the loop, which does not run on an empty list.
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("usage: " + COMMANDS.get(0));
        }
        User user = SecurityContextProvider.setCurrentUser(tokens.get(0));
        // The flag is ORed with what the user already has, so this command can grant admin but not
        // take it away; group ids are added to the existing ones, not replaced.
        user.setSysAdmin(user.isSysAdmin() || admin);
        user.getGroupIds().addAll(groupIds);
        // Later function calls evaluate as this user through the new context.
        scriptContext = new AppianScriptContext(user.getUsername(), Locale.ENGLISH);
        return object("user", user.getUsername(), "admin", user.isSysAdmin(),
                "groups", user.getGroupIds().stream().sorted().map(id -> groups.getGroup(id).getName()).toList());
    }

    /** Stores a local file in a folder of the content store, as a user's upload does; its document id. */
    private Value<?> upload(List<String> tokens) throws Exception {
        if (tokens.size() != 2) {
            throw new IllegalArgumentException("usage: upload <folderId or kept result name> <file>");
        }
        Path file = Path.of(tokens.get(1));
        Document document = new Document();
        document.setName(file.getFileName().toString());
        // An all-digit folder token is read as an id; anything else is a kept result path, as in
        // upload folder.id report.pdf.
        document.setParent(tokens.get(0).matches("\\d+") ? Long.parseLong(tokens.get(0)) : ref(tokens.get(0)).longValue());
        document.setBytes(Files.readAllBytes(file));
        Long id = context.getBean(LegacyServiceProvider.class).getExtendedContentService().create(document, ContentConstants.UNIQUE_NONE);
        // Returned as an integer value, so it can be kept and passed on like any other integer
        // argument.
        return Type.INTEGER.valueOf(id.intValue());
    }

    private JsonElement runJob(String name) throws Exception {
        BackgroundJob job = jobs.get(name);
        if (job == null) {
            throw new IllegalArgumentException("no background job named '" + name + "'; jobs: " + jobs.keySet());
        }
        // The future is registered before the trigger fires, so the listener finds it even if the
        // run ends at once.
        CompletableFuture<JobExecutionException> done = new CompletableFuture<>();
        runs.put(name, done);
        scheduler.triggerJob(JobKey.jobKey(name));
        // Waits at most one minute; a longer run ends the command with a TimeoutException.
        JobExecutionException failure = done.get(1, TimeUnit.MINUTES);
        runs.remove(name);
        if (failure != null) {
            throw failure;
        }
        // enabled is read from the bean after the run.
        return object("job", name, "enabled", job.isEnabled(), "ran", true);
    }

    private Value<?> call(String name, String json) throws Exception {
        Function function = functions.get(name);
        ReactionFunction reaction = reactions.get(name);
        // A name is looked up in both maps; if both hold it, the function is the one called.
        if (function == null && reaction == null) {
            throw new IllegalArgumentException("no command, function or reaction named '" + name + "' (type help)");
        }
        JsonElement arguments;
        try {
            // A call with no argument text gets an empty argument list.
            arguments = json.isEmpty() ? new JsonArray() : STRICT.fromJson(json, JsonElement.class);
        } catch (JsonParseException e) {
            // Only the first line of Gson's message is kept, with the exception-class prefix and
            // the strictness hint removed.
            throw new IllegalArgumentException("bad JSON: " + e.getMessage().lines().findFirst().orElse("")
                    .replaceAll(".*Exception: |Use JsonReader.setStrictness\\(Strictness.LENIENT\\) to accept malformed JSON ", ""));
        }
        // Any top-level value other than an array, such as 7 or {}, is refused.
        if (arguments == null || !arguments.isJsonArray()) {
            throw new IllegalArgumentException("the arguments must be a JSON array, e.g. [] or [7, \"text\"]");
        }
        List<Value<?>> values = new ArrayList<>();
        arguments.getAsJsonArray().forEach(argument -> values.add(toValue(argument)));
        Value[] inputs = values.toArray(new Value[0]);
        // Functions get a fresh eval path and the current user's context; reactions get only the
        // inputs.
        return function != null ? function.eval(new EvalPath(), inputs, scriptContext) : reaction.activate(inputs);
    }

    /** A JSON argument as the platform's expressions give it (the notation is in the README). */
    private Value<?> toValue(JsonElement json) {
        if (json.isJsonNull()) {
            // JSON null becomes a null text value.
            return Type.STRING.nullValue();
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return Type.BOOLEAN.valueOf(primitive.getAsBoolean() ? 1 : 0);
            } else if (primitive.isString()) {
                return Type.STRING.valueOf(primitive.getAsString());
            } else if (primitive.getAsBigDecimal().stripTrailingZeros().scale() > 0) {
                throw new IllegalArgumentException("numbers are integers: " + primitive);
            }
            return Type.INTEGER.valueOf(primitive.getAsBigDecimal().intValueExact());
        } else if (json.isJsonArray()) {
            List<Object> items = new ArrayList<>();
            // Items are unwrapped to raw values, and booleans come out as 0 or 1, so [true, 3]
            // makes a list of integers; an empty array matches the first test and becomes a list
            // of maps.
            json.getAsJsonArray().forEach(item -> items.add(toValue(item).getValue()));
            if (items.stream().allMatch(item -> item instanceof ImmutableDictionary)) {
                return Type.LIST_OF_MAP.valueOf(items.toArray(new ImmutableDictionary[0]));
            } else if (items.stream().allMatch(item -> item instanceof String)) {
                return Type.LIST_OF_STRING.valueOf(items.toArray(new String[0]));
            } else if (items.stream().allMatch(item -> item instanceof Integer)) {
                return Type.LIST_OF_INTEGER.valueOf(items.toArray(new Integer[0]));
            }
            throw new IllegalArgumentException("a list holds texts, integers (or booleans) or maps, not a mix: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        // Only an object with exactly one key can be a tag; empty and multi-key objects, and
        // single keys other than the four tags, become maps.
        JsonElement only = object.size() == 1 ? object.entrySet().iterator().next().getValue() : null;
        switch (object.size() == 1 ? object.keySet().iterator().next() : "") {
            case "user":
                return Type.USERNAME.valueOf(only.getAsString());
            case "group":
                // A numeric group is used as an id as given; a name is passed to createGroup to
                // get its id.
                return Type.GROUP.valueOf(only.getAsJsonPrimitive().isNumber() ? only.getAsLong() : groups.createGroup(only.getAsString()).getId());
            case "timestamp":
                return timestamp(only.getAsString());
            case "ref":
                return ref(only.getAsString());
            default:
                Map<String, Value> fields = new LinkedHashMap<>();
                // Field values are converted recursively, in the object's key order.
                object.entrySet().forEach(field -> fields.put(field.getKey(), toValue(field.getValue())));
                return Type.MAP.valueOf(ImmutableDictionary.of(fields));
        }
    }

    private static Value<?> timestamp(String text) {
        try {
            // Text without an offset, or now, gives a local timestamp; if local parsing fails the
            // text is parsed as zoned, and that failure propagates.
            return Type.TIMESTAMP.valueOf(text.equals("now") ? LocalDateTime.now() : LocalDateTime.parse(text));
        } catch (DateTimeParseException e) {
            return Type.TIMESTAMP_WITH_TZ.valueOf(ZonedDateTime.parse(text));
        }
    }

    /** A kept result or a part of it: "name", "name.field", "name.field.0.field"... */
    private Value<?> ref(String path) {
        // For doc.pages.0, doc is looked up in kept, pages is read as a map field, and 0 as a list
        // index.
        String[] steps = path.split("\\.");
        Value<?> value = kept.get(steps[0]);
        for (int i = 1; i < steps.length && value != null; i++) {
            int index = steps[i].matches("\\d+") ? Integer.parseInt(steps[i]) : -1;
            // Map steps go by field name, and list steps need an in-range digit index; any other
            // step gives null and ends the loop.
            Object item = value.getValue() instanceof ImmutableDictionary dictionary ? dictionary.get(steps[i])
                    : value.getValue() instanceof Object[] list && index >= 0 && index < list.length ? list[index] : null;
            // Raw items are wrapped back as values; only maps, integers and texts are handled, and
            // any other raw type gives null and so the error below.
            value = item instanceof Value<?> field ? field : item instanceof ImmutableDictionary map ? Type.MAP.valueOf(map)
                    : item instanceof Integer number ? Type.INTEGER.valueOf(number) : item instanceof String text ? Type.STRING.valueOf(text) : null;
        }
        if (value == null) {
            throw new IllegalArgumentException("nothing at '" + path + "'; kept results: " + kept.keySet());
        }
        return value;
    }

    /** A result as JSON: booleans as true/false, timestamps as ISO text, users and groups as in the arguments. */
    private JsonElement toJson(Object value) {
        // A typed value holding null falls through to the last line and prints as JSON null.
        if (value instanceof Value<?> typed && typed.getValue() != null) {
            if (typed.getType() == Type.BOOLEAN) {
                // Boolean values hold an Integer, so any non-zero value is true.
                return new JsonPrimitive((Integer) typed.getValue() != 0);
            } else if (typed.getType() == Type.USERNAME) {
                return object("user", typed.getValue());
            } else if (typed.getType() == Type.GROUP) {
                Group group = groups.getGroup((Long) typed.getValue());
                // A group id that groups cannot resolve is printed as the bare number.
                return object("group", group == null ? typed.getValue() : group.getName());
            }
            return toJson(typed.getValue());
        } else if (value instanceof ImmutableDictionary dictionary) {
            JsonObject out = new JsonObject();
            dictionary.getFieldKeys().forEach(field -> out.add(field, toJson(dictionary.get(field))));
            return out;
        } else if (value instanceof Object[] list) {
            JsonArray out = new JsonArray();
            Arrays.stream(list).forEach(item -> out.add(toJson(item)));
            return out;
        }
        // Numbers stay JSON numbers; any other object prints by its toString.
        return value == null || value instanceof Value ? JsonNull.INSTANCE
                : value instanceof Number number ? new JsonPrimitive(number) : new JsonPrimitive(value.toString());
    }

    /**
     * Takes alternating names and values; each value goes through GSON, so collections become
     * arrays and nulls stay as JSON null.
     */
    private static JsonObject object(Object... namesAndValues) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            out.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return out;
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        // Each match yields the quoted group without its quotes when present, else the bare run.
        for (Matcher matcher = TOKEN.matcher(text); matcher.find(); ) {
            tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return tokens;
    }

    @Override
    public void close() throws Exception {
        // Waits for a running job to finish before the context closes the beans it uses.
        scheduler.shutdown(true);
        context.close();
    }
}
