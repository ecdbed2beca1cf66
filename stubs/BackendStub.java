// Stand-in for the app's backend server, which can't be had here. It serves what ApiClient,
// DownloadManager and IconsDbHelper call, from backend-data.tsv beside this file:
//   GET  /api/status, POST /api/device/tinfoil-activate  the code (licence) check: never "active"
//   GET  /api/apps?page=&limit=[&source=games2]          the catalog in pages
//   GET  /api/download/{id}                              file_size bytes made from the id, with Range
//   GET  /api/icons                                      a CFICONP1 icon pack, one PNG per title_id
// Run: java stubs/BackendStub.java PORT [--slow]   (listens on 127.0.0.1; --slow paces downloads)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BackendStub {
    record GameRow(int id, String title, String fileName, String titleId, long fileSize, String updatedAt,
                   String createdAt, String author, boolean games2, String description) {}
    record CodeRow(String code, String state, String detail) {}

    static final List<GameRow> games = new ArrayList<>();
    static final Map<String, CodeRow> codes = new HashMap<>();
    static boolean slow;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        slow = args.length > 1 && args[1].equals("--slow");
        Path data = Path.of(System.getProperty("stub.data", "stubs/backend-data.tsv"));
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("game")) {
                games.add(new GameRow(Integer.parseInt(f[1]), f[2], f[3], f[4], Long.parseLong(f[5]), f[6], f[7],
                        f[8], f[9].equals("yes"), f[10]));
            } else if (f[0].equals("code")) {
                codes.put(f[1], new CodeRow(f[1], f[2], f.length > 3 ? f[3] : ""));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                send(ex, 500, json("success", false, "error", String.valueOf(e.getMessage())));
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("BackendStub on http://127.0.0.1:" + port + " with " + games.size() + " games");
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String device = ex.getRequestHeaders().getFirst("X-Device-Code");
        if (path.equals("/api/status")) {
            CodeRow c = codes.get(device == null ? "" : device);
            if (c == null) send(ex, 401, json("success", false, "error", "Code chưa kích hoạt"));
            else codeState(ex, c);
        } else if (path.equals("/api/device/tinfoil-activate") && ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"tinfoil_code\"\\s*:\\s*\"(\\d+)\"").matcher(body);
            CodeRow c = m.find() ? codes.get(m.group(1)) : null;
            if (c == null) send(ex, 404, json("success", false, "error", "Không tìm thấy code"));
            else codeState(ex, c);
        } else if (path.equals("/api/apps")) {
            if (device == null || !device.matches("\\d{8}")) {
                send(ex, 403, json("success", false, "error", "Thiết bị chưa được kích hoạt"));
                return;
            }
            int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
            int limit = Math.max(1, Integer.parseInt(query.getOrDefault("limit", "100")));
            boolean onlyGames2 = "games2".equals(query.get("source"));
            List<GameRow> list = games.stream().filter(g -> !onlyGames2 || g.games2()).toList();
            StringBuilder apps = new StringBuilder("[");
            for (int i = (page - 1) * limit; i < Math.min(list.size(), page * limit); i++) {
                GameRow g = list.get(i);
                if (apps.length() > 1) apps.append(',');
                apps.append(json("id", g.id(), "title", g.title(), "file_name", g.fileName(), "title_id", g.titleId(),
                        "file_size", g.fileSize(), "updated_at", g.updatedAt(), "created_at", g.createdAt(),
                        "author", g.author(), "description", g.description()));
            }
            apps.append(']');
            send(ex, 200, "{\"success\":true,\"total\":" + list.size() + ",\"apps\":" + apps + "}");
        } else if (path.startsWith("/api/download/")) {
            download(ex, path.substring("/api/download/".length()));
        } else if (path.equals("/api/icons")) {
            send(ex, 200, iconPack());
        } else {
            send(ex, 404, json("success", false, "error", "Not found"));
        }
    }

    /** The stand-in never confirms a code: expired, pending or blocked, as the data says. */
    static void codeState(HttpExchange ex, CodeRow c) throws IOException {
        switch (c.state()) {
            case "expired" -> send(ex, 200, json("success", true, "status", "expired",
                    "subscription_expires_at", c.detail(), "is_activated", true, "subscription_active", false));
            case "blocked" -> send(ex, 403, json("success", false, "error", c.detail()));
            default -> send(ex, 200, json("success", true, "status", "pending", "is_activated", false,
                    "subscription_active", false));
        }
    }

    static void download(HttpExchange ex, String idText) throws IOException {
        GameRow game = games.stream().filter(g -> String.valueOf(g.id()).equals(idText)).findFirst().orElse(null);
        if (game == null) {
            send(ex, 404, json("success", false, "error", "File không tồn tại"));
            return;
        }
        long size = game.fileSize();
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (start >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(start > 0 ? 206 : 200, size - start);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[64 * 1024];
            for (long pos = start; pos < size; ) {
                int n = (int) Math.min(buf.length, size - pos);
                for (int i = 0; i < n; i++) buf[i] = fileByte(game.id(), pos + i);
                out.write(buf, 0, n);
                pos += n;
                if (slow) sleep(200);
            }
        }
    }

    /** Byte [pos] of game [id]'s file: the same bytes on every request, so resumed files match. */
    static byte fileByte(int id, long pos) {
        long x = (pos + 1) * 0x9E3779B97F4A7C15L + id * 0xBF58476D1CE4E5B9L;
        return (byte) (x ^ (x >>> 29) ^ (x >>> 47));
    }

    /** CFICONP1, ASCII title ids: 32-byte header, 32-byte entries (id, absolute offset, size), then PNGs. */
    static byte[] iconPack() throws IOException {
        List<byte[]> pngs = new ArrayList<>();
        for (GameRow g : games) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((g.titleId().hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            pngs.add(png.toByteArray());
        }
        int tableEnd = 32 + 32 * games.size();
        int total = tableEnd + pngs.stream().mapToInt(p -> p.length).sum();
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        out.put("CFICONP1".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(32).putInt(games.size());
        out.position(32);
        int offset = tableEnd;
        for (int i = 0; i < games.size(); i++) {
            out.position(32 + 32 * i);
            out.put(games.get(i).titleId().getBytes(StandardCharsets.US_ASCII)).putInt(offset).putInt(pngs.get(i).length);
            out.put(offset, pngs.get(i));
            offset += pngs.get(i).length;
        }
        return out.array();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    /** A JSON object from alternating keys and values (strings, numbers, booleans). */
    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(kv[i]).append("\":");
            Object v = kv[i + 1];
            if (v instanceof String s) {
                sb.append('"');
                for (char ch : s.toCharArray()) {
                    if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                    else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
                sb.append('"');
            } else sb.append(v);
        }
        return sb.append('}').toString();
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
