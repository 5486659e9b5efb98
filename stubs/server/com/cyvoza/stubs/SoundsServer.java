// Stand-in for the sounds REST API, which can't be had here: a small working replacement on the
// JDK's HTTP server, its state in memory, seeded from stubs/data/sounds.json. It answers what
// ApiManager sends and reads under <url>/sounds/, and serves the artwork and track files itself.
// Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.cyvoza.stubs.SoundsServer -Dexec.arguments=PORT
package com.cyvoza.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class SoundsServer {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final HttpServer server;
    private final JsonObject data;
    private final JsonArray users = new JsonArray();
    private final JsonArray rentals = new JsonArray();

    /** Starts on the given port (0: a free one) of the loopback address. */
    public SoundsServer(int port) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(resource("sounds.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sounds/", this::handle);
        server.start();
    }

    /** The root URL the app's sounds.api.url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new SoundsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    private static InputStream resource(String name) {
        return SoundsServer.class.getResourceAsStream("/stubs/" + name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/sounds/".length()).split("/");
        boolean post = exchange.getRequestMethod().equals("POST");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Object answer;
            synchronized (this) {
                answer = answer(post, path, body);
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, (byte[]) answer);
            } else if (answer == null) {
                send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalStateException | UnsupportedOperationException | com.google.gson.JsonParseException e) {
            send(exchange, 400, ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (ConflictException e) {
            send(exchange, 409, "{\"error\":\"already redeemed or taken\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class ConflictException extends Exception {
    }

    /** A JSON element, file bytes, or null for an unknown path or record. */
    private Object answer(boolean post, String[] path, String body) throws IOException, ConflictException {
        String what = path[0];
        int n = path.length;
        if (!post && n == 1 && (what.equals("albums") || what.equals("categories"))) {
            return withUrls(data.getAsJsonArray(what));
        }
        if (!post && n == 2 && what.equals("tracks")) {
            return withUrls(select(data.getAsJsonArray("tracks"), "album", path[1]));
        }
        if (!post && n == 2 && what.equals("files")) {
            InputStream file = resource(path[1]);
            return file == null ? null : file.readAllBytes();
        }
        if (!post && n == 2 && what.equals("rentals")) {
            return select(rentals, "user", userId(path[1]));
        }
        if (!post && n == 2 && what.equals("codes")) {
            return select(data.getAsJsonArray("codes"), "code", path[1]);
        }
        if (!post && n == 2 && what.equals("discountcodes")) {
            return select(data.getAsJsonArray("codes"), "user", userId(path[1]));
        }
        if (post && n == 1 && what.equals("user")) {
            JsonObject user = new JsonObject();
            user.addProperty("objectId", UUID.randomUUID().toString());
            user.addProperty("username", "user-" + UUID.randomUUID().toString().substring(0, 8));
            user.addProperty("bcryptPassword", UUID.randomUUID().toString());
            users.add(user);
            return user;
        }
        if (post && n == 1 && what.equals("rental")) {
            return createRental(JsonParser.parseString(body).getAsJsonObject());
        }
        if (post && n == 2 && what.equals("code")) {
            if (select(data.getAsJsonArray("codes"), "code", path[1]).size() > 0) throw new ConflictException();
            JsonObject code = new JsonObject();
            code.addProperty("objectId", UUID.randomUUID().toString());
            code.addProperty("code", path[1]);
            code.addProperty("redeemed", false);
            data.getAsJsonArray("codes").add(code);
            return code;
        }
        if (post && n == 4 && what.equals("code")) {
            JsonArray found = select(data.getAsJsonArray("codes"), "code", path[1]);
            if (found.size() == 0) return null;
            JsonObject code = found.get(0).getAsJsonObject();
            if (code.get("redeemed").getAsBoolean()) throw new ConflictException();
            code.addProperty("redeemed", true);
            code.addProperty("user", userId(path[2]));
            code.addProperty("sku", path[3]);
            return code;
        }
        return null;
    }

    private JsonObject createRental(JsonObject rental) {
        if (!rental.has("sku") || !rental.has("user")) throw new IllegalStateException("sku and user are required");
        long created = rental.has("creationDateValue") ? rental.get("creationDateValue").getAsLong() : 0;
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject stored = new JsonObject();
        stored.addProperty("objectId", UUID.randomUUID().toString());
        stored.add("sku", rental.get("sku"));
        stored.add("title", rental.get("title"));
        stored.add("user", rental.get("user"));
        stored.addProperty("creationDate", format.format(created != 0 ? new Date(created) : new Date()));
        rentals.add(stored);
        return stored;
    }

    /** A user is named by objectId or by username; both give the objectId. */
    private String userId(String idOrName) {
        JsonArray byName = select(users, "username", idOrName);
        return byName.size() > 0 ? byName.get(0).getAsJsonObject().get("objectId").getAsString() : idOrName;
    }

    private static JsonArray select(JsonArray records, String field, String value) {
        JsonArray found = new JsonArray();
        for (JsonElement record : records) {
            JsonElement v = record.getAsJsonObject().get(field);
            if (v != null && v.getAsString().equals(value)) found.add(record);
        }
        return found;
    }

    /** A copy whose artwork and track file paths are full URLs of this server. */
    private JsonArray withUrls(JsonArray records) {
        JsonArray copy = records.deepCopy();
        for (JsonElement record : copy) {
            for (String field : new String[]{"artworkUrl", "aacUrl"}) {
                JsonObject object = record.getAsJsonObject();
                if (object.has(field)) object.addProperty(field, url() + object.get(field).getAsString());
            }
        }
        return copy;
    }
}
