package unnamed;

public class SlotManager {

    private BaseScene[] slots = null;

    private int currentSlot = -1;

    private int pendingSlot = -1;

    private boolean pendingRestart = false;

    private boolean needsResume = false;

    private long deadline = -1L;

    private void startTimer() {
        // Sets an absolute deadline of now plus the scene's configured delay in milliseconds.
        deadline = System.currentTimeMillis() + slots[currentSlot].config.delay;
    }

    private void clearTimer() {
        deadline = -1L;
    }

    /**
     * Registers a scene into the given slot index, optionally updating its configuration.
     */
    public void setSlot(int slot, BaseScene scene, Settings settings) {
        if (slots == null || scene == null || slot < 0 || slot >= slots.length) {
            return;
        }
        // Registering the scene already in a slot does nothing, so it is not destroyed.
        if (scene.equals(slots[slot])) {
            return;
        }
        scene.slotIndex = slot;
        if (slots[slot] != null) {
            slots[slot].destroy();
            slots[slot] = null;
        }
        slots[slot] = scene;
        if (settings != null) {
            scene.config.copyFrom(settings);
        }
    }

    /**
     * Returns the identifier of the active slot or -1 when none is available.
     */
    public int getCurrentSlot() {
        return slots != null && currentSlot >= 0 ? currentSlot : -1;
    }

    /**
     * Prepares the internal storage for the requested amount of scenes.
     */
    public void init(int slotCount, Object userData) {
        // Runs only once; later calls keep the first slot count and user data.
        if (slots != null) {
            return;
        }
        BaseScene.root = this;
        BaseScene.userData = userData;
        slots = new BaseScene[slotCount];
    }

    /**
     * Queues a transition request for the next update cycle.
     */
    void setPendingInternal(int slot, boolean restart) {
        pendingSlot = slot;
        pendingRestart = restart;
    }

    /**
     * Queues a transition request for the next update cycle.
     */
    public void setPending(int slot, boolean restart) {
        pendingSlot = slot;
        pendingRestart = restart;
    }

    /**
     * Sets a flag bit on the active scene and forwards it, unless a transition is pending.
     */
    public void setFlag(int flag) {
        if (slots == null || pendingSlot >= 0 || currentSlot < 0 || slots[currentSlot] == null) {
            return;
        }
        // Flags count from 16; flag 16 maps to bit 0 of the scene's heldKeys field.
        slots[currentSlot].heldKeys |= 1 << (flag - 16);
        slots[currentSlot].onKeyDown(flag);
    }

    /**
     * Reactivates the active scene and restarts its timer when configured.
     */
    public void resume() {
        if (slots == null || pendingSlot >= 0 || currentSlot < 0 || slots[currentSlot] == null) {
            return;
        }
        slots[currentSlot].activate(true);
        if (slots[currentSlot].config.resetOnEnter) {
            slots[currentSlot].heldKeys = 0;
            slots[currentSlot].active = true;
        }
        if (slots[currentSlot].config.resumeTimer) {
            startTimer();
        }
    }

    /**
     * Stops the timer and notifies the active scene that it lost focus.
     */
    public void suspend() {
        if (slots == null || pendingSlot >= 0 || currentSlot < 0 || slots[currentSlot] == null) {
            return;
        }
        clearTimer();
        slots[currentSlot].onFocusChanged(true);
    }

    /**
     * Clears a previously set flag bit on the current scene.
     */
    public void clearFlag(int flag) {
        if (slots == null || pendingSlot >= 0 || currentSlot < 0 || slots[currentSlot] == null) {
            return;
        }
        slots[currentSlot].heldKeys &= ~(1 << (flag - 16));
        slots[currentSlot].onKeyUp(flag);
    }

 
    /**
     * Processes pending slot commands and dispatches scene callbacks.
     */
    public void update(Graphics g) {
        if (slots == null) {
            return;
        }
        // A pending resume uses up this whole update; any queued transition waits for the next
        // call.
        if (needsResume) {
            if (pendingSlot < 0 && currentSlot >= 0 && slots[currentSlot] != null) {
                slots[currentSlot].activate(true);
                if (slots[currentSlot].config.resetOnEnter) {
                    slots[currentSlot].heldKeys = 0;
                    slots[currentSlot].active = true;
                }
                if (slots[currentSlot].config.resumeTimer) {
                    slots[currentSlot].onDraw(g);
                    startTimer();
                }
            }
            needsResume = false;
            return;
        }
        if (pendingSlot >= 0) {
            clearTimer();
            if (currentSlot >= 0 && slots[currentSlot] != null) {
                if (slots[currentSlot].config.notifyTransitions) {
                    slots[currentSlot].onFocusChanged(false);
                }
                if (slots[currentSlot].config.destroyOnLeave) {
                    // Scenes whose config has destroyOnLeave set are destroyed when left, so the slot must
                    // be set again before returning to it.
                    slots[currentSlot].destroy();
                    slots[currentSlot] = null;
                }
            }
            // An out-of-range or empty target leaves the current scene as it is, but the request
            // is still cleared.
            if (pendingSlot < slots.length && slots[pendingSlot] != null) {
                slots[pendingSlot].previousSlot = currentSlot;
                currentSlot = pendingSlot;
                if (slots[pendingSlot].config.resetOnEnter) {
                    slots[pendingSlot].heldKeys = 0;
                    slots[pendingSlot].active = true;
                }
                if (slots[pendingSlot].config.notifyTransitions) {
                    slots[pendingSlot].activate(false);
                }
                if (pendingRestart) {
                    slots[pendingSlot].onDraw(g);
                    startTimer();
                }
            }
            pendingSlot = -1;
            return;
        }
        if (currentSlot < 0 || deadline < 0L) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Comparing a difference, not the raw times, keeps the check right if the clock values
        // wrap.
        if (deadline - now < 0L) {
            slots[currentSlot].onTick(g);
            if (slots[currentSlot].config.repeat) {
                slots[currentSlot].onDraw(g);
                startTimer();
            } else {
                clearTimer();
            }
            if (slots[currentSlot].active) {
                slots[currentSlot].onEnter();
            }
        }
    }
}
