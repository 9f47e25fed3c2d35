/*
 * Stand-in for the web site (origin) that sends the module its requests: the JDK's HttpServer on
 * 127.0.0.1. A GET answers with the file in its folder that the path and query name (404 where
 * there is none); a multipart POST saves the uploaded zip and its fields in the folder and answers
 * with what it saved; any other POST (the verification results form) is saved likewise.
 * Usage: java standin.OriginServer <port> <folder>
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OriginServer {
    private final Path folder;
    private final HttpServer server;
    private final AtomicInteger posts = new AtomicInteger();

    public OriginServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        Files.createDirectories(this.folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OriginServer origin = new OriginServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("origin stand-in on " + origin.getAddress() + " serving " + origin.folder);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public HttpServer getServer() {
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            URI uri = exchange.getRequestURI();
            String name = uri.getRawPath().substring(1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            if ("GET".equals(exchange.getRequestMethod())) {
                Path file = folder.resolve(name).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    respond(exchange, 404, ("not found: " + name).getBytes(UTF_8));
                } else {
                    respond(exchange, 200, Files.readAllBytes(file));
                }
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String saved = "post-" + posts.incrementAndGet();
            if (type.startsWith("multipart/form-data")) {
                saved = saveMultipart(saved, name, type.substring(type.indexOf("boundary=") + 9), body);
            } else {
                Files.write(folder.resolve(saved + ".txt"), body);
                saved = "saved " + saved + ".txt";
            }
            respond(exchange, 200, saved.getBytes(UTF_8));
        }
    }

    private String saveMultipart(String saved, String path, String boundary, byte[] body) throws IOException {
        Properties fields = new Properties();
        fields.setProperty("path", path);
        int size = 0;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                Files.write(folder.resolve(saved + ".zip"), content);
                fields.setProperty("filename", fileName);
                size = content.length;
            } else {
                fields.setProperty(attribute(headers, "name"), new String(content, UTF_8));
            }
        }
        try (Writer out = Files.newBufferedWriter(folder.resolve(saved + ".properties"), UTF_8)) {
            fields.store(out, null);
        }
        return "saved " + saved + ".zip (" + size + " bytes) and " + saved + ".properties " + fields;
    }

    private static String attribute(String headers, String key) {
        Matcher matcher = Pattern.compile("(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
