package com.google.android.gms.drive;

/**
 * Stand-in for the metadata of a new Drive file: its title is the file's name in the device's
 * Drive folder. The folder keeps no MIME type (the picker lists the .txt files).
 */
public class MetadataChangeSet {

    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The MIME type is dropped, while the Drive API keeps it in the file's metadata.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
