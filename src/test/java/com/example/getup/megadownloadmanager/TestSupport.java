/*
 * Shared test helpers: a local web server whose answers each test sets through the bodies map, and
 * static helpers that fill MainActivity's form, press Download and run the main looper while a
 * download works on another thread.
 */
package com.example.getup.megadownloadmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A web server on 127.0.0.1 that serves the bodies put in it, 404 for other paths; and the screen's input. */
class TestSupport {
    /**
     * Maps a path to its body; the map is concurrent because server threads read it while the test
     * thread adds entries.
     */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Counts only requests that reach this catch-all context; a more specific context added by a
     * test answers its own paths, and those are not counted.
     */
    final AtomicInteger requests = new AtomicInteger();
    final HttpServer server;

    TestSupport() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A growing pool, so a handler that waits, as in the cancel test, does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            int code = body == null ? 404 : 200;
            if (body == null) {
                body = "Nothing is served here".getBytes();
            }
            // For sendResponseHeaders a length of 0 means a chunked body of unknown size and -1
            // means no body, so an empty body is sent as -1.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try {
                exchange.getResponseBody().write(body);
            } catch (IOException clientLeft) {
                // getFileSize reads the length alone and hangs up
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Types the link and name, picks the kind and the extension, and presses Download. */
    static void download(MainActivity activity, String link, String name, String kind, String ext) {
        ((EditText) activity.findViewById(R.id.linkHere)).setText(link);
        ((EditText) activity.findViewById(R.id.nameHere)).setText(name);
        Spinner kinds = activity.findViewById(R.id.file);
        // Selecting the kind first and idling lets its listener refill the extension spinner
        // before the extension is looked up.
        kinds.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.file)).indexOf(kind));
        idle();
        Spinner extensions = activity.findViewById(R.id.fileType);
        for (int i = 0; i < extensions.getCount(); i++) {
            if (extensions.getItemAtPosition(i).toString().equals(ext)) {
                extensions.setSelection(i);
            }
        }
        activity.findViewById(R.id.downlBtn).performClick();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Runs the main looper until done holds, for half a minute at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds of 20 ms make the half minute; each round advances the looper clock and also
        // really sleeps, so background threads get time.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lays the screen out and runs what that calls, such as a spinner's selection listener. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
