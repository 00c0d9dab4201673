/*
 * Sends the current kill count and phone digits to a score server over HTTP on a background thread
 * and, when asked, hands the reply to GameCanvas.parseRecords. The constructor prepares the
 * thread, start sets the flags and launches it, and run makes one request through buildScoreUrl
 * and fetchBytes. start clears the static done flag and run sets it when it ends, whether or not
 * the request succeeded, so other code can poll it. contentType and responseText keep values from
 * the last reply.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreReporter implements Runnable {
    static int retryDelay = 10;

    Thread worker;

    boolean running;

    boolean pendingSend;

    static boolean done;

    static int errorCount;

    static String contentType = "";

    static String responseText = "";

    /**
     * Pairs server result code strings with message texts.
     */
    static final String[][] RESPONSE_MESSAGES = {
            { "9017", "" },
            { "1182", "该用户没有足够的点数余额" },
            { "1114", "黑名单用户不允许充值" },
            { "1876", "禁止联通用户访问" },
            { "9609", "" },
            { "1859", "" },
            { "1853", "" },
            { "9699", "" },
            { "9601", "" },
            { "9599", "" },
            { "9598", "" },
            { "1832", "" },
            { "1833", "" },
            { "1316", "用户不存在该套餐订购关系" },
            { "1181", "" },
            { "139", "用户是黑名单" },
            { "1672", "" },
            { "1673", "" },
    };

    /**
     * The thread is created here but started only by start, which may be called once per instance,
     * because a Thread cannot be started twice.
     */
    public ScoreReporter() {
        this.running = true;
        this.worker = new Thread(this);
    }

    public void run() {
        while (this.running) {
            // Clearing running first makes the loop body run once per start.
            this.running = false;
            try {
                byte[] data = fetchBytes(buildScoreUrl());
                // The request is always sent; the reply is decoded as UTF-8, trimmed and parsed
                // only when start was given true.
                if (this.pendingSend) {
                    responseText = new String(data, "UTF-8");
                    responseText = responseText.trim();
                    GameCanvas.parseRecords(responseText);
                    this.pendingSend = false;
                }
            } catch (Exception e1) {
                done = true;
            }
            done = true;
        }
    }

    /**
     * Uses the score.host system property as host when set, else a fixed default, then appends
     * gameid, score, proc=1 and mobile query parameters; e.g. 12 kills gives score=12&.
     */
    public static String buildScoreUrl() {
        String host = System.getProperty("score.host");
        String url = "http://" + (host != null ? host : "10.0.0.172") + "/game/score/record.php?";
        String gameIdPart = "gameid=".concat("YOUR_GAME_ID") + "&";
        String scorePart = "score=".concat(EnemyWaveManager.kills + "") + "&";
        String procPart = "proc=1&";
        String mobilePart = "mobile="
                + GameCanvas.bytesToString(GameCanvas.phoneDigits);
        return url + gameIdPart + scorePart + procPart + mobilePart;
    }

    public void start(boolean flag) {
        done = false;
        this.running = true;
        this.pendingSend = flag;
        this.worker.start();
    }

    byte[] fetchBytes(String url) throws IOException {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestProperty("X-Online-Host", "");
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                inputStream = connection.openInputStream();
                contentType = connection.getType();
                // Keeps the text after the first '=', e.g. text/html; charset=UTF-8 becomes UTF-8;
                // with no '=', indexOf returns -1 and the whole string is kept.
                contentType = contentType.substring(contentType.indexOf("=", 0) + 1,
                        contentType.length());
                // getLength returns -1 when the length is unknown, which leads to the read-to-end
                // loop below.
                int length = (int) connection.getLength();
                if (length > 0) {
                    byte[] data = new byte[length];
                    // a reply that ends before its declared length throws EOFException
                    new DataInputStream(inputStream).readFully(data);
                    return data;
                }
                // no declared length (a chunked reply): read to the end of the stream
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) {
                    body.write(b);
                }
                return body.toByteArray();
            } else {
                // A non-200 reply becomes an IOException, which run catches before setting done.
                throw new IOException("HTTP response code: " + responseCode);
            }
        } catch (ClassCastException e1) {
            // Connector.open returned a connection that is not an HttpConnection.
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
