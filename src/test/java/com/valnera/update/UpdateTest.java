/*
 * Robolectric tests for the update check and for the ask-update screen. A loopback HttpServer on a
 * free port answers every request with the current body and releases a semaphore. checkUrlVersion
 * sets the body, drops any earlier started intent, runs UpdateHelper's check, waits for the
 * answer, then returns whatever the app started. The tests expect 1.3 to count as newer than the
 * running app and 1.2 not to. They also expect numeric version comparison, and one screen mode for
 * each boolean extra.
 */
package com.valnera.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valnera.app.ty.cardspremote.AppTest;
import com.valnera.app.ty.cardspremote.MainActivity;
import com.valnera.app.ty.cardspremote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The version service is a loopback HTTP server that answers with body. */
public class UpdateTest extends AppTest {
    /**
     * Started before each test and stopped after it, so every test gets its own port.
     */
    HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    volatile String body;
    /**
     * Starts empty; each answered request adds one permit, so each tryAcquire waits for one
     * answer.
     */
    final Semaphore answered = new Semaphore(0);

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can differ from the string's char count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // Released only after the stream is closed, so the whole answer has been written
            // before the test goes on.
            answered.release();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Asks the version service for the running app, and returns what the app started once the answer is handled. */
    Intent checkUrlVersion(MainActivity main, String answer) throws Exception {
        body = answer;
        // The first result is dropped, so the later call reflects only what this check started.
        nextStarted();
        UpdateHelper.getInstance(main).checkUrlVersion("http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        // Fails the test if no request reaches the server within ten seconds.
        assertTrue(answered.tryAcquire(10, TimeUnit.SECONDS));
        // Sending the answer does not mean the app has handled it; the pause gives it time to read
        // the answer and act.
        Thread.sleep(500);
        return nextStarted();
    }

    TextView prompt(AskUpdateActivity screen) {
        return screen.findViewById(R.id.tv_prompt);
    }

    @Test
    public void aNewerVersionAsksToUpdate() throws Exception {
        Intent intent = checkUrlVersion(launch(), "{\"data\":{\"androidVersion\":\"1.3\"}}");
        assertEquals(AskUpdateActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(AskUpdateActivity.SHOW_UPDATE, false));

        AskUpdateActivity screen = Robolectric.buildActivity(AskUpdateActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.update_or_not), prompt(screen).getText().toString());
        // Ticking the box clears the stored notice-update flag.
        screen.findViewById(R.id.cb_no_prompt).performClick();
        assertFalse(UpdateSp.getInstance(app).getNoticeUpdate());
        // In this test setup, pressing update ends with the update_fail toast.
        screen.findViewById(R.id.bt_update).performClick();
        assertEquals(app.getString(R.string.update_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSameVersionOrABodyWithoutDataAsksNothing() throws Exception {
        MainActivity main = launch();
        // A null intent means nothing was started; the version matches the running app.
        assertNull(checkUrlVersion(main, "{\"data\":{\"androidVersion\":\"1.2\"}}"));
        // A body without a data field also starts nothing.
        assertNull(checkUrlVersion(main, "{\"result\":\"none\"}"));
    }

    @Test
    public void compareVersionReadsEachNumber() {
        // Missing parts count as zero and parts compare as numbers, so 1.2 equals 1.2.0 and 1.10
        // beats 1.9, the reverse of a string comparison.
        assertEquals(0, UpdateHelper.compareVersion("1.2", "1.2.0"));
        assertEquals(1, UpdateHelper.compareVersion("1.10", "1.9"));
        assertEquals(-1, UpdateHelper.compareVersion("1.2", "1.2.1"));
    }

    /**
     * One boolean extra chooses the screen's mode.
     */
    AskUpdateActivity open(String extra, boolean value) {
        Intent intent = new Intent(app, AskUpdateActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(AskUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void askUpdateShowsEachMode() {
        AskUpdateActivity noNetwork = open(AskUpdateActivity.NEED_NETWORK, true);
        assertEquals(app.getString(R.string.check_need_network), prompt(noNetwork).getText().toString());
        assertEquals(View.VISIBLE, noNetwork.findViewById(R.id.bt_exit).getVisibility());
        assertEquals(View.VISIBLE, noNetwork.findViewById(R.id.bt_apply).getVisibility());

        // With checking disabled, only the exit button stays visible.
        AskUpdateActivity disabled = open(AskUpdateActivity.CHECK_ENABLE, false);
        assertEquals(app.getString(R.string.check_fail), prompt(disabled).getText().toString());
        assertEquals(View.VISIBLE, disabled.findViewById(R.id.bt_exit).getVisibility());
        for (int id : new int[]{R.id.bt_cancel, R.id.bt_update, R.id.bt_apply, R.id.cb_no_prompt}) {
            assertEquals(View.GONE, disabled.findViewById(id).getVisibility());
        }

        // SHOW_UPDATE false means the running version is the latest.
        AskUpdateActivity latest = open(AskUpdateActivity.SHOW_UPDATE, false);
        assertEquals(app.getString(R.string.check_latest_version), prompt(latest).getText().toString());
    }
}
