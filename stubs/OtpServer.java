/*
 * Stand-in for the OTP server, which can't be had here; it is not the real server.
 * It keeps the SMS that reach the server number and answers the app's OTP check:
 *   POST .../sms          form fields from, text: an SMS delivered to the server number, as the
 *                         SMS gateway would post it
 *   POST .../otpcheck.php form fields cugno, otp: "Success" when an SMS carrying otp came from
 *                         cugno, "Number_Mismatch" followed by the sender when it came from another
 *                         number, "Empty" when none came
 * Run: java stubs/OtpServer.java 8080, then start the app with -Dotp.server=http://127.0.0.1:8080/api/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OtpServer {
    /** Delivered SMS as {sender, text}, oldest first. */
    private final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OTP stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        OtpServer otp = new OtpServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", otp::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST only";
        } else if (path.endsWith("/sms")) {
            messages.add(new String[]{form.getOrDefault("from", ""), form.getOrDefault("text", "")});
            answer = "OK";
        } else if (path.endsWith("/otpcheck.php")) {
            answer = check(form.getOrDefault("cugno", ""), form.getOrDefault("otp", ""));
        } else {
            status = 404;
            answer = "Not found";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The newest SMS that carries the OTP decides the answer. */
    private String check(String cugno, String otp) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            String[] sms = messages.get(i);
            if (!otp.isEmpty() && sms[1].contains(otp)) {
                return lastTen(sms[0]).equals(lastTen(cugno)) ? "Success" : "Number_Mismatch" + sms[0];
            }
        }
        return "Empty";
    }

    /** The last ten digits, so "+91 98765 43210" and "9876543210" are the same number. */
    private static String lastTen(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
