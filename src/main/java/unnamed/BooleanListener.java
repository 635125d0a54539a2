package unnamed;

// Callback that takes a boolean result

public interface BooleanListener {
    void onResult(boolean p1);
}
