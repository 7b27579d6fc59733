// Stand-in for the log search server (the Elasticsearch service the audit log client ESClient calls over HTTP): a small
// in-process server on the loopback address, in memory. It indexes the documents the log writers send (index and bulk
// requests) and answers searches (bool, term, terms, range, match, prefix, wildcard, exists and match_all queries;
// sort, from, size) over the indices named, as the 6.x REST API answers them. The setting bcm.es.hosts points ESClient
// elsewhere; without it this server starts and the property names it.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers Elasticsearch-style HTTP calls from memory through the single handler handle, which
 * routes each request by method and path to index, bulk or search over the shared INDICES map,
 * guarded by synchronized blocks. configure must run first so the property points clients at the
 * loopback port.
 */
public final class LogSearchServer {
    public static final String HOSTS_PROPERTY = "bcm.es.hosts";
    /** index -> id -> document. */
    private static final Map<String, Map<String, JSONObject>> INDICES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static HttpServer server;

    private LogSearchServer() {
    }

    /** Unless bcm.es.hosts is set, starts the server (once) and points the property at it. */
    public static synchronized void configure() {
        if (System.getProperty(HOSTS_PROPERTY) != null || server != null) {
            return;
        }
        Thread starter = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", LogSearchServer::handle);
                s.start();
                server = s;
            } catch (IOException e) {
                throw new IllegalStateException("log search server: " + e.getMessage(), e);
            }
        });
        // The server's threads inherit this thread's daemon state, so they don't keep the process alive.
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server != null) {
            System.setProperty(HOSTS_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String method = ex.getRequestMethod();
            String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String body = read(ex.getRequestBody());
            String last = parts[parts.length - 1];
            if (parts[0].isEmpty()) {
                answer = JSON.parseObject("{\"name\":\"local\",\"cluster_name\":\"local\",\"version\":{\"number\":\"6.8.23\"},"
                        + "\"tagline\":\"You Know, for Search\"}");
            } else if ("_bulk".equals(last)) {
                answer = bulk(parts.length > 1 ? parts[0] : null, body);
            } else if ("_search".equals(last)) {
                answer = search(parts.length > 1 ? parts[0] : "_all", body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else if (("PUT".equals(method) || "POST".equals(method)) && parts.length >= 2 && !parts[1].startsWith("_search")) {
                String id = parts.length >= 3 && !"_create".equals(parts[2]) ? parts[2] : parts.length >= 4 ? parts[3] : null;
                answer = index(parts[0], id, JSON.parseObject(body));
                status = 201;
            } else if ("PUT".equals(method) && parts.length == 1) {
                synchronized (INDICES) {
                    INDICES.computeIfAbsent(parts[0], k -> new LinkedHashMap<>());
                }
                answer = JSON.parseObject("{\"acknowledged\":true,\"shards_acknowledged\":true,\"index\":\"" + parts[0] + "\"}");
            } else if ("HEAD".equals(method) && parts.length == 1) {
                synchronized (INDICES) {
                    status = INDICES.containsKey(parts[0]) ? 200 : 404;
                }
                answer = new JSONObject();
            } else {
                status = 404;
                answer = error("no handler for " + method + " " + ex.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static JSONObject error(String reason) {
        JSONObject cause = new JSONObject();
        cause.put("type", "illegal_argument_exception");
        cause.put("reason", reason);
        JSONObject e = new JSONObject();
        e.put("error", cause);
        e.put("status", 400);
        return e;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject index(String index, String id, JSONObject doc) {
        String docId = id == null ? Long.toString(IDS.incrementAndGet()) : id;
        synchronized (INDICES) {
            INDICES.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(docId, doc);
        }
        JSONObject r = new JSONObject(true);
        r.put("_index", index);
        r.put("_type", "_doc");
        r.put("_id", docId);
        // Every write answers version 1 and result "created", even when the id already held a
        // document and is replaced, unlike Elasticsearch, which answers "updated" with a raised
        // version.
        r.put("_version", 1);
        r.put("result", "created");
        r.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"failed\":0}"));
        r.put("_seq_no", 0);
        r.put("_primary_term", 1);
        return r;
    }

    private static JSONObject bulk(String defaultIndex, String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            JSONObject action = JSON.parseObject(lines[i]);
            String op = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(op);
            String index = meta.getString("_index") != null ? meta.getString("_index") : defaultIndex;
            JSONObject item = new JSONObject(true);
            if ("delete".equals(op)) {
                synchronized (INDICES) {
                    Map<String, JSONObject> docs = INDICES.get(index);
                    if (docs != null) {
                        docs.remove(meta.getString("_id"));
                    }
                }
                item.put("_index", index);
                item.put("_id", meta.getString("_id"));
                item.put("status", 200);
                // A bulk delete always reports status 200 and "deleted", even when the id or index
                // is absent, unlike Elasticsearch, which reports "not_found" with status 404.
                item.put("result", "deleted");
            } else {
                // Every action other than delete, update included, stores the next line whole as
                // the document, unlike Elasticsearch, where an update line holds a partial "doc"
                // to merge into the stored one.
                item = index(index, meta.getString("_id"), JSON.parseObject(lines[++i]));
                item.put("status", 201);
            }
            JSONObject wrap = new JSONObject();
            wrap.put(op, item);
            items.add(wrap);
        }
        JSONObject r = new JSONObject(true);
        r.put("took", 0);
        r.put("errors", false);
        r.put("items", items);
        return r;
    }

    private static JSONObject search(String indexNames, JSONObject body) {
        List<JSONObject[]> found = new ArrayList<>();
        synchronized (INDICES) {
            for (Map.Entry<String, Map<String, JSONObject>> idx : INDICES.entrySet()) {
                if (!named(indexNames, idx.getKey())) {
                    continue;
                }
                for (Map.Entry<String, JSONObject> d : idx.getValue().entrySet()) {
                    JSONObject query = body.getJSONObject("query");
                    if (query == null || matches(query, d.getValue())) {
                        JSONObject meta = new JSONObject();
                        meta.put("_index", idx.getKey());
                        meta.put("_id", d.getKey());
                        found.add(new JSONObject[] {meta, d.getValue()});
                    }
                }
            }
        }
        List<String[]> sorts = sorts(body.get("sort"));
        if (!sorts.isEmpty()) {
            Comparator<JSONObject[]> c = null;
            for (String[] s : sorts) {
                // A missing value sorts first ascending and last descending here, since compare
                // ranks null lowest, unlike Elasticsearch, which puts missing values last in both
                // orders by default.
                Comparator<JSONObject[]> one = (a, b) -> compare(a[1].get(s[0]), b[1].get(s[0]));
                one = "desc".equalsIgnoreCase(s[1]) ? one.reversed() : one;
                c = c == null ? one : c.thenComparing(one);
            }
            found.sort(c);
        }
        int from = body.getIntValue("from");
        int size = body.containsKey("size") ? body.getIntValue("size") : 10;
        JSONArray hits = new JSONArray();
        for (JSONObject[] f : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            JSONObject hit = new JSONObject(true);
            hit.put("_index", f[0].getString("_index"));
            hit.put("_type", "_doc");
            hit.put("_id", f[0].getString("_id"));
            // No relevance is computed: without a sort, hits keep index then insertion order,
            // unlike Elasticsearch, which scores them and orders by score.
            hit.put("_score", null);
            hit.put("_source", f[1]);
            if (!sorts.isEmpty()) {
                JSONArray sortValues = new JSONArray();
                for (String[] s : sorts) {
                    sortValues.add(f[1].get(s[0]));
                }
                hit.put("sort", sortValues);
            }
            hits.add(hit);
        }
        JSONObject h = new JSONObject(true);
        h.put("total", found.size());
        h.put("max_score", null);
        h.put("hits", hits);
        JSONObject r = new JSONObject(true);
        r.put("took", 0);
        r.put("timed_out", false);
        r.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"));
        r.put("hits", h);
        return r;
    }

    private static boolean named(String indexNames, String index) {
        for (String n : indexNames.split(",")) {
            if ("_all".equals(n) || index.matches(n.replace(".", "\\.").replace("*", ".*"))) {
                return true;
            }
        }
        return false;
    }

    private static List<String[]> sorts(Object sort) {
        List<String[]> out = new ArrayList<>();
        Collection<?> items = sort instanceof JSONArray ? (JSONArray) sort : sort == null ? Collections.emptyList() : Collections.singletonList(sort);
        for (Object s : items) {
            if (s instanceof String) {
                out.add(new String[] {(String) s, "asc"});
            } else if (s instanceof JSONObject) {
                for (Map.Entry<String, Object> e : ((JSONObject) s).entrySet()) {
                    Object o = e.getValue();
                    out.add(new String[] {e.getKey(), o instanceof JSONObject ? ((JSONObject) o).getString("order") : String.valueOf(o)});
                }
            }
        }
        return out;
    }

    private static List<Object> clauses(Object c) {
        if (c == null) {
            return Collections.emptyList();
        }
        return c instanceof JSONArray ? (JSONArray) c : Collections.singletonList(c);
    }

    private static boolean matches(JSONObject query, JSONObject doc) {
        for (Map.Entry<String, Object> q : query.entrySet()) {
            JSONObject arg = q.getValue() instanceof JSONObject ? (JSONObject) q.getValue() : new JSONObject();
            switch (q.getKey()) {
                case "match_all":
                    break;
                case "bool":
                    if (!bool(arg, doc)) {
                        return false;
                    }
                    break;
                case "exists":
                    if (doc.get(arg.getString("field")) == null) {
                        return false;
                    }
                    break;
                default:
                    if (!field(q.getKey(), arg, doc)) {
                        return false;
                    }
            }
        }
        return true;
    }

    private static boolean bool(JSONObject bool, JSONObject doc) {
        for (String all : new String[] {"must", "filter"}) {
            for (Object c : clauses(bool.get(all))) {
                if (!matches((JSONObject) c, doc)) {
                    return false;
                }
            }
        }
        for (Object c : clauses(bool.get("must_not"))) {
            if (matches((JSONObject) c, doc)) {
                return false;
            }
        }
        List<Object> should = clauses(bool.get("should"));
        int min = bool.containsKey("minimum_should_match") ? bool.getIntValue("minimum_should_match")
                : bool.containsKey("must") || bool.containsKey("filter") ? 0 : Math.min(1, should.size());
        int n = 0;
        for (Object c : should) {
            if (matches((JSONObject) c, doc)) {
                n++;
            }
        }
        return n >= min;
    }

    /** A query on one field: {"term": {"f": {"value": v}}}, {"terms": {"f": [..]}}, {"range": {"f": {...}}}, ... */
    private static boolean field(String kind, JSONObject arg, JSONObject doc) {
        for (Map.Entry<String, Object> f : arg.entrySet()) {
            if ("boost".equals(f.getKey()) || "_name".equals(f.getKey())) {
                continue;
            }
            Object spec = f.getValue();
            Object value = doc.get(f.getKey());
            List<Object> values = value instanceof JSONArray ? (JSONArray) value : Collections.singletonList(value);
            boolean any = false;
            for (Object v : values) {
                any |= fieldMatches(kind, spec, v);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean fieldMatches(String kind, Object spec, Object v) {
        JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : null;
        switch (kind) {
            case "term":
            case "match":
            case "match_phrase":
                Object want = s == null ? spec : s.containsKey("value") ? s.get("value") : s.get("query");
                // A match or match_phrase query needs the whole value to equal the query text,
                // unlike Elasticsearch, which analyzes the text and matches on its terms.
                return v != null && String.valueOf(v).equals(String.valueOf(want));
            case "terms":
                for (Object t : clauses(spec)) {
                    if (v != null && String.valueOf(v).equals(String.valueOf(t))) {
                        return true;
                    }
                }
                return false;
            case "prefix":
                return v != null && String.valueOf(v).startsWith(String.valueOf(s == null ? spec : s.get("value")));
            case "wildcard":
                String p = String.valueOf(s == null ? spec : s.get("value"));
                return v != null && String.valueOf(v).matches(p.replace(".", "\\.").replace("*", ".*").replace("?", "."));
            case "range":
                if (v == null || s == null) {
                    return false;
                }
                Object lower = s.containsKey("gt") || s.containsKey("gte") ? s.get(s.containsKey("gt") ? "gt" : "gte") : s.get("from");
                Object upper = s.containsKey("lt") || s.containsKey("lte") ? s.get(s.containsKey("lt") ? "lt" : "lte") : s.get("to");
                boolean withLower = s.containsKey("gt") ? false : s.containsKey("gte") || !Boolean.FALSE.equals(s.get("include_lower"));
                boolean withUpper = s.containsKey("lt") ? false : s.containsKey("lte") || !Boolean.FALSE.equals(s.get("include_upper"));
                if (lower != null) {
                    int c = compare(v, lower);
                    if (c < 0 || (c == 0 && !withLower)) {
                        return false;
                    }
                }
                if (upper != null) {
                    int c = compare(v, upper);
                    return c < 0 || (c == 0 && withUpper);
                }
                return true;
            default:
                throw new IllegalArgumentException("unknown query [" + kind + "]");
        }
    }

    /** Compares as dates where both read as dates, as numbers where both are numbers, else as text. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        Long da = millis(a);
        Long db = millis(b);
        if (da != null && db != null) {
            return Long.compare(da, db);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Long millis(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date d = f.parse(String.valueOf(v), pos);
                if (d != null && pos.getIndex() == String.valueOf(v).length()) {
                    return d.getTime();
                }
            } catch (RuntimeException e) {
                // not this pattern
            }
        }
        return null;
    }
}
