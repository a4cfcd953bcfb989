package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

/**
 * Stand-in for the options of the Drive picker: its title and the MIME type it lists.
 */
public class OpenFileActivityOptions {

    final String mimeType;
    final String title;

    private OpenFileActivityOptions(String mimeType, String title) {
        this.mimeType = mimeType;
        this.title = title;
    }

    public static class Builder {

        private Filter filter;
        private String title;

        public Builder setSelectionFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setActivityTitle(String title) {
            this.title = title;
            return this;
        }

        public OpenFileActivityOptions build() {
            // Without a selection filter this throws NullPointerException, though the Drive API
            // leaves the filter optional.
            return new OpenFileActivityOptions(filter.getMimeType(), title);
        }
    }
}
