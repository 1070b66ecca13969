/*
 * Records phone-call or memo audio to AMR-NB files in the app directory on external storage, and
 * sets up MediaRecorder on a worker thread. startRecord checks the recording flag, that external
 * storage is mounted and that more than 10 MiB is free. It then starts a RecorderThread, which
 * picks a free file name, configures and starts the recorder, and posts a start message to the
 * handler. stopRecord joins that thread and then calls its stopRecording. That stops and releases
 * the recorder, appends the temp file onto a hidden file, and renames the hidden file to its final
 * name when it holds at least one second of audio. The recorder, the recording flag and the record
 * mode are outer-class fields shared by the caller's thread and the worker.
 */
package com.gt.android.BTServiceS8.Recorder;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Calendar;

/***
 * A Class that records the Data from the Incoming and Outgoing call/Memo
 ***/

public class VoiceRecorder {

	private Context context;
	private String callIndex;
	/**
	 * Set true just before each MediaRecorder.start attempt on the worker thread. It is cleared
	 * when the last start attempt or the setup fails, by stopRecording, or by reset. startRecord
	 * refuses to launch another thread while it is true.
	 */
	public boolean recording = false;
	private MediaRecorder mediaRecorder;
	private RecorderThread recorderThread;

	public static final String appDirectory = Environment.getExternalStorageDirectory().getPath() + "/MobiFren/";

	static {
		String externalSdDirectory = Environment.getExternalStorageDirectory().getPath() + "/external_sd/MobiFren/";
	}

	/**
	 * When true, the next merge drops the first 6 bytes of the temp file, the AMR file header, so
	 * that the appended audio doesn't leave a second header inside the hidden file. stopRecording
	 * clears it after each merge, so it must be set again for every stop.
	 */
	public boolean skipAmrHeader = false;

	/**
	 * 0 and 1 select the microphone and the "Rec_Memo" name. Any other value selects call audio
	 * sources and the "Rec_Call" name. The worker thread reads it when it configures the recorder.
	 */
	public int recordMode = 0;

	/**
	 * Package-private, so only code in this package can create a recorder. reset puts it in the
	 * idle state: no thread, no call index and recording false.
	 */
	VoiceRecorder(Context context) {
		Log.d("VoiceRecorder", "VoiceRecorder Create()");
		this.context = context;
		reset();

	}

	private boolean hasEnoughStorage() {
		long storageSize = getAvailableStorage();
		// The threshold is 1024 * 1024 * 10 = 10,485,760 bytes, and exactly that much free space
		// still counts as not enough.
		return storageSize > 1024 * 1024 * 10;
	}

	private long getAvailableStorage() {
		String storageDirectory = Environment.getExternalStorageDirectory().toString();
		Log.d("VoiceRecorder", "VoiceRecorder getAvailableStorage() storageDirectory : " + storageDirectory);

		StatFs stat = new StatFs(storageDirectory);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		// blockSize is a long, so the product is computed in long and large volumes don't overflow
		// int. For example, 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000
		// bytes.
		return blockSize * availableBlocks;
	}

	private void reset() {
		Log.d("VoiceRecorder", "VoiceRecorder init()");
		recorderThread = null;
		callIndex = null;
		recording = false;
	}

	public void setRecordMode(int recordMode) {
		this.recordMode = recordMode;
	}

	public boolean isSdCardMounted() {
		Log.d("VoiceRecorder", "VoiceRecorder checkSDCardMount()");
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public int getRecordMode() {
		return recordMode;
	}

	public boolean isRecording() {
		return recording;
	}

	public void startRecord() {
		if (recording) { // if it is already recording, prevent to run thread
							// another.
			Log.d("VoiceRecorder", "VoiceRecorder startRecord() fail callindex : " + callIndex);
			return;
		}

		String errorStringVal = "";

		// Each refusal below only logs and returns, so a caller sees the refusal only as
		// isRecording staying false.
		if (!isSdCardMounted()) {
			errorStringVal = "VoiceRecorder startRecord() checkSDCardMount";
			Log.d("VoiceRecorder", errorStringVal);
			return;
		}

		if (!hasEnoughStorage()) {
			errorStringVal = "VoiceRecorder startRecord() checkAvailableStorage";
			Log.d("VoiceRecorder", errorStringVal);
			return;
		}

		// start Recording.
		recorderThread = new RecorderThread();
		// The recording flag is set later by the thread itself, not here.
		recorderThread.start();

	}

	public void stopRecord() {
		Log.d("VoiceRecorder", "VoiceRecorder stopRecord()");

		// Does nothing when no thread exists, for example after startRecord refused to run or
		// after a previous stop has already called reset.
		if (recorderThread != null) {
			// The thread may still be setting the recorder up; its start ends before the stop.
			try {
				recorderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Finalization runs on the caller's thread, although the recorder was created and
			// started on the worker.
			recorderThread.stopRecording();
			// Clearing the thread and recording flag lets the next startRecord create a fresh
			// thread.
			reset();
		}
	}

	/**
	 * Holds the paths of one recording session and receives the recorder's error and info
	 * callbacks. createFilePath overwrites the paths on every setup attempt, so after a retry they
	 * refer to the last attempt.
	 */
	private class RecorderThread extends Thread implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
		private String hiddenPath = null;
		private String tempPath = null;
		private String finalPath = null;
		private String displayName = null;

		/**
		 * Builds "<baseName> <month>-<day>-<index>", with the index zero-padded to three digits.
		 * Calendar.MONTH counts from 0, hence the +1. For example, "Rec_Memo" with index 7 on
		 * March 5 gives "Rec_Memo 3-5-007"; index 42 gives "-042" and index 123 gives "-123".
		 * Month and day are not padded.
		 */
		private String formatFileName(String baseName, int index) {
			StringBuilder sb = new StringBuilder();

			Calendar calendar = Calendar.getInstance();

			String monthString = Integer.toString(calendar.get(Calendar.MONTH) + 1);
			String dateString = Integer.toString(calendar.get(Calendar.DATE));
			String numberString = "";

			if (index < 10) {
				numberString = "-00" + index;
			}

			else if (index >= 100) {
				numberString = "-" + String.valueOf(index);
			}

			else {
				numberString = "-0" + index;
			}

			sb.append(baseName);

			sb.append(" ");
			sb.append(monthString);
			sb.append("-");
			sb.append(dateString);

			sb.append(numberString);

			return sb.toString();
		}

		@SuppressWarnings("deprecation")
		private String createFilePath() {
			String fileName = createNewFileName();

			// The three names share one stem. The recorder writes to the "temp." file,
			// stopRecording appends that onto the dot-prefixed hidden file, and a long enough
			// result is renamed to the plain final name.
			tempPath = appDirectory + "/" + "temp." + fileName;
			hiddenPath = appDirectory + "/" + "." + fileName;
			finalPath = appDirectory + "/" + fileName;

			Log.d("VoiceRecorder", "VoiceRecorder createFilePath : " + tempPath);
			return tempPath;
		}

		/**
		 * Appends all of srcPath onto destPath, creating destPath if it is missing, then deletes
		 * srcPath. With skipAmrHeader the first 6 bytes are dropped, so a 1,006-byte source adds
		 * 1,000 bytes. Any exception, such as a missing source, is only logged, and the source is
		 * then not deleted.
		 */
		@SuppressWarnings("resource")
		public void mergeFiles(String destPath, String srcPath, boolean skipAmrHeader) {

			try {
				File outFile = new File(destPath);
				FileOutputStream fos = new FileOutputStream(outFile, true);
				File inFile = new File(srcPath);
				FileInputStream fis = new FileInputStream(inFile);

				Log.d("VoiceRecorder", "Length of outputFile: " + outFile.length() + " and Length of inputFile: " + inFile.length());
				byte[] data = null;
				byte[] secondData = new byte[(int) inFile.length()];
				fis.read(secondData);

				if (skipAmrHeader) {
					data = new byte[secondData.length - 6];
					for (int i = 6; i < secondData.length; i++) {
						data[i - 6] = secondData[i];
					}
				}

				else {
					data = secondData;
				}

				fos.write(data);

				// Deletes the appended part of the recording after merging
				boolean status = new File(srcPath).delete();

				Log.d("VoiceRecorder", "New recording deleted after merging: " + status);

				Log.d("VoiceRecorder", "Successfully merged the two Voice Message Recordings");
				Log.d("VoiceRecorder", "Length of outputFile after merging: " + outFile.length());

			} catch (Exception e) {
				Log.e("VoiceRecorder", "Error while merging audio file: " + e.getMessage());
			}
		}

		/**
		 * Accepts the names of existing files that the new name ends with.
		 */
		class ExistingNameFilter implements FilenameFilter {
			private String fileName;

			public ExistingNameFilter(String fileName) {
				this.fileName = fileName;
			}

			public boolean accept(File dir, String name) {
				// An existing file matches when its whole name is a suffix of the candidate. So an
				// existing "Rec_Memo 3-5-001" blocks that candidate, while "temp." or "." prefixed
				// files do not, because they are longer.
				return ((name != null) && fileName.endsWith(name));
			}
		}

		/**
		 * Creates the app directory when it is missing, then lists the matching files. A null
		 * listing, which File returns when the path can't be listed as a directory, counts as the
		 * name being free.
		 */
		public boolean isNameAvailable(String baseName, Context context) {
			FilenameFilter filter = new ExistingNameFilter(baseName);

			File path = new File(appDirectory);

			if (!path.exists()) {
				path.mkdirs();
			}
			
			File[] files = path.listFiles(filter);			
			return ((files == null) || (files.length == 0));

		}

		/**
		 * Tries index 1, 2, 3 and so on until isNameAvailable accepts a name, listing the
		 * directory once per try. For example, with "Rec_Memo 3-5-001" and "Rec_Memo 3-5-002"
		 * present it returns "Rec_Memo 3-5-003". It also sets displayName, which stopRecording
		 * uses as the media title.
		 */
		public String createNewFileName() {
			Log.d("VoiceRecorder", "VoiceRecorder createNewFileName()");
			String baseName;
			int index = 1;
			baseName = "Rec_Call";

			if (getRecordMode() == 0 || getRecordMode() == 1) {
				baseName = "Rec_Memo";
			}
			displayName = formatFileName(baseName, index);

			while (true) {
				displayName = formatFileName(baseName, index);

				if (isNameAvailable(displayName, context)) {
					break;
				} else {
					index++;
				}
			}

			return displayName;
		}

		public void discard() {

		}

		/**
		 * Releases the resources associated with the MediaRecorder object
		 */
		public void releaseMediaRecorder() {
			// Listeners are cleared before reset and release so that no callback reaches this
			// thread object from a recorder being torn down. Nulling the field makes later calls
			// skip this block.
			Log.d("VoiceRecorder", "VoiceRecorder releaseMediaRecorder()");
			if (mediaRecorder != null) {
				mediaRecorder.setOnErrorListener(null);
				mediaRecorder.setOnInfoListener(null);
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}

		/**
		 * Stops the recording and finalizes the recorded file
		 */
		public void stopRecording() {
			Log.d("VoiceRecorder", "VoiceRecorder stopRecording()");
			// MediaRecorder.stop throws when it is called before start or when no audio was
			// captured. A null recorder also lands in the catch. In every case the recorder is
			// released, and the merge and metadata steps still run.
			try {
				mediaRecorder.stop();
				recording = false;
				releaseMediaRecorder();
			} catch (Exception e) {
				Log.d("VoiceRecorder", "VoiceRecorder Failed Save Recording : " + e);
				e.printStackTrace();
				releaseMediaRecorder();
			}

			mergeFiles(hiddenPath, tempPath, skipAmrHeader);
			skipAmrHeader = false;

			try {

				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(hiddenPath);
				String length_string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// The duration is in milliseconds. If it is missing, parseInt throws; the catch
				// logs it and the stop message is still sent.
				long length = Integer.parseInt(length_string);

				// Under one second, the method returns at once. The audio stays in the
				// dot-prefixed hidden file and the stop message below is not sent.
				if (length < 1000) {
					return;
				}

				File previousFile = new File(hiddenPath);
				File newFile = new File(finalPath);
				previousFile.renameTo(newFile);

				// Rename the hidden file to the new filename and collect the file info
				ContentValues cv = new ContentValues();
				// duration stays in milliseconds, while date_modified is divided by 1000 because
				// lastModified returns milliseconds and that MediaStore column holds seconds.
				cv.put("title", displayName);
				cv.put("mime_type", "audio/amr");
				cv.put("_data", finalPath);
				cv.put("duration", length);
				cv.put("_size", newFile.length());
				cv.put("date_modified", newFile.lastModified() / 1000);
				cv.put("is_sound", 1);

				// This is to remove the "NO Voice Memos Recorded" from the
				// Search Activity After Recording a file
				if (RecorderActivity.emptyView != null && RecorderActivity.emptyView.getVisibility() == View.VISIBLE) {
					RecorderActivity.emptyView.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("VoiceRecorder", "VoiceRecorder error occurred while input data to MediaStore " + e);
			}

			// what 101 carries "RECORD_STOP", matching what 100 with "RECORD_START" sent at the
			// end of run.
			Message msg = Message.obtain(handler, 101, 0, 0, "RECORD_STOP");
			handler.sendMessage(msg);

		}

		/**
		 * Creates the app directory, then configures an AMR-NB recorder at 12,200 bit/s, one
		 * channel and 8,000 Hz, and starts it. If start throws, it resets and rebuilds the
		 * recorder up to twice, moving the call source from VOICE_CALL to VOICE_COMMUNICATION and
		 * then to VOICE_DOWNLINK. Memo modes use the microphone every time. Each rebuild calls
		 * createFilePath again, which recomputes the session paths.
		 */
		public void run() {
			Log.d("VoiceRecorder", "VoiceRecorder run()");
			new File(appDirectory + "/").mkdir();

			mediaRecorder = new MediaRecorder();
			try {
				mediaRecorder.setOnErrorListener(this);
				mediaRecorder.setOnInfoListener(this);
				if (recordMode == 0 || recordMode == 1) {
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				}

				else {
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
				}

				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

				mediaRecorder.setOutputFile(createFilePath());
				mediaRecorder.setAudioEncodingBitRate(12200);
				mediaRecorder.setAudioChannels(1);
				mediaRecorder.setAudioSamplingRate(8000);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				mediaRecorder.prepare();

				try {
					// If start throws, the flag stays true through the retries below, and only a
					// failure of the last attempt clears it.
					recording = true;
					Log.d("VoiceRecorder", "VoiceRecorder RecorderThread started");
					mediaRecorder.start();
				} catch (Exception e) {
					Log.d("VoiceRecorder", "VoiceRecorder Exception" + e);

					// Retry with another audio source
					mediaRecorder.reset();
					mediaRecorder.setOnErrorListener(this);
					mediaRecorder.setOnInfoListener(this);

					if (recordMode == 0 || recordMode == 1) {
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					}

					else {
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
					}

					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mediaRecorder.setOutputFile(createFilePath());
					mediaRecorder.setAudioEncodingBitRate(12200);
					mediaRecorder.setAudioChannels(1);
					mediaRecorder.setAudioSamplingRate(8000);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mediaRecorder.prepare();
					try {

						recording = true;
						Log.d("VoiceRecorder", "VoiceRecorder2 RecorderThread started");
						mediaRecorder.start();
					} catch (Exception e1) {
						Log.d("VoiceRecorder", "VoiceRecorder2 Exception" + e1);
						mediaRecorder.reset();
						mediaRecorder.setOnErrorListener(this);
						mediaRecorder.setOnInfoListener(this);

						if (recordMode == 0 || recordMode == 1) {
							mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						}

						else {
							mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
						}

						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						mediaRecorder.setOutputFile(createFilePath());
						mediaRecorder.setAudioEncodingBitRate(12200);
						mediaRecorder.setAudioChannels(1);
						mediaRecorder.setAudioSamplingRate(8000);
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						mediaRecorder.prepare();

						try {

							recording = true;
							Log.d("VoiceRecorder", "VoiceRecorder3 RecorderThread started");
							mediaRecorder.start();
						} catch (Exception e2) {
							Log.d("VoiceRecorder", "VoiceRecorder3 Exception" + e2);
							recording = false;
						}

					}
				}

			} catch (Exception e) {
				// A failure outside the three start calls, such as prepare throwing, lands here
				// and clears the flag.
				Log.d("VoiceRecorder", "VoiceRecorder Exception" + e);
				recording = false;
			}

			// Set even when setup failed, and the start message below is sent either way, so only
			// isRecording tells success from failure.
			recordStartTime = SystemClock.uptimeMillis();

			Message msg = Message.obtain(handler, 100, 0, 0, "RECORD_START");
			handler.sendMessage(msg);

		}

		public void onError(MediaRecorder mr, int arg1, int arg2) {
			Log.d("VoiceRecorder", "VoiceRecorder onError() arg1 : " + arg1 + " arg2 : " + arg2);
			discard();
		}

		public void onInfo(MediaRecorder mr, int what, int extra) {
			Log.d("VoiceRecorder", "VoiceRecorder onInfo() mr : " + mr + " what : " + what + "extra : " + extra);
			// Finalizes the session from inside the callback, through the same stopRecording path,
			// but without the join and reset that stopRecord adds.
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
				Log.v("VoiceRecorder", "onInfo - MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
				stopRecording();
			}
		}
	}

	/**
	 * Uptime in milliseconds at the moment the worker finished setup. It is static, so every
	 * recorder shares it. Subtract it from SystemClock.uptimeMillis to get the elapsed time.
	 */
	public static long recordStartTime = 0;

	/**
	 * Receives the record start and stop notifications; none of them is handled.
	 */
	private Handler handler = new Handler() {
		// Built with the no-argument Handler constructor, so it binds to the looper of the thread
		// that creates the VoiceRecorder. Messages posted from the worker are delivered on that
		// thread.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			}
		}
	};

}
