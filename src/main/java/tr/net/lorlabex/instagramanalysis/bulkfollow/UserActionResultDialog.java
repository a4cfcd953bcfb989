/*
 * Shows a progress bar and then a result list with optional warnings, in a dialog without a title.
 * onCreateView binds the views and hides the header, both warning texts and the close button,
 * leaving only the progress area. The caller then drives the dialog through the public methods:
 * setAdapter for the rows, setProgress while work runs, then hideProgress, showResult and the
 * warning methods. Inside the dialog, only the close button dismisses it.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.adapter.UserActionResultAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;

public class UserActionResultDialog extends DialogFragment {
	private RecyclerView recyclerView;
	private LinearLayout progressLayout,headerLayout;
	private ProgressBar progressBar;
	private Button closeButton;
	private TextView warningText,rateLimitText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_action_result_layout,container,false);
		
		recyclerView = rootView.findViewById(R.id.rvUserActionList);
		progressLayout = rootView.findViewById(R.id.llUserActionProgressBar);
		progressBar = rootView.findViewById(R.id.pbUserAction);
		warningText = rootView.findViewById(R.id.tvUserActionWarning);
		rateLimitText = rootView.findViewById(R.id.tvUserActionRateLimitWarning);
		closeButton = rootView.findViewById(R.id.btnUserActionCloseDialog);

		final int type = AppPreferences.getInstance(getActivity()).getColor2();
		if(type == 0) {
			AppUtils.getColor(getActivity(),R.color.primary);
		}
		headerLayout = rootView.findViewById(R.id.llUserActionResultHeader);

		// The app bar color fills both the progress area and the whole root view;
		// setWhiteBackground can later replace the root's color.
		final int color = AppUtils.getColor(getActivity(),R.color.appbar_background);

		progressLayout.setBackgroundColor(color);
		rootView.setBackgroundColor(color);
		
		headerLayout.setVisibility(View.GONE);
		warningText.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		rateLimitText.setVisibility(View.GONE);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		// This button is the dialog's own dismiss control, and it stays hidden until showResult.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		return rootView;
	}

	/**
	 * Does nothing when the view has not been created or has been destroyed.
	 */
	public void setWhiteBackground() {
		if(getView() != null) {
			getView().setBackgroundColor(getResources().getColor(android.R.color.white));
		}	
	}

	@Override
	public void onStart() {
	    super.onStart();

	    // safety check
	    Dialog dialog = getDialog();
	    if (dialog != null) {
		    int width = ViewGroup.LayoutParams.MATCH_PARENT;
		    int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		    // Stretches the window to full width and lets its height follow the content; the null
		    // check skips this when there is no dialog.
		    dialog.getWindow().setLayout(width, height);
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		// Requested before any content is set, as the platform requires, so the window has no
		// title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Must be called after onCreateView, because recyclerView is assigned only there and is null
	 * before. hideProgress, showResult and the warning methods have the same need, while
	 * setProgress checks for null.
	 */
	public void setAdapter(UserActionResultAdapter adapter) {
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Updates the progress bar
	 * @param progress 
	 */
	public void setProgress(int progress) {
		if(progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public void hideProgress() {
		progressLayout.setVisibility(View.GONE);
	}

	public void showRateLimitWarning(int actionNameResId) {
		// The action name resource is turned into text and placed into the explanation format
		// string.
		rateLimitText.setText(getString(R.string.userActionRateLimitExplanation, getString(actionNameResId)));
		rateLimitText.setVisibility(View.VISIBLE);
	}

	public void showResult() {
		headerLayout.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the same text view as showRateLimitWarning, so whichever is called last sets the
	 * visible text.
	 */
	public void showTooManyRequestsWarning(int actionNameResId) {
		rateLimitText.setText(getString(R.string.userActionTooManyRequestMade, getString(actionNameResId)));
		rateLimitText.setVisibility(View.VISIBLE);
	}

	public void showWarning() {
		warningText.setVisibility(View.VISIBLE);
	}
}
