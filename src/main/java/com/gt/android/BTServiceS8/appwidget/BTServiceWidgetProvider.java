/*
 * Drives a home-screen widget that shows a battery icon, a refresh button and a progress bar. A
 * reading is requested by sending "GBAT" through BTServiceReceiver and arrives as a
 * BATTERY_RECEIVED broadcast. That broadcast stores the level and redraws every widget through
 * onUpdate. A refresh click shows the progress bar and arms a 3-second alarm whose broadcast hides
 * it again, and each onUpdate re-arms a 5-minute alarm that requests a new reading. State lives in
 * static fields so it outlasts the provider instance that handles a single broadcast.
 */
package com.gt.android.BTServiceS8.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.LoadingActivity;
import com.gt.android.BTServiceS8.R;

import java.util.Calendar;

public class BTServiceWidgetProvider extends AppWidgetProvider {

	/**
	 * Stays -1 until the first reading arrives, and setBatteryIcon shows -1 as the disconnected
	 * icon.
	 */
	private static int         batteryLevel = -1;
	private static boolean     refreshing = false;
	/**
	 * True only while refreshWidgets runs onUpdate, so that a redraw triggered by a broadcast here
	 * doesn't send another GBAT request.
	 */
	private static boolean     suppressReceiver = false;
	private static PendingIntent refreshAlarmIntent;
	private static PendingIntent progressAlarmIntent;
	private static AlarmManager  alarmManager;
	

	private void requestBatteryUpdate( Context context ) {

		BTServiceReceiver btService = new BTServiceReceiver();
		btService.sendCommand( context, "com.gt.android.BTServiceS8.MainMenu", "GBAT" );
	}
	
	
	private void setProgressVisible( Context context, RemoteViews updateViews, boolean visible ) {

		if( visible ) {
			updateViews.setViewVisibility(R.id.progressBarLL, View.VISIBLE);
			
			// Every redraw while refreshing cancels and re-arms this alarm, which pushes the
			// hiding back. For example, a click at 0 s and a reading at 1 s move the hide to 4 s.
			cancelProgressAlarm();

			// Setup new alarm...
			Calendar timeToRefresh = Calendar.getInstance();
			timeToRefresh.setTimeInMillis(System.currentTimeMillis() + (3*1000)); // + miliseconds fo 3 seconds
			Intent intentToFire = new Intent(context, BTServiceWidgetProvider.class);
			intentToFire.setAction( "com.gt.android.BTServiceS8.appwidget.ALARM_STOP_PROGRESS" );
			progressAlarmIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
			alarmManager.set(AlarmManager.RTC, timeToRefresh.getTimeInMillis(), progressAlarmIntent);

		} else {
			updateViews.setViewVisibility(R.id.progressBarLL, View.GONE);
		}
	}

	

	private void setBatteryIcon( RemoteViews updateViews, int level ) {

		int iconID;
		// Levels 5 to 2 have their own icons, and 1 and 0 share the low icon. Anything else,
		// including the initial -1 and values above 5, shows the disconnected icon.
		switch( level ) {
			default:
				iconID = R.drawable.wgt_disconnected;
			break;
			case 5:
				iconID = R.drawable.wgt_bat_5;
			break;				
			case 4:
				iconID = R.drawable.wgt_bat_4;
			break;	
			case 3:
				iconID = R.drawable.wgt_bat_3;
			break;	
			case 2:
				iconID = R.drawable.wgt_bat_2;
			break;	
			case 1:				
			case 0:
				iconID = R.drawable.wgt_bat_low;
			break;				
		}

		updateViews.setImageViewResource(R.id.batIcon, iconID);
	}
	

	private boolean refreshWidgets( Context context ) {

		suppressReceiver = true;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, BTServiceWidgetProvider.class ));
		onUpdate(context, appWidgetManager, appWidgetIds);
		
		suppressReceiver = false;

		return true;
	}


	public void cancelRefreshAlarm() {

		// Nothing is cancelled until onUpdate has armed a refresh alarm in this process.
		if(alarmManager != null && refreshAlarmIntent != null) {			
			refreshAlarmIntent.cancel();
			alarmManager.cancel(refreshAlarmIntent);
		}
	}
	

	public void cancelProgressAlarm() {

		if(alarmManager != null && progressAlarmIntent != null) {			
			progressAlarmIntent.cancel();
			alarmManager.cancel(progressAlarmIntent);
		}
	}
	

	@Override
	public void onDisabled(Context context) {

		// stop the refresh timer
		cancelRefreshAlarm();

		super.onEnabled(context);
	}


	@Override
	public void onEnabled(Context context) {

		requestBatteryUpdate(context);

		super.onEnabled(context);
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {

		if( "com.gt.android.BTServiceS8.appwidget.BATTERY_RECEIVED".equals( intent.getAction() )) {

			batteryLevel = intent.getIntExtra( Intent.EXTRA_TEXT, -1 );
			refreshWidgets(context);

		} else if( "com.gt.android.BTServiceS8.appwidget.CLICK_REFRESH".equals( intent.getAction() )) {

			// The redraw shows the bar with requests suppressed, so the call below sends exactly
			// one GBAT for this click.
			refreshing = true;
			refreshWidgets(context);

			requestBatteryUpdate( context );

		} else if( "com.gt.android.BTServiceS8.appwidget.ALARM_STOP_PROGRESS".equals( intent.getAction() )) {

			refreshing = false;
			refreshWidgets(context);

		} else if( "com.gt.android.BTServiceS8.appwidget.ALARM_REFRESH".equals( intent.getAction() )) {

			// Only requests a reading. The 5-minute alarm is re-armed only when a later onUpdate
			// runs, such as the redraw after BATTERY_RECEIVED.
			requestBatteryUpdate( context );

		} else if( "com.gt.android.BTServiceS8.appwidget.CLICK_OPEN".equals( intent.getAction() )) {

			Intent btServiceIntent = new Intent( context, LoadingActivity.class);

			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
			// SINGLE_TOP reuses the activity when it is already on top.
			btServiceIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );

			context.startActivity( btServiceIntent );

		} else {
			// Other broadcasts, including the system widget update, enable and disable actions, go
			// to AppWidgetProvider, which dispatches them to onUpdate, onEnabled and onDisabled.
			super.onReceive(context, intent);			
		}
	} // onReceive()


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Get all ids
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {

			int appWidgetId = appWidgetIds[i];
			
			// Get the layout for the App Widget and attach an on-click listener
			// to the button
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.btwidget_layout);
			
			// Set the intent the fire on click
			Intent intentToFire = new Intent(context, BTServiceWidgetProvider.class);
			intentToFire.setAction( "com.gt.android.BTServiceS8.appwidget.CLICK_OPEN" );
			// Every PendingIntent here uses request code 0, but the open, refresh and alarm
			// intents stay distinct because their actions differ.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.batIcon, pendingIntent);

			intentToFire = new Intent(context, BTServiceWidgetProvider.class);
			intentToFire.setAction( "com.gt.android.BTServiceS8.appwidget.CLICK_REFRESH" );
			pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.wgt_refresh, pendingIntent);
			
			setBatteryIcon( updateViews, batteryLevel );
			setProgressVisible( context, updateViews, refreshing );

			// Without suppression, each widget in the loop sends its own request, so three widgets
			// send three GBAT commands.
			if( !suppressReceiver ) {
				// Request the battery level
				requestBatteryUpdate( context );
			}

			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			
			// Setup alarm...
			cancelRefreshAlarm();
			// Runs once per widget and cancels the previous refresh alarm each time, so only one
			// alarm stays armed: 5*1000*60 = 300,000 ms after the last iteration.
			Calendar timeToRefresh = Calendar.getInstance();
			timeToRefresh.setTimeInMillis(System.currentTimeMillis()+ (5*1000*60)); // + miliseconds for 5 minutes
			Intent intentToFireInner = new Intent(context, BTServiceWidgetProvider.class);
			intentToFireInner.setAction( "com.gt.android.BTServiceS8.appwidget.ALARM_REFRESH" );
			refreshAlarmIntent = PendingIntent.getBroadcast(context, 0, intentToFireInner, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
			alarmManager.set(AlarmManager.RTC, timeToRefresh.getTimeInMillis(), refreshAlarmIntent);
		} // for i=0..n
		
	} // onUpdate()
	

} // BTServiceWidgetProvider
