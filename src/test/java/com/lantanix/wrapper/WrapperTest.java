/*
 * Tests the promo overlay under Robolectric against a local HTTP server that serves an in-memory
 * zip of the stub page. Each test starts MainActivity through start(). Tests that need the
 * download wait in loaded() until the WebView gets content. The tests then call WebViewClient
 * callbacks directly and check the shadowed WebView, the popup and the started intents.
 */
package com.lantanix.wrapper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.*;
import android.widget.PopupWindow;

import com.lantanix.md2.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
    HttpServer host;
    String page, url;
    Activity activity;
    PopupWindow popup;
    View layout;
    WebView wv;

    @Before
    public void serveStubPage() throws Exception {
        page = new String(Files.readAllBytes(Paths.get("stubs/wrapper/wrapper.htm")));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The directory entry comes first and the page goes under it, so extraction yields
        // wrapper/wrapper.htm.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("wrapper/"));
            out.putNextEntry(new ZipEntry("wrapper/wrapper.htm"));
            out.write(page.getBytes());
        }
        // Port 0 lets the OS pick a free port, which is read back below to build the URL.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/wrapper.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        host.start();
        url = "http://127.0.0.1:" + host.getAddress().getPort();
        // This is set before start(), and failedDownloadShowsBlankPage overrides it with a path
        // the server has no handler for.
        System.setProperty("wrapper.url", url + "/wrapper.zip");
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Idling runs the work that onCreate posted to the main looper, so the popup is up before
        // it is fetched.
        shadowOf(getMainLooper()).idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        layout = popup.getContentView();
        wv = layout.findViewById(R.id.iwebview);
    }

    ShadowWebView loaded() throws Exception {
        ShadowWebView web = shadowOf(wv);
        // Polls up to 400 times at 25 ms, about 10 seconds in all, and idles the looper on each
        // pass so the download's onPostExecute can deliver content.
        for (int i = 0; i < 400 && web.getLastLoadData() == null && web.getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // The page-finished callback is fired by hand, and the progress bar must be hidden after
        // it.
        web.getWebViewClient().onPageFinished(wv, "");
        assertEquals(View.GONE, layout.findViewById(R.id.progressBar).getVisibility());
        return web;
    }

    @Test
    public void startShowsOverlay() {
        start();
        assertTrue(popup.isShowing());
        assertEquals(0xFF000000, shadowOf(wv).getBackgroundColor());
        assertTrue(wv.getSettings().getJavaScriptEnabled() && wv.getSettings().getAllowFileAccess());
    }

    @Test
    public void playClosesOverlay() {
        start();
        layout.findViewById(R.id.iplay).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void promoPageShows() throws Exception {
        start();
        String cacheDir = activity.getCacheDir() + "/";
        ShadowWebView web = loaded();
        // The base URL points into the cache directory where the zip was extracted, so relative
        // links in the page resolve to the extracted files.
        assertEquals("file:///" + cacheDir + "wrapper/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(page, web.getLastLoadDataWithBaseURL().data);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:var element=document.getElementById('container')"));
        // Reading a missing file returns the string "null" instead of throwing.
        assertEquals("null", new Wrapper(activity, wv).readFromFile(cacheDir + "none.htm"));
    }

    @Test
    public void failedDownloadShowsBlankPage() throws Exception {
        // The server has no context for /none.zip, so it answers 404 and the download fails.
        System.setProperty("wrapper.url", url + "/none.zip");
        start();
        assertEquals("<html></html>", loaded().getLastLoadData().data);
    }

    @Test
    public void pageErrorShowsBlank() {
        start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host lookup", url);
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void marketLinksOpenStore() {
        start();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String market = "market://details?id=com.lantanix.md2";
        assertTrue(client.shouldOverrideUrlLoading(wv, market));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(market, intent.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(wv, url));
        // With activity checking on, an intent that no activity resolves fails to start, and the
        // client then declines the market link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(wv, market));
    }
}
