/*
 * Follows the skirmish quit into phone entry, dials a number, sends it and checks the records
 * table GameCanvas fills. A loopback ScoreServer is started once for the class on a free port, and
 * its address is published through the score.host system property. Tests that need another server
 * overwrite the property and restore it in finally, so later tests still reach the shared one.
 * Records arrive in recordNames as alternating phone and score strings, and GameCanvas.connected
 * is true while a send is under way.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 14: the phone number, the upload through ScoreReporter to the score server and the records table. */
public class ScoreUploadTest extends GameHarness {
    static HttpServer server;

    @BeforeClass
    public static void startScoreServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address.
        server = ScoreServer.start(0);
        System.setProperty("score.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopScoreServer() {
        server.stop(0);
        System.clearProperty("score.host");
    }

    /** A skirmish with the given kills, quit through the in-game menu: Да leads to the phone screen. */
    static void quitSkirmishWith(int kills) {
        startMap(0, 0);
        // Setting kills directly fixes the score that will be sent without playing a wave.
        EnemyWaveManager.kills = kills;
        press(GameCanvas.KEY_SOFT_LEFT);
        while (GameCanvas.menuIndex != 3)
            press(GameCanvas.KEY_DOWN);
        press(GameCanvas.KEY_FIRE);
        press(GameCanvas.KEY_SOFT_LEFT);
        assertEquals(GameCanvas.SCREEN_PHONE_ENTRY, GameCanvas.currentScreen);
    }

    static void dial(String number) {
        for (int i = 0; i < number.length(); i++)
            press(GameCanvas.KEY_0 + number.charAt(i) - '0');
    }

    /** Send, "Соединение...", until the records table shows. */
    static void send() throws InterruptedException {
        press(GameCanvas.KEY_FIRE);
        assertTrue(GameCanvas.connected);
        // Polls for up to 400 frames with 5 ms sleeps, giving the reply real time to arrive before
        // the assertion fails.
        for (int i = 0; i < 400 && GameCanvas.currentScreen != GameCanvas.SCREEN_RECORDS; i++) {
            frames(1);
            Thread.sleep(5);
        }
        assertEquals(GameCanvas.SCREEN_RECORDS, GameCanvas.currentScreen);
        assertFalse(GameCanvas.connected);
    }

    @Test
    public void phoneNumberStartsWithOneHoldsElevenDigitsAndDeletesFromTheRight() {
        quitSkirmishWith(0);
        // The first digit is fixed to 1: pressing 5 and then 1 stores only the 1, in slot 0. Empty
        // slots hold -1.
        dial("51");
        assertEquals(1, GameCanvas.phoneDigits[0]);
        assertEquals(-1, GameCanvas.phoneDigits[1]);
        // Ten of these twelve digits fill slots 1 to 10, and the final 2 and 3 are dropped, so
        // slot 10 holds 1.
        dial("234567890123");
        assertEquals(1, GameCanvas.phoneDigits[10]);
        // not all eleven: send does nothing
        press(GameCanvas.KEY_SOFT_RIGHT);
        press(GameCanvas.KEY_FIRE);
        assertFalse(GameCanvas.connected);
        // Nine more deletes leave only the leading 1, still on the phone screen.
        for (int i = 0; i < 9; i++)
            press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_PHONE_ENTRY, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.phoneDigits[0]);
        // deleting the first asks to upload: Назад to the title
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_UPLOAD_PROMPT, GameCanvas.currentScreen);
        assertEquals(-1, GameCanvas.phoneDigits[0]);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TO_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void uploadsRankTwoPhonesBestFirstAndKeepEachPhonesBest() throws Exception {
        quitSkirmishWith(50);
        dial("13900000001");
        send();
        // Even indexes hold phones and odd indexes hold their scores, best first.
        assertEquals("13900000001", GameCanvas.recordNames[0]);
        assertEquals("50", GameCanvas.recordNames[1]);
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TO_TITLE, GameCanvas.currentScreen);

        quitSkirmishWith(80);
        dial("13800000002");
        send();
        // 80 outranks 50, so the new phone moves to the top.
        assertEquals("13800000002", GameCanvas.recordNames[0]);
        assertEquals("80", GameCanvas.recordNames[1]);
        assertEquals("13900000001", GameCanvas.recordNames[2]);
        assertEquals("50", GameCanvas.recordNames[3]);

        quitSkirmishWith(20);
        dial("13800000002");
        send();
        // A lower score of 20 for a phone already at 80 leaves 80, because the server keeps only
        // each phone's best.
        assertEquals("80", GameCanvas.recordNames[1]);
        // two records a page: right turns to the second
        press(GameCanvas.KEY_6);
        assertEquals(1, GameCanvas.screenFrame);
    }

    @Test
    public void withTheServerDownTheGameStillReachesTheTable() throws Exception {
        // Binding port 0 and then closing it yields a port with no listener, so the connection is
        // refused. send() still requires reaching the records table.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        System.setProperty("score.host", "127.0.0.1:" + port);
        try {
            quitSkirmishWith(10);
            dial("13700000003");
            send();
        } finally {
            System.setProperty("score.host", "127.0.0.1:" + server.getAddress().getPort());
        }
        press(GameCanvas.KEY_SOFT_RIGHT);
        assertEquals(GameCanvas.SCREEN_TO_TITLE, GameCanvas.currentScreen);
    }

    @Test
    public void aReplyWithNoLengthStillFillsTheTable() throws Exception {
        // a chunked reply: no Content-Length
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // A length of 0 makes the JDK server send without a stated length, so the reply can
            // only be read to the end of the stream.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("13600000004 70\n".getBytes("UTF-8"));
            exchange.close();
        });
        chunked.start();
        System.setProperty("score.host", "127.0.0.1:" + chunked.getAddress().getPort());
        try {
            quitSkirmishWith(70);
            dial("13600000004");
            send();
        } finally {
            chunked.stop(0);
            System.setProperty("score.host", "127.0.0.1:" + server.getAddress().getPort());
        }
        assertEquals("13600000004", GameCanvas.recordNames[0]);
        assertEquals("70", GameCanvas.recordNames[1]);
    }

    @Test
    public void parseRecordsSplitsRunsOfDigitsAndStars() {
        // Runs of digits and '*' form the tokens, and both spaces and newlines separate them.
        GameCanvas.parseRecords("138****0002 80\n13900000001 50");
        assertEquals("138****0002", GameCanvas.recordNames[0]);
        assertEquals("80", GameCanvas.recordNames[1]);
        assertEquals("13900000001", GameCanvas.recordNames[2]);
        assertEquals("50", GameCanvas.recordNames[3]);
        // at most twenty runs: ten records
        StringBuilder many = new StringBuilder();
        // Thirty numbers give thirty runs. Only the first twenty are kept, so index 19 holds "19".
        for (int i = 0; i < 30; i++)
            many.append(i).append(' ');
        GameCanvas.parseRecords(many.toString());
        assertEquals("19", GameCanvas.recordNames[19]);
    }
}
