/*
 * Stand-in, not the real servers: the hot-fix server (api.example:1029) and the HTTPDNS server (119.29.29.29),
 * which can't be had here. JDK only. The app reaches it through http.proxyHost=127.0.0.1, http.proxyPort=PORT.
 *   /app/HotFix.php  JSON for the dex file given: its MD5, the url of /dex.bin, appVersion, needFix, fixMessage
 *   /dex.bin         the dex file's bytes
 *   /d?dn=NAME       the addresses given as NAME=IP;IP, or an empty body
 * Run: java stubs/com/zalvilor/mymusic/stub/StubServer.java PORT DEX APP_VERSION NEED_FIX FIX_MESSAGE [NAME=IP;IP ...]
 */
package com.zalvilor.mymusic.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public static HttpServer start(int port, String dex, String appVersion, String needFix, String fixMessage,
                                   String... records) throws Exception {
        byte[] dexBytes = Files.readAllBytes(Paths.get(dex));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(dexBytes)) {
            md5.append(String.format("%02x", b));
        }
        Map<String, String> dns = new HashMap<>();
        for (String record : records) {
            dns.put(record.substring(0, record.indexOf('=')), record.substring(record.indexOf('=') + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String json = "{\"appVersion\":" + quote(appVersion) + ",\"md5\":\"" + md5
                + "\",\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/dex.bin\",\"needFix\":"
                + quote(needFix) + ",\"fixMessage\":" + quote(fixMessage) + "}";
        server.createContext("/app/HotFix.php", exchange -> send(exchange, json.getBytes("UTF-8")));
        server.createContext("/dex.bin", exchange -> send(exchange, dexBytes));
        server.createContext("/d", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String name = query == null ? "" : query.substring(query.indexOf("dn=") + 3);
            send(exchange, dns.getOrDefault(name, "").getBytes("UTF-8"));
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] records = Arrays.copyOfRange(args, 5, args.length);
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], records);
        System.out.println("StubServer on 127.0.0.1:" + server.getAddress().getPort());
    }
}
