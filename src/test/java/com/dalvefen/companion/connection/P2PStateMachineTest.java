/*
 * Drives the data-channel state machine with app foreground and background events against glasses
 * paired through the app. It checks what the machine's connection LiveData reports and how many
 * GET_IP_SERVER_INFO requests the glasses received. Each test starts from a CONNECTED link and a
 * machine that was just created and started. The static singleton field is cleared before and
 * after each test, so no machine carries over between tests. The cases are a link loss, a repeated
 * foreground event, a server port whose accept queue is full, and a stopped server that leads to a
 * P2P group request.
 */
package com.dalvefen.companion.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.Phone.waitFor;

import app.device.connection.Glasses;

import com.dalvefen.companion.CompanionApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.DataChannelService;
import standin.StartApp;
import standin.ShadowP2pManager;

/** The data channel's state machine against the stand-in glasses, driven by the app's events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowP2pManager.class)
public class P2PStateMachineTest {

    /**
     * Raw event codes handed to sendWhenStarted; the tests refer to them only through these two
     * constants.
     */
    private static final int EVENT_APP_FOREGROUND = 7;
    private static final int EVENT_APP_BACKGROUND = 8;

    private final CompanionApp app = (CompanionApp) RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private DataChannelService channel;
    private P2PStateMachine machine;

    @Before
    public void linkGlasses() throws Exception {
        // Dropping any machine left from an earlier test in this process before createInstance
        // runs.
        ReflectionHelpers.setStaticField(P2PStateMachine.class, "instance", null);
        glasses = Glasses.start(app);
        // The temporary directory is the storage root the channel serves; channel is kept for its
        // server's port and its stop().
        channel = DataChannelService.install(glasses, Files.createTempDirectory("glasses").toFile());
        StartApp.pair(app, glasses);
        // Three seconds of main-looper time let pairing finish, and the assertion makes CONNECTED
        // a precondition for every test.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(CompanionApp.LinkState.CONNECTED, app.getLinkState().getValue());

        machine = P2PStateMachine.createInstance(app);
        machine.start();
        // A non-null value means the machine has published its first request; connected() and the
        // tests read that value.
        waitFor("started", () -> machine.getConnectionLiveData().getValue() != null);
    }

    /** Lets the machine's thread and the main looper settle. */
    private static void settle() throws InterruptedException {
        // Twenty rounds give about 2 s of main-looper time and at least 400 ms of real time, so
        // the machine's own thread has room to act on each message.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * False until a request is published, then the request's own connected flag.
     */
    private boolean connected() {
        IpConnection.Request request = machine.getConnectionLiveData().getValue();
        return request != null && request.isConnected();
    }

    @After
    public void forgetMachine() {
        // the machine is a process-wide singleton: the next test's app makes its own
        ReflectionHelpers.setStaticField(P2PStateMachine.class, "instance", null);
    }

    @Test
    public void linkLossKeepsTheChannelDownOnReturn() throws Exception {
        machine.sendWhenStarted(EVENT_APP_FOREGROUND);
        waitFor("channel up", this::connected);
        IpConnection.Request request = machine.getConnectionLiveData().getValue();
        // The channel is reached on loopback at the port of the server that
        // DataChannelService.install started.
        assertEquals("127.0.0.1", request.getAddress());
        assertEquals(channel.server().port(), request.getPort());

        // the link drops; the app goes to the background and comes back
        glasses.stop();
        // After the link drops, the app's state falls back to LINKED rather than CONNECTED; the
        // background event is sent only after that.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(CompanionApp.LinkState.LINKED, app.getLinkState().getValue());
        machine.sendWhenStarted(EVENT_APP_BACKGROUND);
        waitFor("channel down", () -> !connected());
        machine.sendWhenStarted(EVENT_APP_FOREGROUND);
        // The check here is that nothing happens, so there is no condition to wait on; settle just
        // gives the machine time.
        settle();

        assertFalse(connected());
        // One request in total: the first foreground event asked, and the return after the link
        // loss did not ask again.
        assertEquals(1, glasses.received(DataChannelService.GET_IP_SERVER_INFO).size());
    }

    @Test
    public void channelUpStaysUpWhenTheAppComesToTheForegroundAgain() throws Exception {
        machine.sendWhenStarted(EVENT_APP_FOREGROUND);
        waitFor("channel up", this::connected);

        // A second foreground event while the channel is already up.
        machine.sendWhenStarted(EVENT_APP_FOREGROUND);
        settle();
        assertTrue(connected());
        // Still one request, so the repeated foreground event did not ask the glasses for the
        // server again.
        assertEquals(1, glasses.received(DataChannelService.GET_IP_SERVER_INFO).size());
    }

    @Test
    public void slowReachabilityCheckAsksForTheServerOnce() throws Exception {
        // the glasses' server is busy: a listener on its port with a full queue of connections,
        // so a connect waits
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", channel.server().port());
        // Once the server is stopped, its port can be taken by a listener that never accepts.
        channel.server().stop();
        List<Socket> queued = new ArrayList<>();
        try (ServerSocket busy = new ServerSocket()) {
            // the stopped server's listener closes once its accepting thread wakes
            waitFor("the port free", () -> {
                try {
                    // Backlog 1, so only a few connects complete before the queue is full; a
                    // failed bind returns false and waitFor tries again.
                    busy.bind(address, 1);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // Opens connections until one times out after 200 ms, which marks the queue as full.
            // Every socket, including the one that timed out, is added to queued so that finally
            // closes it.
            for (boolean full = false; !full; ) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(address, 200);
                } catch (SocketTimeoutException e) {
                    full = true;
                }
            }
            machine.sendWhenStarted(EVENT_APP_FOREGROUND);
            waitFor("server info asked", () -> glasses.received(DataChannelService.GET_IP_SERVER_INFO).size() == 1);
            // Waiting once more after the first request shows that a connect still pending does
            // not lead to a second ask.
            settle();
            assertEquals(1, glasses.received(DataChannelService.GET_IP_SERVER_INFO).size());
        } finally {
            // Closing the queued client sockets as well; the busy listener itself is closed by
            // try-with-resources.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void failedReachabilityCheckTurnsToWifiDirect() throws Exception {
        // With the server stopped, nothing listens on the channel's port, so the reachability
        // connect fails.
        channel.server().stop();
        machine.sendWhenStarted(EVENT_APP_FOREGROUND);
        waitFor("server info asked", () -> glasses.received(DataChannelService.GET_IP_SERVER_INFO).size() == 1);

        // the server does not answer on its port: the machine turns to Wi-Fi Direct and asks the
        // glasses for their P2P group, and the channel stays down
        waitFor("P2P group asked", () -> !glasses.received("com.dalvefen.connectivity.START_P2P_GROUP").isEmpty());
        // The P2P group request is sent while the data channel is still not connected.
        assertFalse(connected());
    }
}
