/*
 * Stand-in for the scanner web service that the app talks to, which cannot be had here.
 * Run with the JDK alone: java stubs/ScannerService.java <port> <link code>...
 * The link codes are those the service has issued (the QR codes it shows). It answers the app's
 * JSON POSTs on /project12work/api/scanner/ from its own state:
 *   connect - an issued link code as token_device links that device: 100, else 505;
 *   code    - a linked device's barcode is stored and printed: 100, else 506;
 *   clear   - a linked device's last stored code is removed: 100, else 506.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScannerService {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final List<String> issued;
    private final Set<String> linked = new HashSet<>();
    private final Map<String, Deque<String>> codes = new HashMap<>();

    ScannerService(List<String> issued) {
        this.issued = issued;
    }

    public static void main(String[] args) throws IOException {
        ScannerService service = new ScannerService(Arrays.asList(args).subList(1, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/project12work/api/scanner/", service::handle);
        server.start();
        System.out.println("scanner service on http://127.0.0.1:" + args[0] + "/project12work/api/scanner/, link codes " + service.issued);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = answer(request).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String answer(Map<String, String> request) {
        String device = request.getOrDefault("token_device", "");
        String method = request.getOrDefault("method", "");
        if (method.equals("connect")) {
            if (!issued.contains(device)) {
                return error(505, "Код привязки не выдавался сервисом");
            }
            linked.add(device);
            codes.putIfAbsent(device, new ArrayDeque<>());
            System.out.println("linked " + device);
            return "{\"statusCode\":100}";
        }
        if (!linked.contains(device)) {
            return error(506, "Устройство не привязано");
        }
        if (method.equals("code")) {
            codes.get(device).addLast(request.getOrDefault("barcode", ""));
            System.out.println("code from " + device + ": " + codes.get(device).peekLast());
        } else if (method.equals("clear")) {
            System.out.println("cleared from " + device + ": " + codes.get(device).pollLast());
        } else {
            return error(400, "Неизвестный метод " + method);
        }
        return "{\"statusCode\":100}";
    }

    private static String error(int status, String text) {
        return "{\"statusCode\":" + status + ",\"errorText\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** Reads the string fields of the flat JSON object that the app sends. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String raw = m.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '\\') {
                    c = raw.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                value.append(c);
            }
            fields.put(m.group(1), value.toString());
        }
        return fields;
    }
}
