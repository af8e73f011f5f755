/*
 * Plays one audio clip at a time through a single shared Player, and starting a clip stops and
 * closes the previous one. Sounds can be bound to key codes or game actions and later played by
 * mmaPlayBound. When a clip started with a callback id reaches its end, that id is handed to
 * Main0.invokeCallback. Each mma method reports success as an empty string and failure as a
 * message built from the exception.
 */
package mc;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class MmaWorker extends ScriptError implements PlayerListener {
    /**
     * Static, so shared by all instances; mmaPlay sets it, and stopping or end of media clears it.
     */
    private static volatile Player player;
    private static String callbackId;
    /**
     * True while the current player was started by mmaPlayBound; this lets one bound sound replace
     * another while other playback is left alone.
     */
    private static volatile boolean soundActive;
    private Hashtable keySounds;
    private Hashtable gameSounds;

    public MmaWorker() {
    }

    protected final String mmaPlay(String path, String mimeType, String callbackId) {
        InputStream stream = null;
        try {
            stream = Main0.openSource(path);
            // An empty MIME type becomes null, so Manager.createPlayer works the type out from the
            // content.
            if (mimeType.length() == 0) {
                mimeType = null;
            }
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            player = Manager.createPlayer(stream, mimeType);
            player.setLoopCount(1);
            // Overwritten on every call, so the id of a replaced clip is lost.
            MmaWorker.callbackId = callbackId;
            player.addPlayerListener(this);
            player.realize();
            player.start();
            return "";
        } catch (Exception e) {
            // On failure the opened stream is closed before the message is returned; stream is
            // still null if openSource itself threw.
            Main0.closeStream(stream);
            return new StringBuffer().append("Failed to start media, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    protected final String mmaStopAll() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
                callbackId = null;
            }
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to stop media, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    protected final String mmaSetVolume(int level) {
        try {
            VolumeControl control;
            if (player != null && (control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                control.setLevel(level);
            }
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to change colume, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    protected final String mmaBindKey(String path, String mimeType, int keyCode) {
        if (keySounds == null) {
            keySounds = new Hashtable();
        }
        return putSound(path, mimeType, new Integer(keyCode), keySounds);
    }

    protected final String mmaBindGameAction(String path, String mimeType, int gameAction) {
        if (gameSounds == null) {
            gameSounds = new Hashtable();
        }
        return putSound(path, mimeType, new Integer(gameAction), gameSounds);
    }

    // An empty path removes the sound bound to the key
    private static String putSound(String path, String mimeType, Integer key, Hashtable table) {
        try {
            if (path.length() == 0) {
                table.remove(key);
                return "";
            }
            if (mimeType.length() == 0) {
                mimeType = null;
            }
            // Stored as {path, mimeType} with an empty type turned into null, the form mmaPlay
            // takes. Binding the same key again replaces the old entry.
            table.put(key, new String[]{path, mimeType});
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to set sound, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        }
    }

    protected final String mmaPlayBound(int keyCode, int gameAction) {
        Hashtable keySounds = this.keySounds;
        Hashtable gameSounds = this.gameSounds;
        // If non-bound playback is running, bound sounds are skipped so they don't cut it off; a
        // playing bound sound is simply replaced.
        if (player != null && !soundActive) {
            return "";
        }
        String[] sounds = null;
        // A key-code binding wins; the game-action table is checked only when the key has none.
        if (keySounds != null) {
            sounds = (String[]) keySounds.get(new Integer(keyCode));
        }
        if (gameSounds != null && sounds == null) {
            sounds = (String[]) gameSounds.get(new Integer(gameAction));
        }
        if (sounds == null) {
            return "";
        }
        // A null callback id means bound sounds never reach Main0.invokeCallback.
        String result = mmaPlay(sounds[0], sounds[1], null);
        if ("".equals(result)) {
            soundActive = true;
        }
        return result;
    }

    public final void playerUpdate(Player source, String event, Object data) {
        // Only end-of-media events are handled: the finished player is closed, the shared player
        // and soundActive are reset, then any pending callback id is passed on once.
        if (event != "endOfMedia") {
            return;
        }
        source.close();
        player = null;
        soundActive = false;
        if (callbackId == null) {
            return;
        }
        Main0.invokeCallback(null, null, callbackId, null, null);
        callbackId = null;
    }
}
