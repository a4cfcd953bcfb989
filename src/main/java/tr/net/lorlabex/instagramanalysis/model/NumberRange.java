package tr.net.lorlabex.instagramanalysis.model;

/**
 * A pair of sums: minimum holds the total likes and maximum the total comments of an account's
 * medias.
 */
public class NumberRange {

    private int minimum;
    private int maximum;

    public NumberRange() {
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }
}
