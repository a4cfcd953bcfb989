package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for a Drive folder: a folder in the device's Drive folder.
 */
public class DriveFolder {

    final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }
}
