/*
 * Callback that receives an integer value together with a boolean flag.
 */
package unnamed;

public interface ValueListener {

   void onChange(int value, boolean flag);
}
