/*
 * Maps script paths to JSR-75 file URLs and reads, writes, caches and deletes files through
 * FileConnection. fileUrl turns a relative name into a URL under the app's folder, and open wraps
 * that URL in a connection. Every other method goes through open or fileUrl, and each closes its
 * connection with close, which ignores null and close errors. Reads report failure by returning
 * null, writeFile throws a ScriptError with code 2, and the existence checks in saveText and
 * deleteFile swallow their own errors.
 */
package mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

// JSR-75 files for filePut/fileCache/fileDel and file sources; a name without file:// is taken
// below the app's own folder: fileconn.dir.private, else midc/ on the first root
class FileWorker extends ScriptError {

    static String fileUrl(String path) {
        if (path.startsWith("file://")) {
            return path;
        }
        String base = System.getProperty("fileconn.dir.private");
        if (base == null) {
            // When there are no roots, nextElement throws, and each caller meets this as an
            // ordinary failure.
            base = new StringBuffer().append("file:///").append(FileSystemRegistry.listRoots().nextElement())
                    .append("midc/").toString();
        }
        return new StringBuffer().append(base).append(path.startsWith("/") ? path.substring(1) : path).toString();
    }

    static FileConnection open(String path) throws IOException {
        return (FileConnection) Connector.open(fileUrl(path));
    }

    static void close(FileConnection file) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
        }
    }

    InputStream openFile(String path) {
        FileConnection file = null;
        try {
            file = open(path);
            // A missing file gives null rather than an exception, so readFile can pass absence on
            // as null.
            return file.exists() ? file.openInputStream() : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(file); // an open stream keeps reading
        }
    }

    byte[] readFile(String path) {
        InputStream in = openFile(path);
        try {
            // The hint of 1024 only presizes the buffer, and it also becomes Main0's expected byte
            // count for the progress bar.
            return in == null ? null : Main0.readAll(in, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            Main0.closeStream(in);
        }
    }

    // Creates or truncates the file, and the folders above it, and copies in into it
    void writeFile(String path, InputStream in) {
        String url = fileUrl(path);
        FileConnection file = null;
        OutputStream out = null;
        try {
            for (int at = url.indexOf('/', 8); (at = url.indexOf('/', at + 1)) > 0;) {
                FileConnection folder = (FileConnection) Connector.open(url.substring(0, at + 1));
                if (!folder.exists()) {
                    folder.mkdir();
                }
                close(folder);
            }
            file = (FileConnection) Connector.open(url);
            if (file.exists()) {
                // Truncating an existing file means a shorter new content leaves none of the old
                // bytes behind.
                file.truncate(0);
            } else {
                file.create();
            }
            out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1;) {
                out.write(buffer, 0, count);
            }
            // Closing here lets a failed flush on close surface as a ScriptError; nulling out
            // keeps the finally block from closing it twice.
            out.close();
            out = null;
        } catch (Exception e) {
            throw new ScriptError(2, e);
        } finally {
            // The input stream is closed on success and on failure alike, so the caller must not
            // use it afterwards.
            Main0.closeStream(in);
            Main0.closeOutput(out);
            close(file);
        }
    }

    // fileCache: copies source into file destination unless that file is there already
    void saveText(String destination, String source) {
        FileConnection file = null;
        try {
            file = open(destination);
            // An existing destination is left untouched, and a failing check also counts as "do
            // not write".
            if (file.exists()) {
                return;
            }
        } catch (Exception e) {
            return;
        } finally {
            close(file);
        }
        // openSource runs outside the try, so a source that cannot be found throws to the caller
        // before anything is written.
        writeFile(destination, Main0.openSource(source));
    }

    // Deletes the named file; with no name, every file of the app's own folder
    void deleteFile(String path) {
        FileConnection file = null;
        try {
            // With null, the empty path resolves to the app's folder itself. Each name that list()
            // returns is then deleted through this same method, relative to that folder. The first
            // failure ends the whole walk silently.
            file = open(path == null ? "" : path);
            if (path != null) {
                file.delete();
                return;
            }
            for (Enumeration names = file.list(); names.hasMoreElements();) {
                deleteFile((String) names.nextElement());
            }
        } catch (Exception e) {
        } finally {
            close(file);
        }
    }
}
