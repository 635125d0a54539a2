/*
 * Stores a box as edges, so setBounds(0, 10, 50, 20) keeps [0,10,50,30]; contains is strict,
 * leaving points on any edge, such as (0, 15), outside.
 */
package unnamed;

/**
 * Rectangle.
 *
 */
public final class Rectangle {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rectangle() {
    }

    public Rectangle(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }
    
    public final boolean contains(int x, int y) {
        return (x > left && y > top && x < right && y < bottom);
    }

    public final String toString() {
        return "[" + left + "," + top + "," + right + "," + bottom + "]";
    }
}
