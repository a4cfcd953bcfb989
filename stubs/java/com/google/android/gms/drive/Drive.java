/*
 * The account is ignored, so all accounts share one folder; real Drive keeps accounts apart.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Stand-in for the Drive Android API (not served here): a small working replacement that keeps
 * files and folders on the device, in the "drive" folder of the app's files dir.
 */
public class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context);
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }

    static File root(Context context) {
        File root = new File(context.getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }
}
