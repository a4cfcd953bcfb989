/*
 * Reports a finished entry to one optional delegate in two ways: when the field loses focus, and
 * when it gets an editor action other than IME_NULL. Without a delegate both reports do nothing.
 */
package tr.net.lorlabex.instagramanalysis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * An EditText that tells its delegate when the user has finished an entry: on the keyboard's
 * action key, and when it loses the focus.
 */
public class CustomEditText extends EditText {

    public interface CustomEditTextDelegate {
        void onCustomEditTextEvent(CustomEditText editText);
    }

    private CustomEditTextDelegate delegate;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                notifyDelegate();
            }
        });
    }

    public void setCustomDelegate(CustomEditTextDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // IME_NULL is skipped, so only real action codes count. One entry can be reported twice,
        // once for the action and again when the focus leaves.
        if (actionCode != EditorInfo.IME_NULL) {
            notifyDelegate();
        }
    }

    private void notifyDelegate() {
        if (delegate != null) {
            delegate.onCustomEditTextEvent(this);
        }
    }
}
