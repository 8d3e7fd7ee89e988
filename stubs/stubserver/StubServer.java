/*
 * StubServer: a small stand-in for the app's own exam API (/apiApp/*.php) and question-bank
 * download (/download/*.zip, /images/*) servers. It listens on loopback only and serves sample
 * data from stubs/stubserver/data (system property stub.data) and the bank schema from
 * src/main/sql/MedicalDB.sql (property stub.schema), both relative to the working directory.
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer [-Dstub.port=PORT] (default 8080).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {
    /** Same salt the app's FKSActivity signs requests with; override with -Dstub.salt=... */
    public static final String KEY_SALT = "YOUR_KEY_SALT";
    /** Last query string seen per path (examRoomIn / examRoomScreen). */
    public static final Map<String, String> lastQuery = new ConcurrentHashMap<>();
    /** exId + ":" + queId -> cached answer. */
    public static final Map<String, String> cachedAnswers = new ConcurrentHashMap<>();
    /** exId -> submitted examData JSON. */
    public static final Map<String, String> submissions = new ConcurrentHashMap<>();
    /** Where a test sets it, bank and paper downloads wait until it is counted down. */
    public static volatile CountDownLatch downloadGate;

    private static final Pattern ZIP = Pattern.compile("/download/(?:install|installnew)_(\\w+)\\.zip");
    private static final String FAIL_KEY = "{\"status\":1,\"msg\":\"验证失败\"}";
    private static final String NO_EXAM = "{\"status\":1,\"msg\":\"考试不存在\"}";
    private static final String OK = "{\"status\":0}";

    static String salt() { return System.getProperty("stub.salt", KEY_SALT); }
    static File data() { return new File(System.getProperty("stub.data", "stubs/stubserver/data")); }
    static File schema() { return new File(System.getProperty("stub.schema", "src/main/sql/MedicalDB.sql")); }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.getInteger("stub.port", 8080));
        System.out.println("StubServer listening on http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        s.start();
        return s;
    }

    private static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String userId = p.getOrDefault("userId", ""), exId = p.getOrDefault("exId", ""), key = p.get("key");
        File paper = new File(data(), "exam" + exId.replaceAll("\\W", "") + ".xml");
        Matcher zip = ZIP.matcher(path);
        switch (path) {
            case "/apiApp/examInfo.php":
                awaitDownloadGate();
                if (!md5hex(salt() + userId).equals(key)) json(ex, FAIL_KEY);
                else if (exId.isEmpty() || !paper.isFile()) json(ex, NO_EXAM);
                else send(ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(paper.toPath()));
                return;
            case "/apiApp/examRoomIn.php":
            case "/apiApp/examRoomScreen.php":
                String q = ex.getRequestURI().getQuery();
                lastQuery.put(path, q == null ? "" : q);
                json(ex, OK);
                return;
            case "/apiApp/cacheAnswer.php":
                if (!md5hex(salt() + userId + exId).equals(key)) { json(ex, FAIL_KEY); return; }
                cachedAnswers.put(exId + ":" + p.getOrDefault("queId", ""), p.getOrDefault("answer", ""));
                json(ex, OK);
                return;
            case "/apiApp/doExam.php":
                if (!md5hex(salt() + userId).equals(key)) json(ex, FAIL_KEY);
                else if (exId.isEmpty() || !paper.isFile()) json(ex, NO_EXAM);
                else {
                    String examData = p.getOrDefault("examData", "[]");
                    submissions.put(exId, examData);
                    json(ex, "{\"status\":0,\"data\":" + mark(paper, examData) + "}");
                }
                return;
            default:
        }
        if (zip.matches() && new File(data(), zip.group(1) + ".sql").isFile()) {
            awaitDownloadGate();
            File tmp = File.createTempFile("stubbank", ".db");
            try {
                buildBank(tmp, zip.group(1));
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (ZipOutputStream zo = new ZipOutputStream(bo)) {
                    zo.putNextEntry(new ZipEntry("MedicalDB.db"));
                    zo.write(Files.readAllBytes(tmp.toPath()));
                    zo.closeEntry();
                }
                send(ex, 200, "application/zip", bo.toByteArray());
            } finally {
                tmp.delete();
            }
        } else if (path.startsWith("/images/") && path.indexOf('/', 8) < 0 && !path.contains("..")
                && new File(data(), "images/" + path.substring(8)).isFile()) {
            send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream",
                    Files.readAllBytes(new File(data(), "images/" + path.substring(8)).toPath()));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void awaitDownloadGate() throws InterruptedException {
        CountDownLatch gate = downloadGate;
        if (gate != null) gate.await();
    }

    /** Creates the SQLite bank at db from the schema, then fills it with data/&lt;key&gt;.sql. */
    public static void buildBank(File db, String key) throws Exception {
        File rows = new File(data(), key + ".sql");
        if (!rows.isFile()) throw new FileNotFoundException(rows.getPath());
        if (db.exists() && !db.delete()) throw new IOException("cannot replace " + db);
        try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
             Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            for (File f : new File[] {schema(), rows}) {
                String sql = Files.readString(f.toPath(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                for (String s : sql.split(";[ \\t]*\\r?(\\n|$)")) if (!s.isBlank()) st.execute(s);
            }
            c.commit();
        }
    }

    /** Score 0..100: right answers (whitespace-insensitive, upper-cased) * 100 / questions in the paper. */
    static int mark(File paper, String examData) throws Exception {
        Map<String, String> given = new HashMap<>();
        for (JsonElement e : JsonParser.parseString(examData).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("queid")) given.put(o.get("queid").getAsString().trim(), o.has("useranswer") ? o.get("useranswer").getAsString() : "");
        }
        NodeList qs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(paper).getElementsByTagName("Question");
        int right = 0;
        for (int i = 0; i < qs.getLength(); i++) {
            Element q = (Element) qs.item(i);
            String a = given.get(text(q, "queId").trim());
            if (a != null && norm(a).equals(norm(text(q, "RightAnswer")))) right++;
        }
        return qs.getLength() == 0 ? 0 : right * 100 / qs.getLength();
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    private static String norm(String s) { return s.replaceAll("(?U)\\s+", "").toUpperCase(); }

    static String md5hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
