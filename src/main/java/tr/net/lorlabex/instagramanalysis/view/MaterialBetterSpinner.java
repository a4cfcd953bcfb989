/*
 * Makes an AutoCompleteTextView into a read-only picker. Nothing can be typed in, and a click
 * opens the full list of the adapter.
 */
package tr.net.lorlabex.instagramanalysis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * A dropdown picker: a text field that is not typed into and opens the whole list of its adapter
 * when tapped. The picked entry's text is shown in the field.
 */
public class MaterialBetterSpinner extends AutoCompleteTextView {

    public MaterialBetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A null key listener stops keyboard input, but a picked entry can still write its text
        // into the field.
        setKeyListener(null);
        setOnClickListener(view -> showDropDown());
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Every entry stays listed, whatever the field shows.
        super.performFiltering("", keyCode);
    }
}
