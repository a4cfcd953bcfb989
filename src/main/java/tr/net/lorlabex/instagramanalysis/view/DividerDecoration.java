/*
 * Fixes the orientation to VERTICAL, so callers pass only a Context and the platform's default
 * divider is drawn between rows.
 */
package tr.net.lorlabex.instagramanalysis.view;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A thin line between the rows of a vertical list.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context) {
        super(context, VERTICAL);
    }
}
