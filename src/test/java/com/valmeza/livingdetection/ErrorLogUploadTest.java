/*
 * Checks that verifyInit uploads the log only when uploadLogOnError is true. Before each test, a
 * loopback server socket stands in as an HTTP proxy, and the default ProxySelector is swapped for
 * one that sends only hosts containing "log-upload" to it. The socket records the first request
 * line of each connection and closes it without replying. After each test, the earlier selector is
 * put back and the socket is closed, which also ends the accept thread.
 */
package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeza.livingdetection.util.AppExecutors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * uploadLogOnError. The log endpoint is reached through a proxy on this machine that only
 * records which host the upload asked for.
 */
public class ErrorLogUploadTest extends HostTestBase {
    private final List<String> proxied = new CopyOnWriteArrayList<>();
    private ServerSocket proxy;
    private ProxySelector systemSelector;

    @Before
    public void startProxy() throws IOException {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the socket
        // local to this machine.
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Once stopProxy closes the socket, accept throws, the exception is dropped, and the
            // loop condition then ends the thread.
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    // Only the first line is read; for an HTTPS upload through an HTTP proxy this
                    // is a line such as CONNECT host:443.
                    proxied.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine());
                } catch (IOException ignored) {
                }
            }
        });
        // The thread is a daemon so a blocked accept never keeps the JVM alive.
        accept.setDaemon(true);
        accept.start();
        systemSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getHost().contains("log-upload")
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void stopProxy() throws IOException {
        ProxySelector.setDefault(systemSelector);
        proxy.close();
    }

    @Test
    public void errorsUploadTheLogOnlyWhenAsked() throws Exception {
        module.verifyInit(json("{\"livingType\":20,\"uploadLogOnError\":false}"));
        // The test waits for an empty task on the network executor so that an upload queued there
        // has had time to run before the count is checked.
        AppExecutors.getInstance().networkIO().submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertEquals(0, proxied.size());

        module.verifyInit(json("{\"livingType\":20,\"uploadLogOnError\":true}"));
        // The test polls for up to 10 seconds, every 20 ms, because the upload runs on another
        // thread.
        long end = System.currentTimeMillis() + 10000;
        while (proxied.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The failure message prints every recorded line, so a different host or method shows up
        // directly.
        assertTrue(proxied.toString(), proxied.get(0).startsWith("CONNECT log-upload.example:443"));
    }
}
