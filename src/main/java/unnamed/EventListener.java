package unnamed;

/**
 * Receives named events such as completion or errors from a player.
 */
public interface EventListener {
   void onEvent(MediaPlayer2 player, String event, Object data);
}
