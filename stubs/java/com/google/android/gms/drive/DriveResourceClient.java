package com.google.android.gms.drive;

import android.content.Context;

/**
 * Stand-in for the Drive client that reads and writes files, kept in the device's Drive folder.
 */
public class DriveResourceClient {

    private final Context context;

    DriveResourceClient(Context context) {
        this.context = context;
    }
}
