/*
 * Home dashboard for the current account. createView binds every view into fields, loads the user
 * from UserListDatabase and calls refreshData, which either starts a UserDataUpdater with this
 * fragment or posts a message to the activity's handler. drawChart turns a delimited history
 * string into three chart lines. showStats fills five rows with a total, an absolute change and a
 * colored arrow. Eight relation cards share one ClickListener, which opens a NewUserListFragment
 * for relation types 0 to 7 only when the card's count is positive. The public getters expose the
 * bound views to code that holds this fragment.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.model.ActivityCounts;
import tr.net.lorlabex.instagramanalysis.update.UserDataUpdater;

public class HomeFragment extends BaseFragment {
    private RelativeLayout newFollowsCard;
    private RelativeLayout newFollowedBysCard;
    private RelativeLayout lostFollowsCard;
    private RelativeLayout lostFollowedBysCard;
    private RelativeLayout followsNotFollowedByCard;
    private RelativeLayout fansCard;
    private RelativeLayout mutualCard;
    private RelativeLayout blockersCard;
    private TextView newFollowsLabel;
    private TextView newFollowsTotal;
    private TextView lostFollowsLabel;
    private TextView lostFollowsTotal;
    private TextView newFollowedBysLabel;
    private TextView newFollowedBysTotal;
    private TextView lostFollowedBysLabel;
    private TextView lostFollowedBysTotal;
    private TextView followsNotFollowedByTotal;
    private TextView mutualTotal;
    private TextView fansTotal;
    private TextView blockersTotal;
    private LineChart lineChart;
    private LinearLayout graphHolder;
    private LinearLayout statHolderParent;
    private TextView totalLikes;
    private TextView totalLikesDiff;
    private TextView totalComments;
    private TextView totalCommentsDiff;
    private TextView totalFollowers;
    private TextView totalFollowersDiff;
    private TextView totalFollowings;
    private TextView totalFollowingsDiff;
    private TextView totalPosts;
    private TextView totalPostsDiff;
    private ImageView totalLikesIcon;
    private ImageView totalCommentsIcon;
    private ImageView totalFollowersIcon;
    private ImageView totalFollowingsIcon;
    private ImageView totalPostsIcon;
    /**
     * Set in createView from the app-wide UserListDatabase instance and used there to load the
     * current user.
     */
    private UserListDatabase dataStore;
    /**
     * True only when the "UPDATE_DATA_FROM_INSTAGRAM" argument equals 1.
     */
    private boolean updateFromInstagram;
    private String currentUserId;
    /**
     * Assigned only on the download branch of refreshData, so getUpdateTask returns null when data
     * was not downloaded in this fragment.
     */
    private UserDataUpdater updateTask;
    /**
     * Hosting activity, cast once in createView. drawChart, colorForChange and the card click
     * handler read string, color and drawable resources through it, so they need createView to
     * have run.
     */
    private MaterialActivity activity;

    /**
     * Draws only previousTotals; a null value leaves the chart untouched. For example,
     * "Mon&-&10&-&2&-&6=-=Tue&-&12&-&3&-&7" gives labels Mon and Tue, likes (0,10) and (1,12),
     * comments (0,2) and (1,3), and average (0,6) and (1,7). A record with fewer than four fields,
     * including the single record produced by an empty string, throws
     * ArrayIndexOutOfBoundsException. A non-integer count throws NumberFormatException.
     */
    public void drawChart(String currentTotals, String previousTotals) {
        if (previousTotals != null) {
            // Labels come from the same split, so label i matches the entries with x value i.
            List<String> labels = extractLabels(previousTotals);
            // Records are separated by "=-=", their fields (label, likes, comments, average) by "&-&"
            String[] records = previousTotals.split("=-=");
            ArrayList<Entry> likes = new ArrayList<>();
            ArrayList<Entry> comments = new ArrayList<>();
            ArrayList<Entry> average = new ArrayList<>();
            // The record's position is used as the x value, which is what the axis formatter maps
            // back to a label.
            for (int i = 0; i < records.length; i++) {
                String[] fields = records[i].split("&-&");
                likes.add(new Entry(i, Integer.parseInt(fields[1])));
                comments.add(new Entry(i, Integer.parseInt(fields[2])));
                average.add(new Entry(i, Integer.parseInt(fields[3])));
            }
            // All three series share the same styling: a smooth cubic line with no point circles
            // or value text and a filled area. They differ only in color and gradient.
            LineDataSet likeDataSet = new LineDataSet(likes, activity.getString(R.string.likes).toUpperCase());
            likeDataSet.setLineWidth(1.75f);
            likeDataSet.setCircleRadius(5f);
            likeDataSet.setDrawCircles(false);
            likeDataSet.setCircleHoleRadius(2.5f);
            likeDataSet.setColor(Color.WHITE);
            likeDataSet.setCircleColor(Color.WHITE);
            likeDataSet.setHighLightColor(Color.WHITE);
            likeDataSet.setDrawValues(false);
            likeDataSet.setDrawFilled(true);
            // The gradient drawable fill is used only from JELLY_BEAN_MR2 on. Older devices get a
            // flat fill in the line's color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                likeDataSet.setFillDrawable(activity.getResources().getDrawable(R.drawable.whitegradient));
            } else {
                likeDataSet.setFillColor(Color.WHITE);
            }
            likeDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            LineDataSet commentsDataSet = new LineDataSet(comments, activity.getString(R.string.comments).toUpperCase());
            commentsDataSet.setLineWidth(1.75f);
            commentsDataSet.setCircleRadius(5f);
            commentsDataSet.setDrawCircles(false);
            commentsDataSet.setCircleHoleRadius(2.5f);
            commentsDataSet.setColor(Color.GREEN);
            commentsDataSet.setCircleColor(Color.GREEN);
            commentsDataSet.setHighLightColor(Color.GREEN);
            commentsDataSet.setDrawValues(false);
            commentsDataSet.setDrawFilled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                commentsDataSet.setFillDrawable(activity.getResources().getDrawable(R.drawable.greengradient));
            } else {
                commentsDataSet.setFillColor(Color.GREEN);
            }
            commentsDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            LineDataSet averageDataSet = new LineDataSet(average, activity.getString(R.string.average).toUpperCase());
            averageDataSet.setLineWidth(1.75f);
            averageDataSet.setCircleRadius(5f);
            averageDataSet.setDrawCircles(false);
            averageDataSet.setCircleHoleRadius(2.5f);
            averageDataSet.setColor(Color.YELLOW);
            averageDataSet.setCircleColor(Color.YELLOW);
            averageDataSet.setHighLightColor(Color.YELLOW);
            averageDataSet.setDrawValues(false);
            averageDataSet.setDrawFilled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                averageDataSet.setFillDrawable(activity.getResources().getDrawable(R.drawable.yellowgradient));
            } else {
                averageDataSet.setFillColor(Color.YELLOW);
            }
            averageDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            YAxis rightAxis = lineChart.getAxisRight();
            lineChart.getXAxis().setEnabled(true);
            lineChart.getDescription().setEnabled(false);
            lineChart.setNoDataText(activity.getString(R.string.noChartData));

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // Converts an axis value back to its record label.
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Values outside 0 to labels.size()-1 give an empty label. Others are
                    // truncated, so 1.0 becomes label index 1.
                    return value < 0 || value >= labels.size() ? "" : labels.get((int) value);
                }
            });
            xAxis.setTextColor(Color.parseColor("#FFFFFF"));
            // A granularity of 1 keeps ticks on whole record indices, so each tick lands on a
            // label instead of a fraction between two records.
            xAxis.setGranularity(1f);

            lineChart.getLegend().setTextColor(Color.parseColor("#FFFFFF"));
            lineChart.getAxisLeft().setTextColor(Color.parseColor("#FFFFFF"));

            // Right-axis labels are hidden, so the values are printed only once, on the left axis.
            rightAxis.setDrawLabels(false);

            LineData data = new LineData();
            data.addDataSet(likeDataSet);
            data.addDataSet(commentsDataSet);
            data.addDataSet(averageDataSet);

            // The data is attached and invalidate() is called so the chart redraws with it.
            lineChart.setData(data);
            lineChart.invalidate();
        }
    }

    /**
     * Returns the first "&-&" field of each "=-=" record, in order, for the x-axis formatter.
     */
    private List<String> extractLabels(String totals) {
        String[] records = totals.split("=-=");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            String[] fields = records[i].split("&-&");
            labels.add(fields[0]);
        }
        return labels;
    }

    /**
     * Fills the likes, comments, followers, followings and posts rows from the matching count and
     * change getters of the given ActivityCounts.
     */
    public void showStats(ActivityCounts stats) {
        showStatPair(totalLikes, stats.getLikeCount(), totalLikesDiff, stats.getLikeCountDif(), totalLikesIcon);
        showStatPair(totalComments, stats.getCommentCount(), totalCommentsDiff, stats.getCommentCountDif(), totalCommentsIcon);
        showStatPair(totalFollowers, stats.getFollowerCount(), totalFollowersDiff, stats.getFollowerCountDif(), totalFollowersIcon);
        showStatPair(totalFollowings, stats.getFollowingCount(), totalFollowingsDiff, stats.getFollowingCountDif(), totalFollowingsIcon);
        showStatPair(totalPosts, stats.getMediaCount(), totalPostsDiff, stats.getMediaCountDif(), totalPostsIcon);
    }

    /**
     * A null total shows "0". The change is shown as an absolute value, while its sign is carried
     * by color and arrow. For example, -5 shows "5" in red with the red_down arrow, and a null
     * change counts as 0, giving gray text and gray_up. Picasso loads the arrow drawable resource
     * into the icon.
     */
    private void showStatPair(TextView mainLabel, Integer mainTotal, TextView diffLabel, Integer diffTotal, ImageView icon) {
        mainLabel.setText(mainTotal == null ? "0" : mainTotal.toString());
        diffLabel.setText(diffTotal == null ? "0" : "" + Math.abs(diffTotal));
        diffLabel.setTextColor(colorForChange(diffTotal == null ? 0 : diffTotal));
        Picasso.with(getActivity()).load(arrowForChange(diffTotal != null ? diffTotal : 0)).into(icon);
    }

    /**
     * Red for a negative change, gray for zero, green for a positive change, resolved through
     * AppUtils against the activity field.
     */
    private int colorForChange(int change) {
        if (change < 0) {
            return AppUtils.getColor(activity, R.color.reddown);
        } else if (change == 0) {
            return AppUtils.getColor(activity, R.color.gray);
        } else {
            return AppUtils.getColor(activity, R.color.greenup);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup, such as missing arguments or a failed cast, is printed and
        // the inflated view is still returned. In that case some fields or card listeners may be
        // left unset.
        View v = inflater.inflate(R.layout.new_home_fragment, container, false);
        try {
            dataStore = UserListDatabase.getInstance(v.getContext());
            // Bundle.getInt returns 0 for a missing key, so an absent flag means no download.
            updateFromInstagram = getArguments().getInt("UPDATE_DATA_FROM_INSTAGRAM") == 1;
            bindViews(v);
            // The views and activity are assigned before refreshData, so the fields that
            // drawChart, showStats and the getters read are filled by the time refreshData runs.
            activity = (MaterialActivity) getActivity();
            currentUserId = AppPreferences.getInstance(getActivity()).getCurrentUserId();
            User user = dataStore.getUser(currentUserId);
            refreshData(updateFromInstagram, user);

            ClickListener listener = new ClickListener();
            newFollowsCard.setOnClickListener(listener);
            newFollowedBysCard.setOnClickListener(listener);
            lostFollowsCard.setOnClickListener(listener);
            lostFollowedBysCard.setOnClickListener(listener);
            followsNotFollowedByCard.setOnClickListener(listener);
            fansCard.setOnClickListener(listener);
            mutualCard.setOnClickListener(listener);
            blockersCard.setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    private void bindViews(View v) {
        newFollowsCard = v.findViewById(R.id.cvHomeNewFollows);
        newFollowedBysCard = v.findViewById(R.id.cvHomeNewFollowedBys);
        lostFollowsCard = v.findViewById(R.id.cvHomeLostFollows);
        lostFollowedBysCard = v.findViewById(R.id.cvHomeLostFollowedBys);
        followsNotFollowedByCard = v.findViewById(R.id.cvHomeFollowsNotFollowedBy);
        fansCard = v.findViewById(R.id.cvHomeFans);
        mutualCard = v.findViewById(R.id.cvHomeMutual);
        blockersCard = v.findViewById(R.id.cvHomeBlockers);
        newFollowsLabel = v.findViewById(R.id.tvHomeNewFollows);
        newFollowsTotal = v.findViewById(R.id.tvHomeNewFollowsTotal);
        lostFollowsLabel = v.findViewById(R.id.tvHomeLostFollows);
        lostFollowsTotal = v.findViewById(R.id.tvHomeLostFollowsTotal);
        newFollowedBysLabel = v.findViewById(R.id.tvHomeNewFollowedBys);
        newFollowedBysTotal = v.findViewById(R.id.tvHomeNewFollowedBysTotal);
        lostFollowedBysLabel = v.findViewById(R.id.tvHomeLostFollowedBys);
        lostFollowedBysTotal = v.findViewById(R.id.tvHomeLostFollowedBysTotal);
        followsNotFollowedByTotal = v.findViewById(R.id.tvHomeFollowsNotFollowedBy);
        mutualTotal = v.findViewById(R.id.tvHomeMutual);
        fansTotal = v.findViewById(R.id.tvHomeFans);
        blockersTotal = v.findViewById(R.id.tvHomeBlockers);

        totalLikes = v.findViewById(R.id.tvTotalLikes);
        totalLikesDiff = v.findViewById(R.id.tvTotalLikesDif);
        totalComments = v.findViewById(R.id.tvTotalComments);
        totalCommentsDiff = v.findViewById(R.id.tvTotalCommentsDif);
        totalFollowers = v.findViewById(R.id.tvTotalFollowers);
        totalFollowersDiff = v.findViewById(R.id.tvTotalFollowersDif);
        totalFollowings = v.findViewById(R.id.tvTotalFollowings);
        totalFollowingsDiff = v.findViewById(R.id.tvTotalFollowingsDif);
        totalPosts = v.findViewById(R.id.tvTotalPosts);
        totalPostsDiff = v.findViewById(R.id.tvTotalPostsDif);

        totalLikesIcon = v.findViewById(R.id.ivTotalLikes);
        totalCommentsIcon = v.findViewById(R.id.ivTotalComments);
        totalFollowersIcon = v.findViewById(R.id.ivTotalFollowers);
        totalFollowingsIcon = v.findViewById(R.id.ivTotalFollowings);
        totalPostsIcon = v.findViewById(R.id.ivTotalPosts);

        lineChart = v.findViewById(R.id.chart);

        graphHolder = v.findViewById(R.id.graphholder);
        statHolderParent = v.findViewById(R.id.statholder_parent);
    }

    /**
     * When downloadFromInstagram is true, a new UserDataUpdater is built with the user, this
     * fragment and the flag, then started, and it replaces any earlier updateTask. Otherwise a
     * message with what 0, arg1 30 and arg2 22 is posted to the hosting MaterialActivity's
     * handler.
     */
    public void refreshData(boolean downloadFromInstagram, User user) {
        if (downloadFromInstagram) {
            updateTask = new UserDataUpdater(user, this, downloadFromInstagram);
            updateTask.startUpdates();
        } else {
            Handler messageHandler = ((MaterialActivity) getActivity()).getMessageHandler();
            messageHandler.sendMessage(messageHandler.obtainMessage(0, 30, 22));
        }
    }

    /**
     * Picks the arrow drawable with the same three-way split as colorForChange. Zero uses the gray
     * up arrow.
     */
    private int arrowForChange(int change) {
        if (change < 0) return R.drawable.red_down;
        else if (change == 0) return R.drawable.gray_up;
        else return R.drawable.green_up;
    }

    /**
     * v is the clicked card, and the count label is looked up inside it. Only the first
     * space-separated token of the label is parsed. For example, "12 users" gives 12 and opens the
     * list, "0" does nothing, and a non-numeric first token throws NumberFormatException. The
     * relation type, title and bulk flag go to NewUserListFragment as arguments.
     */
    private void openRelationList(View v, int labelId, String title, int relationType, boolean showBulkOperations) {
        TextView textContainer = v.findViewById(labelId);
        CharSequence textContent = textContainer.getText();
        if (textContent != null && !textContent.toString().isEmpty() && Integer.parseInt(String.valueOf(textContent).split(" ")[0]) > 0) {
            NewUserListFragment fragment = new NewUserListFragment();
            Bundle args = new Bundle();
            args.putInt("KEY_USER_RELATION_TYPE", relationType);
            args.putString("KEY_TITLE", title);
            args.putBoolean("KEY_BULK_OPERATIONS_VISIBLE", showBulkOperations);
            fragment.setArguments(args);
            showFragment(fragment, "USER_RELATION_FRAGMENT");
        }
    }

    /**
     * Replaces the R.id.fragment container with fade animations and adds the change to the back
     * stack under the same tag, so Back returns to this dashboard.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, 0, 0);
        ft.replace(R.id.fragment, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * These public accessors return the views bound in bindViews. They are null until createView
     * has run. refreshData passes this fragment to UserDataUpdater.
     */
    public UserDataUpdater getUpdateTask() {
        return updateTask;
    }

    public TextView getNewFollowsLabel() {
        return newFollowsLabel;
    }

    public TextView getNewFollowsTotal() {
        return newFollowsTotal;
    }

    public TextView getLostFollowsLabel() {
        return lostFollowsLabel;
    }

    public TextView getLostFollowsTotal() {
        return lostFollowsTotal;
    }

    public TextView getNewFollowedBysLabel() {
        return newFollowedBysLabel;
    }

    public TextView getNewFollowedBysTotal() {
        return newFollowedBysTotal;
    }

    public TextView getLostFollowedBysLabel() {
        return lostFollowedBysLabel;
    }

    public TextView getLostFollowedBysTotal() {
        return lostFollowedBysTotal;
    }

    public TextView getBlockersTotal() {
        return blockersTotal;
    }

    public TextView getFollowsNotFollowedByTotal() {
        return followsNotFollowedByTotal;
    }

    public TextView getMutualTotal() {
        return mutualTotal;
    }

    public TextView getFansTotal() {
        return fansTotal;
    }

    public LinearLayout getGraphHolder() {
        return graphHolder;
    }

    public LinearLayout getStatHolderParent() {
        return statHolderParent;
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    /**
     * One instance is shared by all eight cards and dispatches on the clicked card's id. The
     * relation types 0 to 7 follow the order of the cases. Bulk operations are enabled for every
     * card except blockers.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cvHomeNewFollows: {
                    openRelationList(v, R.id.tvHomeNewFollowsTotal, activity.getString(R.string.newFollows), 0, true);
                    break;
                }
                case R.id.cvHomeNewFollowedBys: {
                    openRelationList(v, R.id.tvHomeNewFollowedBysTotal, activity.getString(R.string.newFollowedBys), 1, true);
                    break;
                }
                case R.id.cvHomeLostFollows: {
                    openRelationList(v, R.id.tvHomeLostFollowsTotal, activity.getString(R.string.lostFollows), 2, true);
                    break;
                }
                case R.id.cvHomeLostFollowedBys: {
                    openRelationList(v, R.id.tvHomeLostFollowedBysTotal, activity.getString(R.string.lostFollowedBys), 3, true);
                    break;
                }
                case R.id.cvHomeFollowsNotFollowedBy: {
                    openRelationList(v, R.id.tvHomeFollowsNotFollowedBy, activity.getString(R.string.notFollowedBys), 4, true);
                    break;
                }
                case R.id.cvHomeFans: {
                    openRelationList(v, R.id.tvHomeFans, activity.getString(R.string.notFollows), 5, true);
                    break;
                }
                case R.id.cvHomeMutual: {
                    openRelationList(v, R.id.tvHomeMutual, activity.getString(R.string.mutuallFriendships), 6, true);
                    break;
                }
                case R.id.cvHomeBlockers: {
                    openRelationList(v, R.id.tvHomeBlockers, activity.getString(R.string.blockers), 7, false);
                    break;
                }
            }
        }
    }
}
