/*
 * Checks lists built with lst on /t/lists.xml, each item shown through the template /t/item.xml.
 * Before each test the page is reopened and the fill script adds three items, labelled x, z and x.
 * The tests check the shown widgets, the XML the page stores under "wrapped", deletion, and
 * iteration while items are removed.
 */
package mc;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Data lists edited with lst and shown through templates. */
public class ListsTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = new HeadlessEmulator("start", "/t/lists.xml");
    }

    /**
     * Reopening gives each test the same three items, whatever the test before deleted.
     */
    @Before
    public void fill() throws Exception {
        emu.open("/t/lists.xml");
        emu.script("fill");
    }

    @Test
    public void listItemsAreEditedAndShownThroughTheirTemplate() throws Exception {
        assertEquals("z", emu.value("got"));
        assertEquals(3, Widget.childCount(emu.widget("shown")));
        assertEquals("0:x", emu.value("item0"));
        assertEquals("1:z", emu.value("item1"));
        assertEquals("2:x", emu.value("item2"));
        // Each item is stored as an inc element whose attributes are its template parameters. NUM
        // is its position, and curr='1' marks the current item.
        assertEquals("<data form='f'><list name='items' id='3' curr='1'><inc src='/t/item.xml' NUM='0' label='x'/>\n"
                + "<inc src='/t/item.xml' NUM='1' label='z'/>\n<inc src='/t/item.xml' NUM='2' label='x'/>\n</list>\n</data>\n",
                new String(Main0.storeGet(ScriptError.getSession(), "wrapped"), "UTF-8"));
        emu.script("del");
        // del removes one of the three items.
        assertEquals(2, ScriptDocument.getChildCount(emu.widget("items")));
        emu.script("capped");
        // capped leaves the count at 2.
        assertEquals(2, ScriptDocument.getChildCount(emu.widget("items")));
    }

    @Test
    public void iterationVisitsEveryItemWhileDeletingThem() throws Exception {
        emu.script("drain");
        // Each label is logged once in order, even though every visit deletes the item it is on.
        assertEquals("xzx", emu.value("log"));
        assertEquals(0, ScriptDocument.getChildCount(emu.widget("items")));
        emu.script("fill");
        emu.script("drainBack");
        // The log is not cleared by fill, so the backward pass appends a second "xzx". The
        // symmetrical x, z, x order reads the same in both directions.
        assertEquals("xzxxzx", emu.value("log"));
        assertEquals(0, ScriptDocument.getChildCount(emu.widget("items")));
    }
}
