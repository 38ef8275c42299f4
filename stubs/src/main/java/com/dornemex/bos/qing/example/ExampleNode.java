package com.dornemex.bos.qing.example;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.common.framework.manage.ClientManager;
import com.dornemex.bos.qing.common.framework.manage.ClientStateListenerMgr;
import com.dornemex.bos.qing.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.bos.qing.common.spi.IQProfilerSupporter;
import com.dornemex.qingprofile.QingProfileService;
import com.dornemex.qingprofile.QingProfilerStarter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Executors;

/**
 * Example node, playing the hosting platform's part and no more: it starts the module, serves
 * QingProfileService over HTTP at /qingprofile/&lt;method&gt; on the node's address (java.rmi.server.hostname)
 * and port (qing.http.port), taking the user id, the client id and the tab's title from the request
 * parameters userId, clientId and title as the platform takes them from its session; /client/closed
 * tells the module that a tab closed; /sql runs the platform's own parameterized query on an in-memory H2
 * database through the IQProfilerSupporter it finds.
 */
public class ExampleNode {
    private static Connection database;

    public static void main(String[] args) throws Exception {
        database = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        database.createStatement().execute("CREATE ALIAS PAUSE FOR 'com.dornemex.bos.qing.example.ExampleNode.pause'");
        database.createStatement().execute("CREATE TABLE REPORT(ID INT PRIMARY KEY, NAME VARCHAR(64))");
        database.createStatement().execute("INSERT INTO REPORT VALUES (1, 'sales'), (2, 'stock')");
        QingProfilerStarter.start();
        String host = System.getProperty("java.rmi.server.hostname");
        HttpServer server = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("qing.http.port", 8080)), 50);
        server.createContext("/qingprofile/", ExampleNode::serveProfile);
        server.createContext("/client/closed", exchange -> {
            Map<String, String> params = params(exchange);
            ClientStateListenerMgr.getInstance().fireClientClosed(new QingContext(params.get("userId")), params.get("clientId"));
            reply(exchange, 200, "closed".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/sql", ExampleNode::serveSql);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("node started on http://" + host + ":" + server.getAddress().getPort() + "/qingprofile/");
    }

    /** The SQL function the example query calls: waits, then answers true. */
    public static boolean pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return true;
    }

    private static void serveProfile(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String method = exchange.getRequestURI().getPath().substring("/qingprofile/".length());
        String clientId = params.get("clientId");
        if (null != clientId) {
            ClientManager.clientOpened(params.get("userId"), clientId, params.getOrDefault("title", ""));
        }
        ServerRequestInvokeContext.set(new ServerRequestInvokeContext(clientId, Collections.emptyList()));
        try {
            QingProfileService service = new QingProfileService();
            service.setQingContext(new QingContext(params.get("userId")));
            byte[] answer = (byte[]) QingProfileService.class.getMethod(method, Map.class).invoke(service, params);
            reply(exchange, 200, answer);
        } catch (ReflectiveOperationException e) {
            reply(exchange, 404, ("no such method: " + method + ", " + e.getCause()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ServerRequestInvokeContext.set(null);
        }
    }

    private static void serveSql(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String sql = "SELECT NAME FROM REPORT WHERE ID = ? AND PAUSE(?)";
        IQProfilerSupporter supporter = ServiceLoader.load(IQProfilerSupporter.class).findFirst().orElseThrow();
        try (PreparedStatement statement = supporter.makeProxy(sql, database.prepareStatement(sql))) {
            statement.setInt(1, Integer.parseInt(params.getOrDefault("id", "1")));
            statement.setLong(2, Long.parseLong(params.getOrDefault("pause", "0")));
            StringBuilder names = new StringBuilder();
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    names.append(rows.getString(1)).append('\n');
                }
            }
            reply(exchange, 200, names.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String source : new String[]{query, form}) {
            if (null == source || source.isEmpty()) {
                continue;
            }
            for (String pair : source.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
