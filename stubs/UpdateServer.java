// Stand-in for the maker's update server (updates.example / mirror.example), which can't be had here.
// Serves on loopback the update JSON for one APK file and the APK itself, with Range requests answered 206.
//
//   java stubs/UpdateServer.java APK_FILE VERSION_CODE [PORT [DOWNLOAD_BASE_URL]]
//
// GET /update-alpha.json gives {"versionCode","title","message","downloadUrl","fileName","hash"}: downloadUrl is
// DOWNLOAD_BASE_URL (default: http://<Host of the request>) + "/" + the APK's file name, and hash is the SHA-256 of the
// APK as it was at start. The APK is read again for every download, so a file changed after start fails the hash check.
// PORT 0 (the default) takes a free port. Prints "port N" when ready and one line per request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/UpdateServer.java APK_FILE VERSION_CODE [PORT [DOWNLOAD_BASE_URL]]");
            System.exit(2);
        }
        Path apk = Paths.get(args[0]);
        int versionCode = Integer.parseInt(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        String downloadBase = args.length > 3 ? args[3] : null;
        String name = apk.getFileName().toString();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) {
            hash.append(String.format("%02x", b));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            int code;
            if (path.equals("/update-alpha.json")) {
                String base = downloadBase != null ? downloadBase : "http://" + exchange.getRequestHeaders().getFirst("Host");
                String json = "{\"versionCode\": " + versionCode
                        + ", \"title\": \"Update to version " + versionCode + "\""
                        + ", \"message\": \"Version " + versionCode + " is available.\""
                        + ", \"downloadUrl\": \"" + base + "/" + name + "\""
                        + ", \"fileName\": \"" + name + "\""
                        + ", \"hash\": \"" + hash + "\"}";
                code = send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json", null);
            } else if (path.equals("/" + name)) {
                byte[] bytes = Files.readAllBytes(apk);
                long from = 0;
                if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                    from = Long.parseLong(range.substring(6, range.length() - 1));
                }
                if (from > 0 && from < bytes.length) {
                    byte[] rest = java.util.Arrays.copyOfRange(bytes, (int) from, bytes.length);
                    code = send(exchange, 206, rest, "application/vnd.android.package-archive",
                            "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                } else {
                    code = send(exchange, 200, bytes, "application/vnd.android.package-archive", null);
                }
            } else {
                code = send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain", null);
            }
            System.out.println(exchange.getRequestMethod() + " " + path + (range != null ? " Range: " + range : "") + " -> " + code);
            System.out.flush();
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static int send(HttpExchange exchange, int code, byte[] body, String type, String contentRange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) {
            exchange.getResponseHeaders().set("Content-Range", contentRange);
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return code;
    }
}
