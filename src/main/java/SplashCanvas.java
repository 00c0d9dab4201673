/*
 * Shows a splash image centred on a black full-screen canvas, then after a pause asks the MIDlet
 * to create and show its main canvas. The static block turns two stored strings into usable ones
 * by XOR with a repeating five-value mask. The first supplies the digits loadSplash uses to turn
 * the MIDlet's encodedSplash bytes into image data, and the second is parsed as the pause in
 * milliseconds. Any failure, including a missing image, ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
    private GameMIDlet midlet;

    private String encodedKey;

    private int centerX;

    private int centerY;

    private Image splashImage;

    private static final String[] encodedStrings;

    static {
        String key1 = xorChars(stringToChars("M\013n"));
        String key2 = xorChars(stringToChars("L\nlZ"));
        encodedStrings = new String[] { key1, key2 };
    }

    public SplashCanvas(GameMIDlet midlet) {
        this.encodedKey = SplashCanvas.encodedStrings[0];
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.centerX = this.getWidth() / 2;
        this.centerY = this.getHeight() / 2;
        this.splashImage = loadSplash();
        new Thread(this).start();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.splashImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image centre sits at the screen centre.
            g.drawImage(this.splashImage, this.centerX, this.centerY, 3);
        } else {
            exitApp();
        }
    }

    // Decodes the image bytes held by the MIDlet using the digits of the key string.
    private Image loadSplash() {
        Image image = null;
        try {
            byte[] payload = this.midlet.encodedSplash;
            byte[] decoded = new byte[payload.length];
            for (int i = 0; i < decoded.length; ++i) {
                // Each byte becomes its bitwise complement minus the key's second digit, plus one
                // where i modulo the first digit equals the third digit; a first digit of 0 throws
                // ArithmeticException, which exits.
                byte value = (byte) (~payload[i] - digitValue(this.encodedKey
                        .charAt(1)));
                if (i % digitValue(this.encodedKey.charAt(0)) == digitValue(this.encodedKey
                        .charAt(2))) {
                    ++value;
                }
                decoded[i] = value;
            }
            image = Image.createImage(decoded, 0, decoded.length);
        } catch (Exception e) {
            this.exitApp();
        }
        return image;
    }

    /**
     * A non-digit character throws NumberFormatException, which the catch in loadSplash turns into
     * an exit.
     */
    private int digitValue(char c) {
        return Integer.parseInt(String.valueOf(c));
    }

    private void exitApp() {
        this.midlet.notifyDestroyed();
    }

    public void run() {
        try {
            Thread.sleep(Long.parseLong(SplashCanvas.encodedStrings[1]));
            // The main canvas must be created before it is shown; any exception here, including an
            // interrupted sleep, exits.
            this.midlet.createCanvas();
            this.midlet.showCanvas();
        } catch (Exception e) {
            this.exitApp();
        }
    }

    private static char[] stringToChars(String s) {
        char[] cs = s.toCharArray();
        // Strings shorter than two characters get their first character XORed with 33 before
        // xorChars runs.
        if (cs.length < 2) {
            cs[0] = (char) (cs[0] ^ '!');
        }
        return cs;
    }

    private static String xorChars(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            // Masks cycle by index modulo 5 through 126, 58, 92, 106 and 33, e.g. index 6 uses 58;
            // the array is changed in place.
            int mask = 33;
            switch (i % 5) {
                case 0: {
                    mask = 126;
                    break;
                }
                case 1: {
                    mask = 58;
                    break;
                }
                case 2: {
                    mask = 92;
                    break;
                }
                case 3: {
                    mask = 106;
                    break;
                }
                case 4: {
                    mask = 33;
                    break;
                }
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars);
    }
}
