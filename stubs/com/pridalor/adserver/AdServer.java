/*
 * A plain stand-in for PridaLor's ad server, so that the SDK can run here. It takes the session
 * requests that NetworkManager posts to /session (form fields), prints what each carries (stats
 * included), and answers in JSON with a new session token, its own CDN path, and the application
 * mode, aspect ratio and campaigns of its data file. Under /cdn/ it serves the creative files of
 * stubs/creatives. Run alone: java -cp target/classes com.pridalor.adserver.AdServer [port] [data file]
 */
package com.pridalor.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

    private static final File CREATIVES = new File("stubs", "creatives");

    private final HttpServer server;
    private final File dataFile;
    /** The form fields of each session request, oldest first. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

    public AdServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/session", this::session);
        server.createContext("/cdn/", this::creative);
        server.start();
    }

    /** The address that ApplicationConstants.serverURL is to name. */
    public String sessionURL() {
        return "http://localhost:" + server.getAddress().getPort() + "/session";
    }

    public void stop() {
        server.stop(0);
    }

    private void session(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        requests.add(fields);
        System.out.println("[ad server] session request " + fields);

        String data = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).trim();
        String cdnPath = "http://localhost:" + server.getAddress().getPort() + "/cdn/";
        send(exchange, 200, ("{\"sessionToken\": \"" + UUID.randomUUID() + "\", \"cdnPath\": \"" + cdnPath + "\","
                + data.substring(1)).getBytes(StandardCharsets.UTF_8));
    }

    private void creative(HttpExchange exchange) throws IOException {
        File file = new File(CREATIVES, new File(exchange.getRequestURI().getPath()).getName());
        System.out.println("[ad server] creative " + file.getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/campaigns.json");
        AdServer server = new AdServer(port, dataFile);
        System.out.println("[ad server] listening at " + server.sessionURL() + " with " + dataFile);
    }
}
