/*
 * Finds the two texts of an action-result row once. A recycled holder returns the same views for
 * the next row, so each bind must set both texts, or the old values stay on screen.
 */
package tr.net.lorlabex.instagramanalysis.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.instagramanalysis.R;

/**
 * A row of two texts, such as a user and the result of an action on it.
 */
public class UserActionResultViewHolder extends RecyclerView.ViewHolder {

    private final TextView firstText;
    private final TextView secondText;

    public UserActionResultViewHolder(View itemView) {
        super(itemView);
        firstText = itemView.findViewById(R.id.tvUserActionUsername);
        secondText = itemView.findViewById(R.id.tvUserActionResult);
    }

    public TextView getFirstText() {
        return firstText;
    }

    public TextView getSecondText() {
        return secondText;
    }
}
