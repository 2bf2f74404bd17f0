/*
 * Exercises the plugin's network helper against a real HTTP server on the loopback interface,
 * through the helper instance that the started host owns. setUp gives the server one
 * fixed-behaviour path per case, starts the host, and reads the helper out of the plugin singleton
 * by reflection. tearDown stops the server, so each test gets a fresh port. The tests check the
 * error codes the helper returns, the files it downloads into the activity's files folder, and its
 * connectivity check against Robolectric's connectivity manager.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.rentarex.idrecoplugin.example.HostActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest
{
    /**
     * Holds a byte above 0x7f, so the download only matches if it is copied byte for byte.
     */
    private static final byte[] FILE = {0, 1, 2, 3, (byte) 0xff};

    private HttpServer m_server;
    private String m_base;
    private HostActivity m_activity;
    private NetworkHelper m_network;
    /**
     * Written on a server pool thread and read on the test thread, hence volatile.
     */
    private volatile String m_seen;

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        // A length of -1 tells HttpServer that no body follows, as for the empty 404 reply;
        // otherwise the fixed length tells the client where the body ends.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back below to build m_base.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/text", exchange -> reply(exchange, 200, "first\nsecond\n".getBytes(StandardCharsets.UTF_8)));
        m_server.createContext("/echo", exchange -> {
            m_seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Id") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        m_server.createContext("/file", exchange -> reply(exchange, 200, FILE));
        m_server.createContext("/missing", exchange -> reply(exchange, 404, new byte[0]));
        m_server.createContext("/slow", exchange -> {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, "late".getBytes(StandardCharsets.UTF_8));
        });
        // A cached pool serves each exchange on its own thread, so a sleeping /slow or /cut
        // handler does not hold up other requests.
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();

        m_activity = Host.start();
        // The test uses the helper the plugin created, not a new one, taken from the singleton's
        // private field.
        m_network = ReflectionHelpers.getField(RecoPluginHelper.getRecoPluginHelper(), "m_networkHelper");
    }

    @After
    public void tearDown()
    {
        m_server.stop(0);
    }

    @Test
    public void requestsReachTheServer()
    {
        NetworkHelper.Response text = m_network.performRequest(m_base + "/text", "GET", null, null);
        assertEquals(0, text.getErrorCode());
        // The two lines come back joined with their line breaks dropped, so the reply is
        // "firstsecond".
        assertEquals("firstsecond", text.getServerReply());

        NetworkHelper.Response echo = m_network.performRequest(m_base + "/echo", "POST", Collections.singletonMap("X-Id", "42"), "name=anna".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok", echo.getServerReply());
        // The handler recorded the method, the X-Id header and the body, so all three were sent.
        assertEquals("POST 42 name=anna", m_seen);

        NetworkHelper.Response missing = m_network.performRequest(m_base + "/missing", "GET", null, null);
        // An HTTP error status comes back as the error code itself, with no reply text.
        assertEquals(404, missing.getErrorCode());
        assertNull(missing.getServerReply());
        // A malformed URL gives code 1, and an unknown method gives code 4.
        assertEquals(1, m_network.performRequest("not a url", "GET", null, null).getErrorCode());
        assertEquals(4, m_network.performRequest(m_base + "/text", "FETCH", null, null).getErrorCode());

        // A zero timeout is refused, while 200 ms is kept and applies to later requests; /slow
        // answers after 1000 ms, so it ends with code 3.
        assertFalse(m_network.setConnectionTimeOut(0));
        assertTrue(m_network.setConnectionTimeOut(200));
        assertEquals(3, m_network.performRequest(m_base + "/slow", "GET", null, null).getErrorCode());
    }

    @Test
    public void filesAreDownloaded() throws IOException
    {
        File target = new File(m_activity.getFilesDir(), "model.bin");
        // The download returns true, and the file holds exactly the served bytes.
        assertTrue(m_network.downloadFile(m_base + "/file", target.getPath()));
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));

        File missing = new File(m_activity.getFilesDir(), "missing.bin");
        // On a 404 the helper reports failure and leaves no file behind.
        assertFalse(m_network.downloadFile(m_base + "/missing", missing.getPath()));
        assertFalse(missing.exists());

        // the body stops half way until the read times out
        m_server.createContext("/cut", exchange -> {
            // Announces 10 bytes but sends only the 5 of FILE, then holds the connection for 1000
            // ms, well past the 200 ms timeout set below.
            exchange.sendResponseHeaders(200, 2 * FILE.length);
            exchange.getResponseBody().write(FILE);
            exchange.getResponseBody().flush();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        // This timeout also bounds the read, so the half-sent body fails the download instead of
        // hanging.
        m_network.setConnectionTimeOut(200);
        assertFalse(m_network.downloadFile(m_base + "/cut", target.getPath()));
    }

    @Test
    public void connectivityFollowsTheDevice()
    {
        // Robolectric starts with a connected active network; clearing it makes the helper report
        // no connection.
        assertTrue(m_network.isNetworkConnected());
        shadowOf((ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(m_network.isNetworkConnected());
    }
}
