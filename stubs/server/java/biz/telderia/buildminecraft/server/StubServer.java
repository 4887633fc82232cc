/*
 * Stand-in for the app's own server and for the stream directory and player (stubs/, see README).
 * Neither can be had here, so this small HTTPS server on localhost:8443 does their work from the
 * files under stubs/server/data: the ad config, the scheme catalogue with icons, step archives and
 * brick images, the stream directory with previews and a player page; Gallery holds the accounts,
 * items, pictures, tags and likes. Tests and the start run it in-process. Its certificate is made
 * by the build (keytool), and the app trusts it only through javax.net.ssl.trustStore.
 */
package biz.telderia.buildminecraft.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int PORT = 8443;
    public static final String BASE = "https://localhost:" + PORT;

    final File data;
    private final Properties config = new Properties();
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Gallery gallery;
    private final List<String> log = new ArrayList<>();

    /** Starts a server over stubs/server/data (or -Dstub.server.data), with fresh state. */
    public static StubServer start() throws Exception {
        return new StubServer(new File(System.getProperty("stub.server.data", "stubs/server/data")));
    }

    private StubServer(File data) throws Exception {
        this.data = data;
        try (InputStream in = new FileInputStream(new File(data, "server.properties"))) {
            config.load(in);
        }
        gallery = new Gallery(this, new File(System.getProperty("stub.server.mailbox", "target/stub-mailbox.txt")));

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore", "target/test-certs/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        https.start();
    }

    public void stop() {
        https.stop(0);
        pool.shutdownNow();
    }

    /** Changes one key of server.properties for this run (for example upgrade or videos). */
    public void setConfig(String key, String value) {
        config.setProperty(key, value);
    }

    public Gallery gallery() {
        return gallery;
    }

    /** Request lines seen so far ("METHOD path?query"). */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                log.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, String> q = form(query);
            switch (path) {
                case "/ad.php": ad(ex); break;
                case "/items_list.php": itemsList(ex, form(body(ex))); break;
                case "/bricks.php": bricks(ex, form(body(ex))); break;
                case "/info.php": info(ex, q.get("id")); break;
                case "/data.php": steps(ex, q.get("id")); break;
                case "/streams": streams(ex); break;
                case "/player": html(ex, "<html><body><h1>" + esc(q.get("channel")) + "</h1><p>Live stream of "
                        + esc(q.get("channel")) + "</p></body></html>"); break;
                default:
                    if (path.startsWith("/preview/")) {
                        file(ex, new File(data, path.substring(1)), "image/jpeg");
                    } else if (!gallery.handle(ex, path, q)) {
                        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // --- url_ad: banner and interstitial ids, videos switch, options, forced update
    private void ad(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<root><item name=\"admob\" data=\"")
                .append(esc(config.getProperty("admob"))).append('"');
        if ("off".equals(config.getProperty("videos"))) sb.append(" nom=\"1\"");
        if (!config.getProperty("sopt", "").isEmpty()) sb.append(" sopt=\"").append(esc(config.getProperty("sopt"))).append('"');
        if (!config.getProperty("upgrade", "").isEmpty()) sb.append(" upgrade=\"").append(esc(config.getProperty("upgrade"))).append('"');
        sb.append("/><item name=\"admobpage\" data=\"").append(esc(config.getProperty("admobpage")))
                .append("\" timeout=\"").append(esc(config.getProperty("timeout")))
                .append("\" k=\"").append(esc(config.getProperty("k"))).append("\"/></root>");
        xml(ex, sb.toString());
    }

    // --- the catalogue: id|name|version|icon|group|steps|paid|bricks
    List<String[]> catalogue() throws IOException {
        return rows(new File(data, "catalogue.txt"));
    }

    private String[] scheme(String id) throws IOException {
        for (String[] r : catalogue()) if (r[0].equals(id)) return r;
        return null;
    }

    private void itemsList(HttpExchange ex, Map<String, String> f) throws IOException {
        StringBuilder sb = new StringBuilder("<list_item>");
        for (String[] r : catalogue()) {
            if (!r[4].equals(f.get("group"))) continue;
            sb.append("<item ident=\"").append(r[0]).append("\" name=\"").append(esc(r[1]))
                    .append("\" version=\"").append(r[2]).append("\" icon=\"").append(esc(r[3]))
                    .append("\" group=\"").append(r[4]).append("\" cnt=\"").append(r[5])
                    .append("\" paid=\"").append(r[6]).append("\" bricks=\"").append(esc(r[7])).append("\"/>");
        }
        xml(ex, sb.append("</list_item>").toString());
    }

    private void bricks(HttpExchange ex, Map<String, String> f) throws IOException {
        String entry = f.get("entry"), name = f.get("name");
        File file = null;
        if ("details".equals(entry) && name != null && name.matches("\\d+\\.png")) {
            file = new File(data, "bricks/" + name);
        } else {
            String[] r = scheme(entry);
            if (r != null && r[3].equals(name)) file = new File(data, "icons/" + name);
        }
        if (file == null || !file.isFile()) {
            xml(ex, error("404"));
        } else {
            file(ex, file, "application/octet-stream");
        }
    }

    // --- a scheme's steps: schemes/<id>/steps.txt (step|bricks) and <step>_<frame>.png
    private List<String[]> stepsOf(String id) throws IOException {
        File f = new File(data, "schemes/" + id + "/steps.txt");
        return (id != null && id.matches("\\d+") && f.isFile()) ? rows(f) : null;
    }

    private void info(HttpExchange ex, String id) throws IOException {
        String[] r = scheme(id);
        List<String[]> steps = stepsOf(id);
        if (r == null || steps == null) {
            xml(ex, error("404"));
            return;
        }
        StringBuilder sb = new StringBuilder("<scheme scheme=\"").append(r[0]).append("\" name=\"").append(esc(r[1])).append("\">");
        for (String[] s : steps) sb.append("<step id=\"").append(s[0]).append("\" details=\"").append(esc(s[1])).append("\"/>");
        xml(ex, sb.append("</scheme>").toString());
    }

    /** The step images zipped on the fly, STORED, as <id>_<step>_<frame>.png. */
    private void steps(HttpExchange ex, String id) throws IOException {
        List<String[]> steps = stepsOf(id);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        int entries = 0;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String[] s : steps == null ? new ArrayList<String[]>() : steps) {
                for (int frame = 0; frame < 2; frame++) {
                    File img = new File(data, "schemes/" + id + "/" + s[0] + "_" + frame + ".png");
                    if (!img.isFile()) continue;
                    byte[] b = Files.readAllBytes(img.toPath());
                    ZipEntry e = new ZipEntry(id + "_" + s[0] + "_" + frame + ".png");
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    e.setTime(img.lastModified());   // both requests get the same bytes
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(b.length);
                    e.setCompressedSize(b.length);
                    e.setCrc(crc.getValue());
                    out.putNextEntry(e);
                    out.write(b);
                    out.closeEntry();
                    entries++;
                }
            }
        }
        if (entries == 0) {
            send(ex, 404, "text/plain", "no archive".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/zip", zip.toByteArray());
        }
    }

    // --- the stream directory: streams.txt (id|name|display name|status|created at)
    private void streams(HttpExchange ex) throws IOException {
        if (!config.getProperty("client_id").equals(ex.getRequestHeaders().getFirst("Client-ID"))) {
            send(ex, 400, "application/json", "{\"error\":\"Bad Request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder sb = new StringBuilder("{\"streams\":[");
        List<String[]> rows = rows(new File(data, "streams.txt"));
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"_id\":").append(json(r[0])).append(",\"created_at\":").append(json(r[4]))
                    .append(",\"channel\":{\"name\":").append(json(r[1])).append(",\"display_name\":").append(json(r[2]))
                    .append(",\"status\":").append(json(r[3])).append("},\"preview\":{\"medium\":")
                    .append(json(BASE + "/preview/" + r[1] + ".jpg")).append("}}");
        }
        send(ex, 200, "application/json", sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- helpers shared with Gallery

    /** Lines of a data file split at '|', comments and blank lines left out. */
    static List<String[]> rows(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            out.add(line.split("\\|", -1));
        }
        return out;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    static Map<String, String> form(byte[] body) {
        return form(new String(body, StandardCharsets.UTF_8));
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq < 0) m.put(URLDecoder.decode(pair, "UTF-8"), "");
                else m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                m.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
            }
        }
        return m;
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String error(String code) {
        return "<result type=\"error\" code=\"" + code + "\"/>";
    }

    static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange ex, File f, String type) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
