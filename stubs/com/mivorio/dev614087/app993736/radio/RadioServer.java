package com.mivorio.dev614087.app993736.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio server that the screens' live streams and remote files come from, which
 * can't be had here. It listens on 127.0.0.1 and serves:
 * - /audio/NAME: a bundled track from the assets folder, as a remote file;
 * - /stream: a live stream that plays a bundled track over and over while the listener stays;
 * - /7.html: the status line "current,status,peak,max,unique,bitrate,title", from its own state.
 * Settings (system properties): radio.port (8765), radio.assets (src/main/assets), radio.max (32),
 * radio.bitrate (64), radio.title, radio.track (audio/tone_a.wav).
 */
public class RadioServer {

    private final HttpServer server;
    private final File assets;
    private final int maxListeners;
    private final int bitrate;
    private final String title;
    private final String track;
    private int currentListeners = 0;
    private int peakListeners = 0;
    private final Set<String> listenerAddresses = new HashSet<String>();

    public RadioServer(int port, File assets, int maxListeners, int bitrate, String title, String track) throws IOException {
        this.assets = assets;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
        this.track = track;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/audio/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(assets, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(assets.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Plays the track round and round for as long as the listener stays, ten minutes at most.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        byte[] audio = Files.readAllBytes(new File(assets, track).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-name", title);
        long end = System.currentTimeMillis() + 600000;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String status;
        synchronized (this) {
            // The second field is always the constant 1, not read from any stream state, and the
            // unique count only grows, since addresses are added to the set but never removed.
            status = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + listenerAddresses.size() + "," + bitrate + "," + title;
        }
        byte[] body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        RadioServer server = new RadioServer(Integer.getInteger("radio.port", 8765),
                new File(System.getProperty("radio.assets", "src/main/assets")),
                Integer.getInteger("radio.max", 32), Integer.getInteger("radio.bitrate", 64),
                System.getProperty("radio.title", "Test tone radio"),
                System.getProperty("radio.track", "audio/tone_a.wav"));
        server.start();
        System.out.println("Radio server on http://127.0.0.1:" + server.getPort());
    }
}
