/*
 * Single callback that receives a Task together with its Result.
 */
package unnamed;

public interface ChangeListener {
	public void onChange( Task task, Result result );
}
