/*
 * Stand-in for the SMS gateway (a bulk-SMS provider's HTTP API) that SendSms, SendBulk, BulkSMS and
 * SmsSettingsBase talk to, written from those callers. It cannot be had, so this small server on
 * the JDK's com.sun.net.httpserver does the work on this machine: it issues tokens, keeps every
 * message it is sent, issues ids, lowers the balance per message part, checks cell numbers and
 * reports delivery per message. The JSON shapes are the ones the demo settings ("Ivory SMS") map:
 *
 *   GET  /api/token               header X-Api-Key      -> {"token":"…","expiresIn":86400}
 *   GET  /api/balance             header Authorization  -> {"credits":249.75}
 *   GET  /api/check/N             header Authorization  -> {"cell":"N","valid":true}
 *   POST /api/send                {"messages":[{"to":"+27…","text":"…"}]} (or one {"to","text"})
 *                                 -> {"batchId":"B1","results":[{"id":"M1","to":"+27…","status":"Accepted","code":"0"}]}
 *   GET  /api/delivery?from=YYYY-MM-DD&to=YYYY-MM-DD, or /api/delivery/B1 (one batch)
 *                                 -> {"deliveries":[{"id":"M1","batchId":"B1","to":"+27…","status":"Delivered","code":"1",…}]}
 *   GET  /api/messages            every message kept (to see what was sent)
 *   POST /api/credits?add=100     tops the balance up
 *
 * Start: java -cp CLASSPATH servers.SmsGatewayServer [port]   (default 8181, bound to 127.0.0.1).
 * System properties: sms.credits (start balance, 250), sms.cost (per 160-character part, 0.25),
 * sms.deliveryDelay (seconds until an accepted message counts as delivered, 10), sms.apiKey (demo-key).
 */
package servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SmsGatewayServer extends JsonHttpServer {

    public static final int DEFAULT_PORT = 8181;
    /** A South African mobile number once written as 27…: 27, then 6, 7 or 8, then eight digits. */
    private static final Pattern MOBILE = Pattern.compile("27[6-8]\\d{8}");
    private static final long TOKEN_LIFE_SECONDS = 86400;

    private final String apiKey = System.getProperty("sms.apiKey", "demo-key");
    private final double costPerPart = Double.parseDouble(System.getProperty("sms.cost", "0.25"));
    private final long deliveryDelayMillis = 1000L * Long.parseLong(System.getProperty("sms.deliveryDelay", "10"));
    private double credits = Double.parseDouble(System.getProperty("sms.credits", "250"));
    private final List<Sms> kept = new ArrayList<>();
    private int batchNo, messageNo;

    /** One message as the gateway keeps it. */
    private static final class Sms {
        String id, batchId, to, body;
        int parts;
        boolean valid;
        Instant acceptedAt;
    }

    private SmsGatewayServer(int port) throws IOException {
        super(port, "sms-gateway", "/api/");
    }

    /** Starts a gateway on the port (0: any free port) and returns it running. */
    public static SmsGatewayServer start(int port) throws IOException {
        SmsGatewayServer gateway = new SmsGatewayServer(port);
        gateway.server.start();
        return gateway;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SmsGatewayServer gateway = start(port);
        System.out.println("SMS gateway stand-in on http://127.0.0.1:" + gateway.getPort() + "/api/ (API key "
                + gateway.apiKey + ", credits " + gateway.credits + ")");
        keepRunning(gateway);
    }

    // ------------------------------------------------------------------ requests

    @Override
    void handle(HttpExchange ex, String path, String method) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/api/token") && method.equals("GET")) {
            token(ex);
        } else if (path.equals("/api/messages") && method.equals("GET")) {
            reply(ex, 200, listMessages(null, null, null));
        } else if (!authorised(ex)) {
            reply(ex, 401, error("Missing or invalid token: GET /api/token first"));
        } else if (path.equals("/api/balance") && method.equals("GET")) {
            reply(ex, 200, balance());
        } else if (path.startsWith("/api/check") && method.equals("GET")) {
            String cell = path.startsWith("/api/check/") ? path.substring("/api/check/".length())
                    : query.getOrDefault("cell", "");
            ObjectNode answer = JSON.createObjectNode();
            answer.put("cell", cell);
            answer.put("valid", isMobile(cell));
            reply(ex, 200, answer);
        } else if (path.equals("/api/send") && method.equals("POST")) {
            send(ex);
        } else if (path.startsWith("/api/delivery") && method.equals("GET")) {
            if (path.startsWith("/api/delivery/")) {
                query.put("batch", path.substring("/api/delivery/".length()));
            }
            reply(ex, 200, delivery(query));
        } else if (path.equals("/api/credits") && method.equals("POST")) {
            synchronized (this) {
                credits += Double.parseDouble(query.getOrDefault("add", "0"));
            }
            reply(ex, 200, balance());
        } else {
            reply(ex, 404, error("No such request: " + method + " " + path));
        }
    }

    private void token(HttpExchange ex) throws IOException {
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            reply(ex, 401, error("Unknown API key"));
            return;
        }
        long issued = Instant.now().getEpochSecond();
        ObjectNode answer = JSON.createObjectNode();
        answer.put("token", Long.toHexString(issued) + "." + signature(issued));
        answer.put("expiresIn", TOKEN_LIFE_SECONDS);
        reply(ex, 200, answer);
    }

    /** A token is "issued.signature": its signature must match the API key and it must be younger than a day. */
    private boolean authorised(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        String[] part = header.substring(7).trim().split("\\.", 2);
        try {
            long issued = Long.parseLong(part[0], 16);
            return part.length == 2 && part[1].equals(signature(issued))
                    && Instant.now().getEpochSecond() - issued < TOKEN_LIFE_SECONDS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String signature(long issued) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((apiKey + ":" + issued).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized ObjectNode balance() {
        ObjectNode answer = JSON.createObjectNode();
        answer.put("credits", Math.round(credits * 100) / 100.0);
        return answer;
    }

    private void send(HttpExchange ex) throws IOException {
        JsonNode body = JSON.readTree(ex.getRequestBody());
        List<JsonNode> items = new ArrayList<>();
        if (body != null && body.path("messages").isArray()) {
            body.path("messages").forEach(items::add);
        } else if (body != null && body.has("to")) {
            items.add(body);
        }
        if (items.isEmpty()) {
            reply(ex, 400, error("No messages: expected {\"messages\":[{\"to\":…,\"text\":…}]}"));
            return;
        }
        synchronized (this) {
            List<Sms> batch = new ArrayList<>();
            double cost = 0;
            for (JsonNode item : items) {
                Sms sms = new Sms();
                sms.to = item.path("to").asText("");
                sms.body = item.path("text").asText("");
                sms.parts = Math.max(1, (sms.body.length() + 159) / 160);
                sms.valid = isMobile(sms.to);
                if (sms.valid) {
                    cost += sms.parts * costPerPart;
                }
                batch.add(sms);
            }
            if (cost > credits + 1e-9) {
                ObjectNode answer = error("Insufficient credit");
                answer.put("credits", Math.round(credits * 100) / 100.0);
                answer.put("cost", cost);
                reply(ex, 402, answer);
                return;
            }
            credits -= cost;
            String batchId = "B" + (++batchNo);
            Instant now = Instant.now();
            ObjectNode answer = JSON.createObjectNode();
            answer.put("batchId", batchId);
            ArrayNode results = answer.putArray("results");
            for (Sms sms : batch) {
                sms.id = "M" + (++messageNo);
                sms.batchId = batchId;
                sms.acceptedAt = now;
                kept.add(sms);
                ObjectNode result = results.addObject();
                result.put("id", sms.id);
                result.put("to", sms.to);
                result.put("status", sms.valid ? "Accepted" : "Rejected: not a cell number");
                result.put("code", sms.valid ? "0" : "4");
            }
            reply(ex, 200, answer);
        }
    }

    /** Delivery per message: an accepted message is delivered once the delay has passed; a rejected one has failed. */
    private ObjectNode delivery(Map<String, String> query) {
        LocalDate from = query.containsKey("from") ? date(query.get("from")) : null;
        LocalDate to = query.containsKey("to") ? date(query.get("to")) : null;
        ObjectNode answer = JSON.createObjectNode();
        answer.set("deliveries", listMessages(query.get("batch"), from, to).get("messages"));
        return answer;
    }

    private synchronized ObjectNode listMessages(String batchId, LocalDate from, LocalDate to) {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode list = answer.putArray("messages");
        Instant now = Instant.now();
        for (Sms sms : kept) {
            LocalDate sent = sms.acceptedAt.atZone(ZoneId.systemDefault()).toLocalDate();
            if ((batchId != null && !batchId.equals(sms.batchId)) || (from != null && sent.isBefore(from))
                    || (to != null && sent.isAfter(to))) {
                continue;
            }
            boolean delivered = sms.valid && !now.isBefore(sms.acceptedAt.plusMillis(deliveryDelayMillis));
            ObjectNode item = list.addObject();
            item.put("id", sms.id);
            item.put("batchId", sms.batchId);
            item.put("to", sms.to);
            item.put("text", sms.body);
            item.put("parts", sms.parts);
            item.put("sentAt", sms.acceptedAt.toString());
            item.put("status", !sms.valid ? "Failed: not a cell number" : delivered ? "Delivered" : "Pending");
            item.put("code", !sms.valid ? "4" : delivered ? "1" : "2");
        }
        return answer;
    }

    // ------------------------------------------------------------------ helpers

    /** A date as yyyy-MM-dd or in this machine's short date format (as typed into the settings' Test). */
    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return LocalDate.parse(text, DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        }
    }

    /** True for a cell number: digits after an optional "+", local 0… numbers read as 27…. */
    static boolean isMobile(String number) {
        String digits = number.trim().replace(" ", "");
        if (digits.startsWith("+")) {
            digits = digits.substring(1);
        }
        if (digits.startsWith("0") && digits.length() == 10) {
            digits = "27" + digits.substring(1);
        }
        return MOBILE.matcher(digits).matches();
    }
}
