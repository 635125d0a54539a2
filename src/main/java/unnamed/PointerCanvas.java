package unnamed;

/**
 * A tab that handles pointer presses on its content itself.
 */
public interface PointerCanvas {

	/** @return whether the tab takes the pointer press itself */
	boolean consumesPointer();
}
