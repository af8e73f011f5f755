/*
 * Runs the page runtime beneath Main: it parses binary pages into widget trees, keeps a stack of
 * screen contexts, and lays out and paints the shown one. It also routes key, pointer and menu
 * events to Widget and loads bytes from the numbered sources. Main's event code in Main.lastEvent
 * drives hashCode, while input, paint and stepFrame all hold the static lock. openScreen or
 * replaceScreen builds a context, refreshScreen makes it topContext and rootWidget, and layout,
 * paint and input work from those two fields. A thread started in startup queues stepFrame while
 * anything animates.
 */
package mc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The runtime core created by Main: node model, start-up, pages and screens, styles,
// painting, input, animation, progress, stores and sources. Main passes every event
// to hashCode() with Main.lastEvent set.
public class Main0 implements Runnable {
    // Context slots: the screen of one page
    private static final int ROOT = 0;
    /**
     * Maps names to widgets built from named elements, to <list> elements, or to list elements
     * arriving as data; apply looks names up here.
     */
    private static final int VARIABLES = 1;
    /**
     * Maps a script name to a Vector of Object[][] lines: {null, element} for each child of a
     * <script>, or a single {spec, null} for a function from <fn>.
     */
    private static final int SCRIPTS = 2;
    /**
     * Starts as the url given to loadScreen, and loadPage replaces it with the page's name
     * attribute when one is present.
     */
    private static final int NAME = 3;
    /**
     * Holds every value merged by loadInto, keyed by name; loadPage applies whatever is already
     * here after building the widgets.
     */
    private static final int DATA = 4;
    /**
     * A flat Vector of pairs: a Command at each even index, followed by its script name.
     */
    private static final int COMMANDS = 5;

    // Names of the binary page format; the first one is the command element, which has no text or children
    private static final String TOKENS = "c,page,script,fn,cmd,list,inc,col,row,grid,field,img,button,strip,frames,"
            + "marquee,bars,scroll,layers,stage,fill,space,trigger,video,data,v";

    /**
     * Serializes paint, input dispatch and stepFrame, which reach the widget tree from different
     * callers.
     */
    static final Object lock = new Object();
    static int screenWidth;
    static int screenHeight;
    static Graphics graphics;
    /**
     * paint sets both clocks to the same start time, so every widget painted in one pass sees one
     * time.
     */
    static long clockMillis;
    static long clockBase;
    static final Vector dirtyRegions = new Vector();
    /**
     * The pointer's movement since the previous press or drag event; it is positive when the
     * pointer moved left or up.
     */
    static int dragDx;
    static int dragDy;
    static Image missingImage;
    static boolean modalActive;
    static Object[] modalWidget;
    static Object[] modalRoot;
    /**
     * The root viewport of topContext, and input is ignored while it is null.
     */
    static Object[] rootWidget;
    /**
     * The context shown on the canvas, which can differ from the stack top while a new screen is
     * being built.
     */
    static Object[] topContext;
    static boolean shakeEnabled;
    static String platform;
    static String formName;
    /**
     * After the next paint, a pending request is started on its own thread and the field is
     * cleared, so each request starts only once.
     */
    static String pendingRequest;
    /**
     * Keyed by cacheKey; a hit in openScreen pushes the cached context instead of building the
     * page again.
     */
    static Hashtable screenCache;
    static String bundleName = "/midc.bundle";
    static int streamCount = 2;
    static boolean lowMemory;

    /**
     * The style tables that start here are indexed by a widget's style number, and loadStyles
     * gives each one entry per <s> element.
     */
    static int[][] insets;
    static int[] solidColor;
    static int[] labelColor;
    static int[] gradientTop;
    static int[] gradientBottom;
    /**
     * A value of -1 means transparent: paintBox then draws nothing, and paint fills the screen
     * with white for style 0.
     */
    private static int[] background;
    private static int[] focusBackground;
    private static int[] foreground;
    private static int[] focusForeground;
    private static Font[] fonts;

    /**
     * The weights of the four transfer phases; updateProgress turns them into a percentage.
     */
    static int connectWeight;
    static int sendWeight;
    static int receiveWeight;
    static int parseWeight;
    /**
     * updateProgress counts a phase as complete once its start time is 0.
     */
    static long connectStart;
    static long sendStart;
    static long receiveStart;
    /**
     * Both counts are reset by readAll and updated by it for each chunk it reads.
     */
    static int bytesReceived;
    static int bytesExpected;
    static boolean progressEnabled;
    static int idleProgress;
    private static int progress;
    private static boolean progressShown;

    /**
     * 0 means no transition. 2 slides the old screen vertically and any other value slides it
     * horizontally; effectParam 0 moves it toward negative coordinates.
     */
    static int effect;
    static int effectParam;
    /**
     * The old screen, drawn over the new one until the effect ends; while it is set, the frame
     * clock keeps stepping.
     */
    static Image effectSnapshot;
    private static long effectStart;
    private static int effectDuration;

    /**
     * The contexts in the order they were built; the last one is the current context.
     */
    private static final Vector stack = new Vector();
    /**
     * Widgets registered by markDirty. While the list is non-empty, the clock thread keeps queuing
     * frames; refreshScreen clears it.
     */
    private static final Vector animated = new Vector();
    /**
     * Each entry is {widget, long[6]} from createAnimation, added by postEvent code 2 and removed
     * by stepFrame once it has finished.
     */
    private static final Vector animations = new Vector();
    /**
     * For each widget, the x and y offsets last applied by animate, so each step translates only
     * by the difference.
     */
    private static final Hashtable offsets = new Hashtable();
    private static final Hashtable images = new Hashtable();
    /**
     * A stack of saved clip rectangles, pushed by flushRect and popped by endPaint.
     */
    private static final Vector clips = new Vector();
    /**
     * The command Vector currently added to the canvas, kept so refreshScreen can remove exactly
     * those commands.
     */
    private static Vector shownCommands = new Vector();
    private static volatile boolean running;
    private static volatile boolean hidden;
    /**
     * Keeps the clock thread from queuing a second frame before stepFrame has run.
     */
    private static volatile boolean framePending;
    /**
     * While updateLocks is above 0, restoreFocus parks its root in pendingLayout, and only the
     * last root parked is kept.
     */
    private static int updateLocks;
    private static Object[] pendingLayout;
    private static int lastX;
    private static int lastY;

    public Main0() {
    }

    // ------------------------------------------------------------------
    // Node model: a node is {int[] or null, Object[]}
    // ------------------------------------------------------------------

    static Object[] allocWidget(int intCount, int refCount) {
        // An intCount of 0 leaves the int part null, and apply will not set a value on such a
        // node.
        return new Object[] { intCount > 0 ? new int[intCount] : null, new Object[refCount] };
    }

    static int[] intData(Object[] node) {
        return (int[]) node[0];
    }

    static Object[] refData(Object[] node) {
        return (Object[]) node[1];
    }

    /**
     * Returns the error rather than throwing it, so callers write throw fail(...). The message is
     * the code and the value separated by a space, with error code 0.
     */
    static RuntimeException fail(String code, int value) {
        return new ScriptError(0, new StringBuffer().append(code).append(' ').append(value).toString());
    }

    static String getSystemProperty(String key, String def) {
        String value = System.getProperty(key);
        return value == null ? def : value;
    }

    // ------------------------------------------------------------------
    // Events from Main
    // ------------------------------------------------------------------

    public int hashCode() {
        // The event codes come from Main: 0 starts up, 1 hides, 2 shuts down, 3 resizes, 9 paints,
        // 11 runs a menu command and 13 shows again. Every other code except 10 goes to input.
        int event = Main.lastEvent;
        switch (event) {
        case 0:
            ScriptError.forStartup().run();
            break;
        case 1:
            hidden = true;
            break;
        case 2:
            shutdown();
            break;
        case 3:
            setScreenSize(Main.width, Main.height);
            break;
        case 9:
            paint(Main.graphics);
            // The request runs on its own thread so this paint call returns at once.
            if (pendingRequest != null) {
                new Thread(ScriptError.forRequest(pendingRequest)).start();
                pendingRequest = null;
            }
            break;
        case 11:
            command(Main.menuItems, Main.menuCommand);
            break;
        case 13:
            setHidden(false);
            break;
        case 10:
            break; // the splash screen is Main's
        default:
            // Input takes the lock so it never changes the tree while paint or stepFrame is
            // walking it.
            synchronized (lock) {
                input(event, Main.keyCode, Main.keyAction, Main.pointerX, Main.pointerY);
            }
        }
        return event;
    }

    private static void input(int event, int key, int action, int x, int y) {
        // Events that arrive before the first screen is shown are dropped.
        if (rootWidget == null) {
            return;
        }
        if (event == 4) {
            // A key press reaches the media worker's bound keys before any other handling.
            if (ScriptError.mmaWorker != null) {
                ScriptError.mmaWorker.mmaPlayBound(key, action);
            }
            if (key == -7 && Widget.savedText != null) {
                key = -8; // soft key 2 reads "clear" while a field is being edited
            }
            Vector commands = (Vector) topContext[COMMANDS];
            // Because commands holds {Command, script} pairs, -6 picks the first command at index
            // 0 and -7 the second at index 2. Any other key, including -7 turned into -8 during
            // editing, goes to the widget tree. When the chosen command is missing, nothing
            // happens.
            int at = key == -6 ? 0 : 2;
            if (key != -6 && key != -7) {
                Widget.handleKey(rootWidget, key, action);
            } else if (commands.size() > at) {
                Main.setMenu(null, (Command) commands.elementAt(at));
            }
        } else if (event == 5) {
            Widget.keyReleased(key);
        } else if (event == 6) {
            lastX = x;
            lastY = y;
            Widget.handlePointer(rootWidget, x, y);
        } else if (event == 8) {
            // The deltas are measured from the previous press or drag, and then the stored
            // position moves on.
            dragDx = lastX - x;
            dragDy = lastY - y;
            lastX = x;
            lastY = y;
            Widget.handleDrag(rootWidget, x, y);
        } else if (event == 7) {
            // Resets the nearest-widget search before pickNearest scans the tree from the root.
            Widget.hitWidget = null;
            Widget.hitDistance = Integer.MAX_VALUE;
            Widget.pickNearest(rootWidget, x, y);
        }
    }

    // A soft-key command of the shown page runs its script; a popup editor's OK stores its text
    private static void command(Object[] items, Command command) {
        // items is {TextBox, widget} from makePopup for a popup editor, and null for the page's
        // commands. OK copies the edited text into the widget; any other command just returns to
        // the canvas.
        if (items != null) {
            if (command.getCommandType() == Command.OK) {
                Widget.setCaption((Object[]) items[1], ((TextBox) items[0]).getString());
            }
            Main.display.setCurrent(Main.canvas);
            return;
        }
        Vector commands = (Vector) topContext[COMMANDS];
        // indexOf finds the Command at an even index, and its script name sits right after it; a
        // null script is ignored by runAction.
        int at = commands.indexOf(command);
        if (at >= 0) {
            runAction((String) commands.elementAt(at + 1));
        }
    }

    static void setHidden(boolean hidden) {
        Main0.hidden = hidden;
        // Showing the canvas again repaints it; hiding only sets the flag, which stops the frame
        // clock.
        if (!hidden) {
            Main.canvas.repaint();
        }
    }

    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // The new size is stored first, and a layout runs only once a screen exists.
        if (topContext != null) {
            relayout(topContext);
        }
    }

    // ------------------------------------------------------------------
    // Start-up, shut-down and the frame clock
    // ------------------------------------------------------------------

    static void startup() {
        // loadStyles and the first openScreen both parse documents, so the parser's tables are
        // prepared first.
        ScriptDocument.initUtf8Table();
        ScriptDocument.tokens = Main.splitList(TOKENS);
        ScriptDocument.entities = new Hashtable();
        ScriptError.initCalendar();
        platform = System.getProperty("microedition.platform");
        try {
            RecordStore.deleteRecordStore("pers2"); // the session store lasts one run
        } catch (Exception e) {
        }
        ScriptError.initWorkers();
        // Any positive time turns the backlight on; the Samsung worker keeps it on for these 8000
        // ms.
        ScriptError.backlightWorker.setBacklight(8000);
        ScriptError.initSession();
        Widget.wordBreakChars = ".!?";
        // These are the multi-tap letters per digit key. Entry i is stored under "l" plus the
        // number 48+i, with an upper-case copy under "u". For example, "abc2" goes under l50 and
        // "ABC2" under u50.
        String[] keys = { " +0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
        for (int i = 0; i < keys.length; i++) {
            ScriptDocument.setAttribute(Widget.keyTable, new StringBuffer().append('l').append(48 + i).toString(), keys[i]);
            ScriptDocument.setAttribute(Widget.keyTable, new StringBuffer().append('u').append(48 + i).toString(),
                    keys[i].toUpperCase());
        }
        loadStyles();
        // Progress stays on unless the midc-progress property is exactly "f", and Main and this
        // class each keep the flag.
        progressEnabled = Main.showTransferProgress = !"f".equals(Main.properties.get("midc-progress"));
        shakeEnabled = true;
        screenCache = new Hashtable();
        screenWidth = Main.canvas.getWidth();
        screenHeight = Main.canvas.getHeight();
        // A listener with null items, so command() treats the canvas's commands as page commands.
        Main.canvas.setCommandListener(ScriptError.forCommand(null));
        // running is set before the thread starts, otherwise its loop would end at once.
        running = true;
        new Thread(new Main0()).start();
        try {
            // startup runs the unnamed script, which is the script whose name attribute is absent
            // or empty.
            openScreen((String) Main.properties.get("start"), null, "", null, null);
        } finally {
            // Main.busy is set and a repaint is requested even when the first page fails to open
            // and the error propagates.
            Main.busy = true;
            Main.canvas.repaint();
        }
    }

    static void shutdown() {
        // Clearing running ends the clock thread after its current sleep.
        running = false;
        if (ScriptError.mmaWorker != null) {
            ScriptError.mmaWorker.mmaStopAll();
        }
        releaseScreen();
        ScriptError.savePersistent();
    }

    static void exit() {
        MIDlet app = Main.app;
        // Media is stopped and persistent data is saved before the MIDlet is destroyed.
        shutdown();
        app.notifyDestroyed();
    }

    // The frame clock: while something moves, a frame is stepped on the UI thread every 50 ms
    public void run() {
        while (running) {
            ScriptError.sleep(50L);
            // A frame is queued only while the canvas is shown, no frame is waiting, and an
            // animation or effect is running.
            if (!hidden && !framePending && (animated.size() > 0 || animations.size() > 0 || effectSnapshot != null)) {
                framePending = true;
                // The time elapsed since Main.startTime is passed as an int, and stepFrame turns
                // it back into an absolute time.
                Main.display.callSerially(ScriptError.forFrame((int) (System.currentTimeMillis() - Main.startTime)));
            }
        }
    }

    // One frame, elapsed ms after start: applies the running animations and repaints
    static void stepFrame(int elapsed) {
        framePending = false;
        long now = Main.startTime + elapsed;
        synchronized (lock) {
            for (int i = 0; i < animations.size(); i++) {
                Object[] animation = (Object[]) animations.elementAt(i);
                long[] a = (long[]) animation[1];
                // a is {property, start, duration, from, to, startedAt}, and t is the time since
                // this animation's own start. Example: with start 200, duration 400, from 0 and to
                // 100, reached 300 ms after postEvent 2, t is 100 and the value is 25.
                long t = now - a[5] - a[1];
                if (t >= 0) {
                    // Once an animation is past its end, it is removed and clamped to its
                    // duration, so its last step lands exactly on "to". The i-- keeps the next
                    // entry from being skipped.
                    if (t >= a[2]) {
                        animations.removeElementAt(i--);
                        t = a[2];
                    }
                    // Math.max(1, duration) keeps a zero-length animation from dividing by zero;
                    // such an animation jumps straight to "to".
                    animate((Object[]) animation[0], (int) a[0], (int) (a[3] + (a[4] - a[3]) * t / Math.max(1L, a[2])));
                }
            }
        }
        Main.canvas.repaint();
    }

    // ------------------------------------------------------------------
    // Screens: a stack of contexts, the top one built, topContext shown
    // ------------------------------------------------------------------

    static int stackSize() {
        return stack.size();
    }

    static void pushScreen() {
        // The slots follow the constants ROOT to COMMANDS, and the root stays null until loadPage
        // fills it.
        stack.addElement(new Object[] { null, new Hashtable(), new Hashtable(), "", new Hashtable(), new Vector() });
    }

    static void popScreen() {
        // Throws when the stack is empty.
        stack.removeElementAt(stack.size() - 1);
    }

    static void leaveScreen() {
        Widget.restoreSoftLabel();
        releaseScreen();
    }

    static void releaseScreen() {
        if (ScriptError.mmapiWorker != null) {
            ScriptError.mmapiWorker.stopVideo();
        }
    }

    static Object[] currentContext() {
        // Null before the first push and after every context has been popped.
        return stack.isEmpty() ? null : (Object[]) stack.lastElement();
    }

    static Object[] currentTarget() {
        return currentContext();
    }

    static Object[] rootOf(Object[] context) {
        return (Object[]) context[ROOT];
    }

    static Hashtable scriptsOf(Object[] context) {
        return (Hashtable) context[SCRIPTS];
    }

    static Hashtable variablesOf(Object[] context) {
        return (Hashtable) context[VARIABLES];
    }

    static String pageName(Object[] context) {
        return (String) context[NAME];
    }

    static String cacheKey(String url, String dataSource, String script) {
        // The parts are separated by newlines, so the same page with other data or another script
        // gets its own entry; a null part appears as "null".
        return new StringBuffer().append(url).append('\n').append(dataSource).append('\n').append(script).toString();
    }

    static void openScreen(String url, String dataSource, String script, Object unused, Object unusedToo) {
        Object[] cached = (Object[]) screenCache.get(cacheKey(url, dataSource, script));
        if (cached != null) {
            // A cache hit pushes the same context object again and shows it without running its
            // script.
            stack.addElement(cached);
            refreshScreen();
            return;
        }
        pushScreen();
        // replaceScreen pops the context just pushed and pushes its own, so openScreen leaves
        // exactly one new context on the stack.
        replaceScreen(url, dataSource, script, null, null);
    }

    // Builds page url into the context just pushed, merges the data and runs the script, then shows it
    static void replaceScreen(String url, String dataSource, String script, Object unused, Object unusedToo) {
        // The pop drops the top context and loadScreen pushes a fresh one in its place, which
        // discards whatever the old top held.
        popScreen();
        loadScreen(url);
        if (dataSource != null) {
            mergeData(readSource(dataSource), currentTarget());
        }
        // A name with no script does nothing; "" runs the unnamed script.
        runScript(scriptsOf(currentContext()), script);
        refreshScreen();
    }

    static void loadScreen(String url) {
        pushScreen();
        // The url is stored first, so it stays as the page name when the page has no name
        // attribute.
        currentContext()[NAME] = url;
        loadPage(readSource(url), currentTarget());
    }

    // Shows the current context, running the pending transition effect
    static void refreshScreen() {
        Object[] context = currentContext();
        // An effect runs only when another context was shown before. The snapshot is taken while
        // topContext and rootWidget still point to the old screen, so captureScreen paints that
        // old screen.
        if (effect != 0 && topContext != null && context != topContext) {
            effectSnapshot = captureScreen();
            startEffect(context, 1000);
        }
        // Steps by 2 because the Vector holds {Command, script} pairs.
        for (int i = 0; i < shownCommands.size(); i += 2) {
            Main.canvas.removeCommand((Command) shownCommands.elementAt(i));
        }
        shownCommands = (Vector) context[COMMANDS];
        for (int i = 0; i < shownCommands.size(); i += 2) {
            Main.canvas.addCommand((Command) shownCommands.elementAt(i));
        }
        topContext = context;
        rootWidget = rootOf(context);
        formName = pageName(context);
        // Widgets of the old screen stop ticking; restartTree runs on the new tree afterwards.
        animated.removeAllElements();
        relayout(context);
        Widget.restartTree(rootWidget);
    }

    static void relayout(Object[] context) {
        layout(rootOf(context));
        if (context == topContext) {
            Main.canvas.repaint();
        }
    }

    // The root viewport fills the screen; its content gets the extra space in the second pass
    private static void layout(Object[] root) {
        if (root == null) {
            return;
        }
        int[] bounds = intData(root);
        bounds[7] = bounds[8] = screenHeight;
        bounds[9] = bounds[10] = screenWidth;
        Widget.setBounds(root, 0, 0, screenWidth, screenHeight);
        Widget.resize(root, screenWidth, screenHeight);
    }

    static int focusDepth() {
        return stack.size();
    }

    static Object[] popFocus() {
        return stack.isEmpty() ? null : rootOf(currentContext());
    }

    static void restoreFocus(Object[] root) {
        // While updates are locked, only the latest root waits. unlockUpdate does not flush it, so
        // flushUpdates must be called to lay it out.
        if (updateLocks > 0) {
            pendingLayout = root;
        } else {
            layoutAndShow(root);
        }
    }

    private static void layoutAndShow(Object[] root) {
        if (root != null) {
            layout(root);
            if (root == rootWidget) {
                Main.canvas.repaint();
            }
        }
    }

    static void releaseRoot(Object[] root) {
        restoreFocus(root);
    }

    static void lockUpdate() {
        updateLocks++;
    }

    static void unlockUpdate() {
        updateLocks--;
    }

    static void flushUpdates() {
        Object[] root = pendingLayout;
        pendingLayout = null;
        // A null root, such as when nothing was parked, does nothing.
        layoutAndShow(root);
    }

    // ------------------------------------------------------------------
    // Pages: <page> holds <script>, <fn>, <cmd>, <list> and widget elements
    // ------------------------------------------------------------------

    static void loadPage(byte[] page, Object[] context) {
        // The parser reads from the static ScriptDocument.source, so the page bytes are set there
        // just before parse.
        ScriptDocument.source = page;
        Object[] doc = ScriptDocument.parse();
        context[NAME] = ScriptDocument.getAttributeOr(doc, "name", (String) context[NAME]);
        Vector widgets = new Vector();
        Vector commands = (Vector) context[COMMANDS];
        for (int i = 0; i < ScriptDocument.getChildCount(doc); i++) {
            Object[] element = ScriptDocument.getChild(doc, i);
            String tag = ScriptDocument.getTag(element);
            if ("script".equals(tag)) {
                Vector lines = new Vector();
                for (int j = 0; j < ScriptDocument.getChildCount(element); j++) {
                    // Each child element of <script> becomes one line, a pair that dispatchCommand
                    // receives later.
                    lines.addElement(new Object[][] { null, ScriptDocument.getChild(element, j) });
                }
                scriptsOf(context).put(ScriptDocument.getAttributeOr(element, "name", ""), lines);
            } else if ("fn".equals(tag)) {
                // Each function in the spec becomes a one-line script under its own name. A later
                // script or function with the same name replaces it.
                Hashtable functions = ScriptDocument.parseSpec(ScriptDocument.getTextContent(element));
                for (Enumeration e = functions.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    Vector lines = new Vector();
                    lines.addElement(new Object[][] { (Object[]) functions.get(name), null });
                    scriptsOf(context).put(name, lines);
                }
            } else if ("cmd".equals(tag)) {
                // The first <cmd> is a BACK command and the rest are SCREEN commands. The priority
                // is the Vector size before adding, so commands get 0, 2, 4 and so on.
                commands.addElement(new Command(ScriptDocument.getAttributeOr(element, "label", ""),
                        commands.isEmpty() ? Command.BACK : Command.SCREEN, commands.size()));
                commands.addElement(ScriptDocument.getAttribute(element, "script"));
            } else {
                Object[] widget = build(element, context);
                if (widget != null) {
                    widgets.addElement(widget);
                }
            }
        }
        // A single widget becomes the viewport's content directly. None or several are wrapped in
        // a column (kind 0) styled by the page's own style attribute.
        Object[] root = Widget.newViewport(widgets.size() == 1 ? (Object[]) widgets.firstElement()
                : Widget.newContainer(0, number(doc, "style", 0), widgets, 1, null, 0), 0, 0, 0, 0, null);
        context[ROOT] = root;
        Hashtable data = (Hashtable) context[DATA];
        // Values already in the context's data are applied to the newly built widgets by name.
        for (Enumeration e = data.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            apply(context, name, data.get(name));
        }
        Widget.layoutLocked = true;
        Widget.moveFocus(root, true, false);
        Widget.layoutLocked = false;
    }

    private static int number(Object[] element, String name, int def) {
        return ScriptDocument.getIntAttribute(element, name, def);
    }

    // One widget from its element; a <list> is registered as a data list and gives no widget
    private static Object[] build(Object[] element, Object[] context) {
        String tag = ScriptDocument.getTag(element);
        String action = ScriptDocument.getAttribute(element, "action");
        String focus = ScriptDocument.getAttribute(element, "focus");
        String src = ScriptDocument.getAttributeOr(element, "src", "");
        // The value attribute, when present, wins over the element's text.
        String value = ScriptDocument.getAttributeOr(element, "value", ScriptDocument.getTextContent(element));
        int style = number(element, "style", 0);
        int minWidth = number(element, "minw", 0);
        // Absent size limits default to 0 and Integer.MAX_VALUE.
        int maxWidth = number(element, "maxw", Integer.MAX_VALUE);
        int minHeight = number(element, "minh", 0);
        int maxHeight = number(element, "maxh", Integer.MAX_VALUE);
        Object[] widget;
        if ("inc".equals(tag)) {
            // An <inc> returns early, so name, x and y on the <inc> element are not applied; only
            // those on the template's root element are.
            return include(element, context);
        } else if ("list".equals(tag)) {
            // A <list> builds no widget, but a name attribute still registers the element itself
            // as a variable.
            widget = null;
        } else if ("col".equals(tag) || "row".equals(tag) || "grid".equals(tag)) {
            // The kinds are 0 for col, 1 for row and 26 for grid, and cols defaults to 1.
            widget = Widget.newContainer("col".equals(tag) ? 0 : "row".equals(tag) ? 1 : 26, style,
                    children(element, context), number(element, "cols", 1), value, number(element, "align", 0));
        } else if ("field".equals(tag)) {
            widget = Widget.newInputField(number(element, "type", 3), style, number(element, "align", 0),
                    ScriptDocument.getAttribute(element, "hint"), number(element, "max", 255), action, focus,
                    minWidth, maxWidth, value, ScriptDocument.getAttribute(element, "mask"),
                    ScriptDocument.getAttribute(element, "tip"));
        } else if ("img".equals(tag) || "button".equals(tag)) {
            widget = Widget.newImage(action, focus, "img".equals(tag), src);
        } else if ("strip".equals(tag) || "frames".equals(tag)) {
            widget = Widget.newFrameStrip(action, focus, number(element, "count", 1), number(element, "speed", 100), src);
            if ("frames".equals(tag)) {
                // A <frames> is a frame strip given type 35 in place of its default type.
                Widget.setType(widget, 35);
            }
        } else if ("marquee".equals(tag)) {
            widget = Widget.newMarquee(style, number(element, "speed", 30), minWidth, maxWidth, value);
        } else if ("bars".equals(tag)) {
            widget = Widget.newLevelBars(style, minWidth, maxWidth, minHeight, maxHeight, value);
        } else if ("scroll".equals(tag)) {
            // Only the first built child becomes the viewport's content.
            widget = Widget.newViewport((Object[]) children(element, context).firstElement(), minWidth, maxWidth,
                    minHeight, maxHeight, ScriptDocument.getAttribute(element, "drag"));
        } else if ("layers".equals(tag) || "stage".equals(tag)) {
            // A <layers> becomes type 30 and a <stage> type 36, the same codes that postEvent and
            // repaintWidget test for.
            widget = Widget.newLayers(children(element, context), number(element, "active", 0),
                    "layers".equals(tag) ? 30 : 36);
        } else if ("fill".equals(tag)) {
            // The filler is vertical unless dir is "h", and its second flag is true only when
            // weight is exactly 1.
            widget = Widget.newFiller(!"h".equals(ScriptDocument.getAttribute(element, "dir")),
                    number(element, "weight", 1) == 1);
        } else if ("space".equals(tag)) {
            widget = Widget.newSpacer(number(element, "w", 0), number(element, "h", 0));
        } else if ("trigger".equals(tag)) {
            widget = Widget.newTrigger(action);
        } else if ("video".equals(tag)) {
            widget = Widget.newVideoArea();
        } else {
            // An unknown tag stops the build with error code 1.
            throw new ScriptError(1, new StringBuffer().append("Unknown element ").append(tag).toString());
        }
        String name = ScriptDocument.getAttribute(element, "name");
        if (name != null) {
            // A later element with the same name replaces the earlier entry.
            variablesOf(context).put(name, widget == null ? element : widget);
        }
        if (widget != null) {
            intData(widget)[1] = number(element, "x", 0); // a stage places its children in 1/1000 of the screen
            intData(widget)[2] = number(element, "y", 0);
        }
        return widget;
    }

    private static Vector children(Object[] element, Object[] context) {
        // Children that give no widget, such as <list> elements, are skipped.
        Vector children = new Vector();
        for (int i = 0; i < ScriptDocument.getChildCount(element); i++) {
            Object[] child = build(ScriptDocument.getChild(element, i), context);
            if (child != null) {
                children.addElement(child);
            }
        }
        return children;
    }

    // <inc src="..."> builds template src with each "#attribute#" replaced by the attribute's value
    private static Object[] include(Object[] element, Object[] context) {
        String text;
        try {
            // The template is decoded as UTF-8, and a decoding error becomes ScriptError code 2.
            text = new String(readSource(ScriptDocument.getAttribute(element, "src")), "UTF-8");
        } catch (IOException e) {
            throw new ScriptError(2, e);
        }
        Vector attributes = ScriptDocument.getAttributeList(element);
        // Each attribute name is wrapped in '#' and every occurrence is replaced by the
        // attribute's value after escapeXml. For example, title="Hi" turns each #title# into Hi.
        for (int i = 0; attributes != null && i < attributes.size(); i += 2) {
            text = replace(text, new StringBuffer().append('#').append(attributes.elementAt(i)).append('#').toString(),
                    ScriptError.escapeXml(new StringBuffer(), (String) attributes.elementAt(i + 1)).toString());
        }
        // The substituted text is encoded again and parsed, and its root element is built like any
        // other element.
        ScriptDocument.source = ScriptDocument.encodeUtf8(text);
        return build(ScriptDocument.parse(), context);
    }

    // Shows a data list in a container: its items become the container's children
    static void setContent(Object[] context, Object[] widget, Object[] list) {
        // A null list empties the container.
        Widget.setChildren(widget, list == null ? new Vector() : children(list, context));
        Widget.refocus(widget);
        Widget.restartTree(widget);
    }

    // ------------------------------------------------------------------
    // Data: <data><v n="name">value</v>...</data>; other elements named by "name" are data lists
    // ------------------------------------------------------------------

    static void mergeData(byte[] xml, Object[] target) {
        ScriptDocument.source = xml;
        loadInto(target);
    }

    static void loadInto(Object[] target) {
        Object[] doc = ScriptDocument.parse();
        for (int i = 0; i < ScriptDocument.getChildCount(doc); i++) {
            Object[] item = ScriptDocument.getChild(doc, i);
            // A <v n="..."> gives its text as a String value. Any other element is kept whole
            // under its name attribute as a data list.
            boolean isValue = "v".equals(ScriptDocument.getTag(item));
            String name = ScriptDocument.getAttribute(item, isValue ? "n" : "name");
            Object value = isValue ? (Object) ScriptDocument.getTextContent(item) : item;
            ((Hashtable) target[DATA]).put(name, value);
            apply(target, name, value);
        }
    }

    private static void apply(Object[] context, String name, Object value) {
        Object[] widget = (Object[]) variablesOf(context).get(name);
        // A list element replaces the variable outright, so setContent can find it by name later.
        // A string only sets the caption of a named widget that has an int part.
        if (!(value instanceof String)) {
            variablesOf(context).put(name, value);
        } else if (widget != null && intData(widget) != null) {
            setValue(widget, (String) value);
        }
    }

    static void applyData(byte[] data) {
        if (data != null) {
            mergeData(data, currentTarget());
            // The whole current screen is laid out again after new data arrives.
            relayout(currentContext());
        }
    }

    static void setValue(Object[] widget, String value) {
        Widget.setCaption(widget, value);
        if (widget == Widget.focusedWidget) {
            Widget.caretPos = value.length(); // the caret of a field being edited goes to the end of its new value
        }
        Widget.repaint(widget);
    }

    static void setCustomCaption(Object[] widget, String text) {
        // Null becomes the empty string.
        Widget.setValue(widget, text == null ? "" : text);
    }

    // pie center: brings the widget to the centre of its viewports
    static void centerWidget(Object[] widget, int unused) {
        bringIntoView(widget);
    }

    private static void bringIntoView(Object[] widget) {
        Widget.scrollIntoView(widget, Widget.getX(widget), Widget.getY(widget), Widget.getWidth(widget),
                Widget.getHeight(widget), true);
    }

    static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        // Example: replace("a#x#b#x#", "#x#", "1") gives "a1b1". The search resumes after each
        // match, so matches never overlap.
        for (int at; (at = text.indexOf(from, start)) >= 0; start = at + from.length()) {
            out.append(text.substring(start, at)).append(to);
        }
        return out.append(text.substring(start)).toString();
    }

    // Nothing is kept between requests, so there is nothing more to prepare
    static void prepare(int unused) {
    }

    // ------------------------------------------------------------------
    // Scripts
    // ------------------------------------------------------------------

    static void runScript(Hashtable scripts, String name) {
        Vector lines;
        // A null name or an unknown script does nothing.
        if (name == null || (lines = (Vector) scripts.get(name)) == null) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            // Lines run in order, and an exception from one line stops the rest.
            ScriptError.dispatchCommand((Object[][]) lines.elementAt(i));
        }
    }

    // Runs a widget's action script after the event that fired it
    static void runAction(String action) {
        if (action != null) {
            // The script runs later on the UI thread, against the context that is current at that
            // time.
            Main.display.callSerially(ScriptError.forLoadScript(new Object[] { action }));
        }
    }

    static void loadScript(Object[] payload) {
        runScript(scriptsOf(currentContext()), (String) payload[0]);
    }

    static void scheduleScript(final int delayMs, final String name) {
        // The delay runs on its own thread, and the script then runs on the UI thread like any
        // other action.
        new Thread(new Runnable() {
            public void run() {
                ScriptError.sleep(delayMs);
                Main.display.callSerially(ScriptError.forLoadScript(new Object[] { name }));
            }
        }).start();
    }

    static void invokeCallback(Object unused, Object unusedToo, String script, Object unused3, Object unused4) {
        // Only the script is used; it runs on the UI thread through forRunBytes.
        Main.display.callSerially(ScriptError.forRunBytes(null, script));
    }

    // A failed script leaves the shown screen on top and tells the user; mai signal (101) aborts silently
    static void reportError(String where, ScriptError error) {
        Throwable cause = error.unwrapCause();
        // Code 101 is the mai signal, so it aborts silently.
        if (cause instanceof ScriptError && ((ScriptError) cause).getCode() == 101) {
            return;
        }
        progressShown = false;
        // Cuts the stack back to the shown context. Example: with the stack [A, B, C], topContext
        // B and current C, setSize(1) leaves [A] and the push gives [A, B]. When topContext is not
        // on the stack, only the top entry is dropped before it is pushed.
        if (topContext != null && currentContext() != topContext) {
            int at = stack.indexOf(topContext);
            stack.setSize(at < 0 ? stack.size() - 1 : at);
            stack.addElement(topContext);
        }
        System.out.println(new StringBuffer().append(where).append(": ").append(cause).toString());
        // The alert shows the cause's message, or the cause itself when the message is null.
        Alert alert = new Alert("Error", cause.getMessage() != null ? cause.getMessage() : cause.toString(), null,
                AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // The alert stays until it is dismissed, and then the canvas returns.
        Main.display.setCurrent(alert, Main.canvas);
    }

    // ------------------------------------------------------------------
    // Styles from /midc.styles.xml: one <s> element per style index
    // ------------------------------------------------------------------

    private static void loadStyles() {
        // Each <s> child is one style, and its index among the children is the style number that
        // widgets use.
        ScriptDocument.source = readSource("/midc.styles.xml");
        Object[] styles = ScriptDocument.parse();
        int count = ScriptDocument.getChildCount(styles);
        insets = new int[count][4];
        solidColor = new int[count];
        labelColor = new int[count];
        gradientTop = new int[count];
        gradientBottom = new int[count];
        background = new int[count];
        focusBackground = new int[count];
        foreground = new int[count];
        focusForeground = new int[count];
        fonts = new Font[count];
        for (int i = 0; i < count; i++) {
            Object[] style = ScriptDocument.getChild(styles, i);
            // insets need four numbers and font needs three (face, style and size for
            // Font.getFont). When an attribute is absent, the defaults here apply: no insets, and
            // the system face, plain, at medium size.
            Vector pad = Main.splitList(ScriptDocument.getAttributeOr(style, "insets", "0,0,0,0"));
            Vector font = Main.splitList(ScriptDocument.getAttributeOr(style, "font", "0,0,8"));
            for (int j = 0; j < 4; j++) {
                insets[i][j] = Integer.parseInt((String) pad.elementAt(j));
            }
            fonts[i] = Font.getFont(Integer.parseInt((String) font.elementAt(0)),
                    Integer.parseInt((String) font.elementAt(1)), Integer.parseInt((String) font.elementAt(2)));
            // Colours are read as hex. An unset focus colour falls back to the normal one, so
            // hasFocusLook is false for a style that sets neither fbg nor ffg.
            background[i] = color(style, "bg", -1);
            focusBackground[i] = color(style, "fbg", background[i]);
            foreground[i] = color(style, "fg", 0);
            focusForeground[i] = color(style, "ffg", foreground[i]);
            solidColor[i] = color(style, "solid", foreground[i]);
            labelColor[i] = color(style, "label", 0xFFFFFF);
            gradientTop[i] = color(style, "top", 0x00FF00);
            gradientBottom[i] = color(style, "bottom", 0x006600);
        }
    }

    private static int color(Object[] style, String name, int def) {
        return ScriptDocument.getIntAttributeRadix(style, name, def, 16);
    }

    static boolean hasFocusLook(int style) {
        return background[style] != focusBackground[style] || foreground[style] != focusForeground[style];
    }

    static int textWidth(int style, String text) {
        return fonts[style].stringWidth(text);
    }

    static int charWidth(int style, char c) {
        return fonts[style].charWidth(c);
    }

    static int lineHeight(int style) {
        return fonts[style].getHeight();
    }

    static void drawText(int style, boolean focused, String text, int x, int y) {
        graphics.setFont(fonts[style]);
        graphics.setColor(focused ? focusForeground[style] : foreground[style]);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Paints the style's background, focused or not; -1 leaves it transparent
    static void paintBox(int style, boolean focused, int x, int y, int width, int height) {
        int color = focused ? focusBackground[style] : background[style];
        if (color >= 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
    }

    // ------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------

    static void paint(Graphics g) {
        synchronized (lock) {
            graphics = g;
            // Both clocks take the paint's start time, so every widget painted in this pass sees
            // one time.
            clockMillis = clockBase = System.currentTimeMillis();
            // The screen is cleared with style 0's background, or with white when that background
            // is transparent.
            g.setColor(background[0] < 0 ? 0xFFFFFF : background[0]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (rootWidget != null) {
                Widget.paint(rootWidget);
            }
            if (effectSnapshot != null) {
                int elapsed = (int) (clockMillis - effectStart);
                if (elapsed >= effectDuration) {
                    // When the effect ends, effect is reset, so the next refreshScreen starts no
                    // transition unless one is set again.
                    effectSnapshot = null;
                    effect = 0;
                } else {
                    // Example: with effectDuration 1000, effect 1 and effectParam 0, at 250 ms the
                    // shift is -250 and the old screen is drawn 250*width/1000 to the left, a
                    // quarter screen.
                    int shift = (effectParam == 0 ? -elapsed : elapsed);
                    g.drawImage(effectSnapshot, effect == 2 ? 0 : shift * screenWidth / effectDuration,
                            effect == 2 ? shift * screenHeight / effectDuration : 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (progressShown) {
                // A 4-pixel bar: style 0's label colour is the track and its solid colour the
                // filled part. For example, progress 50 on a 240-pixel screen fills 120 pixels.
                g.setColor(labelColor[0]);
                g.fillRect(0, screenHeight - 4, screenWidth, 4);
                g.setColor(solidColor[0]);
                g.fillRect(0, screenHeight - 4, screenWidth * Math.max(0, progress) / 100, 4);
            }
        }
    }

    static void repaintNow() {
        Main.canvas.repaint();
        // serviceRepaints blocks until the pending paint has run, so progress shows even during a
        // blocking transfer.
        Main.canvas.serviceRepaints();
    }

    static void repaintWidget(Object[] widget) {
        // Any stage ancestor makes the whole canvas repaint; otherwise only the widget is painted,
        // if it is visible.
        for (Object[] up = widget; up != null; up = Widget.getParent(up)) {
            if (Widget.typeOf(up) == 36) {
                Main.canvas.repaint(); // stage children keep their places in 1/1000 of the screen
                return;
            }
        }
        Widget.paintIfVisible(widget);
    }

    static void paintRect(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            Main.canvas.repaint(x, y, width, height);
        }
    }

    static boolean isVisible(Object[] widget) {
        int x = Widget.getX(widget);
        int y = Widget.getY(widget);
        // An overlap test against the current clip, where touching edges do not count as visible.
        return x < graphics.getClipX() + graphics.getClipWidth() && x + Widget.getWidth(widget) > graphics.getClipX()
                && y < graphics.getClipY() + graphics.getClipHeight()
                && y + Widget.getHeight(widget) > graphics.getClipY();
    }

    static void flushRect(int x, int y, int width, int height) {
        // Saves the current clip and narrows it to the rectangle; each call must be paired with
        // one endPaint, which restores the saved clip.
        clips.addElement(new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                graphics.getClipHeight() });
        graphics.clipRect(x, y, width, height);
    }

    static void endPaint() {
        int[] clip = (int[]) clips.lastElement();
        clips.removeElementAt(clips.size() - 1);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    static boolean canPaint() {
        return graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0;
    }

    // Types 31, 33 and 34 belong to Main0, which builds none of them: they keep the bounds they are given
    static void setCustomBounds(Object[] widget, int x, int y, int width, int height) {
        int[] bounds = intData(widget);
        bounds[1] = x;
        bounds[2] = y;
        bounds[3] = width;
        bounds[4] = height;
    }

    static void resizeCustom(Object[] widget, int width, int height) {
        intData(widget)[3] = width;
        intData(widget)[4] = height;
    }

    static void paintCustom(Object[] widget) {
    }

    // ------------------------------------------------------------------
    // Popup editors
    // ------------------------------------------------------------------

    static TextBox makePopup(Object[] widget, int type, Object[] root, String title, int maxLength) {
        // The box starts with the widget's shown text. Its listener receives {box, widget}, which
        // command() uses to store the text on OK.
        TextBox box = new TextBox(title, Widget.getDisplayText(widget), maxLength, Widget.lookupFlags(type));
        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command("Cancel", Command.CANCEL, 1));
        box.setCommandListener(ScriptError.forCommand(new Object[] { box, widget }));
        return box;
    }

    static void showPopup(TextBox box) {
        Main.display.setCurrent(box);
    }

    // ------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------

    static Image loadImage(String path) {
        // Images are cached by path until releaseImage removes them.
        Image image = (Image) images.get(path);
        if (image == null) {
            byte[] bytes = readSource(path);
            images.put(path, image = Image.createImage(bytes, 0, bytes.length));
        }
        return image;
    }

    static void releaseImage(String path) {
        images.remove(path);
    }

    static void deliverImage(Object[] widget, String src, Image image) {
        Widget.installImage(widget, src, image);
    }

    // ------------------------------------------------------------------
    // Animation and effects
    // ------------------------------------------------------------------

    static void markDirty(Object[] widget) {
        // A widget is registered only once.
        if (!animated.contains(widget)) {
            animated.addElement(widget);
        }
    }

    static void removeWidget(Object[] widget) {
        animated.removeElement(widget);
    }

    // property 9 is the frame, 10 and 11 the x and y offsets; times are ms from the sequence start
    static Object[] createAnimation(Object[] widget, int property, int start, int duration, int from, int to,
            Object unused) {
        // The long[] holds {property, start, duration, from, to, startedAt}, and startedAt stays 0
        // until postEvent code 2 sets it.
        return new Object[] { widget, new long[] { property, start, duration, from, to, 0L } };
    }

    // 0 cancels a widget's animations of a property (0: all), 1 applies a sequence's start now,
    // 2 starts an animation, 3 selects a widget in its layer stack and 4 focuses it
    static void postEvent(int code, Object[] payload) {
        // payload[0] is a widget for codes 0, 3 and 4, and an animation from createAnimation for
        // codes 1 and 2.
        Object[] target = (Object[]) payload[0];
        if (code == 0) {
            int property = ((Integer) payload[1]).intValue();
            // The loop walks backwards so that removing an entry does not skip the next one.
            for (int i = animations.size() - 1; i >= 0; i--) {
                Object[] animation = (Object[]) animations.elementAt(i);
                if (animation[0] == target && (property == 0 || ((long[]) animation[1])[0] == property)) {
                    animations.removeElementAt(i);
                }
            }
        } else if (code == 1) {
            long[] a = (long[]) target[1];
            // Applies the animation's "from" value at once, without starting it.
            animate((Object[]) target[0], (int) a[0], (int) a[3]);
        } else if (code == 2) {
            ((long[]) target[1])[5] = System.currentTimeMillis();
            // stepFrame measures each animation's start from the time set here.
            animations.addElement(target);
        } else {
            Object[] parent = Widget.getParent(target);
            // Only code 3 under a layers (30) or stage (36) parent changes the active index; every
            // other case only focuses, attaches, scrolls and repaints.
            if (code == 3 && parent != null && (Widget.typeOf(parent) == 30 || Widget.typeOf(parent) == 36)) {
                int index = 0;
                // The index is found by scanning the parent's children for the target.
                while (Widget.childAt(parent, index) != target) {
                    index++;
                }
                intData(parent)[7] = index;
                relayout(currentContext());
            }
            Widget.moveFocus(target, true, false);
            Widget.attachTo(parent, target);
            bringIntoView(target);
            Widget.repaint(target);
        }
    }

    private static void animate(Object[] widget, int property, int value) {
        if (property == 9) {
            Widget.setFrame(widget, value);
            return;
        }
        // Offsets start at {0, 0} for each widget. Example: x values 10 and then 25 translate by
        // 10 and then by 15.
        int[] offset = (int[]) offsets.get(widget);
        if (offset == null) {
            offsets.put(widget, offset = new int[2]);
        }
        // Every property other than 9 and 10 moves the y axis.
        int axis = property == 10 ? 0 : 1;
        Widget.translate(widget, axis == 0 ? value - offset[0] : 0, axis == 1 ? value - offset[1] : 0);
        offset[axis] = value;
    }

    // 256 steps a turn, amplitude 1024
    static int sine(int angle) {
        // Example: sine(64) is a quarter turn and gives 1024; sine(192) gives -1024.
        return (int) (Math.sin(angle * Math.PI / 128) * 1024);
    }

    // Eases 0..64 to 0..255 along a quarter sine
    static int fadeAlpha(int t) {
        // Input is clamped to 0..64. Example: t 32 gives sine 724, and 724*255/1024 is 180.
        return sine(Math.max(0, Math.min(64, t))) * 255 / 1024;
    }

    static Image captureScreen() {
        Image image = Image.createImage(screenWidth, screenHeight);
        // paint draws the whole screen, with any running effect and the progress bar, into the
        // image, and leaves graphics on it until the next canvas paint.
        paint(image.getGraphics());
        return image;
    }

    static void startEffect(Object[] context, int durationMs) {
        effectStart = System.currentTimeMillis();
        // The duration is at least 1, so paint's shift divisions never divide by zero.
        effectDuration = Math.max(1, durationMs);
        relayout(context);
    }

    // ------------------------------------------------------------------
    // Transfer progress, drawn as a bar at the bottom of the screen
    // ------------------------------------------------------------------

    static void setProgress(int value) {
        // The screen repaints only when the value changes and the bar is shown.
        if (progress != value) {
            progress = value;
            if (progressShown) {
                repaintNow();
            }
        }
    }

    static void showProgress(boolean shown) {
        progressShown = shown;
        repaintNow();
    }

    // Phases connect, send, receive and parse count by their weights; receiving by the bytes read
    static void updateProgress() {
        // Example: with weights 1, 1, 6 and 2, connect and send complete, and 300 of 600 bytes
        // received, done is 1+1+3 = 5 of 10, giving 50. The parse weight is never counted here.
        long total = connectWeight + sendWeight + receiveWeight + parseWeight;
        long done = 0;
        if (connectStart == 0) {
            done += connectWeight;
            if (sendStart == 0) {
                done += sendWeight;
                done += receiveStart == 0 ? receiveWeight
                        : (long) receiveWeight * Math.min(bytesReceived, bytesExpected) / Math.max(1, bytesExpected);
            }
        }
        setProgress(total == 0 ? 0 : (int) (done * 100 / total));
    }

    // ------------------------------------------------------------------
    // Sources: stores, files, the bundle and JAR resources, then the network
    // ------------------------------------------------------------------

    static byte[] readSource(String name) {
        byte[] bytes = null;
        // Sources 0 to 2 are tried in order until one returns bytes; only then is the name checked
        // by url and fetched from source 3.
        for (int source = 0; bytes == null && source < 3; source++) {
            bytes = ScriptError.loadBytes(source, name, false);
        }
        return bytes != null ? bytes : ScriptError.loadBytes(3, url(name), false);
    }

    static InputStream openSource(String name) {
        InputStream in = null;
        for (int source = 0; in == null && source < 3; source++) {
            in = ScriptError.openStream(source, name);
        }
        return in != null ? in : ScriptError.openStream(3, url(name));
    }

    // A name found nowhere else is fetched only when it is an http URL or there is a base to resolve it against
    private static String url(String name) {
        Object base = Main.properties.get("base");
        if (!name.startsWith("http") && (name.indexOf("://") >= 0 || base == null || "".equals(base))) {
            throw new ScriptError(2, new StringBuffer().append("Not found ").append(name).toString());
        }
        return name;
    }

    static byte[] fetch(String url, boolean background) {
        return ScriptError.loadBytes(3, url, background);
    }

    static byte[] readAll(InputStream in, int sizeHint) throws IOException {
        // The hint becomes the buffer's capacity and the expected byte count, and progress is
        // updated after every chunk.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(sizeHint, 0));
        byte[] buffer = new byte[1024];
        bytesExpected = sizeHint;
        bytesReceived = 0;
        for (int count; (count = in.read(buffer)) != -1;) {
            out.write(buffer, 0, count);
            bytesReceived += count;
            updateProgress();
        }
        return out.toByteArray();
    }

    static void closeStream(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    static void closeConnection(HttpConnection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    static void closeOutput(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }
    }

    // ------------------------------------------------------------------
    // Stores: a RecordStore whose records are a UTF key followed by the data
    // ------------------------------------------------------------------

    static Object[] openStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            Hashtable index = new Hashtable();
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                // Each record starts with its key written by writeUTF, and reading it back
                // rebuilds the key-to-id index. When a key appears twice, the record enumerated
                // last wins.
                index.put(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF(), new Integer(id));
            }
            records.destroy();
            return new Object[] { store, index };
        } catch (Exception e) {
            throw new ScriptError(2, e);
        }
    }

    private static RecordStore recordStore(Object[] store) {
        return (RecordStore) store[0];
    }

    private static Hashtable index(Object[] store) {
        return (Hashtable) store[1];
    }

    static boolean storeHas(Object[] store, String key) {
        return index(store).containsKey(key);
    }

    static byte[] storeGet(Object[] store, String key) {
        try {
            byte[] record = recordStore(store).getRecord(((Integer) index(store).get(key)).intValue());
            // writeUTF puts a 2-byte big-endian length before the key's bytes, so the data starts
            // after that. For example, key "ab" gives a header of 4. An unknown key fails as
            // ScriptError code 2.
            int header = 2 + ((record[0] & 0xFF) << 8 | record[1] & 0xFF);
            byte[] data = new byte[record.length - header];
            System.arraycopy(record, header, data, 0, data.length);
            return data;
        } catch (Exception e) {
            throw new ScriptError(2, e);
        }
    }

    static int storeSize(Object[] store, String key) {
        return storeGet(store, key).length;
    }

    static void storePut(Object[] store, String key, byte[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.write(data);
            byte[] record = bytes.toByteArray();
            Integer id = (Integer) index(store).get(key);
            // An existing key overwrites its record in place, and a new key records the id that
            // addRecord returns.
            if (id != null) {
                recordStore(store).setRecord(id.intValue(), record, 0, record.length);
            } else {
                index(store).put(key, new Integer(recordStore(store).addRecord(record, 0, record.length)));
            }
        } catch (Exception e) {
            throw new ScriptError(2, e);
        }
    }

    static void storeDelete(Object[] store, String key) {
        // The key leaves the index before the record is deleted, even when deleteRecord then
        // fails.
        Integer id = (Integer) index(store).remove(key);
        try {
            if (id != null) {
                recordStore(store).deleteRecord(id.intValue());
            }
        } catch (Exception e) {
            throw new ScriptError(2, e);
        }
    }

    static void storeClear(Object[] store) {
        // The keys are copied first, because storeDelete removes entries from the index being
        // enumerated.
        Vector keys = new Vector();
        for (Enumeration e = index(store).keys(); e.hasMoreElements();) {
            keys.addElement(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            storeDelete(store, (String) keys.elementAt(i));
        }
    }

    static void storeClose(Object[] store) {
        try {
            recordStore(store).closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Each put of a batch is written at once, so a batch needs no more than its store
    static Object storeBeginBatch(Object[] store) {
        return store;
    }

    static void storeBatchPut(Object[] store, Object batch, String key, byte[] data) throws IOException {
        storePut(store, key, data);
    }

    static void storeEndBatch(Object[] store, Object batch) {
    }
}
