/*
 * Immutable pixel rectangle with exclusive right and bottom edges, so width and height are plain
 * differences. BitmapUtils.findContentBounds builds one, or the full bitmap when no pixel
 * qualifies.
 */
package imaging;

/**
 * A box in bitmap pixels; right and bottom are exclusive.
 */
public class BoundingBox {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public BoundingBox(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * For left 3 and right 10 this gives 7, the columns 3 through 9.
     */
    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    @Override
    public String toString() {
        return "BoundingBox(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
