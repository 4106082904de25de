/*
 * Rule table for player operations: each constant lists the states in which it may be called and,
 * as targetState, the state it leads to, with null meaning the state stays as it is. checkAllowed
 * tests a player's current state against that list, resetting a player in Error first.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public enum PlayerAction {

	setVolume(null, Arrays.asList(
			PlayerState.Idle,
			PlayerState.Initialized,
			PlayerState.Stopped,
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.PlaybackCompleted)),
	/**
	 * Also allowed from Paused and PlaybackCompleted, but not from Stopped, which has to go
	 * through prepare to reach Prepared first.
	 */
	start(PlayerState.Started, Arrays.asList(
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.PlaybackCompleted)),
	stop(PlayerState.Stopped, Arrays.asList(
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Stopped,
			PlayerState.Paused,
			PlayerState.PlaybackCompleted)),
	setLooping(null, Arrays.asList(
			PlayerState.Idle,
			PlayerState.Initialized,
			PlayerState.Stopped,
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.PlaybackCompleted)),
	/**
	 * Allowed only in Idle, so a used player must go through reset before taking a new source.
	 */
	setDataSource(PlayerState.Initialized, Arrays.asList(
			PlayerState.Idle)),
	setAudioStreamType(null, Arrays.asList(
			PlayerState.Idle,
			PlayerState.Initialized,
			PlayerState.Stopped,
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.PlaybackCompleted)),
	seekTo(null, Arrays.asList(
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.PlaybackCompleted)),
	/**
	 * The only list written out here that includes Error.
	 */
	reset(PlayerState.Idle, Arrays.asList(
			PlayerState.Idle,
			PlayerState.Initialized,
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.Stopped,
			PlayerState.PlaybackCompleted,
			PlayerState.Error)),
	prepare(PlayerState.Prepared, Arrays.asList(
			PlayerState.Initialized,
			PlayerState.Stopped)),
	/**
	 * Leads to Preparing, a state that none of the lists written out here contains.
	 */
	prepareAsync(PlayerState.Preparing, Arrays.asList(
			PlayerState.Initialized,
			PlayerState.Stopped)),
	pause(PlayerState.Paused, Arrays.asList(
			PlayerState.Started,
			PlayerState.Paused)),
	getCurrentPosition(null, Arrays.asList(
			PlayerState.Idle,
			PlayerState.Initialized,
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.Stopped,
			PlayerState.PlaybackCompleted)),
	getDuration(null, Arrays.asList(
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.Stopped,
			PlayerState.PlaybackCompleted)),
	isPlaying(null, Arrays.asList(
			PlayerState.Idle,
			PlayerState.Initialized,
			PlayerState.Prepared,
			PlayerState.Started,
			PlayerState.Paused,
			PlayerState.Stopped,
			PlayerState.PlaybackCompleted)),
	/**
	 * release and newInstance take their lists from PlayerState.copyValues().
	 */
	release(PlayerState.End, Arrays.asList(PlayerState.copyValues())),
	newInstance(PlayerState.Idle, Arrays.asList(PlayerState.copyValues()));


	private PlayerAction(PlayerState next, List allowed) {
		this.targetState = next;
		this.allowedStates = allowed;
	}

	/**
	 * contains compares with equals, which for enum constants is identity.
	 */
	private boolean isAllowedIn(PlayerState current) {
		return allowedStates.contains(current);
	}

	/**
	 * A player in Error is reset first, so the check then runs against the reset player's state;
	 * reset itself is allowed in Error.
	 */
	public boolean checkAllowed(AudioPlayer player) {

		if (player.state == PlayerState.Error && this != reset) {
			player.reset();
		}
		// Never moves the player to targetState; apart from the reset on Error it only reports.
		return isAllowedIn(player.state);
	}

	final PlayerState targetState;
	private final List allowedStates;
}
