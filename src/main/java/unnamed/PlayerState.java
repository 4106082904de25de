/*
 * Defines the player states, each with a fixed integer code and a successors list. The static
 * initializer fills the lists after every constant exists. Idle, End and Error list all ten
 * states, including themselves. The others list a short fixed set.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public enum PlayerState {

    Idle(200),
    Initialized(200),
    Preparing(200),
    Prepared(300),
    Started(400),
    Stopped(300),
    Paused(300),
    PlaybackCompleted(300),
    End(0),
    Error(200);

    /**
     * A raw, fixed-size list from Arrays.asList. It stays null until the static block below has
     * run.
     */
    List successors;
    private final int stateCode;

    PlayerState(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }

    static {
        // Each state gets its own backing array, so a set() on one list never reaches another.
        Idle.successors = Arrays.asList(copyValues());
        Initialized.successors = Arrays.asList(new PlayerState[]{Idle});
        Preparing.successors = Arrays.asList(new PlayerState[]{Initialized, Stopped});
        Prepared.successors = Arrays.asList(new PlayerState[]{Initialized, Preparing, Stopped});
        Started.successors = Arrays.asList(new PlayerState[]{Prepared, Paused, PlaybackCompleted});
        Stopped.successors = Arrays.asList(new PlayerState[]{Prepared, Started, Paused, PlaybackCompleted});
        Paused.successors = Arrays.asList(new PlayerState[]{Started});
        PlaybackCompleted.successors = Arrays.asList(new PlayerState[]{Started});
        End.successors = Arrays.asList(copyValues());
        Error.successors = Arrays.asList(copyValues());
    }

    /**
     * Returns a new array of all constants in declaration order, from Idle through Error.
     */
    public static PlayerState[] copyValues() {
        return (PlayerState[]) values().clone();
    }
}
