/*
 * Abstract base carrying one protected active flag for subclasses.
 */
package unnamed;

public abstract class FlaggedBase {

    protected boolean active;

}
