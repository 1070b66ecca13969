package com.gt.android.BTServiceS8;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;

/**
 * A splash screen that asks for the runtime permissions in PERMISSIONS on Android 6.0 and above.
 * Once all are granted, or after a two-second delay when nothing had to be asked, it reports the
 * interface language to the service and opens MainActivity, finishing itself. The permission path
 * reaches MainActivity through the callback set in onCreate; the delayed path goes through
 * DelayedLaunch on handler. If a permission is denied, it asks again while the platform allows a
 * rationale; otherwise it shows a dialog that leads to app settings or closes the screen.
 */
public class LoadingActivity extends Activity {

	/**
	 * 로딩 이후 동작을 콜백호출을 통해 수행
	 */
	public interface ReadyCallback {
		public void onReady();
	}
	
	/**
	 * These are all requested together: if any one is missing, the whole array is requested again.
	 */
	private static final String[] PERMISSIONS = new String[] {
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.CALL_PHONE,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.READ_EXTERNAL_STORAGE, 
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.CAMERA 
	};
	
	/**
	 * Created only on the delayed-launch path, which is why onDestroy checks it for null.
	 */
	private Handler handler;
	
	/**
	 * Set in onCreate before any request is made, so it is non-null when permission results
	 * arrive.
	 */
	public ReadyCallback callback;

	
	/**
	 * Does not call super, so Back cannot close the screen while it is loading.
	 */
	@Override
	public void onBackPressed() {
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		
		/**
		 * 퍼미션이 모두 허가되면 MainActivity로 이동
		 */
		setCallback(new ReadyCallback(){
			@Override
			public void onReady() {								
				reportLanguage();
				startActivity(new Intent(getApplication(),MainActivity.class));
				finish();
			}
		});
		// 요청할 퍼미션이 없으면 2초 딜레이 후 MainActivity로 이동
		if(!checkPermissions(PERMISSIONS)){
			handler = new Handler();
			handler.postDelayed(new DelayedLaunch(), 2000);		
		}

	}
	
	/**
	 * A launch still pending belongs to this screen only: a recreated screen posts its own.
	 */
	@Override
	protected void onDestroy() {
		// Drops a DelayedLaunch that has not run yet, so a destroyed screen never starts
		// MainActivity.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	class DelayedLaunch implements Runnable {			
		@Override
		public void run() {	
			reportLanguage();
			startActivity(new Intent(getApplication(),MainActivity.class));
			finish();	
		}
		
	}
	
	private void reportLanguage() {
		if(DebugConfig.DEBUG_MAIN)
			Log.d("LoadingActivity","getBatValue");
		
		BTServiceReceiver btServiceReceiver = new BTServiceReceiver();
		// A Korean locale sends "SLAN:0"; every other language sends "SLAN:1".
		if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ko"))
			btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "SLAN:0");
		else
			btServiceReceiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu","SLAN:1");
	}
	
	// 콜백 설정 메소드
	public void setCallback(ReadyCallback callback){
		this.callback = callback;
	}
	
	/**
	 * 런타임 퍼미션 체크(Android 6.0)
	 */
	public boolean checkPermissions(String[] permissions){
		// Returns true only when a permission request dialog was actually launched.
		boolean permissionCheckFlag = false;
				
		//안드로이드 6.0 이상에서만 런타임 퍼미션 권한 체크 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // 6.0(23) 이상인 경우 체크
			for(int i=0 ; i<permissions.length ; i++ ){
				// Stops at the first denied permission and requests the whole array under code
				// 1000, which onRequestPermissionsResult matches.
				if(ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_DENIED){
					ActivityCompat.requestPermissions(this, permissions, 1000); // 퍼미션이 하나라도 없는 경우 권한 요청 창 띄움
					permissionCheckFlag=true;
					break;
				}	
			}
		}
		return permissionCheckFlag;
	}
	
	/**
	 * 퍼미션 리절트를 받는 콜백 메소드(Android 6.0)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {	
		// Results for any other request code are ignored.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 퍼미션 처리 결과를 받는다.
		if(requestCode == 1000){
			Log.e("LoadingActivity", "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0235\u0230\ufffd\ufffd\ufffd \u022e\ufffd\ufffd\ufffd\u063e\ufffd\ufffd\u0474\ufffd..");
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // 6.0(23) 이상인 경우 체크
				
				// 퍼미션 처리 결과의 유효성 검증
				for(int i = 0 ; i < grantResults.length ; i++){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						Log.w("LoadingActivity", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u00b6\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd ??? " + permissions[i]);
					}else{
						Log.w("LoadingActivity", "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd ??? " + permissions[i]);
						
						// True after a plain denial, so the whole set is asked again and this
						// method runs once more with the new results.
						if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
							//사용자가 Denied를 한번이라도 눌렀다면 다시 퍼미션을 요청하는 메소드
							Log.e("LoadingActivity", "\ufffd\ufffd\ufffd\ufffd\u06b0\ufffd \ufffd\u067d\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u02b1\u2fe1 \u00fc\u0169\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u02b0\ufffd, \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0337\ufffd\ufffd\ufffd \ufffd\u05b4\ufffd \ufffd\ufffd\ufffd");
							ActivityCompat.requestPermissions(this, permissions, 1000);
							break;
						}else{
							Log.e("LoadingActivity", "\ufffd\ufffd\ufffd\ufffd\u06b0\ufffd \ufffd\u067d\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\u02b1\u2fe1 \u00fc\u0169\ufffd\u03f0\ufffd, \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0337\ufffd\ufffd\ufffd \ufffd\u05b4\ufffd \ufffd\ufffd\ufffd.");
							
							// 사용자가 해당 퍼미션 권한을 체크하면서 다시 확인하지 않기 눌렀을 경우 막는다.
							new AlertDialog.Builder(this)
							.setMessage(R.string.permission_denied)
							.setNeutralButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
									
								@Override
							public void onClick(DialogInterface dialog, int which) {
								/** 권한 설정 화면으로 가는 액티비티 인텐트 호출 */
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// The package: URI opens this app's details page; the flags keep
								// that page out of history and the recent apps list.
								intent.setData(Uri.parse("package:" + getPackageName()));
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivity(intent);
										
								finish();
									}
								})
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}									
							})
							.setCancelable(false)
							.create()
							.show();										
							break;	
						}
					}
					
					//모든 퍼미션을 허용 했을 경우 콜백을 호출한다.
					if(grantResults.length == i+1){
						Log.e("LoadingActivity", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u033d\ufffd\ufffd\ufffd \ufffd\u0470\ufffd\ufffd\ufffd \ufffd\ufffd\u01bc\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03f5\ufffd\ufffd\ufffd \ufffd\u0474\ufffd...");
						callback.onReady();
					}
				}
			}		
		}	
	}

}
