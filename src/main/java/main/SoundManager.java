/*
 * Keeps six sound slots: 0 and 1 hold logo and opening sounds, and 2 to 5 hold effects. load
 * builds a player per slot and play starts one at once. queue and requestStop only record a slot,
 * and a per-frame update call performs them later. All state is static and holds a single pending
 * play and a single pending stop, so a later request replaces an earlier one. Starting any effect
 * first silences every effect slot.
 */
package main;

import common.GameSettings;
import common.SoundPlayer;

public final class SoundManager {
    private static SoundPlayer[] slots = new SoundPlayer[6];
    public static int playingSlot = -1;
    private static int pendingSlot = -1;
    private static int stopSlot = -1;
    private static boolean pendingLoop = false;
    /**
     * Count of update calls to wait before a queued slot plays; it counts down only while a slot
     * is pending.
     */
    public static int delayFrames;

    public static final void queue(int slot, boolean loop) {
        stopEffects();
        pendingSlot = slot;
        pendingLoop = loop;
    }

    public static final boolean play(int slot, boolean loop) {
        if (slot >= 0 && slot < 6 && slots[slot] != null && GameSettings.soundOn) {
            // Slots 0 and 1 play over effects without stopping them.
            if (slot >= 2) stopEffects();
            slots[slot].playSound(-1, -1, loop);
        }

        // Set even when nothing sounded because sound is off or the slot is empty or out of range.
        playingSlot = slot;
        return true;
    }

    public static final void requestStop(int slot) {
        if (slot >= 0 && slot < 6 && slots[slot] != null) {
            stopSlot = slot;
        }

        // playingSlot clears now, though the player itself stops only at the next update.
        if (slot == playingSlot) {
            playingSlot = -1;
        }
    }

    public static final void stopEffects() {
        // Each effect is stopped now: a held stop would keep only the last slot and would stop
        // the effect that play() starts right after.
        for (int i = 2; i < 6; ++i) {
            if (slots[i] != null) slots[i].stopAll();
        }

        playingSlot = -1;
    }

    // Per-frame tick: performs a requested stop, then plays the queued slot once the delay has run out.
    public static final void update() {
        if (stopSlot >= 0) {
            // Needed because unload may empty the slot after its stop was requested.
            if (slots[stopSlot] != null) {
                slots[stopSlot].stopAll();
            }

            stopSlot = -1;
        }

        if (pendingSlot >= 0) {
            if (delayFrames > 0) {
                --delayFrames;
            } else {
                // play always returns true, so a queued slot gets exactly one attempt.
                if (play(pendingSlot, pendingLoop)) {
                    pendingSlot = -1;
                }
            }
        }
    }

    public static final int load(int slot, int soundType, int volume) {
        // Returns 1 here, as for an unknown or already-loaded slot, so 1 alone does not show why
        // nothing loaded.
        if (!GameSettings.soundOn) return 1;
        String name;
        switch (slot) {
            case 0:
                name = "CompanyLogo";
                break;
            case 1:
                name = "opening_1";
                break;
            case 2:
                name = "win_game";
                break;
            case 3:
                name = "lose_game";
                break;
            case 4:
                name = "drop";
                break;
            case 5:
                name = "select";
                break;
            default:
                return 1;
        }

        // Any queued play is cancelled even when this slot turns out to be loaded already.
        pendingSlot = -1;
        pendingLoop = false;
        if (slots[slot] == null) {
            slots[slot] = new SoundPlayer();
            slots[slot].setSound(soundType, volume, name);
            return 0;
        } else {
            return 1;
        }
    }

    public static final int unload(int slot) {
        if (slots[slot] != null) {
            requestStop(slot);
            slots[slot].release();
            slots[slot] = null;
        }

        if (slot == playingSlot) {
            playingSlot = -1;
        }

        return 0;
    }

    public static final int unloadEffects() {
        // Slots 0 and 1 stay loaded.
        for (int i = 2; i < 6; ++i) {
            unload(i);
        }

        playingSlot = -1;
        return 0;
    }
}
