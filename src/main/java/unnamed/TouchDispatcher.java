/*
 * Turns pointer events on touch widgets into key presses and releases sent through
 * GameCanvas.instance. init must run first to allocate buttonStates and buttonIndex, which hold
 * one KeyState per live key code: the first buttonCount entries are live, and buttonIndex maps
 * each code's slot back to its entry. For each pointer event, onInput clears the per-event flags
 * and lets registered widgets, then the passed widget array, mark states pressed or fire repeat
 * taps. It then settles press and release for that pointer and sends the keys. updateFlags, called
 * separately, turns the contact and touchPending left by those events into each registered
 * widget's touched flag.
 */
package unnamed;

import java.util.Vector;

public class TouchDispatcher {
    /**
     * Subtracted from the incoming coordinates before registered widgets are tested; widgets
     * passed to onInput are tested against the unshifted coordinates.
     */
    static int offsetX, offsetY;
    /**
     * When set, each KeyState records in heldBy which pointers hold it, so a key is released only
     * after its last pointer lets go.
     */
    private static boolean multiTouch;
    /**
     * Registered widgets, guarded by lock; null until the first register and again after
     * removeByKeyCode(0).
     */
    private static Vector activeComponents;
    /**
     * Kept compact: entries below buttonCount are live, and freed entries above it are kept for
     * reuse.
     */
    private static KeyState[] buttonStates;
    private static int buttonCount;
    /**
     * Reverse map from a key's slotOf slot to position in buttonStates, or -1 when the code has no live
     * state; entries for live codes always point below buttonCount.
     */
    private static int[] buttonIndex;
    /**
     * Length of the per-pointer arrays contact, pressedInside and heldBy, so every pointer index
     * passed in must be below it.
     */
    private static int maxPointers = 1;
    private static final Object lock = new Object();

    private TouchDispatcher() {}

    /**
     * Converts movement since the last sample into whole repeat steps, keeping the leftover
     * fraction in carry. Example with scale 100, steps 10 and carry 0: moving from 40 to 63 gives
     * delta 23, scaled 230, count 2 and carry 307. A further move to 70 adds back 307*100/10=3070,
     * which rounds to 3, so (7+3)*10=100 gives count 1. A gap over 50 ms, a lastPosition of -1 or
     * zero steps resets carry and returns 0.
     */
    private static int computeRepeatCount(int position, int scale, Widget widget, byte reverseDirection) {
        int count = 0;
        int remainder = 0;
        long now = GameCanvas.currentTimeMillis();
        if (widget.steps > 0 && widget.lastPosition >= 0 && now - widget.lastSampleTime <= 50L) {
            int delta;
            if (widget.direction == reverseDirection)
                delta = widget.lastPosition - position;
            else
                delta = position - widget.lastPosition;
            if (delta > 0) {
                // Converts the stored fraction from units of one step back into units of
                // scale, so the 1/1024 carry survives a change of size.
                int scaled = Math.abs(widget.carry) * scale / widget.steps;
                // Carry the leftover fraction (in 1/1024 units, rounded) into the new distance
                scaled = (delta + ((scaled % 1024 >= 512 ? 1 : 0) + scaled / 1024)) * widget.steps;
                count = scaled / scale;
                remainder = (scaled % scale) * 1024 / scale;
                // The sign of carry records which axis direction the fraction belongs to;
                // its magnitude is read back through Math.abs.
                if (widget.direction == reverseDirection)
                    widget.carry = (short) (-remainder);
                else
                    widget.carry = (short) remainder;
            } else if (delta < 0)
                widget.carry = 0;
        } else
            widget.carry = 0;
        // Updated on every call, so the next delta is measured from this event even when no step
        // was counted.
        widget.lastSampleTime = now;
        widget.lastPosition = position;
        return count;
    }

    /**
     * Finds the KeyState for the widget's code or, when forPress is set, claims one. Codes with a
     * slot share one entry in buttonStates, so widgets with the same code share a state. Code 127
     * uses the widget's own ownState, which the send loop in onInput never visits. Returns null
     * for a null widget, for other codes, or when nothing is live and forPress is false.
     */
    private static KeyState acquireButtonState(Widget component, boolean forPress) {
        KeyState state = null;
        if (component != null) {
            byte keyCode = component.keyCode;
            int slot = slotOf(keyCode);
            if (slot >= 0 && slot < buttonIndex.length) {
                int index = buttonIndex[slot];
                if (index >= 0)
                    state = buttonStates[index];
                else if (forPress) {
                    // Entries from buttonCount up are reused, so a recycled KeyState keeps its old
                    // heldBy array and flags until reset here.
                    state = buttonStates[buttonCount];
                    // The index stays in bounds: a new entry is claimed only for a slot with no
                    // live state, so fewer than 128 entries are live at this point.
                    if (state == null) {
                        state = new KeyState();
                        buttonStates[buttonCount] = state;
                    } else {
                        state.releasePending = false;
                        state.fired = false;
                    }
                    // heldBy must exist before releaseButtonState or releaseIfDone index it in
                    // multi-touch mode.
                    if (multiTouch)
                        initPressedState(state);
                    state.code = keyCode;
                    // The reverse link is set before the count grows, so the new entry is the live
                    // one at the old buttonCount.
                    buttonIndex[slot] = buttonCount;
                    buttonCount++;
                }
            } else if (keyCode == (byte) 127) {
                // An in-use own state is returned as is; otherwise it is reset and marked in use
                // only for a press.
                if (component.ownStateInUse)
                    state = component.ownState;
                else if (forPress) {
                    state = component.ownState;
                    if (state == null) {
                        state = new KeyState();
                        component.ownState = state;
                    } else {
                        state.releasePending = false;
                        state.fired = false;
                    }
                    if (multiTouch)
                        initPressedState(state);
                    state.code = keyCode;
                    component.ownStateInUse = true;
                }
            }
        }
        return state;
    }

    private static void fireRepeat(int pointer, int x, int y, Widget widget, byte code) {
        // Directions 0 and 1 track y against height and every other direction tracks x against
        // width; directions 0 and 2 count in reverse.
        int count = widget.direction != 0 && widget.direction != 1 ? computeRepeatCount(x, widget.width, widget, (byte) 2) : computeRepeatCount(y, widget.height, widget, (byte) 0);
        // Each step sends a full press and release pair at once, so a drag of three steps gives
        // three taps.
        for (int i = 0; i < count; i++) {
            GameCanvas.instance.pressKey(code);
            GameCanvas.instance.releaseKey(code);
        }
    }

    /**
     * Applies one pointer event to one widget. touchMode 0 marks the key pressed while the pointer
     * is down inside. touchMode 1 presses only when the touch began inside, and keeps pressing
     * while the pointer stays down even if it leaves. Every other mode fires repeat taps from drag
     * distance. The registered flag controls the contact bookkeeping, which only registered
     * widgets have arrays for.
     */
    private static void updateComponent(int pointer, int x, int y, boolean down, boolean transition, Widget widget, boolean registered) {
        if ((down || registered) && widget.enabled) {
            KeyState state = null;
            if (widget.contains(x, y)) {
                if (registered) {
                    // For touchMode 1 a pointer counts as inside only if it pressed down inside or
                    // went down inside in this event, so sliding onto the widget does not trigger
                    // it.
                    if (widget.touchMode != (byte) 1 || widget.pressedInside[pointer] || (down && transition))
                        widget.contact[pointer] = true;
                    // On lift inside, a state that already fired sets touchPending, so updateFlags
                    // still reports a touch this frame although contact is cleared.
                    if (!down) {
                        if (state == null)
                            state = acquireButtonState(widget, false);
                        if (state != null && state.fired) {
                            widget.touchPending = true;
                            widget.contact[pointer] = false;
                        }
                    }
                }
                // Inside a touchMode 1 widget, a new touch only records where it began; the press
                // itself is set below, whether or not the pointer is still inside.
                if (widget.touchMode == (byte) 1) {
                    if (down && transition)
                        widget.pressedInside[pointer] = true;
                } else if (down)
                    if (widget.touchMode == (byte) 0) {
                        if (state == null)
                            state = acquireButtonState(widget, true);
                        if (state != null)
                            state.pressed = true;
                    } else
                        fireRepeat(pointer, x, y, widget, widget.keyCode);
            }
            if (widget.touchMode == (byte) 1)
                if (down) {
                    if (widget.pressedInside[pointer]) {
                        if (state == null)
                            state = acquireButtonState(widget, true);
                        if (state != null)
                            state.pressed = true;
                    }
                } else {
                    // On lift in multi-touch mode, the widget counts as released only if this
                    // pointer began inside and touched it, and no other pointer that began inside
                    // is still touching. Clearing the other pointers' heldBy then lets
                    // releaseIfDone release the key for this pointer alone.
                    if (multiTouch && widget.pressedInside[pointer] && (widget.contact[pointer] || widget.touchPending) && !hasOtherPressed(widget.contact, widget.pressedInside, pointer)) {
                        if (state == null)
                            state = acquireButtonState(widget, true);
                        if (state != null) {
                            for (int j = 0; j < maxPointers; j++) {
                                if (j == pointer)
                                    continue;
                                state.heldBy[j] = false;
                            }
                        }
                        widget.touchPending = true;
                        widget.contact[pointer] = false;
                    }
                    widget.pressedInside[pointer] = false;
                }
            else if (widget.touchMode == (byte) 2 && transition && !down)
                widget.lastPosition = -1;
        }
    }

    /**
     * Does nothing unless some widget is registered or a widget array is passed. On a down event,
     * releaseAllPressed settles states through releaseButtonState, but only when a widget list was
     * handled; on an up event, holdAllPressed settles them through releaseIfDone.
     */
    public static void onInput(int pointer, int x, int y, boolean down, boolean transition, Widget[] widgets) {
        if (activeComponents != null || widgets != null) {
            x -= offsetX;
            y -= offsetY;
            // pressed and releasePending are rebuilt from scratch on every event; fired persists
            // between events and carries the hold.
            for (int i = 0; i < buttonCount; i++) {
                KeyState state = buttonStates[i];
                state.pressed = false;
                state.releasePending = false;
            }
            boolean handled = false;
            synchronized (lock) {
                if (activeComponents != null) {
                    handled = true;
                    for (int count = activeComponents.size(), i = 0; i < count; i++) {
                        Widget component = (Widget) activeComponents.elementAt(i);
                        // Cleared first so contact reflects only this event's position.
                        component.contact[pointer] = false;
                        updateComponent(pointer, x, y, down, transition, component, true);
                        if (!down && component.touchMode == (byte) 1)
                            component.pressedInside[pointer] = false;
                        // Own-state widgets are settled here per widget, because their states are
                        // not in buttonStates; updateButtonTracking then copies the outcome into
                        // the widget's pending fields.
                        if (component.keyCode == (byte) 127 && component.ownStateInUse) {
                            if (down)
                                releaseButtonState(pointer, component.ownState);
                            else
                                releaseIfDone(pointer, component.ownState);
                            updateButtonTracking(component);
                        }
                    }
                }
                if (widgets != null) {
                    handled = true;
                    int length = widgets.length;
                    // Undoes the offset so array widgets see raw coordinates.
                    int rawX = x + offsetX;
                    int rawY = y + offsetY;
                    for (int i = 0; i < length; i++)
                        updateComponent(pointer, rawX, rawY, down, transition, widgets[i], false);
                }
            }
            if (down) {
                if (handled)
                    releaseAllPressed(pointer);
            } else
                holdAllPressed(pointer);
            // Keys marked pressed are re-sent on every event; keys marked releasePending are released and
            // their slot freed.
            for (int i = 0; i < buttonCount; i++) {
                KeyState state = buttonStates[i];
                if (state.pressed)
                    GameCanvas.instance.pressKey(state.code);
                else if (state.releasePending) {
                    // The release is sent before releasePointer swaps entries, while state still
                    // refers to this key.
                    GameCanvas.instance.releaseKey(state.code);
                    releasePointer(state.code);
                    // the last slot was swapped into this position
                    i--;
                }
            }
        }
    }

    /**
     * Runs on a down event. In single-touch mode, a state pressed for the first time becomes fired
     * and keeps pressed, so its key is sent. On later events pressed is dropped, so the key press
     * is sent once per hold. A fired state not pressed this event, for example after the pointer
     * slid off, becomes releasePending. In multi-touch mode the pointer joins or leaves heldBy,
     * and release waits until no other pointer holds the state.
     */
    private static void releaseButtonState(int pointer, KeyState state) {
        if (multiTouch) {
            if (!state.pressed) {
                state.heldBy[pointer] = false;
                if (state.fired) {
                    state.releasePending = true;
                    for (int i = 0; i < maxPointers; i++) {
                        if (i == pointer || !state.heldBy[i])
                            continue;
                        state.releasePending = false;
                    }
                }
            } else {
                state.heldBy[pointer] = true;
                state.pressed = !state.fired;
            }
        } else {
            state.releasePending = state.fired && !state.pressed;
            state.pressed &= !state.fired;
        }
        // fired stays set from the first press until a release clears it.
        state.fired |= state.pressed;
    }

    /**
     * Allocates heldBy on first use; otherwise clears pointers 1 and up, and sets pointer 0 from
     * fired.
     */
    private static void initPressedState(KeyState state) {
        if (state.heldBy == null)
            state.heldBy = new boolean[maxPointers];
        else {
            for (int i = 1; i < maxPointers; i++)
                state.heldBy[i] = false;
        }
        state.heldBy[0] = state.fired;
    }

    /**
     * Adds a widget once and returns true only then; null or an already registered widget returns
     * false without touching its arrays.
     */
    public static boolean register(Widget component) {
        boolean flag = false;
        if (component != null) {
            synchronized (lock) {
                if (activeComponents == null)
                    activeComponents = new Vector();
                if (activeComponents.indexOf(component) < 0) {
                    activeComponents.addElement(component);
                    // Contact arrays exist only while a widget is registered and are cleared again
                    // by unregister and removeByKeyCode.
                    component.contact = new boolean[maxPointers];
                    if (component.touchMode == (byte) 1)
                        component.pressedInside = new boolean[maxPointers];
                    flag = true;
                }
            }
        }
        return flag;
    }

    public static boolean not(boolean flag) { return !flag; }

    /**
     * True when a pointer other than except is in contact and, if pressedInside is given, began
     * inside; except -1 checks every pointer.
     */
    private static boolean hasOtherPressed(boolean[] contact, boolean[] pressedInside, int except) {
        for (int j = 0; j < maxPointers; j++) {
            if (j != except && contact[j] && (pressedInside == null || pressedInside[j]))
                return true;
        }
        return false;
    }

    /**
     * Code 0 drops the whole list and returns 0 without clearing the widgets' arrays. Codes in
     * [-64, 63] or 127 remove each matching widget and free its arrays, and any other code does
     * nothing. Returns the number of widgets removed.
     */
    public static int removeByKeyCode(byte keyCode) {
        int removed = 0;
        if (keyCode != (byte) 0 && keyCode < (byte) 64 && keyCode >= -64 || keyCode == (byte) 0 || keyCode == (byte) 127) {
            synchronized (lock) {
                if (activeComponents != null) {
                    if (keyCode != (byte) 0) {
                        int size = activeComponents.size();
                        for (int i = 0; i < size; i++) {
                            Widget component = (Widget) activeComponents.elementAt(i);
                            if (component.keyCode != keyCode)
                                continue;
                            activeComponents.removeElementAt(i);
                            component.contact = null;
                            component.pressedInside = null;
                            // Stepping back keeps the loop on the element that shifted into
                            // position i.
                            i--;
                            size--;
                            removed++;
                        }
                    } else
                        activeComponents = null;
                }
            }
        }
        return removed;
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * A fired key becomes a release (releasePending) only when no other pointer still holds it; in that
     * case its flags are cleared so it can fire again.
     */
    private static void releaseIfDone(int pointer, KeyState state) {
        if (state.fired) {
            state.releasePending = true;
            if (multiTouch) {
                state.heldBy[pointer] = false;
                for (int i = 0; i < maxPointers; i++) {
                    if (i == pointer || !state.heldBy[i])
                        continue;
                    state.releasePending = false;
                }
            }
            if (state.releasePending) {
                state.pressed = false;
                state.fired = false;
            }
        } else
            state.releasePending = false;
    }

    /**
     * Frees the widget's arrays only when it was actually registered; returns false when the list
     * is null or lacks it.
     */
    public static boolean unregister(Widget component) {
        boolean flag = false;
        synchronized (lock) {
            if (activeComponents != null) {
                flag = activeComponents.removeElement(component);
                if (flag) {
                    component.contact = null;
                    component.pressedInside = null;
                }
            }
            return flag;
        }
    }

    /**
     * Frees a code's entry by swapping it with the last live entry. Example: with A (slot 5), B
     * (slot 9) and C (slot 70), releasing A at index 0 moves C to index 0, points slot 70 at it
     * and sets slot 5 to -1. A is parked at index 2 for reuse.
     */
    private static void releasePointer(byte keyCode) {
        int slot = slotOf(keyCode);
        if (slot >= 0 && slot < buttonIndex.length) {
            int index = buttonIndex[slot];
            if (index >= 0) {
                buttonCount--;
                if (index < buttonCount) {
                    KeyState state = buttonStates[index];
                    KeyState last = buttonStates[buttonCount];
                    buttonStates[index] = last;
                    // last is live, so its code has a valid slot.
                    buttonIndex[slotOf(last.code)] = index;
                    buttonStates[buttonCount] = state;
                }
                buttonIndex[slot] = -1;
            }
        }
    }

    /**
     * For a code-127 widget, a press increments pendingEvent, capped at 127, and sets
     * pendingPressed. A release gives back ownState for the next press and turns a pending press
     * into a pending release.
     */
    private static void updateButtonTracking(Widget component) {
        if (component.ownState.pressed) {
            if (component.pendingEvent < 127)
                component.pendingEvent++;
            component.pendingPressed = true;
            component.pendingReleased = false;
        } else if (component.ownState.releasePending) {
            component.ownStateInUse = false;
            if (component.pendingPressed) {
                component.pendingReleased = true;
                component.pendingPressed = false;
            }
        }
    }

    // Maps a non-zero code in [-64, 63] to a slot; negative codes use slots 64..127
    private static int slotOf(byte keyCode) {
        // Examples: 5 maps to slot 5, -1 to 64, and -64 to 127; 0, 127 and codes outside the range
        // give -1.
        byte index = 0;
        if (keyCode != (byte) 0 && keyCode < (byte) 64 && keyCode >= -64) {
            if (keyCode < (byte) 0)
                index = (byte) (63 - keyCode);
            else
                index = keyCode;
        } else
            index = -1;
        return index;
    }

    public static void syncOffset() { setOffset(GameCanvas.instance.getViewOffsetX(), GameCanvas.instance.getViewOffsetY()); }

    /**
     * The arrays are allocated only once, with 128 entries to match the slots slotOf can return;
     * the offset is re-read from GameCanvas on every call.
     */
    public static void init() {
        if (buttonStates == null) {
            buttonStates = new KeyState[128];
            buttonIndex = new int[128];
            for (int i = 0; i < 128; i++)
                buttonIndex[i] = -1;
        }
        syncOffset();
    }

    /**
     * Meant to run once per frame after input: it computes touched, then clears touchPending so a
     * fire counts for one frame only.
     */
    public static void updateFlags() {
        synchronized (lock) {
            if (activeComponents != null)
                for (int size = activeComponents.size(), i = 0; i < size; i++) {
                    Widget widget = (Widget) activeComponents.elementAt(i);
                    // A widget counts as touched this frame if it fired since the last call or
                    // some pointer still touches it; touchPending is cleared afterwards.
                    if (multiTouch)
                        widget.touched = widget.touchPending || hasOtherPressed(widget.contact, null, -1);
                    else
                        widget.touched = widget.touchPending || widget.contact[0];
                    widget.touchPending = false;
                    // Own-state widgets also get latchInput on each call.
                    if (widget.keyCode == (byte) 127)
                        widget.latchInput();
                }
        }
    }

    /**
     * Drops every live key, sending a release for each state marked fired. The KeyState objects
     * stay in the array for reuse. It also clears contact and pending touches on registered
     * widgets, and code-127 widgets turn a pending press into a pending release with their
     * counters zeroed.
     */
    public static void reset() {
        synchronized (lock) {
            if (buttonCount > 0) {
                int length = buttonIndex.length;
                for (int i = 0; i < length; i++)
                    if (buttonIndex[i] >= 0)
                        buttonIndex[i] = -1;
                for (int i = 0; i < buttonCount; i++) {
                    KeyState state = buttonStates[i];
                    if (state.fired)
                        GameCanvas.instance.releaseKey(state.code);
                }
                buttonCount = 0;
            }
            if (activeComponents != null)
                for (int size = activeComponents.size(), i = 0; i < size; i++) {
                    Widget component = (Widget) activeComponents.elementAt(i);
                    component.touched = false;
                    component.touchPending = false;
                    for (int j = 0; j < maxPointers; j++) {
                        component.contact[j] = false;
                        // pressedInside exists only for touchMode 1 widgets.
                        if (component.touchMode == (byte) 1)
                            component.pressedInside[j] = false;
                    }
                    if (component.keyCode == (byte) 127) {
                        component.pendingReleased = component.pendingPressed;
                        component.pendingPressed = false;
                        component.pendingEvent = 0;
                        component.event = 0;
                        component.pressed = false;
                        component.released = false;
                    }
                }
        }
    }

    /**
     * Settles each live state for a pointer that is down.
     */
    private static void releaseAllPressed(int pointer) {
        for (int i = 0; i < buttonCount; i++)
            releaseButtonState(pointer, buttonStates[i]);
    }

    /**
     * Settles each live state for a pointer that was lifted.
     */
    private static void holdAllPressed(int pointer) {
        for (int i = 0; i < buttonCount; i++)
            releaseIfDone(pointer, buttonStates[i]);
    }
}
