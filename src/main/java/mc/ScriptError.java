/*
 * Runs the command set of a small scripting runtime and also serves as its exception, task and
 * worker base type. As an exception it carries a numeric code and a message. As a task, the
 * errorCode chosen by a factory method selects what run() or commandAction() does with the payload
 * kept in cause. As a worker base, every platform hook returns a "not detected" string, null or
 * nothing, and loaded subclasses or noopWorker fill the static worker fields. Script commands
 * arrive either through dispatchCommand, which routes on a node's "t" attribute to a run* method
 * that turns attributes into value arrays, or through dispatchOp and callOp, which look the name
 * up in commandIndex; both paths end in the same per-command bodies. Those bodies share static
 * state: outputBuffer and pendingData carry request bodies from the wrap commands to the send and
 * store commands, the two store handles, the bundle stream cache, and the cookie and profile
 * headers sent with every HTTP request.
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// Script error type that also serves as the script command dispatcher, the
// base (no-op) worker and a deferred task for Runnable/CommandListener use.
public class ScriptError extends RuntimeException implements Runnable,
		CommandListener {
	/**
	 * Remembered from the previous file listing request: fillFilesFromArgs and uploadFillFiles
	 * fall back to these when an argument is missing or not a number, and store each value they
	 * parse successfully, so later calls can pass only the values that change.
	 */
	private static int lastIndex = 0;
	private static int lastMaxThumb = 30;
	private static int lastRowLimit = 4;
	private static String lastStartDir = "";
	/**
	 * For an exception this is the code getCode returns; for a task instance it selects the branch
	 * in run() (5 to 17) or in commandAction() (1 or 3).
	 */
	private int errorCode;
	private String detail;
	/**
	 * Holds the wrapped Throwable for exceptions, or the task payload (an Object[] node, a String
	 * url, an Integer, or a String[]/Object[] pair) that run() casts back according to errorCode.
	 */
	private Object cause;
	/**
	 * Shared zero-length argument list, passed when a function or command is called with no
	 * arguments.
	 */
	private static final Object[][] emptyArgs = new Object[0][];
	/**
	 * Connection left open by openUrlStream so its returned stream can still be read; it is closed
	 * by the next openUrlStream, by a foreground fetchBytes, and in cacheBatch's finally block.
	 */
	private static HttpConnection activeConnection;
	/**
	 * Request body ready to send or store: set by flushOutput, lstWrap or an ssend response, then
	 * read and cleared by sendComm and cacheStore; the wrap commands clear it so that the next
	 * flush takes outputBuffer instead.
	 */
	static byte[] pendingData;
	private static Random random = new Random();
	/**
	 * XML text built up by the wrap and w2m commands; flushOutput and cacheStore turn it into
	 * UTF-8 bytes and empty it.
	 */
	private static StringBuffer outputBuffer = new StringBuffer();
	/**
	 * Worker fields filled by initWorkers: a loaded subclass when the platform class it needs
	 * exists, otherwise noopWorker, whose methods return the fallback values defined below.
	 */
	static ScriptError fileWorker;
	static ScriptError mmaWorker;
	static ScriptError pimWorker;
	static ScriptError jpegWorker;
	static ScriptError uploadWorker;
	static ScriptError backlightWorker;
	static ScriptError spareWorker;
	static ScriptError noopWorker;
	static ScriptError mmapiWorker;
	static Object[] videoWidget;
	static ScriptError wmaWorker;
	static ScriptError m20Worker;
	/**
	 * Set just before a forPendingRequest task is queued and cleared by setPendingRequest, which
	 * does nothing when the flag is already false.
	 */
	static volatile boolean requestPending;
	/**
	 * Most recently started thumbnail loader; an older loader stops loading images as soon as this
	 * no longer refers to it.
	 */
	private static volatile Thread photoThread;
	/**
	 * Handles returned by Main0.openStore for "pers1" (persistent) and "pers2" (session); null
	 * while the stores are closed.
	 */
	static Object[] persistentVars;
	static Object[] sessionVars;
	static int fileReadsLeft;
	/**
	 * Lazily built index of the bundle resource: entryNames holds entry names, entryOffsets a
	 * begin/end byte pair per entry, and streamCache two Vector elements per slot, an open stream
	 * followed by an int[1] with its current position.
	 */
	private static boolean storeOpened;
	private static Vector streamCache;
	private static Vector entryNames;
	private static int[] entryOffsets;
	/**
	 * Sent as the Midc-Profile header on every request; built by buildDeviceInfo.
	 */
	static String deviceProfile;
	/**
	 * Cookie header value rebuilt by storeCookies from the keys of cookieJar and sent by
	 * addCookies.
	 */
	static String cookieHeader;
	static Hashtable cookieJar;
	/**
	 * Maps each command name to the Integer case number that callOp switches on.
	 */
	private static Hashtable commandIndex;
	/**
	 * True only while runCallback runs a script, which makes maiTimer start a sleeping thread
	 * instead of calling Main0.scheduleScript.
	 */
	private static volatile boolean inCallback;
	/**
	 * Must be set by initCalendar before formatDate runs, since formatDate uses it without a null
	 * check.
	 */
	static Calendar calendar;

	// Maps each command name to its position in callOp.
	static {
		// List position is the command number: the name at index i runs case i of callOp, so
		// maiDebug is 0, midcFx is 81 (setEffect) and flurryEvent is 110. Inserting or removing a
		// name shifts every later number, so callOp has to change along with it.
		Vector names = Main.splitList("maiDebug,cacCopy,cacStore,cacBatch" +
				",cacClear,cacDel,cacSet,cacLoad,comSend,comRsend,comSsend" +
				",comPrep,comSec,ifEq,ifBegins,ifContains,ifSgt,ifNgt" +
				",lstContacts,lstAdd,lstRep,lstWrap,lstSmodda,lstSmoda" +
				",lstModda,lstModa,lstDel,lstGet,lstPut,lstDisp,lstCurr" +
				",maiExit,maiOpen,maiBack,maiPop,maiRepl,maiGo,maiParams" +
				",maiWait,maiTimer,maiDelay,maiFx,maiSetprop,maiStatcheck" +
				",maiStatadd,maiStatsend,maiRand,maiSignal,maiCacheadd" +
				",maiCachedel,pieSel,pieWrap,pieNow,pieCopy,pieMultiwrap" +
				",pieW2m,pieWrapone,pieLoad,pieBuh,pieBus,pieCat,pieSet" +
				",pieThis,pieTodate,pieFire,pieInc,pieMat,pieCenter,pieUrlenc" +
				",mmaStart,mmaStop,mmaVol,wmaSms,wmaSmsm,m20Tel,m20Req" +
				",mmavStart,mmavStop,mmavFull,mmavVol,mmavSavephoto,midcFx" +
				",animPos,animFrame,animStop,midcSin,midcCos,midcVar" +
				",pieFocus,animSetOrder,filePut,fileDel,fileCache,fileEnable" +
				",cacCache,mmaKeySound,mmaGameSound,pieAsyncLoad,gpsLatit" +
				",gpsLongi,gpsInit,uploadStart,uploadCancel,uploadStop" +
				",uploadAdd,uploadGetStatus,uploadFillDirs,uploadFillPhotos" +
				",uploadFillFiles,uploadFillPhoto,flurryEvent,");
		// The table is sized to the number of names, and each name maps to a boxed index.
		commandIndex = new Hashtable(names.size());
		for (int i = 0, sz = names.size(); i < sz; i++) {
			String cmd = (String) names.elementAt(i);
			commandIndex.put(cmd, new Integer(i));
		}
	}

	/**
	 * The message is used exactly as given; cause stays null.
	 */
	public ScriptError(int errorCode, String detail) {
		this.errorCode = errorCode;
		this.detail = detail;
	}

	/**
	 * The message becomes detail, then ". The cause was " and the class of cause, plus ": " and
	 * its message when it has one, for example "Load failed. The cause was class
	 * java.io.EOFException". cause must be non-null because its class is read unconditionally.
	 */
	public ScriptError(int errorCode, String detail, Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
		this.detail = new StringBuffer().append(detail).append(
				". The cause was ").append(cause.getClass()).toString();
		String causeMessage;
		if ((causeMessage = cause.getMessage()) != null) {
			this.detail = new StringBuffer().append(this.detail).append(": ")
					.append(causeMessage).toString();
		}
	}

	/**
	 * Same message format as the three-argument constructor without a leading text, for example
	 * "The cause was class java.io.IOException: closed".
	 */
	public ScriptError(int errorCode, Throwable cause) {
		this.errorCode = errorCode;
		this.cause = cause;
		this.detail = new StringBuffer().append("The cause was ").append(
				cause.getClass()).toString();
		String causeMessage;
		if ((causeMessage = cause.getMessage()) != null) {
			this.detail = new StringBuffer().append(this.detail).append(": ")
					.append(causeMessage).toString();
		}
	}

	/**
	 * Meaningful only for instances built from a Throwable; on task instances cause holds the
	 * payload.
	 */
	public final Throwable unwrapCause() {
		return (Throwable) cause;
	}

	public String getMessage() {
		return detail;
	}

	/**
	 * Appends the text straight onto the message with no separator.
	 */
	public final void appendDetail(String text) {
		this.detail = new StringBuffer().append(this.detail).append(text)
				.toString();
	}

	public final int getCode() {
		return errorCode;
	}

	/**
	 * Used by initWorkers to build noopWorker; errorCode stays 0, cause and detail stay null.
	 */
	ScriptError() {
	}

	/**
	 * Task constructor: the payload goes into cause and detail stays null, so getMessage returns
	 * null for tasks.
	 */
	ScriptError(int errorCode, Object payload) {
		this.errorCode = errorCode;
		this.cause = payload;
	}

	/**
	 * Code 1: commandAction hands the payload node and the pressed Command to Main.setMenu.
	 */
	static CommandListener forCommand(Object[] payload) {
		return new ScriptError(1, payload);
	}

	/**
	 * Code 3: commandAction refreshes the screen and ignores which command was pressed.
	 */
	static CommandListener forCloseCommand() {
		return new ScriptError(3, (Object) null);
	}

	/**
	 * The Runnable factories below each pick the code that run() tests: 5 startup, 6 shutdown, 7
	 * Widget.onTick, 9 loadScript, 10 setPendingRequest, 11 stepFrame, 13 startRequest, 14 a FIRE
	 * key on a widget, 15 fetchAndDeliver, 16 runCallback and 17 delayedRun.
	 */
	static Runnable forStartup() {
		return new ScriptError(5, (Object) null);
	}

	static Runnable forShutdown() {
		return new ScriptError(6, (Object) null);
	}

	static Runnable forScript(Object[] payload) {
		return new ScriptError(7, payload);
	}

	static Runnable forLoadScript(Object[] payload) {
		return new ScriptError(9, payload);
	}

	static Runnable forPendingRequest(String url) {
		return new ScriptError(10, (Object) url);
	}

	/**
	 * The elapsed time is boxed here and unboxed in run() before Main0.stepFrame.
	 */
	static Runnable forFrame(int elapsed) {
		return new ScriptError(11, new Integer(elapsed));
	}

	static Runnable forRequest(String url) {
		return new ScriptError(13, (Object) url);
	}

	static Runnable forDraw(Object[] payload) {
		return new ScriptError(14, payload);
	}

	/**
	 * run() reads back index 0 as the url and index 1 as the callback name, so the order of this
	 * array matters.
	 */
	static Runnable forFetch(String url, String callback) {
		return new ScriptError(15, new String[] { url, callback });
	}

	/**
	 * Packed as {bytes, script name}; run() casts each element back by its position.
	 */
	static Runnable forRunBytes(byte[] bytes, String target) {
		return new ScriptError(16, new Object[] { bytes, target });
	}

	/**
	 * Packed as {Integer delay, script name} for delayedRun.
	 */
	static Runnable forDelayedRun(int delayMs, String target) {
		return new ScriptError(17, new Object[] { new Integer(delayMs), target });
	}

	/**
	 * Runs the action selected by errorCode, and each branch returns after its action; a code with
	 * no branch here, such as the listener codes 1 and 3, does nothing. Every Throwable, script
	 * errors included, is reported under "e_run" instead of leaving run(), so a failing task
	 * cannot break out into the thread or display queue that runs it.
	 */
	public void run() {
		try {
			Object payload = cause;
			if (errorCode == 5) {
				Main0.startup();
				return;
			}
			if (errorCode == 6) {
				Main0.shutdown();
				return;
			}
			if (errorCode == 7) {
				Widget.onTick((Object[]) payload);
				return;
			}
			if (errorCode == 9) {
				Main0.loadScript((Object[]) payload);
				return;
			}
			if (errorCode == 10) {
				setPendingRequest((String) payload);
				return;
			}
			if (errorCode == 11) {
				Main0.stepFrame(((Integer) payload).intValue());
				return;
			}
			if (errorCode == 13) {
				startRequest((String) payload);
				return;
			}
			if (errorCode == 14) {
				Widget.handleKey((Object[]) payload, -1, Canvas.FIRE);
				return;
			}
			if (errorCode == 15) {
				fetchAndDeliver(((String[]) payload)[0], ((String[]) payload)[1]);
				return;
			}
			if (errorCode == 16) {
				runCallback((byte[]) ((Object[]) payload)[0],
						(String) ((Object[]) payload)[1]);
				return;
			}
			if (errorCode == 17) {
				delayedRun(
						((Integer) ((Object[]) payload)[0])
								.intValue(),
						(String) ((Object[]) payload)[1]);
			}
		} catch (Throwable t) {
			// Wrapped with code 0 even when t already is a ScriptError, so the reported message is
			// built from the class and message of t.
			Main0.reportError("e_run", new ScriptError(0, t));
		}
	}

	/**
	 * Only instances from forCommand (code 1) or forCloseCommand (code 3) react; the Displayable
	 * is never looked at, and failures are reported under "e_ca".
	 */
	public final void commandAction(Command action, Displayable displayable) {
		try {
			if (errorCode == 1) {
				Main.setMenu((Object[]) this.cause, action);
				return;
			}
			if (errorCode == 3)
				Main0.refreshScreen();
		} catch (Throwable t) {
			Main0.reportError("e_ca", new ScriptError(0, t));
		}
	}

	// ------------------------------------------------------------------
	// Fallbacks used when the optional worker classes are unavailable;
	// each returns a default.
	// ------------------------------------------------------------------

	String mmaPlay(String url, String type, String target) {
		// Worker subclasses override these hooks. On noopWorker the returned text is what scripts
		// receive: for example an mma start command writes this string into its target variable.
		return "MMA support not detected";
	}

	String mmaStopAll() {
		return "MMA support not detected";
	}

	String mmaSetVolume(int vol) {
		return "MMA support not detected";
	}

	String mmaBindKey(String url, String type, int keyCode) {
		return "MMA support not detected";
	}

	String mmaBindGameAction(String url, String type, int gameAction) {
		return "MMA support not detected";
	}

	String mmaPlayBound(int keyCode, int gameAction) {
		return "MMA support not detected";
	}

	String wmaSend(String addr, String body) {
		return "WMA support not detected";
	}

	/**
	 * startRequest ignores this result and any error it throws.
	 */
	String sendRequest(String url) {
		return "Request not supported";
	}

	void showInput(TextBox box, String gv) {
	}

	int findEntry(Object[] list, String name) {
		return 0;
	}

	int countItems(Object[] widget) {
		return 0;
	}

	int indexOfChar(Object[] widget, char c) {
		return 0;
	}

	void drawThumb(Object[] widget, int thumbW, String label, int index,
			int count) {
	}

	Object[] loadRecord(String gv, String name) {
		return null;
	}

	boolean hasPlayer() {
		return false;
	}

	void toggleFullScreen() {
	}

	void storeRecord(Object[] widget, String img, String text, String gv) {
	}

	void setVideoLocation(int x, int y) {
	}

	String startVideo(String url, String type, String gv) {
		return "MMA support not detected";
	}

	String stopVideo() {
		return "MMA support not detected";
	}

	String mmavVolume(int vol) {
		return "MMA support not detected";
	}

	String saveFrame(String gv, ScriptError worker) {
		return "MMA support not detected";
	}

	/**
	 * A null result makes runJpeg skip setting the widget image.
	 */
	Image loadThumbnail(InputStream in, int maxSize) {
		return null;
	}

	String startUpload(String url, String gv) {
		return "Upload support not detected";
	}

	/**
	 * A null result makes listFilesInto start no thumbnail thread.
	 */
	String[] listFiles(int index, int type, int rows, String dir,
			Object[] target) {
		return null;
	}

	String stopUpload() {
		return "Upload support not detected";
	}

	String cancelUpload() {
		return "Upload support not detected";
	}

	String addUpload(String url, String gv, String type, String name, String uid,
			String sid, String perm, String file) {
		return "Upload support not detected";
	}

	String addUploadFiles(String url, String[] names, String[] paths) {
		return "Upload support not detected";
	}

	/**
	 * A null result, or a Vector with fewer than four elements, makes uploadGetStatus write its
	 * idle values.
	 */
	Vector uploadStatus() {
		return null;
	}

	/**
	 * A null result makes uploadFillPhotos change nothing.
	 */
	String[] listPhotos() {
		return null;
	}

	/**
	 * A null result makes uploadFillDirs throw a code 3 "Upload support not detected" error.
	 */
	String[] listDirs(String path) {
		return null;
	}

	String currentDirPath() {
		return "Current directory support not enabled";
	}

	static String saveNotSupported() {
		return "Saving not supported";
	}

	Object[] newRecord() {
		return null;
	}

	/**
	 * A null image makes the thumbnail loader skip that path.
	 */
	Image loadImage(String path, int maxSize) throws Exception {
		return null;
	}

	String getDescription() {
		return "null implementation";
	}

	void setRunning(boolean running) {
	}

	/**
	 * initWorkers calls this with 8000 on the Nokia worker as soon as it loads it.
	 */
	void setBacklight(int seconds) {
	}

	InputStream openFile(String path) {
		return null;
	}

	/**
	 * A null result travels up through loadBytes for source 1 unchanged.
	 */
	byte[] readFile(String path) {
		return null;
	}

	void writeFile(String path, InputStream in) {
	}

	void saveText(String text, String gv) {
	}

	void deleteFile(String text) {
	}

	/**
	 * Lifecycle hooks; the base worker does nothing on pause, resume or hide.
	 */
	void onPause() {
	}

	void onResume() {
	}

	void onHide() {
	}

	// ------------------------------------------------------------------
	// Static dispatcher and command entry points.
	// ------------------------------------------------------------------

	public static void dispatchCommand(Object[][] args) {
		// args[0], when present, is a callable function node that runs with no arguments.
		// Otherwise args[1] is a command node whose "t" attribute names the family. Any family
		// starting with "ca" goes to runCache, the rest must match exactly, and a family matching
		// none of them is ignored without an error.
		if (args[0] != null) {
			ScriptDocument.callFunction(args[0], emptyArgs);
			return;
		}
		Object[] cmdArgs = args[1];
		String cmdName = ScriptDocument.getAttribute(cmdArgs, "t");
		if (cmdName.startsWith("ca")) {
			runCache(cmdArgs);
		} else if ("com".equals(cmdName)) {
			runComm(cmdArgs);
		} else if ("if".equals(cmdName)) {
			runIf(cmdArgs);
		} else if ("lst".equals(cmdName)) {
			runList(cmdArgs);
		} else if ("mai".equals(cmdName)) {
			runSystem(cmdArgs);
		} else if ("pie".equals(cmdName)) {
			runPie(cmdArgs);
		} else if ("mma".equals(cmdName)) {
			runMma(cmdArgs);
		} else if ("mmav".equals(cmdName)) {
			runMmav(cmdArgs);
		} else if ("wma".equals(cmdName)) {
			runWma(cmdArgs);
		} else if ("m20".equals(cmdName)) {
			runM20(cmdArgs);
		} else if ("jpeg".equals(cmdName)) {
			runJpeg(cmdArgs);
		} else if ("uploader".equals(cmdName)) {
			runUpload(cmdArgs);
		}
	}

	// ------------------------------------------------------------------
	// cac* family.
	// ------------------------------------------------------------------

	static void runCache(Object[] args) {
		// Only the exact family "ca2" selects the session store; every other "ca..." family uses
		// the persistent store.
		Object[] target = "ca2".equals(ScriptDocument.getAttribute(args, "t")) ? getSession()
				: getPersistent();
		runCacheOp(target, args);
	}

	/**
	 * Turns attribute arguments into typed value arrays and calls the same bodies that callOp
	 * reaches, so both command paths share one implementation. The chosen store travels as a long
	 * flag, 2 for the session store and 1 otherwise, which storeTarget maps back; for example a
	 * "ca2" node with p1="del" becomes cacheDel([2, arg1]) and deletes from the session store.
	 */
	static void runCacheOp(Object[] store, Object[] args) {
		String op;
		if ((op = ScriptDocument.getAttribute(args, "p1")).equals("copy")) {
			cacheCopy(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)) });
		} else if (op.equals("cache")) {
			cacCache(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)) });
		} else if (op.equals("store")) {
			cacheStore(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)) });
		} else if ("batch".equals(op)) {
			cacheBatch(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)) });
		} else if ("clear".equals(op)) {
			cacheClear(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L) });
		} else if ("del".equals(op)) {
			cacheDel(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)) });
		} else if ("set".equals(op)) {
			cacheSet(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)),
					ScriptDocument.makeStringValue(argArray(args, 3)) });
		} else if ("load".equals(op)) {
			cacheLoad(new Object[][] { ScriptDocument.makeLongValue(store == getSession() ? 2L : 1L),
					ScriptDocument.makeStringValue(argArray(args, 1)) });
		} else {
			// Code 3 is used throughout for script usage errors: unknown command, missing argument
			// or unknown variable.
			throw new ScriptError(3, new StringBuffer().append(
					"Unknown command ").append(op).toString());
		}
	}

	// ------------------------------------------------------------------
	// cacheBatch stream helpers.
	// ------------------------------------------------------------------

	static int readInt(InputStream in) throws IOException {
		// Counts the four bytes toward bytesReceived before reading them, then assembles them most
		// significant first; for example bytes 00 00 01 02 give 258. End of stream raises
		// EOFException through readByte.
		Main0.bytesReceived += 4;
		return readByte(in) << 24 | readByte(in) << 16 | readByte(in) << 8
				| readByte(in);
	}

	// Decodes a 16-bit-length-prefixed modified UTF-8 name.
	static String readUtf(InputStream in, int maxLength)
			throws IOException {
		// The length is a byte count, not a character count; a name longer than maxLength is
		// rejected with code 7 before any of its bytes are read.
		int length = readByte(in) << 8 | readByte(in);
		if (length > maxLength) {
			throw new ScriptError(7, new StringBuffer().append(
					"Too long name ").append(length).toString());
		}
		Main0.bytesReceived += 2;
		StringBuffer buffer = new StringBuffer(length);
		int pos = 0;
		while (pos < length) {
			int first;
			// The top four bits of the lead byte choose the form: 0 to 7 is one byte, 12 and 13
			// start two bytes, 14 starts three bytes; 8 to 11 (continuation bytes) and 15 fail as
			// malformed input.
			switch ((first = readByte(in)) >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				pos += 1;
				buffer.append((char) first);
				break;
			case 12:
			case 13:
				pos += 2;
				// pos counts bytes consumed so far; a multi-byte sequence that would run past the
				// declared length is rejected before its remaining bytes are read.
				if (pos > length) {
					throw new UTFDataFormatException();
				}
				int second;
				if (((second = readByte(in)) & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				// Two-byte case: five payload bits from the lead byte and six from the next, for
				// example C3 A9 gives (3 << 6) | 0x29 = 0xE9, which is é.
				buffer.append((char) ((first & 0x1F) << 6 | (second & 0x3F) << 0));
				break;
			case 14:
				pos += 3;
				if (pos > length) {
					throw new UTFDataFormatException();
				}
				int middle = readByte(in);
				int last = readByte(in);
				if ((middle & 0xC0) == 0x80 && (last & 0xC0) == 0x80) {
					// Three-byte case: 4 + 6 + 6 payload bits, for example E2 82 AC gives 0x2000 |
					// 0x80 | 0x2C = 0x20AC.
					buffer
							.append((char) ((first & 0xF) << 12
									| (middle & 0x3F) << 6 | (last & 0x3F) << 0));
				} else {
					throw new UTFDataFormatException();
				}
				break;
			default:
				throw new UTFDataFormatException();
			}
		}
		// The decoded bytes count toward bytesReceived only after the whole name has decoded.
		Main0.bytesReceived += pos;
		return new String(buffer);
	}

	/**
	 * Turns end of stream (-1) into EOFException so callers always get a value from 0 to 255.
	 */
	private static int readByte(InputStream in) throws IOException {
		int value;
		if ((value = in.read()) == -1) {
			throw new EOFException();
		}
		return value & 0xFF;
	}

	// ------------------------------------------------------------------
	// com* family.
	// ------------------------------------------------------------------

	static void runComm(Object[] args) {
		// p1 picks the operation; an fx attribute sets the transition effect before any send runs.
		String op = ScriptDocument.getAttribute(args, "p1");
		if (ScriptDocument.hasAttribute(args, "fx")) {
			setEffect(new Object[][] { ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args,
					"fx", 0)) });
		}
		if ("send".equals(op) || "rsend".equals(op) || "ssend".equals(op)) {
			// ssend gives mode 2 (the response is kept in pendingData), rsend gives 1 (the current
			// screen is replaced) and send gives 0 (a new screen is pushed).
			int mode = "ssend".equals(op) ? 2 : op.charAt(0) == 'r' ? 1 : 0;
			Object[] url = ScriptDocument.makeStringValue(argArray(args, 1));
			// Arguments 2 and 3 are optional; a missing one becomes a null value instead of
			// failing in argArray.
			Object[] dest = hasArg(args, 2) ? ScriptDocument
					.makeStringValue(argArray(args, 2)) : ScriptDocument.makeNullValue();
			Object[] var = hasArg(args, 3) ? ScriptDocument
					.makeStringValue(argArray(args, 3)) : ScriptDocument.makeNullValue();
			sendComm(mode, new Object[][] { url,
					dest, var });
		} else if ("prep".equals(op)) {
			// prep parses argument 1 as an int, so a non-numeric value fails with
			// NumberFormatException.
			commPrep(new Object[][] { ScriptDocument.makeLongValue(Integer.parseInt(argArray(
					args, 1))) });
		} else {
			throw new ScriptError(3, new StringBuffer().append(
					"Unknown command ").append(op).toString());
		}
	}

	/**
	 * Moves the accumulated XML into pendingData as UTF-8 and empties the buffer. When the buffer
	 * is empty, pendingData keeps whatever it already held, for example an lstWrap result.
	 */
	static void flushOutput() {
		StringBuffer buffer;
		if ((buffer = outputBuffer) != null && buffer.length() > 0) {
			pendingData = utf8Encode(buffer.toString());
			buffer.setLength(0);
		}
	}

	// Encodes text as UTF-8, joining surrogate pairs into one code point.
	static byte[] utf8Encode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = text.length();
		for (int i = 0; i < length; i++) {
			int ch;
			// A high surrogate is joined with the following char: D83D DE00 gives 0x3D * 1024 +
			// 0x200 + 0x10000 = 0x1F600 and four output bytes. At the end of the text the
			// out-of-range charAt is caught, ch keeps the lone high surrogate, and it is written
			// as three bytes.
			if ((ch = text.charAt(i)) >= 0xD800 && ch <= 0xDBFF) {
				int high = ch;
				try {
					i++;
					ch = (high - 0xD800) * 1024 + (text.charAt(i) - 0xDC00) + 0x10000;
				} catch (IndexOutOfBoundsException ignore) {
				}
			}
			// Byte count by value: below 0x80 one byte, below 0x800 two, below 0x10000 three,
			// otherwise four; for example 0xE9 becomes C3 A9.
			if (ch < 0x80) {
				out.write((byte) ch);
			} else if (ch < 0x800) {
				out.write((byte) (ch >> 6 | 0xC0));
				out.write((byte) (ch & 0x3F | 0x80));
			} else if (ch < 0x10000) {
				out.write((byte) (ch >> 12 | 0xE0));
				out.write((byte) (ch >> 6 & 0x3F | 0x80));
				out.write((byte) (ch & 0x3F | 0x80));
			} else {
				out.write((byte) (ch >> 18 | 0xF0));
				out.write((byte) (ch >> 12 & 0x3F | 0x80));
				out.write((byte) (ch >> 6 & 0x3F | 0x80));
				out.write((byte) (ch & 0x3F | 0x80));
			}
		}
		return out.toByteArray();
	}

	/**
	 * Null when neither urlN nor varN is present, otherwise the same value argArray returns.
	 */
	static String argOrNull(Object[] localVar, int arraycode) {
		if (hasArg(localVar, arraycode)) {
			return argArray(localVar, arraycode);
		}
		return null;
	}

	static void sendAndStore(byte[] body, String url, String source,
			boolean replace) throws IOException {
		// The order matters: with replace the current screen is popped first, then a new screen is
		// pushed, the optional source data is merged into its target, the response is loaded, its
		// scripts run under the empty name, and the screen is refreshed last.
		if (replace) {
			Main0.popScreen();
		}
		Main0.pushScreen();
		if (source != null) {
			Main0.mergeData(Main0.readSource(source), Main0.currentTarget());
		}
		// The four weights are only set when showTransferProgress is on; otherwise the values left
		// by the previous transfer stay in effect.
		if (Main.showTransferProgress) {
			Main0.connectWeight = 5000;
			Main0.sendWeight = 5000;
			Main0.receiveWeight = 10000;
			Main0.parseWeight = 5000;
		}
		Main0.loadPage(httpFetch(url, body, false), Main0.currentTarget());
		Main0.runScript(Main0.scriptsOf(Main0.currentContext()), "");
		Main0.refreshScreen();
	}

	// ------------------------------------------------------------------
	// if* family.
	// ------------------------------------------------------------------

	static void runIf(Object[] args) {
		// Compares arguments 1 and 2 and runs the script named by p2 when the test holds, else the
		// one named by p3. contains ignores case by upper-casing both sides; sgt holds when a
		// sorts before b; ngt holds when a is numerically smaller. For a="9", b="10": sgt is false
		// because "9" sorts after "10", while ngt is true.
		String sa = argArray(args, 1);
		String sb = argArray(args, 2);
		String op = ScriptDocument.getAttribute(args, "p1");
		String yesText = null;
		if (op.equals("eq")) {
			yesText = sa.equals(sb) ? "p2" : "p3";
		} else if ("begins".equals(op)) {
			yesText = sa.startsWith(sb) ? "p2" : "p3";
		} else if ("contains".equals(op)) {
			yesText = sa.toUpperCase().indexOf(sb.toUpperCase()) != -1 ? "p2"
					: "p3";
		} else if ("sgt".equals(op)) {
			yesText = sa.compareTo(sb) < 0 ? "p2" : "p3";
		} else if ("ngt".equals(op)) {
			// Both values must parse as longs, otherwise NumberFormatException is thrown.
			yesText = Long.parseLong(sa) < Long.parseLong(sb) ? "p2" : "p3";
		}
		if (yesText != null) {
			Main0.runScript(Main0.scriptsOf(Main0.currentContext()), ScriptDocument.getAttribute(args, yesText));
			return;
		}
		throw new ScriptError(3, new StringBuffer().append(
				"Unknown command ").append(op).toString());
	}

	// ------------------------------------------------------------------
	// lst* family.
	// ------------------------------------------------------------------

	private static void runList(Object[] args) {
		// Argument 1 is resolved to a variable node up front, so every list operation, contacts
		// included, fails with "Variable ... not found" when argument 1 names no variable.
		String op = ScriptDocument.getAttribute(args, "p1");
		String gv = argArray(args, 1);
		Object[] list = getVariable(gv);
		if ("contacts".equals(op)) {
			lstContactsOp(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)),
					ScriptDocument.makeStringValue(argArray(args, 3)),
					ScriptDocument.makeStringValue(argArray(args, 4)) });
		} else if ("add".equals(op)) {
			// A p2 attribute is a size limit: the new item goes to the front and the list is
			// trimmed to p2 items.
			if (ScriptDocument.hasAttribute(args, "p2")) {
				lstAdd(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
						ScriptDocument.makeStringValue(argArray(args, 2)),
						ScriptDocument.makeLongValue(Integer.parseInt(ScriptDocument.getAttribute(args, "p2"))) });
			} else {
				lstAdd(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
						ScriptDocument.makeStringValue(argArray(args, 2)) });
			}
		} else if ("rep".equals(op)) {
			lstRep(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)),
					ScriptDocument.makeStringValue(argArray(args, 3)) });
		} else if ("wrap".equals(op)) {
			if (ScriptDocument.hasAttribute(args, "p2")) {
				lstWrap(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
						ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) });
			} else {
				lstWrap(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)) });
			}
		} else if (op.startsWith("mod") || op.startsWith("smod")) {
			// A leading 's' means reverse order (last item first), and any 'd' after the "mod"
			// prefix removes each item after its script runs; for example "smodda" is reverse with
			// removal and "moda" is forward without it. p2 names the script.
			boolean reverse = false;
			if (op.charAt(0) == 's') {
				op = op.substring(1);
				reverse = true;
			}
			String suffix = op.substring(3);
			boolean remove = false;
			int length = suffix.length();
			for (int i = 0; i < length; i++) {
				switch (suffix.charAt(i)) {
				case 'd':
					remove = true;
					break;
				}
			}
			iterateList(
					new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
							ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) }, reverse,
					remove);
		} else if (op.equals("del")) {
			lstDel(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeLongValue(Integer.parseInt(argArray(args, 2))) });
		} else if ("get".equals(op)) {
			int size = ScriptDocument.getChildCount(list);
			// Reads the attribute named by p3 from the item at "curr" (defaulting to the last
			// item) and writes it to variable p2; a missing attribute gives "".
			String value = ScriptDocument.getAttributeOr(ScriptDocument.getChild(list, ScriptDocument.getIntAttribute(list, "curr", size - 1)), ScriptDocument.getAttribute(
					args, "p3"), "");
			writeVariable(ScriptDocument.getAttribute(args, "p2"), value);
		} else if ("put".equals(op)) {
			lstPut(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)),
					ScriptDocument.makeStringValue(argArray(args, 3)) });
		} else if ("disp".equals(op)) {
			lstDisp(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) });
		} else if ("curr".equals(op)) {
			// With argument 2 the current index is set explicitly; without it, lstCurr points at
			// the last item.
			if (hasArg(args, 2)) {
				lstCurr(new Object[][] {
						ScriptDocument.makeStringValue(argArray(args, 1)),
						ScriptDocument
								.makeLongValue(Integer.parseInt(argArray(args, 2))) });
			} else {
				lstCurr(new Object[][] { ScriptDocument
						.makeStringValue(argArray(args, 1)) });
			}
		} else {
			throw new ScriptError(3, new StringBuffer().append(
					"Unknown command ").append(op).toString());
		}
	}

	// ------------------------------------------------------------------
	// mai* family.
	// ------------------------------------------------------------------

	static void runSystem(Object[] args) {
		String op = ScriptDocument.getAttribute(args, "p1");
		// An fx attribute sets the transition effect first, before any screen change the operation
		// makes.
		if (ScriptDocument.hasAttribute(args, "fx")) {
			setEffect(new Object[][] { ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args,
					"fx", 0)) });
		}
		if (op.equals("exit")) {
			maiExit();
		} else if (op.equals("open")) {
			Object[] url = ScriptDocument.makeStringValue(argArray(args, 1));
			Object[] gvNode = ScriptDocument.makeStringValue(argOrNull(args, 2));
			Object[] gvText = ScriptDocument.makeStringValue(hasArg(args, 3) ? argArray(args, 3)
					: "");
			maiOpen(new Object[][] { url,
					gvNode, gvText });
		} else if (op.equals("back")) {
			Object[] gvText = ScriptDocument.makeStringValue(argOrNull(args, 3));
			maiBack(new Object[][] { gvText });
		} else if (op.equals("pop")) {
			maiPop();
		} else if (op.equals("repl")) {
			Object[] url = ScriptDocument.makeStringValue(argArray(args, 1));
			Object[] gvNode = ScriptDocument.makeStringValue(argOrNull(args, 2));
			Object[] gvText = ScriptDocument.makeStringValue(hasArg(args, 3) ? argArray(args, 3)
					: "");
			maiRepl(new Object[][] { url,
					gvNode, gvText });
		} else if (op.equals("go")) {
			Main0.runScript(Main0.scriptsOf(Main0.currentContext()), argArray(args, 1));
		} else if (op.equals("params")) {
			// Sets midc-param, which withParams appends to request URLs, only while the script
			// runs; the finally block restores the previous value or removes the key even when the
			// script throws.
			String params = ScriptDocument.getAttributeOr(args, "p2", null);
			String old = (String) Main.properties.get("midc-param");
			if (params == null) {
				Main.properties.remove("midc-param");
			} else {
				Main.properties.put("midc-param", params);
			}
			try {
				Main0.runScript(Main0.scriptsOf(Main0.currentContext()), argArray(args, 1));
			} finally {
				if (old == null) {
					Main.properties.remove("midc-param");
				} else {
					Main.properties.put("midc-param", old);
				}
			}
		} else if ("bug".equals(op)) {
		} else if (op.startsWith("wait")) {
			// "waitN" sleeps N seconds; a six-character op whose fifth character is '0' counts
			// tenths of a second instead. For example "wait3" sleeps 3000 ms, "wait05" sleeps 500
			// ms and "wait10" sleeps 10000 ms.
			long value;
			long unit;
			if (op.length() == 6 && op.charAt(4) == '0') {
				value = Long.parseLong(op.substring(5));
				unit = 100L;
			} else {
				value = Long.parseLong(op.substring(4));
				unit = 1000L;
			}
			maiWait(new Object[][] { ScriptDocument.makeLongValue(value * unit) });
		} else if ("timer".equals(op)) {
			// p2 is the delay in milliseconds (default 0) and argument 2 names the script to run.
			maiTimer(new Object[][] { ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args,
					"p2", 0)), ScriptDocument.makeStringValue(argArray(args, 2)) });
		} else if ("delay".equals(op)) {
			// p2 defaults to 1 ms; maiDelay raises anything smaller to 1 as well.
			maiDelay(new Object[][] { ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args,
					"p2", 1)) });
		} else if ("fx".equals(op)) {
			// The effect comes from the fx attribute; p2 is the duration (default 1000) and p3 the
			// effect parameter (default 0).
			maiFx(new Object[][] { ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args,
					"fx", 0)),
					ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args, "p2", 1000)),
					ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args, "p3", 0)) });
		} else if ("statcheck".equals(op)) {
			// Does nothing while variable p3 already holds text. Otherwise it starts from the
			// limit in argument 1, subtracts the stored size of each record p2+"0" to p2+"19"
			// present in the persistent store, and writes "full" to p3 when nothing remains; for
			// example a limit of 5000 with records of 3000 and 2500 bytes gives -500 and marks p3
			// full.
			String txt = ScriptDocument.getAttribute(args, "p3");
			if (!"".equals(readVariable(txt)))
				return;
			int i = Integer.parseInt(argArray(args, 1));
			Object[] st = getPersistent();
			for (int j = 0; j < 20; j++) {
				String key = new StringBuffer().append(ScriptDocument.getAttribute(args, "p2"))
						.append(j).toString();
				if (Main0.storeHas(st, key)) {
					i -= Main0.storeSize(st, key);
				}
			}
			if (i <= 0) {
				writeVariable(txt, "full");
			}
		} else if ("statadd".equals(op)) {
			String key = ScriptDocument.getAttribute(args, "p2");
			String div = ScriptDocument.getAttribute(args, "p3");
			// The entry text is div, arg1, div, arg2 and then p4, for example "|a|b;" for div "|",
			// args "a" and "b", and p4 ";"; maiStatadd prefixes it with a timestamp.
			String value = new StringBuffer().append(div).append(argArray(
					args, 1)).append(div).append(argArray(args, 2))
					.append(ScriptDocument.getAttribute(args, "p4")).toString();
			maiStatadd(new Object[][] {
					ScriptDocument.makeStringValue(key), ScriptDocument.makeStringValue(value) });
		} else if ("statsend".equals(op)) {
			String key = ScriptDocument.getAttribute(args, "p2");
			String uploadUrl = argArray(args, 1);
			maiStatsend(new Object[][] {
					ScriptDocument.makeStringValue(key), ScriptDocument.makeStringValue(uploadUrl) });
		} else if ("rand".equals(op)) {
			// The range defaults to 0..100; lo + nextRandom(hi - lo) lies in [lo, hi), and hi <=
			// lo throws IllegalArgumentException from nextRandom.
			String txt = ScriptDocument.getAttribute(args, "p2");
			int lo = intArg(args, 1, 0);
			int hi = intArg(args, 2, 100);
			writeVariable(txt, String.valueOf(lo + nextRandom(hi - lo)));
		} else if ("signal".equals(op)) {
			// Raised as a ScriptError with code 101 and an empty message, so it unwinds the
			// running script like any other error.
			throw new ScriptError(101, "");
		} else if ("cacheadd".equals(op)) {
			String gv1 = argArray(args, 1);
			String gv2 = argOrNull(args, 2);
			// Argument 2 is optional (null when absent) and argument 3 defaults to "".
			String gv3 = hasArg(args, 3) ? argArray(args, 3) : "";
			maiCacheadd(new Object[][] {
					ScriptDocument.makeStringValue(gv1), ScriptDocument.makeStringValue(gv2), ScriptDocument.makeStringValue(gv3) });
		} else if ("cachedel".equals(op)) {
			String gv1 = argArray(args, 1);
			String gv2 = argOrNull(args, 2);
			String gv3 = hasArg(args, 3) ? argArray(args, 3) : "";
			maiCachedel(new Object[][] {
					ScriptDocument.makeStringValue(gv1), ScriptDocument.makeStringValue(gv2), ScriptDocument.makeStringValue(gv3) });
		} else {
			throw new ScriptError(3, new StringBuffer().append(
					"Unknown command ").append(op).toString());
		}
	}

	// Uniform random value in [0, bound).
	private static int nextRandom(int bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
		// When bound is a power of two, the high bits of a 31-bit draw are used: bound 8
		// multiplies by 8 and shifts right by 31, which keeps the top three bits.
		if ((bound & -bound) == bound) {
			return (int) ((long) bound * (random.nextInt() >>> 1) >> 31);
		}
		int result;
		int bits;
		do {
			// Otherwise the draw is repeated when it falls in the last incomplete block of bound
			// values, detected by bits - result + bound - 1 overflowing past Integer.MAX_VALUE, so
			// every residue is equally likely.
			bits = random.nextInt() >>> 1;
			result = bits % bound;
		} while ((bits - result) + (bound - 1) < 0);
		return result;
	}

	private static void runLocalScript(String name) {
		Main0.runScript(Main0.scriptsOf(Main0.currentContext()), name);
	}

	/**
	 * An interrupt ends the sleep early without any sign to the caller.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignore) {
		}
	}

	// ------------------------------------------------------------------
	// pie* family.
	// ------------------------------------------------------------------

	static void runPie(Object[] args) {
		String op = ScriptDocument.getAttribute(args, "p1");
		if ("sel".equals(op)) {
			String name = argArray(args, 1);
			pieSel(new Object[][] { ScriptDocument.makeStringValue(name) });
			return;
		}
		if (op.equals("wrap")) {
			if (ScriptDocument.hasAttribute(args, "p2")) {
				pieWrap(new Object[][] { ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) });
				return;
			}
			pieWrap(emptyArgs);
			return;
		}
		if (op.equals("now")) {
			writeVariable(argArray(args, 1), String.valueOf(System.currentTimeMillis()));
			return;
		}
		if (op.equals("copy")) {
			writeVariable(argArray(args, 2), readVariable(argArray(args, 1)));
			return;
		}
		if (op.equals("multiwrap")) {
			pieMultiwrap(new Object[][] { ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) });
			return;
		}
		if (op.equals("w2m")) {
			// Appends one <v> element to outputBuffer without opening or closing a <data> element.
			writeVar(argArray(args, 1));
			return;
		}
		if (op.equals("wrapone")) {
			// Builds a complete <data> document for a single variable and clears pendingData, so
			// the next flushOutput or cacheStore takes this text.
			pendingData = null;
			outputBuffer.append("<data>");
			writeVar(argArray(args, 1));
			outputBuffer.append("</data>");
			return;
		}
		if (op.equals("load")) {
			pieLoad(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)) });
			return;
		}
		if (op.equals("asyncLoad")) {
			pieAsyncLoad(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) });
			return;
		}
		if (op.equals("cat")) {
			String target;
			// The target is p2, or argument 3 when p2 is absent; argument 2 is appended when
			// present, for example "ab" and "cd" give "abcd".
			if ((target = ScriptDocument.getAttribute(args, "p2")) == null) {
				target = argArray(args, 3);
			}
			if (target != null) {
				String first = argArray(args, 1);
				writeVariable(target, hasArg(args, 2) ? new StringBuffer().append(first)
						.append(argArray(args, 2)).toString() : first);
			}
			return;
		}
		if ("set".equals(op)) {
			// Replaces placeholders in argument 2 with variables from the name list p2: the i-th
			// name (counted from 1) replaces prefix + i, where the prefix is p3 or "#". Walking
			// from the last name down replaces "#12" before "#1" could match its start. Names
			// "a,b" with a=x, b=y turn "#1-#2" into "x-y".
			String text = argArray(args, 2);
			Vector names = Main.splitList(ScriptDocument.getAttributeOr(args, "p2", ""));
			for (int i = names.size() - 1; i >= 0; i--) {
				String name = (String) names.elementAt(i);
				text = Main0.replace(text, new StringBuffer().append(
						ScriptDocument.getAttributeOr(args, "p3", "#")).append(i + 1).toString(),
						readVariable(name));
			}
			writeVariable(argArray(args, 1), text);
			return;
		}
		if (op.equals("this")) {
			writeVariable(argArray(args, 1), Main0.pageName(Main0.currentContext()));
			return;
		}
		if (op.equals("todate")) {
			// Argument 1 is the time in milliseconds, p3 the pattern and p2 the target variable.
			String date = formatDate(argArray(args, 1), ScriptDocument.getAttribute(args, "p3"));
			writeVariable(ScriptDocument.getAttribute(args, "p2"), date);
			return;
		}
		if (op.equals("fire")) {
			if (ScriptDocument.hasAttribute(args, "p2")) {
				pieFire(new Object[][] { ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p2")) });
				return;
			}
			pieFire(emptyArgs);
			return;
		}
		if ("inc".equals(op)) {
			// Adds p3 (default 1) to the integer in variable p2, then clamps to [p4, p5]; for
			// example 9 plus 5 with p5=10 gives 10. The max check comes first, so the min wins
			// when p4 > p5. A non-numeric variable throws NumberFormatException.
			int min = ScriptDocument.getIntAttribute(args, "p4", Integer.MIN_VALUE);
			int max = ScriptDocument.getIntAttribute(args, "p5", Integer.MAX_VALUE);
			int value;
			if ((value = Integer.parseInt(readVariable(ScriptDocument.getAttribute(args, "p2")))
					+ ScriptDocument.getIntAttribute(args, "p3", 1)) > max) {
				value = max;
			}
			if (value < min) {
				value = min;
			}
			writeVariable(ScriptDocument.getAttribute(args, "p2"), String.valueOf(value));
			return;
		}
		if (op.startsWith("mat")) {
			// The character after "mat" picks the operation: 'M' remainder, 'd' divide, 'm'
			// multiply, 's' subtract, anything else adds; the op therefore needs at least four
			// characters. The result is clamped to optional arguments 2 and 3; for example "mats"
			// with a variable of 10 and argument 3 gives 7. Divide and remainder by zero throw
			// ArithmeticException.
			long min = hasArg(args, 2) ? Long.parseLong(argArray(args, 2)) : Long.MIN_VALUE;
			long max = hasArg(args, 3) ? Long.parseLong(argArray(args, 3)) : Long.MAX_VALUE;
			long left = Long.parseLong(readVariable(ScriptDocument.getAttribute(args, "p2")));
			long right = Long.parseLong(argArray(args, 1));
			long result;
			switch (op.charAt(3)) {
			case 'M':
				result = left % right;
				break;
			case 'd':
				result = left / right;
				break;
			case 'm':
				result = left * right;
				break;
			case 's':
				result = left - right;
				break;
			default:
				result = left + right;
				break;
			}
			long clamped = result;
			if (result > max) {
				clamped = max;
			}
			if (clamped < min) {
				clamped = min;
			}
			writeVariable(ScriptDocument.getAttribute(args, "p2"), String.valueOf(clamped));
			return;
		}
		if ("center".equals(op)) {
			Object[] name = ScriptDocument.makeStringValue(argArray(args, 1));
			// With p2 the offset is passed on, and an offset of 0 makes pieCenter re-layout first.
			if (ScriptDocument.hasAttribute(args, "p2")) {
				pieCenter(new Object[][] { name, ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args, "p2", 0)) });
				return;
			}
			pieCenter(new Object[][] { name });
			return;
		}
		if ("urlenc".equals(op)) {
			Object[] encoded = pieUrlenc(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)) });
			// Slot 2 of a value array holds its string part, the slot describeArgs labels
			// "string".
			writeVariable(ScriptDocument.getAttribute(args, "p2"), (String) encoded[2]);
			return;
		}
		throw new ScriptError(3, new StringBuffer().append(
				"Unknown command ").append(op).toString());
	}

	private static void writeVar(String name) {
		// Appends <v n="name">value</v> with the value escaped; names starting with '#' add
		// nothing, and the name is written as given.
		if (!name.startsWith("#")) {
			outputBuffer.append("<v n=\"").append(name).append("\">");
			escapeXml(outputBuffer, readVariable(name)).append("</v>");
		}
	}

	/**
	 * Replaces ", &, ' and < with entities and copies every other character, '>' included; for
	 * example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	static StringBuffer escapeXml(StringBuffer buffer, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c;
			switch (c = text.charAt(i)) {
			case '"':
				buffer.append("&quot;");
				break;
			case '&':
				buffer.append("&amp;");
				break;
			case '\'':
				buffer.append("&apos;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			default:
				buffer.append(c);
				break;
			}
		}
		return buffer;
	}

	// ------------------------------------------------------------------
	// Optional worker discovery.
	// ------------------------------------------------------------------

	static void initWorkers() {
		// When gameCanvasAllowed is false, every optional worker is the no-op one. Otherwise each
		// worker is created only after its platform class loads, and any failure in loading or
		// instantiating leaves noopWorker in place.
		noopWorker = new ScriptError();
		if (!Main.gameCanvasAllowed) {
			fileWorker = noopWorker;
			wmaWorker = noopWorker;
			mmaWorker = noopWorker;
			m20Worker = noopWorker;
			pimWorker = noopWorker;
			jpegWorker = noopWorker;
			uploadWorker = noopWorker;
			backlightWorker = noopWorker;
			return;
		}
		try {
			Main.loadClass("javax.microedition.io.file.FileSystemRegistry");
			fileWorker = (ScriptError) Main.loadClass("mc.FileWorker").newInstance();
		} catch (Exception e) {
			fileWorker = noopWorker;
		}
		// The PIM worker is tried only when the microedition.pim.version property exists.
		if (System.getProperty("microedition.pim.version") == null) {
			pimWorker = noopWorker;
		} else {
			try {
				Main.loadClass("javax.microedition.pim.Contact");
				pimWorker = (ScriptError) Main.loadClass("mc.PimWorker").newInstance();
			} catch (Exception e) {
				pimWorker = noopWorker;
			}
		}
		try {
			Main.loadClass("javax.microedition.lcdui.game.GameCanvas");
			m20Worker = (ScriptError) Main.loadClass("mc.M20Worker").newInstance();
		} catch (Throwable t) {
			m20Worker = noopWorker;
		}
		try {
			Main.loadClass("javax.wireless.messaging.Message");
			wmaWorker = (ScriptError) Main.loadClass("mc.WmaWorker").newInstance();
		} catch (Exception e) {
			wmaWorker = noopWorker;
		}
		// Cleared here so that ensureMma and ensureMmapi load the media workers on first use, also
		// after a repeated initWorkers call.
		mmaWorker = null;
		mmapiWorker = null;
		try {
			Main.loadClass("javax.microedition.lcdui.game.GameCanvas");
			jpegWorker = (ScriptError) Main.loadClass("mc.JpegWorker").newInstance();
		} catch (Throwable t) {
			jpegWorker = noopWorker;
		}
		try {
			uploadWorker = (ScriptError) Main.loadClass("mc.UploadWorker").newInstance();
		} catch (Throwable t) {
			uploadWorker = noopWorker;
		}
		try {
			// The Nokia backlight worker is tried first and receives setBacklight(8000) at once;
			// if loading it or that call fails, the Samsung worker is tried, then noopWorker.
			Main.loadClass("com.nokia.mid.ui.DeviceControl");
			backlightWorker = (ScriptError) Main.loadClass("mc.BlNokia").newInstance();
			backlightWorker.setBacklight(8000);
		} catch (Throwable t) {
			try {
				Main.loadClass("com.samsung.util.LCDLight");
				backlightWorker = (ScriptError) Main.loadClass("mc.BlSamsung").newInstance();
			} catch (Throwable t2) {
				backlightWorker = noopWorker;
			}
		}
	}

	static void ensureMma() {
		// noopWorker is non-null, so after a failed load no further attempt is made.
		if (mmaWorker != null) {
			return;
		}
		try {
			Main.loadClass("javax.microedition.media.Manager");
			mmaWorker = (ScriptError) Main.loadClass("mc.MmaWorker").newInstance();
		} catch (Exception e) {
			mmaWorker = noopWorker;
		}
	}

	static void ensureMmapi() {
		if (mmapiWorker != null) {
			return;
		}
		try {
			Main.loadClass("javax.microedition.media.control.VideoControl");
			mmapiWorker = (ScriptError) Main.loadClass("mc.MmapiWorker").newInstance();
		} catch (Exception e) {
			mmapiWorker = noopWorker;
		}
	}

	// ------------------------------------------------------------------
	// mma* family.
	// ------------------------------------------------------------------

	static void runMma(Object[] args) {
		// p2 names the variable that receives the worker's result text; start reads its context
		// from p3, and keySound/gameSound read a number from p3 (default 0).
		ensureMma();
		String op = ScriptDocument.getAttribute(args, "p1");
		String target = ScriptDocument.getAttribute(args, "p2");
		if ("start".equals(op)) {
			Object[] url = ScriptDocument.makeStringValue(argArray(args, 1));
			Object[] context = ScriptDocument.makeStringValue(ScriptDocument.getAttribute(args, "p3"));
			Object[][] callArgs;
			if (hasArg(args, 2)) {
				callArgs = new Object[][] { url, context,
						ScriptDocument.makeStringValue(argArray(args, 2)) };
			} else {
				callArgs = new Object[][] { url, context };
			}
			// Slot 2 of the returned value array is the worker's result string.
			writeVariable(target, (String) mmaStart(callArgs)[2]);
			return;
		}
		if ("stop".equals(op)) {
			writeVariable(target, (String) mmaStop()[2]);
			return;
		}
		if ("vol".equals(op)) {
			writeVariable(target, (String) mmaVol(new Object[][] {
					ScriptDocument.makeLongValue(Integer.parseInt(argArray(args, 1))) })[2]);
			return;
		}
		if ("keySound".equals(op)) {
			Object[] url = ScriptDocument.makeStringValue(argArray(args, 1));
			Object[] vol = ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args, "p3", 0));
			if (!hasArg(args, 2)) {
				mmaKeySound(new Object[][] { url, vol });
				return;
			}
			mmaKeySound(new Object[][] { url, vol, ScriptDocument.makeStringValue(argArray(args, 2)) });
		} else {
			if (!"gameSound".equals(op)) {
				throw new ScriptError(3, new StringBuffer().append(
						"Unknown command ").append(op).toString());
			}
			Object[] url = ScriptDocument.makeStringValue(argArray(args, 1));
			Object[] vol = ScriptDocument.makeLongValue(ScriptDocument.getIntAttribute(args, "p3", 0));
			if (!hasArg(args, 2)) {
				mmaGameSound(new Object[][] { url, vol });
				return;
			}
			mmaGameSound(new Object[][] { url, vol, ScriptDocument.makeStringValue(argArray(args, 2)) });
		}
	}

	private static String mimeType(String url, boolean audioOnly) {
		int dot;
		// Uses the text after the last '.', lower-cased and matched by prefix, so "clip.MP3?x=1"
		// gives audio/mpeg. No dot or an unknown extension gives "", and audioOnly changes only
		// the .3gp result.
		if ((dot = url.lastIndexOf('.')) == -1) {
			return "";
		}
		String ext = url.substring(dot).toLowerCase();
		if (ext.startsWith(".mpg") || ext.startsWith(".avi")) {
			return "video/mpeg";
		}
		if (ext.startsWith(".3gp")) {
			return audioOnly ? "audio/3gpp" : "video/3gpp";
		}
		if (ext.startsWith(".mid") || ext.startsWith(".kar")) {
			return "audio/midi";
		}
		if (ext.startsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (ext.startsWith(".wav")) {
			return "audio/x-wav";
		}
		if (ext.startsWith(".jts")) {
			return "audio/x-tone-seq";
		}
		if (ext.startsWith(".txt")) {
			return "audio/x-txt";
		}
		if (ext.startsWith(".amr")) {
			return "audio/amr";
		}
		if (ext.startsWith(".awb")) {
			return "audio/amr-wb";
		}
		if (ext.startsWith(".gif")) {
			return "image/gif";
		}
		return "";
	}

	// ------------------------------------------------------------------
	// mmav* family.
	// ------------------------------------------------------------------

	static void runMmav(Object[] args) {
		// p2 names the variable for the result text; start guesses the type with video allowed and
		// passes p3 on to the worker.
		ensureMmapi();
		String op = ScriptDocument.getAttribute(args, "p1");
		String target = ScriptDocument.getAttribute(args, "p2");
		if ("start".equals(op)) {
			String url = argArray(args, 1);
			String type = mimeType(url, false);
			writeVariable(target, mmapiWorker.startVideo(url, type, ScriptDocument.getAttribute(args, "p3")));
			return;
		}
		if ("stop".equals(op)) {
			writeVariable(target, mmapiWorker.stopVideo());
			return;
		}
		if ("full".equals(op)) {
			mmapiWorker.toggleFullScreen();
			return;
		}
		if ("vol".equals(op)) {
			writeVariable(target, (String) mmavVol(new Object[][] {
					ScriptDocument.makeLongValue(Integer.parseInt(argArray(args, 1))) })[2]);
			return;
		}
		if ("savephoto".equals(op)) {
			// The frame saver receives uploadWorker along with the target from argument 1.
			writeVariable(target, mmapiWorker.saveFrame(argArray(args, 1), uploadWorker));
			return;
		}
		throw new ScriptError(3, new StringBuffer().append(
				"Unknown command ").append(op).toString());
	}

	// ------------------------------------------------------------------
	// wma* family.
	// ------------------------------------------------------------------

	static void runWma(Object[] args) {
		String op = ScriptDocument.getAttribute(args, "p1");
		if ("sms".equals(op)) {
			Object[] result = wmaSms(new Object[][] { ScriptDocument.makeStringValue(argArray(args, 1)),
					ScriptDocument.makeStringValue(argArray(args, 2)) });
			writeVariable(ScriptDocument.getAttribute(args, "p2"), (String) result[2]);
			return;
		}
		if ("smsm".equals(op)) {
			Object[] dest = ScriptDocument.makeStringValue(argArray(args, 1));
			Object[] msg = ScriptDocument.makeStringValue(argArray(args, 2));
			// The part count defaults to 1 and stays 1 when argument 3 is not a number.
			int parts = 1;
			if (hasArg(args, 3)) {
				try {
					parts = Integer.parseInt(argArray(args, 3));
				} catch (NumberFormatException ignore) {
				}
			}
			Object[] count = ScriptDocument.makeLongValue(parts);
			Object[] result = wmaSmsm(new Object[][] { dest, msg, count });
			writeVariable(ScriptDocument.getAttribute(args, "p2"), (String) result[2]);
			return;
		}
		throw new ScriptError(3, new StringBuffer().append(
				"Unknown command ").append(op).toString());
	}

	// ------------------------------------------------------------------
	// m20* family.
	// ------------------------------------------------------------------

	static void setPendingRequest(String url) {
		// Runs on the display thread through callSerially. It acts only while requestPending is
		// still set: it stores the url in Main0.pendingRequest and repaints, and the finally block
		// clears the flag in every case, including the failure path where the error is dropped.
		if (requestPending) {
			try {
				Main0.pendingRequest = url;
				Main.canvas.repaint();
			} catch (Throwable ignore) {
				return;
			} finally {
				requestPending = false;
			}
		}
	}

	static void startRequest(String url) {
		try {
			// Any error from the worker is dropped, and its result text is not used.
			m20Worker.sendRequest(url);
		} catch (Throwable ignore) {
		}
	}

	static void runM20(Object[] args) {
		String op = ScriptDocument.getAttribute(args, "p1");
		String url = argArray(args, 1);
		// tel prefixes the number with "tel:"; both operations set requestPending before queuing,
		// so setPendingRequest acts on the queued task.
		if ("tel".equals(op)) {
			url = new StringBuffer().append("tel:").append(url).toString();
		} else if (!"req".equals(op)) {
			throw new ScriptError(3, new StringBuffer().append(
					"Unknown command ").append(op).toString());
		}
		requestPending = true;
		Main.display.callSerially(forPendingRequest(url));
	}

	// ------------------------------------------------------------------
	// jpeg* and uploader* families.
	// ------------------------------------------------------------------

	static void runJpeg(Object[] args) {
		String op = ScriptDocument.getAttribute(args, "p1");
		// Argument 2 is the image source, argument 3 the maximum size and argument 1 the target
		// widget; failures are only printed, and the stream is closed in every case.
		if ("thumb".equals(op)) {
			InputStream in = null;
			try {
				in = Main0.openSource(argArray(args, 2));
				int size = Integer.parseInt(argArray(args, 3));
				Image image;
				if ((image = jpegWorker.loadThumbnail(in, size)) != null) {
					Object[] target = getVariable(argArray(args, 1));
					Widget.setImage(target, image);
					Widget.requestRelayout(target);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Main0.closeStream(in);
			}
			return;
		}
		throw new ScriptError(3, new StringBuffer().append(
				"Unknown command ").append(op).toString());
	}

	static void runUpload(Object[] args) {
		String op;
		// Prints the upload worker's description; the base worker returns "null implementation".
		if ((op = ScriptDocument.getAttribute(args, "p1")).equals("test")) {
			System.out.println(new StringBuffer().append("Testing 1 2 3 ")
					.append(uploadWorker.getDescription()).toString());
			return;
		}
		if (op.equals("start")) {
			String dest = null;
			if (hasArg(args, 2)) {
				dest = argArray(args, 2);
			}
			writeVariable(ScriptDocument.getAttribute(args, "p2"), uploadWorker.startUpload(argArray(args, 1), dest));
			return;
		}
		if (op.equals("cancel")) {
			writeVariable(ScriptDocument.getAttribute(args, "p2"), uploadWorker.cancelUpload());
			return;
		}
		if (op.equals("stop")) {
			writeVariable(ScriptDocument.getAttribute(args, "p2"), uploadWorker.stopUpload());
			return;
		}
		if (op.equals("add")) {
			// The eight arguments are passed to addUpload in this order.
			String url = argArray(args, 1);
			String gv = argArray(args, 2);
			String type = argArray(args, 3);
			String name = argArray(args, 4);
			String uid = argArray(args, 5);
			String sid = argArray(args, 6);
			String perm = argArray(args, 7);
			String file = argArray(args, 8);
			writeVariable(ScriptDocument.getAttribute(args, "p2"), uploadWorker.addUpload(url, gv, type,
					name, uid, sid, perm, file));
			return;
		}
		if (op.equals("getstatus")) {
			uploadGetStatus();
			return;
		}
		if (op.equals("fillDirs")) {
			String field = argArray(args, 1);
			String path = argArray(args, 2);
			uploadFillDirs(new Object[][] { ScriptDocument.makeStringValue(field), ScriptDocument.makeStringValue(path) });
			return;
		}
		if (op.equals("fillPhotos")) {
			String field = argArray(args, 1);
			uploadFillPhotos(new Object[][] { ScriptDocument.makeStringValue(field) });
			return;
		}
		if (op.equals("fillFiles")) {
			fillFilesFromArgs(args);
			return;
		}
		if (op.equals("fillPhoto")) {
			String path = argArray(args, 1);
			// The size must be an integer; a non-numeric value throws NumberFormatException.
			int maxSize = Integer.parseInt(argArray(args, 2));
			uploadFillPhoto(new Object[][] { ScriptDocument.makeStringValue(path), ScriptDocument.makeLongValue(maxSize) });
		}
	}

	private static void fillFilesFromArgs(Object[] args) {
		// Same rules as uploadFillFiles but read from attribute arguments 2 to 6, with the field
		// in argument 1. A missing or unparsable value keeps the remembered one and a parsed value
		// replaces it; type is not remembered and defaults to 0, and an empty start directory
		// keeps the previous directory.
		int index = lastIndex;
		try {
			lastIndex = index = Integer.parseInt(argArray(args, 2));
		} catch (Exception ignore) {
		}
		int type = 0;
		try {
			type = Integer.parseInt(argArray(args, 3));
		} catch (Exception ignore) {
		}
		int rowLimit = lastRowLimit;
		try {
			lastRowLimit = rowLimit = Integer.parseInt(argArray(args, 4));
		} catch (Exception ignore) {
		}
		int maxThumb = lastMaxThumb;
		try {
			lastMaxThumb = maxThumb = Integer.parseInt(argArray(args, 5));
		} catch (Exception ignore) {
		}
		String startDir = lastStartDir;
		try {
			if (!"".equals(argArray(args, 6))) {
				lastStartDir = startDir = argArray(args, 6);
			}
		} catch (Exception ignore) {
		}
		listFilesInto(argArray(args, 1), index, type, rowLimit, maxThumb, startDir);
	}

	// Loads thumbnails for the given paths into the "photo_N" widgets in
	// the background; a newer thread supersedes an older one.
	private static void startPhotoThread(final String[] paths, final int maxSize) {
		photoThread = new Thread(new Runnable() {
			public final void run() {
				for (int i = 0; i < paths.length; i++) {
					try {
						Object[] target;
						Image image;
						// Checked before every path, so once a newer thread replaces photoThread
						// this one only runs out its loop. Widgets are photo_0, photo_1 and so on
						// by path index; a missing one makes getVariable throw a ScriptError,
						// which the Exception catch swallows.
						if (getPhotoThread() == Thread.currentThread()
								&& (target = getVariable(new StringBuffer()
										.append("photo_").append(i).toString())) != null
								&& (image = uploadWorker.loadImage(paths[i], maxSize)) != null) {
							Main0.deliverImage(target, null, image);
							Widget.requestRelayout(target);
							Main0.updateProgress();
						}
					} catch (SecurityException e) {
						// A SecurityException ends the whole loader; out-of-memory and other
						// failures only skip the current path.
						return;
					} catch (OutOfMemoryError ignore) {
					} catch (Exception ignore) {
					}
				}
			}
		});
		photoThread.start();
	}

	// ------------------------------------------------------------------
	// Persistent stores and data sources.
	// ------------------------------------------------------------------

	static void initSession() {
		// Stores must be open before buildDeviceInfo and the commands that use them;
		// savePersistent closes both.
		openStores();
		buildDeviceInfo();
	}

	static void savePersistent() {
		closeStores();
	}

	/**
	 * Source codes: 0 the stores (persistent first, then session), 1 a file, 2 the bundle index or
	 * a resource, 3 HTTP. An IOException becomes code 2, an unknown source code 0; background
	 * matters only for HTTP.
	 */
	static byte[] loadBytes(int source, String name, boolean background) {
		try {
			switch (source) {
			case 0:
				return readStore(name);
			case 1:
				return readFileBytes(name);
			case 2:
				return loadFromEntries(name);
			case 3:
				return fetchBytes(name, background);
			default:
				throw new ScriptError(0, new StringBuffer().append(
						"Invalid source ").append(source).toString());
			}
		} catch (IOException e) {
			throw new ScriptError(2, e);
		}
	}

	/**
	 * Same source codes as loadBytes, except that source 2 opens the resource directly without the
	 * bundle index.
	 */
	static InputStream openStream(int source, String name) {
		try {
			switch (source) {
			case 0: {
				byte[] bytes;
				if ((bytes = readStore(name)) == null) {
					return null;
				}
				return new ByteArrayInputStream(bytes);
			}
			case 1:
				return openFileStream(name);
			case 2:
				return Main.app.getClass().getResourceAsStream(name);
			case 3:
				return openUrlStream(name);
			default:
				throw new ScriptError(0, new StringBuffer().append(
						"Invalid source ").append(source).toString());
			}
		} catch (IOException e) {
			throw new ScriptError(2, e);
		}
	}

	static void openStores() {
		// Opens only stores that are not yet open, so repeated calls keep the existing handles.
		if (getPersistent() == null) {
			setPersistent(Main0.openStore("pers1"));
		}
		if (getSession() == null) {
			setSession(Main0.openStore("pers2"));
		}
	}

	static void closeStores() {
		// Each store that is open is closed and its handle set to null so openStores can reopen
		// it.
		Object[] persistent = getPersistent();
		Object[] session = getSession();
		if (persistent != null) {
			Main0.storeClose(persistent);
			setPersistent(null);
		}
		if (session != null) {
			Main0.storeClose(session);
			setSession(null);
		}
	}

	static byte[] readStore(String name) throws IOException {
		// The persistent store wins when both stores hold the name; null means neither does.
		Object[] st = getPersistent();
		if (st != null && Main0.storeHas(st, name)) {
			return Main0.storeGet(st, name);
		}
		st = getSession();
		if (st != null && Main0.storeHas(st, name)) {
			return Main0.storeGet(st, name);
		}
		return null;
	}

	static Object[] getPersistent() {
		return persistentVars;
	}

	static void setPersistent(Object[] value) {
		persistentVars = value;
	}

	static Object[] getSession() {
		return sessionVars;
	}

	static void setSession(Object[] value) {
		sessionVars = value;
	}

	// ------------------------------------------------------------------
	// File and bundled resource reading.
	// ------------------------------------------------------------------

	private static byte[] readFileBytes(String file) {
		if (!file.startsWith("file://")) {
			if (fileReadsLeft <= 0)
				return null;
			fileReadsLeft--;
		}
		return fileWorker.readFile(file);
	}

	private static InputStream openFileStream(String file) {
		if (!file.startsWith("file://")) {
			if (fileReadsLeft <= 0)
				return null;
			fileReadsLeft--;
		}
		return fileWorker.openFile(file);
	}

	static byte[] loadFromEntries(String name) throws IOException {
		// A bundle entry is tried first, then a resource of the same name read in full; null when
		// neither exists.
		openEntries();
		int index;
		if ((index = indexOfEntry(name)) != -1) {
			return readEntry(index);
		}
		InputStream in;
		if ((in = openResource(name)) == null) {
			return null;
		}
		try {
			return Main0.readAll(in, 1024);
		} finally {
			Main0.closeStream(in);
		}
	}

	private static void openEntries() {
		// Builds the index only once. An IOException leaves it partly built but still marks it
		// opened, so it is not retried.
		if (!storeOpened) {
			streamCache = new Vector();
			entryNames = new Vector();
			try {
				readNames();
				readOffsets();
			} catch (IOException ignore) {
			}
			storeOpened = true;
		}
	}

	private static int indexOfEntry(String name) {
		int size = entryNames.size();
		for (int i = 0; i < size; i++) {
			if (name.equals(entryNames.elementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readEntry(int index) throws IOException {
		// Takes a cached stream positioned at or before the entry start, reads exactly length
		// bytes, and records the new position. In low-memory mode the stream is closed and its
		// position set to Integer.MAX_VALUE, which findStream never picks, so openFreeStream
		// reopens that slot on the next read.
		int begin = entryOffsets[index * 2];
		int length = entryOffsets[index * 2 + 1] - begin;
		int stream = findStream(begin);
		byte[] bytes = new byte[length];
		new DataInputStream(getStream(stream)).readFully(bytes);
		int slot;
		if (Main0.lowMemory) {
			Main0.closeStream(getStream(stream));
			setStream(stream, null);
			slot = Integer.MAX_VALUE;
		} else {
			slot = getOffset(stream) + length;
		}
		setOffset(stream, slot);
		return bytes;
	}

	private static boolean readNames() throws IOException {
		// Bundle layout: an int count, then for each entry a length-prefixed UTF name, an int size
		// and size bytes of data; only the names are kept here.
		InputStream in;
		if ((in = openResource(Main0.bundleName)) == null) {
			return false;
		}
		DataInputStream data = new DataInputStream(in);
		int length = data.readInt();
		for (int i = 0; i < length; i++) {
			entryNames.addElement(data.readUTF());
			skipFully(data, data.readInt());
		}
		Main0.closeStream(in);
		return true;
	}

	private static void readOffsets() throws IOException {
		InputStream in;
		if ((in = openResource(Main0.bundleName)) == null) {
			return;
		}
		DataInputStream data = new DataInputStream(in);
		// position tracks the absolute offset: 4 bytes for the count, then 2 + name length and 4
		// for the size before the data starts. An entry named "a.xml" (5 bytes) holding 100 bytes
		// first gets begin 4 + 2 + 5 + 4 = 15 and end 115.
		int count = data.readInt();
		int position = 4;
		int slot = 0;
		entryOffsets = new int[count * 2];
		for (int i = 0; i < count; i++) {
			int length = data.readUnsignedShort();
			position += 2 + length;
			skipFully(data, length);
			int size = data.readInt();
			position += 4;
			entryOffsets[slot++] = position;
			position += size;
			entryOffsets[slot++] = position;
			skipFully(data, size);
		}
		// Creates Main0.streamCount slots. Normally each opens its own stream and is
		// pre-positioned at the start of entry i; in low-memory mode the slots stay empty at
		// Integer.MAX_VALUE until needed.
		for (int i = 0; i < Main0.streamCount; i++) {
			if (Main0.lowMemory) {
				streamCache.addElement(null);
				streamCache.addElement(new int[] { Integer.MAX_VALUE });
			} else {
				streamCache.addElement(waitForResource());
				streamCache.addElement(new int[1]);
				if (i < count) {
					seekEntry(i, entryOffsets[i * 2]);
				}
			}
		}
		Main0.closeStream(in);
	}

	private static int findStream(int offset) throws IOException {
		// Picks the slot whose position is closest at or before the offset, since streams only
		// skip forward; with slots at 0 and 300 and target 250, slot 0 skips 250 bytes. When every
		// slot is past the offset, a slot is reopened instead.
		int bestDelta = Integer.MAX_VALUE;
		int bestSlot = -1;
		int size = streamCache.size() / 2;
		for (int i = 0; i < size; i++) {
			int delta;
			if ((delta = offset - getOffset(i)) >= 0 && bestDelta > delta) {
				bestDelta = delta;
				bestSlot = i;
			}
		}
		if (bestSlot != -1) {
			seekEntry(bestSlot, offset);
			return bestSlot;
		}
		return openFreeStream(offset);
	}

	private static int openFreeStream(int offset) throws IOException {
		// Reuses the slot furthest ahead, or slot 0 when all positions are 0, closing its stream
		// and opening a new one from offset 0.
		int bestOffset = 0;
		int bestSlot = 0;
		int size = streamCache.size() / 2;
		for (int i = 0; i < size; i++) {
			if (getOffset(i) > bestOffset) {
				bestOffset = getOffset(i);
				bestSlot = i;
			}
		}
		setOffset(bestSlot, 0);
		Main0.closeStream(getStream(bestSlot));
		setStream(bestSlot, waitForResource());
		seekEntry(bestSlot, offset);
		return bestSlot;
	}

	private static void seekEntry(int slot, int offset)
			throws IOException {
		// Skips the gap from the slot's current position; callers only pass an offset at or after
		// that position.
		skipFully(getStream(slot), offset - getOffset(slot));
		setOffset(slot, offset);
	}

	private static void skipFully(InputStream in, int offset)
			throws IOException {
		// skip may move fewer bytes than asked, so it loops; a call that moves nothing raises
		// IOException instead of looping forever.
		int skipped;
		for (; offset > 0; offset -= skipped) {
			if ((skipped = (int) in.skip(offset)) <= 0) {
				throw new IOException("skip 0");
			}
		}
	}

	private static InputStream openResource(String name) {
		return Main.app.getClass().getResourceAsStream(name);
	}

	private static InputStream waitForResource() {
		InputStream in;
		// Retries every 50 ms until the resource opens, with no limit on attempts.
		while ((in = openResource(Main0.bundleName)) == null) {
			sleep(50L);
		}
		return in;
	}

	private static InputStream getStream(int slot) {
		// Slot i uses Vector elements 2i (stream) and 2i+1 (an int[1] holding the position).
		return (InputStream) streamCache.elementAt(slot * 2);
	}

	private static void setStream(int slot, InputStream in) {
		streamCache.setElementAt(in, slot * 2);
	}

	private static int getOffset(int slot) {
		return ((int[]) streamCache.elementAt(slot * 2 + 1))[0];
	}

	private static void setOffset(int slot, int offset) {
		// Puts a fresh int[1] in place of the old one instead of changing it.
		streamCache.setElementAt(new int[] { offset }, slot * 2 + 1);
	}

	// ------------------------------------------------------------------
	// HTTP access and cookies.
	// ------------------------------------------------------------------

	static void buildDeviceInfo() {
		Canvas canvas = Main.canvas;
		Display display = Main.display;
		// Format is width;height;colors followed by 'c' or 'g';platform;version, for example
		// "240;320;65536c;P;1.0".
		deviceProfile = new StringBuffer()
				.append(canvas.getWidth()).append(";")
				.append(canvas.getHeight()).append(";").append(
						display.numColors()).append(
						display.isColor() ? "c;" : "g;").append(
						Main0.platform).append(";").append(
						Main.app.getAppProperty("MIDlet-Version"))
				.toString();
	}

	static String withParams(String url) {
		String full = resolveUrl(url);
		if (Main.properties.containsKey("midc-param")) {
			full = new StringBuffer().append(full).append(
					full.indexOf('?') >= 0 ? '&' : '?').append(
					(String) Main.properties.get("midc-param")).toString();
		}
		return full;
	}

	private static String resolveUrl(String url) {
		int scheme = url.indexOf("://");
		if (0 < scheme && scheme < 10) {
			boolean absolute = true;
			for (int i = 0; i < scheme; i++) {
				char c;
				if ((c = url.charAt(i)) < 'a' || c > 'z') {
					absolute = false;
					break;
				}
			}
			if (absolute) {
				return url;
			}
		}
		if (Main.properties.containsKey("base")
				&& !"".equals(Main.properties.get("base"))) {
			return new StringBuffer().append(Main.properties.get("base"))
					.append(url).toString();
		}
		return url;
	}

	static byte[] fetchBytes(String url, boolean background) throws IOException {
		// A foreground fetch sets the progress weights and closes any stream connection left by
		// openUrlStream; a background fetch leaves both untouched.
		if (!background) {
			Main0.connectWeight = 5000;
			Main0.sendWeight = 0;
			Main0.receiveWeight = 10000;
			Main0.parseWeight = 5000;
			Main0.closeConnection(activeConnection);
			activeConnection = null;
		}
		return httpFetch(url, null, background);
	}

	static InputStream openUrlStream(String url) throws IOException {
		HttpConnection http;
		// The connection stays open, kept in activeConnection, so the returned stream can be read;
		// an unknown length counts as 1024 expected bytes.
		Main0.closeConnection(activeConnection);
		activeConnection = http = openConnection(null, withParams(url),
				false);
		InputStream in = http.openInputStream();
		Main0.updateProgress();
		Main0.bytesExpected = (int) ((int) http.getLength() == -1 ? 1024
				: http.getLength());
		return in;
	}

	static byte[] httpFetch(String url, byte[] body, boolean background)
			throws IOException {
		// Only foreground fetches touch progress and timing fields; background fetches read and
		// close just the same.
		if (!background) {
			if (Main0.progressEnabled) {
				Main0.setProgress(-10);
				Main0.showProgress(true);
			}
			Main0.connectStart = System.currentTimeMillis();
			Main0.bytesReceived = 0;
		}
		HttpConnection http = null;
		InputStream in = null;
		try {
			if (!background) {
				Main0.updateProgress();
			}
			http = openConnection(body, withParams(url), background);
			if (!background) {
				Main0.connectStart = 0L;
				Main0.receiveStart = System.currentTimeMillis();
				Main0.updateProgress();
			}
			in = http.openInputStream();
			if (!background) {
				Main0.updateProgress();
			}
			// Reads with the reported content length, or 20000 when the server gives none.
			byte[] bytes = Main0.readAll(in, (int) http.getLength() != -1 ? (int) http.getLength()
					: 20000);
			if (!background) {
				Main0.receiveStart = 0L;
			}
			return bytes;
		} finally {
			Main0.closeStream(in);
			Main0.closeConnection(http);
			if (!background && Main0.progressEnabled) {
				Main0.showProgress(false);
			}
		}
	}

	static HttpConnection openConnection(byte[] bytes, String full, boolean background)
			throws IOException {
		HttpConnection http;
		int status;
		// Loops to follow 302 redirects to their Location header, sending cookies on each hop and
		// collecting cookies from each response; the body is posted again on every hop. Any status
		// other than 200 or 302 closes the connection and throws IOException "HTTP <code> -
		// <url>".
		while (true) {
			try {
				http = (HttpConnection) Connector.open(full);
			} catch (SecurityException e) {
				throw new ScriptError(8, e);
			} catch (IllegalArgumentException e) {
				throw new ScriptError(2,
						new StringBuffer().append("Invalid URL '").append(full)
								.append("'").toString(), e);
			}
			addCookies(http);
			if (!background) {
				Main0.sendStart = System.currentTimeMillis();
			}
			if (bytes != null && bytes.length > 0) {
				if (!background) {
					Main0.connectStart = 0L;
				}
				postBody(http, bytes, background);
			}
			if (!background) {
				Main0.sendStart = 0L;
			}
			status = http.getResponseCode();
			storeCookies(http);
			switch (status) {
			case 200:
				return http;
			case 302:
				full = http.getHeaderField("Location");
				Main0.closeConnection(http);
				continue;
			default:
				Main0.closeConnection(http);
				throw new IOException(new StringBuffer().append("HTTP ").append(
						status).append(" - ").append(full).toString());
			}
		}
	}

	static void addCookies(HttpConnection http)
			throws IOException {
		// Headers whose value is still null are skipped, so the first request goes out without a
		// Cookie header.
		setHeader(http, "Cookie", cookieHeader);
		setHeader(http, "Midc-Profile", deviceProfile);
	}

	static void setHeader(HttpConnection http,
			String name, String value) throws IOException {
		if (value != null) {
			http.setRequestProperty(name, value);
		}
	}

	static void postBody(HttpConnection http,
			byte[] bytes, boolean background) throws IOException {
		// Content-Length is set explicitly from the body size; if writing fails the stream is
		// closed and the same Throwable is rethrown.
		if (!background) {
			Main0.sendStart = System.currentTimeMillis();
		}
		http.setRequestMethod("POST");
		http.setRequestProperty("Content-Length", String
				.valueOf(bytes.length));
		OutputStream out = http.openOutputStream();
		try {
			out.write(bytes);
			out.close();
			out = null;
		} catch (Throwable t) {
			Main0.closeOutput(out);
			throw t;
		}
		if (!background) {
			Main0.sendStart = 0L;
		}
	}

	static void storeCookies(HttpConnection http)
			throws IOException {
		// Keeps only the part before the first ';' of each Set-Cookie value, its name=value, as a
		// key, so attributes such as path are dropped and a changed value adds a second key. Then
		// cookieHeader is rebuilt by joining every key with ';' in Hashtable order; with no keys
		// it keeps its old value.
		String key;
		int index;
		if (cookieJar == null) {
			cookieJar = new Hashtable();
		}
		for (index = 0; (key = http.getHeaderFieldKey(index)) != null; index++) {
			if (key.toLowerCase().equals("set-cookie")) {
				String[] pair = Main.splitPair(
						http.getHeaderField(index), ';');
				cookieJar.put(pair[0], "");
			}
		}
		boolean first = true;
		for (Enumeration e = cookieJar.keys(); e.hasMoreElements(); first = false) {
			if (first) {
				cookieHeader = (String) e.nextElement();
			} else {
				cookieHeader = new StringBuffer().append(cookieHeader).append(
						";").append((String) e.nextElement()).toString();
			}
		}
	}

	// ------------------------------------------------------------------
	// Command attribute and variable access.
	// ------------------------------------------------------------------

	// Reads argument N given either literally ("urlN") or by variable ("varN").
	static String argArray(Object[] localVar, int arraycode) {
		String url;
		// A literal urlN takes precedence over varN: with url1="a" and var1="x" the result is "a".
		// When neither is present, code 3 "url1/var1 required" is thrown.
		if ((url = ScriptDocument.getAttribute(localVar, new StringBuffer().append("url")
				.append(arraycode).toString())) != null) {
			return url;
		}
		String gv;
		if ((gv = ScriptDocument.getAttribute(localVar, new StringBuffer().append("var")
				.append(arraycode).toString())) == null) {
			throw new ScriptError(3, new StringBuffer().append(
					"url").append(arraycode).append("/var").append(arraycode)
					.append(" required").toString());
		}
		return readVariable(gv);
	}

	static boolean hasArg(Object[] localVar, int arraycode) {
		if (ScriptDocument.getAttribute(localVar, new StringBuffer().append("url").append(
				arraycode).toString()) == null
				&& ScriptDocument.getAttribute(localVar, new StringBuffer().append("var").append(
						arraycode).toString()) == null) {
			return false;
		}
		return true;
	}

	static int intArg(Object[] localVar, int arraycode,
			int defaultValue) {
		// Returns the default when the argument is missing or is not an integer.
		if (!hasArg(localVar, arraycode)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(argArray(localVar, arraycode));
		} catch (NumberFormatException ignore) {
			return defaultValue;
		}
	}

	static Object[] getVariable(String gv) {
		Object[] list;
		// Looks only in the current context's variables; an unknown name throws code 3.
		if ((list = (Object[]) Main0.variablesOf(Main0.currentContext())
				.get(gv)) == null) {
			throw new ScriptError(3, new StringBuffer().append(
					"Variable ").append(gv).append(" not found").toString());
		}
		return list;
	}

	static String readVariable(String name) {
		// A "$" prefix skips the local lookup and reads Main.properties. A name that is a variable
		// of the current context returns its widget's display text; anything else returns the
		// property, or "" when it is not set.
		if (name == null) {
			throw new ScriptError(3, "Variable not specified");
		}
		if (name.startsWith("$")) {
			name = name.substring(1);
		} else if (isLocalVar(name)) {
			return Widget.getDisplayText(getVariable(name));
		}
		if (Main.properties.containsKey(name)) {
			return (String) Main.properties.get(name);
		}
		return "";
	}

	static void writeVariable(String name, String value) {
		// A null value is rejected. For properties an empty value removes the key, so reading it
		// back gives "" either way.
		if (name == null) {
			throw new ScriptError(3, "Variable not specified");
		}
		if (value == null) {
			throw new NullPointerException("value null");
		}
		if (name.startsWith("$")) {
			name = name.substring(1);
		} else if (isLocalVar(name)) {
			Main0.setValue(getVariable(name), value);
			return;
		}
		if (value.length() == 0) {
			Main.properties.remove(name);
		} else {
			Main.properties.put(name, value);
		}
	}

	static boolean isLocalVar(String name) {
		// False while the screen stack is empty or no context exists, so names then resolve to
		// properties.
		if (Main0.stackSize() == 0) {
			return false;
		}
		if (Main0.currentContext() == null) {
			return false;
		}
		return Main0.variablesOf(Main0.currentContext())
				.containsKey(name);
	}

	// Runs a built-in command, or else a script of the current context.
	static Object[] dispatchOp(String name, Object[][] args) {
		// The default result is a null string value. A built-in's null result is replaced by it.
		// For a script, when the first line holds a function it is called with args and its value
		// returned; otherwise the script runs and args are ignored. An unknown name with no script
		// returns the default without an error.
		Object[] result = ScriptDocument.makeStringValue(null);
		if (commandIndex.containsKey(name)) {
			if ((result = callOp(name, args)) == null) {
				result = ScriptDocument.makeStringValue(null);
			}
		} else {
			Hashtable script;
			Vector lines;
			if ((lines = (Vector) (script = Main0.scriptsOf(
					Main0.currentContext())).get(name)) != null
					&& lines.size() > 0) {
				Object[][] res;
				if ((res = (Object[][]) lines.elementAt(0))[0] != null) {
					result = ScriptDocument.callFunction(res[0], args);
				} else {
					Main0.runScript(script, name);
				}
			}
		}
		return result;
	}

	static Object[] callOp(String name, Object[][] args) {
		// name must be a key of commandIndex, which dispatchOp checks first; cases returning null
		// produce no value.
		switch (((Integer) commandIndex.get(name)).intValue()) {
		case 0: return maiDebugOp(args);
		case 1: return cacheCopy(args);
		case 2: return cacheStore(args);
		case 3: return cacheBatch(args);
		case 4: return cacheClear(args);
		case 5: return cacheDel(args);
		case 6: return cacheSet(args);
		case 7: return cacheLoad(args);
		case 8: return commSend(args);
		case 9: return commRsend(args);
		case 10: return commSsend(args);
		case 11: return commPrep(args);
		case 12: return null;
		case 13: return ifEqOp(args);
		case 14: return ifBeginsOp(args);
		case 15: return ifContainsOp(args);
		case 16: return ifSgtOp(args);
		case 17: return ifNgtOp();
		case 18: return lstContactsOp(args);
		case 19: return lstAdd(args);
		case 20: return lstRep(args);
		case 21: return lstWrap(args);
		case 22: return lstSmodda(args);
		case 23: return lstSmoda(args);
		case 24: return lstModda(args);
		case 25: return lstModa(args);
		case 26: return lstDel(args);
		case 27: return lstGet(args);
		case 28: return lstPut(args);
		case 29: return lstDisp(args);
		case 30: return lstCurr(args);
		case 31: return maiExit();
		case 32: return maiOpen(args);
		case 33: return maiBack(args);
		case 34: return maiPop();
		case 35: return maiRepl(args);
		case 36: return maiGo(args);
		case 37: return maiParams(args);
		case 38: return maiWait(args);
		case 39: return maiTimer(args);
		case 40: return maiDelay(args);
		case 41: return maiFx(args);
		case 42: return null;
		case 43: return maiStatcheck(args);
		case 44: return maiStatadd(args);
		case 45: return maiStatsend(args);
		case 46: return maiRand(args);
		case 47: return maiSignal();
		case 48: return maiCacheadd(args);
		case 49: return maiCachedel(args);
		case 50: return pieSel(args);
		case 51: return pieWrap(args);
		case 52: return pieNow();
		case 53: return pieCopy(args);
		case 54: return pieMultiwrap(args);
		case 55: return pieW2m(args);
		case 56: return pieWrapone(args);
		case 57: return pieLoad(args);
		case 58: return null;
		case 59: return null;
		case 60: return pieCat();
		case 61: return pieSet();
		case 62: return pieThis(args);
		case 63: return pieTodate(args);
		case 64: return pieFire(args);
		case 65: return pieInc(args);
		case 66: return pieMat();
		case 67: return pieCenter(args);
		case 68: return pieUrlenc(args);
		case 69: return mmaStart(args);
		case 70: return mmaStop();
		case 71: return mmaVol(args);
		case 72: return wmaSms(args);
		case 73: return wmaSmsm(args);
		case 74: return m20Tel(args);
		case 75: return m20Req(args);
		case 76: return mmavStart(args);
		case 77: return mmavStop();
		case 78: return mmavFull();
		case 79: return mmavVol(args);
		case 80: return mmavSavephoto(args);
		case 81: return setEffect(args);
		case 82: return animPos(args);
		case 83: return animFrame(args);
		case 84: return animStop(args);
		case 85: return midcSin(args);
		case 86: return midcCos(args);
		case 87: return midcVar(args);
		case 88: return pieFocus(args);
		case 89: return animSetOrder(args);
		case 90: return filePut(args);
		case 91: return fileDel(args);
		case 92: return fileCache(args);
		case 93: return fileEnable(args);
		case 94: return cacCache(args);
		case 95: return mmaKeySound(args);
		case 96: return mmaGameSound(args);
		case 97: return pieAsyncLoad(args);
		case 98: return null;
		case 99: return null;
		case 100: return null;
		case 101: return uploadStart(args);
		case 102: return uploadCancel();
		case 103: return uploadStop();
		case 104: return uploadAdd(args);
		case 105: return uploadGetStatus();
		case 106: return uploadFillDirs(args);
		case 107: return uploadFillPhotos(args);
		case 108: return uploadFillFiles(args);
		case 109: return uploadFillPhoto(args);
		case 110: return null;
		default: return null;
		}
	}

	// ------------------------------------------------------------------
	// Per-command bodies.
	// ------------------------------------------------------------------

	private static Object[] maiDebugOp(Object[][] args) {
		System.out.println(new StringBuffer().append("maiDebug with ")
				.append(args.length).append(" args:").toString());
		System.out.println(describeArgs(args));
		return null;
	}

	/**
	 * Lists the non-null slots of each value: 0 field, 1 global, 2 string, 3 long; for example
	 * "[0. string: abc 1. long: 5 ]".
	 */
	private static String describeArgs(Object[][] args) {
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0, len = args.length; i < len; i++) {
			Object[] arg = args[i];
			if (arg[0] != null) {
				sb.append(i).append(". field: ").append(arg[0]);
			}
			if (arg[1] != null) {
				sb.append(i).append(". global: ").append(arg[1]);
			}
			if (arg[2] != null) {
				sb.append(i).append(". string: ").append(arg[2]);
			}
			if (arg[3] != null) {
				sb.append(i).append(". long: ").append(arg[3]);
			}
			sb.append(' ');
		}
		sb.append(']');
		return sb.toString();
	}

	private static Object[] cacheCopy(Object[][] args) {
		// Reads source argument 1 in full and stores the bytes under the key in argument 2.
		Object[] store = storeTarget(args);
		String source = argString(args, 1);
		Main0.storePut(store, argString(args, 2), Main0.readSource(source));
		return null;
	}

	private static Object[] cacCache(Object[][] args) {
		// Fetches only when the key is absent, so an existing entry is never refreshed here.
		Object[] store = storeTarget(args);
		String key = argString(args, 2);
		if (!Main0.storeHas(store, key)) {
			Main0.storePut(store, key, Main0.readSource(argString(args,
					1)));
		}
		return null;
	}

	private static Object[] cacheStore(Object[][] args) {
		// Prefers pendingData over outputBuffer and clears whichever it used, so the same body is
		// not stored twice.
		Object[] store = storeTarget(args);
		byte[] bytes;
		if (pendingData != null) {
			bytes = pendingData;
			pendingData = null;
		} else {
			bytes = ScriptDocument.encodeUtf8(outputBuffer.toString());
			outputBuffer.setLength(0);
		}
		Main0.storePut(store, argString(args, 1), bytes);
		return null;
	}

	private static Object[] cacheBatch(Object[][] args) {
		// Stream format: an int file count (at most 10000), then per file a name of at most 10000
		// bytes, an int size (at most 10485760) and the data. Every file goes into one batch on
		// the store, and the finally block closes the stream and connection, hides progress and
		// ends the batch even after a failure.
		Object[] store = storeTarget(args);
		Object lock = Main0.storeBeginBatch(store);
		InputStream in = null;
		try {
			System.gc();
			Main0.connectWeight = 0;
			Main0.sendWeight = 0;
			Main0.receiveWeight = 0;
			Main0.parseWeight = 5000;
			Main0.setProgress(-10);
			Main0.connectStart = Main0.receiveStart = System.currentTimeMillis();
			Main0.showProgress(true);
			in = Main0.openSource(argString(args, 1));
			Main0.updateProgress();
			Main0.connectStart = 0L;
			Main0.receiveStart = 0L;
			Main0.bytesReceived = 0;
			int count = readInt(in);
			if (count > 10000)
				throw new ScriptError(7, new StringBuffer()
						.append("Too many files ").append(count).toString());
			for (int i = 0; i < count; i++) {
				String name = readUtf(in, 10000);
				int size = readInt(in);
				if (size > 10485760)
					throw new ScriptError(7, new StringBuffer()
							.append("Too big file ").append(size).toString());
				byte[] bytes = new byte[size];
				int done = 0;
				while (done < size) {
					int read;
					// Reads until the whole file has arrived, since read may return fewer bytes
					// than asked; end of stream before that is code 2.
					if ((read = in.read(bytes, done, size
							- done)) == -1)
						throw new ScriptError(2, "File not received");
					done += read;
				}
				// bytesExpected is doubled until it is at least the received total plus this file.
				while (Main0.bytesReceived + size > Main0.bytesExpected) {
					Main0.bytesExpected <<= 1;
				}
				Main0.bytesReceived += size;
				Main0.storeBatchPut(store, lock, name, bytes);
				// Yields between files so other threads can run during a long batch.
				Thread.yield();
			}
		} catch (IOException e) {
			throw new ScriptError(2, e);
		} finally {
			Main0.closeStream(in);
			Main0.closeConnection(activeConnection);
			activeConnection = null;
			Main0.showProgress(false);
			Main0.storeEndBatch(store, lock);
		}
		return null;
	}

	private static Object[] cacheClear(Object[][] args) {
		Object[] store = storeTarget(args);
		Main0.storeClear(store);
		return null;
	}

	private static Object[] cacheDel(Object[][] args) {
		Main0.storeDelete(storeTarget(args), argString(args, 1));
		return null;
	}

	private static Object[] cacheSet(Object[][] args) {
		// Stores one named value in an XML document kept under the key in argument 1: <data><v
		// n="name">text</v></data>. An empty key does nothing. An existing document is parsed by
		// setting ScriptDocument.source right before parse(); the first matching <v> is reused, or
		// a new one is appended.
		Object[] store = storeTarget(args);
		String scope;
		if ("".equals(scope = argString(args, 1))) {
			return null;
		}
		Object[] doc;
		if (Main0.storeHas(store, scope)) {
			ScriptDocument.source = Main0.storeGet(store, scope);
			doc = ScriptDocument.parse();
		} else {
			doc = ScriptDocument.createNode("data");
		}
		String name = argString(args, 2);
		Object[] value = null;
		for (int i = 0, vcount = ScriptDocument.getChildCount(doc); i < vcount; i++) {
			Object[] read = ScriptDocument.getChild(doc, i);
			if ("v".equals(ScriptDocument.getTag(read))
					&& name.equals(ScriptDocument.getAttribute(read, "n"))) {
				value = read;
				break;
			}
		}
		if (value == null) {
			value = ScriptDocument.createNode("v");
			ScriptDocument.setAttribute(value, "n", name);
			ScriptDocument.addChild(doc, value);
		}
		ScriptDocument.setTextChecked(value, argString(args, 3));
		Main0.storePut(store, scope, ScriptDocument.toUtf8(doc));
		return null;
	}

	private static Object[] cacheLoad(Object[][] args) {
		// An empty key or a key missing from the store does nothing; otherwise the stored bytes
		// are merged into the current target.
		Object[] store = storeTarget(args);
		String key;
		if (!(key = argString(args, 1)).equals("") && Main0.storeHas(store, key)) {
			Main0.mergeData(Main0.storeGet(store, key), Main0.currentTarget());
		}
		return null;
	}

	// Argument 0 selects the store: 1 is the persistent one, else the session one.
	private static Object[] storeTarget(Object[][] args) {
		if (argLong(args, 0) == 1L) {
			return getPersistent();
		}
		return getSession();
	}

	private static Object[] commSend(Object[][] args) {
		sendComm(0, args);
		return null;
	}

	private static Object[] commRsend(Object[][] args) {
		sendComm(1, args);
		return null;
	}

	private static Object[] commSsend(Object[][] args) {
		sendComm(2, args);
		return null;
	}

	private static void sendComm(int mode, Object[][] args) {
		// flushOutput runs first so XML built by the wrap commands becomes the body, and
		// pendingData is cleared before the request so a failed send does not leave it for the
		// next one. Argument 2, when given, replaces the body with the bytes of that source. Mode
		// 2 keeps the response in pendingData; the other modes load it as a screen, with argument
		// 1 as data merged into it.
		flushOutput();
		byte[] bytes = pendingData;
		pendingData = null;
		try {
			String url = argString(args, 0);
			String source;
			if (args.length >= 3 && (source = argString(args, 2)) != null) {
				bytes = Main0.readSource(source);
			}
			if (mode == 2) {
				Main0.connectWeight = 0;
				Main0.sendWeight = 5000;
				Main0.receiveWeight = 0;
				Main0.parseWeight = 0;
				pendingData = httpFetch(url, bytes, false);
			} else {
				sendAndStore(bytes, url,
						args.length >= 2 ? argString(args, 1) : null, mode == 1);
			}
		} catch (IOException e) {
			throw new ScriptError(2, e);
		}
	}

	private static Object[] commPrep(Object[][] args) {
		// Discards any built body before preparing.
		flushOutput();
		pendingData = null;
		Main0.prepare((int) argLong(args, 0));
		return null;
	}

	private static Object[] ifEqOp(Object[][] args) {
		return ScriptDocument.makeBoolValue(argString(args, 0).equals(
				argString(args, 1)));
	}

	private static Object[] ifBeginsOp(Object[][] args) {
		return ScriptDocument.makeBoolValue(argString(args, 0).startsWith(
				argString(args, 1)));
	}

	private static Object[] ifContainsOp(Object[][] args) {
		// Both sides are upper-cased, so "Abc" contains "bC".
		String str = argString(args, 0);
		String substr = argString(args, 1);
		return ScriptDocument.makeBoolValue(str.toUpperCase().indexOf(
				substr.toUpperCase()) != -1);
	}

	private static Object[] ifSgtOp(Object[][] args) {
		return ScriptDocument.makeBoolValue(argString(args, 0).compareTo(
				argString(args, 1)) < 0);
	}

	private static Object[] ifNgtOp() {
		return null;
	}

	private static Object[] lstContactsOp(Object[][] args) {
		// Empties the list from the end, resets its id counter to 0, and lets the PIM worker fill
		// it from arguments 1 to 3.
		Object[] list = listTarget(args);
		while (ScriptDocument.getChildCount(list) > 0) {
			ScriptDocument.removeChild(list, ScriptDocument.getChildCount(list) - 1);
		}
		ScriptDocument.setAttribute(list, "id", "0");
		String img = argString(args, 1);
		String key = argString(args, 2);
		String text = argString(args, 3);
		pimWorker.storeRecord(list, img, key, text);
		return null;
	}

	private static Object[] lstAdd(Object[][] args) {
		// Adds an <inc src=...> node numbered from the list's running id counter (NUM is the old
		// id, which is then incremented), so numbers keep rising after removals. With a limit
		// greater than 0 the node goes first and the tail is trimmed: limit 3 on [2,1,0] adding 3
		// gives [3,2,1].
		Object[] list = listTarget(args);
		Object[] node;
		ScriptDocument.setAttribute(node = ScriptDocument.createNode("inc"), "src", argString(
				args, 1));
		int max = args.length > 2 ? (int) argLong(
				args, 2) : 0;
		int id = ScriptDocument.getIntAttribute(list, "id", 0);
		ScriptDocument.setAttribute(list, "id", String.valueOf(id + 1));
		ScriptDocument.setAttribute(node, "NUM", String.valueOf(id));
		if (max > 0) {
			ScriptDocument.insertChild(list, 0, node);
			while (ScriptDocument.getChildCount(list) > max)
				ScriptDocument.removeChild(list, ScriptDocument.getChildCount(list) - 1);
		} else {
			ScriptDocument.addChild(list, node);
		}
		return null;
	}

	private static Object[] lstRep(Object[][] args) {
		Object[] list = listTarget(args);
		String name = argString(args, 1);
		Vector values;
		// Values repeat cyclically over the items: "a,b" on five items sets a, b, a, b, a. An
		// empty value list changes nothing.
		if ((values = Main.splitList(argString(args, 2))).size() > 0) {
			int vcount = ScriptDocument.getChildCount(list);
			for (int i = 0; i < vcount; i++) {
				ScriptDocument.setAttribute(ScriptDocument.getChild(list, i), name, (String) values
						.elementAt(i % values.size()));
			}
		}
		return null;
	}

	private static Object[] lstWrap(Object[][] args) {
		// The encoded document goes straight into pendingData, bypassing outputBuffer.
		Object[] list = listTarget(args);
		Object[] data = ScriptDocument.createNode("data");
		if (args.length > 1) {
			ScriptDocument.setAttribute(data, "form", argString(args, 1));
		}
		ScriptDocument.addChild(data, list);
		pendingData = ScriptDocument.toUtf8(data);
		return null;
	}

	private static Object[] lstSmodda(Object[][] args) {
		return iterateList(args, true, true);
	}

	private static Object[] lstSmoda(Object[][] args) {
		return iterateList(args, true, false);
	}

	private static Object[] lstModda(Object[][] args) {
		return iterateList(args, false, true);
	}

	private static Object[] lstModa(Object[][] args) {
		return iterateList(args, false, false);
	}

	// Runs a script once per list item with "curr" pointing at it,
	// optionally removing each item afterwards.
	private static Object[] iterateList(Object[][] args,
			boolean reverse, boolean delete) {
		// count is fixed before the loop. In forward order with removal, removing index i shifts
		// the next item into i, so i and count step back: three items are all processed at index
		// 0. In reverse order lower indices are not affected, so no correction is needed.
		Object[] list = listTarget(args);
		String res = argString(args, 1);
		int count = ScriptDocument.getChildCount(list);
		for (int i = 0; i < count; i++) {
			int index = reverse ? count - i - 1 : i;
			ScriptDocument.setAttribute(list, "curr", Integer.toString(index));
			Main0.runScript(Main0.scriptsOf(Main0.currentContext()), res);
			if (delete) {
				ScriptDocument.removeChild(list, index);
				if (!reverse) {
					i--;
					count--;
				}
			}
		}
		return null;
	}

	private static Object[] lstDel(Object[][] args) {
		ScriptDocument.removeChild(listTarget(args), (int) argLong(
				args, 1));
		return null;
	}

	private static Object[] lstGet(Object[][] args) {
		// Reads the attribute named by argument 1 from the item at "curr", which defaults to the
		// last item; a missing attribute gives "".
		Object[] list = listTarget(args);
		String name = argString(args, 1);
		return ScriptDocument.makeStringValue(ScriptDocument.getAttributeOr(ScriptDocument.getChild(list, ScriptDocument.getIntAttribute(list,
				"curr", ScriptDocument.getChildCount(list) - 1)), name, ""));
	}

	private static Object[] lstPut(Object[][] args) {
		Object[] list;
		// Writes to the item at "curr", or to the last item when "curr" is not set.
		int index = ScriptDocument.getIntAttribute(list = listTarget(args), "curr",
				ScriptDocument.getChildCount(list) - 1);
		ScriptDocument.setAttribute(ScriptDocument.getChild(list, index), argString(args,
				1), argString(args, 2));
		return null;
	}

	private static Object[] lstDisp(Object[][] args) {
		Object[] list = listTarget(args);
		Main0.setContent(Main0.currentContext(), getVariable(argString(
				args, 1)), list);
		return null;
	}

	private static Object[] lstCurr(Object[][] args) {
		// The given number counts from 1, so 1 selects index 0; without it "curr" points at the
		// last item.
		Object[] list = listTarget(args);
		ScriptDocument.setAttribute(list, "curr", Integer.toString((args.length > 1 ? (int) argLong(
				args, 1) : ScriptDocument.getChildCount(list)) - 1));
		return null;
	}

	private static Object[] listTarget(Object[][] args) {
		return getVariable(argString(args, 0));
	}

	private static Object[] maiExit() {
		Main0.exit();
		return null;
	}

	private static Object[] maiOpen(Object[][] args) {
		// An empty url or an empty context does nothing; a context that is absent (null) is still
		// allowed.
		String full = argString(args, 0);
		String context = args.length > 1 ? argString(
				args, 1) : null;
		String cache = args.length > 2 ? argString(
				args, 2) : "";
		if ("".equals(full) || "".equals(context)) {
			return null;
		}
		Main0.openScreen(full, context, cache, null, null);
		return null;
	}

	private static Object[] maiBack(Object[][] args) {
		// Leaves the current screen and pops it when more than one remains; on the screen now on
		// top, the script named by argument 0 runs before the refresh.
		Main0.leaveScreen();
		if (Main0.stackSize() > 1) {
			Main0.popScreen();
		}
		if (Main0.stackSize() > 0) {
			if (args.length > 0) {
				runLocalScript(argString(args, 0));
			}
			Main0.refreshScreen();
		}
		return null;
	}

	private static Object[] maiPop() {
		if (Main0.stackSize() > 1) {
			Main0.popScreen();
		}
		return null;
	}

	private static Object[] maiRepl(Object[][] args) {
		// The current screen is popped and released before a fresh one is pushed for the
		// replacement.
		String file = argString(args, 0);
		String ctx2 = args.length > 1 ? argString(args,
				1) : null;
		String cache = args.length > 2 ? argString(args,
				2) : "";
		if ("".equals(file) || "".equals(ctx2)) {
			return null;
		}
		if (Main0.stackSize() > 0) {
			Main0.popScreen();
			Main0.releaseScreen();
		}
		Main0.pushScreen();
		Main0.replaceScreen(file, ctx2, cache, null, null);
		return null;
	}

	private static Object[] maiGo(Object[][] args) {
		// Goes through dispatchOp, so the name may be a built-in command or a script.
		return dispatchOp(argString(args, 0),
				emptyArgs);
	}

	private static Object[] maiParams(Object[][] args) {
		// Same temporary midc-param rule as the params operation of runSystem: the previous value
		// is restored in finally.
		String params = args.length > 1 ? argString(
				args, 1) : null;
		String old = (String) Main.properties.get("midc-param");
		if (params == null) {
			Main.properties.remove("midc-param");
		} else {
			Main.properties.put("midc-param", params);
		}
		try {
			return dispatchOp(argString(
					args, 0), emptyArgs);
		} finally {
			if (old == null) {
				Main.properties.remove("midc-param");
			} else {
				Main.properties.put("midc-param", old);
			}
		}
	}

	private static Object[] maiWait(Object[][] args) {
		// Repaints before sleeping so the screen is current during the wait, then resets progress
		// to the idle value.
		Main0.repaintNow();
		sleep(argLong(args, 0));
		Main0.setProgress(Main0.idleProgress);
		return null;
	}

	private static Object[] maiTimer(Object[][] args) {
		// Inside an async callback a new thread sleeps and then runs the script; otherwise the
		// script is scheduled through Main0.
		int delayMs = (int) argLong(args, 0);
		String name = argString(args, 1);
		if (inCallback) {
			new Thread(forDelayedRun(delayMs, name)).start();
		} else {
			Main0.scheduleScript(delayMs, name);
		}
		return null;
	}

	private static void delayedRun(int delayMs, String name) {
		sleep(delayMs);
		runPageScript(name);
	}

	private static Object[] maiDelay(Object[][] args) {
		// Sleeps at least 1 ms even for zero or negative arguments.
		sleep(Math.max(1L, argLong(args, 0)));
		return null;
	}

	private static Object[] maiFx(Object[][] args) {
		// Repaints before capturing, so the snapshot shows the current screen state; the duration
		// defaults to 1000 and the parameter keeps its old value when not given.
		Main0.repaintNow();
		Main0.effect = (int) argLong(args, 0);
		Main0.effectSnapshot = Main0.captureScreen();
		int duration = args.length > 1 ? (int) argLong(
				args, 1) : 1000;
		if (args.length > 2) {
			Main0.effectParam = (int) argLong(args, 2);
		}
		Main0.startEffect(Main0.currentContext(), duration);
		return null;
	}

	private static Object[] maiStatcheck(Object[][] args) {
		// Returns the limit minus the stored size of records key0 to key19; the result may be
		// negative.
		String key = argString(args, 0);
		long statLimit = argLong(args, 1);
		Object[] store = getPersistent();
		for (int i = 0; i < 20; i++) {
			String statKey = new StringBuffer().append(key).append(i)
					.toString();
			if (Main0.storeHas(store, statKey)) {
				statLimit -= Main0.storeSize(store, statKey);
			}
		}
		return ScriptDocument.makeLongValue(statLimit);
	}

	// Appends an entry to the first of up to 20 stat records below 4000 bytes.
	private static Object[] maiStatadd(Object[][] args) {
		Object[] store = getPersistent();
		String key = argString(args, 0);
		int i = 0;
		String stat;
		// Stops at the first key that is absent or under 4000 bytes. When all 20 are full, ++i
		// reaches 20 and the loop exits with key + "19", so that record keeps growing. The new
		// text is the old text, then the current time, then argument 1.
		do {
			stat = new StringBuffer().append(key).append(i).toString();
		} while (Main0.storeHas(store, stat) && Main0.storeSize(store, stat) >= 4000
				&& ++i < 20);
		Object[] doc;
		if (Main0.storeHas(store, stat)) {
			ScriptDocument.source = Main0.storeGet(store, stat);
			doc = ScriptDocument.parse();
		} else {
			doc = ScriptDocument.createNode("stat");
		}
		String entry = new StringBuffer().append(ScriptDocument.getTextContent(doc))
				.append(System.currentTimeMillis())
				.append(argString(args, 1)).toString();
		ScriptDocument.setTextChecked(doc, entry);
		Main0.storePut(store, stat, ScriptDocument.toUtf8(doc));
		return null;
	}

	private static Object[] maiStatsend(Object[][] args) {
		String key = argString(args, 0);
		Object[] store = getPersistent();
		// Sends records 19 down to 0 as POST bodies and deletes each one only after its send
		// succeeds; the first failure throws code 2 and leaves that record and the lower ones.
		for (int i = 19; i >= 0; i--) {
			String stat = new StringBuffer().append(key).append(i)
					.toString();
			if (Main0.storeHas(store, stat)) {
				try {
					Main0.connectWeight = 0;
					Main0.sendWeight = 5000;
					Main0.receiveWeight = 0;
					Main0.parseWeight = 0;
					httpFetch(argString(args, 1),
							Main0.storeGet(store, stat), false);
				} catch (IOException e) {
					throw new ScriptError(2, e);
				}
				Main0.storeDelete(store, stat);
			}
		}
		return null;
	}

	private static Object[] maiRand(Object[][] args) {
		long min = argLong(args, 0);
		// The result lies in [min, max); max <= min throws IllegalArgumentException.
		return ScriptDocument.makeLongValue(min + nextRandom((int) (argLong(args,
				1) - min)));
	}

	private static Object[] maiSignal() {
		throw new ScriptError(101, "");
	}

	private static Object[] maiCacheadd(Object[][] args) {
		// Builds a screen off-screen and keeps its context in screenCache under cacheKey(url, data
		// source, script); an existing key does nothing. The screen loads, merges the data, runs
		// the script, is sized to the full screen, is stored, and is popped again.
		String baseUrl = argString(args, 0);
		String insertedAt = args.length > 1 ? argString(
				args, 1) : null;
		String record = args.length > 2 ? argString(args,
				2) : "";
		if ("".equals(baseUrl) || "".equals(insertedAt)) {
			return null;
		}
		String key;
		if (Main0.screenCache.containsKey(key = Main0.cacheKey(baseUrl,
				insertedAt, record))) {
			return null;
		}
		Main0.loadScreen(baseUrl);
		if (insertedAt != null) {
			Main0.mergeData(Main0.readSource(insertedAt), Main0.currentTarget());
		}
		Main0.runScript(Main0.scriptsOf(Main0.currentContext()), record);
		Object[] context;
		Widget.setBounds(Main0.rootOf(context = Main0.currentContext()), 0, 0, Main0.screenWidth,
				Main0.screenHeight);
		Widget.resize(Main0.rootOf(context), Main0.screenWidth, Main0.screenHeight);
		Main0.screenCache.put(key, context);
		Main0.popScreen();
		return null;
	}

	private static Object[] maiCachedel(Object[][] args) {
		String baseUrl = argString(args, 0);
		String insertedAt = args.length > 1 ? argString(
				args, 1) : null;
		String record = args.length > 2 ? argString(args,
				2) : "";
		if ("".equals(baseUrl) || "".equals(insertedAt)) {
			return null;
		}
		// Uses the same key as maiCacheadd, so all three arguments must match to remove an entry.
		String key = Main0.cacheKey(baseUrl, insertedAt, record);
		Main0.screenCache.remove(key);
		return null;
	}

	private static Object[] pieSel(Object[][] args) {
		Object[] target = getVariable(argString(args, 0));
		// Event 3 carries the target widget; pieFocus uses event 4.
		Main0.postEvent(3, new Object[] { target });
		return null;
	}

	private static Object[] pieFocus(Object[][] args) {
		Object[] target = getVariable(argString(args, 0));
		Main0.postEvent(4, new Object[] { target });
		return null;
	}

	private static Object[] pieWrap(Object[][] args) {
		// Clears pendingData so the next flush takes this buffer. With a name list only those
		// variables are written, otherwise every variable of the current context; outputBuffer is
		// not emptied first, so the element follows any earlier text.
		pendingData = null;
		outputBuffer.append("<data>");
		if (args.length > 0) {
			Vector names = Main.splitList(argString(args,
					0));
			for (int i = 0, count = names.size(); i < count; i++) {
				writeVar((String) names.elementAt(i));
			}
		} else {
			for (Enumeration e = Main0.variablesOf(Main0.currentContext())
					.keys(); e.hasMoreElements();) {
				writeVar((String) e.nextElement());
			}
		}
		outputBuffer.append("</data>");
		return null;
	}

	private static Object[] pieNow() {
		return ScriptDocument.makeLongValue(System.currentTimeMillis());
	}

	private static Object[] pieCopy(Object[][] args) {
		String gvFrom = argString(args, 0);
		writeVariable(argString(args, 1),
				readVariable(gvFrom));
		return null;
	}

	private static Object[] pieMultiwrap(Object[][] args) {
		// The named script's w2m commands add their variables inside this <data form='...'>
		// element.
		String name = argString(args, 0);
		pendingData = null;
		outputBuffer.append("<data form='").append(
				Main0.formName).append("'>");
		Main0.runScript(Main0.scriptsOf(Main0.currentContext()), name);
		outputBuffer.append("</data>");
		return null;
	}

	private static Object[] pieW2m(Object[][] args) {
		writeVar(argString(args, 0));
		return null;
	}

	private static Object[] pieWrapone(Object[][] args) {
		pendingData = null;
		outputBuffer.append("<data>");
		writeVar(argString(args, 0));
		outputBuffer.append("</data>");
		return null;
	}

	private static Object[] pieLoad(Object[][] args) {
		String source;
		// An empty source does nothing.
		if ((source = argString(args, 0)).equals("")) {
			return null;
		}
		loadIntoPage(source);
		return null;
	}

	private static Object[] pieAsyncLoad(Object[][] args) {
		// An empty url does nothing; otherwise the fetch runs on a new thread and the callback is
		// queued on the display thread.
		String url = argString(args, 0);
		String callback = argString(args, 1);
		if (url.equals("")) {
			return null;
		}
		new Thread(forFetch(url, callback)).start();
		return null;
	}

	private static void fetchAndDeliver(String url, String callback) {
		// The fetched bytes are handed to the display thread, which applies them and runs the
		// callback.
		byte[] data = Main0.fetch(url, true);
		Main.display.callSerially(forRunBytes(data, callback));
	}

	private static void runCallback(byte[] bytes, String name) {
		// The data is applied before the script runs; inCallback is reset in finally even when the
		// script throws.
		Main0.applyData(bytes);
		if (name != null) {
			inCallback = true;
			try {
				runPageScript(name);
			} finally {
				inCallback = false;
			}
		}
	}

	static void runPageScript(String name) {
		Object[] context;
		// Does nothing when there is no current context.
		if ((context = Main0.currentContext()) != null) {
			Main0.runScript(Main0.scriptsOf(context), name);
		}
	}

	static void loadIntoPage(String source) {
		// ScriptDocument.source is set right before loadInto, the same set-then-parse order
		// cacheSet uses.
		ScriptDocument.source = Main0.readSource(source);
		Main0.loadInto(Main0.currentTarget());
		Main0.relayout(Main0.currentContext());
	}

	private static Object[] pieCat() {
		return null;
	}

	private static Object[] pieSet() {
		return null;
	}

	private static Object[] pieThis(Object[][] args) {
		writeVariable(argString(args, 0),
				Main0.pageName(Main0.currentContext()));
		return null;
	}

	private static Object[] pieTodate(Object[][] args) {
		return ScriptDocument.makeStringValue(formatDate(argString(args,
				0), argString(args, 1)));
	}

	private static Object[] pieFire(Object[][] args) {
		// Without an argument the root of the top context receives the queued FIRE key.
		Object[] target = args.length > 0 ? getVariable(argString(
				args, 0)) : Main0.rootOf(Main0.topContext);
		Main.display.callSerially(forDraw(target));
		return null;
	}

	private static Object[] pieInc(Object[][] args) {
		// Clamps argument 0 to [argument 1, argument 2]; the max check comes first, so the min
		// wins when min > max.
		long min = argLong(args, 1);
		long max = argLong(args, 2);
		long value;
		if ((value = argLong(args, 0)) > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
		return ScriptDocument.makeLongValue(value);
	}

	private static Object[] pieMat() {
		return null;
	}

	private static Object[] pieCenter(Object[][] args) {
		// With an offset argument the time is now minus startTime plus the offset, and an offset
		// of 0 re-lays out the page first; without it, clockMillis minus startTime is used. Only
		// variables of the current context are centered.
		long elapsed;
		if (args.length > 1) {
			int offset;
			if ((offset = (int) argLong(args, 1)) == 0) {
				Main0.relayout(Main0.currentContext());
			}
			elapsed = System.currentTimeMillis() - Main.startTime + offset;
		} else {
			elapsed = Main0.clockMillis - Main.startTime;
		}
		int ms = (int) elapsed;
		String name;
		if (isLocalVar(name = argString(args, 0))) {
			Main0.centerWidget(getVariable(name), ms);
		}
		return null;
	}

	private static Object[] pieUrlenc(Object[][] args) {
		// Keeps a-z, A-Z, 0-9 and .-*_, turns a space into '+', and percent-encodes each UTF-8
		// byte of any other character in upper-case hex: "a b&é" becomes "a+b%26%C3%A9", and a
		// byte below 16 gets a leading zero, such as %09 for tab.
		String word = argString(args, 0);
		StringBuffer buf = new StringBuffer(word.length());
		for (int i = 0, len = word.length(); i < len; i++) {
			char c;
			if (((c = word.charAt(i)) >= 'a' && c <= 'z')
					|| (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				buf.append(c);
			} else if (".-*_".indexOf(c) != -1) {
				buf.append(c);
			} else if (c == ' ') {
				buf.append('+');
			} else {
				byte[] utf8 = ScriptDocument.encodeUtf8(String.valueOf(c));
				for (int j = 0; j < utf8.length; j++) {
					int code;
					if ((code = utf8[j] & 0xFF) < 16) {
						buf
								.append("%0").append(
										Integer.toHexString(code & 0xFF)
												.toUpperCase());
					} else {
						buf
								.append('%').append(
										Integer.toHexString(code & 0xFF)
												.toUpperCase());
					}
				}
			}
		}
		return ScriptDocument.makeStringValue(buf.toString());
	}

	private static Object[] mmaStart(Object[][] args) {
		ensureMma();
		String url = argString(args, 0);
		// Argument 2 overrides the type guessed from the url; argument 1 is the optional context.
		String mime = args.length > 2 ? argString(
				args, 2) : mimeType(url, true);
		String context = args.length > 1 ? argString(
				args, 1) : null;
		return ScriptDocument.makeStringValue(mmaWorker.mmaPlay(url,
				mime, context));
	}

	private static Object[] mmaStop() {
		ensureMma();
		return ScriptDocument.makeStringValue(mmaWorker.mmaStopAll());
	}

	private static Object[] mmaVol(Object[][] args) {
		ensureMma();
		int vol = (int) argLong(args, 0);
		return ScriptDocument.makeStringValue(mmaWorker.mmaSetVolume(vol));
	}

	private static Object[] mmaKeySound(Object[][] args) {
		ensureMma();
		String url = argString(args, 0);
		// Argument 1 is passed as the worker's int parameter, and argument 2 overrides the guessed
		// type.
		int vol = (int) argLong(args, 1);
		String mime = args.length > 2 ? argString(
				args, 2) : mimeType(url, true);
		return ScriptDocument.makeStringValue(mmaWorker.mmaBindKey(url, mime,
				vol));
	}

	private static Object[] mmaGameSound(Object[][] args) {
		ensureMma();
		String url = argString(args, 0);
		int vol = (int) argLong(args, 1);
		String mime = args.length > 2 ? argString(
				args, 2) : mimeType(url, true);
		return ScriptDocument.makeStringValue(mmaWorker.mmaBindGameAction(url, mime,
				vol));
	}

	private static Object[] wmaSms(Object[][] args) {
		String dest = argString(args, 0);
		String msg = argString(args, 1);
		return ScriptDocument.makeStringValue(wmaWorker.wmaSend(dest, msg));
	}

	// Sends the message the given number of times, numbering each part;
	// stops at the first non-empty (error) result.
	private static Object[] wmaSmsm(Object[][] args) {
		String dest = argString(args, 0);
		String msg = argString(args, 1);
		int n = args.length > 2 ? (int) argLong(args,
				2) : 1;
		String result = "";
		for (int i = 0; i < n; i++) {
			String body;
			// n = 3 sends "msg 1/3", "msg 2/3" and "msg 3/3"; n <= 0 sends nothing and returns "".
			if (n > 1) {
				body = new StringBuffer().append(msg).append(" ").append(
						i + 1).append("/").append(n).toString();
			} else {
				body = msg;
			}
			result = wmaWorker.wmaSend(dest, body);
			if (!"".equals(result))
				break;
		}
		return ScriptDocument.makeStringValue(result);
	}

	private static Object[] m20Tel(Object[][] args) {
		// Same path as runM20's tel: the flag is set, then the request is queued on the display
		// thread.
		String addr = new StringBuffer().append("tel:").append(
				argString(args, 0)).toString();
		requestPending = true;
		Main.display.callSerially(forPendingRequest(addr));
		return null;
	}

	private static Object[] m20Req(Object[][] args) {
		String url = argString(args, 0);
		requestPending = true;
		Main.display.callSerially(forPendingRequest(url));
		return null;
	}

	private static Object[] mmavStart(Object[][] args) {
		ensureMmapi();
		String url;
		// The type is guessed with video allowed; argument 1 is optional.
		String type = mimeType(url = argString(args, 0),
				false);
		String gv2 = args.length > 1 ? argString(args,
				1) : null;
		return ScriptDocument.makeStringValue(mmapiWorker.startVideo(url, type, gv2));
	}

	private static Object[] mmavStop() {
		ensureMmapi();
		return ScriptDocument.makeStringValue(mmapiWorker.stopVideo());
	}

	private static Object[] mmavFull() {
		ensureMmapi();
		mmapiWorker.toggleFullScreen();
		return null;
	}

	private static Object[] mmavVol(Object[][] args) {
		ensureMmapi();
		int vol = (int) argLong(args, 0);
		return ScriptDocument.makeStringValue(mmapiWorker.mmavVolume(vol));
	}

	private static Object[] mmavSavephoto(Object[][] args) {
		ensureMmapi();
		return ScriptDocument.makeStringValue(mmapiWorker.saveFrame(argString(args,
				0), uploadWorker));
	}

	private static Object[] filePut(Object[][] args) {
		String store;
		// With one argument the source and the destination are the same name; a second argument
		// gives the destination.
		String name = store = argString(args, 0);
		if (args.length > 1) {
			store = argString(args, 1);
		}
		fileWorker.writeFile(store, Main0.openSource(name));
		return null;
	}

	private static Object[] fileCache(Object[][] args) {
		String text;
		// With one argument the name is also the text; a second argument gives the text.
		String name = text = argString(args, 0);
		if (args.length > 1) {
			text = argString(args, 1);
		}
		fileWorker.saveText(text, name);
		return null;
	}

	private static Object[] fileDel(Object[][] args) {
		// Without an argument the worker receives null.
		String name = null;
		if (args.length > 0) {
			name = argString(args, 0);
		}
		fileWorker.deleteFile(name);
		return null;
	}

	private static Object[] fileEnable(Object[][] args) {
		int max = 1;
		if (args.length > 0) {
			max = (int) argLong(args, 0);
		}
		fileReadsLeft = max;
		return null;
	}

	private static Object[] uploadStart(Object[][] args) {
		String url = argString(args, 0);
		String dest = null;
		if (args.length > 1) {
			dest = argString(args, 1);
		}
		return ScriptDocument.makeStringValue(uploadWorker.startUpload(url, dest));
	}

	private static Object[] uploadCancel() {
		return ScriptDocument.makeStringValue(uploadWorker.cancelUpload());
	}

	private static Object[] uploadStop() {
		return ScriptDocument.makeStringValue(uploadWorker.stopUpload());
	}

	private static Object[] uploadAdd(Object[][] args) {
		String uploadUrl = argString(args, 0);
		// Arguments after the url come in (file, description) pairs; an unpaired last argument is
		// ignored, so five arguments give two pairs.
		String[] files = new String[(args.length - 1) / 2];
		String[] descs = new String[files.length];
		for (int i = 0, limit = files.length; i < limit; i++) {
			files[i] = argString(args, 1 + i * 2);
			descs[i] = argString(args, 2 + i * 2);
		}
		return ScriptDocument.makeStringValue(uploadWorker.addUploadFiles(uploadUrl,
				files, descs));
	}

	private static Object[] uploadGetStatus() {
		Vector status;
		// Needs at least four status fields; otherwise idle values are written ("none", "0", "0",
		// "Idle").
		if ((status = uploadWorker.uploadStatus()) != null
				&& status.size() >= 4) {
			writeVariable("uploader_filename", (String) status
					.elementAt(0));
			writeVariable("uploader_filesize", (String) status
					.elementAt(1));
			writeVariable("uploader_bytessent", (String) status
					.elementAt(2));
			writeVariable("uploader_message", (String) status.elementAt(3));
		} else {
			writeVariable("uploader_filename", "none");
			writeVariable("uploader_bytessent", "0");
			writeVariable("uploader_filesize", "0");
			writeVariable("uploader_message", "Idle");
		}
		return null;
	}

	private static Object[] uploadFillDirs(Object[][] args) {
		String field = argString(args, 0);
		String path = argString(args, 1);
		String[] dirs = uploadWorker.listDirs(path);
		if (dirs == null) {
			throw new ScriptError(3, "Upload support not detected");
		}
		// Builds an <ngui> list with one <inc> per directory, numbered by ID, shows it in the
		// field, then writes each directory name to name_0, name_1 and so on.
		String location = "/sb/b_fsystemdir.xml";
		Object[] list = ScriptDocument.createNode("ngui");
		for (int i = 0; i < dirs.length; i++) {
			Object[] item;
			ScriptDocument.setAttribute(item = ScriptDocument.createNode("inc"),
					"src", location);
			ScriptDocument.setAttribute(item, "ID",
					String.valueOf(i));
			ScriptDocument.addChild(list, item);
		}
		Object[] gvNode = getVariable(field);
		Main0.setContent(Main0.currentContext(), gvNode, list);
		for (int i = 0, count = dirs.length; i < count; i++) {
			writeVariable(new StringBuffer().append(
					"name_").append(i).toString(), dirs[i]);
		}
		Widget.requestRelayout(gvNode);
		return null;
	}

	private static Object[] uploadFillPhotos(Object[][] args) {
		String field = argString(args, 0);
		String[] photos;
		if ((photos = uploadWorker.listPhotos()) != null) {
			// At most ten photos are named; each full name is the worker's current directory path
			// followed by the file name.
			int len = Math.min(10, photos.length);
			Object[] list = uploadWorker.newRecord();
			Main0.setContent(Main0.currentContext(),
					getVariable(field), list);
			for (int i = 0; i < len; i++) {
				writeVariable(new StringBuffer().append(
						"photofilename_").append(i).toString(), photos[i]);
				writeVariable(new StringBuffer().append(
						"photofullfilename_").append(i).toString(),
						new StringBuffer().append(
								uploadWorker.currentDirPath()).append(photos[i]).toString());
			}
		}
		return null;
	}

	private static Object[] uploadFillFiles(Object[][] args) {
		String field = argString(args, 0);
		// Same rules as fillFilesFromArgs, with the values taken from positional arguments 1 to 5.
		int index = lastIndex;
		try {
			lastIndex = index = Integer.parseInt(argString(args, 1));
		} catch (Exception ignore) {
		}
		int type = 0;
		try {
			type = Integer.parseInt(argString(args, 2));
		} catch (Exception ignore) {
		}
		int rowLimit = lastRowLimit;
		try {
			lastRowLimit = rowLimit = Integer.parseInt(argString(args, 3));
		} catch (Exception ignore) {
		}
		int maxThumb = lastMaxThumb;
		try {
			lastMaxThumb = maxThumb = Integer.parseInt(argString(args, 4));
		} catch (Exception ignore) {
		}
		String startDir = lastStartDir;
		try {
			String s = argString(args, 5);
			if (!"".equals(s)) {
				startDir = s;
				lastStartDir = s;
			}
		} catch (Exception ignore) {
		}
		listFilesInto(field, index, type, rowLimit, maxThumb, startDir);
		return null;
	}

	// Fills the target widget with a file listing and, for the first page,
	// loads thumbnails in the background.
	private static void listFilesInto(String field, int index,
			int type, int rowLimit, int maxThumb, String startDir) {
		String[] paths;
		if ((paths = uploadWorker.listFiles(index, type, rowLimit, startDir,
				getVariable(field))) != null && index == 0 && maxThumb > 0) {
			startPhotoThread(paths, maxThumb);
		}
	}

	private static Object[] uploadFillPhoto(Object[][] args) {
		String path = argString(args, 0);
		int maxSize = (int) argLong(args, 1);
		// The single path loads into widget photo_0.
		String[] paths = { path };
		startPhotoThread(paths, maxSize);
		return null;
	}

	private static Object[] setEffect(Object[][] args) {
		// The effect parameter keeps its old value when no second argument is given.
		Main0.effect = (int) argLong(args, 0);
		if (args.length > 1) {
			Main0.effectParam = (int) argLong(args, 1);
		}
		return null;
	}

	// Arguments after the target come in (time, x, y) triples.
	private static Object[] animPos(Object[][] args) {
		Object[] field;
		if ((field = argArrayAt(args, 0)) == null) {
			return null;
		}
		int fromX = 0;
		int fromY = 0;
		int startTime = 0;
		// Whenever keyframes follow, event 0 is posted first for the two property codes (10 and
		// 11) that the position animations use. Each segment runs from the previous keyframe, the
		// first one from time 0 at 0,0: arguments (w, 500, 10, 20, 1000, 30, 20) move x from 0 to
		// 10 over 0 to 500 ms, then from 10 to 30 over 500 to 1000 ms. Event 1 is posted only for
		// the first segment, event 2 for every one.
		if (args.length > 1) {
			Main0.postEvent(0, new Object[] { field,
					new Integer(10) });
			Main0.postEvent(0, new Object[] { field,
					new Integer(11) });
		}
		// Trailing arguments that do not form a full triple are ignored.
		int segments = (args.length - 1) / 3;
		for (int i = 0; i < segments; i++) {
			int endTime = (int) argLong(args, 1 + i * 3);
			int toX = (int) argLong(args, 2 + i * 3);
			int toY = (int) argLong(args, 3 + i * 3);
			Object[] animX = Main0.createAnimation(field, 10,
					startTime, endTime - startTime, fromX, toX, null);
			Object[] animY = Main0.createAnimation(field, 11,
					startTime, endTime - startTime, fromY, toY, null);
			if (i == 0) {
				Main0.postEvent(1, new Object[] { animX });
				Main0.postEvent(1, new Object[] { animY });
			}
			Main0.postEvent(2, new Object[] { animX });
			Main0.postEvent(2, new Object[] { animY });
			fromX = toX;
			fromY = toY;
			startTime = endTime;
		}
		return null;
	}

	private static Object[] animFrame(Object[][] args) {
		Object[] field = argArrayAt(args, 0);
		int start = 0;
		// Arguments come in (duration, value) pairs animating property 9 from 0 to the value; each
		// step starts where the previous one ended.
		int steps = (args.length - 1) / 2;
		for (int i = 0; i < steps; i++) {
			int duration = (int) argLong(args, 1 + i * 2);
			Object[] animEntry = Main0.createAnimation(field,
					9,
					start,
					duration,
					0,
					(int) argLong(args, 2 + i * 2),
					null
					);
			Main0.postEvent(2, new Object[] { animEntry });
			start += duration;
		}
		return null;
	}

	private static Object[] animSetOrder(Object[][] args) {
		Widget.moveToIndex(argArrayAt(args, 0), (int) argLong(args, 1));
		return null;
	}

	private static Object[] animStop(Object[][] args) {
		Object[] field = argArrayAt(args, 0);
		// Event 0 with property code 0 is posted for the target.
		Main0.postEvent(0, new Object[] { field,
				new Integer(0) });
		return null;
	}

	private static Object[] midcSin(Object[][] args) {
		return ScriptDocument.makeLongValue(Main0.sine((int) argLong(
				args, 0)));
	}

	private static Object[] midcCos(Object[][] args) {
		// The cosine is taken as the sine at the angle plus 64.
		return ScriptDocument.makeLongValue(Main0.sine((int) argLong(
				args, 0) + 64));
	}

	private static Object[] midcVar(Object[][] args) {
		return ScriptDocument.makeRefValue(getVariable(argString(args, 0)));
	}

	private static Object[] argArrayAt(Object[][] args,
			int index) {
		// Checks the argument count, then returns slot 0 (the field) of the first argument.
		if (args.length <= index) {
			throw new ScriptError(3, new StringBuffer().append(
					"Expected at least ").append(index).append(
					" arguments, got ").append(args.length).toString());
		}
		return (Object[]) args[0][0];
	}

	private static long argLong(Object[][] args, int index) {
		// The error message reports the index itself as the required count, while argString
		// reports index + 1.
		if (args.length <= index) {
			throw new ScriptError(3, new StringBuffer().append(
					"Expected at least ").append(index).append(
					" arguments, got ").append(args.length).toString());
		}
		return ScriptDocument.toLong(args[index]);
	}

	protected static String argString(Object[][] args,
			int index) {
		if (index >= args.length) {
			throw new ScriptError(3, new StringBuffer().append(
					"Expected at least ").append(index + 1).append(
					" arguments, got ").append(args.length).toString());
		}
		return ScriptDocument.toStringValue(args[index]);
	}

	// ------------------------------------------------------------------
	// Date formatting.
	// ------------------------------------------------------------------

	static String formatDate(String millisStr, String pattern) {
		// Letters: y year (exactly two y's give the last two digits), M month 1 to 12, d day, k
		// and H hour 0 to 23 with k showing 0 as 24, h and K hour 0 to 11 with h showing 0 as 12,
		// m, s, S, and a for AM/PM; every other character is copied. A run of n equal letters pads
		// to n digits: "HH:mm" at hour 9, minute 7 gives "09:07". An unparsable time counts as 0.
		long ms;
		try {
			ms = Long.parseLong(millisStr);
		} catch (NumberFormatException e) {
			ms = 0L;
		}
		calendar.setTime(new Date(ms));
		StringBuffer sb = new StringBuffer(pattern.length() + 5);
		for (int i = 0, len = pattern.length(); i < len; i++) {
			char c;
			int field;
			switch (c = pattern.charAt(i)) {
			case 'y':
				field = Calendar.YEAR;
				break;
			case 'M':
				field = Calendar.MONTH;
				break;
			case 'd':
				field = Calendar.DAY_OF_MONTH;
				break;
			case 'k':
				field = Calendar.HOUR_OF_DAY;
				break;
			case 'h':
				field = Calendar.HOUR;
				break;
			case 'H':
				field = Calendar.HOUR_OF_DAY;
				break;
			case 'K':
				field = Calendar.HOUR;
				break;
			case 'm':
				field = Calendar.MINUTE;
				break;
			case 's':
				field = Calendar.SECOND;
				break;
			case 'S':
				field = Calendar.MILLISECOND;
				break;
			case 'a':
				sb.append(calendar.get(Calendar.HOUR_OF_DAY) < 12 ? "AM"
						: "PM");
				continue;
			default:
				sb.append(c);
				continue;
			}
			// There is no quoting, so any pattern letter inside literal text is treated as a
			// field.
			int amount = countRepeats(pattern, c, i);
			int val = calendar.get(field);
			if (c == 'y' && amount == 2) {
				val %= 100;
			} else if (c == 'M') {
				val++;
			} else if ((c == 'h' || c == 'k') && val == 0) {
				val = c == 'h' ? 12 : 24;
			}
			String repl = String.valueOf(val);
			int diff = amount - repl.length();
			for (int j = 0; j < diff; j++) {
				sb.append('0');
			}
			sb.append(repl);
			i += amount - 1;
		}
		return sb.toString();
	}

	static int countRepeats(String str, char c, int from) {
		// Counts equal characters from the given position onward, the position itself included.
		int count = 0;
		for (int i = from, len = str.length(); i < len && str.charAt(i) == c; i++) {
			count++;
		}
		return count;
	}

	static void initCalendar() {
		// Must run before the first formatDate call.
		calendar = Calendar.getInstance();
	}

	static Thread getPhotoThread() {
		return photoThread;
	}
}
