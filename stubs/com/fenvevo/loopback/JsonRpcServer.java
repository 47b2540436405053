// Stand-in for an HTTP backend the app calls, on a loopback port: POST bodies are JSON-RPC 2.0 calls
// of "sum" (adds its numeric params) and "echo" (returns its params), answered by the protocol's
// rules (result, or error -32700 / -32600 / -32601 / -32602); any other request gets its own method
// and path back as plain text.
package com.fenvevo.loopback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class JsonRpcServer implements AutoCloseable {

    private final HttpServer server;

    public JsonRpcServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, "text/plain", exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                return;
            }
            send(exchange, "application/json", answer(body).toString());
        } finally {
            exchange.close();
        }
    }

    private static JsonObject answer(String body) {
        JsonObject call;
        try {
            // A JSON array body, which JSON-RPC 2.0 treats as a batch, gets one -32700 error in
            // this stub, as does valid JSON that is not an object, which the protocol answers with
            // -32600.
            call = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(null, -32700, "Parse error");
        }
        JsonElement id = call.get("id");
        JsonElement method = call.get("method");
        // This stub accepts any value of jsonrpc, while the protocol requires exactly "2.0".
        if (!call.has("jsonrpc") || method == null || !method.isJsonPrimitive()) {
            return error(id, -32600, "Invalid Request");
        }
        JsonElement params = call.has("params") ? call.get("params") : new JsonArray();
        JsonElement result;
        switch (method.getAsString()) {
            case "echo" -> result = params;
            case "sum" -> {
                if (!params.isJsonArray()) return error(id, -32602, "Invalid params");
                double sum = 0;
                for (JsonElement p : params.getAsJsonArray()) {
                    if (!p.isJsonPrimitive() || !p.getAsJsonPrimitive().isNumber()) {
                        return error(id, -32602, "Invalid params");
                    }
                    sum += p.getAsDouble();
                }
                result = sum == Math.rint(sum) ? new JsonPrimitive((long) sum)
                        : new JsonPrimitive(sum);
            }
            default -> {
                return error(id, -32601, "Method not found");
            }
        }
        // This stub still answers a call without an id, while JSON-RPC 2.0 sends no response to
        // such a notification.
        JsonObject response = envelope(id);
        response.add("result", result);
        return response;
    }

    private static JsonObject envelope(JsonElement id) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        response.add("id", id);
        return response;
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject response = envelope(id);
        response.add("error", error);
        return response;
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
