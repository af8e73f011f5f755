/*
 * Checks the animation clock, the sine table and fade curve, screen transition effects, the
 * marquee and eased viewport scrolling against the page /t/anim.xml. A single HeadlessEmulator is
 * shared by every test in the class. The first test pauses the application so that frames advance
 * only when frameAt calls the frame step on the display thread. The other tests let the running
 * clock move things and poll the painted screen until the effect or scroll has finished.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Animations and midc functions, transitions, animated widgets; the sine and fade rules. */
public class AnimationTest {
    /**
     * Created once in start and shared by all tests. Each test either opens the page again or only
     * reads widgets whose state the earlier tests leave alone.
     */
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        // The "start" property makes /t/anim.xml the first page shown.
        emu = new HeadlessEmulator("start", "/t/anim.xml");
    }

    // one frame of the clock at ms after the script started its animations
    private static void frameAt(final long started, final int ms) throws Exception {
        // stepFrame is run on the display thread through callSerially, so it does not race the
        // MIDlet's own event handling.
        Main.display.callSerially(new Runnable() {
            public void run() {
                // started is wall-clock time and stepFrame takes time since Main.startTime, so the
                // offset between the two is added. For example, a script started 5000 ms after
                // start-up gives stepFrame(5600) for ms = 600.
                Main0.stepFrame((int) (started - Main.startTime) + ms);
            }
        });
        // Waits until the queued frame and anything it posted have run, so the assertions see its
        // result.
        emu.flush();
    }

    @Test
    public void segmentsFollowOneAnotherFramesFlipAndStopCancels() throws Exception {
        // While paused the frame clock stands still (LifeCycleTest checks this), so frameAt
        // decides exactly which instant each assertion sees.
        Main.app.pauseApp(); // the test steps the frames itself
        Object[] dot = emu.widget("dot");
        // Taken just before the script starts the animations, so frameAt offsets are measured from
        // roughly the same moment.
        long started = System.currentTimeMillis();
        emu.script("move");
        frameAt(started, 600);
        // At 600 ms, 200 + 600 * 600 / 1000 = 560. The lower bound leaves room for the few
        // milliseconds between taking started and the script starting the animation.
        assertTrue(Widget.getX(dot) > 540 && Widget.getX(dot) <= 560); // 200 + 600 * 600 / 1000
        // Integer division: 3 * 600 / 1500 = 1800 / 1500 = 1.
        assertEquals(1, Main0.intData(dot)[9]); // 3 * 600 / 1500
        frameAt(started, 1600);
        // At 1600 ms the first segment is over and the dot is 600 ms into the second segment,
        // heading from 600 back to 0.
        assertTrue(Widget.getX(dot) >= 440 && Widget.getX(dot) < 460); // the second segment, 600 back to 0
        assertEquals(3, Main0.intData(dot)[9]);
        emu.script("stop");
        // The frame 300 ms later must leave the dot where stop left it.
        frameAt(started, 1900);
        assertTrue(Widget.getX(dot) >= 440 && Widget.getX(dot) < 460);
        // Stopping does not remove the widget or change its place among the stage's children.
        assertSame(dot, Widget.childAt(emu.widget("stage"), 1));
        emu.script("waves");
        assertEquals("1024,1024,-1024,0", Widget.getDisplayText(emu.widget("wave")));
        // Restarts the clock so the later tests see frames running again.
        Main.app.startApp();
    }

    @Test
    public void sineHas256StepsAndFadeEasesMonotonically() {
        // 32 of 256 steps is an eighth of a turn, where the sine is about 0.7071 of its peak;
        // 0.7071 * 1024 rounds to 724.
        assertEquals(724, Main0.sine(32));
        assertEquals(Main0.sine(10), -Main0.sine(-10));
        // Fade input is clamped: below 0 gives fully transparent, and 64 or more gives fully
        // opaque.
        assertEquals(0, Main0.fadeAlpha(-5));
        assertEquals(255, Main0.fadeAlpha(64));
        assertEquals(255, Main0.fadeAlpha(99));
        // Each step from 0 to 64 may only raise alpha, so the fade never flickers back.
        for (int t = 1; t <= 64; t++) {
            assertTrue(Main0.fadeAlpha(t) >= Main0.fadeAlpha(t - 1));
        }
    }

    @Test
    public void effectsSlideTheOldScreenAway() throws Exception {
        emu.open("/t/anim.xml");
        emu.script("slowFx"); // the wave text is written after the snapshot of the screen without it
        // Paints one frame of the slow effect, which shows the stored snapshot sliding away; shown
        // then copies it.
        emu.screen();
        BufferedImage sliding = emu.shown();
        // Dropping the snapshot on the display thread ends the effect, so the next paint shows the
        // live page with the wave text.
        Main.display.callSerially(new Runnable() {
            public void run() {
                Main0.effectSnapshot = null;
            }
        });
        assertFalse(HeadlessEmulator.same(sliding, emu.screen()));
        emu.script("nextFx");
        assertEquals("anim2", Main0.pageName(Main0.topContext));
        assertEquals(1, Main0.effect);
        // Each poll repaints, so the effect keeps advancing until it clears its snapshot.
        emu.waitFor("the end of the effect", new HeadlessEmulator.Condition() {
            public boolean met() throws Exception {
                emu.screen();
                return Main0.effectSnapshot == null;
            }
        });
        // The effect number goes back to 0 once the transition is done. back then returns to the
        // previous page for the next tests.
        assertEquals(0, Main0.effect);
        emu.back();
    }

    @Test
    public void marqueeMovesAndViewportsScrollEased() throws Exception {
        emu.open("/t/anim.xml");
        Object[] ticker = emu.widget("ticker");
        emu.screen();
        BufferedImage first = emu.shown();
        // Gives the marquee clock time to move the text before the second paint.
        Thread.sleep(300);
        BufferedImage second = emu.screen();
        boolean moved = false;
        // Compares one pixel row, 6 pixels below the ticker's top, across the ticker's width. A
        // single changed pixel counts as movement.
        for (int x = Widget.getX(ticker); x < Widget.getX(ticker) + Widget.getWidth(ticker); x++) {
            moved |= first.getRGB(x, Widget.getY(ticker) + 6) != second.getRGB(x, Widget.getY(ticker) + 6);
        }
        assertTrue(moved);
        emu.script("far");
        // shakingWidget holds the viewport while its eased scroll is running and is cleared at the
        // end of the scroll.
        assertSame(emu.widget("view"), Widget.shakingWidget);
        emu.waitFor("the end of the eased scroll", new HeadlessEmulator.Condition() {
            public boolean met() throws Exception {
                emu.screen();
                return Widget.shakingWidget == null;
            }
        });
        assertFalse(Widget.getShiftY(emu.widget("view")) == 0);
        Object[] view = emu.widget("view");
        int shiftY = Widget.getShiftY(view);
        // Moving focus to a field that lies past both edges must shift the viewport in both
        // directions at once.
        emu.key(-2); // down to a field beyond the right and the bottom edge: both scroll
        assertTrue(Widget.getShiftX(view) > 0);
        assertTrue(Widget.getShiftY(view) > shiftY);
    }
}
