/*
 * Tests ShoutcastInfo.parse on a status-page body, and ShoutcastInfoTask against a local HTTP
 * server whose answer changes between lookups. lookUp runs one task and records what its listener
 * heard as text, for example "url -3, empty" when an error comes before the empty info.
 * Screens.awaitTasks makes each lookup finish before the next server change.
 */
package com.evsania.kayaahmet.sarkilar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTest {
    private int status;
    private String page;

    @Test
    public void theStatusPageIsReadFieldByField() {
        // Six numbers come first; everything after the sixth comma is the title, commas and all.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,32,5,128,Song, with a comma</body></html>");
        assertArrayEquals(new int[]{3, 1, 7, 32, 5, 128}, new int[]{info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Song, with a comma", info.getSongTitle());
        // A body with no seventh field gives an empty title.
        assertEquals("", ShoutcastInfo.parse("0,0,0,32,0,0").getSongTitle());
    }

    @Test
    public void aFailedLookupReportsItsCodeThenTheEmptyInfo() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build the stream
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html is served with the test's page and status, so a lookup that works shows
            // the task asked for that path on the stream's host.
            boolean statusPage = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (statusPage ? page : "not found").getBytes(StandardCharsets.UTF_8);
            // status and page are read when each request arrives, so changing them between lookups
            // changes the next answer.
            exchange.sendResponseHeaders(statusPage ? status : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/radio/stream";
        status = 200;
        page = "<html><body>1,1,2,32,1,64,Live</body></html>";
        assertEquals("Live", lookUp(stream));
        page = "<html><body>No stream here</body></html>";
        // A page with no comma fields is reported as -3, and then the listener still gets the
        // empty info.
        assertEquals(stream + " -3, empty", lookUp(stream));
        status = 503;
        assertEquals(stream + " 503, empty", lookUp(stream));
        server.stop(0);
        // With the server stopped the connection fails, which is reported as -1.
        assertEquals(stream + " -1, empty", lookUp(stream));
    }

    /** What a screen's listener hears from a lookup of the stream's status. */
    private static String lookUp(String stream) throws InterruptedException {
        final StringBuilder heard = new StringBuilder();
        new ShoutcastInfoTask(new ShoutcastInfoTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                // An identity check, since the task's failure result is compared against the
                // shared empty() instance.
                heard.append(info == ShoutcastInfo.empty() ? "empty" : info.getSongTitle());
            }

            @Override
            public void onError(String url, int statusCode) {
                heard.append(url).append(' ').append(statusCode).append(", ");
            }
        }).execute(stream);
        Screens.awaitTasks();
        return heard.toString();
    }
}
