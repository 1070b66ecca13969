/*
 * Shows one month of pedometer history as a list, newest day first, with arrows that jump between
 * months that have data. Day rows come from the pedometer_day table through PedometerDbHandler.
 * When the shown month is the current one, a live record for today goes first; it is built from
 * the hourly table plus the step count held in preferences, and the stored row for today is left
 * out. updateArrowState looks up the nearest earlier and later months with data and keeps them for
 * the arrow clicks, which pass them back to showMonth. The year, month and day fields always hold
 * today's date, whichever month is shown.
 */
package com.gt.android.BTServiceS8.pedometer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.android.BTServiceS8.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PedometerTextListActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener {

	SharedPreferences prefs;
	private TextView monthView;	
	private ImageButton leftArrow, rightArrow;
	private ListView listView;
	private PedometerDbHandler dbHelper;
	private GestureDetector gestureDetector;	
	/**
	 * year, month and day are today's date, set once in initViews. The prev and next pairs are the
	 * months the arrows open, refreshed by each updateArrowState call.
	 */
	private String year, month, day, prevYear, prevMonth, nextYear, nextMonth;
	/**
	 * Numeric copies of today's date, plus today's totals as last computed by fillSummary.
	 */
	private int yearNum, monthNum, dayNum, totalCount, totalKcal;
	private float totalKm;

	
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	/**
	 * Reports a fling as handled but changes nothing; months change only through the arrow
	 * buttons.
	 */
	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The arrows reuse the months found by the last updateArrowState call. A disabled arrow
	 * delivers no click, so months left over from an earlier lookup are not opened.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.imagebutton_leftArrow:
				showMonth(prevYear, prevMonth);
				break;
			case R.id.imagebutton_rightArrow:
				showMonth(nextYear, nextMonth);
				break;
		}
	}

	/**
	 * The layout is built only when the activity has an intent; otherwise the activity closes at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			prefs = getSharedPreferences("Pedometer_Pref", MODE_PRIVATE);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_pedometer_textlist);
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			initViews();
		} else {
			finish();
		}
	}

	private void initViews() {
		monthView = (TextView) findViewById(R.id.textview_month);
		leftArrow= (ImageButton) findViewById(R.id.imagebutton_leftArrow);
		rightArrow = (ImageButton) findViewById(R.id.imagebutton_rightArrow);
		listView = (ListView) findViewById(R.id.listView_pedometer);
		// This activity is the listener, so touch events on the list reach the gesture callbacks
		// above.
		gestureDetector = new GestureDetector(this);
		dbHelper = new PedometerDbHandler(this);
		
		// 오늘 날짜를 구한다
		Date date = new Date();
		// These patterns zero-pad, so year + month + day forms an eight-digit yyyyMMdd key.
		// showMonth compares that key with the day numbers read from the database.
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		year= yearFormat.format(date);
		month = monthFormat.format(date);
		day = dayFormat.format(date);
		yearNum = Integer.valueOf(year);
		monthNum = Integer.valueOf(month);
		dayNum = Integer.valueOf(day);
		
		// 이번 달 표시
		showMonth(year, month);
		
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		listView.setOnTouchListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
	}
	
	// 오늘 날짜의 자료를 만드는 메소드 
	private void fillSummary(DayRecord today) {
		
		// DB에서 자료를 가져와서 합친다
		String selectQuery = "select * from pedometer_hour" + " where date_hour between "
				+ year + month + day + "01"
				+" and "	
				// 23시의 값도 가져오기 위해서 하루를 더한 다음에 시간을 00으로 하여 다음날 0시로 만든다
				+ new SimpleDateFormat("yyyyMMddHH").format(new Date
						(new GregorianCalendar(yearNum, monthNum - 1, dayNum, 0, 0, 0).
								getTimeInMillis() + (1000*60*60*24))) + " order by date_hour asc;";

		// Covers hours 01 to 23 of today plus hour 00 of the next day. The upper key comes from
		// adding 24 hours to today's midnight, so for day key yyyyMMdd the range runs from
		// yyyyMMdd01 to the next day's key ending in 00, with both ends inclusive.
		Cursor cursor = dbHelper.query(selectQuery);
		int rowCount = cursor.getCount();
		
		int count = 0, kcal = 0;
		float km = 0;
		
		// Rows are first copied into arrays. Then only rows whose reset value is 1 are summed into
		// count, km and kcal; other rows add nothing.
		if (cursor != null && rowCount > 0 && cursor.moveToFirst()){
			int arrayIndex = 0;
			int[] arrCount = new int[rowCount];
			float[] arrKm = new float[rowCount];
			int[] arrKcal = new int[rowCount];
			int[] arrReset = new int[rowCount];
				
			do{
				arrCount[arrayIndex] = cursor.getInt(cursor.getColumnIndex("count"));
				arrKm[arrayIndex] = cursor.getFloat(cursor.getColumnIndex("km"));
				arrKcal[arrayIndex] = cursor.getInt(cursor.getColumnIndex("kcal"));
				arrReset[arrayIndex] = cursor.getInt(cursor.getColumnIndex("reset"));
				arrayIndex++;
			}while(cursor.moveToNext());

			for(int i =0; i<arrayIndex; i++){
				if(arrReset[i] == 1){
					count += arrCount[i];
					km += arrKm[i];
					kcal += arrKcal[i];
				}
			}
		}

		cursor.close();
		dbHelper.close();

		// The running step count held in preferences is turned into distance and calories by
		// PedometerUtil using the same preferences. These are then added to the summed hourly
		// rows.
		int pedometerCount = prefs.getInt("preference_pedometer_cnt", 0);
		
		float todayKm = PedometerUtil.calcDistance(pedometerCount, prefs);
		int todayKcal = PedometerUtil.calcKcal(pedometerCount, prefs);

		// 전날까지의 합계와 오늘 현재 시간까지의 걸음수를 합친다
		totalCount = count+pedometerCount;
		totalKm = km+todayKm;
		totalKcal =kcal+todayKcal;

		// The record's day is today's yyyyMMdd as an int. With a null record, only the total
		// fields are updated.
		String rowDate = year + month + day;
    	if(today != null){
			today.setDay(Integer.valueOf(rowDate));
			today.setCount(totalCount);
			today.setKm(totalKm);
			today.setKcal(totalKcal);
		}

	}

    
    // 좌우 화살표를 활성화/비활성화 결정
    private void updateArrowState(String year, String month) {
		
		// 이전 달의 마지막 날에 해당하는 날이 있으면 이전달로 이동
		int toYear = Integer.valueOf(year);
		// Builds the previous-month key: January switches to December of the year before, and
		// other months step back one, with a leading zero below 10. For month "03", queryMonth
		// becomes "02" and toMonth becomes 2, so cal is set to February and lastDate is 28 or 29.
		// For "01", toMonth stays 1 and cal is January, giving 31, which equals December's length.
		int toMonth = Integer.valueOf(month);
		String queryYear, queryMonth;
		if(toMonth < 2){
			queryYear = String.valueOf(toYear - 1);
			queryMonth = "12";
		}else{
			toMonth -= 1;
			if(toMonth < 10){
				// 한자리수일 때는 앞에 0을 붙임
				queryMonth = "0" + String.valueOf(toMonth);
			}else{
				queryMonth = String.valueOf(toMonth);
			}
			queryYear = year;
		}		
		
		// 파라미터로 받은 년도에서 February, April, June, September, November 의 경우 30일로 끝나므로 31일은 검사하지 않아도 됨
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(toYear, toMonth - 1, 1);  // 입력 월은 0(January)부터 시작하므로, -1을 해주어야 해당 월을 입력할 수 있다.
		// lastDate is at least 28, so the joined key always has eight digits.
		int lastDate = cal.getActualMaximum(Calendar.DATE); // 해당월의 가장 처리 날짜값이 넘어온다.
		
		// With descending order, the first row is the latest day on or before the end of the
		// previous month. The left arrow therefore jumps to the nearest earlier month with data,
		// skipping empty ones.
		String query = "select * from pedometer_day where day <= "
				+   queryYear + queryMonth+lastDate
				+ " order by day desc;";

		Cursor cursor = dbHelper.query(query);
		
		if(cursor == null || cursor.getCount() == 0){
			// 이전달이 없는 경우 이전 버튼을 비 활성화 시킨다
			leftArrow.setEnabled(false);
		}else{
			leftArrow.setEnabled(true);
			// The first four digits of the day key give the year, and digits five and six give the
			// month. When no row is found, the old prev values stay, but the arrow is disabled.
			if (cursor.moveToFirst()) {
				int day = cursor.getInt(cursor.getColumnIndex("day"));
				prevYear = Integer.toString(day).substring(0, 4);
				prevMonth = Integer.toString(day).substring(4, 6);
			}

		}
		cursor.close();
		
		// 다음 달의 첫 번째 날에 해당하는 날이 있으면 다음달로 이동
		toYear = Integer.valueOf(year);
		toMonth = Integer.valueOf(month);
		// Builds the next-month key: December rolls over to January of the next year. The
		// ascending query's first row is the earliest day on or after the first of that month.
		if(toMonth > 11){
			toYear += 1;
			queryYear = String.valueOf(toYear);
			queryMonth = "01";
		}else{
			toMonth += 1;
			if(toMonth < 10){
				// 한자리수일 때는 앞에 0을 붙임
				queryMonth =  "0" + String.valueOf(toMonth);
			}else{
				queryMonth = String.valueOf(toMonth);
			}
			queryYear = year;
		}
		
		query = "select * from pedometer_day where day >= "
				+  queryYear + queryMonth + "01"
				+ " order by day asc;";
		cursor = dbHelper.query(query);
		if(cursor == null || cursor.getCount() == 0){
			// 다음달이 없는 경우 다음 버튼을 비 활성화 시킨다
			rightArrow.setEnabled(false);
		}else{
			rightArrow.setEnabled(true);
			if (cursor.moveToFirst()) {
				int day = cursor.getInt(cursor.getColumnIndex("day"));
				nextYear = Integer.toString(day).substring(0, 4);
				nextMonth = Integer.toString(day).substring(4, 6);
			}
		}
		cursor.close();
		dbHelper.close();
    }
    
    /**
     * Rebuilds the header, the arrows and the list for the given year and month strings. These
     * must be four and two digits to form valid keys.
     */
    public void showMonth(String year, String month){
    	
       	// Today's key, taken from the fields rather than the parameters.
       	String rowDate = PedometerTextListActivity.this.year + PedometerTextListActivity.this.month + day;
		
		monthView.setText(year + getString(R.string.pedometer_year) + " " + month + getString(R.string.pedometer_month));
		
		// 이전/다음 달 화살표 상태 갱신
		updateArrowState(year, month);
		
		ArrayList<DayRecord> list = new ArrayList<DayRecord>();
		list.clear();

		// 지난달의 자료를 선택한 경우는 today 자료(최초로 추가)가 필요 없다
		if(PedometerTextListActivity.this.year.equals(year) && PedometerTextListActivity.this.month.equals(month)){
			// Added only when the shown month is the current one, and always as the first entry.
			DayRecord today = new DayRecord();
			fillSummary(today);		
			list.add(today);
		}
		
		// An upper bound of 31 works for every month, because keys compare as numbers and no month
		// has a later day.
		String selectQuery = "select *  from pedometer_day"
				+  " where day between "
				+  year+month + "01"
				 + " and "
				 + year + month +  "31"
				 + " order by day desc;";
		
		Cursor cursor = dbHelper.query(selectQuery);
		
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					DayRecord dateRec = new DayRecord();
					int day = cursor.getInt(cursor.getColumnIndex("day"));
					dateRec.setDay(day);
					int count = cursor.getInt(cursor.getColumnIndex("count"));
					dateRec.setCount(count);
					float km = cursor.getFloat(cursor.getColumnIndex("km"));
					dateRec.setKm(km);
					int kcal = cursor.getInt(cursor.getColumnIndex("kcal"));
					dateRec.setKcal(kcal);
					// Today's stored row is skipped because the live record above already covers
					// it. In any other month, no day matches today's key.
					if(day != Integer.valueOf(rowDate)){
						// 오늘 날짜가 아닌 것만
						list.add(dateRec);
					}
				} while (cursor.moveToNext());
			}
		}

		cursor.close();
		dbHelper.close();
		// An empty list is valid and simply shows no rows.
		DayListAdapter adapter = new DayListAdapter(this, R.layout.pedometer_list_item, list);
		listView.setAdapter(adapter);
    }

	/**
	 * Passes every event to the gesture detector and returns its result. onDown returns false, so
	 * the detector does not consume the down event and the list still receives it.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}


}
