/*
 * Walks a fixed list of file paths and answers true at the first one that exists, false if none
 * does; the Context is accepted but not kept, and every call checks the disk again.
 */
package tr.net.lorlabex.instagramanalysis.security;

import android.content.Context;

import java.io.File;

/**
 * Tells whether the device is rooted: an "su" binary in one of the usual places means it is.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    public RootChecker(Context context) {
    }

    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
