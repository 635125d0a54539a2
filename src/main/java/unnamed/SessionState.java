/*
 * Mutable holder for an index and a total, both starting at zero, and three separate Rectangle
 * instances.
 */
package unnamed;

final class SessionState {

   int index = 0;
   int total = 0;
   Rectangle queueA = new Rectangle();
   Rectangle queueB = new Rectangle();
   Rectangle queueC = new Rectangle();

   private SessionState(byte marker) {
   }

   SessionState() {
      this((byte) 0);
   }
}
