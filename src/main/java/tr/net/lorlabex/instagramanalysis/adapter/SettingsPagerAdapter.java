/*
 * Backs a two-page settings pager: position 0 shows general switches and actions, and every other
 * position shows the limits for the bulk operations. Each inflated widget is kept in a field that
 * its listeners use later. Every value is read from and written to UserListDatabase as a
 * per-account parameter keyed by the current user id, which the constructor reads once along with
 * the purchase flags that lock some general switches. Each bulk setting has an amount and an
 * interval, each shown both as a text field and as a seek bar. The typed path (setX) and the slide
 * path (onXSlide) each clamp the value, copy it into the other widget and store it. Switches get
 * their saved state before their listeners are attached, so showing a state does not write it
 * back.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.RangeInputFilter;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

/**
 * @description Settings pages for General Settings and Bulk Operations.
 */
public class SettingsPagerAdapter extends PagerAdapter 
implements CustomEditText.CustomEditTextDelegate
{
	/**
	 * Host activity taken from the fragment. It is used to inflate pages, to load strings, as the
	 * context for dialogs and toasts, and to be finished after a data wipe.
	 */
	private Activity 			activity;
	/**
	 * Per-account parameter store. Every setting on both pages is read from it and written back to
	 * it under userId.
	 */
	private UserListDatabase 	settingsStore;
    /**
     * Source of the current user id, the update-in-progress flag and the bulk operations running
     * flag.
     */
    private AppPreferences 		sessionManager;

	/**
	 * Account key for every read and write. It is set only in the constructor, so the pages write
	 * to that account for as long as the adapter lives.
	 */
	private String userId;

	/*
	 * Bulk unfollow settings
	 */
    private Switch unfollowActiveSwitch;
	private SeekBar unfollowAmountSeekBar;
	private CustomEditText unfollowAmountInput;
	/**
	 * Holds the last clamped amount. The literal is only a fallback: loadUnfollowSettings stores
	 * it when no BULK_UNFOLLOW_AMOUNT parameter exists yet, so a first visit saves 30.
	 */
	private int unfollowAmount = 30;

	private SeekBar unfollowIntervalSeekBar;
	private CustomEditText unfollowIntervalInput;
	/**
	 * Fallback interval read from Remote Config as a field initializer, which runs before the
	 * constructor body. Like the amount, it is stored only when the interval parameter is missing.
	 */
	private int unfollowInterval = readRemoteInt("bulk_unfollow_interval_min");

	/*
	 * Bulk Follow settings
	 */
	private Switch followActiveSwitch;
	private SeekBar followAmountSeekBar;
	private CustomEditText followAmountInput;
	/**
	 * Follow amount fallback of 26, stored by loadFollowSettings only when BULK_FOLLOW_AMOUNT is
	 * missing.
	 */
	private int followAmount = 26;

	private SeekBar followIntervalSeekBar;
	private CustomEditText followIntervalInput;
	private int followInterval = readRemoteInt("bulk_follow_interval_min");

	/*
	 * Bulk Like Comment Settings
	 */
	private Switch likeCommentActiveSwitch;
	private SeekBar likeCommentAmountSeekBar;
	private CustomEditText likeCommentAmountInput;
	/**
	 * Like-comment amount fallback. Its allowed range reaches 250, higher than the other amounts.
	 */
	private int likeCommentAmount = 40;

	private SeekBar likeCommentIntervalSeekBar;
	private CustomEditText likeCommentIntervalInput;
	private int likeCommentInterval = readRemoteInt("bulk_like_interval_min");

	/*
	 * Bulk Comment Settings
	 */
	private Switch commentActiveSwitch;
	private SeekBar commentAmountSeekBar;
	private CustomEditText commentAmountInput;
	private int commentAmount = 10;

	private SeekBar commentIntervalSeekBar;
	private CustomEditText commentIntervalInput;
	private int commentInterval = readRemoteInt("bulk_comment_interval_min");

	/*
	 * Bulk Block Settings
	 */
	private Switch blockActiveSwitch;
	private SeekBar blockAmountSeekBar;
	private CustomEditText blockAmountInput;
	private int blockAmount = 26;

	private SeekBar blockIntervalSeekBar;
	private CustomEditText blockIntervalInput;
	private int blockInterval = readRemoteInt("bulk_block_interval_min");

	/*
	 * Bulk Unblock Settings
	 */
	private Switch unblockActiveSwitch;
	private SeekBar unblockAmountSeekBar;
	private CustomEditText unblockAmountInput;
	private int unblockAmount = 30;

	private SeekBar unblockIntervalSeekBar;
	private CustomEditText unblockIntervalInput;
	private int unblockInterval = readRemoteInt("bulk_unblock_interval_min");

	/**
	 * Clickable text on the bulk page that asks for confirmation before clearing the bulk service
	 * running flag.
	 */
	private TextView resetExecutionsView;

	/*
	 * General settings views
	 */
	private Button deleteDatabaseButton;
	private TextView privacyPolicyView;
	private WebView privacyPolicyWebView;
	/**
	 * Auto-unfollow switch. Whether it can be turned on is decided in bindAutoUnfollowSwitch.
	 */
	private Switch checker_switch;
	private Switch alwaysUpdateSwitch;
	private Switch lostFollowersSwitch;
	private Switch autoUnfollowNotifSwitch;
	private Switch autoFollowNotifSwitch;
	private Switch userEngagementSwitch;
	private Switch rejectedRequestsSwitch;
	private Switch autoFollowSwitch;
	private Switch autoLikeCommentSwitch;
	private Switch notActiveUsersSwitch;

	/**
	 * Reads everything the two pages depend on, once: the shared store and preference instances,
	 * the current account and its user record, and three purchase flags that decide which gated
	 * switches on the general page can be turned on.
	 */
	public SettingsPagerAdapter(BaseFragment frg) 
	{
		activity       		= frg.getActivity();
		settingsStore   	= UserListDatabase.getInstance(activity);
		sessionManager 		= AppPreferences.getInstance(activity);
		userId				= sessionManager.getCurrentUserId();
		// User record whose isCalculate flag joins the purchase flags in the access checks of the
		// gated switches.
		user				= settingsStore.getUser(userId);
		accountType        	= sessionManager.getColor2();
		accountLimit 		= sessionManager.getColor1();
		// hasBasicAccess unlocks every gated switch. hasFullAccess unlocks auto-unfollow and
		// follow-new-followers, and hasLikeAccess unlocks the media-like notification switch.
		hasBasicAccess      = SubscriptionHelper.isPremiumPurchased(settingsStore);
		hasFullAccess       = SubscriptionHelper.isAwareness1Purchased(settingsStore);
		hasLikeAccess       = SubscriptionHelper.isAwareness2Purchased(settingsStore);
	}

    /*
     * +++++ This method is called when a page is requested
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) 
    {
    	// Position 0 builds the general page, and any other position builds the bulk page. Since
    	// getCount returns 2, that other position is 1. The returned view also serves as the page
    	// key that isViewFromObject compares.
    	switch (position)
    	{
        case 0:
            return createGeneralSettingsPage(container);

        default:
            return createBulkSettingsPage(container);
    	}
    }

    /*
     +++ CREATE BULK OPERATIONS SETTINGS PAGE.
     */
    private Object createBulkSettingsPage(ViewGroup container) 
	{
    	// The layout is inflated without attaching it and then added to the container here,
    	// because a PagerAdapter is responsible for adding its own page view.
    	LayoutInflater inflater = activity.getLayoutInflater();
		View view = null;
		view = inflater.inflate(R.layout.bulk_settings_layout, container, false);
		container.addView(view);
		/* 
	     * Initialize views 
	     */
		unfollowAmountInput = view.findViewById(R.id.etBulkUnfollowAmount);
		unfollowIntervalInput = view.findViewById(R.id.etBulkUnfollowInterval);
		unfollowAmountSeekBar = view.findViewById(R.id.sbBulkUnfollowAmount);
		unfollowIntervalSeekBar = view.findViewById(R.id.sbBulkUnfollowInterval);
		followAmountInput = view.findViewById(R.id.etBulkFollowAmount);
		followIntervalInput = view.findViewById(R.id.etBulkFollowInterval);
		followAmountSeekBar = view.findViewById(R.id.sbBulkFollowAmount);
		followIntervalSeekBar = view.findViewById(R.id.sbBulkFollowInterval);
		likeCommentAmountSeekBar = view.findViewById(R.id.sbBulkLikeCommentAmount);
		likeCommentIntervalSeekBar = view.findViewById(R.id.sbBulkLikeCommentInterval);
		commentAmountSeekBar = view.findViewById(R.id.sbBulkCommentAmount);
		commentIntervalSeekBar = view.findViewById(R.id.sbBulkCommentInterval);
		likeCommentAmountInput = view.findViewById(R.id.etBulkLikeCommentAmount);
		likeCommentIntervalInput = view.findViewById(R.id.etBulkLikeCommentInterval);
		commentAmountInput = view.findViewById(R.id.etBulkCommentAmount);
		commentIntervalInput = view.findViewById(R.id.etBulkCommentInterval);
		blockAmountSeekBar = view.findViewById(R.id.sbBulkBlockAmount);
		blockIntervalSeekBar = view.findViewById(R.id.sbBulkBlockInterval);
		blockAmountInput = view.findViewById(R.id.etBulkBlockAmount);
		blockIntervalInput = view.findViewById(R.id.etBulkBlockInterval);
		unblockAmountSeekBar = view.findViewById(R.id.sbBulkUnblockAmount);
		unblockIntervalSeekBar = view.findViewById(R.id.sbBulkUnblockInterval);
		unblockAmountInput = view.findViewById(R.id.etBulkUnblockAmount);
		unblockIntervalInput = view.findViewById(R.id.etBulkUnblockInterval);
        // Every bulk widget is looked up again on each inflation, so the fields always point at
        // the latest bulk page.
        resetExecutionsView = view.findViewById(R.id.tvResetBulkServiceExecutions);
		followActiveSwitch = view.findViewById(R.id.swBulkFollowActive);
		unfollowActiveSwitch = view.findViewById(R.id.swBulkUnfollowActive);
     	likeCommentActiveSwitch = view.findViewById(R.id.swBulkLikeCommentActive);
		commentActiveSwitch = view.findViewById(R.id.swBulkCommentActive);
		blockActiveSwitch = view.findViewById(R.id.swBulkBlockActive);
		unblockActiveSwitch = view.findViewById(R.id.swBulkUnblockActive);
		/*
		 * Set CustomEditTextDelegate(s)
		 */
		unfollowAmountInput.setCustomDelegate(this);
		// Registering the adapter as delegate lets each CustomEditText report to
		// onCustomEditTextEvent. That callback leads to the same setters that the editor and focus
		// listeners use.
		unfollowIntervalInput.setCustomDelegate(this);
		followAmountInput.setCustomDelegate(this);
		followIntervalInput.setCustomDelegate(this);
		likeCommentAmountInput.setCustomDelegate(this);
		likeCommentIntervalInput.setCustomDelegate(this);
		commentAmountInput.setCustomDelegate(this);
		commentIntervalInput.setCustomDelegate(this);
		blockAmountInput.setCustomDelegate(this);
		blockIntervalInput.setCustomDelegate(this);
		unblockAmountInput.setCustomDelegate(this);
		unblockIntervalInput.setCustomDelegate(this);
		/*
		 * Bind listeners to be able to follow user inputs
		 */
		bindUnfollowListeners();
		// Load runs after bind, so setProgress inside setUnfollowAmount already reaches the slide
		// listener. Example with a stored "30": the text is set to 30 and the bar moves from 0 to
		// 30. onUnfollowAmountSlide(30) stores 30 and leaves the text alone because it already
		// reads 30, and then setUnfollowAmount stores 30 once more.
		loadUnfollowSettings();
		setUnfollowInputTypes();

		bindFollowListeners();
		loadFollowSettings();
		setFollowInputTypes();

		bindLikeCommentListeners();
		loadLikeCommentSettings();
		setLikeCommentInputTypes();

		bindCommentListeners();
		loadCommentSettings();
		setCommentInputTypes();

		bindBlockListeners();
		loadBlockSettings();
		setBlockInputTypes();

		bindUnblockListeners();
		loadUnblockSettings();
		setUnblockInputTypes();

		// Each bulk switch reads its own BULK_*_ACTIVE parameter, and a missing parameter shows as
		// on.
		setupUnfollowSwitch();
		setupFollowSwitch();
		setupLikeCommentSwitch();
		setupCommentSwitch();
		setupBlockSwitch();
		setupUnblockSwitch();
		// The reset action only clears the service running flag. No stored amount, interval or
		// switch is touched.
		setupResetButton();
		return view;
    }


	/**
	 * A missing parameter means active, so null maps to true. A stored string counts as true only
	 * when it reads "true" in any letter case, as Boolean.valueOf works. This is the same logic as
	 * bindSwitch, written out for this one switch.
	 */
	private void setupUnfollowSwitch()
	{
		String parameterValue = settingsStore.getUserParameter(userId, "BULK_UNFOLLOW_ACTIVE");
		boolean checked = (parameterValue == null) ? true : Boolean.valueOf(parameterValue);

		// setChecked runs before the listener is attached, so showing the saved state triggers no
		// write.
		unfollowActiveSwitch.setChecked(checked);
		setSwitchThumb(unfollowActiveSwitch, checked);

		unfollowActiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSwitchThumb(unfollowActiveSwitch, isChecked);
				// Stores the literal "true" or "false", which the read step above parses back.
				settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_ACTIVE", String.valueOf(isChecked));
			}
		});

	}

	/**
	 * Same read, show and store cycle as setupUnfollowSwitch, under BULK_FOLLOW_ACTIVE.
	 */
	private void setupFollowSwitch()
	{
		String parameterValue = settingsStore.getUserParameter(userId, "BULK_FOLLOW_ACTIVE");
		boolean checked = (parameterValue == null) ? true : Boolean.valueOf(parameterValue);

		followActiveSwitch.setChecked(checked);
		setSwitchThumb(followActiveSwitch, checked);

		followActiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSwitchThumb(followActiveSwitch, isChecked);
				settingsStore.setUserParameter(userId, "BULK_FOLLOW_ACTIVE", String.valueOf(isChecked));
			}
		});
	}

	/**
	 * Same cycle for BULK_LIKE_COMMENT_ACTIVE, also defaulting to on when the parameter is
	 * missing.
	 */
	private void setupLikeCommentSwitch()
	{
		String parameterValue = settingsStore.getUserParameter(userId, "BULK_LIKE_COMMENT_ACTIVE");
		boolean checked = (parameterValue == null) ? true : Boolean.valueOf(parameterValue);

		likeCommentActiveSwitch.setChecked(checked);
		setSwitchThumb(likeCommentActiveSwitch, checked);

		likeCommentActiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSwitchThumb(likeCommentActiveSwitch, isChecked);
				settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_ACTIVE", String.valueOf(isChecked));
			}
		});
	}

	/**
	 * Same cycle for BULK_COMMENT_ACTIVE.
	 */
	private void setupCommentSwitch()
	{
		String parameterValue = settingsStore.getUserParameter(userId, "BULK_COMMENT_ACTIVE");
		boolean checked = (parameterValue == null) ? true : Boolean.valueOf(parameterValue);

		commentActiveSwitch.setChecked(checked);
		setSwitchThumb(commentActiveSwitch, checked);

		commentActiveSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSwitchThumb(commentActiveSwitch, isChecked);
				settingsStore.setUserParameter(userId, "BULK_COMMENT_ACTIVE", String.valueOf(isChecked));
			}
		});
	}

	/**
	 * Block and unblock reuse bindSwitch, each with its own key.
	 */
	private void setupBlockSwitch()
	{
		bindSwitch(blockActiveSwitch, "BULK_BLOCK_ACTIVE");
	}

	private void setupUnblockSwitch()
	{
		bindSwitch(unblockActiveSwitch, "BULK_UNBLOCK_ACTIVE");
	}

	/**
	 * General form of the bulk switch setup. The final parameters let the anonymous listener
	 * capture the switch and the key, so one method serves any boolean parameter that defaults to
	 * on.
	 */
	private void bindSwitch(final Switch switchRef, final String key)
	{
		String parameterValue = settingsStore.getUserParameter(userId, key);
		boolean checked = (parameterValue == null) ? true : Boolean.valueOf(parameterValue);

		switchRef.setChecked(checked);
		setSwitchThumb(switchRef, checked);

		switchRef.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSwitchThumb(switchRef, isChecked);
				settingsStore.setUserParameter(userId, key, String.valueOf(isChecked));
			}
		});
	}

	private void setupResetButton()
	{
		// The dialog cannot be dismissed by back or by an outside touch. Only Yes changes state,
		// by marking the bulk operations service as not running in AppPreferences.
		resetExecutionsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.resetBulkServiceExecutionsConfirm))
						.setCancelable(false)
						.setPositiveButton(activity.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// sessionManager is set in the constructor. The check only
										// skips the write if it is null.
										if (sessionManager != null) {
											sessionManager.setBulkOperationsServiceRunning(false);
										}
									}
								})
						.setNegativeButton(activity.getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}


	private int accountType;
	private int accountLimit;
	/**
	 * Account record loaded in the constructor. Only its isCalculate flag is read, in the access
	 * checks of the gated switches.
	 */
	private User user;
    /**
     * Purchase flags are read once in the constructor, so a later change in purchases is seen only
     * by a newly built adapter.
     */
    private boolean hasFullAccess;
    private boolean hasLikeAccess;
    private boolean hasBasicAccess;

	/*
     * +++++ This method is called on creation of ViewPager's General Settings Page.
     */
	private Object createGeneralSettingsPage(ViewGroup container)
	{
		// Builds page 0. It finds every general widget, then binds each one in turn, and last
		// hides the user engagement row for accounts without access to it.
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.general_settings_layout, container, false);
		container.addView(view);
		/*
		 * Initialize views
		 */
		deleteDatabaseButton = view.findViewById(R.id.tvSettingsDeleteDatabase);
		privacyPolicyView = view.findViewById(R.id.tvSettingsPrivacyPolicy);
		checker_switch = view.findViewById(R.id.swAutoUnfollow);
		alwaysUpdateSwitch = view.findViewById(R.id.swSettingsAlwaysUpdateFromInsValue);
		lostFollowersSwitch = view.findViewById(R.id.swNotificationLostFollowedBys);
		autoUnfollowNotifSwitch = view.findViewById(R.id.swNotificationAutoUnfollow);
		autoFollowNotifSwitch = view.findViewById(R.id.swNotificationAutoFollow);
		userEngagementSwitch = view.findViewById(R.id.swNotificationUserEngagement);
		rejectedRequestsSwitch = view.findViewById(R.id.swShowRejectedFollowRequestsNotification);
		autoFollowSwitch = view.findViewById(R.id.swAutoFollow);
		autoLikeCommentSwitch = view.findViewById(R.id.swAutoLikeComment);
		notActiveUsersSwitch = view.findViewById(R.id.swNotificationNotActiveUsers);
		privacyPolicyWebView = view.findViewById(R.id.wvPrivacyPolicy);

		// Each bind method reads the stored value, shows it and attaches a listener that writes
		// changes back. They rely only on the views having been found above.
		bindDeleteDatabaseButton();
		bindPrivacyPolicyButton();
		bindAlwaysUpdateSwitch();
		bindAutoUnfollowSwitch();
		bindFollowNewFollowersSwitch();
		bindMediaLikeNotifSwitch();
		bindLostFollowersSwitch();
		bindAutoUnfollowNotifSwitch();
		bindAutoFollowNotifSwitch();
		bindUserEngagementSwitch();
		bindNotActiveUsersSwitch();
		bindRejectedRequestsSwitch();
		// This runs after the bind calls, so the engagement switch has its state set even when its
		// row ends up hidden.
		hideUserEngagementIfUnavailable(view);
		return view;
	}

	private void bindAutoUnfollowSwitch()
    {
    	//+++ DISPLAY AUTO UNFOLLOW SWITCH STATUS
    	boolean au_active = settingsStore.isAutoUnfollowActive(userId);
    	
		// The switch is usable when the user record's isCalculate is true, or hasBasicAccess or
		// hasFullAccess is set. The ternary gives false only when all three are false.
		final boolean user_can_view = (!user.isCalculate() && !hasBasicAccess && !hasFullAccess) ?  false : true;
		
		// A locked user sees the switch off even if auto-unfollow is stored as active, while the
		// thumb drawable follows the stored value.
		checker_switch.setChecked((user_can_view && au_active) ? true : false);
		setSwitchThumb(checker_switch, au_active); //Set thumb accordingly

    	//+++ HANDLE USER INPUT
    	checker_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) 
			{
				// With access, a change opens a dialog only when it differs from the stored state.
				// So when the No button sets the switch back to the stored value, this runs again
				// with a matching state and opens nothing.
				if (user_can_view)
				{
					setSwitchThumb(checker_switch, isChecked);
					if (settingsStore.isAutoUnfollowActive(userId) != isChecked) 
					{
						// Turning the switch off shows the disabled warning, and turning it on
						// shows the active warning.
						int warning_message_rsc = (!isChecked) ? R.string.autoUnfollowDisabledWarning : R.string.autoUnfollowActiveWarning;

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(activity.getString(warning_message_rsc))
						       .setCancelable(false)
						       .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() 
						       {
						           public void onClick(DialogInterface dialog, int id)
						           {
						           		// Only Yes writes the new state. Until it is pressed, the
						           		// switch shows a value the store does not hold.
						           		settingsStore.setAutoUnfollowActive(userId, isChecked);
						           }
						       }
						       )
						       .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() 
						       {
						           public void onClick(DialogInterface dialog, int id) 
						           {
						        	   dialog.cancel();
						        	   // Reads the store again instead of using the opposite of
						        	   // isChecked, so the switch returns to whatever is saved.
						        	   boolean up_to_date_status = settingsStore.isAutoUnfollowActive(userId);
						        	   checker_switch.setChecked(up_to_date_status);
						           }
						       }
						       );
						
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else
				{
					// Launch subscription dialog
					checker_switch.setChecked(false);
					// Without access, the switch is forced back off. If the host is a
					// MaterialActivity, the subscription dialog opens with the key "awareness_1";
					// any other activity gets no dialog.
					if ( activity != null &&
							activity instanceof MaterialActivity)
					{
						((MaterialActivity)activity).showSubscriptionDialog("awareness_1");	
					}	
				}

				
			} // *** END onCheckedChanged()
			
		});
    }
    
    private void bindAlwaysUpdateSwitch()
    {
    	//+++ DISPLAY ALWAYS UPDATE SWITCH STATUS
    	String paramValue = settingsStore.getUserParameter(userId, "ALWAYS_UPDATE_FROM_INSTAGRAM");
    	// Unlike the bulk switches, a missing parameter here means off.
    	boolean status_param = ((paramValue == null) ? false : Boolean.valueOf(paramValue));
    	
		alwaysUpdateSwitch.setChecked(status_param);
		setSwitchThumb(alwaysUpdateSwitch, status_param); //Set thumb accordingly

    	//+++ HANDLE USER INPUT
		alwaysUpdateSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) 
			{
					// No access check: each change is shown on the thumb and stored at once.
					setSwitchThumb(alwaysUpdateSwitch, isChecked);
					settingsStore.setUserParameter(userId, "ALWAYS_UPDATE_FROM_INSTAGRAM", String.valueOf(isChecked));
			} // *** END onCheckedChanged()
			
		});
    }
    
    private void hidePrivacyPolicyViews()
    {
    	// The delete button is hidden together with the privacy link once the policy web view
    	// opens. No method in this adapter makes them visible again.
    	deleteDatabaseButton.setVisibility(View.GONE);
    	privacyPolicyView.setVisibility(View.GONE);
    }
    
    private void  bindPrivacyPolicyButton()
    {
    	privacyPolicyView.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				//Show web view
				privacyPolicyWebView.setVisibility(View.VISIBLE);
				privacyPolicyWebView.loadUrl("file:///android_asset/privacy_policy.htm");

				hidePrivacyPolicyViews();
			}
    	});
    }
    
    private void bindDeleteDatabaseButton()
    {
    	deleteDatabaseButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// A fresh AppPreferences lookup checks for a running update. While one runs,
				// deletion is refused and a toast asks the user to wait.
				if( !AppPreferences.getInstance(activity).isUpdateInProgress())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(R.string.deleteHistoryDialogMessage)).setCancelable(false)
					.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener()
					       {
					           public void onClick(DialogInterface dialog, int id)
					           {
					        	   // deleteDatabase also finishes the host activity, so this page
					        	   // is not used again after confirming.
					        	   deleteDatabase();
					           }
					       }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
					       {
					           public void onClick(DialogInterface dialog, int id)
					           {
					        	   dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					showToast(activity.getString(R.string.waitToFinishUpdate));
				}
			}	
		});
    }

    private void hideUserEngagementIfUnavailable(View view)
    {
    	// The checks are made at call time through the store and the subscription helper, not
    	// through the constructor fields, and they include the user engagement purchase. The row
    	// is hidden only when all three checks are false.
    	if (!settingsStore.isCalculate(userId) &&
    	  !SubscriptionHelper.isPremiumPurchased(settingsStore) &&
    	  !SubscriptionHelper.isUserEngPurchased(settingsStore))
    	{
    		// The whole row container is hidden, not just the switch inside it.
    		view.findViewById(R.id.llNotificationUserEngagement).setVisibility(View.GONE);
    	}
    }

    private void bindFollowNewFollowersSwitch()
    {    	
    	//+++ DISPLAY FOLLOW NEW FOLLOWERS SWITCH STATUS
    	String paramValue = settingsStore.getUserParameter(userId, "FOLLOW_NEW_FOLLOWERS");
    	// A missing FOLLOW_NEW_FOLLOWERS parameter means off.
    	boolean status_param = ((paramValue == null) ? false : Boolean.valueOf(paramValue));

		// Same access rule as auto-unfollow: isCalculate, hasBasicAccess or hasFullAccess.
		final boolean user_can_view = (!user.isCalculate() && !hasBasicAccess && !hasFullAccess) ?  false : true;
		
		//Compound Properties：isChecked
		autoFollowSwitch.setChecked((user_can_view && status_param) ? true : false);
		setSwitchThumb(autoFollowSwitch, status_param); //Set thumb accordingly

    	//+++ HANDLE USER INPUT
		autoFollowSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) 
			{
				if (user_can_view)
				{
					setSwitchThumb(autoFollowSwitch, isChecked);
					// With access, a change is stored at once with no confirmation dialog, unlike
					// auto-unfollow.
					settingsStore.setUserParameter(userId, "FOLLOW_NEW_FOLLOWERS", String.valueOf(isChecked));
					
					// Turning the switch on also stores the current timestamp as the activation
					// date. Turning it off leaves the last date in place.
					if (isChecked == true)
						settingsStore.setUserParameter(userId, "FOLLOW_NEW_FLW_ACT_DATE", AppUtils.currentTimestamp());
				}
				else
				{
					//Turn Off Switch
					autoFollowSwitch.setChecked(false);
					// A locked user has the switch forced off and, under MaterialActivity, is
					// offered the "awareness_1" subscription.
					if( activity != null &&
						activity instanceof MaterialActivity )
					{
						((MaterialActivity)activity).showSubscriptionDialog("awareness_1");	
					}	
				}

			} // *** END onCheckedChanged()
			
		});
    	
    }
    
    private void bindMediaLikeNotifSwitch()
    {    	
    	//+++ DISPLAY AUTO LIKE NOTIFICATION SWITCH STATUS
		String paramValue = settingsStore.getUserParameter(userId, "SHOW_MEDIA_LIKE_NOTIFICATION");
		// A missing parameter means on for this notification.
		boolean status_param = ((paramValue == null) ? true : Boolean.valueOf(paramValue));
		
		// Unlocked by isCalculate, hasBasicAccess or hasLikeAccess. hasFullAccess plays no part
		// here.
		final boolean user_can_view = (!user.isCalculate() && !hasBasicAccess && !hasLikeAccess) ?  false : true;
		
		//Compound Properties：isChecked
		autoLikeCommentSwitch.setChecked((user_can_view && status_param) ? true : false);
		// Here the thumb follows the shown state, so a locked user sees both the switch and the
		// thumb off.
		setSwitchThumb(autoLikeCommentSwitch, (user_can_view && status_param == true) ? true : false); //Set thumb accordingly

    	//+++ HANDLE USER INPUT
		autoLikeCommentSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) 
			{
				if (user_can_view)
				{
					setSwitchThumb(autoLikeCommentSwitch, isChecked);
					settingsStore.setUserParameter(userId, "SHOW_MEDIA_LIKE_NOTIFICATION", String.valueOf(isChecked));
				}
				else
				{
					//Turn off the switch.
					autoLikeCommentSwitch.setChecked(false);
					
					// The locked case opens the "awareness_2" subscription dialog instead of
					// "awareness_1".
					if( activity != null &&
						activity instanceof MaterialActivity )
					{
						((MaterialActivity)activity).showSubscriptionDialog("awareness_2");	
					}	
				}

			} // *** END onCheckedChanged()
			
		});
    	
    }
    
    private void bindLostFollowersSwitch()
    {
    	//+++ DISPLAY LOST FOLLOWEDBY SWITCH NOTIFICATION STATUS
    	boolean status_param = settingsStore.isShowLostFollowedByNotif(userId);
    	lostFollowersSwitch.setChecked(status_param);
		setSwitchThumb(lostFollowersSwitch, status_param); //Set thumb accordingly
		
    	//+++ HANDLE USER INPUT
		lostFollowersSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				setSwitchThumb(lostFollowersSwitch, isChecked);
				settingsStore.setShowLostFollowedByNotif(userId, isChecked);
			}
		});
    }
    
    private void bindAutoFollowNotifSwitch()
    {
    	//+++ DISPLAY AUTO FOLLOWED SWITCH NOTIFICATION STATUS
    	boolean status_param = settingsStore.isShowAutoFollowedsNotif(userId);
    	autoFollowNotifSwitch.setChecked(status_param);
		setSwitchThumb(autoFollowNotifSwitch, status_param); //Set thumb accordingly
		
    	//+++ HANDLE USER INPUT
		autoFollowNotifSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				setSwitchThumb(autoFollowNotifSwitch, isChecked);
				settingsStore.setShowAutoFollowedsNotif(userId, isChecked);
			}
		});
    }
    
    private void bindAutoUnfollowNotifSwitch()
    {    	
    	//+++ DISPLAY AUTO UNFOLLOWED SWITCH NOTIFICATION STATUS
    	boolean status_param = settingsStore.isShowAutoUnfollowedsNotif(userId);
		
		//Compound Properties：isChecked
		autoUnfollowNotifSwitch.setChecked(status_param);
		setSwitchThumb(autoUnfollowNotifSwitch, status_param); //Set thumb accordingly

    	//+++ HANDLE USER INPUT
		autoUnfollowNotifSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) 
			{
				setSwitchThumb(autoUnfollowNotifSwitch, isChecked);
				settingsStore.setShowAutoUnfollowedsNotif(userId, isChecked);
			}
		});
    	
    }

    private void bindRejectedRequestsSwitch()
    {
        String paramValue = settingsStore.getUserParameter(userId, "SHOW_REJECTED_FOLLOW_REQUESTS");
        // A missing parameter means on. The thumb is set before the checked state, which does not
        // affect the outcome because no listener is attached yet.
        boolean status = (paramValue == null) ? true : Boolean.valueOf(paramValue);

        setSwitchThumb(rejectedRequestsSwitch, status);
        rejectedRequestsSwitch.setChecked(status);

        // handle the input
        rejectedRequestsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         final boolean isChecked)
            {
                setSwitchThumb(rejectedRequestsSwitch, isChecked);
                settingsStore.setUserParameter(userId, "SHOW_REJECTED_FOLLOW_REQUESTS", String.valueOf(isChecked));
            }
        });
    }

    private void bindNotActiveUsersSwitch()
    {
        String paramValue = settingsStore.getUserParameter(userId, "SHOW_NOT_ACTIVE_USERS_NOTIFICATION");
        // Same default-on parameter pattern as the rejected requests switch, under its own key.
        boolean status = (paramValue == null) ? true : Boolean.valueOf(paramValue);

        setSwitchThumb(notActiveUsersSwitch, status);
        notActiveUsersSwitch.setChecked(status);

        //handle input
        notActiveUsersSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                setSwitchThumb(notActiveUsersSwitch, isChecked);
                settingsStore.setUserParameter(userId, "SHOW_NOT_ACTIVE_USERS_NOTIFICATION", String.valueOf(isChecked));
            }
        });
    }

    private void bindUserEngagementSwitch()
    {
    	//+++ DISPLAY USER ENGAGEMENT SWITCH NOTIFICATION STATUS
    	boolean status_param = settingsStore.isShowUserEngagementsNotif(userId);
    	userEngagementSwitch.setChecked(status_param);
		setSwitchThumb(userEngagementSwitch, status_param); //Set thumb accordingly
		
    	//+++ HANDLE USER INPUT
    	userEngagementSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				setSwitchThumb(userEngagementSwitch, isChecked);
				settingsStore.setShowUserEngagementsNotif(userId, isChecked);
			}
		});
    }
    /*
	 * +++++ These methods are called on creation of the bulk settings page.
	 */
	private void loadUnfollowSettings()
	{	
		/*
		 * Load and set bulk unfollow amount param
		 */
		String param = settingsStore.getUserParameter(userId, "BULK_UNFOLLOW_AMOUNT");
		
		// A stored amount wins. Otherwise the field default is written, so the store holds a value
		// from the first visit on. The stored string goes through Integer.parseInt with no guard,
		// so it must be a plain integer.
		if(param != null)
		{
			unfollowAmount = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_AMOUNT", String.valueOf(unfollowAmount));
		
		// InputFilters also apply to setText, so attaching the filter after this line leaves the
		// loaded text unfiltered.
		unfollowAmountInput.setText(String.valueOf(unfollowAmount));
		// This also moves the seek bar, whose listener stores the value again. Example: a stored
		// "45" gives text 45, progress 45, and BULK_UNFOLLOW_AMOUNT written as "45".
		setUnfollowAmount(unfollowAmount);
		// The typed amount range 1 to 180 matches the seek bar maximum set in
		// bindUnfollowListeners.
		unfollowAmountInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 180) });
		/*
		 * Load and set bulk unfollow interval param
		 */
		param = settingsStore.getUserParameter(userId, "BULK_UNFOLLOW_INTERVAL");
		
		if(param != null)
		{
			unfollowInterval = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_INTERVAL", String.valueOf(unfollowInterval));
		
		unfollowIntervalInput.setText(String.valueOf(unfollowInterval));
		setUnfollowInterval(unfollowInterval);
		// This interval filter is given the Remote Config key name instead of a number, with 180
		// as the upper bound, matching the interval bar maximum.
		unfollowIntervalInput.setFilters(new InputFilter[]{ new RangeInputFilter("bulk_unfollow_interval_min", 180) });
	}

    private void loadFollowSettings()
	{
		/*
		 * Load and set bulk follow amount param
		 */
		String param = settingsStore.getUserParameter(userId, "BULK_FOLLOW_AMOUNT");

		// Same load pattern as unfollow. A stored value wins, otherwise the default of 26 is
		// written.
		if(param != null)
		{
			followAmount = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_FOLLOW_AMOUNT", String.valueOf(followAmount));
		
		followAmountInput.setText(String.valueOf(followAmount));
		setFollowAmount(followAmount);
		// The follow amount range 1 to 120 matches the follow amount seek bar maximum.
		followAmountInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 120) });
		/*
		 * Load and set bulk follow interval param
		 */
		param = settingsStore.getUserParameter(userId, "BULK_FOLLOW_INTERVAL");
		
		if(param != null)
		{
			followInterval = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_FOLLOW_INTERVAL", String.valueOf(followInterval));
		
		followIntervalInput.setText(String.valueOf(followInterval));
		setFollowInterval(followInterval);
		followIntervalInput.setFilters(new InputFilter[]{ new RangeInputFilter("bulk_follow_interval_min", 180) });
	}

    private void loadLikeCommentSettings()
	{
		/*
		 * Load and set bulk like comment amount param
		 */
		String param = settingsStore.getUserParameter(userId, "BULK_LIKE_COMMENT_AMOUNT");
		
		// Same load pattern for the like-comment amount, whose default is 40.
		if(param != null)
		{
			likeCommentAmount = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_AMOUNT", String.valueOf(likeCommentAmount));
		
		likeCommentAmountInput.setText(String.valueOf(likeCommentAmount));
		setLikeCommentAmount(likeCommentAmount);
		// The like-comment amount allows up to 250, which again matches its seek bar maximum.
		likeCommentAmountInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 250) });
		/*
		 * Load and set bulk like comment interval param
		 */
		param = settingsStore.getUserParameter(userId, "BULK_LIKE_COMMENT_INTERVAL");
		
		if(param != null)
		{
			likeCommentInterval = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_INTERVAL", String.valueOf(likeCommentInterval));
		
		likeCommentIntervalInput.setText(String.valueOf(likeCommentInterval));
		setLikeCommentInterval(likeCommentInterval);
		likeCommentIntervalInput.setFilters(new InputFilter[]{ new RangeInputFilter("bulk_like_interval_min", 180) });
	}

    private void loadCommentSettings()
	{
		/*
		 * Load and set bulk comment amount param
		 */
		String param = settingsStore.getUserParameter(userId, "BULK_COMMENT_AMOUNT");
		
		// Same load pattern for the comment amount, whose default is 10 and whose range is 1 to
		// 180.
		if(param != null)
		{
			commentAmount = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_COMMENT_AMOUNT", String.valueOf(commentAmount));
		
		commentAmountInput.setText(String.valueOf(commentAmount));
		setCommentAmount(commentAmount);
		commentAmountInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 180) });
		/*
		 * Load and set bulk comment interval param
		 */
		param = settingsStore.getUserParameter(userId, "BULK_COMMENT_INTERVAL");
		
		if(param != null)
		{
			commentInterval = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_COMMENT_INTERVAL", String.valueOf(commentInterval));
		
		commentIntervalInput.setText(String.valueOf(commentInterval));
		setCommentInterval(commentInterval);
		// This interval filter receives the Remote Config value itself, read at page load, while
		// the other interval filters receive the key name.
		commentIntervalInput.setFilters(new InputFilter[]{ new RangeInputFilter(readRemoteInt("bulk_comment_interval_min"), 180) });
	}

    private void loadBlockSettings()
	{
		/*
		 * Load and set bulk block amount param
		 */
		String param = settingsStore.getUserParameter(userId, "BULK_BLOCK_AMOUNT");
		
		// Same load pattern for the block amount, whose default is 26.
		if(param != null)
		{
			blockAmount = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_BLOCK_AMOUNT", String.valueOf(blockAmount));
		
		blockAmountInput.setText(String.valueOf(blockAmount));
		setBlockAmount(blockAmount);
		// The block amount range 1 to 120 matches its seek bar maximum.
		blockAmountInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 120) });
		/*
		 * Load and set bulk block interval param
		 */
		param = settingsStore.getUserParameter(userId, "BULK_BLOCK_INTERVAL");
		
		if(param != null)
		{
			blockInterval = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_BLOCK_INTERVAL", String.valueOf(blockInterval));
		
		blockIntervalInput.setText(String.valueOf(blockInterval));
		setBlockInterval(blockInterval);
		blockIntervalInput.setFilters(new InputFilter[]{ new RangeInputFilter("bulk_block_interval_min", 180) });
	}

    private void loadUnblockSettings()
	{
		/*
		 * Load and set bulk unblock amount param
		 */
		String param = settingsStore.getUserParameter(userId, "BULK_UNBLOCK_AMOUNT");
		
		// Same load pattern for the unblock amount, whose default is 30 and whose range is 1 to
		// 180.
		if(param != null)
		{
			unblockAmount = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_UNBLOCK_AMOUNT", String.valueOf(unblockAmount));
		
		unblockAmountInput.setText(String.valueOf(unblockAmount));
		setUnblockAmount(unblockAmount);
		unblockAmountInput.setFilters(new InputFilter[]{ new RangeInputFilter(1, 180) });
		
		/*
		 * Load and set bulk unblock interval param
		 */
		param = settingsStore.getUserParameter(userId, "BULK_UNBLOCK_INTERVAL");
		
		if(param != null)
		{
			unblockInterval = Integer.parseInt(param);
		}
		else
			settingsStore.setUserParameter(userId, "BULK_UNBLOCK_INTERVAL", String.valueOf(unblockInterval));
		
		unblockIntervalInput.setText(String.valueOf(unblockInterval));
		setUnblockInterval(unblockInterval);
		unblockIntervalInput.setFilters(new InputFilter[]{ new RangeInputFilter("bulk_unblock_interval_min", 180) });
	}
	
	private void setUnfollowInputTypes()
	{
		// Input types are set after the text and filters. TYPE_CLASS_NUMBER without the signed or
		// decimal flags gives plain digit entry.
		unfollowAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		unfollowIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void setFollowInputTypes()
	{
		followAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		followIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void setLikeCommentInputTypes()
	{
		likeCommentAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		likeCommentIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void setCommentInputTypes()
	{
		commentAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		commentIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void setBlockInputTypes()
	{
		blockAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		blockIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void setUnblockInputTypes()
	{
		unblockAmountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		unblockIntervalInput.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	private void bindUnfollowListeners()
	{		
		// A typed value is committed three ways: an editor action, loss of focus, or the
		// CustomEditText delegate. All three parse the text and go through the same setter, while
		// seek bar moves take the separate slide path.
		unfollowAmountInput.setOnEditorActionListener(new OnEditorActionListener() 
		{						
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event) 
			{
				setUnfollowAmount(parseAmount(unfollowAmountInput));
				// Returning true consumes the editor action, so the default handling for that
				// action does not run.
				return true;
			}
		});
		
		unfollowIntervalInput.setOnEditorActionListener(new OnEditorActionListener() 
		{						
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event) 
			{
				setUnfollowInterval(parseAmount(unfollowIntervalInput));
				return true;
			}
		});
		
		unfollowAmountInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Only loss of focus commits the value. Gaining focus does nothing.
				if (!hasFocus)
				   setUnfollowAmount(parseAmount(unfollowAmountInput));
			}
		});
		
		unfollowIntervalInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				   setUnfollowInterval(parseAmount(unfollowIntervalInput));
			}
		});
		
		// Each maximum is set here, before the value is loaded: under the default maximum of 100
		// setProgress would cut a larger value to 100, which the listener would then store. Set
		// before the listener, it is not reported to it either.
		unfollowAmountSeekBar.setMax(180);
		unfollowAmountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// fromUser is ignored, so both user drags and setProgress calls from
				// setUnfollowAmount end up here.
				onUnfollowAmountSlide(progress);
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// The interval bar runs from 0 to 180. Values below the remote minimum are raised in
		// onUnfollowIntervalSlide, not by the bar.
		unfollowIntervalSeekBar.setMax(180);
		unfollowIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				onUnfollowIntervalSlide(progress);
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

    private void bindFollowListeners()
	{
		// Same wiring as bindUnfollowListeners, for the follow fields. Only the amount maximum
		// differs.
		followAmountInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setFollowAmount(parseAmount(followAmountInput));
				return true;
			}
		});

		followIntervalInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setFollowInterval(parseAmount(followIntervalInput));
				return true;
			}
		});

		followAmountInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setFollowAmount(parseAmount(followAmountInput));
			}
		});

		followIntervalInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setFollowInterval(parseAmount(followIntervalInput));
			}
		});

		// A maximum of 120 matches the follow amount text filter.
		followAmountSeekBar.setMax(120);
		followAmountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onFollowAmountSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		followIntervalSeekBar.setMax(180);
		followIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onFollowIntervalSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void bindLikeCommentListeners()
	{
		// Same wiring for the like-comment fields.
		likeCommentAmountInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setLikeCommentAmount(parseAmount(likeCommentAmountInput));
				return true;
			}
		});

		likeCommentIntervalInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setLikeCommentInterval(parseAmount(likeCommentIntervalInput));
				return true;
			}
		});

		likeCommentAmountInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setLikeCommentAmount(parseAmount(likeCommentAmountInput));
			}
		});

		likeCommentIntervalInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setLikeCommentInterval(parseAmount(likeCommentIntervalInput));
			}
		});

		// A maximum of 250 matches the like-comment amount text filter.
		likeCommentAmountSeekBar.setMax(250);
		likeCommentAmountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onLikeCommentAmountSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		likeCommentIntervalSeekBar.setMax(180);
		likeCommentIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onLikeCommentIntervalSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void bindCommentListeners()
	{
		// Same wiring for the comment fields, with both bars running to 180.
		commentAmountInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setCommentAmount(parseAmount(commentAmountInput));
				return true;
			}
		});

		commentIntervalInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setCommentInterval(parseAmount(commentIntervalInput));
				return true;
			}
		});

		commentAmountInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setCommentAmount(parseAmount(commentAmountInput));
			}
		});

		commentIntervalInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setCommentInterval(parseAmount(commentIntervalInput));
			}
		});

		commentAmountSeekBar.setMax(180);
		commentAmountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onCommentAmountSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		commentIntervalSeekBar.setMax(180);
		commentIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onCommentIntervalSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void bindBlockListeners()
	{
		// Same wiring for the block fields.
		blockAmountInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setBlockAmount(parseAmount(blockAmountInput));
				return true;
			}
		});

		blockIntervalInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setBlockInterval(parseAmount(blockIntervalInput));
				return true;
			}
		});

		blockAmountInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setBlockAmount(parseAmount(blockAmountInput));
			}
		});

		blockIntervalInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setBlockInterval(parseAmount(blockIntervalInput));
			}
		});

		// A maximum of 120 matches the block amount text filter.
		blockAmountSeekBar.setMax(120);
		blockAmountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onBlockAmountSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		blockIntervalSeekBar.setMax(180);
		blockIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onBlockIntervalSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void bindUnblockListeners()
	{
		// Same wiring for the unblock fields, with both bars running to 180.
		unblockAmountInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setUnblockAmount(parseAmount(unblockAmountInput));
				return true;
			}
		});

		unblockIntervalInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView tView, int actionId, KeyEvent event)
			{
				setUnblockInterval(parseAmount(unblockIntervalInput));
				return true;
			}
		});

		unblockAmountInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setUnblockAmount(parseAmount(unblockAmountInput));
			}
		});

		unblockIntervalInput.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
					setUnblockInterval(parseAmount(unblockIntervalInput));
			}
		});

		unblockAmountSeekBar.setMax(180);
		unblockAmountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onUnblockAmountSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		unblockIntervalSeekBar.setMax(180);
		unblockIntervalSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				onUnblockIntervalSlide(progress);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	@Override
	public void onCustomEditTextEvent(CustomEditText input) 
	{
		// The sender is matched by identity (==) against the six unfollow, follow and like-comment
		// fields. For the comment, block and unblock fields, which also register this delegate, no
		// branch matches and the parsed value is not used.
		int amount = parseAmount(input);
		
		if (input == unfollowAmountInput)
			setUnfollowAmount(amount);
		else if(input == unfollowIntervalInput)
			setUnfollowInterval(amount);
		else if(input == followAmountInput)
			setFollowAmount(amount);
		else if(input == followIntervalInput)
			setFollowInterval(amount);
		else if(input == likeCommentAmountInput)
			setLikeCommentAmount(amount);
		else if(input == likeCommentIntervalInput)
			setLikeCommentInterval(amount);
	}
	//+++++ Handle input.
	private int parseAmount(EditText editText)
	{
		String text = editText.getText().toString();
		// Empty text becomes "0", which every setter raises to its minimum. Text that fails to
		// parse keeps the starting value 1 and prints the stack trace. Example: "" gives 0, and
		// setUnfollowAmount then stores 1 and rewrites the text to "1".
		text = (text.equals("")) ? "0" : text;
		int amount = 1;
		
		try 
		{
			amount = Integer.parseInt(text);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return amount;
	}
	
	//+++ CALLED WHEN USER STOPS ENTERING BULK UNFOLLOW AMOUNT OR IF IT'S NECESSARY
	private void setUnfollowAmount(int amount)
	{
		// Values below 1 become 1 and the text is rewritten to show it. There is no upper clamp
		// here; setProgress limits only the bar to its maximum.
		if (amount < 1)
		{
			unfollowAmount = 1;
			unfollowAmountInput.setText(String.valueOf(unfollowAmount));
		}
		else
			unfollowAmount = amount;
		
		// When the bar does move, its listener runs onUnfollowAmountSlide, which stores the same
		// value. This method then stores it once more.
		if (unfollowAmount != unfollowAmountSeekBar.getProgress()) //Set thumb position
			unfollowAmountSeekBar.setProgress(unfollowAmount);
		
		settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_AMOUNT", String.valueOf(unfollowAmount));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK UNFOLLOW AMOUNT
	private void onUnfollowAmountSlide(int amount)
	{
		// Progress below 1 is raised to 1 before it is stored, as setUnfollowAmount does for typed
		// values. The intervals are raised to their remote minimum the same way.
		unfollowAmount = Math.max(amount, 1);
		// The check uses the raw progress, not the raised value. Example: at progress 0 the text
		// must read 0 to be left alone; otherwise it is set to "1", which is the stored minimum.
		if (parseAmount(unfollowAmountInput) != amount) //Sync input text
			unfollowAmountInput.setText(String.valueOf(unfollowAmount));
		
		settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_AMOUNT", String.valueOf(unfollowAmount));		
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK UNFOLLOW INTERVAL
	private void setUnfollowInterval(int interval)
	{
		// The remote minimum is read again on each call, so the current Remote Config value
		// applies. Example with a minimum of 5: a typed 3 stores 5 and rewrites the text, while a
		// typed 12 stores 12.
		if (interval < readRemoteInt("bulk_unfollow_interval_min"))
		{
			unfollowInterval = readRemoteInt("bulk_unfollow_interval_min");
			unfollowIntervalInput.setText(String.valueOf(unfollowInterval));
		}
		else
			unfollowInterval = interval;
		
		if (unfollowInterval != unfollowIntervalSeekBar.getProgress()) //Set thumb position
			unfollowIntervalSeekBar.setProgress(unfollowInterval);
		
		settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_INTERVAL", String.valueOf(unfollowInterval));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK UNFOLLOW INTERVAL
	private void onUnfollowIntervalSlide(int interval)
	{
		// Example with a minimum of 5: dragging to 2 stores 5. Because the text does not read 2,
		// it is set to "5", while the bar itself stays at 2.
		unfollowInterval = Math.max(interval, readRemoteInt("bulk_unfollow_interval_min"));
		if (parseAmount(unfollowIntervalInput) != interval) //Sync input text
			unfollowIntervalInput.setText(String.valueOf(unfollowInterval));
		
		settingsStore.setUserParameter(userId, "BULK_UNFOLLOW_INTERVAL", String.valueOf(unfollowInterval));
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK FOLLOW AMOUNT
	private void setFollowAmount(int amount)
	{
		// Same clamp, bar update and store steps as setUnfollowAmount, for the follow amount.
		if (amount < 1)
		{
			followAmount = 1;
			followAmountInput.setText(String.valueOf(followAmount));
		}
		else
			followAmount = amount;
		
		if (followAmount != followAmountSeekBar.getProgress()) //Set thumb position
			followAmountSeekBar.setProgress(followAmount);
		
		settingsStore.setUserParameter(userId, "BULK_FOLLOW_AMOUNT", String.valueOf(followAmount));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK FOLLOW AMOUNT
	private void onFollowAmountSlide(int amount)
	{
		// Raised to at least 1 before it is stored, like in setFollowAmount.
		followAmount = Math.max(amount, 1);
		if (parseAmount(followAmountInput) != amount) //Sync input text
			followAmountInput.setText(String.valueOf(followAmount));
		
		settingsStore.setUserParameter(userId, "BULK_FOLLOW_AMOUNT", String.valueOf(followAmount));		
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK FOLLOW INTERVAL
	private void setFollowInterval(int interval)
	{
		// Same raise-to-minimum rule as setUnfollowInterval, using bulk_follow_interval_min.
		if (interval < readRemoteInt("bulk_follow_interval_min"))
		{
			followInterval = readRemoteInt("bulk_follow_interval_min");
			followIntervalInput.setText(String.valueOf(followInterval));
		}
		else
			followInterval = interval;
		
		if (followInterval != followIntervalSeekBar.getProgress()) //Set thumb position
			followIntervalSeekBar.setProgress(followInterval);
		
		settingsStore.setUserParameter(userId, "BULK_FOLLOW_INTERVAL", String.valueOf(followInterval));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK FOLLOW INTERVAL
	private void onFollowIntervalSlide(int interval)
	{
		// The stored value is the larger of the progress and the remote follow minimum. The text
		// is rewritten whenever it does not read the raw progress.
		followInterval = Math.max(interval, readRemoteInt("bulk_follow_interval_min"));
		if (parseAmount(followIntervalInput) != interval) //Sync input text
			followIntervalInput.setText(String.valueOf(followInterval));
		
		settingsStore.setUserParameter(userId, "BULK_FOLLOW_INTERVAL", String.valueOf(followInterval));
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK LIKE AMOUNT
	private void setLikeCommentAmount(int amount)
	{
		// Amounts below 1 are raised to 1. The bar then follows, and its slide listener stores the
		// value again.
		if (amount < 1)
		{
			likeCommentAmount = 1;
			likeCommentAmountInput.setText(String.valueOf(likeCommentAmount));
		}
		else
			likeCommentAmount = amount;
		
		if (likeCommentAmount != likeCommentAmountSeekBar.getProgress()) //Set thumb position
			likeCommentAmountSeekBar.setProgress(likeCommentAmount);
		
		settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_AMOUNT", String.valueOf(likeCommentAmount));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK LIKE AMOUNT
	private void onLikeCommentAmountSlide(int amount)
	{
		likeCommentAmount = Math.max(amount, 1);
		if (parseAmount(likeCommentAmountInput) != amount) //Sync input text
			likeCommentAmountInput.setText(String.valueOf(likeCommentAmount));
		
		settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_AMOUNT", String.valueOf(likeCommentAmount));		
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK COMMENT AMOUNT
	private void setCommentAmount(int amount)
	{
		if (amount < 1)
		{
			commentAmount = 1;
			commentAmountInput.setText(String.valueOf(commentAmount));
		}
		else
			commentAmount = amount;
		
		if (commentAmount != commentAmountSeekBar.getProgress()) //Set thumb position
			commentAmountSeekBar.setProgress(commentAmount);
		
		settingsStore.setUserParameter(userId, "BULK_COMMENT_AMOUNT", String.valueOf(commentAmount));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK COMMENT AMOUNT
	private void onCommentAmountSlide(int amount)
	{
		commentAmount = Math.max(amount, 1);
		if (parseAmount(commentAmountInput) != amount) //Sync input text
			commentAmountInput.setText(String.valueOf(commentAmount));
		
		settingsStore.setUserParameter(userId, "BULK_COMMENT_AMOUNT", String.valueOf(commentAmount));
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK LIKE INTERVAL
	private void setLikeCommentInterval(int interval)
	{
		// Raised to bulk_like_interval_min when the typed value is lower, the same way as the
		// other intervals.
		if (interval < readRemoteInt("bulk_like_interval_min"))
		{
			likeCommentInterval = readRemoteInt("bulk_like_interval_min");
			likeCommentIntervalInput.setText(String.valueOf(likeCommentInterval));
		}
		else
			likeCommentInterval = interval;
		
		if (likeCommentInterval != likeCommentIntervalSeekBar.getProgress()) //Set thumb position
			likeCommentIntervalSeekBar.setProgress(likeCommentInterval);
		
		settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_INTERVAL", String.valueOf(likeCommentInterval));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK LIKE INTERVAL
	private void onLikeCommentIntervalSlide(int interval)
	{
		likeCommentInterval = Math.max(interval, readRemoteInt("bulk_like_interval_min"));
		if (parseAmount(likeCommentIntervalInput) != interval) //Sync input text
			likeCommentIntervalInput.setText(String.valueOf(likeCommentInterval));
		
		settingsStore.setUserParameter(userId, "BULK_LIKE_COMMENT_INTERVAL", String.valueOf(likeCommentInterval));		
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK COMMENT INTERVAL
	private void setCommentInterval(int interval)
	{
		// The comment interval uses bulk_comment_interval_min, read fresh on each call.
		if (interval < readRemoteInt("bulk_comment_interval_min"))
		{
			commentInterval = readRemoteInt("bulk_comment_interval_min");
			commentIntervalInput.setText(String.valueOf(commentInterval));
		}
		else
			commentInterval = interval;
		
		if (commentInterval != commentIntervalSeekBar.getProgress()) //Set thumb position
			commentIntervalSeekBar.setProgress(commentInterval);
		
		settingsStore.setUserParameter(userId, "BULK_COMMENT_INTERVAL", String.valueOf(commentInterval));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK COMMENT INTERVAL
	private void onCommentIntervalSlide(int interval)
	{
		commentInterval = Math.max(interval, readRemoteInt("bulk_comment_interval_min"));
		if (parseAmount(commentIntervalInput) != interval) //Sync input text
			commentIntervalInput.setText(String.valueOf(commentInterval));
		
		settingsStore.setUserParameter(userId, "BULK_COMMENT_INTERVAL", String.valueOf(commentInterval));
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK BLOCK AMOUNT
	private void setBlockAmount(int amount)
	{
		// Same clamp-to-1 rule for the block amount, whose bar stops at 120.
		if (amount < 1)
		{
			blockAmount = 1;
			blockAmountInput.setText(String.valueOf(blockAmount));
		}
		else
			blockAmount = amount;
		
		if (blockAmount != blockAmountSeekBar.getProgress()) //Set thumb position
			blockAmountSeekBar.setProgress(blockAmount);
		
		settingsStore.setUserParameter(userId, "BULK_BLOCK_AMOUNT", String.valueOf(blockAmount));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK BLOCK AMOUNT
	private void onBlockAmountSlide(int amount)
	{
		// Raised to at least 1 before it is stored, and the text shows the stored value.
		blockAmount = Math.max(amount, 1);
		if (parseAmount(blockAmountInput) != amount) //Sync input text
			blockAmountInput.setText(String.valueOf(blockAmount));
		
		settingsStore.setUserParameter(userId, "BULK_BLOCK_AMOUNT", String.valueOf(blockAmount));
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK BLOCK INTERVAL
	private void setBlockInterval(int interval)
	{
		// The block interval is raised to bulk_block_interval_min when the typed value is lower.
		if (interval < readRemoteInt("bulk_block_interval_min"))
		{
			blockInterval = readRemoteInt("bulk_block_interval_min");
			blockIntervalInput.setText(String.valueOf(blockInterval));
		}
		else
			blockInterval = interval;
		
		if (blockInterval != blockIntervalSeekBar.getProgress()) //Set thumb position
			blockIntervalSeekBar.setProgress(blockInterval);
		
		settingsStore.setUserParameter(userId, "BULK_BLOCK_INTERVAL", String.valueOf(blockInterval));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK BLOCK INTERVAL
	private void onBlockIntervalSlide(int interval)
	{
		blockInterval = Math.max(interval, readRemoteInt("bulk_block_interval_min"));
		if (parseAmount(blockIntervalInput) != interval) //Sync input text
			blockIntervalInput.setText(String.valueOf(blockInterval));
		
		settingsStore.setUserParameter(userId, "BULK_BLOCK_INTERVAL", String.valueOf(blockInterval));
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK UNBLOCK AMOUNT
	private void setUnblockAmount(int amount)
	{
		// Same clamp-to-1 rule for the unblock amount.
		if (amount < 1)
		{
			unblockAmount = 1;
			unblockAmountInput.setText(String.valueOf(unblockAmount));
		}
		else
			unblockAmount = amount;
		
		if (unblockAmount != unblockAmountSeekBar.getProgress()) //Set thumb position
			unblockAmountSeekBar.setProgress(unblockAmount);
		
		settingsStore.setUserParameter(userId, "BULK_UNBLOCK_AMOUNT", String.valueOf(unblockAmount));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK UNBLOCK AMOUNT
	private void onUnblockAmountSlide(int amount)
	{
		unblockAmount = Math.max(amount, 1);
		if (parseAmount(unblockAmountInput) != amount) //Sync input text
			unblockAmountInput.setText(String.valueOf(unblockAmount));
		
		settingsStore.setUserParameter(userId, "BULK_UNBLOCK_AMOUNT", String.valueOf(unblockAmount));		
	}
	//+++ CALLED WHEN USER STOPS ENTERING BULK UNBLOCK INTERVAL
	private void setUnblockInterval(int interval)
	{
		// The unblock interval is raised to bulk_unblock_interval_min when the typed value is
		// lower.
		if (interval < readRemoteInt("bulk_unblock_interval_min"))
		{
			unblockInterval = readRemoteInt("bulk_unblock_interval_min");
			unblockIntervalInput.setText(String.valueOf(unblockInterval));
		}
		else
			unblockInterval = interval;
		
		if (unblockInterval != unblockIntervalSeekBar.getProgress()) //Set thumb position
			unblockIntervalSeekBar.setProgress(unblockInterval);
		
		settingsStore.setUserParameter(userId, "BULK_UNBLOCK_INTERVAL", String.valueOf(unblockInterval));
	}
	//+++ CALLED WHEN USER SLIDES THE BULK UNBLOCK INTERVAL
	private void onUnblockIntervalSlide(int interval)
	{
		unblockInterval = Math.max(interval, readRemoteInt("bulk_unblock_interval_min"));
		if (parseAmount(unblockIntervalInput) != interval) //Sync input text
			unblockIntervalInput.setText(String.valueOf(unblockInterval));
		
		settingsStore.setUserParameter(userId, "BULK_UNBLOCK_INTERVAL", String.valueOf(unblockInterval));
	}
	
	private void deleteDatabase()
	{
		// Looks up the store and the current user again instead of using the fields, deletes that
		// user's data, then finishes the host activity.
		UserListDatabase database    = UserListDatabase.getInstance(activity);
		AppPreferences	 preferences = AppPreferences.getInstance(activity);
		database.deleteUserData(preferences.getCurrentUserId());
		
		activity.finish();
	}
	
	private int readRemoteInt(String key)
	{
		// Reads the Remote Config long for the key from the singleton and narrows it to int with a
		// cast. Every caller uses the result as an interval lower bound.
		return (int)FirebaseRemoteConfig.getInstance().getLong(key);
	}

	private void showToast(String message)
	{
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Titles follow instantiateItem: position 0 is the general page and every other position
		// is the bulk page.
		return (position == 0) ? activity.getString(R.string.generalSettings) :
				 			 activity.getString(R.string.bulkOperationsSettings);
	}

	@Override
	public int getCount() {
		// Two pages. instantiateItem maps any position other than 0 to the bulk page.
		return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// instantiateItem returns the page view itself, so comparing by identity identifies the
		// page.
		return object == view; 
	}

    protected void setSwitchThumb(Switch customSwitch, boolean newCheckedValue) {
        // Chooses the thumb drawable from the checked state. Every switch handler calls this
        // alongside storing the new state.
        int resource = newCheckedValue ? R.drawable.switchthumb : R.drawable.switchthumb_unchecked;
        try {
            customSwitch.setThumbResource(resource);
        }
        catch (NullPointerException npe) {
            // A null switch reference raises a NullPointerException, which is caught and printed
            // so the caller goes on.
            npe.printStackTrace();
        }
    }
}
