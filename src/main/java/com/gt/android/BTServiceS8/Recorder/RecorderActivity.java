/*
 * Lists the recorded audio files in the app directory, estimating each file's duration from its
 * size and first frame header, and plays the selected file through a single MediaPlayer. List
 * taps, the play/pause button and the prev/next buttons all move selectedIndex and then drive
 * loadAudio, playAudio, pauseAudio, stopAudio and releaseAudio. They share mediaPlayer and
 * playState, and a new file can load only after releaseAudio has set the player back to null. One
 * Handler polls the playback position into a progress bar, and another hides the volume panel.
 * Volume commands go out through BTServiceReceiver, while volume and call-state changes come back
 * through a SharedPreferences listener, where a non-idle call stops playback.
 */
package com.gt.android.BTServiceS8.Recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.BTServiceReceiver;
import com.gt.android.BTServiceS8.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RecorderActivity extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/** device context */
	
	TelephonyManager		 telephonyManager;	
	
	/** internal variables  */
	
    private ArrayList<RecordFile> recordings;       // array list for recordings
	
    /**
     * Volume panel; showVolume and the open-volume button make it visible, and any message handled
     * by hideVolumeHandler hides it again.
     */
    private View seekBarLayout = null;
    

    public  static TextView emptyView = null;
	

	private LinearLayout progressBarLayout;
	private SeekBar      playProgressBar;
	private TextView     playStartPoint;
	private TextView     playMaxPoint;
        
    private ImageButton playPauseButton;
    private ImageButton prevButton;
    private ImageButton nextButton;

	private ImageButton volumeDownButton;
	private ImageButton volumeUpButton;
    private SeekBar     volumeSeekBar;
    
	SharedPreferences            preferences;   
	
    ListView    listView;					// ListViewer    
    RecordListAdapter	        adapter;

    /**
     * Row index into recordings and the list view, or -1 when nothing is selected; every play path
     * reads the file name at this index.
     */
    int          selectedIndex = -1;
    /**
     * Index of the file loaded into the player; the completion listener acts only while this is
     * not -1 and sets it back to -1.
     */
    int          playingIndex = -1;

    /**
     * Null whenever nothing is loaded: loadAudio creates a player only when this is null, and
     * releaseAudio releases it and nulls it.
     */
    public MediaPlayer mediaPlayer;
    private int       playState;        // 0->stopped, 1->playing, 2->paused
	
	/**
	 * True while the user drags the playback bar, so the polling handler leaves the thumb where
	 * the finger is.
	 */
	private boolean             isSeeking = false;
	
	/**
	 * Progress poller: each message copies the player position in milliseconds into the bar and
	 * schedules the next one 100 ms later, so the chain ends by itself once playback stops or a
	 * seek begins.
	 */
	Handler progressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (mediaPlayer == null)
				return;
			
			try
			{
				// When this test fails, the handler schedules no new message, so playAudio and
				// onStopTrackingTouch must post again to restart polling.
				if (mediaPlayer.isPlaying() && !isSeeking) 
				{
					playProgressBar.setProgress(mediaPlayer.getCurrentPosition());        		                                        
					progressHandler.sendEmptyMessageDelayed(0, 100); 
				}

			}
			catch(Exception e)
			{
			};
				
		};
	};		
	
	/**
	 * Any message hides the volume panel; callers post it with a 5000 ms delay and cancel it with
	 * removeMessages(0) to keep the panel open.
	 */
	Handler hideVolumeHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			seekBarLayout.setVisibility(View.INVISIBLE);
		};
	};	    
	
	/**
	 * Turns milliseconds into zero-padded fields separated by " : ", showing days and hours only
	 * when they are nonzero.
	 */
	private String formatDuration(Long duration)
	{
		Long seconds = duration / 1000;
		Long days = 0L;
		Long hours = 0L;
		Long minutes = 0L;
		Long dayInSeconds  = 24L *60L *60L;
		Long hourInSeconds = 3600L;
		Long minInSeconds  = 60L;

		// Example: 3,725,000 ms gives 3725 s, 0 days, 1 hour, (3725 - 3600) / 60 = 2 minutes and
		// 3725 % 60 = 5 seconds, so the result is "01 : 02 : 05".
		days = seconds / dayInSeconds;
		hours = (seconds % dayInSeconds) / hourInSeconds;
		minutes = ((seconds % dayInSeconds) - (hours * hourInSeconds)) / minInSeconds;
		seconds %= 60;

		// The largest nonzero unit picks the format: 10,000 ms has no days or hours and prints as
		// "00 : 10".
		if (days != 0)
		{			
			return String.format("%02d : %02d : %02d : %02d", days, hours, minutes, seconds);
		}
		else if (hours != 0)
		{
			return String.format("%02d : %02d : %02d", hours, minutes, seconds);
		}
		else
		{
			return String.format("%02d : %02d", minutes, seconds);
		}
	}	    
	    
    /**
     * Sends a text command such as "SVOL:7" for volume 7 through a new BTServiceReceiver,
     * addressed with the MainMenu name string.
     */
    private void sendVolumeToService(int volume)
    {
    	String cmd = "SVOL:" + String.valueOf(volume);
    	
		BTServiceReceiver receiver = new BTServiceReceiver();		
		receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", cmd);	
    }
    
    /**
     * Shows the panel and moves the slider. setProgress here reports isByUser as false, so the
     * listener does not send the value back to the service.
     */
    private void showVolume(int volume)
    {
    	seekBarLayout.setVisibility(View.VISIBLE);
        
        volumeSeekBar.setProgress(volume);
    }    
	    
    /**
     * Asks for the current volume with the bare "GVOL" command; this method does not read any
     * reply.
     */
    private void requestVolume()
    {		
    	
    	BTServiceReceiver receiver = new BTServiceReceiver();
    	
    	receiver.sendCommand(this, "com.gt.android.BTServiceS8.MainMenu", "GVOL");
    }
    
    private void setupVolumeBar()
    {
        seekBarLayout = findViewById(R.id.seekbarlayout);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBar_media_volume);
        // The slider spans 0 to 16, but the listener below pushes the ends back, so the volume
        // stays between 1 and 15.
        volumeSeekBar.setMax(16);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int volume, boolean isByUser)
            {
                // Snapping to 1 or 15 calls this listener again with isByUser false, so the edge
                // values are never sent to the service.
                if (volume == 0) {
                    volumeSeekBar.setProgress(1);
                } else if (volume == 16) {
                    volumeSeekBar.setProgress(15);
                } else {
                    // A real change inside 1 to 15 cancels any pending hide, so the panel stays
                    // open while the value moves.
                    hideVolumeHandler.removeMessages(0);
                    if (isByUser) {
                        sendVolumeToService(volume);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                hideVolumeHandler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Releasing the thumb starts a fresh 5-second countdown before the panel hides.
                hideVolumeHandler.sendEmptyMessageDelayed(0, 5000);
            }
        });
    }
	
    // Loads all the saved recordings into the recordings list so that it can be populated
    // in ListView control
    public void loadFileList() 
    {
        Log.d("VoiceRecorder", "RecorderActivity loadFileList()");

        // The app directory is used only while external storage reports MEDIA_MOUNTED; otherwise
        // the literal path "unmounted" is listed instead.
        String path = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? VoiceRecorder.appDirectory : "unmounted";
        
        File sample = new File(path);
        
        // The adapter gets the recordings list before any entries are appended and is attached to
        // the list view only after the sort below.
        adapter = new RecordListAdapter(this, R.layout.list_item, recordings);
        
        // read all the file in the given directory
        if (sample.listFiles() != null)
        {
            for (File sFile : sample.listFiles()) 
            {                                            
                // The last-modified time is shown as the recording time, formatted as "yyyy-MM-dd
                // HH:mm:ss" in the device's default time zone.
                Long fileTime = sFile.lastModified();                
                Date date = new Date(fileTime);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                
                String recordTime = sdf.format(date);                                    
                
                byte codec;	    		
	    		
	    		try
	    		{
	    			FileInputStream fis = new FileInputStream(sFile);	    	
	    		    
	    	    	byte[] tempBuf = new byte[7];
	    	    	
	    			// A short read leaves the rest of tempBuf at zero, so a file under 7 bytes
	    			// yields frame type 0.
	    			fis.read(tempBuf, 0, 7);
	    			fis.close();
	    			
	    			// frame type bits of the first AMR frame header
	    			codec = (byte) ((byte) (tempBuf[6] & 0x78) >> 3);
	    		}	    	
	    		catch(Exception e)
	    		{
	    			// If opening or reading fails, this value falls outside cases 0 to 6, so the
	    			// divisor stays at its default of 32.
	    			codec = 0x37;	    		
	    		}	    		
	    		
	    		
	    		// Divisor used to count frames from the file size; the mask (& 0x78) >> 3 gives 0
	    		// to 15, and only 0 to 6 change this default.
	    		int amrBitratePerFrame = 32;
	    		
	    		switch(codec)
	    		{
	    		case 0:	    			
	    			amrBitratePerFrame = 13;	
	    			break;
	    		case 1:
	    			amrBitratePerFrame = 14;
	    			break;
	    		case 2:
	    			amrBitratePerFrame = 16;	
	    			break;
	    		case 3:
	    			amrBitratePerFrame = 18;
	    			break;
	    		case 4:
	    			amrBitratePerFrame = 20;
	    		    break;    
	    		case 5:
	    			amrBitratePerFrame = 21;
	    		    break;
	    		case 6:
	    			amrBitratePerFrame = 27;
	    		    break;	    				    		    		    		    
	    		}
	    		
	    		
	    		Long amrDuration = 0l;
	    		// The 6 bytes before the first frame (the same offset read from tempBuf[6]) are
	    		// not counted as frame data.
	    		Long tempSize = sFile.length() - 6;
	    		
	    		if (tempSize > 0)
	    		{
	    			// Each frame counts as 20 ms. Example: a 6,506-byte file with frame type 0
	    			// gives (6506 - 6) / 13 = 500 frames, 500 × 20 = 10,000 ms, shown as "00 :
	    			// 10".
	    			Long numOfAMRFrame  = tempSize / amrBitratePerFrame;
	    			Long amrRecordTime  = numOfAMRFrame * 20l;
	    			
	    			amrDuration = amrRecordTime;
	    		}
	    		else
	    		{
	    			// An empty file or one no longer than the 6-byte prefix shows a zero duration
	    			// instead of a negative one.
	    			amrDuration = 0l;
	    		}
	    		
	    		
	    		String strDuration = formatDuration(amrDuration);
                
                RecordFile recordFile = new RecordFile(sFile.getName(), recordTime, strDuration);
                                
                recordings.add(recordFile);
            }
            
            
            // Swapping the arguments sorts names in descending Collator order under the default
            // locale, so a name starting with "b" lists above one starting with "a".
            Comparator<RecordFile> comparator = new Comparator<RecordFile>() 
            {
  			    private final Collator collator = Collator.getInstance();
  			    public int compare(RecordFile recordFile1, RecordFile recordFile2) 
  			    {
  			        return collator.compare(recordFile2.getFileName(), recordFile1.getFileName());
  			    }
  			};

  			Collections.sort(recordings, comparator);
            
        }
        
        listView.setAdapter(adapter);
        
        // The "no recordings" view appears only when the adapter has no rows after loading.
        if (listView.getCount() == 0)
        {
        	emptyView.setVisibility(View.VISIBLE);	        		
        }
        else
        {
        	emptyView.setVisibility(View.GONE);
        }
        
        
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);       
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
							
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}        	
        });              
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Choosing a different row while playing or paused releases the player first;
            	// otherwise loadAudio would refuse to load the new file. Tapping the same row
            	// while paused skips the load and resumes.
            	if ((selectedIndex != -1) && (selectedIndex != position))
		    	{
		    		// The player is stopped and released only when it holds a different row's
		    		// file; playState 0 then forces loadAudio below.
		    		if ((playState == 1) || (playState == 2) )
		    		{
		    			playPauseButton.setSelected(false);
		    			progressBarLayout.setVisibility(View.INVISIBLE);
		    	
		    			stopAudio();
		    			releaseAudio();
		    			
		    			playState = 0;
		    		}
		    	}
		    	
		    	selectedIndex = position;		
		    	adapter.setSelectedPosition(selectedIndex);
		    	adapter.notifyDataSetChanged();
		    	
		    	// The row stays selected even when playback is refused during a call.
		    	if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
		  		{
		  			String temp = getString(R.string.unable_to_play_during_call);
					Toast.makeText(RecorderActivity.this, temp, Toast.LENGTH_SHORT).show();
		  		}    	    	    		    			
		    	else
		    	{			 
	    			playPauseButton.setSelected(true);
	    			progressBarLayout.setVisibility(View.VISIBLE);	    	
	    			
	    			
	    			// A paused player keeps its file, so only the stopped state needs a load
	    			// before playAudio resumes or starts it.
	    			if (playState == 0)   // if Stop State 
	    			{		    				
	    				loadAudio(selectedIndex, recordings.get(selectedIndex).fileName);		    				
	    			}
	    				
	    			// If the same row is tapped while it is already playing, playAudio does
	    			// nothing because the player reports isPlaying.
	    			playAudio();
	    			playState = 1;
		    	}
		    	
            }
        });
        
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
        	@Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
            {
        		// Unlike a tap, a long press stops and releases playback even on the same row, so
        		// a rename or delete never acts on a file that is still open.
        		if (selectedIndex != -1)
		    	{
		    		if ((playState == 1) || (playState == 2))
		    		{
		    			playPauseButton.setSelected(false);
		    			progressBarLayout.setVisibility(View.INVISIBLE);
		    	
		    			stopAudio();	
		    			releaseAudio();
		    			
		    			playState = 0;
		    		}
		    	}
		    	
		        selectedIndex = position;	        
		        adapter.setSelectedPosition(selectedIndex);
		        adapter.notifyDataSetChanged();
        		        		        		        
        		// The order of these three labels must match the case numbers in the click handler
        		// below: 0 edit, 1 delete, 2 multiple delete.
        		String[] items = new String[] { getResources().getString(R.string.edit), 
					        				    getResources().getString(R.string.delete),
					    					    getResources().getString(R.string.multiple_delete) };
        		
        		AlertDialog.Builder dialog = new AlertDialog.Builder(RecorderActivity.this)        		
        			.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)																		
						{
							dialog.cancel();				    	
						}
					})
					.setItems(items, new DialogInterface.OnClickListener()        			
        			{
        				public void onClick(DialogInterface dialog, int which)
        				{
        					switch(which)
        					{
        					case 0:  // Edit
        						
        						showRenameDialog(selectedIndex, true);
        						
        						break;
        					case 1:  // Delete
        						
        						deleteFile(selectedIndex);	
        			        	
        						// After a delete, the selection moves one row up unless it was on
        						// the first row; an empty list clears it to -1 and shows the empty
        						// view.
        						if (listView.getCount() == 0)
        			        	{
        							selectedIndex = -1;        							
        							adapter.setSelectedPosition(selectedIndex);
        							emptyView.setVisibility(View.VISIBLE);
        			        	}      
        						else
        						{
        							if (selectedIndex != 0)
        								selectedIndex--;        							
        							
        							adapter.setSelectedPosition(selectedIndex);
        						}
        						
        						break;
        					case 2:  // Multiple Delete
        					{
        				    	Intent intent = new Intent(RecorderActivity.this, DeleteRecordActivity.class);
        				    	// Request code 0 is the value that onActivityResult checks for
        				    	// when this screen returns.
        				    	startActivityForResult(intent, 0);
        						
        				    	break;
        					}
        					default:
        						break;        					
        					};
        				};
        			
        			});
        		
        		dialog.show();
        		
                return true;
            }
        });
        
             
        return;
    }	    

	
	public void deleteFile(int index)
	{
        // The path here is built from the storage root plus a fixed folder name, not from
        // VoiceRecorder.appDirectory, which the reload check below lists.
        String pathKey = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobiFren/";
        
        String fileName = recordings.get(index).fileName;
               
        File sFile = new File(pathKey+fileName); 
		
		{
	        sFile.delete();                       
	        
	        String path = VoiceRecorder.appDirectory;            
	        File directory = new File(path);
	        
	        // The list is reloaded only when the directory's file count no longer matches
	        // recordings, for example after one file has really been removed.
	        if ((directory.listFiles() != null) && (recordings.size() != directory.listFiles().length))
	        {
	        	// clear list
	            recordings.clear();
	            adapter.notifyDataSetChanged();

	            // Clearing recordings first matters: loadFileList appends to the existing list
	            // and builds a new adapter over it, so reloading without a clear would show every
	            // file twice.
	            loadFileList();
	        }
	        
	        
	        String temp = getString(R.string.deleted);
			// The toast is shown after every call, whether or not a reload happened.
			Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
	        
	        return;    	   
	    }		
	}
	

	/**
	 * Asks for a new name in a text field that starts with the current name; bKeyboard forces the
	 * soft keyboard open on the first showing only.
	 */
	public void showRenameDialog(final int index, final boolean bKeyboard)
	{
        final String pathKey = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MobiFren/";        
        
        String oldFileName = recordings.get(index).fileName;
               
        final File oldPathFile = new File(pathKey+ oldFileName); 
		
        //Init the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(RecorderActivity.this);
        builder.setTitle(R.string.edit);

        final EditText input = new EditText(RecorderActivity.this);
        builder.setView(input);

        input.setText(oldFileName+ ""); 
        // Extends the selection to the end of the old name so the whole name is selected when the
        // dialog opens.
        input.extendSelection(oldFileName.length());
   
        if (bKeyboard)
        {
	        InputMethodManager imm = (InputMethodManager)getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String newName = input.getText().toString();

				final File newFile = new File(pathKey+ newName); 
				
				// An existing target name reopens the dialog without the keyboard toggle, so the
				// user can pick another name; the list entry changes only in the branch that
				// renames.
				if (!newFile.exists())
				{					
					   oldPathFile.renameTo(newFile);	                
				
					    RecordFile record = recordings.get(index);
					    
					    record.setFileName(newName);

					    // The entry is updated in place at the same index, so the sort order is
					    // not applied again until the next full reload.
					    recordings.set(index, record);
					    
					    adapter.notifyDataSetChanged();
				       
				        InputMethodManager imm = (InputMethodManager)getSystemService(
				                Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);				    	   
				}
				else
				{					
					showRenameDialog(index, false);
				}
				 
		
			}
		});

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
		        // Cancel only hides the keyboard; the file and the list are left unchanged.
		        InputMethodManager imm = (InputMethodManager)getSystemService(
		                Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);			 				
			}
		});

        builder.show();
	}	
    
    // Load file to play
    public boolean loadAudio(int index, String fileName) 
    {
        Log.d("VoiceRecorder", "RecorderActivity loadAudio()");
    	
        // Returns false without touching an existing player, so callers must call releaseAudio
        // first to switch files.
        if (mediaPlayer != null)
            return false;

        mediaPlayer = new MediaPlayer();
        
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
        {
            public void onCompletion(MediaPlayer mp) 
            {
            	// Completion resets the controls, hides the volume panel at once and releases the
            	// player, leaving playState 0 so the next play request loads again.
            	if (playingIndex != -1)
            	{
            		playPauseButton.setSelected(false);
        			progressBarLayout.setVisibility(View.INVISIBLE);
                	
                    if (hideVolumeHandler != null)
                    {
                            hideVolumeHandler.removeMessages(0);
                            hideVolumeHandler.sendEmptyMessage(0);
                    } 
                    
                    playState = 0;
                    
                    progressHandler.sendEmptyMessageDelayed(0, 0);
                	playProgressBar.setProgress(0);	        			
                    
                    playingIndex = -1;
            		
            		releaseAudio();
            	}                                             
            }
        });
        
        // Set before preparing so the completion listener treats this file as playing; the catch
        // block below resets it to -1.
        playingIndex = index;
        
        String filePath = VoiceRecorder.appDirectory + fileName; 
        
        try 
        {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
                        
            int duration = mediaPlayer.getDuration();				    	
    		
    		// The bar's range is the duration in milliseconds, which is the same unit the polling
    		// handler and seekTo use.
    		playProgressBar.setMax(duration);
	        
	    	// Example: a duration of 754,000 ms gives 754 s, 12 minutes and 34 seconds, shown as
	    	// "12:34"; minutes are not wrapped into hours.
	    	int minutes = (duration / 1000) / 60;
    		int seconds = (duration / 1000) % 60;
    		    		
    		String minuteString = "";
    		String secondString = "";
    		
    		if (minutes < 10)
    			minuteString = "0" + minutes;
    		else
    			minuteString = minutes + "";
    		
    		if (seconds < 10)
    			secondString = "0" + seconds;
        	else
        		secondString = seconds + "";    		
    		
    		playMaxPoint.setText(minuteString + ":" + secondString);	    
	    	playProgressBar.setProgress(0);						        
        }
        catch (Exception e) 
        {
            // A file that cannot be prepared leaves no player behind, so the next load can run.
            playingIndex = -1;
            releaseAudio();
            return false;
        }
        
        return true;
    }

    // Pause playing
    public boolean pauseAudio() 
    {
        if (mediaPlayer != null) 
        {
            Log.d("VoiceRecorder", "RecorderActivity pauseAudio() mp.pause()");
            mediaPlayer.pause();            
            // The player is paused, so this message stops the polling chain rather than moving the
            // bar.
            progressHandler.sendEmptyMessageDelayed(0, 0);              
            
            return true;
        }
        return false;
    }

    // Play file
    public boolean playAudio() 
    {
        // Calling this while already playing does nothing and returns false, so repeated play
        // requests do not start extra polling chains from here.
        if ((mediaPlayer != null) && (!mediaPlayer.isPlaying())) 
        {
            Log.d("VoiceRecorder", "RecorderActivity playAudio() mp.start()");

            mediaPlayer.start();	  	    
	    	
    		// Starts the 100 ms polling chain that moves the progress bar during playback.
    		progressHandler.sendEmptyMessageDelayed(0, 100);
            return true;
        }
        return false;
    }

    // Release mediaplayer
    public void releaseAudio() 
    {
        if (mediaPlayer != null) 
        {
            Log.d("VoiceRecorder", "RecorderActivity releaseAudio() mp.release();");
            mediaPlayer.release();
            mediaPlayer = null;
            
        	// The bar is reset only when a player actually existed.
        	playProgressBar.setProgress(0);	            
        }
    }

    // Stop playing
    public boolean stopAudio() 
    {
        // A paused player is not playing, so this returns false for it and callers rely on
        // releaseAudio to end a paused file.
        if ((mediaPlayer != null)&&(mediaPlayer.isPlaying())) 
        {
            Log.d("VoiceRecorder", "RecorderActivity stopAudio() mp.stop()");
            mediaPlayer.stop();
            progressHandler.sendEmptyMessageDelayed(0, 0);        
            
            return true;
        }
        return false;
    }   
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only reacts when the multiple-delete screen reports RESULT_OK; if the list is then
		// empty, the selection is cleared and the empty view shown.
		if ((requestCode == 0) && (resultCode == RESULT_OK))
	    {		    	
	        if (listView.getCount() == 0)
	        {
	        	selectedIndex = -1;
	        	adapter.setSelectedPosition(selectedIndex);
	        	emptyView.setVisibility(View.VISIBLE);
	        }		        
	    }			
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{		
		switch(v.getId())
		{
		case R.id.btnBack:
		{			
			finish();
			
			break;
		}
		
		case R.id.recbtn_playpause:
		{			
			// Starts or resumes only from stopped or paused, with at least one row and a
			// selection; a playing player falls to the pause branch instead.
			if (((playState == 0) || (playState == 2)) && (listView.getCount() > 0) && (selectedIndex != -1))
			{	
				
				if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
		  		{
		  			String temp = getString(R.string.unable_to_play_during_call);
					Toast.makeText(RecorderActivity.this, temp, Toast.LENGTH_SHORT).show();
					
		  			break;
		  		}    	    	    					
				
	    		
    			playPauseButton.setSelected(true);
    			progressBarLayout.setVisibility(View.VISIBLE);
    			
    			if (playState == 0)   // if Stop State
    			{
    				loadAudio(selectedIndex, recordings.get(selectedIndex).fileName);    				
    			}
    			
    			playAudio();
    			playState = 1;
    			
			}
			else if (playState == 1)
			{				
				// Pausing leaves the progress bar visible and keeps the loaded file, so the next
				// press resumes from the same position.
				playPauseButton.setSelected(false);
				
				pauseAudio();
				
    			playState = 2;
			}		
		
			break;
		}		
		
		
		case R.id.recbtn_prev:
		case R.id.recbtn_next:

			// Needs at least two rows; any current playback is stopped first, so playState is
			// always 0 below and the new file is always loaded.
			if ((listView.getCount() > 1) && (selectedIndex != -1))
			{
				// stop current record
	    		if ((playState == 1) || (playState == 2))
	    		{
	    			playPauseButton.setSelected(false);
	    			progressBarLayout.setVisibility(View.INVISIBLE);
	    	
	    			stopAudio();
	    			releaseAudio();
	    			playProgressBar.setProgress(0);
	    			
	    			playState = 0;	    			
	    		}				
				  

	    		// change position
				if (v.getId() == R.id.recbtn_prev)
				{				
					// The index wraps around the list: with 5 rows, prev from 0 goes to 4 and next
					// from 4 goes to 0.
					selectedIndex--;
					
					if (selectedIndex < 0)
					{
						selectedIndex = listView.getCount() - 1;
					}				
				}
				else
				{
					selectedIndex++;
					
					if (selectedIndex >= listView.getCount())
					{
						selectedIndex = 0;
					}				
				}
				
				adapter.setSelectedPosition(selectedIndex);
				adapter.notifyDataSetChanged();
				listView.smoothScrollToPosition(selectedIndex);
				

				// play current record
			    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			  	{			  		
			  		Toast.makeText(RecorderActivity.this, getString(R.string.unable_to_play_during_call), Toast.LENGTH_SHORT).show();
			  	}    	    	    		    			
			    else
			    {			 
		    			playPauseButton.setSelected(true);
		    			progressBarLayout.setVisibility(View.VISIBLE);	    	
		    			
		    			if (playState == 0)   // if stop state 
		    			{		    				
		    				loadAudio(selectedIndex, recordings.get(selectedIndex).fileName);		    				
		    			}
		    				
		    			playAudio();
		    			playState = 1;
			    }

			}
			
			break;
			
			
		case R.id.imgBtnMedia_VolumeDown:
		case R.id.imgBtnMedia_VolumeUp:
		
		    // The buttons change the value by 1 but stop at the ends: down from 1 would reach 0
		    // and up from 15 would reach 16, and both cases leave without a change.
		    if (volumeSeekBar != null)
		    {
		    	int volume = volumeSeekBar.getProgress();
		    	
		    	if (v.getId() == R.id.imgBtnMedia_VolumeDown)
		    	{
		    		volume--;
		    		
		    		if (volume <= 0)
		    			break;
		    	}
		    	else
		    	{
		    		volume++;
		    		
		    		if (volume >= volumeSeekBar.getMax())
		    			break;
		    	}
		    	
        		volumeSeekBar.setProgress(volume);
		        
		    	sendVolumeToService(volume);
		    }
		    break;
		    
		// Opens the volume panel with a 5-second auto-hide and asks the service for the current
		// volume.
		case R.id.imgBtnOpenVol:
			
    		seekBarLayout.setVisibility(View.VISIBLE);
    		hideVolumeHandler.sendEmptyMessageDelayed(0, 5000);
    	        	
	    	requestVolume();    	  		
			
			break;		
		}
		
		return;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d("VoiceRecorder", "RecorderActivity onCreate()");
        
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Views must be looked up before loadFileList runs, because it uses listView and
        // emptyView.
        setContentView(R.layout.recorder);
        
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        preferences = getSharedPreferences("SYS_Pref", Activity.MODE_PRIVATE);       
                
        listView = (ListView) findViewById(R.id.recListView);
        emptyView = (TextView) findViewById(R.id.NoMemo);

        progressBarLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
		playProgressBar   = (SeekBar) findViewById(R.id.playProgressBar);		
		playStartPoint    = (TextView) findViewById(R.id.tvPlayStartPoint);
		playMaxPoint      = (TextView) findViewById(R.id.tvPlayMaxPoint);
        playPauseButton = (ImageButton) findViewById(R.id.recbtn_playpause);
        prevButton = (ImageButton) findViewById(R.id.recbtn_prev);
        nextButton = (ImageButton) findViewById(R.id.recbtn_next);
        
		volumeDownButton = (ImageButton) findViewById(R.id.imgBtnMedia_VolumeDown);
		volumeUpButton = (ImageButton) findViewById(R.id.imgBtnMedia_VolumeUp);
        volumeSeekBar = (SeekBar) findViewById(R.id.seekBar_media_volume);		
        
		seekBarLayout = findViewById(R.id.seekbarlayout);
                	
		volumeDownButton.setOnClickListener(this);
		volumeUpButton.setOnClickListener(this);
		
		findViewById(R.id.imgBtnOpenVol).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
        
        playPauseButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        
        // The list is created before loadFileList, which only appends to it.
        recordings = new ArrayList<RecordFile>();       
        
        playState = 0;
		
		playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		    {
		    	if (mediaPlayer != null)
		    	{
		    		// Progress is in milliseconds: 125,400 gives 2 minutes and 5 seconds, shown as
		    		// "02:05" in the elapsed-time label.
		    		int minutes = (progress / 60000);
		            int seconds = (progress % 60000) / 1000;
		            
		            String minuteString = String.format("%02d", minutes);
		            String secondString = String.format("%02d", seconds);   
		            
		            playStartPoint.setText(minuteString + ":" + secondString);
		    	}		        		        		
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar)
		    {
		    	if (mediaPlayer != null)
		    	{
		    		// Setting isSeeking first makes the message below end the polling chain
		    		// instead of fighting the drag.
		    		isSeeking = true;
		    		
		    		mediaPlayer.seekTo(seekBar.getProgress());
		    		progressHandler.sendEmptyMessageDelayed(0, 0);        	
		    	}
		    	
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar)
		    {
		    	if (mediaPlayer != null)
		    	{
		    		// Clearing isSeeking before the 100 ms post lets polling resume if the player
		    		// is still playing.
		    		isSeeking = false;
		    		
		    		mediaPlayer.seekTo(seekBar.getProgress());
		    		progressHandler.sendEmptyMessageDelayed(0, 100);        	
		    	}
		    }
		});		
			    
	    loadFileList();					             
	    
        // After the first load, the first row becomes the selection if any files exist.
        if (listView.getCount() != 0)
        {
        	selectedIndex = 0;			        	        	
        	adapter.setSelectedPosition(selectedIndex);
        }
        
        // This looks up the volume slider again and attaches its range and snapping listener.
        setupVolumeBar();
        
        // Registered last, so a preference change cannot reach views that have not been set up
        // yet.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // The listener is removed and the player released so neither outlives the activity.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        
        releaseAudio();
    }          
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }    

    @Override
    public void onResume() 
    {
    	super.onResume();
        
        String path = VoiceRecorder.appDirectory;            
        File directory = new File(path);
        
        // Files added or removed while the activity was in the background trigger a full reload,
        // detected by the file count differing from the list size.
        if  ((directory.listFiles() != null) && (recordings.size() != directory.listFiles().length))
        {
        	// clear list
            recordings.clear();
            
            // The list was cleared just above because loadFileList only appends; after a reload
            // the old selectedIndex may point past the end, which the checks below correct.
            loadFileList();
            
    		// The old selection moves down one row and is reset to 0 when out of range. Example:
    		// selection 2 becomes 3, which is kept with 4 rows but reset to 0 with 3 rows; a
    		// single row always gives 0.
    		if (selectedIndex != -1)
    			selectedIndex++;		            	
            
            if ((listView.getCount() == 1) || (listView.getCount() <= selectedIndex))
            {
            	selectedIndex = 0;
            }
            
    		adapter.setSelectedPosition(selectedIndex);    		     
    		adapter.notifyDataSetChanged();
        }

        
        // Every resume broadcasts this action string, whether or not the list was reloaded.
        Intent widgetIntent = new Intent("com.gt.android.BTService.APPWIDGET_UPDATE");
        sendBroadcast(widgetIntent);        
	}	    

    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	// A volume change shows the stored value on the slider and restarts the 5-second hide
    	// countdown.
    	if (key.equals("preference_sys_volume"))
    	{
	        int volume = sharedPreferences.getInt(key, 0);
	        
	        showVolume(volume);
	        
            hideVolumeHandler.removeMessages(0);
            hideVolumeHandler.sendEmptyMessageDelayed(0, 5000);
	    }
    	else if (key.equals("preference_sys_connected"))
    	{
    	}
    	else if (key.equals("preference_caller_call_state"))
    	{
    		// A missing value reads as 0, which equals CALL_STATE_IDLE, so only a stored non-idle
    		// state counts as a call.
    		boolean bCallstate = 
    				(sharedPreferences.getInt(key, 0) == TelephonyManager.CALL_STATE_IDLE? false: true);
    		
    		if (bCallstate)
    		{
	    		// Any non-idle call state stops and releases a playing or paused file, and the
	    		// next play request has to load it again.
	    		if ((playState == 1) || (playState == 2))
	    		{
	    			playPauseButton.setSelected(false);
	    			progressBarLayout.setVisibility(View.INVISIBLE);
	    	
	    			stopAudio();
	    			releaseAudio();
	    			playProgressBar.setProgress(0);
	    			
	    			playState = 0;
	    		}    			    			
    		}
    	}    	
	}   	
	
}
