/*
 * Stand-in, on this machine's loopback address, for the servers the app reaches over the network:
 * - the trial server (POST /trial): it always refuses the trial, answering it expired;
 * - MusicBrainz's recording search (GET /ws/2/recording/?query=artist:A+release:B) and the Cover
 *   Art Archive (GET /release/<mbid>, then the image), served from a folder of cover images,
 *   setting backspin.coverDir, laid out as <artist>/<album>.<jpg|png>.
 * start() points the settings backspin.trialBaseUrl, backspin.musicBrainzUrl and
 * backspin.coverArtArchiveUrl at it.
 */
package com.garvetro.backspin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

public class LoopbackServices implements HttpHandler {
    private static HttpServer server;
    private static String baseUrl;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new LoopbackServices());
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("backspin.trialBaseUrl", baseUrl);
        System.setProperty("backspin.musicBrainzUrl", baseUrl);
        System.setProperty("backspin.coverArtArchiveUrl", baseUrl);
    }

    /**
     * No User-Agent is required and there is no rate limit here, while MusicBrainz refuses
     * requests that have no User-Agent and throttles clients that send too many.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/trial")) {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, 200, "application/json", ("{\"remaining\":0,\"expiration_date\":" + System.currentTimeMillis()
                    + ",\"is_expired\":true}").getBytes("UTF-8"));
        } else if (path.equals("/ws/2/recording/")) {
            // Artist folders and album files are matched here only by whole name, ignoring case.
            // Each recording carries only its artist name and the release id and title, while
            // MusicBrainz matches loosely and gives each recording its own id, title and score.
            answer(exchange, 200, "application/xml", searchRecordings(exchange.getRequestURI().getQuery()).getBytes("UTF-8"));
        } else if (path.startsWith("/release/") && cover(path.substring(9)) != null) {
            // Each image entry here holds only the image link, while the Cover Art Archive's
            // entries also give front, types and thumbnails.
            answer(exchange, 200, "application/json", ("{\"images\":[{\"image\":\"" + baseUrl + "/image/" + path.substring(9)
                    + "\"}]}").getBytes("UTF-8"));
        } else if (path.startsWith("/image/") && cover(path.substring(7)) != null) {
            answer(exchange, 200, "image/*", Files.readAllBytes(cover(path.substring(7)).toPath()));
        } else {
            answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Answers one recording for each cover whose artist folder and album file name match the
     * query's artist and release, ignoring case.
     */
    private static String searchRecordings(String query) {
        int releaseStart = query.indexOf("+release:");
        String artist = query.substring(query.indexOf("artist:") + "artist:".length(), releaseStart);
        String album = query.substring(releaseStart + "+release:".length());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata><recording-list>");
        File[] artistFolders = new File(System.getProperty("backspin.coverDir", "")).listFiles();
        for (File artistFolder : artistFolders == null ? new File[0] : artistFolders) {
            File[] covers = artistFolder.listFiles();
            if (!artistFolder.getName().equalsIgnoreCase(artist) || covers == null)
                continue;
            for (File cover : covers) {
                if (albumName(cover).equalsIgnoreCase(album))
                    xml.append("<recording><artist-credit><name-credit><artist><name>").append(escape(artistFolder.getName()))
                            .append("</name></artist></name-credit></artist-credit><release-list><release id=\"").append(mbid(cover))
                            .append("\"><title>").append(escape(albumName(cover))).append("</title></release></release-list></recording>");
            }
        }
        return xml.append("</recording-list></metadata>").toString();
    }

    private static File cover(String mbid) {
        File[] artistFolders = new File(System.getProperty("backspin.coverDir", "")).listFiles();
        for (File artistFolder : artistFolders == null ? new File[0] : artistFolders) {
            File[] covers = artistFolder.listFiles();
            for (File cover : covers == null ? new File[0] : covers)
                if (mbid(cover).equals(mbid))
                    return cover;
        }
        return null;
    }

    private static String mbid(File cover) {
        return UUID.nameUUIDFromBytes(cover.getPath().getBytes()).toString();
    }

    private static String albumName(File cover) {
        String name = cover.getName();
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
