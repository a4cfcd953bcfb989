/*
 * Rebuilds the text the field would hold after an edit and keeps the edit only when that text
 * parses as a number no greater than max.
 */
package tr.net.lorlabex.instagramanalysis.api;

import android.text.InputFilter;
import android.text.Spanned;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Lets a number field take only what keeps its value at most max. The lower bound min is checked
 * where the value is used, since a number below it can be the start of a valid one.
 */
public class RangeInputFilter implements InputFilter {

    private final int max;

    public RangeInputFilter(int min, int max) {
        this.max = max;
    }

    /** The least value is the remote config value minKey. */
    public RangeInputFilter(String minKey, int max) {
        this((int) FirebaseRemoteConfig.getInstance().getLong(minKey), max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The edit replaces dest's dstart to dend with source's start to end. For example, dest
        // "12" with "3" typed at the end gives "123", which with max 100 is refused by returning
        // the empty string.
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        // Clearing the field is always allowed, so every digit can be deleted; returning null
        // keeps the edit as typed.
        if (result.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(result) <= max ? null : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
