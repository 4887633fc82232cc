/*
 * Part of the stand-in for the app's own server (stubs/, see README): accounts with mailed
 * activation codes and passwords, sign-in tokens, the users' gallery items with their pictures,
 * tags and likes, and the gallery's web pages. It starts from accounts.txt, items.txt, tags.txt
 * and pictures/ under the data folder and keeps its state in memory; mails are printed and
 * appended to the mailbox file.
 */
package biz.telderia.buildminecraft.server;

import static biz.telderia.buildminecraft.server.StubServer.body;
import static biz.telderia.buildminecraft.server.StubServer.error;
import static biz.telderia.buildminecraft.server.StubServer.esc;
import static biz.telderia.buildminecraft.server.StubServer.form;
import static biz.telderia.buildminecraft.server.StubServer.html;
import static biz.telderia.buildminecraft.server.StubServer.rows;
import static biz.telderia.buildminecraft.server.StubServer.send;
import static biz.telderia.buildminecraft.server.StubServer.xml;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Gallery {
    static final class Account {
        String email, name, password, state, code;
    }

    static final class Item {
        int id, ver = 1, moc, likes;
        String owner, name, info = "", tags = "";
        boolean pub, featured;
        byte[] icon;
        /** Picture slots; a deleted or moved-away slot stays null until the item is updated. */
        final List<byte[]> pictures = new ArrayList<>();

        int count() {
            int n = 0;
            for (byte[] p : pictures) if (p != null) n++;
            return n;
        }
    }

    private final StubServer server;
    private final File mailbox;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private int nextId = 1;

    Gallery(StubServer server, File mailbox) throws IOException {
        this.server = server;
        this.mailbox = mailbox;
        for (String[] r : rows(new File(server.data, "accounts.txt"))) {
            Account a = new Account();
            a.email = r[0];
            a.name = r[1];
            a.password = r[2];
            a.state = r[3];
            accounts.put(a.email, a);
        }
        for (String[] r : rows(new File(server.data, "items.txt"))) {
            Item it = new Item();
            it.id = Integer.parseInt(r[0]);
            it.owner = r[1];
            it.name = r[2];
            it.info = r[3];
            it.moc = Integer.parseInt(r[4]);
            it.tags = r[5].replace(',', '|');
            it.pub = r[6].equals("1");
            it.featured = r[7].equals("1");
            it.likes = Integer.parseInt(r[8]);
            for (String pic : r[9].split(",")) it.pictures.add(Files.readAllBytes(new File(server.data, "pictures/" + pic).toPath()));
            it.icon = it.pictures.get(0);
            items.put(it.id, it);
            nextId = Math.max(nextId, it.id + 1);
        }
    }

    public synchronized int pictureCount(int id) {
        return items.get(id).count();
    }

    public synchronized int version(int id) {
        return items.get(id).ver;
    }

    /** A save made elsewhere: the item's version goes up, as on any save. */
    public synchronized void touch(int id) {
        items.get(id).ver++;
    }

    public synchronized int likes(int id) {
        return items.get(id).likes;
    }

    boolean handle(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        switch (path) {
            case "/reg.php": xml(ex, reg(form(body(ex)))); return true;
            case "/items.php": items(ex); return true;
            case "/tags.php": xml(ex, tags()); return true;
            case "/gallery.php": html(ex, list(query)); return true;
            case "/details.php": html(ex, details(query.get("id"))); return true;
            default: return false;
        }
    }

    // --- url_reg: reg, act, sign, reset, check
    private synchronized String reg(Map<String, String> f) throws IOException {
        String action = String.valueOf(f.get("action"));
        Account a = accounts.get(f.get("email"));
        switch (action) {
            case "reg":
                if (a != null && !a.state.equals("pending")) return error("4003");
                if (a == null) {
                    a = new Account();
                    a.email = f.get("email");
                    accounts.put(a.email, a);
                }
                a.name = f.get("name");
                a.password = f.get("pwd");
                a.state = "pending";
                a.code = String.valueOf(100000 + random.nextInt(900000));
                mail(a.email, "Your activation code: " + a.code);
                return "<result type=\"good\"/>";
            case "act":
                for (Account p : accounts.values()) {
                    if (p.code != null && p.code.equals(f.get("code")) && p.state.equals("pending")) {
                        p.state = "active";
                        p.code = null;
                        return good("token", token(p));
                    }
                }
                return error("4005");
            case "sign":
                if (a == null || !a.password.equals(f.get("pwd"))) return error("4006");
                if (a.state.equals("pending")) return error("4004");
                if (a.state.equals("banned")) return error("4007");
                return good("token", token(a));
            case "reset":
                if (a == null) return error("4006");
                a.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
                mail(a.email, "Your new password: " + a.password);
                return "<result type=\"good\"/>";
            case "check":
                return tokens.containsKey(f.get("token")) ? "<result type=\"good\"/>" : error("4010");
            default:
                return error("4000");
        }
    }

    private String token(Account a) {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(t, a.email);
        return t;
    }

    private void mail(String to, String text) throws IOException {
        System.out.println("[stub mail] to " + to + ": " + text);
        mailbox.getAbsoluteFile().getParentFile().mkdirs();
        try (Writer w = new FileWriter(mailbox, true)) {
            w.write(to + ": " + text + "\n");
        }
    }

    /** The last mail line sent to this address, or null. */
    public String lastMail(String to) throws IOException {
        if (!mailbox.isFile()) return null;
        String last = null;
        for (String line : Files.readAllLines(mailbox.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(to + ": ")) last = line.substring(to.length() + 2);
        }
        return last;
    }

    // --- url_items
    private void items(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = body(ex);
        if (type != null && type.startsWith("multipart/form-data")) {
            xml(ex, upload(type.substring(type.indexOf("boundary=") + 9), body));
            return;
        }
        Map<String, String> f = form(body);
        String action = String.valueOf(f.get("action"));
        if (action.equals("like") || action.equals("dislike")) {
            synchronized (this) {
                Item it = items.get(parse(f.get("item")));
                if (it == null) {
                    xml(ex, error("4011"));
                    return;
                }
                it.likes += action.equals("like") ? 1 : -1;
            }
            xml(ex, "<result type=\"good\"/>");
            return;
        }
        byte[] bytes;
        synchronized (this) {
            String user = tokens.get(f.get("token"));
            if (user == null) {
                xml(ex, error("4010"));
                return;
            }
            Item it = items.get(parse(f.get("item")));
            if (it != null && !it.owner.equals(user)) it = null;
            if (action.equals("preview") || action.equals("image")) {
                int order = action.equals("image") ? parse(f.get("order")) : 0;
                bytes = it == null ? null : action.equals("preview") ? it.icon
                        : (order >= 0 && order < it.pictures.size()) ? it.pictures.get(order) : null;
            } else {
                xml(ex, itemAction(action, f, user, it));
                return;
            }
        }
        if (bytes == null) xml(ex, error("4012"));
        else send(ex, 200, "application/octet-stream", bytes);
    }

    private String itemAction(String action, Map<String, String> f, String user, Item it) {
        if (action.equals("list")) {
            StringBuilder sb = new StringBuilder("<result type=\"good\">");
            for (Item i : items.values()) {
                if (!i.owner.equals(user)) continue;
                sb.append("<item_gallery id=\"").append(i.id).append("\" name=\"").append(esc(i.name))
                        .append("\" ver=\"").append(i.ver).append("\" cnt=\"").append(i.count())
                        .append("\" status=\"1\" pub=\"").append(i.pub ? 1 : 0).append("\"/>");
            }
            return sb.append("</result>").toString();
        }
        if (action.equals("save")) {
            if (it == null) {
                if (parse(f.get("item")) != 0) return error("4011");
                it = new Item();
                it.id = nextId++;
                it.owner = user;
                it.ver = 0;
                items.put(it.id, it);
            }
            it.name = String.valueOf(f.get("name"));
            it.info = String.valueOf(f.get("info"));
            it.moc = parse(f.get("moc"));
            it.tags = String.valueOf(f.get("tags"));
            it.ver++;
            return good("value", String.valueOf(it.id));
        }
        if (it == null) return error("4011");
        switch (action) {
            case "item":
                return "<result type=\"good\"><item_gallery name=\"" + esc(it.name) + "\" ver=\"" + it.ver + "\" cnt=\""
                        + it.count() + "\" status=\"1\" pub=\"" + (it.pub ? 1 : 0) + "\" moc=\"" + it.moc + "\" info=\""
                        + esc(it.info) + "\"/><item_tags tags=\"" + esc(it.tags) + "\"/></result>";
            case "reorder": {
                int order = parse(f.get("order")), old = parse(f.get("old"));
                if (old < 0 || old >= it.pictures.size() || order < 0) return error("4012");
                byte[] moved = it.pictures.set(old, null);
                if (order != old) put(it, order, moved);
                return "<result type=\"good\"/>";
            }
            case "update":
                it.pictures.removeAll(Arrays.asList((byte[]) null));
                return "<result type=\"good\"/>";
            case "publish":
                it.pub = "1".equals(f.get("value"));
                return "<result type=\"good\"/>";
            case "delete":
                items.remove(it.id);
                return "<result type=\"good\"/>";
            default:
                return error("4000");
        }
    }

    private static void put(Item it, int slot, byte[] picture) {
        while (it.pictures.size() <= slot) it.pictures.add(null);
        it.pictures.set(slot, picture);
    }

    /** A multipart upload as httpclient.executeHttpsPostFile sends it: pict to slot order, or ico. */
    private synchronized String upload(String boundary, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (name.equals("fileToUpload")) file = value.getBytes(StandardCharsets.ISO_8859_1);
            else fields.put(name, value);
        }
        String user = tokens.get(fields.get("token"));
        if (user == null) return error("4010");
        Item it = items.get(parse(fields.get("item")));
        if (it == null || !it.owner.equals(user) || file == null) return error("4011");
        if ("ico".equals(fields.get("action"))) it.icon = file;
        else if ("pict".equals(fields.get("action")) && parse(fields.get("order")) >= 0) put(it, parse(fields.get("order")), file);
        else return error("4000");
        return "<result type=\"good\"/>";
    }

    // --- url_tags
    private String tags() throws IOException {
        StringBuilder sb = new StringBuilder("<tags>");
        for (String[] r : rows(new File(server.data, "tags.txt"))) {
            sb.append("<tag tag_id=\"").append(r[0]).append("\" name=\"").append(esc(r[1])).append("\"/>");
        }
        return sb.append("</tags>").toString();
    }

    // --- url_gallery_list and details.php: pages for the WebView
    private synchronized String list(Map<String, String> q) {
        List<String> ids = q.containsKey("ids") ? Arrays.asList(q.get("ids").split("\\|")) : null;
        List<String> tags = q.containsKey("tags") ? Arrays.asList(q.get("tags").split("\\|")) : null;
        String type = q.get("type");
        List<Item> shown = new ArrayList<>();
        for (Item it : items.values()) {
            if (!it.pub) continue;
            if ("featured".equals(type) && !it.featured) continue;
            if ("favorites".equals(type) && (ids == null || !ids.contains(String.valueOf(it.id)))) continue;
            if (tags != null && java.util.Collections.disjoint(tags, Arrays.asList(it.tags.split("\\|")))) continue;
            shown.add(0, it);
        }
        StringBuilder sb = new StringBuilder("<html><body><h1>Gallery</h1><ul>");
        for (Item it : shown) {
            sb.append("<li><a href=\"").append(StubServer.BASE).append("/details.php?id=").append(it.id).append("\">")
                    .append(esc(it.name)).append("</a> (").append(it.likes).append(" likes)</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    private synchronized String details(String id) {
        Item it = items.get(parse(id));
        if (it == null || !it.pub) return "<html><body><p>No such creation.</p></body></html>";
        return "<html><body><h1>" + esc(it.name) + "</h1><p>" + esc(it.info) + "</p><p>" + it.count()
                + " pictures, " + it.likes + " likes</p></body></html>";
    }

    private static String good(String attr, String value) {
        return "<result type=\"good\" " + attr + "=\"" + esc(value) + "\"/>";
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }
}
