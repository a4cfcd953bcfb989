/*
 * An immutable pair: the constructor fixes both strings, neither is checked for null, and the
 * getters only read them back.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * A key and its value, such as a user id and its username.
 */
public class KeyValue {

    private String key;
    private String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
