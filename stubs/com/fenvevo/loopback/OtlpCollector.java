// Stand-in for an OpenTelemetry collector's OTLP/HTTP receiver (POST /v1/traces, /v1/logs with
// protobuf bodies), on a loopback port: it decodes each export request and keeps the span names and
// log-record bodies it received.
package com.fenvevo.loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OtlpCollector implements AutoCloseable {

    private final HttpServer server;
    private final List<List<String>> spanBatches = Collections.synchronizedList(new ArrayList<>());
    private final List<List<String>> logBatches = Collections.synchronizedList(new ArrayList<>());

    public OtlpCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // ExportTraceServiceRequest: resource_spans(1) > scope_spans(2) > spans(2) > name(5)
        server.createContext("/v1/traces", exchange -> receive(exchange, spanBatches, false));
        // ExportLogsServiceRequest: resource_logs(1) > scope_logs(2) > log_records(2) > body(5) > string_value(1)
        server.createContext("/v1/logs", exchange -> receive(exchange, logBatches, true));
        server.start();
    }

    /** The base URL the OTLP/HTTP exporters' endpoints are set under. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Span names, one list per export request received. */
    public List<List<String>> spanBatches() {
        return new ArrayList<>(spanBatches);
    }

    /** Log-record bodies, one list per export request received. */
    public List<List<String>> logBatches() {
        return new ArrayList<>(logBatches);
    }

    private static void receive(HttpExchange exchange, List<List<String>> batches, boolean logs) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] request = in.readAllBytes();
            List<String> items = new ArrayList<>();
            for (byte[] resource : fields(request, 1)) {
                for (byte[] scope : fields(resource, 2)) {
                    for (byte[] item : fields(scope, 2)) {
                        for (byte[] value : fields(item, 5)) {
                            byte[] text = logs ? first(fields(value, 1)) : value;
                            items.add(new String(text, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            batches.add(items);
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            // an empty Export*ServiceResponse: everything accepted
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] first(List<byte[]> values) {
        return values.isEmpty() ? new byte[0] : values.get(0);
    }

    /** The payloads of the length-delimited fields numbered {@code number} in a protobuf message. */
    private static List<byte[]> fields(byte[] message, int number) {
        List<byte[]> found = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < message.length) {
            long key = varint(message, pos);
            switch ((int) (key & 7)) {
                case 0 -> varint(message, pos);
                case 1 -> pos[0] += 8;
                case 5 -> pos[0] += 4;
                case 2 -> {
                    int length = (int) varint(message, pos);
                    if ((key >>> 3) == number) {
                        byte[] payload = new byte[length];
                        System.arraycopy(message, pos[0], payload, 0, length);
                        found.add(payload);
                    }
                    pos[0] += length;
                }
                default -> throw new IllegalArgumentException("wire type " + (key & 7));
            }
        }
        return found;
    }

    private static long varint(byte[] message, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = message[pos[0]++];
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) return value;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
