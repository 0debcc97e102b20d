/*
 * Drives AlButton through a fake host and checks what its label shows as the polled server's
 * answers change. Each test sets the parameters and the reply, then calls startApplet, which wires
 * a stub over the params map and starts the applet; waitFor then watches the label or the recorded
 * request bodies until a deadline. The server's handler thread writes bodies and reads answer
 * while the test thread does the reverse, which is why the list is copy-on-write and the field
 * volatile. stopAll expects every test to have started an applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the host's part: an AppletStub with the parameters, and an alarm server on localhost
 * port 80 that records each POST body and answers the line the test sets.
 */
public class AlButtonTest {

    /**
     * Default reply; with it the tests expect the LABEL_OFF text and colors.
     */
    static final String ZEROS = "00000000000";
    static final String NOALM = "#d0d0d0";
    static final String LABEL_OFF = "Device 1001 OK";
    static final String COL_LABEL_OFF = "#006000";
    static final String LABEL_ON = "ALARM 1001";
    static final String COL_LABEL_ON = "#e00000";

    final Map<String, String> params = new HashMap<>();
    final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Read by the handler at each request, so a test can change the reply while the applet runs,
     * as the blinking test does to clear the alarm.
     */
    volatile String answer = ZEROS;
    HttpServer server;
    AlButton button;

    @Before
    public void startServer() throws Exception {
        params.put("UID", "1001");
        params.put("COL_NOALM", NOALM);
        params.put("LABEL_OFF", LABEL_OFF);
        params.put("COL_LABEL_OFF", COL_LABEL_OFF);
        params.put("LABEL_ON", LABEL_ON);
        params.put("COL_LABEL_ON", COL_LABEL_ON);
        server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        server.createContext("/cgi-bin/devalarm.cgi", exchange -> {
            // The body is stored before the reply is sent, so a waitFor on bodies sees each
            // request once it has been recorded.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopAll() {
        // Stops the applet's polling before the server closes.
        button.stop();
        server.stop(0);
    }

    /** Creates and starts the applet as the host does, stopping any earlier one. */
    void startApplet() {
        if (button != null) {
            button.stop();
        }
        // Cleared so the request count for each applet starts at zero, which the TIMEOUT test
        // relies on when it restarts with a new value.
        bodies.clear();
        button = new AlButton();
        button.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return getCodeBase(); }
            public URL getCodeBase() {
                try {
                    return new URL("http://localhost/");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        button.start();
    }

    /**
     * Checks the condition every 20 ms and returns false only after the deadline passes with it
     * still false, so an assertFalse on it waits the full time, e.g. 2500 ms with no further
     * request.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * True only when both text and foreground match; the background is not checked here.
     */
    boolean shows(String text, String foreground) {
        return text.equals(button.mylab.getText())
            && Color.decode(foreground).equals(button.mylab.getForeground());
    }

    @Test
    public void noAlarmShowsLabelOff() throws Exception {
        startApplet();
        assertTrue(waitFor(() -> shows(LABEL_OFF, COL_LABEL_OFF), 3000));
        assertEquals(Color.decode(NOALM), button.mylab.getBackground());
        assertEquals(Color.decode(NOALM), button.getBackground());
        assertEquals("UID=1001", bodies.get(0).trim());
    }

    @Test
    public void alarmBlinksLabelOnUntilCleared() throws Exception {
        answer = "00000000100";
        startApplet();
        assertTrue(waitFor(() -> shows(LABEL_ON, COL_LABEL_ON), 3000));
        // Blinking shows as the foreground switching from COL_LABEL_ON to the COL_NOALM color
        // while the text stays LABEL_ON.
        assertTrue(waitFor(() -> shows(LABEL_ON, NOALM), 3000));
        answer = ZEROS;
        assertTrue(waitFor(() -> shows(LABEL_OFF, COL_LABEL_OFF), 3000));
    }

    @Test
    public void timeoutIsTakenOnlyWithinRange() throws Exception {
        // With 60000 only the first request arrives within 2.5 s; with 180000 a second one must
        // arrive within 2.5 s, so that value is not used as the interval.
        params.put("TIMEOUT", "60000");
        startApplet();
        assertTrue(waitFor(() -> bodies.size() == 1, 3000));
        assertFalse(waitFor(() -> bodies.size() > 1, 2500));

        params.put("TIMEOUT", "180000");
        startApplet();
        assertTrue(waitFor(() -> bodies.size() > 1, 2500));
    }

    @Test
    public void stopEndsPollingAndStartResumesIt() throws Exception {
        startApplet();
        assertTrue(waitFor(() -> bodies.size() == 1, 3000));
        button.stop();
        int requests = bodies.size();
        assertFalse(waitFor(() -> bodies.size() > requests, 2500));
        button.start();
        assertTrue(waitFor(() -> bodies.size() > requests, 3000));
        assertTrue(waitFor(() -> shows(LABEL_OFF, COL_LABEL_OFF), 3000));
        // Restarting must not add a second label to the applet.
        assertEquals(1, button.getComponentCount());
    }

    @Test
    public void blankAnswerIsAlarmAndUnreachableServerKeepsState() throws Exception {
        answer = "";
        startApplet();
        assertTrue(waitFor(() -> LABEL_ON.equals(button.mylab.getText()), 3000));
        // With the server gone, a direct updateData call must leave alarm_state at 1 and keep the
        // alarm label.
        server.stop(0);
        button.updateData();
        assertEquals(1, button.alarm_state);
        assertEquals(LABEL_ON, button.mylab.getText());
    }
}
