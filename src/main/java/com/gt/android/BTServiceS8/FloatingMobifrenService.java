/*
 * Shows the app icon as a small overlay at the right screen edge that can be dragged vertically
 * and, when tapped, opens MainActivity and stops the service. onCreate adds the icon window and
 * posts the foreground notification. onStartCommand stores the "pkgname" extra that a tap
 * forwards, or stops the service on a null intent. onDestroy removes the window.
 */
package com.gt.android.BTServiceS8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatingMobifrenService extends Service {
	private ImageView iconView = null;
	private View overlayView = null;
	private boolean viewAttached = false;

	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;

	private int startY;
	private int startX;
	private int downRawY, downRawX;
	/**
	 * True from ACTION_DOWN until the finger strays over 10px on either axis; ACTION_UP treats it
	 * as a tap only while still true.
	 */
	private boolean moved;
	/**
	 * Null until onStartCommand sets it, or when the extra is absent; forwarded as is.
	 */
	private String pkgName;

	@Override
	public IBinder onBind(Intent arg0) { return null; }

	private void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.notification);
			int importance = NotificationManager.IMPORTANCE_NONE;
			NotificationChannel mChannel = new NotificationChannel("com.gt.android.BTServiceS8", name, importance);
			mChannel.setLightColor(Color.BLUE);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager mNotificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.createNotificationChannel(mChannel);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"com.gt.android.BTServiceS8");
			builder.setOngoing(true);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentTitle(getString(R.string.app_name));
			builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			builder.setCategory("service");

			Intent startIntent = new Intent(getApplicationContext(), MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(pendingIntent);

			startForeground(2, builder.build());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(DebugConfig.DEBUG) Log.d("FloatingMobifrenService", "onCreate");

		iconView = new ImageView(this);
		iconView.setImageResource(R.drawable.ic_launcher);

		iconView.setOnTouchListener(touchListener);

		int layoutParType;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParType = WindowManager.LayoutParams.TYPE_PHONE;
		}
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				layoutParType,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// Right edge, vertically centred: x stays 0 and y is an offset from the centre.
		layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		try{
			// If addView throws, the error is logged and the service stops itself; onCreate still
			// posts the notification.
			windowManager.addView(iconView, layoutParams);
		}catch(Exception ex){
			android.util.Log.e("Error", ex.toString());
			this.stopSelf();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundNotification();
		}
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try {
				int rawX, rawY;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						moved = true;
						rawX = (int) event.getRawX();
						rawY = (int) event.getRawY();
						downRawX = rawX;
						downRawY = rawY;
						startX = layoutParams.x;
						startY = layoutParams.y;
						break;

					case MotionEvent.ACTION_UP:
						// Still true only if the finger stayed within 10px, i.e. a tap
						if (moved) {
							iconView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
							Intent intent = new Intent(getApplication(), MainActivity.class);
							intent.putExtra("pkgname", pkgName);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							// The service ends after a tap, so onDestroy removes the icon.
							stopSelf();
						}
						break;

					case MotionEvent.ACTION_MOVE:
						int dx = (int) (event.getRawX() - downRawX);
						int dy = (int) (event.getRawY() - downRawY);
						// Once crossed, moved stays false for the rest of the gesture. Example:
						// down at rawY 500 with y 0, moving to rawY 530 gives dy 30, clearing
						// moved and setting y to 30.
						if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
							moved = false;
						}
						// Only y follows the finger; horizontal motion counts toward the threshold
						// but never moves the icon.
						layoutParams.y = startY + dy;

						windowManager.updateViewLayout(iconView, layoutParams);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If addView failed, iconView is set but not attached and removeView throws; the empty
		// catch absorbs it.
		try {
			if (iconView != null) {
				WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
				window.removeView(iconView);
				iconView = null;
			}
			if(overlayView!=null){
				if(viewAttached)
					((WindowManager)getSystemService(WINDOW_SERVICE)).removeView(overlayView);

				overlayView = null;
			}
		} catch (Exception ex) {}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent stops the service.
		if(intent!=null) {
			pkgName = intent.getStringExtra("pkgname");
		}else{
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
