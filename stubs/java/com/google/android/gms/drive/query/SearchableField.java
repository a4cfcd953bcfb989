package com.google.android.gms.drive.query;

/**
 * Stand-in for the Drive fields a query can filter on.
 */
public class SearchableField {

    public static final SearchableField MIME_TYPE = new SearchableField();
}
