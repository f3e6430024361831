/*
 * Serves the app's /mbl/ requests from users.txt and stations.txt. handle() parses the query, and
 * answer() finds the user by the um and up parameters, then builds an OK or ERR reply for the
 * command named in the path. Uploads are kept in three public lists. Other paths get a small HTML
 * page. answer() runs under the object's lock, so the lists change one request at a time.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's web server, which cannot be had here. A small HTTP server on the JDK's
 * own HttpServer that answers the app's URLs (strings.xml url_*) in the "&raw" protocol:
 * "OK:" + six-digit body length + JSON body, or "ERR:" + six-digit code + JSON body.
 * Users and stations come from users.txt and stations.txt in the data folder; what is uploaded
 * is kept in memory (and printed). Start: java stubs/server/StubServer.java [port] [data folder]
 * (defaults: 8765, stubs).
 */
public class StubServer {
    private final HttpServer server;
    private final List<String[]> users = new ArrayList<>();
    private final List<String[]> stations = new ArrayList<>();
    /** Uploads kept by the stand-in, each as its request parameters. */
    public final List<Map<String, String>> checks = new ArrayList<>(), results = new ArrayList<>(), waypoints = new ArrayList<>();

    public StubServer(int nPort, File dataDir) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.isBlank()) users.add(line.split(";", -1));
        for (String line : Files.readAllLines(new File(dataDir, "stations.txt").toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.isBlank()) stations.add(line.split("\t", -1));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int nPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new StubServer(nPort, new File(args.length > 1 ? args[1] : "stubs")).start();
        System.out.println("server stand-in on http://127.0.0.1:" + nPort);
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String ok(String sBody) { return String.format("OK:%06d%s", sBody.length(), sBody); }

    private static String err(int nCode, String sBody) { return String.format("ERR:%06d%s", nCode, sBody); }

    private static Map<String, String> params(String sQuery) {
        Map<String, String> m = new HashMap<>();
        if (sQuery == null) return m;
        for (String kv : sQuery.split("&")) {
            int i = kv.indexOf('=');
            m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        String sPath = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String sAnswer;
        String sType = "text/plain; charset=utf-8";
        if (!sPath.startsWith("/mbl/")) {
            sAnswer = "<html><body><h1>" + sPath.substring(sPath.lastIndexOf('/') + 1) + "</h1></body></html>";
            sType = "text/html; charset=utf-8";
        } else {
            synchronized (this) {
                sAnswer = answer(sPath.substring(5), p);
            }
            System.out.println(sPath + " -> " + sAnswer);
        }
        byte[] out = sAnswer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", sType);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String sCmd, Map<String, String> p) {
        String[] u = null;
        for (String[] user : users)
            if (user[0].equalsIgnoreCase(p.getOrDefault("um", ""))) u = user;
        if (u == null) return err(1, "{\"ID\":\"-1\",\"ERR\":\"Unbekannter Benutzer\"}");
        if (!u[1].equals(p.get("up"))) return err(2, "{\"ID\":\"-2\",\"ERR\":\"Falsches Passwort\"}");
        switch (sCmd) {
            case "checkuser":
                return ok("{\"ID\":" + q(u[2]) + ",\"CID\":" + q(u[3]) + ",\"EVT\":" + q(u[4]) + ",\"ADMIN\":" + q(u[5]) + ",\"LOG\":" + q(u[6]) + "}");
            case "beacons": {
                String[] cols = {"r", "sUUID", "lMajor", "lMinor", "sName", "fLon", "fLat", "lRssiStart", "lRssiStop", "lDistStart", "lDistStop", "lStatus", "jData"};
                StringBuilder sb = new StringBuilder("{\"BEACONS\":[");
                for (int i = 0; i < stations.size(); i++) {
                    sb.append(i > 0 ? ",{" : "{");
                    for (int c = 0; c < cols.length; c++)
                        sb.append(c > 0 ? "," : "").append(q(cols[c])).append(':').append(q(stations.get(i)[c]));
                    sb.append('}');
                }
                return ok(sb.append("]}").toString());
            }
            case "uploadcheck":
                if (p.getOrDefault("b1", "").isEmpty()) return err(3, "{\"ERR\":\"Station fehlt\"}");
                p.put("user", u[0]);
                checks.add(p);
                return ok("{\"CHECKS\":" + checks.size() + "}");
            case "uploadresults": {
                if (p.getOrDefault("b1", "").isEmpty() || p.getOrDefault("ts", "").isEmpty())
                    return err(4, "{\"ERR\":\"Ergebnis unvollst\u00e4ndig\"}");
                p.put("user", u[0]);
                results.add(p);
                int nMine = 0;
                for (Map<String, String> r : results)
                    if (u[0].equals(r.get("user"))) nMine++;
                // Ten points for each result that the user has stored so far.
                return ok("{\"SCORE\":\"" + (10 * nMine) + "\",\"LINK\":\"http://127.0.0.1:" + server.getAddress().getPort()
                        + "/ergebnis/" + results.size() + "\"}");
            }
            case "uploadwpt":
                if (p.getOrDefault("wp", "").isEmpty()) return err(5, "{\"ERR\":\"Wegpunkt fehlt\"}");
                p.put("user", u[0]);
                waypoints.add(p);
                return ok("{\"WPT\":" + waypoints.size() + "}");
            default:
                return err(9, "{\"ERR\":\"Unbekannter Befehl\"}");
        }
    }
}
