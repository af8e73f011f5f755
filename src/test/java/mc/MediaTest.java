/*
 * Checks sound playback through mma and video through mmav on /t/media.xml, against
 * stub.MediaPlayer. The stub exposes the latest player it created, with its state, level, position
 * and full-screen flag. Scripts report errors in the res widget, so an empty res means success and
 * the error tests compare its text. A silent WAV file is written before the emulator starts, so
 * the page can find it.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.MediaPlayer;

/** mma sounds with callbacks and key sounds, mmav video; their error paths. */
public class MediaTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        FileOutputStream out = new FileOutputStream("target/test-classes/t/beep.wav");
        out.write(new byte[1600]); // 0.2 s for the stand-in player
        out.close();
        emu = new HeadlessEmulator("start", "/t/media.xml");
    }

    @Test
    public void soundsPlayWithACallbackAndOnKeys() throws Exception {
        // The script can play a sound before any mma element has been created.
        emu.script("beep"); // a script function before any mma element
        assertEquals("", emu.value("res"));
        emu.waitFor("the end-of-media callback", new HeadlessEmulator.Condition() {
            public boolean met() {
                return "end".equals(emu.value("log"));
            }
        });
        // Once the end-of-media callback has run, the player has been closed.
        assertEquals(Player.CLOSED, MediaPlayer.latest.getState()); // released once played
        emu.script("keys");
        MediaPlayer before = MediaPlayer.latest;
        // Key '#' is bound to a sound: a new player replaces the one before it.
        emu.key(35);
        assertNotSame(before, MediaPlayer.latest);
        before = MediaPlayer.latest;
        Thread.sleep(400);
        // A different sound is bound to the game action, not a key code, so the fire key also
        // creates a new player.
        emu.key(-5); // FIRE, the game action the other sound is bound to
        assertNotSame(before, MediaPlayer.latest);
        emu.script("vol");
        assertEquals(30, MediaPlayer.latest.getLevel());
    }

    @Test
    public void missingFilesAndStoppingNothingAnswerPlainly() throws Exception {
        emu.script("missing");
        assertTrue(emu.value("res").startsWith("Failed to start media"));
        emu.script("stop");
        // Stopping twice with nothing playing leaves res empty.
        emu.script("stop");
        assertEquals("", emu.value("res"));
        emu.script("snap");
        // A snapshot with no video player gives this message.
        assertEquals("Player not initialized", emu.value("res"));
    }

    @Test
    public void videoPlaysInItsAreaTogglesFullScreenAndSavesASnapshot() throws Exception {
        emu.script("play");
        assertEquals("", emu.value("res"));
        final Object[] area = emu.widget("video");
        emu.waitFor("the video in its area", new HeadlessEmulator.Condition() {
            public boolean met() throws Exception {
                emu.screen();
                MediaPlayer video = MediaPlayer.latest;
                // The stub player must be visible and placed at the area widget's position,
                // checked after each paint.
                return video.visible && video.x == Widget.getX(area) && video.y == Widget.getY(area);
            }
        });
        assertTrue(ScriptError.mmapiWorker.hasPlayer());
        emu.script("full");
        assertTrue(MediaPlayer.latest.fullScreen);
        // full toggles: the second call turns full screen off.
        emu.script("full");
        assertFalse(MediaPlayer.latest.fullScreen);
        emu.script("vvol");
        assertEquals(20, MediaPlayer.latest.getLevel());
        File shot = new File("target/home/.microemulator/filesystem/c/photos/shot.png");
        // Deleted first, so a non-empty file proves this snapshot wrote it.
        shot.delete();
        emu.script("snap");
        assertEquals("", emu.value("res"));
        assertTrue(shot.length() > 0);
        emu.script("vstop");
        // vstop releases the video player held by the media worker.
        assertFalse(ScriptError.mmapiWorker.hasPlayer());
    }
}
