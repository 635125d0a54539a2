/*
 * IOException that keeps only the message; the two extra constructor arguments are ignored.
 */
package unnamed;

import java.io.IOException;

/**
 * Exception for validation errors.
 */
public final class ValidationException extends IOException {

    public ValidationException(String s, Object o, Object o2) {
        super(s);
    }

}
