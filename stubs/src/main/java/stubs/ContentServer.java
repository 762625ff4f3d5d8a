// Stands in for the content server of the content client (007): answers its /content requests
// (menus, pages, ratings, quiz votes, comments, account, faux calls, saved names) in the XML that
// NetworkThread and ContentLoader parse, and serves /media files. It works on plain data files in
// its folder (menus.txt, pages.txt, user.txt, media/) and stores what the client posts in state
// files beside them (ratings.txt, votes.txt, comments.txt, calls.txt, names.txt), read back on each
// request. Desktop Java, bound to 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentServer extends LoopbackServer {

    private final File dir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ContentServer(int port, File dataDir) throws IOException {
        super(port);
        dir = dataDir;
        server.createContext("/", this::handle);
    }

    /** Each request as "path?query token=<token header>", in the order received. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String token = ex.getRequestHeaders().getFirst("token");
        requests.add(path + (query == null ? "" : "?" + query) + " token=" + token);
        int status = 404;
        byte[] body = new byte[0];
        try {
            if (path.equals("/content")) {
                Map<String, String> q = parse(query);
                Map<String, String> user = user();
                if (!"1".equals(q.get("aid"))
                        && (!user.get("id").equals(q.get("uid")) || !user.get("token").equals(token))) {
                    status = 403;
                } else {
                    body = ("<response>" + reply(q, user) + "</response>").getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                    status = 200;
                }
            } else if (path.startsWith("/media/")) {
                String name = path.substring("/media/".length());
                File file = new File(new File(dir, "media"), name);
                if (!name.contains("/") && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    ex.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/x-wav"
                            : name.endsWith(".mid") ? "audio/midi" : name.endsWith(".mp3") ? "audio/mpeg"
                            : "application/octet-stream");
                    for (String[] c : contents()) {
                        if (name.equals(field(c, 6))) {
                            ex.getResponseHeaders().set("Content-Name", c[3]);
                        }
                    }
                    status = 200;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + status);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private String reply(Map<String, String> q, Map<String, String> user) throws IOException {
        String aid = q.get("aid");
        String cid = q.get("cid");
        String uid = user.get("id");
        StringBuilder x = new StringBuilder();
        switch (aid == null ? "" : aid) {
        case "1":
            x.append(el("token", user.get("token"))).append(el("uniqueid", uid));
            if (user.containsKey("welcome")) {
                x.append(el("wm", user.get("welcome")));
            }
            if (user.containsKey("motd")) {
                x.append(el("motd", user.get("motd")));
            }
            return x.append(menu("1")).toString();
        case "11":
            for (String id : q.getOrDefault("mid", "").split("-")) {
                x.append(menu(id));
            }
            return x.length() > 0 ? x.toString() : result("2", "Not found");
        case "12":
            return page(q.get("pid"));
        case "3": {
            int stars;
            try {
                stars = Integer.parseInt(q.get("r"));
            } catch (NumberFormatException e) {
                stars = -1;
            }
            if (stars < 0 || stars > 5 || content(cid) == null) {
                return result("2", "Not rated");
            }
            vote("ratings.txt", cid, uid, String.valueOf(stars));
            return result("0", "Rating saved. Average " + rating(cid) + " of 5");
        }
        case "13":
            return quiz(cid, uid, q.get("a"));
        case "16":
            return comments(q.get("pid"), Integer.parseInt(q.getOrDefault("l", "5")),
                    Integer.parseInt(q.getOrDefault("o", "0")));
        case "17": {
            String text = q.getOrDefault("c", "").replaceAll("[\\r\\n|]", " ").trim();
            if (text.isEmpty() || page(q.get("pid")).startsWith("<result")) {
                return result("2", "Empty comment");
            }
            int next = 1;
            for (String[] c : rows("comments.txt")) {
                next = Math.max(next, Integer.parseInt(c[1]) + 1);
            }
            append("comments.txt", q.get("pid") + "|" + next + "|" + user.get("username") + "|" + now() + "|" + text);
            return result("0", "Comment posted");
        }
        case "20":
            return account(user);
        case "21": {
            x.append("<myfauxcalls>");
            for (String[] call : rows("calls.txt")) {
                String[] c = content(call[3]);
                x.append(el("fauxcallname", c == null ? call[3] : c[3]));
            }
            return x.append(el("fauxcallcredits", user.get("credits")))
                    .append(el("fauxcallstatus", credits(user) > 0 ? "active" : "no credits"))
                    .append("</myfauxcalls>").toString();
        }
        case "7": {
            if (content(cid) == null) {
                return result("2", "Not found");
            }
            int credits = credits(user);
            if (credits <= 0) {
                return result("2", "No credits left");
            }
            append("calls.txt", (rows("calls.txt").size() + 1) + "|" + now() + "|scheduled|" + cid);
            user.put("credits", String.valueOf(credits - 1));
            saveUser(user);
            return result("0", "Call scheduled. Credits left: " + (credits - 1));
        }
        case "9": {
            String[] c = content(cid);
            if (c == null) {
                return result("2", "Not found");
            }
            List<String> names = lines("names.txt");
            if (!names.contains(c[3])) {
                append("names.txt", c[3]);
                names.add(c[3]);
            }
            x.append("<result result=\"1\">").append(el("message", "Saved"));
            for (String name : names) {
                x.append(el("sname", name));
            }
            return x.append("</result>").toString();
        }
        default:
            return result("2", "Unknown request");
        }
    }

    private String menu(String id) throws IOException {
        StringBuilder x = new StringBuilder();
        boolean in = false;
        for (String[] r : rows("menus.txt")) {
            if (r[0].equals("M")) {
                if (in) {
                    break;
                }
                in = r[1].equals(id);
                if (in) {
                    x.append("<menu>").append(el("id", r[1])).append(el("title", r[2]));
                }
            } else if (in && r[0].equals("I")) {
                x.append("<item>").append(el("id", r[1])).append(el("title", r[3])).append(el("type", r[2]))
                        .append("</item>");
            }
        }
        return in ? x.append("</menu>").toString() : "";
    }

    private String page(String id) throws IOException {
        StringBuilder x = new StringBuilder();
        StringBuilder related = new StringBuilder();
        boolean in = false;
        boolean content = false;
        for (String[] r : rows("pages.txt")) {
            if (r[0].equals("P")) {
                if (in) {
                    break;
                }
                in = r[1].equals(id);
                if (in) {
                    x.append("<page>").append(el("id", r[1])).append(el("title", r[2]));
                }
            } else if (!in) {
                continue;
            } else if (r[0].equals("C")) {
                x.append(content ? "</content>" : "").append("<content>").append(el("id", r[1]))
                        .append(el("title", r[3])).append(el("type", r[2])).append(el("text", field(r, 4)));
                String stars = rating(r[1]);
                if (stars != null) {
                    x.append(el("rating", stars));
                }
                if (!field(r, 5).isEmpty()) {
                    x.append(el("url", "http://127.0.0.1:" + getPort() + "/media/" + r[5]));
                }
                content = true;
            } else if (r[0].equals("A")) {
                x.append("<action>").append(el("id", r[1])).append(el("title", r[3])).append(el("type", r[2]))
                        .append("</action>");
            } else if (r[0].equals("N")) {
                x.append("<answer>").append(el("id", r[1])).append(el("text", r[2])).append("</answer>");
            } else if (r[0].equals("R")) {
                related.append("<related>").append(el("id", r[1])).append(el("title", r[2])).append("</related>");
            }
        }
        if (!in) {
            return result("2", "Not found");
        }
        return x.append(content ? "</content>" : "").append(related).append("</page>").toString();
    }

    private String quiz(String cid, String uid, String answer) throws IOException {
        List<String[]> answers = new ArrayList<>();
        String title = null;
        String right = null;
        boolean known = false;
        boolean correct = false;
        boolean in = false;
        for (String[] r : rows("pages.txt")) {
            if (r[0].equals("C") || r[0].equals("P")) {
                in = r[0].equals("C") && r[1].equals(cid);
                if (in) {
                    title = r[3];
                }
            } else if (in && r[0].equals("N")) {
                answers.add(r);
                boolean star = field(r, 3).equals("*");
                if (star) {
                    right = r[2];
                }
                if (r[1].equals(answer)) {
                    known = true;
                    correct = star;
                }
            }
        }
        if (!known) {
            return result("2", "Not found");
        }
        vote("votes.txt", cid, uid, answer);
        int[] counts = new int[answers.size()];
        int total = 0;
        for (String[] v : rows("votes.txt")) {
            for (int i = 0; v[0].equals(cid) && i < answers.size(); i++) {
                if (answers.get(i)[1].equals(v[2])) {
                    counts[i]++;
                    total++;
                }
            }
        }
        StringBuilder x = new StringBuilder("<quiz>").append(el("text", title))
                .append(el("reply", (correct ? "Right" : "Wrong") + ", the answer is " + right));
        for (int count : counts) {
            x.append(el("percent", String.valueOf(Math.round(100f * count / total))));
        }
        return x.append("</quiz>").toString();
    }

    private String comments(String pid, int limit, int offset) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String[] c : rows("comments.txt")) {
            if (c[0].equals(pid)) {
                list.add(0, c);
            }
        }
        StringBuilder x = new StringBuilder("<pgcmts>");
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            String[] c = list.get(i);
            x.append("<usercomment>").append(el("id", c[1])).append(el("username", c[2])).append(el("date", c[3]))
                    .append(el("comment", c[4])).append("</usercomment>");
        }
        return x.append("</pgcmts>").toString();
    }

    private String account(Map<String, String> user) throws IOException {
        List<String[]> calls = rows("calls.txt");
        StringBuilder x = new StringBuilder("<user>").append(el("id", user.get("id")))
                .append(el("username", user.get("username"))).append(el("accounttype", user.get("accounttype")))
                .append(el("credits", user.get("credits"))).append(el("billingdate", user.get("billingdate")))
                .append(el("phonenumber", user.get("phonenumber")))
                .append(el("fauxcalls", String.valueOf(calls.size()))).append(el("tz", user.get("tz")));
        for (String name : lines("names.txt")) {
            x.append(el("sname", name));
        }
        for (String[] call : calls) {
            x.append("<calls>").append(el("callid", call[0])).append(el("date", call[1]))
                    .append(el("status", call[2])).append(el("contentid", call[3])).append("</calls>");
        }
        return x.append("</user>").toString();
    }

    /** Keeps one value per content and user in a state file of "cid|uid|value" lines. */
    private void vote(String file, String cid, String uid, String value) throws IOException {
        List<String> kept = new ArrayList<>();
        for (String line : lines(file)) {
            if (!line.startsWith(cid + "|" + uid + "|")) {
                kept.add(line);
            }
        }
        kept.add(cid + "|" + uid + "|" + value);
        Files.write(new File(dir, file).toPath(), kept, StandardCharsets.UTF_8);
    }

    /** The rounded mean of the stored ratings of a content, or null when it has none. */
    private String rating(String cid) throws IOException {
        int sum = 0;
        int n = 0;
        for (String[] r : rows("ratings.txt")) {
            if (r[0].equals(cid)) {
                sum += Integer.parseInt(r[2]);
                n++;
            }
        }
        return n == 0 ? null : String.valueOf(Math.round((float) sum / n));
    }

    private List<String[]> contents() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String[] r : rows("pages.txt")) {
            if (r[0].equals("C")) {
                list.add(r);
            }
        }
        return list;
    }

    private String[] content(String cid) throws IOException {
        for (String[] c : contents()) {
            if (c[1].equals(cid)) {
                return c;
            }
        }
        return null;
    }

    private Map<String, String> user() throws IOException {
        Map<String, String> user = new LinkedHashMap<>();
        for (String line : lines("user.txt")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                user.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return user;
    }

    private void saveUser(Map<String, String> user) throws IOException {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : user.entrySet()) {
            out.add(e.getKey() + "=" + e.getValue());
        }
        Files.write(new File(dir, "user.txt").toPath(), out, StandardCharsets.UTF_8);
    }

    private static int credits(Map<String, String> user) {
        return Integer.parseInt(user.getOrDefault("credits", "0"));
    }

    /** The lines of a data file, without blank lines and "#" comments; a missing file is empty. */
    private List<String> lines(String file) throws IOException {
        List<String> list = new ArrayList<>();
        File f = new File(dir, file);
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    list.add(line);
                }
            }
        }
        return list;
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : lines(file)) {
            list.add(line.split("\\|", -1));
        }
        return list;
    }

    private void append(String file, String line) throws IOException {
        List<String> all = lines(file);
        all.add(line);
        Files.write(new File(dir, file).toPath(), all, StandardCharsets.UTF_8);
    }

    private static String field(String[] row, int i) {
        return i < row.length ? row[i] : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String result(String code, String message) {
        return "<result result=\"" + code + "\">" + el("message", message) + "</result>";
    }

    private static String el(String name, String text) {
        String t = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }
}
