package com.google.android.gms.drive.query;

/**
 * Stand-in for the Drive query filter factory.
 */
public class Filters {

    public static Filter eq(SearchableField field, String value) {
        // The field is ignored; the value is always taken as a MIME type.
        return new Filter(value);
    }
}
