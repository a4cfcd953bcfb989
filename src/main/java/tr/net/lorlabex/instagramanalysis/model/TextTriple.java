/*
 * An immutable triple: the constructor sets all three texts once, with no null checks, and the
 * getters return the first two unchanged.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * Three texts, such as a username, the result of an action on it and the id of the result's icon.
 */
public class TextTriple {

    private String first;
    private String second;
    private String third;

    public TextTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
