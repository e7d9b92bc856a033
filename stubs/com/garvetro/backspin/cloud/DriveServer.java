// Stands in for the Google Drive v2 server (www.googleapis.com/drive/v2) on a loopback port, so the
// served Drive client (pointed here by the system property backspin.driveRootUrl, which start sets)
// lists a local folder (system property backspin.driveDir) as the Drive. It answers the calls
// DriveApi makes: files/root, the children query "'<id>' in parents", the query "title = '<title>'",
// and each file's webContentLink. The JSON is written with the client's own model classes, with the
// fields the app reads (title, id, mimeType, webContentLink). A file's id is its path below the
// folder, starting with "/", in hex.
package com.garvetro.backspin.cloud;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DriveServer implements HttpHandler {
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)' in parents");
    private static final Pattern TITLE = Pattern.compile("title = '(.*)'");

    private static HttpServer server;
    private static String rootUrl;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new DriveServer());
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        System.setProperty("backspin.driveRootUrl", rootUrl);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File folder = new File(System.getProperty("backspin.driveDir"));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if (path.equals("/uc") && fileOf(folder, query.get("id")).isFile()) {
            File file = fileOf(folder, query.get("id"));
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else if (authorization == null || !authorization.startsWith("Bearer ")) {
            error(exchange, 401, "Login Required");
        } else if (path.equals("/drive/v2/files")) {
            String q = query.get("q") == null ? "" : query.get("q");
            Matcher inParents = IN_PARENTS.matcher(q);
            Matcher title = TITLE.matcher(q);
            List<File> found;

            // Only a whole query in one of these two forms is understood. Anything else, including
            // clauses joined by "and", answers 400 here, while Drive accepts its full query
            // language.
            if (inParents.matches() && fileOf(folder, inParents.group(1)).isDirectory()) {
                found = List.of(fileOf(folder, inParents.group(1)).listFiles());
            } else if (title.matches()) {
                String name = title.group(1).replace("\\'", "'").replace("\\\\", "\\");
                try (Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
                    found = walk.map(java.nio.file.Path::toFile)
                            .filter(f -> !f.equals(folder) && f.getName().equals(name)).collect(Collectors.toList());
                }
            } else {
                error(exchange, 400, "Invalid query");
                exchange.close();
                return;
            }

            List<com.google.api.services.drive.model.File> items = new ArrayList<>();
            for (File file : found)
                items.add(model(folder, file));
            // Every match goes out in one response with no nextPageToken, and maxResults and
            // fields are ignored. Drive pages its results.
            json(exchange, new FileList().setItems(items));
        } else if (path.startsWith("/drive/v2/files/")) {
            String id = path.substring("/drive/v2/files/".length());
            File file = id.equals("root") ? folder : fileOf(folder, id);

            if (file.exists())
                json(exchange, model(folder, file));
            else
                error(exchange, 404, "File not found: " + id);
        } else {
            error(exchange, 404, "Not Found");
        }
        exchange.close();
    }

    private static File fileOf(File folder, String id) {
        return new File(folder, new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8));
    }

    private static com.google.api.services.drive.model.File model(File folder, File file) {
        String id = HexFormat.of().formatHex(("/" + folder.toPath().relativize(file.toPath())).getBytes(StandardCharsets.UTF_8));
        com.google.api.services.drive.model.File model = new com.google.api.services.drive.model.File()
                .setId(id).setTitle(file.equals(folder) ? "My Drive" : file.getName());

        if (file.isDirectory())
            return model.setMimeType("application/vnd.google-apps.folder");
        return model.setMimeType(URLConnection.guessContentTypeFromName(file.getName()))
                .setWebContentLink(rootUrl + "uc?id=" + id + "&export=download");
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, GsonFactory.getDefaultInstance().toString(body));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "{\"error\": {\"code\": " + code + ", \"message\": \"" + message + "\"}}");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
