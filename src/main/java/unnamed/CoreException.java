package unnamed;

public final class CoreException extends RuntimeException {
}
