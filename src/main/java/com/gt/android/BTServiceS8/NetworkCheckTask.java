package com.gt.android.BTServiceS8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

/**
 * WifiとMobile通信でインターネット通信接続のテスト
 * リクエストの失敗時はリクエストを組み立て直して再度送信
 */
public class NetworkCheckTask extends AsyncTask<String, String, String> {

	private final Context appContext;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public NetworkCheckTask(Context context){
		
		// Kept for the system service lookup and the database used in the background.
		this.appContext = context;
	}

	/**
	 * タスク前処理
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}//End onPreExecute
	
	/**
	 * リクエストリンク生成とインターネット通信接続テスト
	 */
	@Override
	protected String doInBackground(String... arg) {
		// Expects at least four args: the song's path, title, artist and duration in ms as text.
		String curtainRequest = arg[0];
		String title = arg[1];
		String artist = arg[2];
		String duration = arg[3];

		// ネットワーク接続確認

		boolean wifiConnected = false;
		boolean mobileConnected = false;
		ConnectivityManager connManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A network the device lacks (null info), such as mobile on a Wi-Fi-only device, counts
		// as not connected.
		if(connManager != null &&
				connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null){

			wifiConnected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
					== NetworkInfo.State.CONNECTED;
		}
		if(connManager != null &&
				connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null){

			mobileConnected = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()
					== NetworkInfo.State.CONNECTED;
		}

		// With no connection nothing is sent. The request string is still returned.
		if(wifiConnected || mobileConnected){

			// リクエストの組立、カーテンリクエスト生成
			LinkParser parser = new LinkParser();
			parser.parse(curtainRequest);

			RequestSender sender = new RequestSender();
			sender.setRequest(parser.url);
			ResponseBody body = new ResponseBody();
			if(sender.send(body) == true){
				String text = body.getText();
				// Null or empty text is not stored.
				if(text != null && !text.isEmpty()){

					LyricsDatabase database = new LyricsDatabase(appContext);
					database.open();
					database.save(parser.songKey, text);
					database.close();

				}
			}else{
				// サーチリクエスト生成・再送
				sender.setSearchRequest(title,artist,parser.url,duration);
				body = new ResponseBody();
				if(sender.send(body) == true){

					String text = body.getText();
					if(text != null && !text.isEmpty()){

						LyricsDatabase database = new LyricsDatabase(appContext);
						database.open();
						database.save(parser.songKey, text);
						database.close();

					}

				}

			}//end-else

		}


		//return message
		return curtainRequest;
	}//end-doInBackground

}
