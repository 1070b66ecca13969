/*
 * Binds a list of daily step records to row views showing day of month, steps, kcal and km, each
 * with a delete button. Each button gets a DeleteClickListener holding the row's date parts and
 * position. Its confirmation, ConfirmDeleteListener, calls back into deleteDay and edits items and
 * dbHandler here. Today's date is captured once at construction, so a list kept open past midnight
 * still compares rows against the construction day.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DayListAdapter extends BaseAdapter {

	Context context;
	private LayoutInflater inflater;
	private int layoutResId;
	ArrayList<DayRecord> items;
	PedometerDbHandler dbHandler;
	/**
	 * SYS_Pref, whose connection flag ConfirmDeleteListener checks before any delete.
	 */
	SharedPreferences prefs;

	private TextView dateView;
	private TextView countView;
	private TextView calorieView;
	private TextView distanceView;
	private ImageView deleteButton;

	/**
	 * Unpadded, for example month 3 is "3", matching what stripLeadingZeros returns in getView, so
	 * the equals checks there line up.
	 */
	String currentYear;
	String currentMonth;
	String currentDay;

	public DayListAdapter(Context context, int alayout, ArrayList<DayRecord> aitems) {
		Calendar cal = Calendar.getInstance();
		currentYear = String.valueOf(cal.get(Calendar.YEAR));
		currentMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
		currentDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = alayout;
		items = aitems;
		prefs = this.context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE);
		this.context.getSharedPreferences("Pedometer_Pref", Context.MODE_PRIVATE);
		dbHandler = new PedometerDbHandler(context);
	}

	/**
	 * date is a yyyyMMdd integer. Only when it equals today and the connection flag is set does it
	 * mark a reset pending with pendingCount 0, send RSET, zero the stored phone count and then
	 * send GCNT. For any other date it does nothing.
	 */
	final void deleteDay(int date) {
		Date now = new Date();
		String todayDate_Str = new SimpleDateFormat("yyyyMMdd").format(now);
		int todayDate_int = Integer.parseInt(todayDate_Str);
		if (date == todayDate_int) {
			PedometerUtil.logMessage("PedometerCustomAdapter", "todaydelete0");

			boolean mConnected = context.getSharedPreferences("SYS_Pref", Context.MODE_PRIVATE).getBoolean("preference_sys_connected", false);

			if (mConnected) {
				PedometerUtil.resetPending = true;
				PedometerUtil.pendingCount = 0;

				BTServiceReceiver mSender = new BTServiceReceiver();
				mSender.sendCommand(context, "com.gt.android.BTServiceS8.Pedometer", "RSET");
				PedometerUtil.logMessage("PedometerCustomAdapter", "todaydelete3  Send RSET command");

				// The stored count is zeroed after RSET is sent and before GCNT is sent.
				SharedPreferences pedometerPrefs = context.getSharedPreferences("Pedometer_Pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = pedometerPrefs.edit();
				ed.putInt("preference_pedometer_cnt", 0);
				ed.commit();

				mSender.sendCommand(context, "com.gt.android.BTServiceS8.Pedometer", "GCNT");
				PedometerUtil.logMessage("PedometerCustomAdapter", "todaydelete3 Send GCNT !!!");
			}
		}
	}

	/**
	 * Drops leading '0' characters. For example "05" gives "5", "2024" comes back unchanged, and
	 * an all-zero string such as "00" also comes back unchanged because the loop runs out without
	 * finding a non-zero digit.
	 */
	public String stripLeadingZeros(String str) {
		try {
			int index = 0;
			while (index < str.length()) {
				if ((str.substring(index, index + 1)).indexOf("0") > -1) {
					index++;
				} else if (index == 0) {
					return str;
				} else {
					return str.substring(index);
				}
			}
			return str;
		} catch (IndexOutOfBoundsException ex) {
			return "";
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the record's yyyyMMdd integer, not the DayRecord itself.
		return items.get(position).getDay();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DayRecord currentItem = items.get(position);

		// A recycled row view is reused as is, and a new one is inflated only when none is passed
		// in.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
		}

		// The day integer must have eight digits (yyyyMMdd) for these substrings.
		String day = Integer.toString(currentItem.getDay());
		final String year = stripLeadingZeros(day.substring(0, 4));
		final String month = stripLeadingZeros(day.substring(4, 6));
		final String day_str = stripLeadingZeros(day.substring(6, 8));

		final int date = currentItem.getDay();
		final String step = Integer.toString(currentItem.getCount()) + " " + context.getString(R.string.pedometer_day_list_step);
		final String kcal = Integer.toString(currentItem.getKcal()) + " kcal";
		final String km = String.format("%.2f", currentItem.getKm()) + " km";

		dateView = (TextView) convertView.findViewById(R.id.textview_date);
		countView = (TextView) convertView.findViewById(R.id.textview_count);
		calorieView = (TextView) convertView.findViewById(R.id.textview_calorie);
		distanceView = (TextView) convertView.findViewById(R.id.textview_distance);
		deleteButton = (ImageView) convertView.findViewById(R.id.imageview_delete);

		// The delete button is disabled only for today's row while it still has zero steps. Every
		// other row, including today once it has steps, stays deletable.
		if (currentItem.getCount() == 0 && year.equals(currentYear) && month.equals(currentMonth) && day_str.equals(currentDay)) {
			deleteButton.setEnabled(false);
		} else {
			deleteButton.setEnabled(true);
		}

		dateView.setText(day_str + context.getString(R.string.pedometer_day));
		countView.setText(step);
		calorieView.setText(kcal);
		distanceView.setText(km);

		// A new listener is set on every bind, so a recycled view always carries the current row's
		// date and position.
		deleteButton.setOnClickListener(new DeleteClickListener(this, month, day_str, date, position, day, year));

		return convertView;
	}
}
