package com.wellaren.context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The application as Robolectric runs it in the tests (it picks up "Test" + the manifest's class): the
 * seeded feeds, forum and links name outside hosts, so every request to a host other than this machine
 * goes to a closed local port and fails at once; the stand-in servers on 127.0.0.1 are reached directly.
 */
public class TestApplicationContext extends ApplicationContext {
    @Override
    public void onCreate() {
        // Installed before super.onCreate, so requests made during startup already go through it.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                // A URI with no host, and this machine, go direct.
                if (host == null || host.equals("127.0.0.1") || host.equals("localhost"))
                    return Collections.singletonList(Proxy.NO_PROXY);
                // Any other host goes through an HTTP proxy on local port 9, so the connection is
                // refused at once instead of reaching the network.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        });
        super.onCreate();
    }
}
