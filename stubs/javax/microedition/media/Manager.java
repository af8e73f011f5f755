/*
 * Stand-in for the phone's media device behind javax.microedition.media.Manager. MicroEmulator's own
 * Manager plays only through a sound device (none here) and has no video or capture; this one hands
 * out stub.MediaPlayer players for the locators and streams mc.MmaWorker and mc.MmapiWorker use.
 * It is ahead of MicroEmulator on the class path (target/midc-stubs.jar), so it replaces that Manager.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import stub.MediaPlayer;

public final class Manager {
    private Manager() {
    }

    /** capture://..., rtsp://... and http://... locators. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return new MediaPlayer(null, locator, null);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        return new MediaPlayer(stream, null, type);
    }
}
