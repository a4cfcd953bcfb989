package partner;

import android.content.Context;

/**
 * Plain stand-in for a third-party partner SDK that is not available here: it does nothing.
 */
public class PartnerSdk {

    public static void initialize(Context context, String clientId) {
    }
}
