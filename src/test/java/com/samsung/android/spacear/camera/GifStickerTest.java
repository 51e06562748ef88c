/*
 * Exercises the canvas's GIF tool against a local HttpServer whose base URL reaches the app
 * through the spacear.gif.server system property. The main test serves JSON of two shapes plus the
 * same tiny GIF for every .gif path, and records each request URI. It accepts the privacy policy,
 * then waits until trending and searched GIFs are listed and cached under files/gifs, and places
 * one. The other two tests leave the server unreachable or have it answer 500, and expect the
 * network error dialog. tearDown stops the canvas and any server and puts the property back to a
 * fixed address, so a test that starts no server cannot reach one left running by another.
 */
package com.samsung.android.spacear.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.spacear.R;
import com.samsung.android.spacear.camera.interfaces.CameraContext;
import com.samsung.android.spacear.common.SharedPreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GifStickerTest {
    /** A 1x1 GIF89a. */
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    /**
     * Null in the test that starts no server, which is why tearDown checks before stopping.
     */
    private HttpServer server;
    /**
     * Filled on the server's handler thread and read by the test thread inside idleUntil, hence a
     * copy-on-write list; entries are path plus query.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        CanvasScreen.close();
        if (server != null) server.stop(0);
        // The unreachable test starts no server and relies on this value still being in place.
        System.setProperty("spacear.gif.server", "http://127.0.0.1:9");
    }

    /** Stand-in for the two GIF services on this machine: search/trending results and the GIF files. */
    private void startGifServers() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back to build the base URL
        // that the JSON bodies point at.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A single context at / serves every path, and the body is chosen by path. The .gif check
        // comes first so that the media URLs inside both bodies get the GIF bytes.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(exchange.getRequestURI().toString());
            byte[] body;
            if (path.endsWith(".gif")) {
                body = GIF;
            } else if (path.startsWith("/v1/stickers/")) {
                body = ("{\"data\":[{\"id\":\"g1\",\"title\":\"cat\",\"images\":{\"fixed_height\":{\"url\":\""
                        + base + "/media/g1.gif\"}}}],\"meta\":{\"response_id\":\"r1\"}}").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/v1/")) {
                body = ("{\"results\":[{\"id\":\"t1\",\"title\":\"cat\",\"media\":[{\"gif_transparent\":{\"url\":\""
                        + base + "/media/t1.gif\"}}]}]}").getBytes(StandardCharsets.UTF_8);
            } else {
                // Unknown paths get an empty 200.
                body = new byte[0];
            }
            // For HttpServer a length of -1 means no body while 0 would mean chunked encoding, so
            // empty bodies must pass -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before open() so the canvas starts with the live base URL.
        System.setProperty("spacear.gif.server", base);
    }

    @Test
    public void unreachableGifServersShowTheNetworkError() throws Exception {
        // The policy was accepted before; no GIF server answers (the setting points at a closed port)
        SharedPreferencesHelper.savePreferences(ApplicationProvider.getApplicationContext(), "gif_privacy_policy_settings", 1);
        SpaceArActivity activity = CanvasScreen.open();
        // Tool setting 7 is the one that leads to the GIF policy dialog and drawer in the search
        // test.
        CanvasScreen.pickTool(activity, 7);
        assertTrue(CanvasScreen.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(CameraContext.DialogId.GIF_NETWORK_ERROR_DLG.ordinal())) != null));
    }

    @Test
    public void searchedGifIsPlacedAfterThePrivacyPolicyIsAccepted() throws Exception {
        // Started before open() so the property already holds the server's URL when the canvas
        // starts.
        startGifServers();
        SpaceArActivity activity = CanvasScreen.open();
        CanvasScreen.pickTool(activity, 7);
        // First use: the privacy policy gates the GIF services
        assertEquals(0, activity.getCameraSettings().getGifPrivacyPolicySetting());
        CanvasScreen.answerDialog(activity, CameraContext.DialogId.GIF_PRIVACY_POLICY_SETTING_DLG, CanvasScreen.POSITIVE);
        assertEquals(1, activity.getCameraSettings().getGifPrivacyPolicySetting());
        View drawer = activity.findViewById(R.id.gif_drawer_layout);
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // The trending GIFs show, then the user searches
        RecyclerView grid = drawer.findViewById(R.id.gif_recycler_view);
        // Trending answers first; two cells are expected before the query is sent. The search wait
        // below checks the grid's visibility too, since the progress bar hides the grid until
        // results refresh it.
        assertTrue(CanvasScreen.idleUntil(() -> grid.getChildCount() == 2));
        ((SearchView) drawer.findViewById(R.id.search_view)).setQuery("cat", true);
        // the progress bar hides the grid until the search results refresh it
        assertTrue(CanvasScreen.idleUntil(() -> asked.stream().anyMatch(u -> u.startsWith("/v1/stickers/search?q=cat"))
                && grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2 && new File(activity.getFilesDir(), "gifs/g1.gif").exists()
                && new File(activity.getFilesDir(), "gifs/t1.gif").exists()));

        // Counted before the tap for the single list 14, so only a rise by one matters.
        int before = activity.getEngine().getARProcessor().getSceneObjectCount(Collections.singletonList(14));
        Canvas.tap(grid.getChildAt(0), 5, 5);
        assertTrue(CanvasScreen.idleUntil(() -> before + 1 == activity.getEngine().getARProcessor()
                .getSceneObjectCount(Collections.singletonList(14))));
        assertTrue(drawer.findViewById(R.id.gif_drawer_placing_button).isEnabled());

        // Done on the first GIF: the tips on moving placed objects follow
        drawer.findViewById(R.id.gif_drawer_placing_button).performClick();
        // The tips are awaited by moving the main looper's clock ahead 3 s rather than waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup_guide_pagination_layout).getVisibility());
    }

    /** Both GIF services answer with a server error: the network error shows, not an empty list. */
    @Test
    public void failingGifServersShowTheNetworkError() throws Exception {
        // Every path answers 500 with no body, so the trending and search requests both fail.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // This test sets the property itself; tearDown resets it after.
        System.setProperty("spacear.gif.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // The policy is accepted up front so the failing requests, not the policy dialog, decide
        // what shows.
        SharedPreferencesHelper.savePreferences(ApplicationProvider.getApplicationContext(), "gif_privacy_policy_settings", 1);
        SpaceArActivity activity = CanvasScreen.open();
        CanvasScreen.pickTool(activity, 7);
        assertTrue(CanvasScreen.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(CameraContext.DialogId.GIF_NETWORK_ERROR_DLG.ordinal())) != null));
    }
}
