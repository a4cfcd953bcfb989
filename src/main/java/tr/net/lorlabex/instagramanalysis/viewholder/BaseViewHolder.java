/*
 * Finds the three shared user-row texts once, when the holder is built, and hands each row click
 * to a listener the caller gives. Subclasses call super first, so these lookups run before their
 * own. If the layout has no such id, that getter returns null.
 */
package tr.net.lorlabex.instagramanalysis.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.instagramanalysis.R;

/**
 * A list row whose click, anywhere on the row, is handed to one listener. A user row also has
 * the texts every user list fills: its position and the incoming and outgoing relations (null
 * in a row without them).
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public interface OnItemClickListener {
        void onItemClick(View itemView);
    }

    private final TextView positionText;
    private final TextView incomingText;
    private final TextView outgoingText;

    public BaseViewHolder(View itemView) {
        super(itemView);
        positionText = itemView.findViewById(R.id.tvUserListPosition);
        incomingText = itemView.findViewById(R.id.tvUserListIncoming);
        outgoingText = itemView.findViewById(R.id.tvUserListOutgoing);
    }

    public TextView getPositionText() {
        return positionText;
    }

    public TextView getIncomingText() {
        return incomingText;
    }

    public TextView getOutgoingText() {
        return outgoingText;
    }

    /**
     * Each call replaces the row's click listener. The listener gets itemView, not a position, so
     * the caller must map the view back to its data.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(itemView);
            }
        });
    }
}
