/*
 * Runs MicroEmulator inside the test JVM with no window, starting mc.Main as the MIDlet with
 * start-up properties written to a temporary JAD. An anonymous EmulatorContext hands MicroEmulator
 * a no-UI display component, J2SE device parts, resources from the MIDlet's own classes, and a
 * platformRequest that only records URLs. Tests drive the MIDlet through key, button, script, open
 * and back. Each of these posts work to the display's serial queue and then calls flush, so the
 * next assertion sees its effect. screen forces a paint and returns the live image, while shown
 * returns a copy.
 */
package mc;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator in this JVM with no window, running mc.Main with the given JAD properties. */
public class HeadlessEmulator {
    /**
     * Target of all painting. screen and shown read the display image from here.
     */
    public final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    /** The URLs the MIDlet asked the device to handle. */
    public final List<String> platformRequests = new java.util.Vector<String>();
    /**
     * The device parts are created once per emulator and returned on every call.
     */
    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Loads resources through the current MIDlet's class, so page files come from the test
            // classpath.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Recorded for the tests to check. Returning false tells the MIDlet it need not exit
            // for the request to be handled.
            platformRequests.add(url);
            return false;
        }
    };

    /** Starts mc.Main; properties are "key", "value" pairs passed as midc-key-N/midc-value-N. */
    public HeadlessEmulator(String... properties) throws Exception {
        // Removed when the JVM exits. The JAD must stay readable while MicroEmulator starts.
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: test\nMIDlet-Version: 1.0\n");
        // Reads the varargs as key, value pairs; with an odd count, the last key is dropped. For
        // example, ("start", "/t/a.xml") writes midc-key-0: start and midc-value-0: /t/a.xml.
        for (int i = 0; i < properties.length / 2; i++) {
            out.write("midc-key-" + i + ": " + properties[2 * i] + "\nmidc-value-" + i + ": " + properties[2 * i + 1] + "\n");
        }
        out.close();
        Common common = new Common(context);
        // Record stores live in memory, so no store carries over between JVM runs. mc.Main is
        // loaded with the system class loader, so tests share its static fields.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "mc.Main", "--propertiesjad", jad.getPath()));
        // Lets a run pick a device descriptor with -Dtest.device. Otherwise the default device
        // entry below is used.
        if (System.getProperty("test.device") != null) { // started with that device descriptor
            params.addAll(0, Arrays.asList("--device", System.getProperty("test.device")));
        }
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        // The constructor returns only once Main.busy reads true.
        waitFor("start-up", new Condition() {
            public boolean met() {
                return Main.busy;
            }
        });
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Waits until the condition holds, letting the event queue drain between checks. */
    public void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms for at most 10 s. A timeout is thrown as AssertionError, so JUnit
        // reports it as a failed test naming what it waited for.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // Also runs whatever the last check of the condition queued.
        flush();
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return displayAccess().getCurrent();
    }

    /** Presses and releases a raw key code, then waits for what it queued. */
    public void key(int keyCode) throws Exception {
        // Goes straight to the display as raw key codes, without the device's input method.
        displayAccess().keyPressed(keyCode);
        displayAccess().keyReleased(keyCode);
        flush();
    }

    /** Presses a device button by its skin name ("SOFT1", "SOFT2", "SELECT", ...). */
    public void button(String name) throws Exception {
        // Unlike key, this goes through the device's input method, as a press on the skin would,
        // so commands bound to the button run.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                input.buttonPressed(b, '\0');
                input.buttonReleased(b, '\0');
                // Gives the input method's handling time to queue its work before the queue is
                // drained.
                Thread.sleep(100);
                flush();
                return;
            }
        }
        // Thrown when no button of the current device has that name.
        throw new IllegalArgumentException("no button " + name);
    }

    /** Runs a script of the current page as a widget action would, errors shown to the user. */
    public void script(String name) throws Exception {
        // The runnable from forLoadScript runs the named script on the display thread when the
        // queue reaches it.
        Display.getDisplay(midlet()).callSerially(ScriptError.forLoadScript(new Object[] { name }));
        flush();
    }

    /** Opens a page as mai open does. */
    public void open(final String url) throws Exception {
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                Main0.openScreen(url, null, "", null, null);
            }
        });
        flush();
    }

    /** Goes back a page as mai back does. */
    public void back() throws Exception {
        Display.getDisplay(midlet()).callSerially(new Runnable() {
            public void run() {
                Main0.leaveScreen();
                Main0.popScreen();
                Main0.refreshScreen();
            }
        });
        flush();
    }

    /** The named variable of the current page. */
    public Object[] widget(String name) {
        // Looks the name up among the variables of the current page's context. Returns null when
        // no such variable exists.
        return (Object[]) Main0.variablesOf(Main0.currentContext()).get(name);
    }

    /** The text of the error alert on show; the canvas is shown again. */
    public String dismissError() throws Exception {
        // Fails with ClassCastException if the current displayable is not an Alert.
        String text = ((javax.microedition.lcdui.Alert) current()).getString();
        Main.display.setCurrent(Main.canvas);
        flush();
        return text;
    }

    /** The value the named widget shows. */
    public String value(String name) {
        return Widget.getDisplayText(widget(name));
    }

    /** A copy of the emulated screen as last painted, with no repaint. */
    public java.awt.image.BufferedImage shown() throws Exception {
        // Flushes first so paints already queued are in the image.
        flush();
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) ((J2SEMutableImage) displayComponent
                .getDisplayImage()).getImage();
        // The copy is TYPE_INT_RGB and independent of the display image, so later paints do not
        // change it.
        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    /**
     * True only when every pixel matches. b must be at least as large as a, or getRGB throws.
     */
    public static boolean same(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Waits until everything queued before it (events, repaints, scripts) has run, twice over. */
    public void flush() throws Exception {
        // The second pass catches work posted by what ran in the first, such as a repaint queued
        // by a key.
        for (int i = 0; i < 2; i++) {
            final Object lock = new Object();
            final boolean[] done = new boolean[1];
            // Each waker gets its own lock and flag, and the flag is rechecked after every wake,
            // so a notify that comes first or a spurious wake-up is not missed.
            synchronized (lock) {
                Display.getDisplay(midlet()).callSerially(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                });
                // Each pass waits at most 5 s, in 100 ms slices.
                long end = System.currentTimeMillis() + 5000;
                while (!done[0] && System.currentTimeMillis() < end) {
                    lock.wait(100);
                }
            }
            if (!done[0]) {
                throw new IllegalStateException("event queue did not drain");
            }
        }
    }

    /** The whole emulated screen as last painted. */
    public java.awt.image.BufferedImage screen() throws Exception {
        // Forces a paint of the current state before reading, unlike shown.
        Main.canvas.repaint();
        Main.canvas.serviceRepaints();
        flush();
        // Returns the live image, not a copy. Later paints change it, so use shown to keep a frame
        // for comparison.
        return (java.awt.image.BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
    }
}
