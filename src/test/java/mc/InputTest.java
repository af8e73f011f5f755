/*
 * Checks keypad, pointer and soft-key handling on /t/input.xml: focus moves and actions, multi-tap
 * typing, masked numeric entry, popup text boxes and page commands. The page is opened afresh
 * before each test, so focus starts on the first field. Key codes are passed raw through
 * HeadlessEmulator.key: negative codes are the device's arrow, fire and soft keys, positive ones
 * are digit characters. Results are read from widget text and from properties the page's scripts
 * set.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Focus and actions, text entry, soft keys. */
public class InputTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = new HeadlessEmulator("start", "/t/input.xml");
    }

    /**
     * Opening the page again resets the fields, focus and the viewport shift left by the test
     * before.
     */
    @Before
    public void showInputPage() throws Exception {
        emu.open("/t/input.xml");
    }

    @Test
    public void arrowsMoveFocusAndFireRunsTheAction() throws Exception {
        // An index of 0 marks the focused widget; -1 means it is not focused.
        assertEquals(0, Widget.getIndex(emu.widget("one")));
        emu.key(-2);
        assertEquals(-1, Widget.getIndex(emu.widget("one")));
        assertEquals(0, Widget.getIndex(emu.widget("two")));
        assertEquals("focus", Main.properties.get("event"));
        // Up brings focus back to the first field, where fire runs its action.
        emu.key(-1);
        emu.key(-5);
        assertEquals(0, Widget.getIndex(emu.widget("one")));
        assertEquals("fire", Main.properties.get("event"));
    }

    @Test
    public void pointerTapsAndDragsScrollTheViewport() throws Exception {
        Object[] button = emu.widget("btn");
        emu.displayAccess().pointerPressed(Widget.getX(button) + 5, Widget.getY(button) + 5);
        emu.displayAccess().pointerReleased(Widget.getX(button) + 5, Widget.getY(button) + 5);
        emu.flush();
        assertEquals("tap", Main.properties.get("event"));
        assertEquals(0, Widget.getIndex(button));
        Object[] view = emu.widget("view");
        int x = Widget.getX(view) + 5;
        // The drag starts inside the viewport, so it scrolls the view rather than pressing a
        // widget.
        int y = Widget.getY(view) + 10;
        emu.displayAccess().pointerPressed(x, y);
        emu.displayAccess().pointerDragged(x, y - 8);
        emu.displayAccess().pointerReleased(x, y - 8);
        emu.flush();
        // Dragging the pointer up by 8 pixels shifts the content up by exactly 8.
        assertEquals(8, Widget.getShiftY(view));
    }

    @Test
    public void multiTapTypesAndSoftKeyTwoClears() throws Exception {
        Object[] one = emu.widget("one");
        // Two presses of key '2' within the timeout cycle to the second letter, B.
        emu.key(50);
        emu.key(50);
        Thread.sleep(800); // the key timer commits the letter and drops to lower case
        // Key '3' once gives its first letter, in lower case after the commit: "Bd".
        emu.key(51);
        assertEquals("Bd", Widget.getDisplayText(one));
        // With text in the field, the right soft key label changes from Back to Clear.
        assertEquals("Clear", Widget.getDisplayText(emu.widget("label")));
        emu.key(-7);
        // Each press of the right soft key deletes one character: two presses empty "Bd", and the
        // label returns to Back.
        emu.key(-7);
        assertEquals("", Widget.getDisplayText(one));
        assertEquals("Back", Widget.getDisplayText(emu.widget("label")));
    }

    @Test
    public void maskAndMaximumLengthShapeNumericEntry() throws Exception {
        emu.key(-2);
        emu.key(-2);
        // Types '1' to '5' into the masked field. The fifth digit is dropped, which shows a
        // maximum length of 4.
        for (int key = 49; key <= 53; key++) {
            emu.key(key);
        }
        Object[] masked = emu.widget("masked");
        assertEquals("1234", Widget.getDisplayText(masked));
        // Element 5 of the widget's data holds the text formatted through the mask, here with the
        // dash inserted.
        assertEquals("12-34", Main0.refData(masked)[5]);
    }

    @Test
    public void popupFieldEditsInATextBox() throws Exception {
        // Fire on the second field opens a system TextBox titled with its label instead of editing
        // in place.
        emu.key(-2);
        emu.key(-5);
        TextBox box = (TextBox) emu.current();
        assertEquals("Two", box.getTitle());
        box.setString("Paris");
        // The second soft button accepts the box. The canvas is shown again with the new text in
        // the field.
        emu.button("SOFT2");
        assertSame(Main.canvas, emu.current());
        assertEquals("Paris", Widget.getDisplayText(emu.widget("two")));
    }

    @Test
    public void softKeysRunThePageCommands() throws Exception {
        emu.key(-6);
        assertEquals("left", Main.properties.get("soft"));
        emu.key(-7);
        assertEquals("right", Main.properties.get("soft"));
        // The page commands run scripts and do not leave the page stack empty.
        assertTrue(Main0.topContext != null);
    }
}
