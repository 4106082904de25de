/*
 * Callback that receives a player, an event name and the data for that event.
 */
package unnamed;

public interface EventListener {
   void onEvent(Player player, String event, Object data);
}
