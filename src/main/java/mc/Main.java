/*
 * Boots the application. On first start it loads settings from a bundled text resource and from
 * numbered application properties, picks the most capable canvas the device offers and shows it.
 * It then creates mc.Main0 by reflection on a new thread. Every lifecycle, input and paint
 * callback afterwards lands in a static method that copies its arguments into shared static fields
 * and calls dispatchEvent with an event code. Until busy is set, paint draws a splash screen: a
 * vertical gradient described by the properties, plus an optional centred logo.
 */
package mc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
    /**
     * Event codes stored in lastEvent by dispatchEvent; paint picks between the two paint codes by
     * busy, and every other callback below sends exactly one code.
     */
    private static final int EVENT_START = 0;
    private static final int EVENT_HIDE = 1;
    private static final int EVENT_DESTROY = 2;
    private static final int EVENT_SIZE_CHANGED = 3;
    private static final int EVENT_KEY_PRESSED = 4;
    private static final int EVENT_KEY_RELEASED = 5;
    private static final int EVENT_POINTER_PRESSED = 6;
    private static final int EVENT_POINTER_RELEASED = 7;
    private static final int EVENT_POINTER_DRAGGED = 8;
    private static final int EVENT_PAINT_PARTIAL = 9;
    private static final int EVENT_PAINT_FULL = 10;
    private static final int EVENT_MENU = 11;
    private static final int EVENT_SHOW = 13;

    /**
     * Doubles as the first-start flag: startApp runs the one-time setup only while this is null,
     * and release sets it back to null.
     */
    public static Main app;
    public static Display display;
    public static Canvas canvas;
    public static Hashtable properties;
    public static boolean gameCanvasAllowed;
    public static boolean showTransferProgress;
    public static long startTime;
    /**
     * Volatile so a change made on one thread is seen by paint and dispatchEvent on another; while
     * false, only start and full-paint events pass and paint draws the splash.
     */
    public static volatile boolean busy;
    /**
     * Stays null until run has created mc.Main0; while it is null, dispatchEvent drops every
     * event.
     */
    private static Object worker;
    /**
     * These event arguments hold only the latest input event, so each callback overwrites them
     * right before it dispatches.
     */
    public static int keyCode;
    public static int keyAction;
    public static int pointerX;
    public static int pointerY;
    public static int width;
    public static int height;
    /**
     * Non-null only while paint is running; it is reset to null afterwards.
     */
    public static Graphics graphics;
    public static Object[] menuItems;
    public static Command menuCommand;
    public static int lastEvent;
    /**
     * Splash logo, drawn only while busy is false; paint drops it to null once busy is set.
     */
    static Image logo;

    /**
     * The first call does the one-time setup and starts the loader thread; later calls, such as a
     * resume after pauseApp, bring the canvas back to the front and send EVENT_SHOW.
     */
    public void startApp() {
        if (app == null) {
            app = this;
            display = Display.getDisplay(this);
            initialize();
            startTime = System.currentTimeMillis();
            display.setCurrent(canvas);
            // Loading runs on its own thread, so startApp returns and the canvas shows while
            // mc.Main0 is created.
            new Thread(this).start();
            return;
        }
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        dispatchEvent(EVENT_SHOW);
    }

    public void run() {
        try {
            try {
                // A failed load or instantiation is only printed; worker stays null, so
                // EVENT_START and every later event are dropped.
                worker = loadClass("mc.Main0").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dispatchEvent(EVENT_START);
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    public void pauseApp() {
        dispatchEvent(EVENT_HIDE);
    }

    public void destroyApp(boolean unconditional) {
        dispatchEvent(EVENT_DESTROY);
    }

    public static void resize(int width, int height) {
        Main.width = width;
        Main.height = height;
        dispatchEvent(EVENT_SIZE_CHANGED);
    }

    public static void keyPressed(int keyCode, int keyAction) {
        Main.keyCode = keyCode;
        Main.keyAction = keyAction;
        dispatchEvent(EVENT_KEY_PRESSED);
    }

    public static void keyReleased(int keyCode, int keyAction) {
        Main.keyCode = keyCode;
        Main.keyAction = keyAction;
        dispatchEvent(EVENT_KEY_RELEASED);
    }

    public static void pointerPressed(int pointerX, int pointerY) {
        Main.pointerX = pointerX;
        Main.pointerY = pointerY;
        dispatchEvent(EVENT_POINTER_PRESSED);
    }

    public static void pointerReleased(int pointerX, int pointerY) {
        Main.pointerX = pointerX;
        Main.pointerY = pointerY;
        dispatchEvent(EVENT_POINTER_RELEASED);
    }

    public static void pointerDragged(int pointerX, int pointerY) {
        Main.pointerX = pointerX;
        Main.pointerY = pointerY;
        dispatchEvent(EVENT_POINTER_DRAGGED);
    }

    public static void paint(Graphics graphics) {
        Main.graphics = graphics;
        // Once busy is set, the logo is released and only the partial-paint event is sent. Before
        // that, the splash is drawn first and the full-paint event follows it.
        if (busy) {
            logo = null;
            dispatchEvent(EVENT_PAINT_PARTIAL);
        } else {
            // Splash screen: the "gradient" property lists colour/position pairs, positions in 1/1000 of the height
            try {
                Vector parts = splitList(getGradient());
                int prevY = 0;
                int prevColor = 0;
                // Entries alternate colour then position, so an odd trailing entry is ignored.
                // With height 200 and "ff0000, 500, 0000ff, 1000", rows 0..99 blend black to red
                // and rows 100..199 blend red to blue.
                int count = parts.size() / 2;
                for (int idx = 0; idx < count; idx++) {
                    int y = Integer.parseInt((String) parts.elementAt(idx * 2 + 1)) * height / 1000;
                    int color = Integer.parseInt((String) parts.elementAt(idx * 2), 16);
                    fillGradient(graphics, prevColor, color, prevY, y);
                    prevY = y;
                    prevColor = color;
                }
            } catch (Exception e) {}
            if (logo != null) {
                graphics.drawImage(logo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            dispatchEvent(EVENT_PAINT_FULL);
        }
        Main.graphics = null;
    }

    private static String getGradient() {
        if (properties.containsKey("gradient")) {
            return (String) properties.get("gradient");
        }
        // The first band always starts from colour 0, so the default is one black band over the
        // full height.
        return "0, 1000";
    }

    /**
     * Draws one line per row in [yFrom, yTo). The weight yTo - y gives pure colorFrom at yFrom and
     * nears colorTo at yTo. When yTo <= yFrom nothing is drawn, so blendColor never gets a zero
     * total from here.
     */
    private static void fillGradient(Graphics graphics, int colorFrom, int colorTo, int yFrom, int yTo) {
        for (int y = yFrom; y < yTo; y++) {
            graphics.setColor(blendColor(colorFrom, colorTo, yTo - y, yTo - yFrom));
            graphics.drawLine(0, y, width, y);
        }
    }

    /**
     * Stores the items and command, then sends EVENT_MENU, which is dropped unless busy is set.
     */
    public static void setMenu(Object[] items, Command command) {
        Main.menuItems = items;
        Main.menuCommand = command;
        dispatchEvent(EVENT_MENU);
    }

    // Events other than start and full paint are only passed on while busy is set
    private static void dispatchEvent(int event) {
        Object worker;
        if ((worker = Main.worker) == null) {
            return;
        }
        if (busy || event == EVENT_START || event == EVENT_PAINT_FULL) {
            Main.lastEvent = event;
            try {
                // The event code is not passed as an argument and only travels through lastEvent,
                // which is set just above. Exceptions are printed and swallowed, so the calling UI
                // callback never sees them.
                worker.hashCode();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private static void initialize() {
        busy = false;
        loadProperties();
        loadAppProperties();
        if (properties.get("securityKey") != null) {
            properties.get("securityKey");
        }
        try {
            logo = Image.createImage("/midc.logo.png");
        } catch (Exception e) {
            try {
                logo = Image.createImage("/midc.logo.jpg");
            } catch (Exception ex) {}
        }
        String property;
        // False only when the platform property equals one specific identifier or starts with one
        // specific prefix; a missing property counts as allowed.
        Main.gameCanvasAllowed = (property = System.getProperty("microedition.platform")) == null
                || !"Nokia7210/pi3.34".equals(property) && !property.startsWith("Nokia6610");
        // Canvas choice, in order: the vendor full-screen canvas if its class loads, then
        // Midp20Canvas if allowed and GameCanvas exists, else InputCanvas. Each failed probe is
        // swallowed so the next one is tried.
        try {
            loadClass("com.nokia.mid.ui.FullCanvas");
            Main.canvas = (Canvas) loadClass("mc.NokiaUiCanvas").newInstance();
        } catch (Exception e) {}
        if (Main.canvas == null && Main.gameCanvasAllowed) {
            try {
                loadClass("javax.microedition.lcdui.game.GameCanvas");
                Main.canvas = (Canvas) loadClass("mc.Midp20Canvas").newInstance();
            } catch (Exception e) {}
        }
        if (Main.canvas == null) {
            Main.canvas = new InputCanvas();
        }
        // The size comes from whichever canvas was chosen, before any sizeChanged event arrives.
        width = Main.canvas.getWidth();
        height = Main.canvas.getHeight();
    }

    public static Class loadClass(String className) throws ClassNotFoundException {
        // Every reflective load is logged to standard output.
        System.out.println(new StringBuffer().append("forName ").append(className).toString());
        return Class.forName(className);
    }

    // Reads "key: value" lines from /midc.properties.txt
    static void loadProperties() {
        // The table is always replaced; a missing resource leaves it empty, and the gradient then
        // falls back to its default.
        properties = new Hashtable();
        InputStream resourceAsStream;
        if ((resourceAsStream = app.getClass().getResourceAsStream("/midc.properties.txt")) != null) {
            StringBuffer buffer = new StringBuffer();
            try {
                int read = resourceAsStream.read();
                while (read != -1) {
                    buffer.setLength(0);
                    for (; read != -1 && (char) read != ':'; read = resourceAsStream.read()) {
                        buffer.append((char) read);
                    }
                    // The one character after the colon, normally a space, is discarded unchecked,
                    // so "key:value" loses its v. Example: "gradient: ff0000, 1000" gives key
                    // "gradient" and value "ff0000, 1000".
                    resourceAsStream.read();
                    read = resourceAsStream.read();
                    String key = buffer.toString();
                    buffer.setLength(0);
                    for (; read != -1 && (char) read != '\r' && (char) read != '\n'; read = resourceAsStream.read()) {
                        buffer.append((char) read);
                    }
                    // A duplicate key replaces the earlier value. A last line with no colon
                    // becomes a key with an empty value.
                    properties.put(key, buffer.toString());
                    // Skips any run of CR and LF, so blank lines never become keys.
                    for (; read != -1 && ((char) read == '\r' || (char) read == '\n'); read = resourceAsStream.read()) {}
                }
                resourceAsStream.close();
                return;
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void loadAppProperties() {
        // Reads midc-key-N and midc-value-N for N from 0 to 99 and stops at the first N where
        // either is missing. These run after the file, so they override file entries with the same
        // key.
        for (int i = 0; i < 100; i++) {
            String key = app.getAppProperty(new StringBuffer().append("midc-key-").append(i).toString());
            String value = app.getAppProperty(new StringBuffer().append("midc-value-").append(i).toString());
            if (key == null || value == null) {
                return;
            }
            properties.put(key, value);
        }
    }

    // Mixes two RGB colours, the first one weighted by weight/total
    public static int blendColor(int from, int to, int weight, int total) {
        // Each channel is (from*weight + to*(total-weight))/total. For 0xff0000 and 0x0000ff at
        // weight 1 of 4, red is 63 and blue is 191, giving 0x3f00bf. total must be non-zero.
        return (((from >> 16 & 0xff) * weight + (to >> 16 & 0xff) * (total - weight)) / total & 0xff) << 16
                | (((from >> 8 & 0xff) * weight + (to >> 8 & 0xff) * (total - weight)) / total & 0xff) << 8
                | (((from >> 0 & 0xff) * weight + (to >> 0 & 0xff) * (total - weight)) / total & 0xff) << 0;
    }

    /**
     * Splits on commas into trimmed pieces: "a, b ,c" gives [a, b, c], null gives an empty Vector
     * and "" gives one empty piece.
     */
    static Vector splitList(String s) {
        Vector parts = new Vector();
        String[] pair;
        for (; s != null; s = pair[1]) {
            pair = splitPair(s, ',');
            parts.addElement(pair[0]);
        }
        return parts;
    }

    // Splits at the first separator; without one, the whole string goes to [0] and [1] stays null
    static String[] splitPair(String s, char c) {
        String[] pair = new String[2];
        int indexOf;
        if ((indexOf = s.indexOf(c)) != -1) {
            pair[0] = s.substring(0, indexOf).trim();
            pair[1] = s.substring(indexOf + 1).trim();
        } else {
            pair[0] = s.trim();
        }
        return pair;
    }

    /**
     * Clearing app makes the next startApp run the full first-start setup again.
     */
    public static void release() {
        app = null;
        display = null;
        canvas = null;
        worker = null;
    }

    /**
     * Returns 0, the no-action value, when the canvas rejects the key code or is not yet set.
     */
    static int getGameAction(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }
}
