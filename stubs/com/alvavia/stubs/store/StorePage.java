// Stand-in for the app's Play Store page that VersionChecker reads: plain HTTP at http://127.0.0.1:8080/store/apps/details
// (where pom.xml's setting com.alvavia.unifi.store.page points), showing the "Current Version" that the test sets.
package com.alvavia.stubs.store;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePage {
    private volatile String mCurrentVersion;
    private volatile int mReads;
    private HttpServer mServer;

    public StorePage(String currentVersion) {
        mCurrentVersion = currentVersion;
    }

    /** A new release on the store. **/
    public void setCurrentVersion(String currentVersion) {
        mCurrentVersion = currentVersion;
    }

    /** How many times the page was read. **/
    public int getReads() {
        return mReads;
    }

    public synchronized StorePage start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080), 0);
        mServer.createContext("/store/apps/details", exchange -> {
            // Always serves this fixed markup over plain HTTP, whereas the real store page is
            // served over HTTPS.
            byte[] page = ("<html><body><div><div>Current Version</div><span>" + mCurrentVersion
                    + "</span></div></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            mReads++;
        });
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }
}
