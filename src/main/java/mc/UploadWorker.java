/*
 * Keeps a queue of files to send by HTTP POST and a background thread that works through it.
 * startUpload starts that thread, which runs run(). run sends the head of the queue and removes it
 * only once the send succeeds. The volatile sender field works as the stop signal: clearing it
 * ends the loop after the current file, and the cancelled flag also breaks off the file's copy.
 * The sender thread writes the progress fields that uploadStatus reads, while the listing methods
 * build "inc" item nodes for folder, file and photo browsing.
 */
package mc;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

// The uploader: browses folders, files and photos (JSR-75), loads thumbnails through the JPEG worker
// and sends queued files by HTTP POST, one request a file, its fields as X-Upload-* headers
class UploadWorker extends FileWorker implements Runnable {
    /**
     * Each entry holds [0] a URL, or "" to use startUpload's URL, then [1] a file path, then
     * name/value pairs sent as X-Upload-<name> headers.
     */
    private final Vector queue = new Vector();
    /**
     * run compares this field with its own thread, so setting it to null, or to a newer thread,
     * makes the running loop stop after its current file.
     */
    private volatile Thread sender;
    private volatile boolean cancelled;
    private String uploadUrl;
    private String destination;
    private String fileName = "none";
    private int fileSize;
    private int bytesSent;
    private String message = "Idle";

    String getDescription() {
        return "JSR-75 files, HTTP POST";
    }

    String addUpload(String url, String description, String type, String name, String uid, String sid, String perm,
            String file) {
        queue.addElement(new String[] { url, file, "description", description, "type", type, "name", name, "uid", uid,
                "sid", sid, "perm", perm });
        return "";
    }

    /**
     * descriptions must have at least as many elements as files.
     */
    String addUploadFiles(String url, String[] files, String[] descriptions) {
        for (int i = 0; i < files.length; i++) {
            queue.addElement(new String[] { url, files[i], "description", descriptions[i] });
        }
        return "";
    }

    // Sends the queue in the background; a file queued with no URL goes to this one
    String startUpload(String url, String destination) {
        if (sender != null) {
            return "Upload running";
        }
        uploadUrl = url;
        this.destination = destination;
        // Cleared so that an earlier cancel does not break off the new upload.
        cancelled = false;
        (sender = new Thread(this)).start();
        return "";
    }

    // The file being sent is finished, the rest stays queued
    String stopUpload() {
        sender = null;
        return "";
    }

    String cancelUpload() {
        cancelled = true;
        sender = null;
        queue.removeAllElements();
        message = "Cancelled";
        return "";
    }

    /**
     * Holds the name, size, bytes sent and message, in that order; the sender thread may be
     * changing them meanwhile.
     */
    Vector uploadStatus() {
        Vector status = new Vector();
        status.addElement(fileName);
        status.addElement(String.valueOf(fileSize));
        status.addElement(String.valueOf(bytesSent));
        status.addElement(message);
        return status;
    }

    // One sender at a time: a restarted upload waits for the file a stopped one is still sending
    public synchronized void run() {
        Thread self = Thread.currentThread();
        String[] entry;
        try {
            // A file is removed only after send returns, so a failing file stays at the head of
            // the queue when the exception ends the loop.
            while (sender == self && !queue.isEmpty()) {
                send(entry = (String[]) queue.firstElement());
                queue.removeElement(entry);
            }
            if (sender == self) {
                message = "Done";
            }
        } catch (Exception e) {
            // While cancelled, any exception from the broken-off send is reported as Cancelled,
            // not Failed.
            message = cancelled ? "Cancelled" : new StringBuffer().append("Failed: ").append(e).toString();
        }
        // The field is cleared only if it is still this thread, so a sender started meanwhile is
        // not erased.
        if (sender == self) {
            sender = null;
        }
    }

    private void send(String[] entry) throws Exception {
        FileConnection file = open(entry[1]);
        InputStream in = null;
        HttpConnection http = null;
        OutputStream out = null;
        try {
            in = file.openInputStream();
            fileName = file.getName();
            fileSize = (int) file.fileSize();
            bytesSent = 0;
            message = "Sending";
            http = (HttpConnection) Connector.open("".equals(entry[0]) ? uploadUrl : entry[0]);
            http.setRequestMethod(HttpConnection.POST);
            // The declared length is the file's full size.
            http.setRequestProperty("Content-Length", String.valueOf(fileSize));
            http.setRequestProperty("X-Upload-file", fileName);
            if (destination != null) {
                http.setRequestProperty("X-Upload-dest", destination);
            }
            // Pairs start at index 2: {"", "f", "type", "jpg"} adds the header X-Upload-type: jpg.
            for (int i = 2; i < entry.length; i += 2) {
                http.setRequestProperty(new StringBuffer().append("X-Upload-").append(entry[i]).toString(), entry[i + 1]);
            }
            out = http.openOutputStream();
            byte[] buffer = new byte[1024];
            // The file is copied in 1 KB chunks, with bytesSent growing after each write;
            // cancelled is checked before each read.
            for (int count; !cancelled && (count = in.read(buffer)) != -1; bytesSent += count) {
                out.write(buffer, 0, count);
            }
            // The body is closed before the response code is read, and out is set to null so the
            // finally block does not close it a second time.
            out.close();
            out = null;
            int status = http.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new Exception(new StringBuffer().append("HTTP ").append(status).toString());
            }
        } finally {
            Main0.closeStream(in);
            Main0.closeOutput(out);
            Main0.closeConnection(http);
            close(file);
        }
    }

    // Sub-folders of path ("" lists the roots)
    String[] listDirs(String path) {
        return list(path, true, false);
    }

    // Files of folder dir from position index, at most rows of them (type 1: images only), shown in
    // target; returns their paths for the thumbnails
    String[] listFiles(int index, int type, int rows, String dir, Object[] target) {
        String[] names = list(dir, false, type == 1);
        // The count is clamped between 0 and rows: with 25 names, index 20 and rows 10 it gives 5,
        // and an index past the end gives 0.
        int count = Math.max(0, Math.min(rows, names.length - index));
        String[] paths = new String[count];
        // The target's content is replaced by count items, whose IDs 0..count-1 match the name_i
        // variables written below.
        Main0.setContent(Main0.currentContext(), target, items(count));
        for (int i = 0; i < count; i++) {
            writeVariable(new StringBuffer().append("name_").append(i).toString(), names[index + i]);
            // Paths are dir followed by the name, so dir must end with "/".
            paths[i] = new StringBuffer().append(dir).append(names[index + i]).toString();
        }
        Widget.requestRelayout(target);
        return paths;
    }

    String[] listPhotos() {
        return list(currentDirPath(), false, true);
    }

    String currentDirPath() {
        return Main0.getSystemProperty("fileconn.dir.photos", "file:///c/photos/");
    }

    Object[] newRecord() {
        // Makes one item for each photo, up to 10.
        return items(Math.min(10, listPhotos().length));
    }

    Image loadImage(String path, int maxSize) throws Exception {
        InputStream in = openFile(path);
        try {
            // A null stream gives a null image.
            return in == null ? null : jpegWorker.loadThumbnail(in, maxSize);
        } finally {
            Main0.closeStream(in);
        }
    }

    private static String[] list(String path, boolean folders, boolean images) {
        Vector names = new Vector();
        FileConnection folder = null;
        try {
            // For "" the roots are listed and folder stays null; otherwise the folder is opened.
            Enumeration entries = "".equals(path) ? FileSystemRegistry.listRoots() : (folder = open(path)).list();
            while (entries.hasMoreElements()) {
                String name = (String) entries.nextElement();
                String lower = name.toLowerCase();
                // A trailing "/" marks a folder entry; with images set, only names ending in .png,
                // .jpg, .jpeg or .gif pass, case ignored.
                if (name.endsWith("/") == folders && (!images || lower.endsWith(".png") || lower.endsWith(".jpg")
                        || lower.endsWith(".jpeg") || lower.endsWith(".gif"))) {
                    names.addElement(name);
                }
            }
        } catch (Exception e) {
        } finally {
            close(folder);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // One /sb/b_fsystemdir.xml item a name, as uploader fillDirs shows folders
    private static Object[] items(int count) {
        Object[] list = ScriptDocument.createNode("ngui");
        for (int i = 0; i < count; i++) {
            Object[] item = ScriptDocument.createNode("inc");
            ScriptDocument.setAttribute(item, "src", "/sb/b_fsystemdir.xml");
            ScriptDocument.setAttribute(item, "ID", String.valueOf(i));
            ScriptDocument.addChild(list, item);
        }
        return list;
    }
}
