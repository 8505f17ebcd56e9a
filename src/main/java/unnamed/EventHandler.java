/*
 * Callback taking a sender, an integer event type and a data object.
 */
package unnamed;

public interface EventHandler {
	void onEvent(Object sender, int eventType, Object data);
}
