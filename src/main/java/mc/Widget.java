/*
 * Runs a retained widget tree for a Canvas screen. Each widget is an Object[] node whose int and
 * reference slots hold its type code, bounds, focus index, style and data for its kind, and most
 * entry points switch on the type code to hand layout, resize, translate, paint, focus, key,
 * pointer and drag work to a helper for that kind. Layout offers a position and size to setBounds;
 * a child sets its own size, and its container then stacks the children and moves them into place
 * with translate. Focus moves down through moveFocus and up through attachTo, and detach clears
 * the branch that lost focus. Text fields share one static editing state (caret, input mode, last
 * key and its time) with a timer thread that commits a held or repeated key under Main0.lock.
 * Viewports keep a scroll shift, which scrolling, pointer, drag and paint code apply to their
 * inner widget.
 */
package mc;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Has only static members. Per-widget data lives in the node arrays and the fields below are
 * shared, so at most one text field is in edit mode and one viewport runs a scroll animation at a
 * time.
 */
final class Widget {

    // ---------- event and state fields ----------
    static boolean pendingFocus;
    /**
     * Column to restore when pendingFocus is set: focusDirection records the focused column of the
     * grid row it leaves on up or down, and focusNextInTree uses it once when the target row takes
     * focus.
     */
    static int focusIndex;
    /**
     * Nearest type-16 ancestor found by the outermost scrollContainerIntoView call; nested calls
     * reuse it, and the call that found it sets it back to null before returning.
     */
    static Object[] scrollHost;
    /**
     * While true, notifyChanged does not run focus actions.
     */
    static boolean layoutLocked;

    // ---------- text editing state ----------
    static int caretPos = 0;
    /**
     * Text field now in edit mode; the caret is painted only for this node, and unfocusField
     * clears it only when the field leaving focus is this one.
     */
    static Object[] focusedWidget;
    /**
     * mapKeyChar looks up the characters a key cycles through as attributes of this node, under
     * names made of "l" or "u" and the key code.
     */
    static Object[] keyTable = ScriptDocument.createNode("init-te");
    /**
     * Soft key label saved by showClearLabel. Null means nothing is saved, and showClearLabel
     * saves only while it is null, so a second call cannot overwrite the first saved label.
     */
    static String savedText;
    /**
     * Characters after which endsInWordChar reports false; it is searched with indexOf, so it has
     * to be set before any field is edited.
     */
    static String wordBreakChars;
    // last keypress timestamp
    static long lastKeyTime;
    /**
     * last key pressed, 0 if none
     */
    static int lastKey;
    /**
     * Position in the current key's character list; insertChar sets it to -1 for a new key, so the
     * first mapKeyChar step gives index 0.
     */
    static int cycleIndex;
    /**
     * 0=Abc, 1=ABC, 2=abc, 4=123.
     */
    private static int inputMode;
    /**
     * Set by insertChar while a key is down and cleared by keyReleased; while set, further
     * insertChar calls are swallowed, and onTick writes the held key only while it is set.
     */
    static boolean busy;
    /**
     * Latest delay thread. onTick returns early in any thread that is no longer this one, so
     * starting a new thread or calling clearTimer cancels the older ones.
     */
    static volatile Thread timerThread;
    /**
     * Reference point for the distance test in pickNearest; tryPointerAt sets it to the viewport's
     * centre in inner (unshifted) coordinates.
     */
    static int pointerX;
    static int pointerY;
    /**
     * Closest widget with content found by pickNearest; tryPointerAt reads it and sets it back to
     * null.
     */
    static Object[] hitWidget;
    /**
     * Squared distance of hitWidget from pointerX/pointerY; pickNearest replaces the candidate
     * only on a strictly smaller value.
     */
    static int hitDistance;
    /**
     * Horizontal shift change that started the running scroll animation; paintInner subtracts a
     * fading share of it.
     */
    static volatile int shakeX;
    /**
     * Vertical counterpart of shakeX.
     */
    private static volatile int shakeY;
    /**
     * System time at which the scroll animation ends, 500 ms after focusRegion started it.
     */
    static long shakeUntil;
    /**
     * Viewport whose scroll is animating; focusRegion starts a new animation only when this is
     * null or the same node, and paintInner clears it once the time is up.
     */
    static volatile Object[] shakingWidget;
    /**
     * Width last asked for through resizeVideo while no player existed.
     */
    static int videoWidth;
    /**
     * Height last asked for through resizeVideo while no player existed.
     */
    static int videoHeight;

    /**
     * Map a constant id to its flag value.
     */
    static int lookupFlags(int constantId) {
        // Ids 2 to 9 map to MIDP TextField constraint flags; any other id throws.
        switch (constantId) {
            case 2:
                // TextField.DECIMAL is a MIDP 2.0 constraint, so id 2 uses it only when the
                // microedition.profiles property contains "2.0" and falls back to ANY otherwise.
                if (Main0.getSystemProperty("microedition.profiles", "").indexOf("2.0") >= 0) {
                    return TextField.DECIMAL;
                }
                return TextField.ANY;
            case 3:
                return TextField.ANY;
            case 4:
                return TextField.EMAILADDR;
            case 5:
                return TextField.NUMERIC;
            case 6:
                return TextField.PASSWORD;
            case 7:
                return TextField.PHONENUMBER;
            case 8:
                return TextField.URL;
            case 9:
                // NUMERIC is the input constraint and PASSWORD the modifier that hides the digits
                // as they are shown.
                return TextField.PASSWORD | TextField.NUMERIC;
            default:
                throw Main0.fail("tMT", constantId);
        }
    }

    /**
     * Return true if the node has int data and is a container type.
     */
    static boolean isContainer(Object[] node) {
        // A node without an int array has no type slot, so this check has to come before typeOf.
        if (Main0.intData(node) == null) {
            return false;
        }
        // These are the same types that restartTree walks into.
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
            case 30:
            case 36:
                return true;
            default:
                return false;
        }
    }

    /**
     * Recursively walk the widget tree, restarting edit mode and marking animated widgets dirty.
     */
    static void restartTree(Object[] node) {
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
            case 30:
            case 36: {
                // Every child is walked, not only the focused one.
                int numChildren = childCount(node);
                for (int i = 0; i < numChildren; i++) {
                    restartTree(childAt(node, i));
                }
                return;
            }
            case 11:
            case 12:
            case 13:
                // Types 11 to 13 re-enter edit mode only while focused (index not -1); beginEdit
                // puts the caret at the end and picks the input mode again.
                if (getIndex(node) != -1) {
                    beginEdit(node);
                }
                return;
            case 16:
            case 33:
                // A viewport that is still animating its scroll is marked dirty again; its inner
                // widget is then walked as well.
                if (shakingWidget == node) {
                    Main0.markDirty(node);
                }
                restartTree(getInnerWidget(node));
                return;
            case 24:
            case 25:
            case 35:
                // Frame strip, marquee and frame widgets are marked dirty in every case.
                Main0.markDirty(node);
                return;
            case 27:
                // Level bars are marked dirty only when they have text, the same rule setValue
                // applies.
                if (!"".equals(getText(node))) {
                    Main0.markDirty(node);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Return true if the widget has visible content to paint.
     */
    static boolean hasContent(Object[] node) {
        // Decides whether a widget can take focus or a tap: focus searches, arrow navigation,
        // pointer routing and the nearest-widget scan all skip widgets for which this is false.
        int mod = typeOf(node);
        switch (mod) {
            case 0:
            case 1:
            case 26:
                // hasVisibleChild also returns true for a container with no children.
                return hasVisibleChild(node);

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                return true;

            case 10:
            case 23:
            case 24:
            case 35:
                // Image types count only when they carry an action script.
                if (getAction(node) != null) {
                    return true;
                }
                return false;

            case 14:
            case 15:
                if (getAction(node) != null) {
                    return true;
                }
                return false;

            case 16:
            case 33:
                // A viewport counts only if its inner widget does.
                return hasContent(getInnerWidget(node));

            case 17:
                return true;

            case 18:
            case 19:
            case 20:
            case 21:
                return false;

            case 22:
                return false;

            case 25:
                return false;

            case 27:
                return false;

            case 29:
            case 34:
                return false;

            case 30:
            case 36:
                // Layers and stages count only if their active child does.
                return hasContent(childAt(node, activeIndex(node)));
        }

        // Types 28, 31 and 32 and unknown codes end here.
        throw Main0.fail("iA", typeOf(node));
    }

    /**
     * Make child the focused entry of node and propagate the focus to its parents.
     */
    static void attachTo(Object[] node, Object[] child) {
        // Called on a parent when one of its descendants gains focus, so the focus state climbs
        // toward the root one level per call.
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
                // setFocusedChild continues upward only when the container was unfocused before.
                setFocusedChild(node, child);
                return;

            case 16:
                // A viewport marks itself focused and continues upward only if it has a parent.
                focusViewport(node);
                return;

            case 23:
                focusAndPropagate(node);
                return;

            case 33:
                // Type 33 keeps no focus state of its own and passes itself to its parent.
                attachTo(getParent(node), node);
                return;

            case 36: {
                int focused;
                // A stage detaches its previously focused child before recording the new one, and
                // the call does not go further up.
                if ((focused = getIndex(node)) >= 0) {
                    detach(childAt(node, focused));
                }
                setIndex(node, indexOfChild(node, child));
                return;
            }

            default:
                // Any other type, including 30, marks itself focused with index 0 and then
                // continues upward. Type 11 also becomes the edit target, starting in lowercase
                // mode 2 after a word character and in mode 0 otherwise.
                setIndex(node, 0);
                if (typeOf(node) == 11) {
                    focusedWidget = node;
                    inputMode = endsInWordChar(node) ? 2 : 0;
                }
                attachTo(getParent(node), node);
                return;
        }
    }

    /**
     * Remove focus from a widget and its focused descendants.
     */
    private static void detach(Object[] node) {
        // The downward counterpart of attachTo: it clears focus along the focused branch only and
        // leaves the other children untouched.
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
                clearSelection(node);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Text and button-like types reset their index and, when editable, leave edit
                // mode.
                unfocusField(node);
                return;
            case 10:
            case 23:
            case 24:
            case 35:
                unfocusImage(node);
                return;
            case 16:
                detachInner(node);
                return;
            case 17:
                return;
            case 18:
            case 19:
            case 20:
            case 21:
                return;
            case 22:
                return;
            case 25:
                return;
            case 27:
                return;
            case 29:
            case 34:
                return;
            case 30:
                // A layer detaches only its active child.
                detach(childAt(node, activeIndex(node)));
                return;
            case 31:
            case 33:
                detach(getInnerWidget(node));
                return;
            case 36: {
                // A stage detaches its focused child, read straight from the children Vector.
                int focused = getIndex(node);
                Vector children = getChildren(node);
                if (focused >= 0) {
                    detach((Object[]) children.elementAt(focused));
                }
                return;
            }
            default:
                // Types 28 and 32 and unknown codes end here.
                throw Main0.fail("us", typeOf(node));
        }
    }

    /**
     * Move focus into a widget, from the start when forward is true.
     */
    static boolean moveFocus(Object[] widget, boolean forward, boolean skipDisabled) {
        // Returns true when the widget took focus. forward picks the first or the last focusable
        // child; for leaf widgets skipDisabled is passed as the visibility check, so the widget
        // must first scroll fully into view.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return focusNextInTree(widget, forward, skipDisabled);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return focusField(widget, skipDisabled);
            case 10:
            case 23:
            case 24:
            case 35:
                return focusImage(widget, skipDisabled);
            case 16:
                return focusInnerChild(widget, forward, skipDisabled);
            case 17:
                // A trigger never takes focus: reaching it runs its action and reports failure,
                // which is why focusNextInTree skips triggers in its searches.
                Main0.runAction(getAction(widget));
                return false;
            case 18:
            case 19:
            case 20:
            case 21:
                return false;
            case 22:
                return false;
            case 25:
                return false;
            case 27:
                return false;
            case 29:
            case 34:
                return false;
            case 30:
                return moveFocus(childAt(widget, activeIndex(widget)), forward, skipDisabled);
            case 31:
            case 33:
                return moveFocus(getInnerWidget(widget), forward, skipDisabled);
            case 36:
                // A stage does not take focus by this path; it gets its focus index through
                // attachTo.
                return false;
            default:
                // Types 28 and 32 and unknown codes end here.
                throw Main0.fail("se", typeOf(widget));
        }
    }

    /**
     * Return true if the widget fills the free space along the given axis (true = vertical).
     */
    private static boolean stretches(Object[] node, boolean forward) {
        // forward chooses the axis: true asks about the vertical axis used by columns, false the
        // horizontal axis used by rows. A widget stretches when its maximum on that axis is
        // Integer.MAX_VALUE.
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
                return anyChildStretches(node, forward);

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                // Text fields stretch only across, and only when their maximum width is unbounded.
                if (!forward && getMaxWidth(node) == Integer.MAX_VALUE) {
                    return true;
                }
                return false;
            case 10:
            case 24:
            case 35:
                return false;
            case 14:
                // Type 14 also needs non-empty text, since an empty one is laid out at zero size.
                if (!forward && getMaxWidth(node) == Integer.MAX_VALUE && !"".equals(getText(node))) {
                    return true;
                }
                return false;
            case 15:
                return false;
            case 16:
                if (forward && getMaxHeight(node) == Integer.MAX_VALUE || !forward && getMaxWidth(node) == Integer.MAX_VALUE) {
                    return true;
                }
                return false;
            case 17:
                return false;
            case 18:
            case 20:
                // Fillers 18 and 20 (vertical, from newFiller) stretch only down; 19 and 21 only
                // across.
                return forward;
            case 19:
            case 21:
                if (!forward) {
                    return true;
                }
                return false;
            case 22:
                return false;
            case 23:
                return false;
            case 25:
                // A marquee stretches across only.
                if (!forward) {
                    return true;
                }
                return false;
            case 27:
                if (forward && getMaxHeight(node) == Integer.MAX_VALUE || !forward && getMaxWidth(node) == Integer.MAX_VALUE) {
                    return true;
                }
                return false;
            case 29:
            case 34:
                // Video and type 34 stretch on both axes.
                return true;
            case 30:
            case 36:
                return stretches(childAt(node, activeIndex(node)), forward);
            case 31:
            case 33:
                return stretches(getInnerWidget(node), forward);
        }

        // Types 28 and 32 and unknown codes end here.
        throw Main0.fail("iE", typeOf(node));
    }

    /**
     * Return the layout weight of a widget.
     */
    private static int layoutWeight(Object[] node) {
        // Layout passes visit weight 2, then 1, then 0, so images, spacers, bounded marquees and
        // video get space first. Weight 0 (triggers and fillers 20 and 21) comes last and is
        // ignored by anyChildStretches.
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
                return 1;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return 1;
            case 10:
            case 22:
            case 23:
            case 24:
            case 35:
                return 2;
            case 16:
                return 1;
            case 17:
                return 0;
            case 18:
            case 19:
                return 1;
            case 20:
            case 21:
                return 0;
            case 25:
                // A marquee with a bounded width gets space early, like an image; an unbounded one
                // is placed with the ordinary widgets.
                if (getMaxWidth(node) != Integer.MAX_VALUE) {
                    return 2;
                }
                return 1;
            case 27:
                return 1;
            case 29:
            case 34:
                return 2;
            case 30:
            case 36:
                return layoutWeight(childAt(node, activeIndex(node)));
            case 31:
            case 33:
                return layoutWeight(getInnerWidget(node));
        }

        // Types 28 and 32 and unknown codes end here.
        throw Main0.fail("gP", typeOf(node));
    }

    /**
     * Scroll a rectangle into view without forcing.
     */
    private static boolean scrollIntoView(Object[] widget, int pntX, int pntY, int pntW, int pntH) {
        // force false means a single scroll step must be enough to show the rectangle.
        return scrollIntoView(widget, pntX, pntY, pntW, pntH, false);
    }

    /**
     * Scroll a rectangle into view through the enclosing containers.
     */
    static boolean scrollIntoView(Object[] widget, int pntX, int pntY, int pntW, int pntH, boolean force) {
        // Walks up the parents until a container or a viewport handles the rectangle; a stage ends
        // the walk with success, and every other type passes the request to its parent unchanged.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return scrollContainerIntoView(widget, pntX, pntY, pntW, pntH, force);
            case 16:
                // Only a viewport actually scrolls; the result says whether the rectangle is now
                // shown.
                return focusRegion(widget, pntX, pntY, pntW, pntH, force);
            case 36:
                return true;
            default:
                return scrollIntoView(getParent(widget), pntX, pntY, pntW, pntH, force);
        }
    }

    /**
     * Handle a keypress for a widget, returning true if it was consumed.
     */
    static boolean handleKey(Object[] widget, int keyCode, int gameAction) {
        // Returns true when the key was used. A key that is not used returns to the caller, which
        // is how a container moves focus between its children when a child ignores a direction
        // key.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return focusDirection(widget, keyCode, gameAction);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return handleEdit(widget, keyCode, gameAction);
            case 10:
            case 23:
            case 24:
            case 35:
                // Image types react only to FIRE.
                return fireImage(widget, gameAction);
            case 16:
                return handleKeyInner(widget, keyCode, gameAction);
            case 27:
                return false;
            case 29:
            case 34:
                return false;
            case 30:
            case 36:
                // Layers and stages hand keys to their active child only.
                return handleKey(childAt(widget, activeIndex(widget)), keyCode, gameAction);
            case 31:
            case 33:
                return handleKey(getInnerWidget(widget), keyCode, gameAction);
            default:
                // Triggers, fillers, spacers, marquees and unknown types never use a key.
                return false;
        }
    }

    /**
     * Handle pointer (touch/pen) event within a widget.
     */
    static boolean handlePointer(Object[] widget, int pntX, int pntY) {
        // Returns true when the tap was used.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return pointerOnChildren(widget, pntX, pntY);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return tapField(widget);
            case 10:
            case 23:
            case 24:
            case 35:
                // Image types take focus and run their action in one step.
                return pressButton(widget);
            case 16:
                return handlePointerInner(widget, pntX, pntY);
            case 27:
                return false;
            case 29:
            case 34:
                return false;
            case 30:
                // A layer tries its active child, then the first trigger after it.
                return pointerFocusedOrNext(widget, pntX, pntY);
            case 31:
            case 33:
                return handlePointer(getInnerWidget(widget), pntX, pntY);
            case 36:
                // A stage hands the tap to its active child only.
                return handlePointer(childAt(widget, activeIndex(widget)), pntX, pntY);
            default:
                return false;
        }
    }

    /**
     * Scan widget tree for nearest widget with content to pointerX/pointerY.
     * Records it in hitWidget/hitDistance.
     */
    static boolean pickNearest(Object[] widget, int x, int y) {
        // Returning true stops the scan at once; only a viewport hit through tryPointerAt does
        // that, and every other branch only records a candidate in hitWidget.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return pickNearestChild(widget, x, y);

            case 16:
                return tryPointerAt(widget, x, y);

            case 30:
            case 36:
                return pickNearest(childAt(widget, activeIndex(widget)), x, y);

            case 33:
                return pickNearest(getInnerWidget(widget), x, y);

            default:
                if (hasContent(widget)) {
                    // The distance is measured from pointerX/pointerY to the widget's centre, not
                    // from the x and y arguments.
                    int centerX = getX(widget) + getWidth(widget) / 2;
                    int centerY = getY(widget) + getHeight(widget) / 2;
                    int distance;
                    // Squared distance, so no square root is needed. E.g. with the pointer at
                    // (10,10), a 20x20 widget at (30,0) has its centre at (40,10) and a distance
                    // of 900.
                    if ((distance = (pointerX - centerX) * (pointerX - centerX) + (pointerY - centerY) * (pointerY - centerY)) < hitDistance) {
                        hitDistance = distance;
                        hitWidget = widget;
                    }
                }

                return false;
        }
    }

    /**
     * Route a pointer drag to the widget under the point.
     */
    static boolean handleDrag(Object[] widget, int x, int y) {
        // The result tells an enclosing viewport whether it may apply the drag to its own scroll;
        // leaf widgets and a drag that hits no child answer true.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return dragChildren(widget, x, y);

            // Text types allow the drag to scroll; type 14 reaches the same answer through the
            // default case.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
                return true;

            case 16:
                // A viewport scrolls itself, then reports true so an outer viewport may scroll by
                // whatever is left.
                return dragInner(widget, x, y);

            case 30:
            case 36:
                return handleDrag(childAt(widget, activeIndex(widget)), x, y);

            case 33:
                return handleDrag(getInnerWidget(widget), x, y);

            default:
                return true;
        }
    }

    /**
     * Clip a paint rectangle to parent clip regions before painting.
     */
    private static void paintClipped(Object[] node, int x, int y, int w, int h) {
        // Carries a rectangle up the parent chain. Each viewport converts it from inner to its own
        // coordinates by subtracting its shift and cuts it to its bounds; at the root the result
        // goes to Main0.paintRect.
        switch (typeOf(node)) {
            case 16: {
                x -= getShiftX(node);
                y -= getShiftY(node);
                // E.g. a viewport at (0,0) that is 100x50 with a vertical shift of 30 turns a
                // rectangle at y 60 with height 40 into y 30 with the bottom cut from 70 to 50, so
                // height 20. A rectangle wholly outside gives a zero or negative size.
                int right = x + w;
                int bottom = y + h;
                int left = getX(node);
                int top = getY(node);
                int maxRight = left + getWidth(node);
                int maxBottom = top + getHeight(node);
                if (x < left) {
                    x = left;
                }
                if (y < top) {
                    y = top;
                }
                if (right > maxRight) {
                    right = maxRight;
                }
                if (bottom > maxBottom) {
                    bottom = maxBottom;
                }
                w = right - x;
                h = bottom - y;
                break;
            }
            default:
                break;
        }

        Object[] parent;
        if ((parent = getParent(node)) != null) {
            paintClipped(parent, x, y, w, h);
            return;
        }

        Main0.paintRect(x, y, w, h);
    }

    /**
     * Ask the top screen to lay out again once the widget is attached.
     */
    static void requestRelayout(Object[] widget) {
        // A widget with no parent is not in a tree, so there is nothing to update.
        if (getParent(widget) == null) {
            return;
        }
        Object[] top = null;
        Object[] root = Main0.rootWidget;
        // Pops the top focus entry if there is one. If it is the root widget it is restored at
        // once; any other entry goes to Main0.releaseRoot.
        if (Main0.focusDepth() > 0) {
            top = Main0.popFocus();
        }
        if (top != null) {
            if (top == root) {
                Main0.restoreFocus(top);
                return;
            }
            Main0.releaseRoot(top);
        }
    }

    /**
     * Assign layout bounds to a widget tree based on node type.
     */
    static void setBounds(Object[] node, int x, int y, int w, int h) {
        // x, y, w and h are the offered position and the space available. Each kind sets its own
        // width and height, which can differ from the offer, and callers read them back
        // afterwards.
        switch (typeOf(node)) {
            case 0:
            case 26:
                // Types 0 and 26 stack their children down the screen; a grid's children are the
                // rows built by setChildren.
                layoutColumn(node, x, y, w, h);
                return;
            case 1:
                layoutRow(node, x, y, w, h);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                layoutText(node, x, y, w, h);
                return;
            case 10:
            case 23:
            case 24:
            case 35:
                // Image types take their size from the image and ignore w and h.
                layoutImage(node, x, y);
                return;
            case 16:
                setBoundsClamped(node, x, y, w, h);
                return;
            case 17:
            case 22:
                // Triggers and spacers only move and keep the size they already have.
                setX(node, x);
                setY(node, y);
                return;
            case 18:
            case 19:
            case 20:
            case 21:
                // Fillers start at zero size; resizeFiller grows them along their axis later.
                resetPosition(node, x, y);
                return;
            case 25:
                layoutFixedWidth(node, x, y, w);
                return;
            case 27:
                layoutMinimum(node, x, y);
                return;
            case 29:
                layoutVideo(node, x, y);
                return;
            case 30:
                layoutLayers(node, x, y, w, h);
                return;
            case 31:
            case 33:
            case 34:
                Main0.setCustomBounds(node, x, y, w, h);
                return;
            case 36:
                layoutStage(node, x, y, w, h);
                return;
            default:
                // Types 28 and 32 and unknown codes end here.
                throw Main0.fail("pa", typeOf(node));
        }
    }

    /**
     * Resize a widget to the given size.
     */
    static void resize(Object[] node, int width, int height) {
        // Changes a widget after layout to a new target size; types not listed ignore the call.
        // Type 27 is the exception: growClamped adds width and height to its current size as
        // deltas.
        switch (typeOf(node)) {
            case 0:
            case 26:
                resizeColumn(node, width, height);
                return;
            case 1:
                resizeRow(node, width, height);
                return;
            case 16:
                resizeViewport(node, width, height);
                return;
            case 18:
            case 19:
            case 20:
            case 21:
                resizeFiller(node, width, height);
                return;
            case 25:
                setWidthClamped(node, width);
                return;
            case 27:
                growClamped(node, width, height);
                return;
            case 29:
                resizeVideo(node, width, height);
                return;
            case 30:
            case 36:
                resizeLayers(node, width, height);
                return;
            case 33:
            case 34:
                Main0.resizeCustom(node, width, height);
                return;
            default:
                return;
        }
    }

    /**
     * Move a widget and its contents by the given offset.
     */
    static void translate(Object[] node, int dx, int dy) {
        // Moves a widget and everything inside it by dx and dy. Containers and layers move
        // themselves and every child, and viewports move their inner widget with them.
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
            case 30:
                offsetChildren(node, dx, dy);
                return;
            case 16:
            case 33:
                setX(node, getX(node) + dx);
                setY(node, getY(node) + dy);
                translate(getInnerWidget(node), dx, dy);
                return;
            case 36:
                // A stage stays where it is: paintCentered reads its children's x and y as
                // thousandths of the screen, so moving them would change where they appear.
                return;
            default:
                setX(node, getX(node) + dx);
                setY(node, getY(node) + dy);
                return;
        }
    }

    /**
     * Paint widget to screen based on node type.
     */
    static void paint(Object[] node) {
        switch (typeOf(node)) {
            case 0:
            case 1:
            case 26:
                paintContainer(node);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                paintTextBlock(node);
                return;
            case 10:
            case 23:
            case 24:
                paintImage(node);
                return;
            case 16:
                paintInner(node);
                return;
            case 17:
                return;
            case 18:
            case 19:
            case 20:
            case 21:
                return;
            case 22:
                return;
            case 25:
                paintMarquee(node);
                return;
            case 27:
                paintLevelBars(node);
                return;
            case 29:
            case 34:
                // Video types draw nothing here; they only pass their position to the media
                // worker.
                positionVideo(node);
                return;
            case 30:
                paintChildren(node);
                return;
            case 31:
            case 33:
                Main0.paintCustom(node);
                return;
            case 35:
                paintFrame(node);
                return;
            case 36:
                paintCentered(node);
                return;
            default:
                // Types 28 and 32 and unknown codes end here.
                throw Main0.fail("dr", typeOf(node));
        }
    }

    /**
     * Get the value text of a widget.
     */
    static String getDisplayText(Object[] widget) {
        // Text fields and image types go through getValueText, which reads the same text slot; for
        // image types that slot holds the trimmed image source.
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                return getText(widget);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 23:
            case 24:
            case 35:
                return getValueText(widget);
            case 25:
                return getText(widget);
            case 27:
                return getText(widget);
            case 29:
            case 34:
                // Video, layers, stages and types 32 and 33 have no value text.
                return "";
            case 30:
            case 36:
                return "";
            case 32:
            case 33:
                return "";
            default:
                // Viewports, triggers, fillers, spacers and types 28 and 31 end here.
                throw Main0.fail("gSV2", typeOf(widget));
        }
    }

    /**
     * Set the caption/source text of a widget.
     */
    static void setCaption(Object[] node, String text) {
        // Image types treat the text as an image source to load. Every other type, including
        // containers from newContainer, fields from newInputField and marquees, hands it to
        // Main0.setCustomCaption.
        switch (typeOf(node)) {
            case 10:
            case 23:
            case 24:
            case 35:
                setImageSource(node, text);
                return;
            default:
                Main0.setCustomCaption(node, text);
                return;
        }
    }

    /**
     * Set the displayed value of a widget.
     */
    static void setValue(Object[] widget, String value) {
        switch (typeOf(widget)) {
            case 0:
            case 1:
            case 26:
                setText(widget, value);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Text fields go through setValidated, which skips unchanged text and checks type
                // 9 input.
                setValidated(widget, value);
                return;
            case 25: {
                // Marquee text is trimmed and null becomes empty. Its repeat period is the pixel
                // width plus a 50 px gap, e.g. 120 px of text repeats every 170 px.
                String trimmed = value == null ? "" : value.trim();
                setText(widget, trimmed);
                setPeriodSlot(widget, Main0.textWidth(getStyle(widget), trimmed) + 50);
                return;
            }
            case 27:
                setText(widget, value);
                // Level bars with text are marked dirty, the same rule restartTree uses.
                if (!"".equals(getText(widget))) {
                    Main0.markDirty(widget);
                }
                return;
            case 29:
            case 34:
                return;
            case 30:
            case 36:
                return;
            case 32:
            case 33:
                return;
            default:
                // Viewports, fillers, triggers and other unlisted types end here.
                throw Main0.fail("sSV", typeOf(widget));
        }
    }

    /**
     * Request repaint of a widget region.
     */
    static void repaint(Object[] widget) {
        Main0.repaintWidget(widget);
    }

    /**
     * Paint widget clipped by its parents unless a modal screen hides it.
     */
    static void paintIfVisible(Object[] widget) {
        // While a modal screen is shown, only the modal widget or the modal root is painted.
        if (!Main0.modalActive || widget == Main0.modalWidget || widget == Main0.modalRoot) {
            Object[] parent = getParent(widget);
            int x = getX(widget);
            int y = getY(widget);
            int w = getWidth(widget);
            int h = getHeight(widget);
            // A widget with a parent has its rectangle carried through the parents' viewports so
            // scrolled content lands on the right screen area.
            if (parent != null) {
                paintClipped(parent, x, y, w, h);
                return;
            }
            Main0.paintRect(x, y, w, h);
        }
    }

    /**
     * Scroll the widget's own bounds into view.
     */
    private static boolean scrollIntoView(Object[] widget) {
        // Asks the enclosing containers and viewports to show the widget's whole bounds.
        return scrollIntoView(widget, getX(widget), getY(widget), getWidth(widget), getHeight(widget));
    }

    /**
     * Flush dirty rectangle for the widget region.
     */
    static void flush(Object[] widget) {
        // Painters call this before drawing and pair it with Main0.endPaint in a finally block.
        Main0.flushRect(getX(widget), getY(widget), getWidth(widget), getHeight(widget));
    }

    // ---------- common slots ----------
    static int typeOf(Object[] node) {
        // Int slot 0 is the type code that every dispatcher switches on.
        return Main0.intData(node)[0];
    }

    static void setType(Object[] node, int value) {
        Main0.intData(node)[0] = value;
    }

    static int getX(Object[] node) {
        // Int slots 1 to 4 hold x, y, width and height in absolute coordinates; widgets inside a
        // viewport keep their unshifted inner positions.
        return Main0.intData(node)[1];
    }

    static void setX(Object[] node, int value) {
        Main0.intData(node)[1] = value;
    }

    static int getY(Object[] node) {
        return Main0.intData(node)[2];
    }

    static void setY(Object[] node, int value) {
        Main0.intData(node)[2] = value;
    }

    static int getWidth(Object[] node) {
        return Main0.intData(node)[3];
    }

    static void setWidth(Object[] node, int value) {
        Main0.intData(node)[3] = value;
    }

    static int getHeight(Object[] node) {
        return Main0.intData(node)[4];
    }

    static void setHeight(Object[] node, int value) {
        Main0.intData(node)[4] = value;
    }

    /**
     * Focus slot: -1 means unfocused, 0 means a focused leaf, a value of 0 or more on a container
     * is the focused child's index, and -2 marks a focused container with nothing inside to focus.
     */
    static int getIndex(Object[] node) {
        return Main0.intData(node)[5];
    }

    private static void setIndex(Object[] node, int value) {
        Main0.intData(node)[5] = value;
    }

    /**
     * Style index into Main0.insets and the colour tables.
     */
    private static int getStyle(Object[] node) {
        return Main0.intData(node)[6];
    }

    private static void setStyle(Object[] node, int value) {
        Main0.intData(node)[6] = value;
    }

    /**
     * Ref slot 0 holds the parent; it is null for the root.
     */
    static Object[] getParent(Object[] node) {
        return (Object[]) Main0.refData(node)[0];
    }

    static void setParent(Object[] node, Object[] value) {
        Main0.refData(node)[0] = value;
    }

    // ---------- factories ----------
    static Object[] newContainer(int type, int style, Vector children, int columns, String text, int align) {
        // Int slots 7 and 8 hold columns and alignment, and ref slot 1 holds the children. Columns
        // must be set before setChildren, because a grid reads the count to split its children
        // into rows.
        Object[] node = Main0.allocWidget(9, 3);
        setType(node, type);
        setStyle(node, style);
        setIndex(node, -1);
        setColumns(node, columns);
        setAlign(node, align);
        setChildren(node, children);
        setCaption(node, text);
        return node;
    }

    // ---------- children ----------
    static void setChildren(Object[] node, Vector children) {
        // A grid does not keep the given children directly. It pads them to whole rows and wraps
        // each row in a new type-1 row container, so the rows become its real children. E.g. 5
        // children in 2 columns get one spacer and become 3 rows.
        if (typeOf(node) == 26) {
            Vector rows = new Vector();
            padVector(children, getColumns(node));
            // After padding the size is an exact multiple of the column count.
            int rowCount = children.size() / getColumns(node);
            for (int row = 0; row < rowCount; row++) {
                collectRow(node, rows, children, row);
            }
            setChildrenRaw(node, rows);
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                setParent((Object[]) rows.elementAt(i), node);
            }
            return;
        }
        // The given Vector itself is stored, so later changes to it change the widget's children.
        setChildrenRaw(node, children);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            setParent((Object[]) children.elementAt(i), node);
        }
        // A row records its child count in the columns slot, replacing the -1 collectRow passes.
        if (typeOf(node) == 1) {
            setColumns(node, children.size());
        }
    }

    /**
     * Re-establish the focused child of a container.
     */
    static void refocus(Object[] widget) {
        // Restores the popped focus entry first, then rebuilds the container's focus. A valid
        // index refocuses that child; an index out of range is reset to -2, and the search starts
        // again from the first child, once with the visibility check and once without it.
        Main0.restoreFocus(Main0.popFocus());
        if (childCount(widget) > 0 && getIndex(widget) != -1) {
            if (getIndex(widget) >= 0 && getIndex(widget) < childCount(widget)) {
                focusChildAt(widget, childAt(widget, getIndex(widget)), getIndex(widget), true, false);
                return;
            }
            setIndex(widget, -2);
            focusNextInTree(widget, true, true);
            focusNextInTree(widget, true, false);
        }
    }

    /**
     * Pad a children vector with empty spacers to full row width.
     */
    private static void padVector(Vector children, int rowWidth) {
        // Adds spacers until the size is a multiple of rowWidth; the caller's Vector is changed in
        // place.
        if (children.size() % rowWidth != 0) {
            int missing = rowWidth - children.size() % rowWidth;
            for (int i = 0; i < missing; i++) {
                children.addElement(newSpacer(0, 0));
            }
        }
    }

    /**
     * Collect one row's children and add a row node to the result.
     */
    private static void collectRow(Object[] node, Vector result, Vector children, int rowIndex) {
        Vector row = new Vector();
        // Row r takes children r*columns up to r*columns+columns-1, and inherits the grid's style
        // and alignment.
        int start = rowIndex * getColumns(node);
        int columns = getColumns(node);
        for (int i = 0; i < columns; i++) {
            row.addElement(children.elementAt(start + i));
        }
        result.addElement(newContainer(1, getStyle(node), row, -1, null, getAlign(node)));
    }

    /**
     * Return true if any child has content or there are no children.
     */
    private static boolean hasVisibleChild(Object[] node) {
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            if (hasContent(childAt(node, i))) {
                return true;
            }
        }
        // An empty container still counts as having content, so it can take focus; focusNextInTree
        // then gives it index -2.
        if (childCount(node) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Move focus to the first (or last) child that accepts it.
     */
    private static boolean focusNextInTree(Object[] node, boolean forward, boolean skipDisabled) {
        int focused;
        // A container that already has a focused child passes the move to that child, so focus
        // stays where it is.
        if ((focused = getIndex(node)) >= 0) {
            return moveFocus(childAt(node, focused), forward, skipDisabled);
        }
        // Grid up/down movement carries the column across: the next row tries the remembered
        // column first, and the flag is used only once.
        if (pendingFocus) {
            pendingFocus = false;
            Object[] child;
            if (hasContent(child = childAt(node, focusIndex))) {
                return focusChildAt(node, child, focusIndex, forward, skipDisabled);
            }
        }
        if (forward) {
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                // Only the first child with content, skipping triggers, is tried; if it refuses,
                // the search ends with false and the later children are not tried.
                if (hasContent(child = childAt(node, i)) && typeOf(child) != 17) {
                    return focusChildAt(node, child, i, forward, skipDisabled);
                }
            }
        } else {
            // The backward search starts from the last child, so focus entered from below lands on
            // the bottom widget.
            for (int i = childCount(node) - 1; i >= 0; i--) {
                Object[] child;
                if (hasContent(child = childAt(node, i)) && typeOf(child) != 17) {
                    return focusChildAt(node, child, i, forward, skipDisabled);
                }
            }
        }
        // An empty container takes focus itself and reports success.
        if (childCount(node) == 0) {
            setIndex(node, -2);
            return true;
        }
        return false;
    }

    /**
     * If child accepts focus, detach old child and set new focus index.
     */
    private static boolean focusChildAt(Object[] node, Object[] child, int newIndex, boolean forward, boolean skipDisabled) {
        // The new child is focused first, and the old one is detached only if that works, so a
        // refusal leaves the current focus unchanged.
        if (moveFocus(child, forward, skipDisabled)) {
            int focused;
            // Focusing the index that is already focused skips the detach.
            if ((focused = getIndex(node)) >= 0 && focused != newIndex) {
                detach(childAt(node, focused));
            }
            setIndex(node, newIndex);
            // Containers whose style has a focus look are repainted to show the change.
            if (Main0.hasFocusLook(getStyle(node))) {
                repaint(node);
            }
            return true;
        }
        return false;
    }

    /**
     * Set the focused child, detaching the previous focus.
     */
    private static void setFocusedChild(Object[] node, Object[] child) {
        // A null child lets the container pick its own first focusable child through moveFocus.
        int previous = getIndex(node);
        int next;
        if (child != null) {
            next = indexOfChild(node, child);
        } else {
            moveFocus(node, true, false);
            next = getIndex(node);
        }
        // Nothing changes when the focus already sits on that child.
        if (previous == next) {
            return;
        }
        if (previous >= 0) {
            detach(childAt(node, previous));
        }
        setIndex(node, next);
        // Only a container that was unfocused (-1) tells its parent; one with -2 or a child index
        // is already on the focused path.
        if (previous == -1) {
            if (Main0.hasFocusLook(getStyle(node))) {
                repaint(node);
            }
            attachTo(getParent(node), node);
        }
    }

    /**
     * Navigate focus in keypad-style direction.
     */
    private static boolean focusDirection(Object[] node, int keyCode, int action) {
        int focused;
        // The focused child gets the key first, so nested containers and caret movement in text
        // fields take precedence over moving between siblings.
        if ((focused = getIndex(node)) >= 0 && handleKey(childAt(node, focused), keyCode, action)) {
            return true;
        }
        // With no focused child (-1) or an empty focused container (-2) there is nothing to move
        // from.
        if (focused != -2 && focused != -1) {
            // Columns (type 0) respond only to up and down and rows (type 1) only to left and
            // right; a grid responds to both and moves between its rows.
            boolean vertical = typeOf(node) != 1;
            boolean horizontal = typeOf(node) != 0;
            int target = -1;
            // Searches backward from the focused child for the nearest sibling with content.
            if (vertical && action == Canvas.UP || horizontal && action == Canvas.LEFT) {
                for (int i = focused - 1; i >= 0; i--) {
                    if (hasContent(childAt(node, i))) {
                        target = i;
                        break;
                    }
                }
            } else if (vertical && action == Canvas.DOWN || horizontal && action == Canvas.RIGHT) {
                int count = childCount(node);
                for (int i = focused + 1; i < count; i++) {
                    if (hasContent(childAt(node, i))) {
                        target = i;
                        break;
                    }
                }
            }
            if (target != -1) {
                // Canvas.UP is 1 and Canvas.DOWN is 6; moving between grid rows records the column
                // the old row had focused, so the target row focuses the same column.
                if (typeOf(node) == 26 && (action == 1 || action == 6)) {
                    pendingFocus = true;
                    focusIndex = getIndex(childAt(node, focused));
                }
                // Down or right focuses the target's first child and up or left its last; the old
                // child is detached only after the target accepts focus.
                if (moveFocus(childAt(node, target), vertical && action == Canvas.DOWN || horizontal && action == Canvas.RIGHT, true)) {
                    setIndex(node, target);
                    detach(childAt(node, focused));
                }
                // Once a target exists the key counts as used, even if the target refused focus.
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Dispatch a pointer event to the child at the click location.
     */
    private static boolean pointerOnChildren(Object[] node, int clickX, int clickY) {
        int i = 0;
        int count = childCount(node);
        while (i < count) {
            Object[] child = childAt(node, i);
            int left = getX(child);
            int top = getY(child);
            int width = getWidth(child);
            int height = getHeight(child);
            // Children that do not contain the point are skipped.
            if (clickX < left || clickX >= left + width || clickY < top || clickY >= top + height) {
                i++;
                continue;
            }
            // The first child containing the point gets the tap only if it has content; otherwise
            // the loop stops and the container handles the tap itself.
            if (hasContent(child)) {
                return handlePointer(child, clickX, clickY);
            }
            break;
        }

        // Fallback: the container takes focus and tells its parent, but still reports the tap as
        // unused.
        if (hasContent(node) && moveFocus(node, true, false)) {
            attachTo(getParent(node), node);
        }

        return false;
    }

    /**
     * Route a drag to the child under the point.
     */
    private static boolean dragChildren(Object[] node, int clickX, int clickY) {
        int count = childCount(node);

        for (int i = 0; i < count; i++) {
            Object[] child = childAt(node, i);
            int left = getX(child);
            int top = getY(child);
            int width = getWidth(child);
            int height = getHeight(child);
            // Only the first child containing the point receives the drag; a point that hits no
            // child lets the drag scroll.
            if (clickX >= left && clickX < left + width && clickY >= top && clickY < top + height) {
                return handleDrag(child, clickX, clickY);
            }
        }

        return true;
    }

    /**
     * Run the nearest-widget scan over all children.
     */
    private static boolean pickNearestChild(Object[] node, int clickX, int clickY) {
        int count = childCount(node);

        for (int i = 0; i < count; i++) {
            // The scan stops as soon as a nested viewport reports a hit.
            if (pickNearest(childAt(node, i), clickX, clickY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scroll a container rectangle into view, using the whole container when it
     * fits in the enclosing scroll pane.
     */
    private static boolean scrollContainerIntoView(Object[] node, int x, int y, int w, int h, boolean strict) {
        boolean foundHost = false;
        // Only the outermost call searches the ancestors; foundHost marks that this call set
        // scrollHost and must clear it.
        if (scrollHost == null) {
            Object[] ancestor;
            for (Object[] current = node; (ancestor = getParent(current)) != null; current = ancestor) {
                if (typeOf(ancestor) == 16) {
                    scrollHost = ancestor;
                    foundHost = true;
                    break;
                }
            }
        }
        Object[] parent;
        int left;
        int top;
        int width;
        int height;
        // A container that fits inside the scroll host asks for its whole bounds to be shown
        // instead of the given rectangle; a larger one asks only for the rectangle. E.g. in a
        // 240x300 host a 200x100 column shows all of itself.
        if (getWidth(node) <= getWidth(scrollHost) && getHeight(node) <= getHeight(scrollHost)) {
            parent = getParent(node);
            left = getX(node);
            top = getY(node);
            width = getWidth(node);
            height = getHeight(node);
        } else {
            parent = getParent(node);
            left = x;
            top = y;
            width = w;
            height = h;
        }
        boolean result = scrollIntoView(parent, left, top, width, height, strict);
        if (foundHost) {
            scrollHost = null;
        }
        return result;
    }

    /**
     * Drop the focus of a container and its focused child.
     */
    private static void clearSelection(Object[] node) {
        int focused;
        // An unfocused container is left alone; otherwise its focused child, if there is one (not
        // -2), is detached before the index becomes -1.
        if ((focused = getIndex(node)) != -1) {
            if (focused >= 0) {
                detach(childAt(node, focused));
            }
            setIndex(node, -1);
            if (Main0.hasFocusLook(getStyle(node))) {
                repaint(node);
            }
        }
    }

    /**
     * Lay out a column: fixed children first, then stretching ones share the rest.
     */
    private static void layoutColumn(Object[] node, int x, int y, int width, int height) {
        // Lays out in three passes. Children are first sized at (0,0), fixed ones before
        // stretching ones and weight 2 before 1 before 0, and are then moved into place in child
        // order. The column's own size comes from its children, not from the width and height
        // offered.
        setX(node, x);
        setY(node, y);
        // Inset entries are left, top, right and bottom, as the arithmetic below uses them.
        int[] inset = Main0.insets[getStyle(node)];
        int innerWidth = width - inset[0] - inset[2];
        int remaining = height - inset[1] - inset[3];
        int maxWidth = 0;
        // First pass: children that do not stretch, each offered the full inner width and whatever
        // height is still free.
        for (int weight = 2; weight >= 0; weight--) {
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                if (layoutWeight(child = childAt(node, i)) == weight && !stretches(child, true)) {
                    setBounds(child, 0, 0, innerWidth, remaining);
                    // The free height never goes below zero; a later child may then be offered 0
                    // and still be taller.
                    remaining = Math.max(0, remaining - getHeight(child));
                    if (maxWidth < getWidth(child)) {
                        maxWidth = getWidth(child);
                    }
                }
            }
        }
        for (int weight = 2; weight >= 0; weight--) {
            // Second pass: stretching children of each weight share the free height. Dividing by a
            // count that drops after each child passes on the remainder, e.g. 100 px among 3 gives
            // 100/3 = 33, then 67/2 = 33, then 34/1 = 34.
            int stretching = countStretchable(node, weight, true);
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                if (layoutWeight(child = childAt(node, i)) == weight && stretches(child, true)) {
                    setBounds(child, 0, 0, innerWidth, remaining / stretching--);
                    remaining = Math.max(0, remaining - getHeight(child));
                    if (maxWidth < getWidth(child)) {
                        maxWidth = getWidth(child);
                    }
                }
            }
        }
        // Final pass: children are stacked top to bottom in child order. They were sized at (0,0),
        // so translating by the target position places them. Align 0, 1 and 2 shift a child by
        // none, half or all of the spare width, e.g. a child 60 wide in a 100-wide column with
        // align 1 moves 20.
        int childX = x + inset[0];
        int childY = y + inset[1];
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            Object[] child;
            translate(child = childAt(node, i), childX + getAlign(node) * (maxWidth - getWidth(child)) / 2, childY);
            childY += getHeight(child);
        }
        int bottom = childY + inset[3];
        // The width is the widest child plus the side insets; the height is where the stack ends.
        setWidth(node, maxWidth + inset[0] + inset[2]);
        setHeight(node, bottom - getY(node));
    }

    /**
     * Lay out a row: fixed children first, then stretching ones share the rest.
     */
    private static void layoutRow(Object[] node, int x, int y, int width, int height) {
        // Same scheme as layoutColumn with the axes swapped: widths are shared along the row and
        // the align slot places children vertically.
        setX(node, x);
        setY(node, y);
        int[] inset = Main0.insets[getStyle(node)];
        int remaining = width - inset[0] - inset[2];
        int innerHeight = height - inset[1] - inset[3];
        int maxHeight = 0;
        for (int weight = 2; weight >= 0; weight--) {
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                if (layoutWeight(child = childAt(node, i)) == weight && !stretches(child, false)) {
                    setBounds(child, 0, 0, remaining, innerHeight);
                    remaining = Math.max(0, remaining - getWidth(child));
                    if (maxHeight < getHeight(child)) {
                        maxHeight = getHeight(child);
                    }
                }
            }
        }
        for (int weight = 2; weight >= 0; weight--) {
            int stretching = countStretchable(node, weight, false);
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                if (layoutWeight(child = childAt(node, i)) == weight && stretches(child, false)) {
                    // Stretching children share the free width with the same falling divisor as in
                    // layoutColumn.
                    setBounds(child, 0, 0, remaining / stretching--, innerHeight);
                    remaining = Math.max(0, remaining - getWidth(child));
                    if (maxHeight < getHeight(child)) {
                        maxHeight = getHeight(child);
                    }
                }
            }
        }
        int childX = x + inset[0];
        int childY = y + inset[1];
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            Object[] child;
            // Children are placed left to right, each shifted down by align * (maxHeight - height)
            // / 2.
            translate(child = childAt(node, i), childX, childY + getAlign(node) * (maxHeight - getHeight(child)) / 2);
            childX += getWidth(child);
        }
        // The width is where the row ends plus the right inset; the height is the tallest child
        // plus the vertical insets.
        setWidth(node, childX + inset[2] - getX(node));
        setHeight(node, maxHeight + inset[1] + inset[3]);
    }

    /**
     * Resize a column, sharing the height change among stretching children.
     */
    private static void resizeColumn(Object[] node, int width, int height) {
        // extra is the change in height still to hand out. Each child subtracts what it took, so a
        // child that ignores resize passes the whole change on to later children.
        int[] inset = Main0.insets[getStyle(node)];
        int extra = height - getHeight(node);
        int innerWidth = width - inset[0] - inset[2];
        int maxWidth = 0;
        for (int weight = 2; weight >= 0; weight--) {
            int stretching = countStretchable(node, weight, true);
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                if (layoutWeight(child = childAt(node, i)) == weight) {
                    int oldHeight = getHeight(child);
                    if (!stretches(child, true)) {
                        // A child that does not stretch is offered all of the remaining change; a
                        // stretching one gets an equal share through the falling divisor.
                        resize(child, innerWidth, getHeight(child) + extra);
                    } else {
                        resize(child, innerWidth, oldHeight + extra / stretching--);
                    }
                    // What the child actually absorbed is subtracted, e.g. with extra 30 a text
                    // field, which ignores resize, absorbs 0 and leaves all 30.
                    extra -= getHeight(child) - oldHeight;
                    if (maxWidth < getWidth(child)) {
                        maxWidth = getWidth(child);
                    }
                }
            }
        }
        int childX = getX(node) + inset[0];
        int childY = getY(node) + inset[1];
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            Object[] child;
            // translate takes offsets, so each child moves by the difference between its target
            // and its current position.
            translate(child = childAt(node, i), childX + getAlign(node) * (maxWidth - getWidth(child)) / 2 - getX(child), childY - getY(child));
            childY += getHeight(child);
        }
        int bottom = childY + inset[3];
        setWidth(node, maxWidth + inset[0] + inset[2]);
        setHeight(node, bottom - getY(node));
    }

    /**
     * Resize a row, sharing the width change among stretching children.
     */
    private static void resizeRow(Object[] node, int width, int height) {
        // Row version of resizeColumn: the change in width is shared out and heights are aligned.
        int[] inset = Main0.insets[getStyle(node)];
        int extra = width - getWidth(node);
        int innerHeight = height - inset[1] - inset[3];
        int maxHeight = 0;
        for (int weight = 2; weight >= 0; weight--) {
            int stretching = countStretchable(node, weight, false);
            int count = childCount(node);
            for (int i = 0; i < count; i++) {
                Object[] child;
                if (layoutWeight(child = childAt(node, i)) == weight) {
                    int oldWidth = getWidth(child);
                    if (!stretches(child, false)) {
                        resize(child, getWidth(child) + extra, innerHeight);
                    } else {
                        resize(child, oldWidth + extra / stretching--, innerHeight);
                    }
                    // The part of the change this child did not take stays for the children after
                    // it.
                    extra -= getWidth(child) - oldWidth;
                    if (maxHeight < getHeight(child)) {
                        maxHeight = getHeight(child);
                    }
                }
            }
        }
        int childX = getX(node) + inset[0];
        int childY = getY(node) + inset[1];
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            Object[] child;
            // Children move by the difference between target and current positions, left to right.
            translate(child = childAt(node, i), childX - getX(child), childY + getAlign(node) * (maxHeight - getHeight(child)) / 2 - getY(child));
            childX += getWidth(child);
        }
        setWidth(node, childX + inset[2] - getX(node));
        setHeight(node, maxHeight + inset[1] + inset[3]);
    }

    /**
     * Move a container and all its children by the given offset.
     */
    private static void offsetChildren(Object[] node, int dx, int dy) {
        // The container moves itself as well as every child.
        setX(node, getX(node) + dx);
        setY(node, getY(node) + dy);
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            translate(childAt(node, i), dx, dy);
        }
    }

    /**
     * Count children of the given weight that stretch along the axis.
     */
    private static int countStretchable(Object[] node, int weight, boolean vertical) {
        int stretching = 0;
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            Object[] child;
            // Uses the same test as the sharing loops, so the divisor there counts down to exactly
            // 1 on the last stretching child.
            if (layoutWeight(child = childAt(node, i)) == weight && stretches(child, vertical)) {
                stretching++;
            }
        }
        return stretching;
    }

    /**
     * Paint a container's box and then its children.
     */
    private static void paintContainer(Object[] widget) {
        if (!Main0.isVisible(widget)) {
            return;
        }
        // Any index other than -1, including -2 for an empty focused container, draws the box in
        // its focused look.
        boolean focused = getIndex(widget) != -1;
        Main0.paintBox(getStyle(widget), focused, getX(widget), getY(widget), getWidth(widget), getHeight(widget));
        int count = childCount(widget);
        // Children are painted after the box, in order, so a later child draws over an earlier
        // one.
        for (int i = 0; i < count; i++) {
            paint(childAt(widget, i));
        }
    }

    /**
     * Return true if a weighted child stretches along the given axis.
     */
    private static boolean anyChildStretches(Object[] node, boolean vertical) {
        int count = childCount(node);

        for (int i = 0; i < count; i++) {
            // Weight-0 children do not make their container stretch.
            if (layoutWeight(childAt(node, i)) > 0 && stretches(childAt(node, i), vertical)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Move a widget to a new position among its siblings, keeping the parent's focus.
     */
    static void moveToIndex(Object[] node, int index) {
        Object[] parent;
        // Moving a child changes the indices, so the focused child is remembered as a node and its
        // index is looked up again afterwards.
        Vector siblings = getChildren(parent = getParent(node));
        int focused = getIndex(parent);
        Object[] focusedChild = null;
        if (focused >= 0) {
            focusedChild = (Object[]) siblings.elementAt(focused);
        }
        // The index applies after removal, so it counts positions among the other siblings, e.g.
        // moving a to 2 in [a,b,c] gives [b,c,a].
        siblings.removeElement(node);
        siblings.insertElementAt(node, index);
        if (focused >= 0) {
            setIndex(parent, siblings.indexOf(focusedChild));
        }
    }

    static Object[] childAt(Object[] node, int index) {
        return (Object[]) getChildren(node).elementAt(index);
    }

    private static int indexOfChild(Object[] node, Object[] child) {
        return getChildren(node).indexOf(child);
    }

    static int childCount(Object[] node) {
        return getChildren(node).size();
    }

    // ---------- container slots ----------
    private static int getColumns(Object[] node) {
        // Int slot 7 means columns here; other kinds use the same slot for text alignment, speed,
        // active index or minimum height, so an accessor must match the node's type.
        return Main0.intData(node)[7];
    }

    private static void setColumns(Object[] node, int value) {
        Main0.intData(node)[7] = value;
    }

    private static int getAlign(Object[] node) {
        return Main0.intData(node)[8];
    }

    private static void setAlign(Object[] node, int value) {
        Main0.intData(node)[8] = value;
    }

    private static Vector getChildren(Object[] node) {
        // Ref slot 1 holds children for containers, layers and stages; other kinds use it for an
        // action or an inner widget.
        return (Vector) Main0.refData(node)[1];
    }

    private static void setChildrenRaw(Object[] node, Vector value) {
        Main0.refData(node)[1] = value;
    }

    static Object[] newInputField(int type, int style, int align, String defaultText, int maxLength, String action,
            String focusAction, int minWidth, int maxWidth, String caption, String mask, String tooltip) {
        // Int slots 7 to 10 hold text alignment, maximum length and minimum and maximum width. Ref
        // slots 1 and 3 to 8 hold action, focus action, wrapped lines, wrapped text, default text,
        // mask and tooltip. A null default text becomes empty, so later length checks can read it.
        Object[] node = Main0.allocWidget(11, 9);
        setType(node, type);
        setStyle(node, style);
        setTextAlign(node, align);
        setIndex(node, -1);
        setDefaultText(node, defaultText == null ? "" : defaultText);
        setMaxLength(node, maxLength);
        setAction(node, action);
        setFocusAction(node, focusAction);
        setCaption(node, caption);
        setMinWidth(node, minWidth);
        setMaxWidth(node, maxWidth);
        setLines(node, new Vector());
        setMask(node, mask);
        setTooltip(node, tooltip);
        return node;
    }

    /**
     * Focus a text field, scrolling it into view first when asked.
     */
    private static boolean focusField(Object[] input, boolean checkVisible) {
        // With checkVisible the field must first scroll fully into view, or focus is refused.
        if (checkVisible && !scrollIntoView(input)) {
            return false;
        }
        setIndex(input, 0);
        // Only types 11 to 13 enter edit mode; the others are just shown as focused.
        if (isEditableType(input)) {
            beginEdit(input);
        }
        repaint(input);
        // The focus action runs after the repaint request.
        notifyChanged(input);
        return true;
    }

    private static void notifyChanged(Object[] widget) {
        // Focus actions are skipped while layoutLocked is set.
        if (!layoutLocked) {
            Main0.runAction(getFocusAction(widget));
        }
    }

    /**
     * Unfocus a text field and leave edit mode if it was being edited.
     */
    private static void unfocusField(Object[] node) {
        setIndex(node, -1);
        repaint(node);
        if (isEditableType(node)) {
            // Only the field being edited leaves edit mode and gets its soft key label back.
            if (focusedWidget == node) {
                focusedWidget = null;
                restoreSoftLabel();
            }
            Main0.removeWidget(node);
        }
    }

    private static String getValueText(Object[] widget) {
        return getText(widget);
    }

    private static void setValidated(Object[] widget, String text) {
        // An unchanged value does nothing, not even a relayout.
        if (text.equals(getText(widget))) {
            return;
        }
        // The labelled block lets the type 9 path store its text and jump past the shared setText
        // below; both paths reach requestRelayout.
        store:
        {
            Object[] target;
            String value;
            switch (typeOf(widget)) {
                // Type 9 keeps only text that Integer.parseInt accepts, so "-12" is kept while
                // "12a" clears the field to empty.
                case 9:
                    try {
                        Integer.parseInt(text);
                        setText(widget, text);
                        break store;
                    } catch (NumberFormatException e) {
                        target = widget;
                        value = "";
                        break;
                    }
                default:
                    target = widget;
                    value = text;
                    break;
            }
            setText(target, value);
        }
        requestRelayout(widget);
    }

    /**
     * Apply the input mask to the display text; 'a' marks a text position.
     */
    private static String formatMasked(Object[] widget) {
        // Each 'a' in the mask takes the next display character and other mask characters are
        // copied as they are; extra 'a's and extra display characters are dropped. E.g. mask
        // "(aaa) aaa" with display "12345" gives "(123) 45".
        String mask = getMask(widget);
        String display = formatDisplay(widget);
        // A field with no text skips the mask, so its default text shows unchanged.
        if (mask != null && getText(widget).length() != 0) {
            StringBuffer buffer = new StringBuffer(mask.length());
            int length = mask.length();
            int next = 0;
            for (int i = 0; i < length; i++) {
                if (mask.charAt(i) == 'a') {
                    if (next < display.length()) {
                        buffer.append(display.charAt(next++));
                    }
                } else {
                    buffer.append(mask.charAt(i));
                }
            }
            return buffer.toString();
        }
        return display;
    }

    /**
     * Get the text to show for a field, hiding secret values.
     */
    private static String formatDisplay(Object[] widget) {
        String text = getText(widget);
        switch (typeOf(widget)) {
            case 2:
                // Type 2 always shows its default text, whatever text it holds.
                return getDefaultText(widget);
            case 3:
            case 4:
            case 5:
            case 8:
                if (text.length() == 0) {
                    if (getDefaultText(widget).length() == 0) {
                        // With both text and default empty, the display is one space.
                        return " ";
                    }
                    return getDefaultText(widget);
                }
                return text;
            case 6:
                if (text.length() == 0) {
                    return getDefaultText(widget);
                }
                // Types 6 and 9 show five asterisks whatever the length.
                return "*****";
            case 7:
                // Type 7 keeps digits, '#' and '+', plus characters from the default text, each
                // usable once.
                return filterChars(widget, "0123456789#+", getDefaultText(widget));
            case 9:
                if (text.length() == 0) {
                    return getDefaultText(widget);
                }
                return "*****";
            case 11:
            case 12:
            case 13:
                return text;
            case 14:
                return text;
            default:
                return text;
        }
    }

    /**
     * Keep legal characters, plus each spare character at most once.
     */
    private static String filterChars(Object[] widget, String legal, String spare) {
        String text = getText(widget);
        StringBuffer buffer = new StringBuffer(text.length());
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (legal.indexOf(ch) != -1) {
                buffer.append(ch);
            } else {
                int at;
                // A spare character is removed once used, so it passes as often as it occurs in
                // spare. E.g. legal digits with spare "-" turn "12-34-5" into "12-345".
                if ((at = spare.indexOf(ch)) != -1) {
                    buffer.append(ch);
                    spare = new StringBuffer(spare).deleteCharAt(at).toString();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Handle a keypress in edit mode. Returns true if consumed.
     */
    private static boolean handleEdit(Object[] widget, int keyCode, int action) {
        int type = typeOf(widget);
        if (isEditableType(widget)) {
            // Negative codes are device keys. Right and left move the caret between 0 and the text
            // length, and at either end the key is left unused so the container can move focus.
            if (action == Canvas.RIGHT && keyCode < 0) {
                if (caretPos == getText(widget).length()) {
                    return false;
                }
                caretPos++;
                return true;
            }
            if (action == Canvas.LEFT && keyCode < 0) {
                if (caretPos > 0) {
                    caretPos--;
                    return true;
                }
                return false;
            }
            // Codes above 31 and -8, which insertChar treats as delete, edit the text.
            if (keyCode > 31 || keyCode == -8) {
                return insertChar(widget, keyCode);
            }
            // FIRE while editing runs the action.
            if (action == Canvas.FIRE) {
                Main0.runAction(getAction(widget));
                return true;
            }
        } else if (action == Canvas.FIRE) {
            if (type != 14 && type != 15) {
                Main0.showPopup(Main0.makePopup(widget, type, Main0.rootWidget, getDefaultText(widget), getMaxLength(widget)));
                return true;
            }
            Main0.runAction(getAction(widget));
        }
        return false;
    }

    /**
     * Enter text edit mode for the widget, placing the caret at the end.
     */
    private static void beginEdit(Object[] widget) {
        focusedWidget = widget;
        // Type 11 starts in lowercase mode 2 after a word character and in mode 0 otherwise, type
        // 13 starts in numeric mode 4, and type 12 keeps the current mode.
        if (typeOf(widget) == 11) {
            inputMode = endsInWordChar(widget) ? 2 : 0;
        } else if (typeOf(widget) == 13) {
            inputMode = 4;
        }
        // Clears the repeat state, so the first key is not treated as a repeat of a key pressed in
        // another field.
        lastKeyTime = 0L;
        lastKey = 0;
        cycleIndex = 0;
        caretPos = getText(widget).length();
        // Restoring first clears savedText, so showClearLabel saves the current label instead of
        // keeping one from another field.
        restoreSoftLabel();
        if (getText(widget).length() > 0) {
            showClearLabel();
        }
        Main0.markDirty(widget);
    }

    /**
     * Insert, cycle or delete (key -8) a character at the caret; key 35 switches the input mode.
     */
    private static boolean insertChar(Object[] widget, int key) {
        // Other codes of 0 or less are ignored.
        if (key <= 0 && key != -8) {
            return false;
        }
        // While a key is held (until keyReleased) repeats are swallowed but reported as used.
        if (busy) {
            return true;
        }
        // Cancels the pending timer so that its commit cannot act on this edit.
        clearTimer();
        synchronized (Main0.lock) {
            // The elapsed time is taken before lastKeyTime is updated.
            long elapsed = System.currentTimeMillis() - lastKeyTime;
            busy = true;
            boolean replace = false;
            int ch = (char) key;
            if (key == -8) {
                // Delete on empty text is reported as unused.
                if (getText(widget).length() == 0) {
                    return false;
                }
                replace = true;
            } else if (key > 0 && isCaseCycling() && System.currentTimeMillis() - lastKeyTime <= 690L && key == lastKey) {
                replace = true;
                ch = mapKeyChar(key);
            } else {
                // '#' outside numeric mode switches case: modes 0 and 1 go to 2, and mode 2 goes
                // to 1 after a word character or to 0 otherwise. A timer still starts, and onTick
                // turns a '#' held past the delay into numeric mode.
                if (key == Canvas.KEY_POUND && inputMode != 4) {
                    inputMode = inputMode != 0 && inputMode != 1 ? (endsInWordChar(widget) ? 1 : 0) : 2;
                    lastKeyTime = System.currentTimeMillis();
                    lastKey = key;
                    (timerThread = new Thread(ScriptError.forScript(widget))).start();
                    return true;
                }
                // Only new characters are checked against the maximum length; cycling and delete
                // are not.
                if (getText(widget).length() >= getMaxLength(widget)) {
                    return false;
                }
                if (inputMode != 4) {
                    // In mode 0 a new key after an earlier one switches to lowercase, so only the
                    // first letter is a capital.
                    if (inputMode == 0 && lastKey != 0) {
                        inputMode = 2;
                    }
                    // -1 makes mapKeyChar start at the key's first character.
                    cycleIndex = -1;
                    ch = mapKeyChar(key);
                }
            }

            // Worked out before any removal, while the caret and length still describe the old
            // text.
            boolean deleteBack = key == -8 && caretPos > 0 && getText(widget).length() > 0;

            // Both cycling and delete first remove the character before the caret.
            if (replace) {
                deleteCharBeforeCaret(widget);
            }

            // Only delete moves the caret back; cycling re-inserts at the spot just cleared.
            if (deleteBack && caretPos > 0) {
                caretPos--;
            }

            if (key > 0) {
                String text = getText(widget);
                if (replace) {
                    // E.g. "ab" with caret 2, cycling 'b' to 'c': the delete leaves "a", then 'c'
                    // goes in at caretPos - 1 = 1, giving "ac", and the caret stays at 2.
                    text = text.substring(0, caretPos - 1) + (char) ch + text.substring(caretPos - 1);
                } else {
                    text = text.substring(0, caretPos) + (char) ch + text.substring(caretPos);
                }
                setText(widget, text);
                // The caret advances in numeric mode, for a different key or after the 690 ms
                // window; a repeat inside the window replaces in place.
                if (inputMode == 4 || key != lastKey || elapsed > 690L) {
                    caretPos++;
                }
            } else if (replace) {
                // After a delete, lowercase with empty text returns to mode 0, and mode 0 goes to
                // lowercase when the text now ends in a word character.
                if (inputMode == 2 && getText(widget).length() == 0) {
                    inputMode = 0;
                } else if (inputMode == 0 && endsInWordChar(widget)) {
                    inputMode = 2;
                }
            }

            // Wraps the text again and relays out the tree only if the field's height changed.
            relayout(widget);
            // A delete clears the repeat state so the next key starts fresh, and an emptied field
            // gets its original soft key label back.
            if (replace && key <= 0) {
                lastKey = 0;
                lastKeyTime = 0L;
                if (getText(widget).length() == 0) {
                    restoreSoftLabel();
                }
            } else {
                lastKeyTime = System.currentTimeMillis();
                lastKey = key;
                // The first character typed into an empty field shows the clear label.
                if (getText(widget).length() == 1 && !replace) {
                    showClearLabel();
                }
            }

            (timerThread = new Thread(ScriptError.forScript(widget))).start();
            // The thread started above is now the only one onTick lets act; the key is reported as
            // used.
            return true;
        }
    }

    /**
     * Re-layout a text field and request a relayout if its height changed.
     */
    private static void relayout(Object[] newItem) {
        // Updates stay locked while the field is measured; only a change in height needs the
        // enclosing layout redone and flushed.
        Main0.lockUpdate();
        int oldHeight = getHeight(newItem);
        layoutText(newItem, getX(newItem), getY(newItem), getWidth(newItem), getHeight(newItem));
        if (oldHeight != getHeight(newItem)) {
            requestRelayout(newItem);
            Main0.flushUpdates();
        }
        Main0.unlockUpdate();
    }

    /**
     * Delete the character before the caret.
     */
    private static void deleteCharBeforeCaret(Object[] newItem) {
        if (getText(newItem).length() > 0) {
            // With the caret at 0 there is nothing before it to delete.
            if (caretPos <= 0) {
                return;
            }
            String text = getText(newItem);
            setText(newItem, text.substring(0, caretPos - 1) + text.substring(caretPos));
        }
    }

    /**
     * Replace the second soft key label with the clear label, remembering the old one.
     */
    private static void showClearLabel() {
        // The midc-clearkey property turns off soft label swapping entirely.
        if (Main.properties.containsKey("midc-clearkey")) {
            return;
        }
        // The value of midc-soft2 names another variable: that variable's value is saved and then
        // overwritten with the value of midc-clear.
        if (ScriptError.isLocalVar("midc-soft2") && savedText == null) {
            savedText = ScriptError.readVariable(ScriptError.readVariable("midc-soft2"));
            ScriptError.writeVariable(ScriptError.readVariable("midc-soft2"), ScriptError.readVariable("midc-clear"));
        }
    }

    /**
     * Restore the remembered second soft key label.
     */
    static void restoreSoftLabel() {
        if (Main.properties.containsKey("midc-clearkey")) {
            return;
        }
        // Writes the saved value back into the variable named by midc-soft2 and clears the saved
        // copy.
        if (ScriptError.isLocalVar("midc-soft2") && savedText != null) {
            ScriptError.writeVariable(ScriptError.readVariable("midc-soft2"), savedText);
            savedText = null;
        }
    }

    private static boolean endsInWordChar(Object[] widget) {
        // Empty text never ends in a word character.
        if (getText(widget).length() > 0 && wordBreakChars.indexOf(getText(widget).charAt(getText(widget).length() - 1)) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Cycle through the characters mapped to a key in the key table.
     */
    private static int mapKeyChar(int key) {
        String prefix;
        // Lowercase mode reads the "l" entry and every other mode the "u" entry, e.g. key 50 in
        // mode 2 reads attribute "l50".
        if (inputMode == 2) {
            prefix = "l";
        } else {
            prefix = "u";
        }
        String chars;
        // Entries of two characters or fewer fall back to the raw key code. The index cycles over
        // all but the last character, so a 4-character entry gives indices 0, 1, 2, 0 and so on.
        if ((chars = ScriptDocument.getAttribute(keyTable, new StringBuffer().append(prefix).append(key).toString())) != null && chars.length() > 2) {
            cycleIndex = (cycleIndex + 1) % (chars.length() - 1);
            if (inputMode == 2) {
                // The case comes from the mode, not from the table entry.
                return Character.toLowerCase(chars.charAt(cycleIndex));
            }
            return Character.toUpperCase(chars.charAt(cycleIndex));
        }
        return key;
    }

    /**
     * Return true in the letter modes, where repeated keys cycle characters.
     */
    private static boolean isCaseCycling() {
        // Modes 0 to 2 are letter modes; numeric mode 4 inserts each key as it is.
        if (inputMode != 0 && inputMode != 1 && inputMode != 2) {
            return false;
        }
        return true;
    }

    private static boolean isEditableType(Object[] newItem) {
        // Types 11, 12 and 13 are edited in place; other text types use a popup or an action.
        if (typeOf(newItem) != 11 && typeOf(newItem) != 13 && typeOf(newItem) != 12) {
            return false;
        }
        return true;
    }

    static boolean keyReleased(int keyCode) {
        // Ends the held-key state. Releasing '#' clears lastKey so onTick will not switch modes,
        // and clearTimer stops the pending thread from acting; the key is always reported as
        // unused.
        busy = false;
        if (keyCode == Canvas.KEY_POUND) {
            lastKey = 0;
        }
        clearTimer();
        return false;
    }

    /**
     * Timer thread entry: after the key delay, commit the pending key state.
     */
    static void onTick(Object[] widget) {
        // Waits the same 690 ms window insertChar uses; a thread replaced in the meantime, by a
        // new key or by clearTimer, returns.
        ScriptError.sleep(690L);
        if (timerThread != Thread.currentThread()) {
            return;
        }
        synchronized (Main0.lock) {
            // A '#' still pending was held past the window. In numeric mode the '#' that
            // insertChar inserted is removed again and a letter mode returns; in any other mode
            // numeric mode starts.
            if (lastKey == Canvas.KEY_POUND) {
                if (inputMode == 4) {
                    deleteCharBeforeCaret(widget);
                    caretPos--;
                    relayout(widget);
                    inputMode = endsInWordChar(widget) ? 2 : 0;
                } else {
                    inputMode = 4;
                }
                lastKey = 0;
            } else if (lastKey > 0 && inputMode == 0) {
                inputMode = 2;
            }

            // A key still held past the window replaces the character before the caret with the
            // key code itself, e.g. holding '2' (code 50) leaves the digit '2' instead of a
            // letter.
            if (busy && lastKey > 0 && inputMode != 4 && getText(widget).length() > 0) {
                String text = getText(widget);
                setText(widget, text.substring(0, caretPos - 1) + (char) lastKey + text.substring(caretPos));
                setDefaultTextOrEmpty(widget, getText(widget));
            }
        }
    }

    /**
     * Forget the running timer thread.
     */
    private static void clearTimer() {
        timerThread = null;
    }

    /**
     * Focus a field on tap and open its editor or fire its action.
     */
    private static boolean tapField(Object[] widget) {
        // An unfocused field with content takes focus, with the visibility check, and tells its
        // parent.
        if (hasContent(widget) && getIndex(widget) == -1) {
            moveFocus(widget, true, true);
            attachTo(getParent(widget), widget);
            repaint(widget);
        }
        int type;
        // Fields that are not editable, other than types 14 and 15, then open the popup editor; 14
        // and 15 run their action, and editable fields just keep focus. The tap is always reported
        // as used.
        if ((type = typeOf(widget)) != 14 && type != 15) {
            if (!isEditableType(widget)) {
                Main0.showPopup(Main0.makePopup(widget, type, Main0.rootWidget, getDefaultText(widget), getMaxLength(widget)));
            }
        } else {
            Main0.runAction(getAction(widget));
        }
        return true;
    }

    /**
     * Lay out a text field, re-wrapping only when needed.
     */
    private static void layoutText(Object[] node, int x, int y, int width, int height) {
        setX(node, x);
        setY(node, y);
        // The text from the last wrap, compared below to decide whether wrapping can be skipped.
        String previous = getWrappedText(node);
        String display = formatMasked(node);
        int[] inset = Main0.insets[getStyle(node)];
        // With the width unchanged, an editable field updates in place: the last line's end moves
        // by the change in length, and if that line still fits in the inner width nothing is
        // wrapped again. E.g. typing one character into "hello" moves the end from 5 to 6.
        if (getWidth(node) == width) {
            if (isEditableType(node)) {
                setDefaultTextOrEmpty(node, display);
                // Same length, as when cycling a character, needs no change to the lines.
                if (display.length() == previous.length()) {
                    return;
                }
                Object[] last;
                setLineEnd(last = (Object[]) getLines(node).elementAt(getLines(node).size() - 1), getLineEnd(last) + display.length() - previous.length());
                // An empty last line or one that no longer fits falls through to a full wrap.
                if (getLineStart(last) < getLineEnd(last)
                        && Main0.textWidth(getStyle(node), display.substring(getLineStart(last), getLineEnd(last))) < width - Main0.insets[getStyle(node)][0] - Main0.insets[getStyle(node)][2]) {
                    return;
                }
            } else if (display.equals(previous)) {
                setHeight(node, getLines(node).size() > 0
                        ? getOffsetY((Object[]) getLines(node).lastElement()) + Main0.lineHeight(getStyle(node)) + inset[1] + inset[3] : 0);
                return;
            }
        }

        // Types 14 and 15 with empty display get zero size and no lines; everything else is
        // wrapped.
        if (typeOf(node) != 14 && typeOf(node) != 15 || !"".equals(display)) {
            // The offered width is held between the field's minimum and maximum width.
            if (width > getMaxWidth(node)) {
                width = getMaxWidth(node);
            } else if (width < getMinWidth(node)) {
                width = getMinWidth(node);
            }

            getLines(node).removeAllElements();
            // Text is wrapped inside the insets; wrapText stores the inner size, which the next
            // lines grow by the insets.
            wrapText(node, x + inset[0], y + inset[1], width - inset[0] - inset[2], display);
            setWidth(node, getWidth(node) + inset[0] + inset[2]);
            setHeight(node, getHeight(node) + inset[1] + inset[3]);
            // A measured width below the minimum, as when wrapText narrows a one-line type 15
            // field to its text, is widened and the lines are realigned over the extra space.
            if (getWidth(node) < getMinWidth(node)) {
                alignLines(getLines(node), 0, getWidth(node), getMinWidth(node), getTextAlign(node));
                setWidth(node, getMinWidth(node));
            }
            return;
        }
        getLines(node).removeAllElements();
        setWidth(node, 0);
        setHeight(node, 0);
    }

    /**
     * Break text into lines that fit the width, breaking at spaces where possible.
     */
    private static void wrapText(Object[] node, int startX, int startY, int width, String wrappedText) {
        // Stores the inner width first; line offsets are relative to startX and startY.
        setWidth(node, width);
        Vector lines = new Vector();
        int align = getTextAlign(node);
        int lineWidth = 0;
        int lineHeight = 0;
        int lineStart = 0;
        int wordWidth = 0;
        int wordStart = 0;
        int lineX = startX;
        int lineY = startY;
        int firstLine = 0;
        int style;
        int fontHeight = Main0.lineHeight(style = getStyle(node));
        int spaceWidth = Main0.charWidth(style, ' ');
        // lineHeight stays 0 when the style has no positive line height.
        if (0 < fontHeight) {
            lineHeight = fontHeight;
        }
        int length = wrappedText.length();
        for (int i = 0; i < length; i++) {
            char ch = wrappedText.charAt(i);
            int charWidth = Main0.charWidth(style, ch);
            // A line breaks at a newline or when the next character would overflow. E.g. width 50
            // with 10 px characters in "abc de": 'e' overflows, the break goes back to the word
            // start and the space before it is dropped, giving lines "abc" and "de".
            if (ch == '\n' || lineWidth + charWidth > width) {
                int breakAt;
                int savedWidth = 0;
                int savedWord = 0;
                boolean flush;
                // At a newline the line ends before it and the next word starts after it;
                // wordWidth is set to -charWidth so the new line starts at width 0.
                if (ch == '\n') {
                    breakAt = i;
                    wordStart = i + 1;
                    wordWidth = -charWidth;
                    flush = true;
                } else if (lineStart == wordStart && lineX == startX) {
                    breakAt = i;
                    wordStart = i;
                    wordWidth = 0;
                    flush = true;
                } else {
                    // Otherwise the current word moves to the next line; savedWidth and savedWord
                    // let the line width exclude it.
                    breakAt = wordStart;
                    savedWidth = lineWidth;
                    savedWord = wordWidth;
                    flush = false;
                }
                while (true) {
                    if (flush) {
                        // A space right before the break is left off the line: breakAt steps back
                        // and the line width drops by one space width through the non-flush path.
                        if (breakAt > lineStart && wrappedText.charAt(breakAt - 1) == ' ') {
                            breakAt--;
                            savedWidth = lineWidth;
                            savedWord = spaceWidth;
                            flush = false;
                            continue;
                        }
                        if (lineStart < breakAt) {
                            lines.addElement(newTextLine(lineStart, breakAt, lineX - startX, lineY - startY));
                            // The finished line is measured again as a whole string, which the
                            // alignment below then uses.
                            lineWidth = Main0.textWidth(style, wrappedText.substring(lineStart, breakAt));
                        }
                        alignLines(lines, firstLine, lineWidth, width, align);
                        firstLine = lines.size();
                        lineX = startX;
                        lineY += lineHeight;
                        // The new line starts with the carried word plus the current character.
                        lineWidth = wordWidth + charWidth;
                        lineHeight = fontHeight;
                        lineStart = wordStart;
                        break;
                    }
                    // Non-flush path: take off the carried word or the dropped space, then flush.
                    lineWidth = savedWidth - savedWord;
                    flush = true;
                }
            } else {
                int nextWordWidth;
                if (ch == ' ') {
                    wordStart = i + 1;
                    nextWordWidth = 0;
                } else {
                    nextWordWidth = wordWidth + charWidth;
                }
                wordWidth = nextWordWidth;
                lineWidth += charWidth;
            }
        }
        // If the last break used up all the text, no line is added and the final line height is
        // dropped. Empty text still gets one empty line, except in type 14.
        if (lineStart >= wrappedText.length() && (wrappedText.length() != 0 || typeOf(node) == 14)) {
            lineHeight = 0;
        } else {
            int end = wrappedText.length();
            lines.addElement(newTextLine(lineStart, end, lineX - startX, lineY - startY));
            lineWidth = Main0.textWidth(style, wrappedText.substring(lineStart, end));
        }
        // A one-line type 15 field shrinks to its text width instead of being aligned.
        if (typeOf(node) == 15 && lineY == startY) {
            setWidth(node, lineWidth);
        } else {
            alignLines(lines, firstLine, lineWidth, width, align);
        }
        setHeight(node, lineY - startY + lineHeight);
        setLines(node, lines);
        // An empty result stores the default text instead, through setDefaultTextOrEmpty.
        setDefaultTextOrEmpty(node, wrappedText);
    }

    /**
     * Shift lines from startIndex by the alignment share of the free width.
     */
    private static void alignLines(Vector vec, int startIndex, int lineWidth, int totalWidth, int align) {
        if (align == 0) {
            return;
        }
        // The shift is free width * align / 2, e.g. a 60 px line in 100 px moves 20 with align 1
        // and 40 with align 2.
        int shift = (totalWidth - lineWidth) * align / 2;
        int size = vec.size();
        for (int i = startIndex; i < size; i++) {
            Object[] line;
            setOffsetX(line = (Object[]) vec.elementAt(i), getOffsetX(line) + shift);
        }
    }

    /**
     * Paint a text field's lines, and the caret while it is being edited.
     */
    private static void paintTextBlock(Object[] node) {
        if (!Main0.isVisible(node)) {
            return;
        }

        // The field being edited, or any paint while dirty regions are pending, goes through flush
        // and endPaint.
        boolean focused = focusedWidget == node;
        boolean clipped = focused || Main0.dirtyRegions.size() > 0;
        if (clipped) {
            flush(node);
        }

        try {
            if (Main0.canPaint()) {
                // Index 0 means focused and selects the focused look.
                boolean active = getIndex(node) == 0;
                int left = getX(node);
                int top = getY(node);
                int style;
                Main0.paintBox(style = getStyle(node), active, left, top, getWidth(node), getHeight(node));
                int textX = left + Main0.insets[style][0];
                int textY = top + Main0.insets[style][1];
                String text = getWrappedText(node);
                Vector lines = getLines(node);
                int size = lines.size();

                for (int i = 0; i < size; i++) {
                    Object[] line = (Object[]) lines.elementAt(i);
                    // Each line draws its own slice of the wrapped text.
                    String part = text.substring(getLineStart(line), getLineEnd(line));
                    Main0.drawText(style, active, part, getOffsetX(line) + textX, getOffsetY(line) + textY);
                    // The caret goes on the first line when it is at 0, otherwise on the line with
                    // start < caret <= end, so a caret at a break is drawn at the end of the
                    // earlier line.
                    if (focusedWidget == node && (caretPos == 0 && i == 0 || caretPos > getLineStart(line) && caretPos <= getLineEnd(line))) {
                        paintCaret(node, textX, textY, style, line, part);
                    }
                }
            }
        } finally {
            if (clipped) {
                Main0.endPaint();
            }
        }
    }

    /**
     * Draw the blinking caret and the input-mode indicator.
     */
    private static void paintCaret(Object[] node, int paintX, int paintY, int style, Object[] line, String text) {
        Main0.graphics.setColor(Main0.solidColor[style]);
        // Measures the text from the line start to the caret.
        int caretX = getOffsetX(line) + paintX + Main0.textWidth(style, text.substring(0, caretPos - getLineStart(line)));
        // Blinks on for 575 of every 925 ms, and stays hidden within 690 ms of a letter key, while
        // that key may still cycle.
        if (Main0.clockMillis % 925L < 575L && (inputMode == 4 || lastKey == Canvas.KEY_POUND || Main0.clockMillis - lastKeyTime > 690L)) {
            Main0.graphics.fillRect(caretX, getOffsetY(line) + paintY, 2, Main0.lineHeight(style));
        }

        // Modes 0, 1 and 2 have their own labels; any other mode shows "123".
        String modeLabel =
                inputMode == 0 ? "Abc" :
                        inputMode == 1 ? "ABC" :
                                inputMode == 2 ? "abc" : "123";
        Main0.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int labelWidth = Main0.graphics.getFont().stringWidth(modeLabel) + 1;
        int labelX;
        // The label sits 10 px in from the right edge and moves to the left edge when the caret
        // would reach it.
        if ((labelX = getX(node) + getWidth(node) - 10 - labelWidth) <= caretX) {
            labelX = getX(node) + 10;
        }

        // Fills a background box in the style's solid colour, then draws the label over it in the
        // label colour.
        Main0.graphics.fillRect(labelX, getY(node), labelWidth, Main0.graphics.getFont().getBaselinePosition() + 2);
        Main0.graphics.setColor(Main0.labelColor[style]);
        Main0.graphics.drawString(modeLabel, labelX + 1, getY(node) + 1, Graphics.TOP | Graphics.LEFT);
    }

    private static void setDefaultTextOrEmpty(Object[] widget, String text) {
        // Empty text is replaced by the default text before it is stored as the wrapped text.
        if ("".equals(text) && getDefaultText(widget) != "") {
            text = getDefaultText(widget);
        }
        setWrappedText(widget, text);
    }

    // ---------- text field slots ----------
    private static int getTextAlign(Object[] node) {
        return Main0.intData(node)[7];
    }

    private static void setTextAlign(Object[] node, int value) {
        Main0.intData(node)[7] = value;
    }

    /**
     * Int slot 8 is the maximum length here; other kinds use it for alignment, period, frame count
     * or maximum height.
     */
    private static int getMaxLength(Object[] node) {
        return Main0.intData(node)[8];
    }

    private static void setMaxLength(Object[] node, int value) {
        Main0.intData(node)[8] = value;
    }

    // ---------- size limit slots ----------
    private static int getMinWidth(Object[] node) {
        // Int slots 9 and 10 hold the minimum and maximum width for text fields, marquees,
        // viewports and level bars.
        return Main0.intData(node)[9];
    }

    private static void setMinWidth(Object[] node, int value) {
        Main0.intData(node)[9] = value;
    }

    /**
     * Integer.MAX_VALUE means unbounded, which stretches treats as filling the free width.
     */
    private static int getMaxWidth(Object[] node) {
        return Main0.intData(node)[10];
    }

    private static void setMaxWidth(Object[] node, int value) {
        Main0.intData(node)[10] = value;
    }

    // ---------- text slots ----------
    static String getAction(Object[] node) {
        // Ref slot 1 holds the action script for text, image and trigger widgets.
        return (String) Main0.refData(node)[1];
    }

    private static void setAction(Object[] node, String value) {
        Main0.refData(node)[1] = value;
    }

    private static String getText(Object[] node) {
        return (String) Main0.refData(node)[2];
    }

    private static void setText(Object[] node, String value) {
        Main0.refData(node)[2] = value;
    }

    private static String getFocusAction(Object[] node) {
        return (String) Main0.refData(node)[3];
    }

    private static void setFocusAction(Object[] node, String value) {
        Main0.refData(node)[3] = value;
    }

    private static Vector getLines(Object[] node) {
        return (Vector) Main0.refData(node)[4];
    }

    private static void setLines(Object[] node, Vector value) {
        Main0.refData(node)[4] = value;
    }

    /**
     * Text as last wrapped; line start and end indices point into this string.
     */
    private static String getWrappedText(Object[] node) {
        return (String) Main0.refData(node)[5];
    }

    private static void setWrappedText(Object[] node, String value) {
        Main0.refData(node)[5] = value;
    }

    private static String getDefaultText(Object[] node) {
        return (String) Main0.refData(node)[6];
    }

    private static void setDefaultText(Object[] node, String value) {
        Main0.refData(node)[6] = value;
    }

    private static String getMask(Object[] node) {
        return (String) Main0.refData(node)[7];
    }

    private static void setMask(Object[] node, String value) {
        Main0.refData(node)[7] = value;
    }

    static String getTooltip(Object[] node) {
        return (String) Main0.refData(node)[8];
    }

    private static void setTooltip(Object[] node, String value) {
        Main0.refData(node)[8] = value;
    }

    static Object[] newMarquee(int style, int speed, int minWidth, int maxWidth, String text) {
        // Int slot 7 holds speed in pixels per second, as paintMarquee uses it. The period in slot
        // 8 is set when setValue stores text.
        Object[] node = Main0.allocWidget(11, 3);
        setType(node, 25);
        setStyle(node, style);
        setSpeedSlot(node, speed);
        setCaption(node, text);
        setMinWidth(node, minWidth);
        setMaxWidth(node, maxWidth);
        return node;
    }

    /**
     * Lay out a fixed-width item one text line high.
     */
    private static void layoutFixedWidth(Object[] node, int x, int y, int width) {
        setX(node, x);
        setY(node, y);
        // The offered width is held between the minimum and maximum width.
        if (width > getMaxWidth(node)) {
            width = getMaxWidth(node);
        } else if (width < getMinWidth(node)) {
            width = getMinWidth(node);
        }

        setWidth(node, width);
        int style = getStyle(node);
        // One text line high plus the vertical insets.
        setHeight(node, Main0.lineHeight(style) + Main0.insets[style][1] + Main0.insets[style][3]);
    }

    /**
     * Set widget width, limited to its maximum.
     */
    private static void setWidthClamped(Object[] node, int width) {
        // Only the maximum is enforced here.
        if (width > getMaxWidth(node)) {
            width = getMaxWidth(node);
        }
        setWidth(node, width);
    }

    /**
     * Paint the marquee text, scrolling it by elapsed time.
     */
    private static void paintMarquee(Object[] node) {
        // Flushes first; endPaint runs in the finally block even after the early return.
        flush(node);
        try {
            if (!Main0.isVisible(node)) {
                return;
            }

            int period = getPeriodSlot(node);
            // The offset is ms * speed / 1000 mod period. E.g. speed 40, period 170 and clock 5000
            // ms give 200 mod 170 = 30, so the first copy starts 30 px left of x. Negative speed
            // starts from -period instead and moves right.
            int start = (getSpeedSlot(node) < 0 ? -period : getX(node)) - (int) (Main0.clockMillis * getSpeedSlot(node) / 1000L % period);
            int textY = getY(node) + Main0.insets[getStyle(node)][1];
            String text = getText(node);
            int end = getX(node) + getWidth(node) + period;
            // Copies are drawn one period apart until past the right edge plus one period.
            for (; start < end; start += period) {
                Main0.drawText(getStyle(node), false, text, start, textY);
            }
        } finally {
            Main0.endPaint();
        }
    }

    // ---------- marquee slots ----------
    private static int getSpeedSlot(Object[] node) {
        return Main0.intData(node)[7];
    }

    private static void setSpeedSlot(Object[] node, int value) {
        Main0.intData(node)[7] = value;
    }

    private static int getPeriodSlot(Object[] node) {
        return Main0.intData(node)[8];
    }

    private static void setPeriodSlot(Object[] node, int value) {
        Main0.intData(node)[8] = value;
    }

    static Object[] newLayers(Vector children, int active, int type) {
        // Int slot 7 holds the active child index that activeIndex reads.
        Object[] scroller = Main0.allocWidget(8, 2);
        setType(scroller, type);
        setIndex(scroller, -1);
        setActiveIndex(scroller, active);
        setChildren(scroller, children);
        return scroller;
    }

    /**
     * Lay out the active child at screen size and size the others to match.
     */
    private static void layoutStage(Object[] node, int x, int y, int width, int height) {
        // An empty stage is not laid out.
        if (childCount(node) == 0) {
            return;
        }
        int screenW = Main0.screenWidth;
        int screenH = Main0.screenHeight;
        Object[] active = childAt(node, activeIndex(node));
        setX(node, x);
        setY(node, y);
        // The active child keeps its stored position and gets the whole screen size; the stage
        // takes its size, and every other child keeps its position with that same size.
        setBounds(active, getX(active), getY(active), screenW, screenH);
        int w = getWidth(active);
        int h = getHeight(active);
        setWidth(node, w);
        setHeight(node, h);
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            Object[] child;
            int left = getX(child = childAt(node, i));
            int top = getY(child);
            if (active != child) {
                setBounds(child, left, top, w, h);
            }
        }
    }

    /**
     * Lay out the active child and give the others the same bounds.
     */
    private static void layoutLayers(Object[] node, int x, int y, int width, int height) {
        if (childCount(node) == 0) {
            return;
        }
        Object[] active;
        // The active child decides the layer's position and size; the other children are stacked
        // at the same bounds.
        setBounds(active = childAt(node, activeIndex(node)), x, y, width, height);
        int left = getX(active);
        int top = getY(active);
        int w = getWidth(active);
        int h = getHeight(active);
        setX(node, left);
        setY(node, top);
        setWidth(node, w);
        setHeight(node, h);
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            if (active != childAt(node, i)) {
                setBounds(childAt(node, i), left, top, w, h);
            }
        }
    }

    /**
     * Resize the active child and match the other children to it.
     */
    private static void resizeLayers(Object[] node, int width, int height) {
        if (childCount(node) == 0) {
            return;
        }
        Object[] active;
        // The active child is resized first, and the other children then match its actual size.
        resize(active = childAt(node, activeIndex(node)), width, height);
        int w = getWidth(active);
        int h = getHeight(active);
        setWidth(node, w);
        setHeight(node, h);
        int count = childCount(node);
        for (int i = 0; i < count; i++) {
            if (active != childAt(node, i)) {
                resize(childAt(node, i), w, h);
            }
        }
    }

    /**
     * Forward pointer event to the active child, else fire the next label.
     */
    private static boolean pointerFocusedOrNext(Object[] node, int clickX, int clickY) {
        if (handlePointer(childAt(node, activeIndex(node)), clickX, clickY)) {
            return true;
        }
        // If the active child does not use the tap, the first trigger after it runs its action.
        int i = activeIndex(node) + 1;
        int count = childCount(node);
        for (; i < count; i++) {
            Object[] child;
            if (typeOf(child = childAt(node, i)) == 17) {
                Main0.runAction(getAction(child));
                return true;
            }
        }
        return false;
    }

    /**
     * Paint children centred at positions given in thousandths of the screen.
     */
    private static void paintCentered(Object[] node) {
        if (!Main0.isVisible(node)) {
            return;
        }
        // Painted last to first. Each child is centred on (x*screenWidth/1000,
        // y*screenHeight/1000), e.g. x 500 on a 240 px screen with a 40 px child gives left 100,
        // and is moved back afterwards so its stored coordinates stay in thousandths.
        for (int i = childCount(node) - 1; i >= 0; i--) {
            Object[] child;
            int x = getX(child = childAt(node, i));
            int y = getY(child);
            int left = x * Main0.screenWidth / 1000 - getWidth(child) / 2;
            int top = y * Main0.screenHeight / 1000 - getHeight(child) / 2;
            int dx = left - x;
            int dy = top - y;
            translate(child, dx, dy);
            paint(child);
            translate(child, -dx, -dy);
        }
    }

    /**
     * Paint all children, last first.
     */
    private static void paintChildren(Object[] node) {
        if (!Main0.isVisible(node)) {
            return;
        }
        // Index 0 is painted last and so ends on top.
        for (int i = childCount(node) - 1; i >= 0; i--) {
            paint(childAt(node, i));
        }
    }

    // ---------- layer and stage slots ----------
    private static int activeIndex(Object[] node) {
        return Main0.intData(node)[7];
    }

    private static void setActiveIndex(Object[] node, int value) {
        Main0.intData(node)[7] = value;
    }

    static Object[] newViewport(Object[] inner, int minW, int maxW, int minH, int maxH, String drag) {
        // Int slots 7 to 10 hold minimum and maximum height and minimum and maximum width, slots
        // 11 and 12 the shift, and slot 13 the drag flag; ref slot 1 holds the inner widget. Only
        // the string "t" enables dragging.
        Object[] wrapper = Main0.allocWidget(14, 2);
        setType(wrapper, 16);
        setIndex(wrapper, -1);
        setParent(inner, wrapper);
        setInnerWidget(wrapper, inner);
        setMinWidth(wrapper, minW);
        setMaxWidth(wrapper, maxW);
        setMinHeight(wrapper, minH);
        setMaxHeight(wrapper, maxH);
        setDraggable(wrapper, "t".equals(drag));
        return wrapper;
    }

    /**
     * Focus the inner widget directly.
     */
    private static boolean focusInnerChild(Object[] scroller, boolean forward, boolean skipDisabled) {
        // The wrapper counts as focused only if its inner widget accepted focus.
        if (moveFocus(getInnerWidget(scroller), forward, skipDisabled)) {
            setIndex(scroller, 0);
            return true;
        }
        return false;
    }

    /**
     * Unfocus a wrapper and its inner widget.
     */
    private static void detachInner(Object[] wrapper) {
        setIndex(wrapper, -1);
        detach(getInnerWidget(wrapper));
    }

    /**
     * Focus the wrapper and propagate to the parent if there is one.
     */
    private static void focusViewport(Object[] node) {
        setIndex(node, 0);
        // A root viewport has no parent to tell.
        if (getParent(node) != null) {
            attachTo(getParent(node), node);
        }
    }

    /**
     * Dispatch key event to the inner widget, scrolling when it is not consumed.
     */
    private static boolean handleKeyInner(Object[] wrapper, int keyCode, int gameAction) {
        if (handleKey(getInnerWidget(wrapper), keyCode, gameAction)) {
            return true;
        }
        // If the inner widget did not use the key, a direction key scrolls by one step. While
        // content remains in that direction the key is used; once the edge is shown, or on FIRE,
        // it is passed on so the parent can move focus.
        if (gameAction == Canvas.FIRE || tryScrollDirection(wrapper, gameAction)) {
            return false;
        }
        return true;
    }

    /**
     * Forward pointer event to the inner widget with shift offset.
     */
    private static boolean handlePointerInner(Object[] newItem, int pntX, int pntY) {
        // Adds the shift to turn screen coordinates into inner coordinates.
        return handlePointer(getInnerWidget(newItem), pntX + getShiftX(newItem), pntY + getShiftY(newItem));
    }

    /**
     * Scroll the inner widget by the pending drag deltas.
     */
    private static boolean dragInner(Object[] newItem, int clickX, int clickY) {
        // The content gets the drag first; only if it allows scrolling does the viewport shift by
        // the pending drag distance.
        if (handleDrag(getInnerWidget(newItem), clickX + getShiftX(newItem), clickY + getShiftY(newItem))) {
            int oldX = getShiftX(newItem);
            int oldY = getShiftY(newItem);
            clampScroll(newItem, oldX + Main0.dragDx, oldY + Main0.dragDy);
            int newX = getShiftX(newItem);
            int newY = getShiftY(newItem);
            if (oldX != newX || oldY != newY) {
                // The distance actually scrolled is taken off Main0.dragDx and dragDy, so
                // enclosing viewports scroll only the rest, e.g. dragDx 30 with 10 px of room
                // leaves 20.
                Main0.dragDx -= newX - oldX;
                Main0.dragDy -= newY - oldY;
                repaint(newItem);
            }
        }
        return true;
    }

    /**
     * If the point is inside the wrapper, find the nearest inner widget and scroll it into view.
     */
    private static boolean tryPointerAt(Object[] newItem, int clickX, int clickY) {
        int left = getX(newItem);
        int top = getY(newItem);
        int width = getWidth(newItem);
        int height = getHeight(newItem);
        if (clickX >= left && clickX < left + width && clickY >= top && clickY < top + height) {
            int shiftX = getShiftX(newItem);
            int shiftY = getShiftY(newItem);
            // The reference point for pickNearest is the viewport's centre in inner coordinates,
            // not the tap point.
            pointerX = left + shiftX + width / 2;
            pointerY = top + shiftY + height / 2;
            // A nested viewport hit ends the search.
            if (pickNearest(getInnerWidget(newItem), clickX + shiftX, clickY + shiftY)) {
                return true;
            }
            // A viewport that is not draggable stops here.
            if (!isDraggable(newItem)) {
                return false;
            }
            if (hitWidget == null) {
                return false;
            }
            // Scrolls the widget nearest the centre fully into view, with force, and uses up
            // hitWidget.
            int hitX = getX(hitWidget);
            int hitY = getY(hitWidget);
            int hitW = getWidth(hitWidget);
            int hitH = getHeight(hitWidget);
            hitWidget = null;
            focusRegion(newItem, hitX, hitY, hitW, hitH, true);
            return true;
        }
        return false;
    }

    /**
     * Scroll the next strip in the given direction into view.
     */
    private static boolean tryScrollDirection(Object[] newItem, int direction) {
        // Targets a zero-size strip at the content's edge in the pressed direction, keeping the
        // other axis at its current scroll. Vertical steps are capped at three quarters of the
        // height, so the result stays false until that edge shows; horizontal moves are not
        // capped.
        Object[] inner = getInnerWidget(newItem);
        switch (direction) {
            case Canvas.UP:
                return scrollIntoView(newItem, getShiftX(newItem) + getX(newItem), getY(newItem), getWidth(newItem), 0);
            case Canvas.LEFT:
                return scrollIntoView(newItem, getX(newItem), getShiftY(newItem) + getY(newItem), 0, getHeight(newItem));
            case Canvas.RIGHT:
                return scrollIntoView(newItem, getX(newItem) + getWidth(inner), getShiftY(newItem) + getY(newItem), 0, getHeight(newItem));
            case Canvas.DOWN:
                return scrollIntoView(newItem, getShiftX(newItem) + getX(newItem), getY(newItem) + getHeight(inner), getWidth(newItem), 0);
            default:
                // Other actions report true, so handleKeyInner leaves them unused.
                return true;
        }
    }

    /**
     * Scroll a region into view and start the scroll animation if the shift changed.
     */
    private static boolean focusRegion(Object[] node, int x, int y, int w, int h, boolean force) {
        // The old shift is kept to detect a change for the animation.
        int oldX = getShiftX(node);
        int oldY = getShiftY(node);
        boolean result = focusRegionInner(node, x, y, w, h, force);
        // With shake enabled, a change in shift starts a 500 ms easing animation, unless another
        // viewport is already animating.
        if (Main0.shakeEnabled) {
            int newX = getShiftX(node);
            int newY = getShiftY(node);
            if ((shakingWidget == null || shakingWidget == node) && (oldX != newX || oldY != newY)) {
                shakeX = newX - oldX;
                shakeY = newY - oldY;
                shakeUntil = System.currentTimeMillis() + 500L;
                shakingWidget = node;
                Main0.markDirty(node);
            }
        }
        return result;
    }

    /**
     * Scroll a region into view, then make the visible part visible in the parents.
     */
    private static boolean focusRegionInner(Object[] node, int x, int y, int w, int h, boolean force) {
        int left = getX(node);
        int top = getY(node);
        int width = getWidth(node);
        int height = getHeight(node);
        // A region larger than the viewport is cut to the viewport size around its centre, e.g.
        // height 300 in a 200 px viewport at y 0 becomes y 50 with height 200.
        if (w > width) {
            x += (w - width) >> 1;
            w = width;
        }
        if (h > height) {
            y += (h - height) >> 1;
            h = height;
        }
        // force repeats the step up to 100 times until the region is shown; without force one step
        // must be enough.
        if (force) {
            for (int attempt = 0; attempt < 100 && !scrollTo(node, x, y, w, h); attempt++) {}
        } else if (!scrollTo(node, x, y, w, h)) {
            return false;
        }
        // A narrower region still partly outside is centred horizontally.
        if (w < getWidth(node) && (x < getShiftX(node) + left || x + w > getShiftX(node) + left + width)) {
            clampScroll(node, x - left + (w - width) / 2, getShiftY(node));
        }
        // Keeps the view from running past the inner widget's right or bottom edge; the shift
        // never goes below 0.
        if (width + getShiftX(node) > getWidth(getInnerWidget(node))) {
            setShiftX(node, Math.max(0, getShiftX(node) + (getWidth(getInnerWidget(node)) - width - getShiftX(node))));
        }
        if (height + getShiftY(node) > getHeight(getInnerWidget(node))) {
            setShiftY(node, Math.max(0, getShiftY(node) + (getHeight(getInnerWidget(node)) - height - getShiftY(node))));
        }
        // The visible part of the region, moved to screen coordinates and cut to the viewport, is
        // passed up so enclosing scrollers show it too.
        int clipLeft = x - getShiftX(node);
        int clipTop = y - getShiftY(node);
        int clipRight = clipLeft + w;
        int clipBottom = clipTop + h;
        if (clipLeft < left) {
            clipLeft = left;
        }
        if (clipTop < top) {
            clipTop = top;
        }
        if (clipRight > left + width) {
            clipRight = left + width;
        }
        if (clipBottom > top + height) {
            clipBottom = top + height;
        }
        if (getParent(node) != null && !scrollIntoView(getParent(node), clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop, force)) {
            return false;
        }
        return true;
    }

    /**
     * Adjust the shift one step towards showing the region; true once it is fully shown.
     */
    private static boolean scrollTo(Object[] node, int x, int y, int w, int h) {
        int shiftX = getShiftX(node);
        int shiftY = getShiftY(node);
        boolean reached = true;
        // Above the view: scroll up by the distance needed, but at most three quarters of the
        // height per step, e.g. a 200 px viewport needing 400 px moves 150.
        if (y < getY(node) + shiftY) {
            clampScroll(node, shiftX, shiftY - Math.min(getHeight(node) - (getHeight(node) >> 2), shiftY + getY(node) - y));
            if (y < getY(node) + getShiftY(node)) {
                reached = false;
            }
        }
        // Below the view: same cap, scrolling down.
        if (y + h > getY(node) + shiftY + getHeight(node)) {
            clampScroll(node, shiftX, shiftY + Math.min(getHeight(node) - (getHeight(node) >> 2), y + h - (shiftY + getY(node) + getHeight(node))));
            if (y + h > getY(node) + getShiftY(node) + getHeight(node)) {
                reached = false;
            }
        }
        // Horizontal moves jump straight to the edge with no cap.
        if (x < getX(node) + shiftX) {
            clampScroll(node, x - getX(node), getShiftY(node));
            if (x < getX(node) + getShiftX(node)) {
                reached = false;
            }
        }
        if (x + w > getX(node) + shiftX + getWidth(node)) {
            clampScroll(node, x + w - getX(node) - getWidth(node), getShiftY(node));
            if (x + w > getX(node) + getShiftX(node) + getWidth(node)) {
                reached = false;
            }
        }
        if (!reached) {
            return false;
        }
        // Once the region is fully shown, a region smaller than the viewport is centred on each
        // axis.
        if (w < getWidth(node)) {
            clampScroll(node, x - getX(node) + (w - getWidth(node)) / 2, getShiftY(node));
        }
        if (h < getHeight(node)) {
            clampScroll(node, getShiftX(node), y - getY(node) + (h - getHeight(node)) / 2);
        }
        return true;
    }

    /**
     * Set the shift, kept within the inner widget, and repaint if it changed.
     */
    private static void clampScroll(Object[] node, int x, int y) {
        Object[] inner = getInnerWidget(node);
        // The shift ranges from 0 to inner size minus viewport size, e.g. inner 500 and viewport
        // 200 turn a request of 400 into 300; with a smaller inner widget the shift ends at 0.
        if (x + getWidth(node) > getWidth(inner)) {
            x = getWidth(inner) - getWidth(node);
        }
        if (y + getHeight(node) > getHeight(inner)) {
            y = getHeight(inner) - getHeight(node);
        }
        int clampedX = Math.max(x, 0);
        int clampedY = Math.max(y, 0);
        // Repaints only when the shift actually changed.
        if (clampedX != getShiftX(node) || clampedY != getShiftY(node)) {
            setShiftX(node, clampedX);
            setShiftY(node, clampedY);
            repaint(node);
        }
    }

    private static void setBoundsClamped(Object[] node, int x, int y, int w, int h) {
        setX(node, x);
        setY(node, y);
        // The offered size is held between the minimum and maximum on each axis.
        if (w > getMaxWidth(node)) {
            w = getMaxWidth(node);
        } else if (w < getMinWidth(node)) {
            w = getMinWidth(node);
        }

        if (h > getMaxHeight(node)) {
            h = getMaxHeight(node);
        } else if (h < getMinHeight(node)) {
            h = getMinHeight(node);
        }

        Object[] inner;
        // The inner widget is laid out at the viewport's position with the held size. The viewport
        // then shrinks to the inner size only when that lies above the minimum, e.g. with size 200
        // and minimum 50 an inner width of 120 gives 120, but 30 keeps 200.
        setBounds(inner = getInnerWidget(node), x, y, w, h);
        if (getWidth(inner) < w && getWidth(inner) > getMinWidth(node)) {
            w = getWidth(inner);
        }

        if (getHeight(inner) < h && getHeight(inner) > getMinHeight(node)) {
            h = getHeight(inner);
        }

        setWidth(node, w);
        setHeight(node, h);
    }

    /**
     * Resize a wrapper, growing its inner widget by the same amount.
     */
    private static void resizeViewport(Object[] wrapper, int width, int height) {
        Object[] inner;
        // The inner widget grows or shrinks by the same amount as the viewport, e.g. a viewport
        // going from 200 to 240 wide gives it 40 more.
        resize(inner = getInnerWidget(wrapper), getWidth(inner) + width - getWidth(wrapper), getHeight(inner) + height - getHeight(wrapper));
        // Same shrink rule as setBoundsClamped.
        if (getWidth(inner) < width && getWidth(inner) > getMinWidth(wrapper)) {
            width = getWidth(inner);
        }
        if (getHeight(inner) < height && getHeight(inner) > getMinHeight(wrapper)) {
            height = getHeight(inner);
        }
        setWidth(wrapper, width);
        setHeight(wrapper, height);
    }

    /**
     * Paint the inner widget shifted by the scroll offset, easing any running scroll animation.
     */
    private static void paintInner(Object[] widget) {
        flush(widget);
        try {
            if (!Main0.isVisible(widget)) {
                return;
            }

            int shiftX = getShiftX(widget);
            int shiftY = getShiftY(widget);
            if (Main0.shakeEnabled && shakingWidget != null) {
                // Time left in the animation. Main0.fadeAlpha turns elapsed 64ths of 500 ms into
                // the fade, and the shift is pulled back toward its old value by fade/255 of the
                // change.
                int remaining = (int) (shakeUntil - Main0.clockBase);
                if (widget == shakingWidget && remaining > 0) {
                    int fade = 255 - Main0.fadeAlpha(64 - remaining * 64 / 500);
                    shiftX -= fade * shakeX / 255;
                    shiftY -= fade * shakeY / 255;
                }

                // Once the time is up, the widget goes to Main0.removeWidget and the animation is
                // cleared.
                if (remaining <= 0) {
                    Main0.removeWidget(shakingWidget);
                    shakingWidget = null;
                }
            }

            Object[] inner = getInnerWidget(widget);
            // The inner widget moves by minus the shift only for painting and is moved back
            // afterwards, so its stored coordinates stay unshifted.
            if (shiftX != 0 || shiftY != 0) {
                translate(inner, -shiftX, -shiftY);
            }

            paint(inner);
            if (shiftX != 0 || shiftY != 0) {
                translate(inner, shiftX, shiftY);
            }
        } finally {
            Main0.endPaint();
        }
    }

    static int clampInt(long val, int lo, int hi) {
        // Clamps before narrowing to int, so out-of-range longs do not wrap, e.g. 5000000000L with
        // hi 100 gives 100.
        if (val < lo) {
            return lo;
        }
        if (val > hi) {
            return hi;
        }
        return (int) val;
    }

    static int getShiftY(Object[] widget) {
        // Int slots 11 and 12 hold the viewport's vertical and horizontal scroll shift, both kept
        // within 0 and the inner size minus the viewport size by clampScroll.
        return Main0.intData(widget)[11];
    }

    static void setShiftY(Object[] widget, int value) {
        Main0.intData(widget)[11] = value;
    }

    static int getShiftX(Object[] widget) {
        return Main0.intData(widget)[12];
    }

    static void setShiftX(Object[] widget, int value) {
        Main0.intData(widget)[12] = value;
    }

    private static boolean isDraggable(Object[] widget) {
        if (Main0.intData(widget)[13] == 0) {
            return false;
        }
        return true;
    }

    private static void setDraggable(Object[] widget, boolean enabled) {
        Main0.intData(widget)[13] = enabled ? 1 : 0;
    }

    static Object[] getInnerWidget(Object[] widget) {
        return (Object[]) Main0.refData(widget)[1];
    }

    static void setInnerWidget(Object[] widget, Object[] value) {
        Main0.refData(widget)[1] = value;
    }

    static Object[] newTrigger(String action) {
        // The action in ref slot 1 runs when focus search or a layer's tap fallback reaches the
        // trigger.
        Object[] widget = Main0.allocWidget(7, 2);
        setType(widget, 17);
        setIndex(widget, -1);
        setAction(widget, action);
        return widget;
    }

    static Object[] newFiller(boolean vertical, boolean weighted) {
        Object[] node = Main0.allocWidget(7, 1);
        // Vertical weighted gives 18 and vertical plain 20, horizontal weighted 19 and horizontal
        // plain 21; weighted ones have layout weight 1, plain ones 0.
        setType(node, vertical ? (weighted ? 18 : 20) : (weighted ? 19 : 21));
        setIndex(node, -1);
        return node;
    }

    private static void resetPosition(Object[] node, int x, int y) {
        setX(node, x);
        setY(node, y);
        setWidth(node, 0);
        setHeight(node, 0);
    }

    /**
     * Size a separator along its axis only.
     */
    private static void resizeFiller(Object[] newItem, int width, int height) {
        int type;
        int size;
        // Vertical fillers (18, 20) take only the height and horizontal ones (19, 21) only the
        // width; the other axis stays 0.
        if ((type = typeOf(newItem)) != 21 && type != 19) {
            setWidth(newItem, 0);
            size = height;
        } else {
            setWidth(newItem, width);
            size = 0;
        }
        setHeight(newItem, size);
    }

    static Object[] newSpacer(int width, int height) {
        // The size is fixed at creation; setBounds only moves a spacer.
        Object[] node = Main0.allocWidget(7, 1);
        setType(node, 22);
        setIndex(node, -1);
        setWidth(node, width);
        setHeight(node, height);
        return node;
    }

    static Object[] newImage(String action, String focusAction, boolean plain, String src) {
        Object[] node = Main0.allocWidget(10, 5);
        // Plain images are type 10; type 23 images stack two states, and paintImage shows the
        // lower half while focused.
        setType(node, plain ? 10 : 23);
        setIndex(node, -1);
        setAction(node, action);
        setFocusAction(node, focusAction);
        String trimmed = src.trim();
        setText(node, trimmed);
        // Loads at once; an empty source gives no image.
        setImage(node, loadImage(trimmed));
        return node;
    }

    static Object[] newFrameStrip(String action, String focusAction, int frameCount, int speed, String src) {
        Object[] node = Main0.allocWidget(10, 5);
        setType(node, 24);
        setFrameCount(node, frameCount);
        setSpeed(node, speed);
        setIndex(node, -1);
        setAction(node, action);
        setFocusAction(node, focusAction);
        String trimmed;
        int query;
        // A '?' query can override frame count and speed, e.g. "a.png?len=4&speed=100" gives 4
        // frames at 100 ms each and path "a.png".
        if ((query = (trimmed = src.trim()).indexOf('?')) != -1) {
            setFrameCount(node, parseIntParam(trimmed, "len=", getFrameCount(node)));
            setSpeed(node, parseIntParam(trimmed, "speed=", getSpeed(node)));
            trimmed = trimmed.substring(0, query);
        }
        setText(node, trimmed);
        setImage(node, loadImage(trimmed));
        return node;
    }

    /**
     * Change an image widget's source and request the new image.
     */
    private static void setImageSource(Object[] node, String source) {
        String full;
        String path = full = source.trim();
        int query;
        // For frame strips the query is ignored when comparing paths, but the full text still goes
        // to Main0.deliverImage.
        if (typeOf(node) == 24 && (query = full.indexOf('?')) != -1) {
            path = full.substring(0, query);
        }
        // An unchanged path does nothing.
        if (path.equals(getText(node))) {
            return;
        }
        // The old image is released before the slot is cleared.
        if (getText(node) != null) {
            Main0.releaseImage(getText(node));
        }
        setText(node, path);
        setImage(node, null);
        Main0.deliverImage(node, full, loadImage(path));
    }

    /**
     * Install a loaded image and relayout if the size changed.
     */
    static void installImage(Object[] node, String text, Image image) {
        setImage(node, image);
        // The query parameters are read again, since the delivered text may carry new ones.
        if (typeOf(node) == 24 && text.indexOf('?') != -1) {
            setFrameCount(node, parseIntParam(text, "len=", getFrameCount(node)));
            setSpeed(node, parseIntParam(text, "speed=", getSpeed(node)));
        }
        int imageWidth = getImage(node) == null ? 0 : getImage(node).getWidth();
        int imageHeight = getImage(node) == null ? 0 : getImage(node).getHeight();
        // Only a size different from the current bounds needs a relayout.
        if (getWidth(node) != imageWidth || getHeight(node) != imageHeight) {
            requestRelayout(node);
        }
    }

    private static Image loadImage(String varName) {
        Image image;
        try {
            // An empty name means no image; any failure while loading gives Main0.missingImage
            // instead of an exception.
            image = "".equals(varName) ? null : Main0.loadImage(varName);
        } catch (Throwable e) {
            image = Main0.missingImage;
        }
        return image;
    }

    private static int parseIntParam(String src, String key, int defaultVal) {
        int keyAt;
        // The value runs from after the key to the next '&' or the end; a value that does not
        // parse gives the default. The key is found by a plain substring search.
        if ((keyAt = src.indexOf(key)) == -1) {
            return defaultVal;
        }
        int start = keyAt + key.length();
        int end;
        if ((end = src.indexOf('&', start)) == -1) {
            end = src.length();
        }
        try {
            return Integer.parseInt(src.substring(start, end));
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    private static boolean focusImage(Object[] input, boolean checkVisible) {
        // Like focusField without the edit mode.
        if (checkVisible && !scrollIntoView(input)) {
            return false;
        }
        setIndex(input, 0);
        repaint(input);
        notifyChanged(input);
        return true;
    }

    private static void unfocusImage(Object[] field) {
        setIndex(field, -1);
        repaint(field);
    }

    /**
     * Focus the widget and propagate to its parent.
     */
    private static void focusAndPropagate(Object[] node) {
        setIndex(node, 0);
        attachTo(getParent(node), node);
    }

    /**
     * Focus a button-like widget and fire its action.
     */
    private static boolean pressButton(Object[] node) {
        // Only widgets with content take focus and fire.
        if (hasContent(node)) {
            setIndex(node, 0);
            repaint(node);
            attachTo(getParent(node), node);
            Main0.runAction(getAction(node));
            return true;
        }
        return false;
    }

    /**
     * Fire the 'select' event on a button-like widget.
     */
    private static boolean fireImage(Object[] node, int gameAction) {
        // Only FIRE runs the action.
        if (gameAction != Canvas.FIRE) {
            return false;
        }
        Main0.runAction(getAction(node));
        return true;
    }

    /**
     * Position an image widget and size it to one frame of its image.
     */
    private static void layoutImage(Object[] node, int x, int y) {
        Image image = getImage(node);
        setX(node, x);
        setY(node, y);
        // With no image the widget has zero size.
        if (image == null) {
            setHeight(node, 0);
            setWidth(node, 0);
            return;
        }
        setWidth(node, image.getWidth());
        int frameHeight;
        // Frame strips divide the height by the frame count, e.g. 60 px with 3 frames gives 20;
        // type 23 shows half the image.
        if (typeOf(node) == 24 || typeOf(node) == 35) {
            frameHeight = image.getHeight() / getFrameCount(node);
        } else if (typeOf(node) == 23) {
            frameHeight = image.getHeight() / 2;
        } else {
            frameHeight = image.getHeight();
        }
        setHeight(node, frameHeight);
    }

    /**
     * Paint an image widget; animated strips pick their frame by the clock.
     */
    private static void paintImage(Object[] newItem) {
        Image image;
        if ((image = getImage(newItem)) == null) {
            return;
        }

        flush(newItem);
        try {
            if (!Main0.isVisible(newItem)) {
                return;
            }

            int top = getY(newItem);
            if (typeOf(newItem) == 24) {
                // The frame is (ms / speed) mod frameCount, and the image is drawn that many frame
                // heights higher, e.g. speed 100, 4 frames of 20 px at 1350 ms gives frame 13 mod
                // 4 = 1, drawn 20 px up.
                top = (int) (top - Main0.clockMillis / getSpeed(newItem) % getFrameCount(newItem) * (image.getHeight() / getFrameCount(newItem)));
            } else if (typeOf(newItem) == 23 && getIndex(newItem) == 0) {
                // A focused type 23 image draws its lower half.
                top = top - image.getHeight() / 2;
            }

            Main0.graphics.drawImage(image, getX(newItem), top, Graphics.TOP | Graphics.LEFT);
        } finally {
            Main0.endPaint();
        }
    }

    /**
     * Paint the image frame selected by the frame slot.
     */
    private static void paintFrame(Object[] newItem) {
        Image image;
        if ((image = getImage(newItem)) == null) {
            return;
        }

        flush(newItem);
        try {
            if (!Main0.isVisible(newItem)) {
                return;
            }

            // The frame comes from slot 9, set through setFrame.
            int top = getY(newItem) - getFrame(newItem) * image.getHeight() / getFrameCount(newItem);
            Main0.graphics.drawImage(image, getX(newItem), top, Graphics.TOP | Graphics.LEFT);
        } finally {
            Main0.endPaint();
        }
    }

    // ---------- frame animation slots ----------
    private static int getSpeed(Object[] node) {
        // Int slot 7 holds milliseconds per frame, slot 8 the frame count and slot 9 the current
        // frame.
        return Main0.intData(node)[7];
    }

    private static void setSpeed(Object[] node, int value) {
        Main0.intData(node)[7] = value;
    }

    private static int getFrameCount(Object[] node) {
        return Main0.intData(node)[8];
    }

    private static void setFrameCount(Object[] node, int value) {
        Main0.intData(node)[8] = value;
    }

    private static int getFrame(Object[] node) {
        return Main0.intData(node)[9];
    }

    static void setFrame(Object[] node, int value) {
        Main0.intData(node)[9] = value;
    }

    // ---------- image slot ----------
    static Image getImage(Object[] node) {
        return (Image) Main0.refData(node)[4];
    }

    static void setImage(Object[] node, Image value) {
        Main0.refData(node)[4] = value;
    }

    static Object[] newLevelBars(int style, int minWidth, int maxWidth, int minHeight, int maxHeight, String text) {
        // Int slots 7 to 10 hold minimum height, maximum height, minimum width and maximum width.
        Object[] node = Main0.allocWidget(11, 3);
        setType(node, 27);
        setIndex(node, -1);
        setStyle(node, style);
        setMinWidth(node, minWidth);
        setMaxWidth(node, maxWidth);
        setMinHeight(node, minHeight);
        setMaxHeight(node, maxHeight);
        setText(node, text);
        return node;
    }

    /**
     * Place the widget and give it its minimum size.
     */
    private static void layoutMinimum(Object[] node, int x, int y) {
        setX(node, x);
        setY(node, y);
        setWidth(node, getMinWidth(node));
        setHeight(node, getMinHeight(node));
    }

    /**
     * Grow the widget by the given deltas within its size limits.
     */
    private static void growClamped(Object[] node, int dx, int dy) {
        // width and height are deltas here; the result is held between the minimum and maximum on
        // each axis.
        int newWidth = getWidth(node) + dx;
        int newHeight = getHeight(node) + dy;
        if (newWidth > getMaxWidth(node)) {
            newWidth = getMaxWidth(node);
        } else if (newWidth < getMinWidth(node)) {
            newWidth = getMinWidth(node);
        }

        if (newHeight > getMaxHeight(node)) {
            newHeight = getMaxHeight(node);
        } else if (newHeight < getMinHeight(node)) {
            newHeight = getMinHeight(node);
        }

        setWidth(node, newWidth);
        setHeight(node, newHeight);
    }

    /**
     * Paint the box and the level bars inside its insets.
     */
    private static void paintLevelBars(Object[] node) {
        int style;
        // Index 0 selects the focused box.
        Main0.paintBox(style = getStyle(node), getIndex(node) == 0, getX(node), getY(node), getWidth(node), getHeight(node));
        paintBars(node, getX(node) + Main0.insets[style][0], getY(node) + Main0.insets[style][1],
                getWidth(node) - Main0.insets[style][0] - Main0.insets[style][2],
                getHeight(node) - Main0.insets[style][1] - Main0.insets[style][3]);
    }

    /**
     * Draw vertical gradient bars of random height; no bars while the text is empty.
     */
    private static void paintBars(Object[] node, int x, int y, int width, int height) {
        // Areas under 5 px high or 8 px wide draw nothing.
        if (height < 5 || width < 8) {
            return;
        }
        Random random = new Random();
        // One bar per 8 px, each 2 px narrower than its step, e.g. width 50 gives 6 bars with step
        // 8 and bar width 6.
        int bars = width / 8;
        int step = width / bars;
        int barWidth = step - 2;
        int[] from = new int[3];
        int[] to = new int[3];
        int[] current = new int[3];
        int[] delta = new int[3];
        int topColor = Main0.gradientTop[getStyle(node)];
        int bottomColor = Main0.gradientBottom[getStyle(node)];
        int capColor = Main0.solidColor[getStyle(node)];
        int barX = x;
        for (int bar = 0; bar < bars; bar++) {
            // A random top in the upper half, so each bar covers more than half the height; empty
            // text puts the top at the bottom, so no rows are drawn.
            int barTop = "".equals(getText(node)) ? height : Math.abs(random.nextInt()) % (height / 2);
            from[0] = topColor >> 16 & 0xff;
            from[1] = topColor >> 8 & 0xff;
            from[2] = topColor & 0xff;
            to[0] = bottomColor >> 16 & 0xff;
            to[1] = bottomColor >> 8 & 0xff;
            to[2] = bottomColor & 0xff;
            int span;
            // Guards the division below when the bar has no height.
            if ((span = height - barTop) == 0) {
                span = 1;
            }
            for (int c = 0; c < 3; c++) {
                int diff;
                if ((diff = to[c] - from[c]) == 0) {
                    diff = 1;
                }
                // Fixed-point colour with 10 fractional bits: each row adds diff * 1024 / span to
                // a channel.
                delta[c] = diff * 1024 / span;
                current[c] = from[c] * 1024;
            }
            int row = 0;
            for (int py = barTop + y; py < height + y; py++, row++) {
                // The top row of each bar uses the solid style colour.
                if (row == 0) {
                    Main0.graphics.setColor(capColor);
                } else {
                    Main0.graphics.setColor(current[0] / 1024, current[1] / 1024, current[2] / 1024);
                }
                // Only even rows and the top row are filled, so the bars are striped.
                if (py % 2 == 0 || row == 0) {
                    Main0.graphics.fillRect(barX, py, barWidth, 1);
                }
                for (int c = 0; c < 3; c++) {
                    current[c] += delta[c];
                    // 261120 is 255 * 1024, the top of a channel in this fixed-point form.
                    if (current[c] > 261120) {
                        current[c] = 261120;
                    }
                    if (current[c] < 0) {
                        current[c] = 0;
                    }
                }
            }
            barX += step;
        }
    }

    // ---------- height limit slots ----------
    private static int getMinHeight(Object[] node) {
        // Int slots 7 and 8 hold minimum and maximum height for viewports and level bars.
        return Main0.intData(node)[7];
    }

    private static void setMinHeight(Object[] node, int value) {
        Main0.intData(node)[7] = value;
    }

    private static int getMaxHeight(Object[] node) {
        return Main0.intData(node)[8];
    }

    private static void setMaxHeight(Object[] node, int value) {
        Main0.intData(node)[8] = value;
    }

    private static Object[] newTextLine(int startIdx, int endIdx, int offsetX, int offsetY) {
        // Line nodes hold only int slots: start index, end index, and x and y offsets from the
        // field's text origin.
        Object[] line = Main0.allocWidget(4, 0);
        setLineStart(line, startIdx);
        setLineEnd(line, endIdx);
        setOffsetX(line, offsetX);
        setOffsetY(line, offsetY);
        return line;
    }

    // ---------- text line slots ----------
    private static int getLineStart(Object[] node) {
        return Main0.intData(node)[0];
    }

    private static void setLineStart(Object[] node, int value) {
        Main0.intData(node)[0] = value;
    }

    private static int getLineEnd(Object[] node) {
        return Main0.intData(node)[1];
    }

    private static void setLineEnd(Object[] node, int value) {
        Main0.intData(node)[1] = value;
    }

    private static int getOffsetX(Object[] node) {
        return Main0.intData(node)[2];
    }

    private static void setOffsetX(Object[] node, int value) {
        Main0.intData(node)[2] = value;
    }

    private static int getOffsetY(Object[] node) {
        return Main0.intData(node)[3];
    }

    private static void setOffsetY(Object[] node, int value) {
        Main0.intData(node)[3] = value;
    }

    static Object[] newVideoArea() {
        Object[] center = Main0.allocWidget(7, 1);
        setType(center, 29);
        setIndex(center, -1);
        ScriptError.ensureMmapi();
        return center;
    }

    /**
     * Register the player widget and give it a default size until the player is ready.
     */
    private static void layoutVideo(Object[] node, int x, int y) {
        // Each layout records this node as ScriptError.videoWidget; until a player exists the area
        // is 30x30.
        ScriptError.videoWidget = node;
        setX(node, x);
        setY(node, y);
        if (!ScriptError.mmapiWorker.hasPlayer()) {
            setWidth(node, 30);
            setHeight(node, 30);
        }
    }

    /**
     * Remember and apply the requested size while the player is not ready.
     */
    private static void resizeVideo(Object[] node, int width, int height) {
        // Once a player exists, resize requests are ignored here.
        if (!ScriptError.mmapiWorker.hasPlayer()) {
            videoWidth = width;
            videoHeight = height;
            setWidth(node, width);
            setHeight(node, height);
        }
    }

    /**
     * Pass the widget position to the player.
     */
    private static void positionVideo(Object[] node) {
        int x = getX(node);
        int y = getY(node);
        // Painting only passes the position to the media worker; nothing is drawn here.
        ScriptError.mmapiWorker.setVideoLocation(x, y);
    }
}
