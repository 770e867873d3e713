/*
 * Stand-in for the online-support chat service that OnlineChatService and OnlineChatCheckThread
 * talk to, written from those callers and the ChatSettings they read. The service cannot be had,
 * so this small server on the JDK's com.sun.net.httpserver keeps the chats on this machine: a
 * practice user opens a chat and writes into it, a support person answers through /support/reply,
 * and the program fetches every message after the last one it has. Requests (bodies as JSON or as
 * form fields; the demo settings of "Online Support Chat" map the answers):
 *
 *   GET  /chat/token                          header X-Api-Key -> {"token":"…"}
 *   GET  /chat/online                         -> {"online":true}
 *   POST /chat/create  visitorId, name, message  -> {"chatId":"C1","messageId":"1"}
 *   POST /chat/send    chatId, message            -> {"chatId":"C1","messageId":"2"}
 *   GET  /chat/messages?chatId=C1&after=N     -> {"chat":{"chatId":"C1","status":"open","lastMessageId":"3",
 *                                                "messages":[{"id":"2","fromId":"visitor","fromName":"Demo","text":"…"},…]}}
 *                                                (a deleted chat: {"status":"deleted"})
 * The support person's side (no token needed):
 *   GET  /support/chats                       every chat with its messages
 *   POST /support/reply   text [, name, chatId]   (no chatId: the chat last written to)
 *   POST /support/close   [chatId]                the chat ends; the program stops polling it
 *   POST /support/delete  [chatId]                the chat is removed
 *   POST /support/status  online=false|true       support goes off line or back on
 *
 * Start: java -cp CLASSPATH servers.SupportChatServer [port]   (default 8182, bound to 127.0.0.1).
 * System properties: chat.apiKey (demo-key), chat.online (true).
 */
package servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SupportChatServer extends JsonHttpServer {

    public static final int DEFAULT_PORT = 8182;
    /** The sender id of every message the practice user (the visitor) writes. */
    public static final String VISITOR = "visitor";

    private final String apiKey = System.getProperty("chat.apiKey", "demo-key");
    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private boolean online = Boolean.parseBoolean(System.getProperty("chat.online", "true"));
    private int chatNo, messageNo;
    private Chat lastWritten;

    private static final class Chat {
        String id, visitorId, name, status = "open";
        final List<ObjectNode> messages = new ArrayList<>();
    }

    private SupportChatServer(int port) throws IOException {
        super(port, "support-chat", "/chat/", "/support/");
    }

    /** Starts a chat service on the port (0: any free port) and returns it running. */
    public static SupportChatServer start(int port) throws IOException {
        SupportChatServer chat = new SupportChatServer(port);
        chat.server.start();
        return chat;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SupportChatServer chat = start(port);
        System.out.println("Support chat stand-in on http://127.0.0.1:" + chat.getPort() + "/chat/ (API key "
                + chat.apiKey + "); reply with: curl -d '{\"text\":\"…\"}' http://127.0.0.1:" + chat.getPort() + "/support/reply");
        keepRunning(chat);
    }

    /** The support person's answer, as POST /support/reply gives it (null chat id: the chat last written to). */
    public synchronized String reply(String chatId, String name, String text) {
        Chat chat = chatId == null || chatId.isEmpty() ? lastWritten : chats.get(chatId);
        if (chat == null || !chat.status.equals("open")) {
            return null;
        }
        return add(chat, "agent", name == null || name.isEmpty() ? "Support" : name, text);
    }

    // ------------------------------------------------------------------ requests

    @Override
    void handle(HttpExchange ex, String path, String method) throws IOException {
        if (path.equals("/chat/token") && method.equals("GET")) {
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                reply(ex, 401, error("Unknown API key"));
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                synchronized (this) {
                    tokens.add(token);
                }
                reply(ex, 200, JSON.createObjectNode().put("token", token));
            }
        } else if (path.equals("/support/chats") && method.equals("GET")) {
            reply(ex, 200, listChats());
        } else if (path.equals("/support/reply") && method.equals("POST")) {
            Map<String, String> body = body(ex);
            String id = reply(body.get("chatId"), body.get("name"), body.getOrDefault("text", body.get("message")));
            reply(ex, id == null ? 404 : 200, id == null ? error("No open chat") : JSON.createObjectNode().put("messageId", id));
        } else if ((path.equals("/support/close") || path.equals("/support/delete")) && method.equals("POST")) {
            String chatId = body(ex).get("chatId");
            synchronized (this) {
                Chat chat = chatId == null ? lastWritten : chats.get(chatId);
                if (chat == null) {
                    reply(ex, 404, error("No such chat"));
                    return;
                }
                chat.status = path.endsWith("close") ? "closed" : "deleted";
                reply(ex, 200, JSON.createObjectNode().put("chatId", chat.id).put("status", chat.status));
            }
        } else if (path.equals("/support/status") && method.equals("POST")) {
            String value = body(ex).get("online");
            synchronized (this) {
                online = value == null || Boolean.parseBoolean(value);
            }
            reply(ex, 200, JSON.createObjectNode().put("online", online));
        } else if (!authorised(ex)) {
            reply(ex, 401, error("Missing or invalid token: GET /chat/token first"));
        } else if (path.equals("/chat/online") && method.equals("GET")) {
            reply(ex, 200, JSON.createObjectNode().put("online", online));
        } else if (path.equals("/chat/create") && method.equals("POST")) {
            Map<String, String> body = body(ex);
            synchronized (this) {
                Chat chat = new Chat();
                chat.id = "C" + (++chatNo);
                chat.visitorId = body.getOrDefault("visitorId", "");
                chat.name = body.getOrDefault("name", "");
                chats.put(chat.id, chat);
                String messageId = add(chat, VISITOR, chat.name, body.getOrDefault("message", ""));
                reply(ex, 200, JSON.createObjectNode().put("chatId", chat.id).put("messageId", messageId));
            }
        } else if (path.equals("/chat/send") && method.equals("POST")) {
            Map<String, String> body = body(ex);
            synchronized (this) {
                Chat chat = chats.get(body.get("chatId"));
                if (chat == null || !chat.status.equals("open")) {
                    reply(ex, 410, error("The chat is " + (chat == null ? "unknown" : chat.status)));
                    return;
                }
                String messageId = add(chat, VISITOR, chat.name, body.getOrDefault("message", ""));
                reply(ex, 200, JSON.createObjectNode().put("chatId", chat.id).put("messageId", messageId));
            }
        } else if (path.equals("/chat/messages") && method.equals("GET")) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            reply(ex, 200, messagesAfter(query.get("chatId"), query.get("after")));
        } else {
            reply(ex, 404, error("No such request: " + method + " " + path));
        }
    }

    private synchronized boolean authorised(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7).trim());
    }

    private String add(Chat chat, String fromId, String fromName, String text) {
        ObjectNode message = JSON.createObjectNode();
        String id = Integer.toString(++messageNo);
        message.put("id", id);
        message.put("fromId", fromId);
        message.put("fromName", fromName);
        message.put("text", text);
        message.put("time", Instant.now().toString());
        chat.messages.add(message);
        lastWritten = chat;
        return id;
    }

    private synchronized ObjectNode messagesAfter(String chatId, String after) {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.status.equals("deleted")) {
            return JSON.createObjectNode().put("status", "deleted");
        }
        long since = after == null || after.isEmpty() ? 0 : Long.parseLong(after);
        ObjectNode answer = JSON.createObjectNode();
        ObjectNode body = answer.putObject("chat");
        body.put("chatId", chat.id);
        body.put("status", chat.status);
        ArrayNode list = body.putArray("messages");
        String last = Long.toString(since);
        for (ObjectNode message : chat.messages) {
            if (Long.parseLong(message.get("id").asText()) > since) {
                list.add(message);
                last = message.get("id").asText();
            }
        }
        body.put("lastMessageId", last);
        return answer;
    }

    private synchronized ObjectNode listChats() {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode list = answer.putArray("chats");
        for (Chat chat : chats.values()) {
            ObjectNode item = list.addObject();
            item.put("chatId", chat.id);
            item.put("visitorId", chat.visitorId);
            item.put("name", chat.name);
            item.put("status", chat.status);
            item.putArray("messages").addAll(chat.messages);
        }
        answer.put("online", online);
        return answer;
    }

    // ------------------------------------------------------------------ helpers

    /** The request body's fields, from JSON or from a form. */
    private static Map<String, String> body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<String, String> map = new HashMap<>();
        if (text.startsWith("{")) {
            JsonNode json = JSON.readTree(text);
            json.fields().forEachRemaining(e -> map.put(e.getKey(), e.getValue().asText()));
        } else {
            map.putAll(query(text));
        }
        return map;
    }
}
