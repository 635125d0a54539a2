/*
 * One unit of I/O work that callers run through execute, which may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface IoAction {
    void execute() throws IOException;
}
