/*
 * Tests fetching a proxy from MainActivity under Robolectric. Each fetch serves a proxy list from
 * a MockWebServer whose URL is committed to "proxyUrl", clicks the fetch button, waits on the
 * activity's mRetrieveTask and idles the main looper, and only then checks preferences, views and
 * the latest toast. The candidates in a list point only at loopback servers: tunnel answers a
 * CONNECT and then serves a page over TLS, and refusedPort gives a port with no listener. Before
 * each test trustInbox makes JSSE trust the tunnel's certificate, and clear removes that trust and
 * shuts the list server down.
 */
package com.jalratec.proxymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Fetching a proxy: the list from a local server, candidates checked through local proxies. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Built once per test instance for the host name the tunnel claims to be. trustInbox trusts
     * it, and tunnel serves TLS with it, so the handshake inside a tunnel succeeds only for that
     * host name.
     */
    private final HeldCertificate inbox = new HeldCertificate.Builder().addSubjectAlternativeName("www.inbox.com").build();
    /**
     * start replaces this server on every fetch, and clear shuts down whichever instance is
     * current at the end of the test.
     */
    private MockWebServer list = new MockWebServer();

    @Before
    public void trustInbox() throws Exception {
        // load(null, null) creates an empty keystore, which must happen before
        // setCertificateEntry. The store holds only the tunnel certificate.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("inbox", inbox.certificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        // The three javax.net.ssl properties point the default JSSE trust configuration at this
        // file. The password must match the one the store was saved with.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void clear() throws Exception {
        // The properties are JVM-wide, so they are cleared after each test to keep them out of
        // other tests.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        list.shutdown();
    }

    /** A proxy that tunnels CONNECT to www.inbox.com and serves the given page there. */
    private MockWebServer tunnel(String page) throws Exception {
        MockWebServer proxy = new MockWebServer();
        // With tunnelProxy true, MockWebServer reads plain HTTP first. The first response's
        // UPGRADE_TO_SSL_AT_END answers the CONNECT and then switches the socket to TLS, and the
        // second response carries the page.
        proxy.useHttps(new HandshakeCertificates.Builder().heldCertificate(inbox).build().sslSocketFactory(), true);
        proxy.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        proxy.enqueue(new MockResponse().setBody(page));
        proxy.start();
        return proxy;
    }

    /**
     * The port was bound and then released, so a connection to it is refused unless something
     * binds it again in between.
     */
    private int refusedPort() throws Exception {
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        return closed.getPort();
    }

    /**
     * One JSON object per line, with the port written as a string and the host always loopback.
     */
    private static String line(String country, int port) {
        return "{\"country\":\"" + country + "\",\"host\":\"127.0.0.1\",\"port\":\"" + port + "\"}\n";
    }

    /** Serves one list a fetch and starts the first fetch. */
    private MainActivity start(String... bodies) throws Exception {
        // Responses are served one per request in order: the first fetch gets bodies[0], and a
        // second click gets bodies[1].
        list.shutdown();
        list = new MockWebServer();
        for (String body : bodies) {
            list.enqueue(new MockResponse().setBody(body));
        }
        list.start();
        // Committed before the activity is built and clicked, so the fetch reads this server's
        // URL.
        prefs.edit().putString("proxyUrl", list.url("/proxy.list").toString()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fetch_proxy).performClick();
        return activity;
    }

    private MainActivity fetch(String body) throws Exception {
        MainActivity activity = start(body);
        // Waits at most 60 s for the background fetch. The idle then runs work posted to the main
        // thread before the assertions.
        activity.mRetrieveTask.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void fetchSavesTheFirstUsProxyThatPasses() throws Exception {
        // Auth on and socks5 are stored first so the test can show that a successful fetch resets
        // them to "http" and off.
        prefs.edit().putBoolean("isAuth", true).putString("proxyType", "socks5").commit();
        MockWebServer good = tunnel("Your Email Provider");
        // The CN entry is skipped even though its proxy works, and the first US entry is refused.
        // The third entry, "us" in lower case, passes, so the saved port is good's port.
        MainActivity activity = fetch(line("CN", good.getPort()) + line("US", refusedPort()) + line("us", good.getPort()));
        good.shutdown();

        // The check's CONNECT line reads "CONNECT host:443 HTTP/1.1", and split(" ")[1] picks out
        // its target.
        assertEquals("www.inbox.com:443", good.takeRequest().getRequestLine().split(" ")[1]);
        assertEquals("127.0.0.1", prefs.getString("host", ""));
        assertEquals(String.valueOf(good.getPort()), prefs.getString("port", ""));
        assertEquals("http", prefs.getString("proxyType", ""));
        assertFalse(prefs.getBoolean("isAuth", true));
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.host_hint)).getText().toString());
        assertEquals("HTTP", ((TextView) activity.findViewById(R.id.proxy_type_hint)).getText().toString());
        assertEquals(activity.getString(R.string.pickup_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchFailsWithoutAPassingUsProxy() throws Exception {
        // Values stored in advance, so each failed fetch can be shown to leave them unchanged.
        prefs.edit().putString("host", "203.0.113.22").putString("port", "8080").commit();
        MockWebServer wrongPage = tunnel("Not found");
        // The lists are: only a non-US entry; a refused US entry followed by a US entry serving
        // the wrong page; and a wrong-page US entry followed by a line that is not JSON.
        String[] lists = {
                line("CN", wrongPage.getPort()),
                line("US", refusedPort()) + line("US", wrongPage.getPort()),
                line("US", wrongPage.getPort()) + "not json\n",
        };
        for (String body : lists) {
            ShadowToast.reset();
            MainActivity activity = fetch(body);
            // The list body is the assertion message, so a failure shows which list caused it.
            assertEquals(body, activity.getString(R.string.pickup_fail), ShadowToast.getTextOfLatestToast());
            assertEquals("203.0.113.22", prefs.getString("host", ""));
            assertEquals("8080", prefs.getString("port", ""));
        }
        wrongPage.shutdown();
    }

    @Test
    public void fetchAgainStopsTheSearchBeforeTheNextCandidate() throws Exception {
        // Port 0 picks any free port. The socket accepts connections but never answers, so a
        // candidate check hangs until its socket is closed.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String candidate = line("US", proxy.getLocalPort());
            MainActivity activity = start(candidate + candidate, "");
            // accept blocks until the first check connects, so the second click below happens
            // while that check is in progress.
            Socket first = proxy.accept();
            activity.findViewById(R.id.fetch_proxy).performClick();
            // Closing the connection ends the first check with a failure, and the test expects no
            // check of the second candidate to follow.
            first.close();
            activity.mRetrieveTask.get(60, TimeUnit.SECONDS);

            // If no connection arrives within 500 ms, the second candidate was never tried.
            proxy.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, proxy::accept);
        }
    }
}
