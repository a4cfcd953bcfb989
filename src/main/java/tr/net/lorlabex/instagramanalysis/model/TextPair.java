/*
 * Immutable once built: the constructor sets both texts, accepts nulls as given, and the two
 * getters read them back unchanged.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * Two texts, such as a parameter name and its value.
 */
public class TextPair {

    private String first;
    private String second;

    public TextPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
