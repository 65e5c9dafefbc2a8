// Stand-in for the PC room server that the app pairs with and sends to: a small working
// replacement on the JDK's HTTP server. Run: java stubs/server/RoomServer.java PORT FOLDER [MAXBYTES]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.*;

public class RoomServer {
    static final int CHUNK = 1 << 20;

    /** Held while a request is handled, so requests run one at a time, in order of arrival. */
    public final ReentrantLock lock = new ReentrantLock(true);
    /** The current pairing code. */
    public volatile String code;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Path dir;
    private final long max;
    private final PrintStream out;
    private final HttpServer http;

    static class Upload {
        String id, room, name, mime;
        long size;
        int count;
        Set<Integer> received = new TreeSet<>();
        Path part;
    }

    /** An answer other than 200: status, and the reason sent as {"error"}, or none. */
    static class Reply extends Exception {
        final int status;

        Reply(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public RoomServer(int port, Path dir, long max, PrintStream out) throws IOException {
        this.dir = Files.createDirectories(dir);
        this.max = max;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        newCode();
    }

    public static void main(String[] args) throws IOException {
        long max = args.length > 2 ? Long.parseLong(args[2]) : Long.MAX_VALUE;
        new RoomServer(Integer.parseInt(args[0]), Path.of(args[1]), max, System.out);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void newCode() {
        code = String.format("%06d", random.nextInt(1_000_000));
        out.println("pairing code: " + code);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void handle(HttpExchange ex) throws IOException {
        lock.lock();
        try {
            String reply;
            int status = 200;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                reply = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), ex, body);
            } catch (Reply r) {
                status = r.status;
                reply = r.getMessage() == null ? null : "{\"error\":\"" + r.getMessage() + "\"}";
            } catch (RuntimeException e) {
                status = 400;
                reply = "{\"error\":\"bad request\"}";
            }
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, reply == null ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
            lock.unlock();
        }
    }

    private String route(String request, HttpExchange ex, byte[] body) throws Reply, IOException {
        if (request.equals("POST /api/pair/claim")) {
            if (!code.equals(field(body, "code"))) throw new Reply(410, null);
            String room = hex(4), token = hex(16);
            tokens.put(room, token);
            out.println("paired " + field(body, "name") + " as room " + room);
            newCode();
            return "{\"roomId\":\"" + room + "\",\"token\":\"" + token + "\"}";
        }
        Matcher m = Pattern.compile("(\\w+) /api/rooms/([^/]+)(/.*)").matcher(request);
        if (!m.matches()) throw new Reply(404, "no such request");
        String room = m.group(2), token = tokens.get(room);
        if (token == null || !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new Reply(401, null);
        }
        request = m.group(1) + " " + m.group(3);
        if (request.equals("POST /items")) {
            if (body.length > max) throw new Reply(413, null);
            String name = URLDecoder.decode(ex.getRequestHeaders().getFirst("X-Clip-Name"), StandardCharsets.UTF_8);
            Files.write(save(name, ex.getRequestHeaders().getFirst("X-Clip-Mime"), body.length), body);
            return "{}";
        }
        if (request.equals("POST /uploads")) {
            String name = field(body, "name");
            long size = Long.parseLong(field(body, "size"));
            if (size > max) throw new Reply(413, null);
            // An unfinished upload of the same name and size in this room is resumed.
            Upload u = uploads.values().stream()
                .filter(x -> x.room.equals(room) && x.name.equals(name) && x.size == size)
                .findFirst().orElse(null);
            if (u == null) {
                u = new Upload();
                u.id = hex(8);
                u.room = room;
                u.name = name;
                u.mime = field(body, "mime");
                u.size = size;
                u.count = (int) ((size + CHUNK - 1) / CHUNK);
                u.part = Files.createFile(dir.resolve(".part-" + u.id));
                uploads.put(u.id, u);
            }
            return "{\"uploadId\":\"" + u.id + "\",\"chunkSize\":" + CHUNK + ",\"chunkCount\":" + u.count
                + ",\"received\":" + u.received + "}";
        }
        m = Pattern.compile("(\\w+) /uploads/([^/]+)/([^/]+)").matcher(request);
        if (!m.matches()) throw new Reply(404, "no such request");
        Upload u = uploads.get(m.group(2));
        if (u == null || !u.room.equals(room)) throw new Reply(404, "no such upload");
        if (request.equals("POST /uploads/" + u.id + "/complete")) {
            if (u.received.size() < u.count) throw new Reply(409, "chunks missing");
            uploads.remove(u.id);
            Files.move(u.part, save(u.name, u.mime, u.size));
            return "{}";
        }
        if (!m.group(1).equals("PUT")) throw new Reply(404, "no such request");
        int i = m.group(3).matches("\\d{1,9}") ? Integer.parseInt(m.group(3)) : -1;
        if (i < 0 || i >= u.count || body.length != Math.min(CHUNK, u.size - (long) i * CHUNK)) {
            throw new Reply(400, "wrong chunk index or length");
        }
        try (RandomAccessFile file = new RandomAccessFile(u.part.toFile(), "rw")) {
            file.seek((long) i * CHUNK);
            file.write(body);
        }
        u.received.add(i);
        return "{}";
    }

    /** Where a received item is saved: its name, made safe, numbered if taken. */
    private Path save(String name, String mime, long size) {
        String safe = name.isEmpty() ? "_" : name.replaceAll("[/\\\\]|^\\.+$", "_");
        Path target = dir.resolve(safe);
        for (int n = 1; Files.exists(target); n++) target = dir.resolve(n + "-" + safe);
        out.println("received " + name + " (" + mime + ", " + size + " bytes)");
        return target;
    }

    /** A string or number member of a flat JSON object, or null. */
    static String field(byte[] body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))")
            .matcher(new String(body, StandardCharsets.UTF_8));
        if (!m.find()) return null;
        if (m.group(2) != null) return m.group(2);
        StringBuilder s = new StringBuilder();
        String v = m.group(1);
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\') {
                c = v.charAt(++i);
                int escape = "bfnrt".indexOf(c);
                if (escape >= 0) c = "\b\f\n\r\t".charAt(escape);
                if (c == 'u') {
                    c = (char) Integer.parseInt(v.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            s.append(c);
        }
        return s.toString();
    }
}
