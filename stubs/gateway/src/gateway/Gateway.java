// Stand-in for the app's gateway server (module "qg_user", the upload and file addresses). The real server can't be
// had, so this small server on the JDK's com.sun.net.httpserver answers the app's requests on loopback from state
// kept in memory, loaded from stubs/gateway/seed.json. Each area registers its actions in its own *Actions file.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class Gateway {
    public static final ObjectMapper JSON = new ObjectMapper();
    static final File DIR = new File("stubs/gateway");

    public final ObjectNode state;
    /** Every JSON request received, as sent. */
    public final List<ObjectNode> requests = new CopyOnWriteArrayList<>();
    /** Every multipart upload received. */
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Function<Upload, Map<String, String>>> uploadActions = new HashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public interface Action {
        JsonNode handle(Req r) throws Fail;
    }

    /** A refusal: sent as {"err_code": code, "err_msg": msg}. */
    public static class Fail extends Exception {
        final String code;

        public Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One JSON request: its data and session blocks. */
    public class Req {
        public final Gateway g = Gateway.this;
        public final String action;
        public final ObjectNode data;
        public final ObjectNode session;

        Req(ObjectNode body) {
            action = body.path("action").asText();
            data = body.path("data").isObject() ? (ObjectNode) body.get("data") : JSON.createObjectNode();
            session = body.path("session").isObject() ? (ObjectNode) body.get("session") : JSON.createObjectNode();
        }

        public String text(String key) {
            JsonNode v = data.get(key);
            return v == null || v.isNull() ? "" : v.asText();
        }

        public int num(String key) {
            return data.path(key).asInt();
        }

        /** The merchant whose session this request carries. */
        public ObjectNode merchant() throws Fail {
            String mchId = sessions.get(session.path("session_id").asText());
            if (mchId == null) {
                throw new Fail("1001", "登录已失效，请重新登录");
            }
            return Gateway.this.merchant(mchId);
        }
    }

    /** One multipart upload: its address, text fields and file. */
    public static class Upload {
        public String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileField;
        public String fileName;
        public byte[] bytes;
    }

    public static Gateway start() throws IOException {
        // Port 0 lets the system pick a free port; base() reports the one actually bound.
        return new Gateway(0);
    }

    public Gateway(int port) throws IOException {
        // The seed is read once per instance, and every change stays in memory, so a new instance
        // starts again from seed.json.
        state = (ObjectNode) JSON.readTree(new File(DIR, "seed.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gateway", this::gateway);
        server.createContext("/upload", this::upload);
        server.createContext("/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        LoginActions.register(this);
        AccountActions.register(this);
        HomeActions.register(this);
        MerchantActions.register(this);
        AgentActions.register(this);
        ReportActions.register(this);
        MoneyActions.register(this);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the action's handler and returns the one it replaces, so a test can put it back. */
    public Action on(String action, Action a) {
        return actions.put(action, a);
    }

    /** Answers uploads to base()+path; the map becomes the XML reply's elements. */
    public void onUpload(String path, Function<Upload, Map<String, String>> a) {
        uploadActions.put(path, a);
    }

    public ObjectNode merchant(String mchId) throws Fail {
        for (JsonNode m : state.withArray("merchants")) {
            if (m.path("mch_id").asText().equals(mchId)) {
                return (ObjectNode) m;
            }
        }
        throw new Fail("1002", "商户不存在");
    }

    public ObjectNode merchantByMobile(String mobile) throws Fail {
        for (JsonNode m : state.withArray("merchants")) {
            if (m.path("mobile").asText().equals(mobile)) {
                return (ObjectNode) m;
            }
        }
        throw new Fail("1003", "该手机号未注册");
    }

    /** Opens a session for the merchant and returns its id. */
    public String issueSession(String mchId) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, mchId);
        return id;
    }

    /** Makes a random six-digit SMS code for the mobile, writes it to the log and keeps it. */
    public String sendSms(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("[gateway] SMS to " + mobile + ": " + code);
        return code;
    }

    /** The last SMS code made for the mobile. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Checks and uses up the SMS code sent to the mobile. */
    public void checkSms(String mobile, String code) throws Fail {
        if (code == null || !code.equals(smsCodes.get(mobile))) {
            throw new Fail("1004", "验证码错误");
        }
        smsCodes.remove(mobile);
    }

    /** One page of the rows: page is 1-based, `limit` rows a page. */
    public static ArrayNode page(List<JsonNode> rows, int page, int limit) {
        ArrayNode out = JSON.createArrayNode();
        // The loop runs from (page-1)*limit up to page*limit, so page 2 with limit 10 gives rows
        // 10 to 19. A page of 0 or below counts as page 1, and a limit of 0 gives an empty page.
        for (int i = Math.max(page - 1, 0) * limit; i < rows.size() && i < Math.max(page, 1) * limit; i++) {
            out.add(rows.get(i));
        }
        return out;
    }

    private void gateway(HttpExchange ex) throws IOException {
        ObjectNode reply = JSON.createObjectNode();
        try {
            ObjectNode body = (ObjectNode) JSON.readTree(read(ex.getRequestBody()));
            requests.add(body);
            Req r = new Req(body);
            Action a = actions.get(r.action);
            if (a == null) {
                throw new Fail("9998", "未知接口：" + r.action);
            }
            JsonNode data;
            // The cached pool serves connections in parallel, but actions and uploads both lock
            // this gateway, so state changes one request at a time.
            synchronized (this) {
                data = a.handle(r);
            }
            reply.put("err_code", "0");
            reply.put("err_msg", "成功");
            reply.set("data", data == null ? JSON.createObjectNode() : data);
        } catch (Fail f) {
            reply.put("err_code", f.code);
            reply.put("err_msg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.put("err_code", "9999");
            reply.put("err_msg", "系统错误");
        }
        // Refusals and system errors are sent with HTTP 200 as well; only err_code tells them
        // apart.
        send(ex, 200, "text/plain;charset=utf-8", JSON.writeValueAsBytes(reply));
    }

    private void upload(HttpExchange ex) throws IOException {
        Upload u = parseMultipart(ex);
        uploads.add(u);
        Function<Upload, Map<String, String>> a = uploadActions.get(u.path);
        Map<String, String> fields = new LinkedHashMap<>();
        if (a == null) {
            fields.put("err_code", "9998");
            fields.put("err_msg", "未知上传地址");
        } else {
            synchronized (this) {
                fields.putAll(a.apply(u));
            }
        }
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
        }
        send(ex, 200, "text/xml;charset=utf-8", xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Plain files: state "files" maps a path to a file under stubs/gateway or src/main. */
    private void file(HttpExchange ex) throws IOException {
        // Only the path is looked up, so a query such as "?mch_id=" is ignored.
        JsonNode name = state.path("files").get(ex.getRequestURI().getPath());
        File f = name == null ? null : new File(name.asText());
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, f.getName().endsWith(".html") ? "text/html;charset=utf-8" : "application/octet-stream",
                Files.readAllBytes(f.toPath()));
    }

    private Upload parseMultipart(HttpExchange ex) throws IOException {
        Upload u = new Upload();
        u.path = ex.getRequestURI().getPath();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBytes(ex.getRequestBody());
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0) {
            // The 2 skips the CRLF after the boundary, and the value ends two bytes before the
            // next boundary to drop the CRLF that precedes it. The closing "--boundary--" finds no
            // next boundary and ends the loop.
            int start = at + boundary.length() + 2;
            int next = text.indexOf(boundary, start);
            if (next < 0) {
                break;
            }
            int headEnd = text.indexOf("\r\n\r\n", start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                u.fileField = name;
                u.fileName = fileName;
                u.bytes = value;
            } else {
                u.fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return u;
    }

    private static String attribute(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        if (i < 0) {
            return null;
        }
        // The 4 covers "; " before the key and '="' after it, so i lands on the first character of
        // the quoted value.
        i += key.length() + 4;
        return head.substring(i, head.indexOf('"', i));
    }

    private static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
