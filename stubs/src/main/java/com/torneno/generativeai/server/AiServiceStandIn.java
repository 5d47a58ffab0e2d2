// Stand-in for the remote AI service (document chat and knowledge bases): an HTTP server on the loopback address
// that keeps knowledge sets, knowledge bases and uploaded documents in memory and answers from the stored text.
package com.torneno.generativeai.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AiServiceStandIn implements AutoCloseable {
    public static final String PORT_PROPERTY = "aiService.port";
    /** What the service answers for a knowledge base it does not hold (KnowledgeBaseRestClient looks for it). */
    public static final String KNOWLEDGE_BASE_NOT_FOUND = "NullPointerException: Cannot invoke \"com.appian.remoteframeworks."
            + "knowledgeassistant.service.knowledgebase.SiteKnowledgeBaseResource.getKnowledgeBaseArn()\" because \"resource\" is null";
    private static final String SOURCE_URI = "x-amz-bedrock-kb-source-uri";
    private static final String SYNC_ID_TABLE_KEY = "sync_id";
    private static final int MAX_PASSAGE = 800;
    private static final int QUERY_RESULTS = 5;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Set<String> STOP_WORDS = Set.of("a", "an", "the", "is", "are", "was", "were", "be", "of", "to",
            "in", "on", "at", "by", "for", "from", "with", "about", "and", "or", "it", "this", "that", "what", "which",
            "who", "how", "when", "where", "why", "do", "does", "did", "can", "i", "you", "my", "me", "tell");
    private static final Map<String, String> UPLOAD_HEADERS = Map.of("Content-Type", "application/octet-stream");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final Map<String, Store> knowledgeSets = new HashMap<>();
    private final Map<String, Store> knowledgeBases = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    /** Documents by uuid (document chat) or sub path (knowledge base), with table values per table key. */
    private static final class Store {
        final String uuid;
        final String locationPrefix;
        final Map<String, Doc> docs = new TreeMap<>();
        final Map<String, Map<String, String>> tables = new HashMap<>();

        Store(String uuid, String locationPrefix) {
            this.uuid = uuid;
            this.locationPrefix = locationPrefix;
        }
    }

    private static final class Doc {
        byte[] bytes;
        Map<String, String> metadata;
        long updated = System.currentTimeMillis();
    }

    private record Upload(Store store, String key, Doc doc, boolean metadata) {}

    private record Reply(int status, Object body) {}

    private record Passage(String location, int page, String text, Map<String, String> metadata, double score) {}

    static {
        // the JDK server writes headers and body apart: without this every answer waits for a delayed TCP ack (~40 ms)
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
    }

    private AiServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the service on the loopback address; port 0 takes a free one. */
    public static AiServiceStandIn start(int port) throws IOException {
        AiServiceStandIn service = new AiServiceStandIn(port);
        service.server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        AiServiceStandIn service = start(Integer.parseInt(System.getProperty(PORT_PROPERTY, "8090")));
        System.out.println("AI service stand-in listening on " + service.getBaseUrl());
    }

    public String getBaseUrl() {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<String> path = Arrays.asList(exchange.getRequestURI().getRawPath().substring(1).split("/"));
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, params(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            reply = error(400, e.getMessage());
        }
        if (reply.body() == null) {
            exchange.sendResponseHeaders(reply.status(), -1);
        } else {
            byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply route(String method, List<String> p, Map<String, String> params, byte[] bytes) {
        if (method.equals("PUT") && p.size() == 2 && p.get(0).equals("upload")) {
            return upload(p.get(1), bytes);
        }
        JsonObject body = bytes.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (p.size() >= 2 && p.get(0).equals("document-chat") && p.get(1).equals("knowledgeSet")) {
            return documentChat(method, p.subList(2, p.size()), params, body);
        }
        if (p.size() >= 3 && p.get(0).equals("knowledge-base")) {
            return knowledgeBase(method, p.get(1), p.subList(2, p.size()), params, body);
        }
        return error(404, "No such path");
    }

    private Reply documentChat(String method, List<String> rest, Map<String, String> params, JsonObject body) {
        if (method.equals("POST") && rest.isEmpty()) {
            String uuid = UUID.randomUUID().toString();
            knowledgeSets.put(uuid, new Store(uuid, "s3://document-chat/" + uuid + "/"));
            return ok(json("knowledgeSetUuid", uuid));
        }
        if (method.equals("POST") && rest.equals(List.of("query"))) {
            List<Store> sets = strings(body, "knowledgeSetIds").stream().map(knowledgeSets::get).toList();
            if (sets.isEmpty() || sets.contains(null)) {
                return error(404, "Knowledge set not found: " + strings(body, "knowledgeSetIds"));
            }
            List<Passage> best = new ArrayList<>();
            sets.forEach(set -> best.addAll(rank(set, key -> true, string(body, "query"))));
            best.sort(Comparator.comparingDouble(Passage::score).reversed());
            List<Passage> top = best.stream().limit(QUERY_RESULTS).toList();
            return ok(json("answer", answer(top, string(body, "query")), "retrievalResults", top.stream()
                    .map(r -> json("text", r.text(), "location", r.location(), "pageNumber", r.page())).toList()));
        }
        Store set = rest.isEmpty() ? null : knowledgeSets.get(rest.get(0));
        if (set == null) {
            return error(404, "Knowledge set not found: " + rest);
        }
        switch (method + " " + String.join("/", rest.subList(1, rest.size()))) { // what follows the knowledge set id
            case "GET ":
                return ok(json("knowledgeSetStatus", "ACTIVE"));
            case "DELETE ":
                knowledgeSets.remove(set.uuid);
                List<Map<String, Object>> statuses = set.docs.keySet().stream()
                        .map(key -> json("documentUuid", key, "deleted", true, "status", "DELETED")).toList();
                set.docs.clear();
                return ok(json("knowledgeSetId", set.uuid, "documentStatuses", statuses, "knowledgeBaseDeleted", true,
                        "message", "Knowledge set " + set.uuid + " deleted"));
            case "GET presigned_url":
                int quantity = Integer.parseInt(params.getOrDefault("quantity", "1"));
                List<Map<String, Object>> urls = new ArrayList<>();
                for (int i = 0; i < quantity; i++) {
                    String uuid = UUID.randomUUID().toString();
                    urls.add(json("url", presign(set, uuid, false), "uuid", uuid));
                }
                return ok(json("knowledgeSetId", set.uuid, "presignedUrls", urls, "headers", UPLOAD_HEADERS));
            case "GET documents":
                return ok(json("knowledgeSetId", set.uuid, "documentStatuses", statuses(set, params.get("documentIds"))));
            case "DELETE documents":
                return ok(json("knowledgeSetId", set.uuid, "documentStatuses", delete(set, strings(body, "documentIds"))));
            default:
                return error(404, "No such path");
        }
    }

    private Reply knowledgeBase(String method, String datasourceId, List<String> rest, Map<String, String> params, JsonObject body) {
        if (method.equals("POST") && rest.equals(List.of("create"))) {
            String uuid = UUID.randomUUID().toString();
            Store base = knowledgeBases.computeIfAbsent(datasourceId, id -> new Store(uuid, "s3://knowledge-base/" + uuid + "/"));
            return ok(json("knowledgeBaseUuid", base.uuid));
        }
        Store base = knowledgeBases.get(datasourceId);
        if (base == null) {
            return error(400, KNOWLEDGE_BASE_NOT_FOUND);
        }
        boolean tableKey = rest.size() > 1 && rest.get(0).equals("documents") && !rest.get(1).equals("list");
        switch (method + " " + (tableKey ? "documents/{key}" + (rest.size() > 2 ? "/" + rest.get(2) : "") : String.join("/", rest))) {
            case "POST query": {
                List<String> filters = strings(body, "s3FilterPaths");
                List<Passage> top = rank(base, key -> filters.isEmpty() || filters.stream().anyMatch(f -> inPath(base, key, f)),
                        string(body, "query")).stream().limit(QUERY_RESULTS).toList();
                return ok(json("answer", answer(top, string(body, "query")), "retrievalResults", results(top, true)));
            }
            case "POST retrieve":
                return retrieve(base, body, params);
            case "POST presignedUrl": {
                boolean withMetadata = Boolean.parseBoolean(params.get("generateMetadataFile"));
                return ok(json("presignedUrls", strings(body, "s3SubPaths").stream().map(key -> json("url", presign(base, key, false),
                        "s3SubPath", key, "metadataUrl", withMetadata ? presign(base, key, true) : null)).toList(),
                        "headers", UPLOAD_HEADERS));
            }
            case "GET documents":
                return ok(json("documentStatuses", statuses(base, params.get("documentIds"))));
            case "DELETE documents":
                return ok(json("documentStatuses", delete(base, strings(body, "documentIds"))));
            case "GET documents/list":
                return list(base, params);
            case "POST documents/{key}/update": {
                Map<String, String> table = base.tables.computeIfAbsent(rest.get(1), k -> new HashMap<>());
                List<Map<String, Object>> saved = new ArrayList<>();
                for (JsonElement value : array(body, "documentValues")) {
                    String id = string(value.getAsJsonObject(), "documentId");
                    table.put(id, string(value.getAsJsonObject(), "documentValue"));
                    saved.add(json("documentId", id, "documentValue", table.get(id)));
                }
                return ok(json("documentValues", saved));
            }
            case "POST documents/{key}": {
                Map<String, String> table = base.tables.getOrDefault(rest.get(1), Map.of());
                return ok(json("documentValues", strings(body, "documentIds").stream().filter(table::containsKey)
                        .map(id -> json("documentId", id, "documentValue", table.get(id))).toList()));
            }
            case "GET sync/status":
                return syncStatus(base, params.get("syncId"));
            default:
                return error(404, "No such path");
        }
    }

    private Reply upload(String token, byte[] bytes) {
        Upload upload = uploads.get(token);
        if (upload == null || upload.store().docs.get(upload.key()) != upload.doc()) {
            return error(404, "Unknown or expired upload URL");
        }
        if (upload.metadata()) {
            JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("metadataAttributes")) {
                json = json.getAsJsonObject("metadataAttributes");
            }
            Map<String, String> metadata = new LinkedHashMap<>();
            json.entrySet().forEach(e -> metadata.put(e.getKey(), text(e.getValue())));
            upload.doc().metadata = metadata;
        } else {
            upload.doc().bytes = bytes;
        }
        upload.doc().updated = System.currentTimeMillis();
        return new Reply(200, null);
    }

    private String presign(Store store, String key, boolean metadata) {
        Doc doc = store.docs.computeIfAbsent(key, k -> new Doc());
        String token = UUID.randomUUID().toString();
        uploads.put(token, new Upload(store, key, doc, metadata));
        return getBaseUrl() + "/upload/" + token;
    }

    private static List<Map<String, Object>> statuses(Store store, String documentIds) {
        return ids(documentIds).stream().map(id -> {
            Doc doc = store.docs.get(id);
            return doc == null ? json("uuid", id, "status", "FAILED", "errorMessage", "Document " + id + " was not found")
                    : json("uuid", id, "status", doc.bytes == null ? "IN_PROGRESS" : "SUCCESS");
        }).toList();
    }

    private static List<Map<String, Object>> delete(Store store, List<String> ids) {
        Map<String, Boolean> found = new LinkedHashMap<>();
        for (String id : ids) {
            Doc base = id.endsWith(".metadata.json") ? store.docs.get(id.substring(0, id.length() - 14)) : null;
            found.put(id, store.docs.containsKey(id) || base != null && base.metadata != null);
        }
        for (String id : ids) {
            Doc base = id.endsWith(".metadata.json") ? store.docs.get(id.substring(0, id.length() - 14)) : null;
            if (base != null) {
                base.metadata = null;
            } else if (store.docs.remove(id) != null) {
                store.tables.values().forEach(table -> table.remove(id));
            }
        }
        return found.entrySet().stream().map(e -> json("documentUuid", e.getKey(), "deleted", e.getValue(),
                "status", e.getValue() ? "DELETED" : "NOT_FOUND")).toList();
    }

    private Reply retrieve(Store base, JsonObject body, Map<String, String> params) {
        List<JsonObject> filters = new ArrayList<>();
        array(body, "metadataFilters").forEach(f -> filters.add(f.getAsJsonObject()));
        for (JsonObject filter : filters) {
            String key = string(filter, "metadataKey");
            if (base.docs.entrySet().stream().noneMatch(e -> e.getValue().bytes != null && metadata(base, e.getKey()).containsKey(key))) {
                return error(400, "ValidationException: failed to create query: Field '" + key + ".keyword' not found.");
            }
        }
        double minimumScore = Double.parseDouble(params.getOrDefault("minimumScore", "0"));
        List<Passage> found = rank(base, key -> filters.stream().allMatch(f -> matches(metadata(base, key), f)), string(body, "query"))
                .stream().filter(r -> r.score() >= minimumScore)
                .limit(Integer.parseInt(params.getOrDefault("maxResults", "10"))).toList();
        return ok(json("retrievalResults", results(found, !"false".equals(params.get("returnText")))));
    }

    private static boolean matches(Map<String, String> metadata, JsonObject filter) {
        String value = metadata.get(string(filter, "metadataKey"));
        List<String> values = strings(filter, "metadataValue");
        String type = string(filter, "filterType");
        switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "equals", "in":
                return values.contains(value);
            case "notequals", "notin":
                return !values.contains(value);
            case "startswith":
                return value != null && values.stream().anyMatch(value::startsWith);
            case "stringcontains":
                return value != null && values.stream().anyMatch(value::contains);
            default:
                throw new IllegalArgumentException("ValidationException: unknown filter type " + type);
        }
    }

    private static Reply list(Store base, Map<String, String> params) {
        String prefix = params.getOrDefault("s3FilterPath", "");
        String after = params.get("paginationToken");
        int maxKeys = Integer.parseInt(params.getOrDefault("maxKeys", "1000"));
        List<String> keys = base.docs.entrySet().stream()
                .filter(e -> e.getValue().bytes != null && inPath(base, e.getKey(), prefix))
                .map(Map.Entry::getKey).filter(key -> after == null || key.compareTo(after) > 0).toList();
        List<String> page = keys.stream().limit(maxKeys).toList();
        return ok(json("documentObjectIds", page, "paginationToken", keys.size() > page.size() ? page.get(page.size() - 1) : null));
    }

    private static Reply syncStatus(Store base, String syncId) {
        Map<String, String> syncIds = base.tables.getOrDefault(SYNC_ID_TABLE_KEY, Map.of());
        List<Doc> docs = base.docs.entrySet().stream().filter(e -> syncId.equals(syncIds.get(e.getKey())))
                .map(Map.Entry::getValue).toList();
        if (docs.isEmpty()) {
            return error(404, "Sync " + syncId + " not found");
        }
        // A document counts as a success as soon as its bytes are uploaded, and failedCount is
        // always 0. A Bedrock ingestion job must first parse and embed documents before they count
        // as synced.
        long uploaded = docs.stream().filter(doc -> doc.bytes != null).count();
        long pending = docs.size() - uploaded;
        return ok(json("syncInfo", json("syncId", syncId, "status", pending > 0 ? "IN_PROGRESS" : "SUCCESS",
                "updateTime", docs.stream().mapToLong(doc -> doc.updated).max().orElse(0),
                "successCount", uploaded, "inProgressCount", pending, "failedCount", 0)));
    }

    /** The passages of the store's uploaded documents that share terms with the query, best first. */
    private static List<Passage> rank(Store store, Predicate<String> keyFilter, String query) {
        Set<String> terms = queryTerms(query);
        List<Passage> found = new ArrayList<>();
        store.docs.forEach((key, doc) -> {
            if (doc.bytes == null || !keyFilter.test(key)) {
                return;
            }
            String[] pages = new String(doc.bytes, StandardCharsets.UTF_8).split("\f", -1);
            for (int page = 0; page < pages.length; page++) {
                for (String text : passages(pages[page])) {
                    Set<String> words = words(text);
                    long matched = terms.stream().filter(words::contains).count();
                    if (matched > 0) {
                        found.add(new Passage(location(store, key), page + 1, text, metadata(store, key), (double) matched / terms.size()));
                    }
                }
            }
        });
        found.sort(Comparator.comparingDouble(Passage::score).reversed());
        return found;
    }

    private static List<String> passages(String page) {
        List<String> result = new ArrayList<>();
        for (String paragraph : page.split("\\n\\s*\\n")) {
            StringBuilder chunk = new StringBuilder();
            for (String sentence : paragraph.trim().split("(?<=[.!?])\\s+")) {
                if (chunk.length() > 0 && chunk.length() + sentence.length() > MAX_PASSAGE) {
                    result.add(chunk.toString());
                    chunk.setLength(0);
                }
                chunk.append(chunk.length() > 0 ? " " : "").append(sentence);
            }
            if (!chunk.toString().isBlank()) {
                result.add(chunk.toString());
            }
        }
        return result;
    }

    /** The sentences of the best passages that hold the most terms of the query. */
    private static String answer(List<Passage> best, String query) {
        Set<String> terms = queryTerms(query);
        Map<String, Long> sentences = new LinkedHashMap<>();
        best.stream().limit(3).flatMap(p -> Arrays.stream(p.text().split("(?<=[.!?])\\s+")))
                .forEach(sentence -> sentences.put(sentence, words(sentence).stream().filter(terms::contains).count()));
        long most = sentences.values().stream().mapToLong(Long::longValue).max().orElse(0);
        return most == 0 ? "The documents do not answer this question." : sentences.entrySet().stream()
                .filter(e -> e.getValue() == most).limit(3).map(Map.Entry::getKey).collect(Collectors.joining(" "));
    }

    private static List<Map<String, Object>> results(List<Passage> passages, boolean withText) {
        return passages.stream().map(r -> json("text", withText ? r.text() : null, "location", r.location(),
                "pageNumber", r.page(), "score", r.score(), "metadata", r.metadata())).toList();
    }

    private static String location(Store store, String key) {
        return store.locationPrefix + key;
    }

    private static boolean inPath(Store store, String key, String prefix) {
        return key.startsWith(prefix) || location(store, key).startsWith(prefix);
    }

    private static Map<String, String> metadata(Store store, String key) {
        Doc doc = store.docs.get(key);
        Map<String, String> metadata = new LinkedHashMap<>(doc.metadata == null ? Map.of() : doc.metadata);
        metadata.put(SOURCE_URI, location(store, key));
        return metadata;
    }

    private static Set<String> queryTerms(String query) {
        Set<String> words = words(query);
        Set<String> terms = words.stream().filter(w -> !STOP_WORDS.contains(w)).collect(Collectors.toCollection(LinkedHashSet::new));
        return terms.isEmpty() ? words : terms;
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        Matcher matcher = WORD.matcher(text == null ? "" : text.toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            words.add(matcher.group());
        }
        return words;
    }

    private static List<String> ids(String joined) {
        return joined == null ? List.of() : Arrays.stream(joined.split(",")).filter(id -> !id.isEmpty()).toList();
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || !element.isJsonArray() ? new JsonArray() : element.getAsJsonArray();
    }

    private static List<String> strings(JsonObject object, String name) {
        List<String> values = new ArrayList<>();
        array(object, name).forEach(e -> values.add(e.getAsString()));
        return values;
    }

    private static String text(JsonElement value) {
        if (value.isJsonArray()) {
            List<String> items = new ArrayList<>();
            value.getAsJsonArray().forEach(item -> items.add(text(item)));
            return String.join(",", items);
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, json("message", message));
    }
}
