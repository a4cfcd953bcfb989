/*
 * Shows a list of text triples as rows, one per item, with the first value prefixed by an @ and
 * the second shown as it is, while the third is not displayed. The adapter keeps the caller's list
 * reference, so changes to that list appear only after the caller notifies the adapter.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.model.TextTriple;
import tr.net.lorlabex.instagramanalysis.viewholder.UserActionResultViewHolder;

public class UserActionResultAdapter extends RecyclerView.Adapter<UserActionResultViewHolder> {
    
    /**
     * The caller's list as given; its size is the row count.
     */
    private List<TextTriple> items;

    private Context context;

    public UserActionResultAdapter(Context context, List<TextTriple> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public UserActionResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.user_action_result_row_layout, parent, false);
        return new UserActionResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserActionResultViewHolder holder, int position) {
        TextTriple item = items.get(position);
        // The @ is added at bind time, so a first value of name is shown as @name.
        holder.getFirstText().setText("@" + item.getFirst());
        holder.getSecondText().setText(item.getSecond());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
