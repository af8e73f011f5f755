/*
 * Drives one video or camera Player shared by all instances, drawn directly on Main.canvas inside
 * the layout widget held in ScriptError.videoWidget. startVideo opens a file, stream or camera
 * source. The started event then fits the picture to the widget area, keeping its aspect ratio,
 * moves it to the widget's screen position and applies the full-screen flag. End of media leaves
 * full screen, repaints the widget and fires an optional callback. Other methods set volume,
 * position and full screen, stop playback and save a snapshot under the device's photo directory.
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

class MmapiWorker extends ScriptError implements PlayerListener {
    private static Player player;
    /**
     * Set only after realize and cleared together with player; toggleFullScreen, setVideoLocation
     * and saveFrame read this field rather than player.
     */
    private static volatile Player videoPlayer;
    /**
     * Desired full-screen state, applied on each started event; stopVideo resets it, and so does
     * end of media while it is set.
     */
    private static volatile boolean fullScreen;
    private static String callbackId;

    protected final boolean hasPlayer() {
        if (player != null) {
            return true;
        }
        return false;
    }

    protected final void toggleFullScreen() {
        // The flag flips even with no video, so it takes effect on the next started event.
        fullScreen = !fullScreen;
        Controllable videoPlayer;
        if ((videoPlayer = MmapiWorker.videoPlayer) == null) {
            return;
        }
        VideoControl control;
        if ((control = (VideoControl) videoPlayer.getControl("VideoControl")) != null) {
            try {
                control.setDisplayFullScreen(fullScreen);
                return;
            } catch (MediaException e) {
                return;
            }
        }
    }

    protected final void setVideoLocation(int displayX, int displayY) {
        Controllable videoPlayer;
        if ((videoPlayer = MmapiWorker.videoPlayer) == null) {
            return;
        }
        VideoControl control;
        if ((control = (VideoControl) videoPlayer.getControl("VideoControl")) != null
                && (control.getDisplayX() != displayX || control.getDisplayY() != displayY)) {
            control.setDisplayLocation(displayX, displayY);
        }
    }

    protected final String startVideo(String source, String mimeType, String callbackId) {
        InputStream stream = null;
        try {
            int isCapture = 0;
            if (source.equals("capture")) {
                isCapture = 1;
            }
            int isRtsp = 0;
            if (source.startsWith("rtsp")) {
                isRtsp = 1;
            }
            if (mimeType.length() == 0) {
                mimeType = null;
            }
            // The previous player is stopped and closed first, so only one video exists at a time.
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                videoPlayer = null;
            }
            l1: {
                Player localPlayer;
                if (isCapture != 0) {
                    // Falls back to a video-only capture when audio+video capture is unavailable
                    try {
                        player = Manager.createPlayer("capture://audio_video");
                        // break skips the assignment below, since player is already set.
                        break l1;
                    } catch (Exception e) {
                        localPlayer = Manager.createPlayer("capture://video");
                    }
                } else {
                    localPlayer = isRtsp != 0 ? Manager.createPlayer(source)
                            : source.startsWith("http://") ? Manager.createPlayer(source.trim())
                            : Manager.createPlayer(stream = Main0.openSource(source), mimeType);
                }
                player = localPlayer;
            }
            MmapiWorker.callbackId = callbackId;
            player.addPlayerListener(this);
            player.realize();
            VideoControl control = (VideoControl) player.getControl("VideoControl");
            // Capture players get no loop count; every other source plays once.
            if (isCapture == 0) {
                player.setLoopCount(1);
            }
            // Published before prefetch and start, so setVideoLocation, toggleFullScreen and
            // saveFrame can reach it while playback is starting.
            videoPlayer = player;
            player.prefetch();
            if (control != null) {
                // Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video straight onto
                // Main.canvas.
                control.initDisplayMode(1, Main.canvas);
            }
            player.start();
            if (control != null && ScriptError.videoWidget != null) {
                if (isCapture != 0) {
                    int pixelHeight = Main0.screenHeight;
                    // A camera picture fills the screen width at a 3:4 height, placed at the
                    // top-left corner. For a 240x320 screen, bufferSize is 240/4*3*1024/320 = 576
                    // and the height is 320*576/1024 = 180.
                    int bufferSize = Main0.screenWidth / 4 * 3 * 1024 / pixelHeight;
                    int displayHeight = Main0.screenHeight * bufferSize / 1024;
                    control.setDisplayLocation(0, 0);
                    control.setDisplaySize(Main0.screenWidth, displayHeight);
                }
                // Shown here only when a video widget exists; started shows it again after placing
                // it.
                control.setVisible(true);
            }
            return "";
        } catch (Exception e) {
            Main0.closeStream(stream);
            return new StringBuffer().append("Failed to start media, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    protected final String stopVideo() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                videoPlayer = null;
                callbackId = null;
            }
            fullScreen = false;
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to stop media, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    protected final String mmavVolume(int level) {
        try {
            VolumeControl control;
            if (player != null && (control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                control.setLevel(level);
            }
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to change volume, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        try {
            // Runs only when the player has a VideoControl and a video widget exists. The picture
            // is sized and positioned under Main0's update lock, then shown with the current
            // full-screen state.
            if (event == "started") {
                VideoControl control;
                if ((control = (VideoControl) source.getControl("VideoControl")) != null && ScriptError.videoWidget != null) {
                    fitVideo(control);
                    Main0.lockUpdate();
                    centerVideo(control);
                    Main0.unlockUpdate();
                    control.setVisible(true);
                    control.setDisplayFullScreen(fullScreen);
                }
                return;
            }
            // If full screen was on, it is left (errors ignored), the widget is repainted and the
            // flag cleared. Any pending callback id is then used once.
            if (event == "endOfMedia") {
                VideoControl control;
                if ((control = (VideoControl) source.getControl("VideoControl")) != null && fullScreen) {
                    try {
                        control.setDisplayFullScreen(false);
                    } catch (MediaException e) {}
                    Main0.lockUpdate();
                    repaintLocked(ScriptError.videoWidget);
                    Main0.unlockUpdate();
                    fullScreen = false;
                }
                if (callbackId != null) {
                    Main0.invokeCallback(null, null, callbackId, null, null);
                    callbackId = null;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void fitVideo(VideoControl control) {
        fitVideoTo(control, control.getSourceWidth(), control.getSourceHeight());
    }

    // Scales the source size into the available area, keeping the aspect ratio
    private static void fitVideoTo(VideoControl control, int sourceWidth, int sourceHeight) {
        // With a 176x144 area, a 320x240 source is larger on both axes. Since 176*240 < 320*144
        // the width limits it, giving 176x132.
        int displayWidth;
        int displayHeight;
        if (sourceWidth > Widget.videoWidth && sourceHeight > Widget.videoHeight) {
            if (Widget.videoWidth * sourceHeight > sourceWidth * Widget.videoHeight) {
                displayWidth = sourceWidth * Widget.videoHeight / sourceHeight;
                displayHeight = Widget.videoHeight;
            } else {
                displayHeight = sourceHeight * Widget.videoWidth / sourceWidth;
                displayWidth = Widget.videoWidth;
            }
        } else if (sourceWidth <= Widget.videoWidth) {
            if (sourceHeight > Widget.videoHeight) {
                displayWidth = sourceWidth * Widget.videoHeight / sourceHeight;
                displayHeight = Widget.videoHeight;
            } else if (Widget.videoWidth * sourceHeight > sourceWidth * Widget.videoHeight) {
                displayWidth = sourceWidth * Widget.videoHeight / sourceHeight;
                displayHeight = Widget.videoHeight;
            } else {
                displayHeight = sourceHeight * Widget.videoWidth / sourceWidth;
                displayWidth = Widget.videoWidth;
            }
        } else {
            displayHeight = sourceHeight * Widget.videoWidth / sourceWidth;
            displayWidth = Widget.videoWidth;
        }
        // The widget is resized and laid out again only when its size changed. The control gets
        // only a positive size that differs from its current one.
        if (Widget.getWidth(ScriptError.videoWidget) != displayWidth || Widget.getHeight(ScriptError.videoWidget) != displayHeight) {
            Widget.setWidth(ScriptError.videoWidget, displayWidth);
            Widget.setHeight(ScriptError.videoWidget, displayHeight);
            relayoutVideo();
        }
        if (displayWidth > 0 && displayHeight > 0
                && (control.getDisplayWidth() != displayWidth || control.getDisplayHeight() != displayHeight)) {
            try {
                control.setDisplaySize(displayWidth, displayHeight);
                return;
            } catch (MediaException e) {
                return;
            }
        }
    }

    private static void relayoutVideo() {
        Object[] slot;
        // Only a widget attached to a parent is laid out again. If focus entries exist, one is
        // popped and put back only when it is the root widget itself; the widget is then
        // repainted.
        if (Widget.getParent(slot = ScriptError.videoWidget) != null) {
            Object[] current = null;
            Object[] saved = Main0.rootWidget;
            if (Main0.focusDepth() > 0) {
                current = Main0.popFocus();
            }
            if (current != null && current == saved) {
                Main0.restoreFocus(current);
            }
            repaintLocked(slot);
        }
    }

    private static void repaintLocked(Object[] widget) {
        Main0.lockUpdate();
        try {
            Widget.repaint(widget);
        } finally {
            // Unlock and flush sit in finally, so the update lock is released even when repaint
            // throws.
            Main0.unlockUpdate();
            Main0.flushUpdates();
        }
    }

    private static void centerVideo(VideoControl control) {
        // Starts from the widget's own position and subtracts the shift of every ancestor whose
        // type is 16.
        int displayX = Widget.getX(ScriptError.videoWidget);
        int displayY = Widget.getY(ScriptError.videoWidget);
        Object[] cursor = ScriptError.videoWidget;
        while ((cursor = Widget.getParent(cursor)) != null) {
            if (Widget.typeOf(cursor) == 16) {
                displayX -= Widget.getShiftX(cursor);
                displayY -= Widget.getShiftY(cursor);
            }
        }
        Object[] focused = Main0.rootWidget;
        String platform;
        // On two platform prefixes, with a root widget present and a screen taller than 144, the
        // picture is moved 44 pixels up.
        if (((platform = Main0.getSystemProperty("microedition.platform", "")).startsWith("Nokia6260") || platform.startsWith("Nokia6600"))
                && focused != null && Main0.screenHeight > 144) {
            displayY -= 44;
        }
        control.setDisplayLocation(displayX, displayY);
    }

    private static String[] splitString(String s, char c) {
        Vector parts = new Vector();
        int indexOf;
        // Unlike Main.splitList, empty pieces are kept: "a  b" split on a space gives [a, "", b].
        for (; (indexOf = s.indexOf(c)) != -1; s = s.substring(indexOf + 1)) {
            parts.addElement(s.substring(0, indexOf).trim());
        }
        parts.addElement(s.trim());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Picks a snapshot encoding, preferring JPEG over PNG; returns {encoding, extension}
    private String[] snapshotEncoding() {
        String[] result;
        (result = new String[2])[0] = "encoding=png";
        result[1] = "png";
        String property;
        // Without the property, the default PNG request is returned.
        if ((property = System.getProperty("video.snapshot.encodings")) == null) {
            return result;
        }
        String[] encodings = splitString(property, ' ');
        // Search order is jpeg, JPEG, jpg, JPG, png, PNG, and the first entry containing the term
        // wins. Only jpeg and JPEG matches get a 640x480 size appended, and only when the entry
        // has no width.
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].indexOf("jpeg") != -1) {
                result[0] = encodings[i];
                result[1] = "jpeg";
                if (result[0].indexOf("width") == -1) {
                    result[0] = new StringBuffer().append(result[0]).append("&width=640&height=480").toString();
                }
                return result;
            }
        }
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].indexOf("JPEG") != -1) {
                result[0] = encodings[i];
                result[1] = "JPEG";
                if (result[0].indexOf("width") == -1) {
                    result[0] = new StringBuffer().append(result[0]).append("&width=640&height=480").toString();
                }
                return result;
            }
        }
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].indexOf("jpg") != -1) {
                result[0] = encodings[i];
                result[1] = "jpg";
                return result;
            }
        }
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].indexOf("JPG") != -1) {
                result[0] = encodings[i];
                result[1] = "JPG";
                return result;
            }
        }
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].indexOf("png") != -1) {
                result[0] = encodings[i];
                result[1] = "png";
                return result;
            }
        }
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].indexOf("PNG") != -1) {
                result[0] = encodings[i];
                result[1] = "PNG";
                return result;
            }
        }
        return result;
    }

    private static String photosDirectory() {
        String photosDir;
        // fileconn.dir.photos is preferred. Otherwise the other property keeps only the text up to
        // its second-to-last slash ("a/b/c/" becomes "a/b/"). If both fail, a fixed root is used.
        if ((photosDir = System.getProperty("fileconn.dir.photos")) == null || photosDir.equals("")) {
            String raw;
            String base;
            if ((raw = System.getProperty("filconn.dir.photos")) != null) {
                photosDir = (base = raw
                        .substring(0, raw.lastIndexOf('/'))).substring(0, base.lastIndexOf('/') + 1);
            }
        }
        if (photosDir == null || photosDir.equals("")) {
            photosDir = "file:///root1/";
        }
        return photosDir;
    }

    /**
     * Synchronized, so two saves on the same worker run one after the other. The frame is captured
     * before the owner check, so a noop owner still takes a snapshot before saveNotSupported is
     * returned. The file goes to the photo directory followed by s.
     */
    protected final synchronized String saveFrame(String s, ScriptError owner) {
        Controllable videoPlayer;
        if ((videoPlayer = MmapiWorker.videoPlayer) == null) {
            return "Player not initialized";
        }
        VideoControl control;
        if ((control = (VideoControl) videoPlayer.getControl("VideoControl")) == null) {
            return "Unable to get video control";
        }
        String[] encoding = snapshotEncoding();
        byte[] snapshot;
        try {
            snapshot = control.getSnapshot(encoding[0]);
        } catch (MediaException e) {
            return new StringBuffer().append("Failed to capture photo, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
        if (owner == noopWorker) {
            return ScriptError.saveNotSupported();
        }
        owner.writeFile(new StringBuffer().append(photosDirectory()).append(s).toString(), new ByteArrayInputStream(snapshot));
        return "";
    }
}
