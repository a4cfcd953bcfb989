/*
 * Plots counts from the database's user-history query for one action type and one history type
 * over six windows, from one hour to three months. createView reads the current user id, builds
 * the two dropdowns and the chart, and sets defaults. Each dropdown choice rewrites actionType or
 * historyType, queries again through buildChartData and redraws. The data points' x positions 0 to
 * 5 and the list from buildXLabels share one order, so the axis formatter can look up labels by
 * position. An arrow button opens or closes the dropdown panel, and a tap on the chart closes it.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.view.MaterialBetterSpinner;

public class ActionStatisticsFragment extends BaseFragment {
	private UserListDatabase statsDatabase;
	private LineChart chart;
	private String  userId;
	private int accountType;
	private MaterialBetterSpinner actionSpinner,historySpinner;
	private ImageButton expandButton;
	private LinearLayout typesLayout;
	private View rootView;
	
	/**
	 * actionType is the key passed to the history query and is set only by setActionType and
	 * createView. The label arrays keep the dropdown entries in the order the position mappings
	 * expect.
	 */
	private String actionType,actionLabels[],historyLabels[];
	
	private int historyType;
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.action_statistics_layout,container,false);
		statsDatabase = UserListDatabase.getInstance(getActivity());
		
		userId = AppPreferences.getInstance(getActivity()).getCurrentUserId();
		accountType = AppPreferences.getInstance(getActivity()).getColor2();
		
		chart = rootView.findViewById(R.id.actionStatisticsBarChart);
		
		actionSpinner = rootView.findViewById(R.id.spinnerStatsActionType);
		historySpinner = rootView.findViewById(R.id.spinnerStatsHistoryType);
		expandButton = rootView.findViewById(R.id.ivStatisticsExpand);
		typesLayout = rootView.findViewById(R.id.llStatisticsTypes);

		actionSpinner.setTextSize(13.0f);
		historySpinner.setTextSize(13.0f);
		setupSpinners();
		
		setupSpinnerListeners();
		setupExpandListeners();
		// Both defaults must be set before setupChart, because buildChartData reads them. They
		// agree with entry 0 of each dropdown, which setupSpinners shows as the initial text.
		actionType = "followed-by";
		historyType = 0;
		setupChart();
		return rootView;
	}
	
	/**
	 * The arrow flips the panel open or closed, while any tap on the chart only closes it.
	 */
	private void setupExpandListeners() {
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleTypes();
			}
		});
		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapseTypes();
			}
		});
	}

	private void toggleTypes() {
		if (typesLayout.getVisibility() == View.VISIBLE) {
			collapseTypes();
		} else {
			expandTypes();
		}
	}

	/**
	 * Hides the panel and turns the arrow 180 degrees, and expandTypes undoes this with rotation
	 * 0. Both reset the arrow's margins to zero. The cast assumes the arrow sits in a
	 * LinearLayout, or it throws ClassCastException.
	 */
	private void collapseTypes() {
		rootView.findViewById(R.id.llStatisticsTypes).setVisibility(View.GONE);
		View expand = rootView.findViewById(R.id.ivStatisticsExpand);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) expand.getLayoutParams();
		params.setMargins(0,0,0,0);
		expand.setLayoutParams(params);

		expand.setRotation(180);
	}
	
	private void expandTypes() {
		rootView.findViewById(R.id.llStatisticsTypes).setVisibility(View.VISIBLE);
		View expand = rootView.findViewById(R.id.ivStatisticsExpand);
		expand.setRotation(0);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) expand.getLayoutParams();
		params.setMargins(0,0,0,0);
		expand.setLayoutParams(params);
	}
	
	private void setupSpinnerListeners() {
		// Each choice stores the new type, rebuilds the chart data from the database at once and
		// then closes the panel.
		actionSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setActionType(position);
				refreshChart();
                collapseTypes();
			}
		});
		
		historySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setHistoryType(position);
				refreshChart();
				collapseTypes();
			}
		});
	}
	
	/**
	 * Positions follow the order of actionLabels in setupSpinners: 0 gives "followed-by" and 3
	 * gives "you-blocked". Any other position leaves actionType unchanged, so reordering the
	 * labels means reordering these branches.
	 */
	private void setActionType(int position) {
		if(position == 0) {
			actionType = "followed-by";
		} else if(position == 1) {
			actionType = "follows";
		} else if(position == 2) {
			actionType = "block";
		} else if(position == 3) {
			actionType = "you-blocked";
		}
	}
	
	/**
	 * historyLabels has only positions 0 and 1, and any other value keeps the previous
	 * historyType.
	 */
	private void setHistoryType(int position) {
		if(position == 0) {
			historyType = 0;
		} else if(position == 1) {
			historyType = 1;
		}
	}
	
	private void setupSpinners() {
		actionLabels = new String[]{getString(R.string.yourFollowers),
				getString(R.string.youFollowings),getString(R.string.youAreBlockeds),
				getString(R.string.youBlockeds)
		};
		
		historyLabels = new String[] {getString(R.string.lost),getString(R.string.gained)};

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_dropdown_item_1line,actionLabels);
		actionSpinner.setAdapter(adapter);

		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line,historyLabels);
		historySpinner.setAdapter(adapter);
		
		actionSpinner.setText(actionLabels[0]);
		historySpinner.setText(historyLabels[0]);
	}

	private void setupChart() {
		// Built once and captured by the formatter below, so label text stays fixed while the view
		// lives.
		final List<String> labels = buildXLabels();

		YAxis yAxis = chart.getAxisRight();
		chart.getXAxis().setEnabled(true);
		
		chart.getDescription().setEnabled(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Entries sit at whole x values 0 to 5, so the value is truncated to an index; for
        // example, 3.0 gives labels.get(3), the week label.
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
            	// Values outside 0 to 5, such as -1 or 6, get an empty label instead of an
            	// IndexOutOfBoundsException.
            	if(value < 0 || value >= labels.size())
                	return "";
                return labels.get((int)value);
            }
        });
        xAxis.setTextColor(Color.parseColor("#FFFFFF"));
		// A step of 1 keeps the axis on whole values, so each index maps to one window.
		xAxis.setGranularity(1f);
		
		chart.getLegend().setTextColor(Color.parseColor("#FFFFFF"));

		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setTextColor(Color.parseColor("#FFFFFF"));
		yAxis.setDrawLabels(false);
		
		LineData data = buildChartData();
		chart.setData(data);

		chart.invalidate();
	}
	
	/**
	 * Queries again with the current actionType and historyType and replaces the chart's data;
	 * invalidate then redraws it.
	 */
	private void refreshChart() {
		LineData data = buildChartData();
		chart.setData(data);
		chart.invalidate();
	}

	/**
	 * Runs six database counts synchronously, one per window, and returns them as one filled,
	 * smoothed yellow line.
	 */
	private LineData buildChartData() {
		LineData chartData = new LineData();
		
		ArrayList<Entry> entries = new ArrayList<Entry>();
		
		// Only the window string differs between these calls; user, action type and history type
		// stay the same.
		final int hour = statsDatabase.countUserHistory(userId,actionType,historyType,"-1 hour");
		final int sixHours = statsDatabase.countUserHistory(userId,actionType,historyType,"-6 hours");
		final int day = statsDatabase.countUserHistory(userId,actionType,historyType,"-1 day");
		final int week = statsDatabase.countUserHistory(userId,actionType,historyType,"-7 days");
		final int month = statsDatabase.countUserHistory(userId,actionType,historyType,"-1 month");
		final int threeMonths = statsDatabase.countUserHistory(userId,actionType,historyType,"-3 months");
		
		// The x value is the window's index in buildXLabels, so the day count at index 2 is drawn
		// under the one-day label.
		entries.add(new Entry(0, hour));
		entries.add(new Entry(1, sixHours));
		entries.add(new Entry(2, day));
		entries.add(new Entry(3, week));
		entries.add(new Entry(4, month));
		entries.add(new Entry(5, threeMonths));
		
		
		LineDataSet set = new LineDataSet(entries, getString(R.string.statistics).toUpperCase());
		set.setLineWidth(1.75f);
		set.setCircleRadius(5f);
		set.setDrawCircles(false);

		set.setCircleHoleRadius(2.5f);
		set.setColor(Color.YELLOW);
		set.setCircleColor(Color.YELLOW);
		set.setHighLightColor(Color.YELLOW);
		set.setDrawValues(false);
		set.setDrawFilled(true);
		
		set.setFillDrawable(getResources().getDrawable(R.drawable.yellowgradient));
		set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        
		chartData.addDataSet(set);
		return chartData;
	}
	
	/**
	 * The order must match the x values in buildChartData: index 0 pairs with "-1 hour" and index
	 * 5 with "-3 months".
	 */
	private List<String> buildXLabels() {
		return Arrays.asList(new String[]{
				getString(R.string.last1Hour),
				getString(R.string.last6Hours),
				getString(R.string.last1Day),
				getString(R.string.last1Week),
				getString(R.string.last1Month),
				getString(R.string.last3Monthes)});
	}

	@Override
	protected boolean usesToolbar() {
		return true;
	}
}
