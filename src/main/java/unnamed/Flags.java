/*
 * Sixteen shared static boolean flags, all false at start.
 */
package unnamed;

public final class Flags
{
	public static boolean flags[] = new boolean[16];
}
