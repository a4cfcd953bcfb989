/*
 * Routes onCreateView to the abstract createView. Each time the screen resumes, it sets the host's
 * support action bar from two hooks a subclass may override, isTopLevel and usesToolbar. Both
 * default to false, so a plain subclass gets an up arrow and a raised bar.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that MaterialActivity hosts. A screen builds its view in createView. A top
 * level screen shows no up arrow; a screen that uses its own toolbar (a tab strip under the bar)
 * has the action bar drawn flat.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A host that is not an AppCompatActivity, or has no support action bar, is left
        // untouched.
        ActionBar actionBar = getActivity() instanceof AppCompatActivity
                ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null) {
            // This is set on every resume because screens share the activity's one action bar, and
            // the screen coming back must restore its own settings.
            actionBar.setDisplayHomeAsUpEnabled(!isTopLevel());
            // Elevation is in pixels, 4dp times density: for example 12 px at density 3, or 0 when
            // the screen has its own toolbar.
            actionBar.setElevation(usesToolbar() ? 0 : getResources().getDisplayMetrics().density * 4);
        }
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected boolean usesToolbar() {
        return false;
    }

    protected boolean isTopLevel() {
        return false;
    }

    /** A row or item of the screen's list was clicked. */
    public void onItemClick(View view, int position) {
    }
}
