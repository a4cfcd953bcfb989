/*
 * Shows search results in an adapter-backed list, one row per ListItemState in the list given to
 * the constructor. The adapter keeps that list by reference rather than copying it. The list size
 * gives the row count, and each row shows the item's label, its caption and a picture that Picasso
 * loads from the item's URL.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;

public class SearchResultAdapter extends BaseAdapter {
    /**
     * The constructor always replaces this empty list with the caller's list.
     */
    private List<ListItemState> result  = new ArrayList<>();
    private LayoutInflater inflater;
    private Activity activity;

    @Override
    public Object getItem(int i) {
        return getSearchResult(i);
    }

    public SearchResultAdapter(Activity activity, List<ListItemState> result){
        super();
        this.result = result;
        this.activity  = activity;
        // The inflater comes from the activity and is reused for every row.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return result.size();
    }


    /**
     * Positions are not checked, so an index outside the list throws from List.get.
     */
    public ListItemState getSearchResult(int position) {
        return result.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and does not use convertView.
        View view = inflater.inflate(R.layout.user_search_result_layout, null);

        TextView tvUsername = view.findViewById(R.id.tvUsername);
        TextView tvFullname = view.findViewById(R.id.tvFullname);
        ImageView ivProfile = view.findViewById(R.id.ivProfile);

        ListItemState item = result.get(position);

        tvUsername.setText(item.getLabel());
        tvFullname.setText(item.getCaption());
        Picasso.with(activity).load(item.getPictureUrl()).into(ivProfile);
        return view;
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the position.
        return i;
    }

}
