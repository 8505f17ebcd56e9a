package unnamed;

/**
 * Emits particles into a particle system for each elapsed time step.
 */
public interface DialogueCallback {
	
	void emit(final Renderer effect, final int dt); 
	
}
