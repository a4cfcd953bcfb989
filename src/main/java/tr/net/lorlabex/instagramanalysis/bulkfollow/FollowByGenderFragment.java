/*
 * Narrows the location-based bulk follow screen to users whose full name matches the chosen
 * gender. It keeps every eligibility check of the base screen, turns on the gender picker and
 * supplies its own header text.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;

public class FollowByGenderFragment extends  LocationFollowFragment {

    @Override
    protected boolean isEligibleUser(InstagramUserV3 user) {
        return super.isEligibleUser(user) && AppUtils.isGenderMatch(user.getFull_name(), gender, database);
    }

    @Override
    int getHeaderStringResId() {
        return R.string.followByGender;
    }

    @Override
    protected boolean hasGenderPicker() {
        return true;
    }
}
