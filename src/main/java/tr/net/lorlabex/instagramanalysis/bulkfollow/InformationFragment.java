/*
 * Shows a bundled HTML help page in a WebView. It loads the Turkish asset when the device language
 * is "tr" and the English asset for every other language.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import tr.net.lorlabex.instagramanalysis.R;

public class InformationFragment extends BaseFragment {

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.information_fragment, container, false);
        // Locale.getLanguage returns only the language code, so any Turkish region variant matches
        // "tr".
        String lang = Locale.getDefault().getLanguage();
        String info;
        if (lang.equals("tr")) {
            info = "information.htm";
        } else {
            info = "information_en.htm";
        }

        WebView infoView = v.findViewById(R.id.wvInformation);
        WebSettings settings = infoView.getSettings();
        // Sets UTF-8 as the fallback encoding for asset pages that do not declare their own.
        settings.setDefaultTextEncodingName("utf-8");
        infoView.loadUrl("file:///android_asset/" + info);

        return v;
    }
}
