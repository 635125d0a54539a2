/*
 * Start, pause and stop operations, each returning a Result status.
 */
package unnamed;

public interface Lifecycle {
    Result start();
    
    Result pause();
    
    Result stop();
}
