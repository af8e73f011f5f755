/*
 * Stand-in for a phone's media player (JSR-135), handed out by the stand-in Manager. It plays nothing
 * aloud and shows no picture: it realizes, starts, reports "started" to its listeners and, once its
 * data is consumed (streams and http at 8000 bytes a second; capture and rtsp run until stopped),
 * "endOfMedia". Its VolumeControl keeps its level; its VideoControl keeps location, size, visibility
 * and full-screen state and returns a PNG snapshot. The latest player is kept for tests to read.
 */
package stub;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaPlayer implements Player, VolumeControl, VideoControl, Runnable {
    public static volatile MediaPlayer latest;

    private final InputStream data;
    private final String locator;
    private final String type;
    private final Vector listeners = new Vector();
    private volatile int state = UNREALIZED;
    private volatile Thread playing;
    private int level = 100;
    private boolean muted;
    public int x;
    public int y;
    public int width = 160;
    public int height = 120;
    public boolean visible;
    public boolean fullScreen;

    public MediaPlayer(InputStream data, String locator, String type) {
        this.data = data;
        this.locator = locator;
        this.type = type;
        latest = this;
    }

    private boolean isVideo() {
        return locator != null || type != null && type.startsWith("video");
    }

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        state = Math.max(state, REALIZED);
    }

    public void prefetch() throws MediaException {
        realize();
        state = Math.max(state, PREFETCHED);
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            (playing = new Thread(this)).start();
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        send(PlayerListener.STARTED, new Long(0));
        try {
            InputStream in = locator != null && locator.startsWith("http") ? new URL(locator).openStream() : data;
            byte[] buffer = new byte[800];
            while (playing == self && (in == null || in.read(buffer) != -1)) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            send(PlayerListener.ERROR, e.toString());
        }
        if (playing == self) {
            playing = null;
            state = PREFETCHED;
            send(PlayerListener.END_OF_MEDIA, new Long(0));
        }
    }

    private void send(String event, Object value) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, value);
        }
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            playing = null;
            state = PREFETCHED;
            send(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate() {
        playing = null;
        state = Math.min(state, REALIZED);
    }

    public void close() {
        playing = null;
        state = CLOSED;
        send(PlayerListener.CLOSED, null);
    }

    /**
     * Media time stays at 0 and the duration is always unknown. A real Player moves its media time
     * as it plays and reports the duration where it is known.
     */
    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    /**
     * The count is ignored and media plays once. A real Player repeats it count times and rejects
     * a count of 0.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return isVideo() ? new Control[] { this, this } : new Control[] { this };
    }

    public Control getControl(String name) {
        return name.endsWith("VolumeControl") || name.endsWith("VideoControl") && isVideo() ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        return this.level = Math.max(0, Math.min(100, level));
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns null for every mode. A real VideoControl returns a GUI object for USE_GUI_PRIMITIVE.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getDisplayX() {
        return x;
    }

    public int getDisplayY() {
        return y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Any size is accepted here, while a real VideoControl rejects a width or height that is not
     * positive.
     */
    public void setDisplaySize(int width, int height) throws MediaException {
        this.width = width;
        this.height = height;
    }

    public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
        this.fullScreen = fullScreen;
    }

    public int getSourceWidth() {
        return 160;
    }

    public int getSourceHeight() {
        return 120;
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    /**
     * The image type is ignored and the result is always a dark grey PNG. A real VideoControl
     * encodes the requested type or throws MediaException.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage image = new BufferedImage(getSourceWidth(), getSourceHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
