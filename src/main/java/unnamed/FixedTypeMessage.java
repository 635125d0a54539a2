/*
 * Abstract value whose type code is always 1; subclasses report readiness.
 */
package unnamed;

public abstract class FixedTypeMessage extends Value {

    public abstract boolean isReady();

    public final short getTypeCode() {
        return 1;
    }

}
