/*
 * Launches a local HTTP server as a child java process on first use and gives tests helpers to
 * reach it. url returns the base address, pointAppAtIt stores it in the app's configuration
 * preferences, admin posts form data, and requests reads what the server recorded for a path.
 * Every helper goes through url, so the first call of any of them starts the server, and call
 * performs the HTTP exchange, turning any failure into an unchecked exception.
 */
package com.calrelix.testsupport;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs stubs/server/MdmServer.java (the MDM server stand-in) once per JVM on a loopback port.
 * The port is kept in a system property, so every Robolectric sandbox class loader shares it.
 */
public final class StandInServer {

    /**
     * System properties belong to the JVM, not to a class loader, so the port survives across the
     * Robolectric sandboxes that reload this class.
     */
    private static final String PORT_PROPERTY = "calrelix.standin.port";

    private StandInServer() {
    }

    /** Starts the server if needed and returns its base URL. */
    public static String url() {
        // A string literal is interned JVM-wide, so this lock is shared across class loaders and
        // two sandboxes cannot both start a server.
        synchronized ("calrelix.standin.lock") {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) {
                port = start();
                System.setProperty(PORT_PROPERTY, port);
            }
            return "http://127.0.0.1:" + port;
        }
    }

    private static String start() {
        try {
            // Uses the java launcher of the running JVM, which can run a single source file
            // directly.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            File source = new File(System.getProperty("user.dir"), "stubs/server/MdmServer.java");
            // The port argument is 0; the actual port is read back from the server's output rather
            // than fixed here.
            final Process process = new ProcessBuilder(java, source.getPath(), "0",
                    "--parent", "123456,parent@example.com,Mom,1")
                    .redirectErrorStream(true).start();
            // Nothing else stops the child, so it is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // redirectErrorStream merges stderr into this stream, so startup errors arrive here as
            // ordinary lines.
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines before the listening line are skipped; the port is the trimmed text after
                // the prefix, e.g. a line ending in 41873 yields "41873".
                if (line.startsWith("MdmServer listening on ")) {
                    // The child may keep writing after startup; without a reader the pipe buffer
                    // could fill and block it, so this thread keeps consuming lines.
                    Thread drain = new Thread(() -> {
                        try {
                            while (reader.readLine() != null) {
                                // keep the pipe empty
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    // Daemon, so this thread never keeps the JVM alive.
                    drain.setDaemon(true);
                    drain.start();
                    return line.substring("MdmServer listening on ".length()).trim();
                }
            }
            // Reached when output ends before the listening line, meaning the child exited before
            // it was ready.
            throw new IllegalStateException("MdmServer did not start");
        } catch (Exception e) {
            // Wraps every failure, including the IllegalStateException above, so callers see one
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /** Points the current Robolectric application at the stand-in server. */
    public static void pointAppAtIt() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before the test's next step reads it.
        context.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("mdm_server_url", url()).commit();
    }

    /** Posts key/value pairs to an admin path (e.g. "/admin/unbind") and returns the body. */
    public static String admin(String path, String... keyValuePairs) {
        StringBuilder form = new StringBuilder();
        try {
            // Arguments are read as key, value, key, value; the i + 1 bound drops an odd trailing
            // key, e.g. three arguments send only the first pair.
            for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
                // Each key and value is form-encoded in UTF-8, and pairs are joined by & with none
                // before the first.
                form.append(form.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(keyValuePairs[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keyValuePairs[i + 1], "UTF-8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return call("POST", path, form.toString());
    }

    /** The requests recorded for a path, as JSON array text of {"path", "params"}, oldest first. */
    public static String requests(String path) {
        try {
            // The path is encoded because it travels as a query parameter.
            return call("GET", "/admin/requests?path=" + URLEncoder.encode(path, "UTF-8"), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String call(String method, String path, String form) {
        try {
            // Each call opens a new connection to the base URL, starting the server if this is the
            // first use.
            HttpURLConnection conn = (HttpURLConnection) new URL(url() + path).openConnection();
            conn.setRequestMethod(method);
            // A null form sends no body; GET calls pass null, POST calls always pass a form.
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for status 400 and above, so an error reply ends in the
            // RuntimeException below instead of returning a body.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Reads in 4096-byte chunks until read returns -1 at end of stream.
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
