/*
 * Stand-in for the SDK's back end, which can't be had here. It does the real work of each path the
 * SDK calls (init, dfn_id, events, deferred_deeplink), plus "clicks" to register a tracking link
 * click and GET "events" to list what it received.
 *
 * Run: java stubs/StubBackend.java <port> [config.json]   (listens on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the paths the SDK posts to on a loopback HTTP server: handle reads the JSON body with the
 * nested Json reader, answer picks the reply by path, and Json.write sends it back with status
 * 200. An unknown path gets 404, and any RuntimeException while reading or answering (empty or
 * broken JSON, a missing or wrongly typed field) gets 400 with its message. The events list, the
 * dfn_id per adid and the clicks per abx_tid live only in memory and are touched only while
 * holding this object's lock. A dfn_id is made once per adid and then returned unchanged. A
 * deferred deep link is found by taking the text after the first ':' of each event's
 * abx:click_adkey and looking it up among registered clicks, so the last matching event wins.
 */
public final class StubBackend {
    private final Object config;
    private final List<Object> events = new ArrayList<>();
    private final Map<String, String> dfnIds = new LinkedHashMap<>();
    private final Map<String, String> clicks = new LinkedHashMap<>();

    private StubBackend(Object config) {
        this.config = config;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("stub back end on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1 (port 0: a free one); configPath names the JSON answered to init. */
    public static HttpServer start(int port, String configPath) throws IOException {
        Object config = configPath == null ? new LinkedHashMap<>()
                : Json.parse(new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8));
        StubBackend backend = new StubBackend(config);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object answer;
        synchronized (this) {
            try {
                if ("GET".equals(exchange.getRequestMethod()) && path.equals("/events")) {
                    answer = events;
                } else {
                    answer = answer(path, (Map<?, ?>) Json.parse(text));
                }
                if (answer == null) {
                    status = 404;
                    answer = Map.of("error", "no such path: " + path);
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = Map.of("error", String.valueOf(e.getMessage()));
            }
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private Object answer(String path, Map<?, ?> body) {
        Map<?, ?> common = (Map<?, ?>) body.get("common");
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (path) {
            case "/init":
                answer.put("config", config);
                return answer;
            case "/dfn_id":
                String adid = String.valueOf(((Map<?, ?>) common.get("identity")).get("adid"));
                answer.put("dfn_id", dfnIds.computeIfAbsent(adid, key -> "dfn-" + UUID.randomUUID()));
                return answer;
            case "/events":
                List<?> evts = (List<?>) body.get("evts");
                for (Object evt : evts) {
                    Map<String, Object> stored = new LinkedHashMap<>((Map<String, Object>) evt);
                    stored.put("appkey", common.get("appkey"));
                    stored.put("adid", ((Map<?, ?>) common.get("identity")).get("adid"));
                    events.add(stored);
                }
                answer.put("received", evts.size());
                return answer;
            case "/deferred_deeplink":
                String deepLink = null;
                for (Object evt : (List<?>) body.get("evts")) {
                    Object clickAdKey = ((Map<?, ?>) ((Map<?, ?>) evt).get("param")).get("abx:click_adkey");
                    if (clickAdKey instanceof String) {
                        String tid = ((String) clickAdKey).substring(((String) clickAdKey).indexOf(':') + 1);
                        if (clicks.containsKey(tid)) deepLink = clicks.get(tid);
                    }
                }
                answer.put("deeplink", deepLink);
                return answer;
            case "/clicks":
                clicks.put((String) body.get("abx_tid"), (String) body.get("deeplink"));
                answer.put("registered", true);
                return answer;
            default:
                return null;
        }
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skip();
            if (json.at != text.length()) throw new IllegalArgumentException("trailing text at " + json.at);
            return value;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private char next() {
            skip();
            if (at >= text.length()) throw new IllegalArgumentException("unexpected end of JSON");
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected '" + c + "' at " + at);
            at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next() == '}') { at++; return map; }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',' && at++ >= 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next() == ']') { at++; return list; }
                do {
                    list.add(value());
                } while (next() == ',' && at++ >= 0);
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder builder = new StringBuilder();
            while (true) {
                if (at >= text.length()) throw new IllegalArgumentException("unterminated string");
                char c = text.charAt(at++);
                if (c == '"') return builder.toString();
                if (c != '\\') { builder.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': builder.append('\n'); break;
                    case 't': builder.append('\t'); break;
                    case 'r': builder.append('\r'); break;
                    case 'b': builder.append('\b'); break;
                    case 'f': builder.append('\f'); break;
                    case 'u': builder.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: builder.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder builder = new StringBuilder();
            write(builder, value);
            return builder.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(out, String.valueOf(entry.getKey()));
                    out.append(':');
                    write(out, entry.getValue());
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String separator = "";
                for (Object item : (List<?>) value) {
                    out.append(separator);
                    write(out, item);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
