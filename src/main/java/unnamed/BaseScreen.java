package unnamed;

/**
 * Base class for screens.
 */
public abstract class BaseScreen extends CommandCanvas {
    static {
        new Bootstrap();
    }

    public BaseScreen(byte seconds) {
        this();
    }

    public BaseScreen() {
    }

    protected void pointerPressed(int xCoordinate, int yCoordinate) {
        super.pointerPressed(xCoordinate, yCoordinate);
    }

    protected void pointerDragged(int xCoordinate, int yCoordinate) {
        super.pointerDragged(xCoordinate, yCoordinate);
    }

    protected void pointerReleased(int xCoordinate, int yCoordinate) {
        super.pointerReleased(xCoordinate, yCoordinate);
    }

    protected final synchronized void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }
}
