package com.google.android.gms.drive.query;

/**
 * Stand-in for a Drive query filter: the MIME type that files must have.
 */
public class Filter {

    final String mimeType;

    Filter(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
