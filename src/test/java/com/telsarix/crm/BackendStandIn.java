/*
 * Runs a Python HTTP server as a child process once per test JVM and gives tests its base URL and
 * a JSON request helper. start looks up the port in a system property, and only when the property
 * is absent does launch pick a free port, spawn the server, wait for its first output line and
 * keep draining its output. Every start then posts a reset, and request builds its URL from the
 * same property, so request needs an earlier start in the same JVM.
 */
package com.telsarix.crm;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Runs the CRM backend stand-in (stubs/crm-backend/server.py) on a free loopback port, once per
 * test JVM. The port is kept in a system property, which all of Robolectric's class loaders share.
 */
final class BackendStandIn {

    /**
     * A static int field could exist once per class loader, while this JVM-wide property is set
     * once and read from every loader.
     */
    private static final String PORT_PROPERTY = "telsarix.standin.port";

    private BackendStandIn() {}

    /** The stand-in's base URL, its state reset to the seed data. */
    static synchronized String start() {
        // Within one loaded copy of this class, synchronized stops two callers from both finding
        // no port and launching two servers.
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            port = String.valueOf(launch());
            System.setProperty(PORT_PROPERTY, port);
        }
        // The reset runs on every call, not only after a launch, so data left by an earlier test
        // is cleared; its answer is ignored.
        request("POST", "/__control/reset", null);
        return "http://127.0.0.1:" + port;
    }

    private static int launch() {
        try {
            int port;
            // Binding port 0 makes the OS choose a free port; the socket is closed again so the
            // server can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // redirectErrorStream merges stderr into stdout, so one reader sees all output and an
            // early error message is the line checked below.
            Process process = new ProcessBuilder(
                "python3", new File("stubs/crm-backend/server.py").getAbsolutePath(),
                "--port", String.valueOf(port)
            ).redirectErrorStream(true).start();
            // The hook kills the server when the JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // readLine blocks until the server prints its first line, or returns null if the
            // process exits first; that line must contain the bound address or launch fails with
            // the text it got.
            String line = out.readLine();
            if (line == null || !line.contains("127.0.0.1:" + port)) {
                throw new IllegalStateException("stand-in did not start: " + line);
            }
            // If nothing read the pipe, its buffer could fill and block the server on later
            // writes; the daemon flag keeps this thread from holding the JVM open.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) { /* keep the pipe empty */ }
                } catch (Exception ignored) {}
            });
            drain.setDaemon(true);
            drain.start();
            return port;
        } catch (Exception e) {
            // Checked exceptions from socket, process and I/O calls are wrapped so start can stay
            // free of throws clauses.
            throw new IllegalStateException(e);
        }
    }

    /** A plain request to the stand-in; the JSON answer, with its HTTP status under "_status". */
    static JSONObject request(String method, String path, String jsonBody) {
        try {
            // The port is read from the property, so this works from any class loader once start
            // has run; before that the URL holds "null" as its port and the connection fails.
            URL url = new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (jsonBody != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for statuses 400 and up, so the error
            // stream is read there instead; it can be null when there is no body.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) in.transferTo(body);
            String text = body.toString(StandardCharsets.UTF_8.name()).trim();
            // A body that is empty or not a JSON object becomes an empty object, so callers can
            // always read _status; for example, a 204 with no body returns {"_status":204}.
            JSONObject answer = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            return answer.put("_status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
