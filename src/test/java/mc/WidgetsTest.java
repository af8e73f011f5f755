/*
 * Opens a page with one widget per factory and checks each widget's type code, laid-out size and
 * some painted pixels on the emulator's screen. A second test writes a binary page byte by byte
 * and checks that it opens and shows its field like markup would.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every widget factory written in markup, laid out and painted with its style. */
public class WidgetsTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = new HeadlessEmulator("start", "/t/widgets.xml");
    }

    @Test
    public void everyFactoryIsLaidOutAndPainted() throws Exception {
        String[] names = { "column", "row", "image", "button", "strip", "frames", "grid", "input", "popup", "marquee",
                "bars", "scroll", "layers", "trigger", "fill", "space", "video", "stage" };
        // types[i] is the code expected for names[i], so both arrays must keep the same length and
        // order.
        int[] types = { 0, 1, 10, 23, 24, 35, 26, 11, 5, 25, 27, 16, 30, 17, 19, 22, 29, 36 };
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], types[i], Widget.typeOf(emu.widget(names[i])));
        }
        assertSize("image", 48, 48);
        assertSize("button", 40, 20);
        assertSize("strip", 16, 16);
        assertSize("frames", 24, 24);
        assertSize("bars", 40, 20);
        assertSize("space", 10, 10);
        // Only the height of "scroll" is fixed, at 12, and "grid" must hold 2 children.
        assertEquals(12, Widget.getHeight(emu.widget("scroll")));
        assertEquals(2, Widget.childCount(emu.widget("grid")));
        assertEquals(Widget.videoWidth, Widget.getWidth(emu.widget("video"))); // stretched, recorded for the player
        assertTrue(Widget.videoWidth > 100);
        BufferedImage screen = emu.screen();
        // pixel() measures from the widget's top-left corner, so (24, 24) is the middle of the
        // 48×48 image.
        assertEquals(0x3366CC, pixel(screen, "image", 24, 24));
        assertEquals(0xFF9900, pixel(screen, "button", 20, 10)); // focused: the lower half
        int[] frames = { 0xDC0000, 0x00B400, 0x0000DC, 0xE6C800 };
        // The frame index is clockMillis / 100000 % 4; e.g. a clock of 250000 gives 2, so the
        // strip must show 0x0000DC.
        assertEquals(frames[(int) (Main0.clockMillis / 100000 % 4)], pixel(screen, "strip", 8, 8)); // by the clock
        assertEquals(0xDC0000, pixel(screen, "frames", 12, 12));
        assertEquals(0xEEEEEE, pixel(screen, "popup", 1, 1));
        // This pixel is checked at a fixed screen point rather than relative to a widget.
        assertEquals(0xDC0000, screen.getRGB(158, 198) & 0xFFFFFF);
        // The marquee and the bars only need one pixel with a blue value below 0x80 somewhere in
        // their box.
        assertTrue(dark(screen, emu.widget("marquee")));
        assertTrue(dark(screen, emu.widget("bars")));
    }

    @Test
    public void aBinaryPageShowsLikeItsMarkup() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each attribute is written as byte 255 followed by its name and value, each by writeUTF.
        // The byte before each run (1 for the page, 3 for the field) matches the number of
        // attributes that follow.
        out.writeShort(0xCAFE);
        out.write(1); // token "page"
        out.write(1);
        out.write(255);
        out.writeUTF("name");
        out.writeUTF("binary");
        out.writeUTF("");
        out.write(1);
        out.write(10); // token "field"
        out.write(3);
        String[] attributes = { "name", "shown", "type", "14", "value", "from bytes" };
        for (int i = 0; i < attributes.length; i += 2) {
            out.write(255);
            out.writeUTF(attributes[i]);
            out.writeUTF(attributes[i + 1]);
        }
        out.writeUTF("");
        out.write(0);
        out.writeUTF("");
        // Written under target/test-classes/t so the app finds it as /t/binary.page.
        File page = new File("target/test-classes/t/binary.page");
        FileOutputStream file = new FileOutputStream(page);
        file.write(bytes.toByteArray());
        file.close();
        emu.open("/t/binary.page");
        assertEquals("binary", Main0.pageName(Main0.topContext));
        assertEquals("from bytes", Widget.getDisplayText(emu.widget("shown")));
        // Back returns to the widgets page, so the other test still finds it shown.
        emu.back();
    }

    private static void assertSize(String name, int width, int height) {
        assertEquals(name, width, Widget.getWidth(emu.widget(name)));
        assertEquals(name, height, Widget.getHeight(emu.widget(name)));
    }

    private static int pixel(BufferedImage screen, String name, int dx, int dy) {
        Object[] widget = emu.widget(name);
        // The alpha byte is masked off so the result compares with plain 0xRRGGBB values.
        return screen.getRGB(Widget.getX(widget) + dx, Widget.getY(widget) + dy) & 0xFFFFFF;
    }

    private static boolean dark(BufferedImage screen, Object[] widget) {
        for (int x = Widget.getX(widget); x < Widget.getX(widget) + Widget.getWidth(widget); x++) {
            for (int y = Widget.getY(widget); y < Widget.getY(widget) + Widget.getHeight(widget); y++) {
                // & 0xFF keeps the blue channel. The scan returns at the first pixel below 0x80
                // and goes column by column over the widget's box.
                if ((screen.getRGB(x, y) & 0xFF) < 0x80) {
                    return true;
                }
            }
        }
        return false;
    }
}
