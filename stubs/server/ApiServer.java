// Stand-in for the app's PHP backend (api.php?mod=…&extra=…): an in-memory JSON API with CORS, plus the
// cover images, avatars, article pages and videos (one placeholder clip, video.mp4) its answers link to.
// JDK only.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * start(port) serves the current data (the seed at first); stop the returned server with stop(0) and
 * start again to keep the data, or call reset() to get the seed back.
 */
public class ApiServer {
    public static final int PAGE_SIZE = 10;
    static final String[] US = {"要聞", "財經", "娛樂", "體育", "科技"}, CN = {"要闻", "财经", "娱乐", "体育", "科技"};
    static List<Row> columns, news, users, favourites, comments, reports, avatars;

    static class Row extends LinkedHashMap<String, Object> {
    }

    static {
        reset();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("ApiServer on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        return server;
    }

    /**
     * Seed: columns 1-5 (lang us, Traditional names) and 11-15 (zh_cn, Simplified), five news each
     * (top 0, 1, 0, 1, 0; the third and fourth have a video), two comments on news 1, and user 1
     * demo / 123456 with favourites of news 1-14, one every five days back from now.
     */
    public static synchronized void reset() {
        columns = new ArrayList<>();
        news = new ArrayList<>();
        users = new ArrayList<>();
        favourites = new ArrayList<>();
        comments = new ArrayList<>();
        reports = new ArrayList<>();
        avatars = new ArrayList<>();
        long now = now();
        int nid = 1;
        for (int l = 0; l < 2; l++) {
            String[] names = l == 0 ? US : CN;
            for (int c = 0; c < names.length; c++) {
                int cid = l * 10 + c + 1;
                columns.add(row("cid", cid, "name", names[c], "lang", l == 0 ? "us" : "zh_cn"));
                for (int i = 0; i < 5; i++, nid++) {
                    boolean video = i == 2 || i == 3;
                    String title = names[c] + (l == 0 ? "新聞 " : "新闻 ") + (i + 1);
                    news.add(row("nid", nid, "cid", cid, "top", i % 2, "title", title,
                            "content", title + "：" + (l == 0 ? "這是示範內容。" : "这是示范内容。").repeat(3),
                            "in_date", now - nid * 3600L, "video_cid", video ? 1000 + nid : 0,
                            "video", video ? "/video/" + nid + ".mp4" : "", "cover", "/cover/" + nid + ".png",
                            "url", "/article/" + nid + ".html"));
                }
            }
        }
        users.add(row("uid", 1, "username", "demo", "email", "demo@example.com", "pwd", "123456", "face", ""));
        for (int i = 0; i < 14; i++) {
            favourites.add(row("uid", 1, "nid", i + 1, "in_date", now - i * 5 * 86400L));
        }
        comments.add(row("comment_id", 1, "nid", 1, "uid", 1, "username", "demo", "content", "好文章", "in_date", now - 600));
        comments.add(row("comment_id", 2, "nid", 1, "uid", 1, "username", "demo", "content", "支持", "in_date", now - 60));
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            x.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
            host = "http://" + (host != null ? host : "localhost:" + x.getLocalAddress().getPort());
            String id = path.replaceAll("\\D", "");
            if (path.endsWith("/api.php")) {
                Map<String, String> f = form(x);
                String body;
                synchronized (ApiServer.class) {
                    body = json(api(f, host));
                }
                send(x, 200, "application/json; charset=utf-8", body.getBytes(UTF_8));
            } else if (path.matches("/cover/\\d+\\.png")) {
                send(x, 200, "image/png", png(Integer.parseInt(id)));
            } else if (path.equals("/face/0")) {
                send(x, 200, "image/png", png(0));
            } else if (path.matches("/face/[1-9]\\d*") && Integer.parseInt(id) <= avatars.size()) {
                Row a = avatars.get(Integer.parseInt(id) - 1);
                send(x, 200, (String) a.get("mime"), (byte[]) a.get("bytes"));
            } else if (find(news, "video", path) != null) {
                send(x, 200, "video/mp4", Files.readAllBytes(Path.of("stubs/server/video.mp4")));
            } else if (path.matches("/article/\\d+\\.html") && find(news, "nid", Integer.parseInt(id)) != null) {
                Row n = find(news, "nid", Integer.parseInt(id));
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                        + "content=\"width=device-width\"><title>" + n.get("title") + "</title></head><body><h2>"
                        + n.get("title") + "</h2><p>" + String.format("%tF %<tR", (Long) n.get("in_date") * 1000)
                        + "</p><img src=\"" + n.get("cover") + "\" width=\"100%\"><p>" + n.get("content")
                        + "</p></body></html>";
                send(x, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
            } else {
                send(x, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } finally {
            x.close();
        }
    }

    static Row api(Map<String, String> f, String host) {
        String route = f.get("mod") + "/" + f.get("extra"), lang = "zh_cn".equals(f.get("lang")) ? "zh_cn" : "us";
        int uid = num(f, "uid"), nid = num(f, "nid"), page = Math.max(1, num(f, "page"));
        Row u = find(users, "uid", uid), n = find(news, "nid", nid), noNews = reply(302, text(f, "新聞不存在", "新闻不存在"), null);
        if (u == null && route.matches("user/(get_user_info|edit_user|update_pwd|upload_face|collection)"
                + "|news/(cancel_collection|comment|collection)")) {
            return reply(302, text(f, "用戶不存在，請先登錄", "用户不存在，请先登录"), null);
        }
        switch (route) {
            case "index/cat":
                return reply(200, "ok", where(columns, "lang", lang).stream().map(c -> pick(c, "cid", "name"))
                        .collect(Collectors.toList()));
            case "user/login":
                u = find(users, "username", f.get("username"));
                if (u == null) return reply(302, text(f, "用戶不存在", "用户不存在"), null);
                if (!u.get("pwd").equals(f.get("pwd"))) return reply(304, text(f, "密碼錯誤", "密码错误"), null);
                return withUid(reply(200, text(f, "登錄成功", "登录成功"), user(u, host)), u);
            case "user/reg":
                if (blank(f, "username") || blank(f, "pwd")) return reply(302, text(f, "用戶名和密碼不能為空", "用户名和密码不能为空"), null);
                if (find(users, "username", f.get("username")) != null) return reply(302, text(f, "用戶名已被使用", "用户名已被使用"), null);
                u = row("uid", users.size() + 1, "username", f.get("username"), "email", f.getOrDefault("email", ""),
                        "pwd", f.get("pwd"), "face", "");
                users.add(u);
                return withUid(reply(200, text(f, "註冊成功", "注册成功"), user(u, host)), u);
            case "user/get_user_info":
                return reply(200, "ok", user(u, host));
            case "user/edit_user":
                Row named = find(users, "username", f.get("username"));
                if (named != null && named != u) return reply(302, text(f, "用戶名已被使用", "用户名已被使用"), null);
                for (String k : new String[]{"username", "email", "face"}) {
                    if (f.get(k) != null) u.put(k, f.get(k));
                }
                return reply(200, "修改成功", user(u, host));
            case "user/update_pwd":
                if (blank(f, "pwd")) return reply(302, text(f, "密碼不能為空", "密码不能为空"), null);
                u.put("pwd", f.get("pwd"));
                return reply(200, "修改成功", null);
            case "user/upload_face": {
                String pic = f.getOrDefault("pic", "");
                int comma = pic.indexOf(',');
                byte[] bytes = null;
                try {
                    bytes = Base64.getMimeDecoder().decode(pic.substring(comma + 1));
                    if (!pic.matches("(?s)data:image/[\\w.+-]+;base64,.*") || ImageIO.read(new ByteArrayInputStream(bytes)) == null) bytes = null;
                } catch (IOException | RuntimeException e) {
                    bytes = null;
                }
                if (bytes == null) return reply(302, text(f, "圖片無效", "图片无效"), null);
                avatars.add(row("mime", pic.substring(5, pic.indexOf(';')), "bytes", bytes));
                return reply(200, "ok", host + "/face/" + avatars.size());
            }
            case "user/collection": {
                List<Row> mine = where(favourites, "uid", uid);
                mine.sort(Comparator.comparing((Row v) -> (Long) v.get("in_date")).reversed());
                List<Row> list = new ArrayList<>();
                for (Row v : page(mine, page)) {
                    Row fn = find(news, "nid", v.get("nid"));
                    list.add(row("nid", fn.get("nid"), "pic", host + fn.get("cover"), "content", fn.get("title"), "in_date", v.get("in_date")));
                }
                return reply(200, "ok", row("total", String.valueOf(mine.size()), "list", list));
            }
            case "news/cancel_collection":
                if (!favourites.removeIf(v -> v.get("uid").equals(uid) && v.get("nid").equals(nid))) {
                    return reply(302, "未收藏", null);
                }
                return reply(200, "已取消收藏", null);
            case "news/list": {
                Row col = find(where(columns, "lang", lang), "cid", num(f, "cid"));
                List<Row> all = col == null ? new ArrayList<>() : where(where(news, "cid", col.get("cid")), "top", num(f, "top"));
                List<Row> list = new ArrayList<>(), banners = new ArrayList<>();
                for (Row v : page(all, page)) {
                    list.add(abs(pick(v, "nid", "title", "in_date", "video_cid", "video", "cover"), host));
                }
                for (Row v : page == 1 ? all.subList(0, Math.min(2, all.size())) : new ArrayList<Row>()) {
                    banners.add(row("url", host + v.get("url"), "pic", host + v.get("cover"), "title", v.get("title")));
                }
                return reply(200, "ok", row("total", all.size(), "list", list, "banners", banners));
            }
            case "news/detail": {
                int vc = num(f, "video_cid");
                Row a = nid > 0 ? n : vc > 0 ? find(news, "video_cid", vc) : null;
                if (a == null) return noNews;
                Row d = abs(pick(a, "nid", "title", "content", "in_date", "video_cid", "video", "cover", "url"), host);
                d.put("comments", where(comments, "nid", a.get("nid")).stream()
                        .map(c -> pick(c, "comment_id", "uid", "username", "content", "in_date")).collect(Collectors.toList()));
                return reply(200, "ok", d);
            }
            case "news/comment": {
                if (n == null) return noNews;
                if (blank(f, "content")) return reply(302, text(f, "評論內容不能為空", "评论内容不能为空"), null);
                Row c = row("comment_id", comments.size() + 1, "nid", nid, "uid", uid, "username", u.get("username"),
                        "content", f.get("content").trim(), "in_date", now());
                comments.add(c);
                return reply(200, text(f, "評論成功", "评论成功"), c);
            }
            case "news/collection":
                if (n == null) return noNews;
                if (!where(where(favourites, "uid", uid), "nid", nid).isEmpty()) return reply(302, "已收藏", null);
                favourites.add(row("uid", uid, "nid", nid, "in_date", now()));
                return reply(200, "收藏成功", null);
            case "news/report": {
                if (blank(f, "type")) return reply(302, text(f, "請選擇舉報類型", "请选择举报类型"), null);
                if (blank(f, "content")) return reply(302, text(f, "請填寫舉報內容", "请填写举报内容"), null);
                if (find(comments, "comment_id", num(f, "comment_id")) == null) return reply(302, text(f, "評論不存在", "评论不存在"), null);
                Row rep = row("report_id", reports.size() + 1, "uid", uid, "comment_id", num(f, "comment_id"),
                        "type", f.get("type"), "content", f.get("content").trim(), "in_date", now());
                reports.add(rep);
                return reply(200, text(f, "舉報成功", "举报成功"), rep);
            }
            default:
                return reply(404, "unknown mod/extra: " + route, null);
        }
    }

    static Row reply(int status, String info, Object data) {
        return row("status", status, "info", info, "data", data);
    }

    /** A user's name, email and face; without an uploaded picture, the plain default face. */
    static Row user(Row u, String host) {
        Row m = pick(u, "username", "email", "face");
        if ("".equals(m.get("face"))) m.put("face", host + "/face/0");
        return m;
    }

    static Row withUid(Row r, Row u) {
        r.put("uid", u.get("uid"));
        return r;
    }

    static String text(Map<String, String> f, String traditional, String simplified) {
        return "zh_cn".equals(f.get("lang")) ? simplified : traditional;
    }

    static Row row(Object... kv) {
        Row m = new Row();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Row pick(Row from, String... keys) {
        Row m = new Row();
        for (String k : keys) m.put(k, from.get(k));
        return m;
    }

    /** Turns the server paths of cover, video and url into absolute urls. */
    static Row abs(Row m, String host) {
        for (String k : new String[]{"cover", "video", "url"}) {
            if (m.get(k) != null && !m.get(k).equals("")) m.put(k, host + m.get(k));
        }
        return m;
    }

    static Row find(List<Row> list, String key, Object value) {
        List<Row> found = where(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<Row> where(List<Row> list, String key, Object value) {
        return list.stream().filter(v -> value != null && value.equals(v.get(key))).collect(Collectors.toList());
    }

    static List<Row> page(List<Row> list, int page) {
        int from = Math.min((page - 1) * PAGE_SIZE, list.size());
        return list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    static int num(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(f.get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean blank(Map<String, String> f, String key) {
        return f.get(key) == null || f.get(key).trim().isEmpty();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Query fields, then the form body's fields, which win. */
    static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(x.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : all.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return f;
    }

    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            StringJoiner j = new StringJoiner(",", map ? "{" : "[", map ? "}" : "]");
            for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                if (!map) j.add(json(e));
                else if (((Map.Entry<?, ?>) e).getValue() != null) {
                    j.add(json(((Map.Entry<?, ?>) e).getKey()) + ":" + json(((Map.Entry<?, ?>) e).getValue()));
                }
            }
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    /** A 320x180 vertical gradient in a hue of its own for each news; 0 gives one plain grey, the default face. */
    static byte[] png(int nid) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 180; y++) {
            for (int x = 0; x < 320; x++) img.setRGB(x, y, nid == 0 ? 0x9e9e9e : Color.HSBtoRGB(nid * 0.17f % 1, 0.6f, 0.95f - y / 360f));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }
}
