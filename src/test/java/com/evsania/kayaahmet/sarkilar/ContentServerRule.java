package com.evsania.kayaahmet.sarkilar;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import contentserver.ContentServer;

/**
 * Runs the content server at localhost:8765, the address the playlists name, on a copy of
 * stubs/content that a test may change. A port still held by another run is waited for; while the
 * server is stopped the port stays taken without a listener, so connections are refused.
 */
class ContentServerRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    private Socket held;

    @Override
    protected void before() throws Throwable {
        folder.create();
        copy(new File("stubs/content"), folder.getRoot());
        start();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
        release();
        folder.delete();
    }

    /** The folder that the server serves. */
    File content() {
        return folder.getRoot();
    }

    void start() throws IOException, InterruptedException {
        release();
        for (int attempt = 0; ; attempt++) {
            server = new ContentServer(8765, folder.getRoot());
            try {
                server.start();
                return;
            } catch (BindException e) {
                waitForPort(attempt, e);
            }
        }
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
            for (int attempt = 0; held == null; attempt++) {
                try {
                    held = new Socket();
                    held.setReuseAddress(true);
                    held.bind(new InetSocketAddress(8765));
                } catch (IOException e) {
                    held = null;
                    waitForPort(attempt, e);
                }
            }
        }
    }

    private void release() {
        if (held != null) {
            try {
                held.close();
            } catch (IOException ignored) {
                // The port is free either way.
            }
            held = null;
        }
    }

    private static void waitForPort(int attempt, IOException e) {
        if (attempt == 600) {
            throw new AssertionError("Port 8765 stays taken", e);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
    }

    private static void copy(File from, File to) throws IOException {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdir();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
