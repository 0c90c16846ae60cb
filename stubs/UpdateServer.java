/*
 * Stand-in for the update mirror, for runs and tests on this machine; not part of the updater.
 * Run as: java stubs/UpdateServer.java <port> <folder>
 * Serves the files of <folder> on 127.0.0.1 and logs each request to standard output. A request
 * for "<name>.json" that the folder lacks, while "<name>" is there, is answered with metadata
 * computed from "<name>": "hash", the SHA-256 of the file, and for a .zip also "folderHash", the
 * SHA-256 of the lines "<sha256 of the entry>  <entry path>\n" of its file entries in ascending
 * order of path. A "<name>.json" in the folder is served as it is.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = folder.resolve(name);
            Path described = folder.resolve(name.replaceFirst("\\.json$", ""));
            byte[] body = null;
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else if (name.endsWith(".json") && Files.isRegularFile(described)) {
                body = metadata(described).getBytes(StandardCharsets.UTF_8);
            }
            int status = body == null ? 404 : 200;
            System.out.println(exchange.getRequestMethod() + " /" + name + " " + status);
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder.toAbsolutePath() + " on http://127.0.0.1:" + args[0] + "/");
    }

    private static String metadata(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        String json = "{\"hash\": \"" + sha256(bytes) + "\"";
        if (file.toString().endsWith(".zip")) {
            Map<String, String> entries = new TreeMap<>();
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (!entry.isDirectory()) {
                        entries.put(entry.getName(), sha256(zip.readAllBytes()));
                    }
                }
            }
            StringBuilder lines = new StringBuilder();
            entries.forEach((path, hash) -> lines.append(hash).append("  ").append(path).append('\n'));
            json += ", \"folderHash\": \"" + sha256(lines.toString().getBytes(StandardCharsets.UTF_8)) + "\"";
        }
        return json + "}";
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
