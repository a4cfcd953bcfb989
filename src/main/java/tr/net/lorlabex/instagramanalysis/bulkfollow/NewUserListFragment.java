/*
 * Supplies the content view for a user list whose title can be swapped for a search box. Every
 * text change in the box is passed to the inherited list adapter as its query.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import tr.net.lorlabex.instagramanalysis.R;

public class NewUserListFragment extends UserListFragment{
	private EditText searchInput;
	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.new_user_list_layout, container,false);

		final TextView title = rootView.findViewById(R.id.tvUserListTitle);

		searchInput = rootView.findViewById(R.id.etSearch);
		// The search box starts hidden, so the title shows first.
		searchInput.setVisibility(View.GONE);
		setupSearchFilter();
		ImageButton search = rootView.findViewById(R.id.ivSearch);
		// toggles between the title and the search input
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the box again leaves its text and the adapter's query as they were, so
				// the list stays filtered.
				if(title.getVisibility() == View.VISIBLE) {
					title.setVisibility(View.GONE);
					searchInput.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.VISIBLE);
					searchInput.setVisibility(View.GONE);
				}
			}
		});
		return rootView;
	}

	
	@Override
	protected boolean usesToolbar() {
		return true;
	}
	
	private void setupSearchFilter() {
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Called on every edit with the full current text, so typing "ab" sends "a" and
				// then "ab", and clearing the box sends an empty string.
				adapter.setQuery(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
}
