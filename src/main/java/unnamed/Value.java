/*
 * Abstract typed value with a type code, display name and equality test.
 */
package unnamed;

public abstract class Value {
    public abstract short getTypeCode();
    
    public abstract String getDisplayName();
    
    public abstract boolean isEqualTo(Value other);
}
