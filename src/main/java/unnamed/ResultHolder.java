package unnamed;

/**
 * Holds an object list
 */
public final class ResultHolder {
    ObjectList2 list = null;

    public ResultHolder(ObjectList2 heap) {
        list = heap;
    }

    public ResultHolder() {
        list = new ObjectList();
    }
}
