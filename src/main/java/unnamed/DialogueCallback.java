package unnamed;

/**
 * Receives a renderer together with an integer result value.
 */
public interface DialogueCallback {
	
	void onResult(final Renderer renderer, final int value); 
	
}
