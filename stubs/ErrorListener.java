/*
 * Stand-in for the error listener at http://errorlistener.example/cgi-bin/errorlistener.cgi, run on
 * this machine and reached as an HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort). It keeps each
 * posted report (body "syote=" + XML) and replies with a text between <start> and <stop> made from it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public final class ErrorListener {
    /** The reports received, newest last. */
    static final List<String> reports = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(System.getProperty("http.proxyPort", "18080")));
    }

    public static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/errorlistener.cgi", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String report = body.startsWith("syote=") ? body.substring("syote=".length()) : body;
            reports.add(report);
            System.out.println("error report: " + report);
            String reply = "<start>Thank you! Report from " + between(report, "application") + " "
                    + between(report, "version") + " received with " + count(report) + " error(s).<stop>";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String between(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">");
        return start < 0 || end < start ? "?" : xml.substring(start + tag.length() + 2, end);
    }

    /** A single error's report holds one <message>; the log's report numbers its errors "Error #". */
    private static int count(String report) {
        int count = report.split("Error #", -1).length - 1;
        return count > 0 ? count : report.split("<message>", -1).length - 1;
    }
}
