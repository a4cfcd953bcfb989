package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the contents of a Drive file: new contents are written to memory until
 * DriveResourceClient.createFile stores them; opened contents read the file in the device's Drive
 * folder.
 */
public class DriveContents {

    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final File file;

    DriveContents(File file) {
        this.file = file;
    }

    /**
     * Writes always go to an in-memory buffer, even for contents opened from a file, and reach
     * disk only through createFile.
     */
    public OutputStream getOutputStream() {
        return written;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
