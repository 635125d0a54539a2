/*
 * Callback receiving key and value pairs, one pair per call.
 */
package unnamed;

public interface KeyValueListener {
    void accept(String key, String value);
}
