package unnamed;

public final class CoreException extends Exception {
}
