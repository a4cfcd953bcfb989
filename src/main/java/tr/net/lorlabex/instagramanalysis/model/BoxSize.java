package tr.net.lorlabex.instagramanalysis.model;

/**
 * The three list counts of an account: width is mutual, height is fans, depth is not following
 * back.
 */
public class BoxSize {

    private int width;
    private int height;
    private int depth;

    public BoxSize() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
