// Stand-in for the songs' real host: serves the files of stubs/content, an endless Shoutcast-style stream and its /7.html status page.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {

    static final int MAX_LISTENERS = 32;
    static final int DEFAULT_KBPS = 128;

    private final int port;
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile File current;

    public ContentServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        ContentServer cs = new ContentServer(port, folder);
        cs.start();
        System.out.println("ContentServer listening on http://localhost:" + cs.getPort()
                + "/ serving " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IOException e) {
                // client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public File getFolder() {
        return folder;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/stream")) {
            stream(ex);
        } else if (path.equals("/7.html")) {
            send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
        } else {
            serveFile(ex, path);
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.startsWith("/") ? path.substring(1) : path;
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".xml")) return "application/rss+xml";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- stream ----

    private List<File> streamFiles() {
        File[] files = new File(folder, "stream").listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        List<File> list = new ArrayList<>();
        if (files != null) {
            list.addAll(Arrays.asList(files));
            Collections.sort(list);
        }
        return list;
    }

    private void stream(HttpExchange ex) throws IOException {
        if (streamFiles().isEmpty()) {
            send(ex, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Unlike a Shoutcast server, this stub sends no icy- headers and never interleaves
        // metadata in the audio, even when a client asks with Icy-MetaData: 1; the title is only
        // given by /7.html.
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0); // chunked
        OutputStream out = ex.getResponseBody();
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        try {
            long due = System.nanoTime();
            while (true) {
                List<File> files = streamFiles();
                if (files.isEmpty()) {
                    return;
                }
                for (File f : files) {
                    current = f;
                    byte[] data = Files.readAllBytes(f.toPath());
                    int kbps = bitrate(f);
                    int bytesPerSecond = (kbps > 0 ? kbps : DEFAULT_KBPS) * 1000 / 8;
                    int chunk = Math.max(1, bytesPerSecond / 10);
                    for (int off = 0; off < data.length; off += chunk) {
                        int n = Math.min(chunk, data.length - off);
                        out.write(data, off, n);
                        out.flush();
                        due += n * 1000000000L / bytesPerSecond;
                        long wait = due - System.nanoTime();
                        if (wait > 0) {
                            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.decrementAndGet();
        }
    }

    // ---- status page ----

    String status() {
        List<File> files = streamFiles();
        File now = null;
        if (!files.isEmpty()) {
            now = listeners.get() > 0 && current != null ? current : files.get(0);
        }
        int kbps = now != null ? bitrate(now) : 0;
        String title = now != null ? title(now) : "";
        return "<html><body>" + listeners.get() + "," + (files.isEmpty() ? 0 : 1) + "," + peak.get() + ","
                + MAX_LISTENERS + "," + unique.size() + "," + kbps + "," + title + "</body></html>";
    }

    // ---- mp3 header reading ----

    private static final int[][] KBPS = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG1 layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG1 layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG1 layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG2/2.5 layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // MPEG2/2.5 layer II, III
    };

    /** Size of the ID3v2 tag at the start of b (0 if none), header and footer included. */
    static int id3Size(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return 0;
        int size = syncsafe(b, 6) + 10;
        if ((b[5] & 0x10) != 0) size += 10; // footer
        return size;
    }

    static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    /** Bitrate in kbps from the first MPEG audio frame header after the ID3v2 tag, 0 if none found. */
    static int bitrate(File f) {
        byte[] b = readHead(f, 4096);
        for (int i = id3Size(b); i + 3 < b.length; i++) {
            if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) continue;
            int version = (b[i + 1] >> 3) & 3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5
            int layer = (b[i + 1] >> 1) & 3;   // 3 = I, 2 = II, 1 = III
            int index = (b[i + 2] >> 4) & 15;
            int rate = (b[i + 2] >> 2) & 3;
            if (version == 1 || layer == 0 || index == 0 || index == 15 || rate == 3) continue;
            int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
            return KBPS[table][index];
        }
        return 0;
    }

    /** The ID3v2 TIT2 (v2.2: TT2) text, or the file name without .mp3. */
    static String title(File f) {
        String name = f.getName();
        String fallback = name.toLowerCase().endsWith(".mp3") ? name.substring(0, name.length() - 4) : name;
        byte[] b = readHead(f, 0);
        int end = Math.min(id3Size(b), b.length);
        if (end == 0) return fallback;
        int major = b[3];
        int pos = 10;
        if (major >= 3 && (b[5] & 0x40) != 0 && end >= 14) { // extended header
            pos += major == 4 ? syncsafe(b, 10) : 4 + ((b[10] & 0xff) << 24 | (b[11] & 0xff) << 16 | (b[12] & 0xff) << 8 | (b[13] & 0xff));
        }
        int headerLen = major == 2 ? 6 : 10;
        int idLen = major == 2 ? 3 : 4;
        while (pos + headerLen <= end && b[pos] != 0) {
            String id = new String(b, pos, idLen, StandardCharsets.ISO_8859_1);
            int size;
            if (major == 2) {
                size = (b[pos + 3] & 0xff) << 16 | (b[pos + 4] & 0xff) << 8 | (b[pos + 5] & 0xff);
            } else if (major == 4) {
                size = syncsafe(b, pos + 4);
            } else {
                size = (b[pos + 4] & 0xff) << 24 | (b[pos + 5] & 0xff) << 16 | (b[pos + 6] & 0xff) << 8 | (b[pos + 7] & 0xff);
            }
            int data = pos + headerLen;
            if (size <= 0 || data + size > end) break;
            if (id.equals("TIT2") || id.equals("TT2")) {
                String text = text(b, data, size).trim();
                return text.isEmpty() ? fallback : text;
            }
            pos = data + size;
        }
        return fallback;
    }

    /** An ID3v2 text frame body: an encoding byte, then the text. */
    static String text(byte[] b, int off, int len) {
        Charset cs;
        switch (b[off]) {
            case 1: cs = StandardCharsets.UTF_16; break;
            case 2: cs = StandardCharsets.UTF_16BE; break;
            case 3: cs = StandardCharsets.UTF_8; break;
            default: cs = StandardCharsets.ISO_8859_1;
        }
        String s = new String(b, off + 1, len - 1, cs);
        int nul = s.indexOf('\0');
        return nul >= 0 ? s.substring(0, nul) : s;
    }

    /** The ID3v2 tag (if any) plus up to extra more bytes from the start of f; empty on error. */
    static byte[] readHead(File f, int extra) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] header = new byte[10];
            int n = readFully(in, header, 0, 10);
            if (n < 10) return Arrays.copyOf(header, n);
            byte[] b = new byte[Math.max(10, id3Size(header)) + extra];
            System.arraycopy(header, 0, b, 0, 10);
            n = 10 + readFully(in, b, 10, b.length - 10);
            return n == b.length ? b : Arrays.copyOf(b, n);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }
}
