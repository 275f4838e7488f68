// Stand-in for the vendor's update server (the real one is outside this program): a small HTTP server
// that answers the app's two questions from the release files kept beside it, in releases/.
//   GET /app/version            newest releases/app/<version>.apk      -> {"status":0,"data":"{...}"}
//   GET /firmware/<model>       newest releases/firmware/<model>/<version>.bin
//                               -> {"status":0,"data":{...}} or {"status":1,"message":"..."}
//   GET /files/<path>           the release file itself
// Run: java stubs/update-server/UpdateServer.java [port] [releases dir]   (default 8765, releases/ beside this file)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
    private static File releases;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        releases = new File(args.length > 1 ? args[1] : "stubs/update-server/releases").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/version", ex -> answer(ex, newest(new File(releases, "app"), ".apk"), "app"));
        server.createContext("/firmware/", ex -> {
            String model = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/firmware/".length()), StandardCharsets.UTF_8);
            answer(ex, newest(new File(new File(releases, "firmware"), model), ".bin"), "firmware");
        });
        server.createContext("/files/", UpdateServer::sendFile);
        server.start();
        System.out.println("update server on http://127.0.0.1:" + port + "/ serving " + releases);
    }

    /** The release file whose name, read as a version ("1.2.10" or "V1.23"), is the highest. */
    static File newest(File dir, String suffix) {
        File best = null;
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        if (files == null) return null;
        for (File f : files) {
            if (best == null || compare(version(f), version(best)) > 0) best = f;
        }
        return best;
    }

    static String version(File f) {
        String name = f.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static void answer(HttpExchange ex, File release, String kind) throws IOException {
        String json;
        if (release == null) {
            json = "{\"status\":1,\"message\":\"no " + kind + " release\"}";
        } else {
            String host = ex.getRequestHeaders().getFirst("Host");
            StringBuilder path = new StringBuilder();
            for (java.nio.file.Path part : releases.toPath().relativize(release.toPath())) {
                if (path.length() > 0) path.append('/');
                path.append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
            String version = version(release);
            File notes = new File(release.getParentFile(), version + ".txt");
            String content = notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8).trim() : "";
            String data = "{\"version_code\":" + code(version) + ",\"version_name\":" + quote(version)
                    + ",\"download_url\":" + quote("http://" + host + "/files/" + path) + ",\"content\":" + quote(content) + "}";
            // The app version answer carries its data as text, the firmware answer as an object.
            json = "{\"status\":0,\"data\":" + ("app".equals(kind) ? quote(data) : data) + "}";
        }
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** "V1.23" and "1.23" give 123: the digits of the version joined. */
    static int code(String version) {
        String digits = version.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void sendFile(HttpExchange ex) throws IOException {
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
        File f = new File(releases, rel).getCanonicalFile();
        if (!f.toPath().startsWith(releases.toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
