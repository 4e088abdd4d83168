/*
 * Runs the update check against a local HttpServer. startServer binds a free loopback port that
 * answers /api/check-update with the status and body held in static fields. It also makes every
 * https URL open as http on that port. Each test sets the reply, launches MainActivity, waits for
 * the check's thread, then drains the main looper so the listener and any dialog have run. The
 * fields are volatile because the server's thread reads what the test thread writes.
 */
package com.pellarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.pellarix.ui.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The site's host resolves to this machine (see the hosts file); the https requests of the update
 * check go as plain http to the port of a small server here.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static HttpServer server;
    private static volatile int port;
    private static volatile int status;
    private static volatile String body;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/check-update", exchange -> {
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent as length -1, meaning no body at all; "Fixes" and the rest
            // send their byte count.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // A JVM takes this factory only once, hence @BeforeClass. Returning null for other
        // protocols keeps the default http handler, which the redirected URL below then uses.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Keeps host and path with query, swapping only the scheme and port.
                return new URL("http", url.getHost(), port, url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void pointAtServer() {
        // Read again before each test because the last test points port at a closed socket.
        port = server.getAddress().getPort();
    }

    /** Starts the app and waits until the reply has reached the listener. */
    private static MainActivity startWithReply(int replyStatus, String replyBody) throws Exception {
        // Written before launch so the server's thread sees them when the request arrives.
        status = replyStatus;
        body = replyBody;
        MainActivity main = StartTest.launchMain();
        // The thread is found by the name "version-check" and joined for at most 5 s. If it has
        // already ended it is not listed, and there is nothing to wait for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("version-check".equals(thread.getName())) {
                thread.join(5000);
            }
        }
        // Runs the listener and the dialog that the check's thread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void newerVersionShowsTheDialogWhoseButtonDownloads() throws Exception {
        // Code 2 is newer than the installed one; the next test shows code 1 raises no dialog, so
        // the installed code is 1.
        MainActivity main = startWithReply(200, "{\"versionCode\": 2, \"versionName\": \"2.0\", "
                + "\"url\": \"https://m.app.example/app.apk\", \"content\": \"Fixes\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        // The message joins the version name and the content from the reply.
        assertEquals("发现新版本：2.0\n更新日志：\nFixes", shadowOf(dialog).getMessage().toString());

        // Confirming the dialog queues exactly one download, for the reply's url.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://m.app.example/app.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void sameOrOlderVersionUnreadableReplyAndFailedRequestShowNothing() throws Exception {
        // In turn: an equal version, version 0, an empty body, a non-JSON body and a 500 reply.
        startWithReply(200, "{\"versionCode\": 1, \"versionName\": \"1.0\"}");
        startWithReply(200, "{\"versionCode\": 0}");
        startWithReply(200, "");
        startWithReply(200, "<html>not json</html>");
        startWithReply(500, "{\"versionCode\": 2}");
        // Opening and then closing a socket yields a port that nothing listens on, so the next
        // request cannot connect.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        startWithReply(200, "{\"versionCode\": 2}");
        // None of the six replies showed a dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
