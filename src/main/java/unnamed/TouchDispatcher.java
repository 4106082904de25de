package unnamed;

import java.util.Vector;

public class TouchDispatcher {
    static int offsetX, offsetY;
    private static boolean multiTouch;
    private static Vector activeComponents;
    private static KeyState[] buttonStates;
    private static int buttonCount;
    /**
     * Reverse map from kindIndex slot to position in buttonStates, or -1 when the code has no live
     * state; entries for live codes always point below buttonCount.
     */
    private static int[] buttonIndex;
    private static int maxPointers = 1;
    private static final Object lock = new Object();

    private TouchDispatcher() {}

    private static int computeRepeatCount(int position, int scale, Widget widget, byte alignX) {
        int count = 0;
        int remainder = 0;
        long now = GameCanvas.currentTimeMillis();
        // Repeats continue only when a previous position is stored and the last sample came within
        // 50 ms; otherwise the stored fraction is dropped and this sample only sets the baseline.
        if (widget.layer > 0 && widget.keyCount >= 0 && now - widget.lastTime <= 50L) {
            int delta;
            if (widget.kind == alignX)
                delta = widget.keyCount - position;
            else
                delta = position - widget.keyCount;
            if (delta > 0) {
                // Converts the stored fraction from units of one layer step back into units of
                // scale, so the 1/1024 carry survives a change of size.
                int scaled = Math.abs(widget.repeatDelay) * scale / widget.layer;
                // Carry the leftover fraction (in 1/1024 units, rounded) into the new distance
                scaled = (delta + ((scaled % 1024 >= 512 ? 1 : 0) + scaled / 1024)) * widget.layer;
                count = scaled / scale;
                remainder = (scaled % scale) * 1024 / scale;
                // The sign of repeatDelay records which axis direction the fraction belongs to;
                // its magnitude is read back through Math.abs.
                if (widget.kind == alignX)
                    widget.repeatDelay = (short) (-remainder);
                else
                    widget.repeatDelay = (short) remainder;
            } else if (delta < 0)
                widget.repeatDelay = 0;
        } else
            widget.repeatDelay = 0;
        widget.lastTime = now;
        widget.keyCount = position;
        return count;
    }

    private static KeyState acquireButtonState(Widget component, boolean forPress) {
        KeyState state = null;
        if (component != null) {
            byte alignY = component.alignY;
            int slot = kindIndex(alignY);
            if (slot >= 0 && slot < buttonIndex.length) {
                int index = buttonIndex[slot];
                if (index >= 0)
                    state = buttonStates[index];
                else if (forPress) {
                    // Entries from buttonCount up are reused, so a recycled KeyState keeps its old
                    // modifiers array and flags until reset here.
                    state = buttonStates[buttonCount];
                    if (state == null) {
                        state = new KeyState();
                        buttonStates[buttonCount] = state;
                    } else {
                        state.repeat = false;
                        state.consumed = false;
                    }
                    if (multiTouch)
                        initPressedState(state);
                    state.code = alignY;
                    buttonIndex[slot] = buttonCount;
                    buttonCount++;
                }
            } else if (alignY == (byte) 127) {
                if (component.dragging)
                    state = component.listener;
                else if (forPress) {
                    state = component.listener;
                    if (state == null) {
                        state = new KeyState();
                        component.listener = state;
                    } else {
                        state.repeat = false;
                        state.consumed = false;
                    }
                    if (multiTouch)
                        initPressedState(state);
                    state.code = alignY;
                    component.dragging = true;
                }
            }
        }
        return state;
    }

    private static void fireRepeat(int pointer, int x, int y, Widget widget, byte code) {
        // Kinds 0 and 1 track y against height; every other kind tracks x against width with
        // alignX 2 as the reverse direction.
        int count = widget.kind != 0 && widget.kind != 1 ? computeRepeatCount(x, widget.width, widget, (byte) 2) : computeRepeatCount(y, widget.height, widget, (byte) 0);
        for (int i = 0; i < count; i++) {
            GameCanvas.instance.pressKey(code);
            GameCanvas.instance.releaseKey(code);
        }
    }

    private static void updateComponent(int pointer, int x, int y, boolean down, boolean transition, Widget widget, boolean registered) {
        if ((down || registered) && widget.enabled) {
            KeyState state = null;
            if (widget.contains(x, y)) {
                if (registered) {
                    // For alignX 1 a pointer counts as inside only if it pressed down inside or
                    // went down inside in this event, so sliding onto the widget does not trigger
                    // it.
                    if (widget.alignX != (byte) 1 || widget.prevKeyStates[pointer] || (down && transition))
                        widget.keyStates[pointer] = true;
                    if (!down) {
                        if (state == null)
                            state = acquireButtonState(widget, false);
                        // Once the key has fired, lifting inside marks the widget as touched for
                        // updateFlags and clears this pointer's contact.
                        if (state != null && state.consumed) {
                            widget.prevDown = true;
                            widget.keyStates[pointer] = false;
                        }
                    }
                }
                if (widget.alignX == (byte) 1) {
                    if (down && transition)
                        widget.prevKeyStates[pointer] = true;
                } else if (down)
                    if (widget.alignX == (byte) 0) {
                        if (state == null)
                            state = acquireButtonState(widget, true);
                        if (state != null)
                            state.pressed = true;
                    } else
                        fireRepeat(pointer, x, y, widget, widget.alignY);
            }
            if (widget.alignX == (byte) 1)
                if (down) {
                    if (widget.prevKeyStates[pointer]) {
                        if (state == null)
                            state = acquireButtonState(widget, true);
                        if (state != null)
                            state.pressed = true;
                    }
                } else {
                    // Fires the release only when this is the last pointer on the widget that
                    // started inside, and clears every other pointer's hold on the key.
                    if (multiTouch && widget.prevKeyStates[pointer] && (widget.keyStates[pointer] || widget.prevDown) && !hasOtherPressed(widget.keyStates, widget.prevKeyStates, pointer)) {
                        if (state == null)
                            state = acquireButtonState(widget, true);
                        if (state != null) {
                            for (int j = 0; j < maxPointers; j++) {
                                if (j == pointer)
                                    continue;
                                state.modifiers[j] = false;
                            }
                        }
                        widget.prevDown = true;
                        widget.keyStates[pointer] = false;
                    }
                    widget.prevKeyStates[pointer] = false;
                }
            else if (widget.alignX == (byte) 2 && transition && !down)
                widget.keyCount = -1;
        }
    }

    public static void onInput(int pointer, int x, int y, boolean down, boolean transition, Widget[] widgets) {
        if (activeComponents != null || widgets != null) {
            x -= offsetX;
            y -= offsetY;
            // Flags are rebuilt from scratch for every input event; only states that
            // updateComponent touches again stay pressed.
            for (int i = 0; i < buttonCount; i++) {
                KeyState state = buttonStates[i];
                state.pressed = false;
                state.repeat = false;
            }
            boolean handled = false;
            synchronized (lock) {
                if (activeComponents != null) {
                    handled = true;
                    for (int count = activeComponents.size(), i = 0; i < count; i++) {
                        Widget component = (Widget) activeComponents.elementAt(i);
                        // Contact is recomputed per event, so clear it before updateComponent sets
                        // it again.
                        component.keyStates[pointer] = false;
                        updateComponent(pointer, x, y, down, transition, component, true);
                        if (!down && component.alignX == (byte) 1)
                            component.prevKeyStates[pointer] = false;
                        if (component.alignY == (byte) 127 && component.dragging) {
                            if (down)
                                releaseButtonState(pointer, component.listener);
                            else
                                releaseIfDone(pointer, component.listener);
                            updateButtonTracking(component);
                        }
                    }
                }
                if (widgets != null) {
                    handled = true;
                    int length = widgets.length;
                    // Passed-in widgets are tested in raw screen coordinates, while registered
                    // ones use offset-adjusted coordinates.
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
            // Keys marked pressed are re-sent on every event; keys marked repeat are released and
            // their slot freed.
            for (int i = 0; i < buttonCount; i++) {
                KeyState state = buttonStates[i];
                if (state.pressed)
                    GameCanvas.instance.pressKey(state.code);
                else if (state.repeat) {
                    GameCanvas.instance.releaseKey(state.code);
                    releasePointer(state.code);
                    // the last slot was swapped into this position
                    i--;
                }
            }
        }
    }

    private static void releaseButtonState(int pointer, KeyState state) {
        if (multiTouch) {
            if (!state.pressed) {
                state.modifiers[pointer] = false;
                if (state.consumed) {
                    state.repeat = true;
                    for (int i = 0; i < maxPointers; i++) {
                        if (i == pointer || !state.modifiers[i])
                            continue;
                        state.repeat = false;
                    }
                }
            } else {
                state.modifiers[pointer] = true;
                // A key that has already fired stays held but is not re-pressed.
                state.pressed = !state.consumed;
            }
        } else {
            state.repeat = state.consumed && !state.pressed;
            state.pressed &= !state.consumed;
        }
        // consumed stays set from the first press until a release clears it.
        state.consumed |= state.pressed;
    }

    private static void initPressedState(KeyState state) {
        // Arrays are sized by maxPointers, so changing maxPointers after states exist would leave
        // them too short.
        if (state.modifiers == null)
            state.modifiers = new boolean[maxPointers];
        else {
            for (int i = 1; i < maxPointers; i++)
                state.modifiers[i] = false;
        }
        // Pointer 0 inherits whether the key was already held.
        state.modifiers[0] = state.consumed;
    }

    public static boolean register(Widget component) {
        boolean flag = false;
        if (component != null) {
            synchronized (lock) {
                if (activeComponents == null)
                    activeComponents = new Vector();
                if (activeComponents.indexOf(component) < 0) {
                    activeComponents.addElement(component);
                    // Contact arrays exist only while a widget is registered and are cleared again
                    // by unregister and removeByKind.
                    component.keyStates = new boolean[maxPointers];
                    if (component.alignX == (byte) 1)
                        component.prevKeyStates = new boolean[maxPointers];
                    flag = true;
                }
            }
        }
        return flag;
    }

    public static boolean not(boolean flag) { return !flag; }

    private static boolean hasOtherPressed(boolean[] pressed, boolean[] held, int except) {
        for (int j = 0; j < maxPointers; j++) {
            if (j != except && pressed[j] && (held == null || held[j]))
                return true;
        }
        return false;
    }

    public static int removeByKind(byte alignY) {
        int removed = 0;
        // Accepts slot codes, 127, or 0; zero drops all registrations without clearing their
        // arrays.
        if (alignY != (byte) 0 && alignY < (byte) 64 && alignY >= -64 || alignY == (byte) 0 || alignY == (byte) 127) {
            synchronized (lock) {
                if (activeComponents != null) {
                    if (alignY != (byte) 0) {
                        int size = activeComponents.size();
                        for (int i = 0; i < size; i++) {
                            Widget component = (Widget) activeComponents.elementAt(i);
                            if (component.alignY != alignY)
                                continue;
                            activeComponents.removeElementAt(i);
                            component.keyStates = null;
                            component.prevKeyStates = null;
                            // Step back so the element moved into index i is checked too.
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
     * A fired key becomes a release (repeat) only when no other pointer still holds it; in that
     * case its flags are cleared so it can fire again.
     */
    private static void releaseIfDone(int pointer, KeyState state) {
        if (state.consumed) {
            state.repeat = true;
            if (multiTouch) {
                state.modifiers[pointer] = false;
                for (int i = 0; i < maxPointers; i++) {
                    if (i == pointer || !state.modifiers[i])
                        continue;
                    state.repeat = false;
                }
            }
            if (state.repeat) {
                state.pressed = false;
                state.consumed = false;
            }
        } else
            state.repeat = false;
    }

    public static boolean unregister(Widget component) {
        boolean flag = false;
        synchronized (lock) {
            if (activeComponents != null) {
                flag = activeComponents.removeElement(component);
                if (flag) {
                    component.keyStates = null;
                    component.prevKeyStates = null;
                }
            }
            return flag;
        }
    }

    private static void releasePointer(byte alignY) {
        int slot = kindIndex(alignY);
        if (slot >= 0 && slot < buttonIndex.length) {
            int index = buttonIndex[slot];
            if (index >= 0) {
                // Swap-remove: the last live state fills the hole so live entries stay in
                // 0..buttonCount-1, and the freed object is kept at the end for reuse.
                buttonCount--;
                if (index < buttonCount) {
                    KeyState state = buttonStates[index];
                    KeyState last = buttonStates[buttonCount];
                    buttonStates[index] = last;
                    buttonIndex[kindIndex(last.code)] = index;
                    buttonStates[buttonCount] = state;
                }
                buttonIndex[slot] = -1;
            }
        }
    }

    private static void updateButtonTracking(Widget component) {
        if (component.listener.pressed) {
            // Count is capped so it fits in a byte.
            if (component.pendingEvent < 127)
                component.pendingEvent++;
            component.pendingPressed = true;
            component.pendingReleased = false;
        } else if (component.listener.repeat) {
            component.dragging = false;
            if (component.pendingPressed) {
                component.pendingReleased = true;
                component.pendingPressed = false;
            }
        }
    }

    // Maps a non-zero code in [-64, 63] to a slot; negative codes use slots 64..127
    private static int kindIndex(byte alignY) {
        byte index = 0;
        if (alignY != (byte) 0 && alignY < (byte) 64 && alignY >= -64) {
            if (alignY < (byte) 0)
                index = (byte) (63 - alignY);
            else
                index = alignY;
        } else
            index = -1;
        return index;
    }

    public static void syncOffset() { setOffset(GameCanvas.instance.getViewOffsetX(), GameCanvas.instance.getViewOffsetY()); }

    public static void init() {
        if (buttonStates == null) {
            buttonStates = new KeyState[128];
            buttonIndex = new int[128];
            for (int i = 0; i < 128; i++)
                buttonIndex[i] = -1;
        }
        syncOffset();
    }

    public static void updateFlags() {
        synchronized (lock) {
            if (activeComponents != null)
                for (int size = activeComponents.size(), i = 0; i < size; i++) {
                    Widget widget = (Widget) activeComponents.elementAt(i);
                    // A widget counts as touched this frame if it fired since the last call or
                    // some pointer still touches it; prevDown is cleared afterwards.
                    if (multiTouch)
                        widget.focusable = widget.prevDown || hasOtherPressed(widget.keyStates, null, -1);
                    else
                        widget.focusable = widget.prevDown || widget.keyStates[0];
                    widget.prevDown = false;
                    if (widget.alignY == (byte) 127)
                        widget.latchInput();
                }
        }
    }

    public static void reset() {
        synchronized (lock) {
            if (buttonCount > 0) {
                int length = buttonIndex.length;
                for (int i = 0; i < length; i++)
                    if (buttonIndex[i] >= 0)
                        buttonIndex[i] = -1;
                // Keys still held are released to the canvas before all slots are cleared.
                for (int i = 0; i < buttonCount; i++) {
                    KeyState state = buttonStates[i];
                    if (state.consumed)
                        GameCanvas.instance.releaseKey(state.code);
                }
                buttonCount = 0;
            }
            if (activeComponents != null)
                for (int size = activeComponents.size(), i = 0; i < size; i++) {
                    Widget component = (Widget) activeComponents.elementAt(i);
                    component.focusable = false;
                    component.prevDown = false;
                    for (int j = 0; j < maxPointers; j++) {
                        component.keyStates[j] = false;
                        if (component.alignX == (byte) 1)
                            component.prevKeyStates[j] = false;
                    }
                    if (component.alignY == (byte) 127) {
                        // A press still pending is turned into a release so the widget does not
                        // stay stuck down.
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

    private static void releaseAllPressed(int pointer) {
        for (int i = 0; i < buttonCount; i++)
            releaseButtonState(pointer, buttonStates[i]);
    }

    private static void holdAllPressed(int pointer) {
        for (int i = 0; i < buttonCount; i++)
            releaseIfDone(pointer, buttonStates[i]);
    }
}
