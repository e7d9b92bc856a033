// Stands in for the Dropbox Android SDK v1 (com.dropbox.client2), whose servers are retired and
// which no registry serves. It does the server's work on the folder named by the system property
// backspin.dropboxDir: "/" is that folder, metadata lists it, and media answers a link to a file
// on a loopback HTTP server started here, which serves the file until the link expires (4 hours,
// as Dropbox's media links did). Only the members the app calls are here.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private static final long LINK_LIFETIME_MS = 4 * 60 * 60 * 1000;
    private static HttpServer linkServer;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * fileLimit, hash and rev are ignored here, so every child of the folder as it is now is
     * listed. In the SDK, fileLimit caps the listing and rev picks a revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = find(path);
        Entry entry = new Entry(path, file.isDirectory());

        if (list && entry.isDir) {
            entry.contents = new ArrayList<>();
            for (File child : file.listFiles())
                entry.contents.add(new Entry((path.endsWith("/") ? path : path + "/") + child.getName(), child.isDirectory()));
        }
        return entry;
    }

    /**
     * ssl is ignored and the link is always plain http to 127.0.0.1. In the SDK the flag asks for
     * an https link.
     */
    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        if (find(path).isDirectory())
            throw new DropboxException("Not a file: " + path);

        Date expires = new Date(System.currentTimeMillis() + LINK_LIFETIME_MS);
        try {
            return new DropboxLink(new URI("http", null, "127.0.0.1", linkServer().getAddress().getPort(),
                    "/" + expires.getTime() + path, null, null).toASCIIString(), expires);
        } catch (IOException | URISyntaxException e) {
            throw new DropboxException(e.toString());
        }
    }

    private File find(String path) throws DropboxException {
        // Every failure here is a plain DropboxException. The SDK throws subclasses such as
        // DropboxUnlinkedException and DropboxServerException.
        if (session.getOAuth2AccessToken() == null)
            throw new DropboxException("Session not linked");

        File file = new File(System.getProperty("backspin.dropboxDir"), path);
        if (!file.exists())
            throw new DropboxException("Not found: " + path);
        return file;
    }

    private static synchronized HttpServer linkServer() throws IOException {
        if (linkServer == null) {
            linkServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            linkServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // The first path segment is the link's expiry, the rest the Dropbox path.
                    String link = exchange.getRequestURI().getPath();
                    int slash = link.indexOf('/', 1);
                    File file = new File(System.getProperty("backspin.dropboxDir"), link.substring(slash));

                    if (System.currentTimeMillis() > Long.parseLong(link.substring(1, slash)) || !file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    exchange.close();
                }
            });
            linkServer.start();
        }
        return linkServer;
    }

    public static class Entry {
        public String path;
        public boolean isDir;
        public List<Entry> contents;

        Entry(String path, boolean isDir) {
            this.path = path;
            this.isDir = isDir;
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class DropboxLink {
        public final String url;
        public final Date expires;

        DropboxLink(String url, Date expires) {
            this.url = url;
            this.expires = expires;
        }
    }
}
