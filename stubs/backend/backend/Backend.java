/*
 * Runs the JDK HTTP server with one handler on "/", which takes every path; start must run before
 * stop, which closes it with no delay. Each request merges the query fields with the posted form
 * fields, the posted ones winning on a clash, and is routed by path: /checkout and /card show a
 * form on GET and, on POST, redirect to /flutterwave_result.php with success 1 or 0 and a message.
 * Any other path is answered with JSON chosen by the "type" field. Profiles are made on first
 * lookup and shared across requests. A credit adds the amount to the balance with BigDecimal, but
 * only when paid is true and the amount is above zero; addMoneyUserWallet also needs a saved card.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend web service, which can't be had here: JDK only, profiles kept in
 * memory. It reads the posted form and answers {"Action": "1" or "0", "message": ...}.
 * Its /checkout (mPesa) and /card pages stand in for FlutterWave, a billing service that is not
 * rebuilt: its payments answer unpaid. Run: java stubs/backend/backend/Backend.java [port=8089]
 */
public class Backend {

    /** The payment stand-in's answer. No start or setting sets it; only a test may, from its own code. */
    public volatile boolean paid = false;
    final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new Backend().start(port);
        System.out.println("Backend stand-in on http://localhost:" + port + "/webservice.php");
    }

    public Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A member id not seen before gets a new profile. */
    public Map<String, String> profile(String iUserId) {
        return profiles.computeIfAbsent(iUserId, id -> new LinkedHashMap<>(Map.of("iUserId", id,
                "APP_PAYMENT_METHOD", "Flutterwave", "vCreditCard", "", "user_available_balance", "0")));
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex.getRequestURI().getRawQuery());
        form.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath(), base = "http://" + ex.getRequestHeaders().getFirst("Host");
        boolean post = ex.getRequestMethod().equals("POST");
        String id = form.getOrDefault("iMemberId", form.getOrDefault("iUserId", "")), amount = form.get("fAmount");

        if (path.equals("/flutterwave_result.php")) {
            send(ex, 200, "text/html", "<p>" + form.getOrDefault("message", "") + "</p>");
        } else if (path.equals("/checkout") && !post) {
            send(ex, 200, "text/html", "<form method=\"post\"><p>Pay " + amount + " by mPesa</p>"
                    + "<input name=\"phone\" placeholder=\"mPesa phone number\"><button>Pay</button></form>");
        } else if (path.equals("/checkout")) {
            if (form.getOrDefault("phone", "").trim().isEmpty()) {
                redirect(ex, base, 0, "Enter the mPesa phone number.");
            } else if (!paid || !positive(amount)) {
                redirect(ex, base, 0, "The mPesa payment was declined.");
            } else {
                credit(id, amount);
                redirect(ex, base, 1, "The money is added to your wallet.");
            }
        } else if (path.equals("/card") && !post) {
            send(ex, 200, "text/html", "<form method=\"post\"><input name=\"cardNumber\" placeholder=\"Card number\">"
                    + "<button>Save card</button></form>");
        } else if (path.equals("/card")) {
            String number = form.getOrDefault("cardNumber", "").replaceAll("\\D", "");
            if (number.isEmpty()) {
                redirect(ex, base, 0, "Enter the card number.");
            } else {
                profile(id).put("vCreditCard", "XXXX XXXX XXXX " + number.substring(Math.max(0, number.length() - 4)));
                redirect(ex, base, 1, "");
            }
        } else {
            send(ex, 200, "application/json", answer(form.getOrDefault("type", ""), id, amount, base));
        }
    }

    String answer(String type, String id, String amount, String base) {
        boolean adding = type.equals("addMoneyUserWallet") || type.equals("addMoneyUserWalletMpesaFlutterWave");
        if (adding && !positive(amount)) {
            return json("0", "Enter an amount above zero.");
        } else if (type.equals("getDetail")) {
            return json("1", profile(id));
        } else if (type.equals("GenerateCustomer")) {
            return json("1", base + "/card?iUserId=" + id);
        } else if (type.equals("addMoneyUserWalletMpesaFlutterWave")) {
            return json("1", base + "/checkout?iMemberId=" + id + "&fAmount=" + amount);
        } else if (type.equals("addMoneyUserWallet")) {
            if (profile(id).get("vCreditCard").isEmpty()) {
                return json("0", "LBL_NO_CARD_AVAIL_NOTE");
            }
            return paid ? json("1", credit(id, amount)) : json("0", "LBL_REQUEST_FAILED_PROCESS");
        }
        return json("0", "Unknown type: " + type);
    }

    Map<String, String> credit(String id, String amount) {
        Map<String, String> profile = profile(id);
        profile.put("user_available_balance",
                new BigDecimal(profile.get("user_available_balance")).add(new BigDecimal(amount)).toPlainString());
        return profile;
    }

    static boolean positive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static String json(String action, Object message) {
        return "{\"Action\":\"" + action + "\",\"message\":" + value(message) + "}";
    }

    static String value(Object value) {
        if (!(value instanceof Map)) {
            return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        StringBuilder json = new StringBuilder();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            json.append(json.length() == 0 ? "{" : ",").append(value(entry.getKey())).append(':').append(value(entry.getValue()));
        }
        return json.append('}').toString();
    }

    static void redirect(HttpExchange ex, String base, int success, String message) throws IOException {
        ex.getResponseHeaders().set("Location", base + "/flutterwave_result.php?success=" + success
                + "&message=" + message.replace(" ", "%20"));
        send(ex, 302, "text/html", "");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
