/*
 * Lists the files in a folder on external storage and deletes the ones the user ticks. Row 0 is a
 * select-all row. onCreate wires the buttons and then calls populateList, which fills records and
 * hands it to a DeleteRecordAdapter. Row clicks change selection in the adapter. The delete button
 * reads the selected positions back from the adapter and uses them as indexes into records, so
 * both must keep the same order. After deleting, the screen reports RESULT_OK and closes.
 */
package com.gt.android.BTServiceS8.Recorder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.gt.android.BTServiceS8.R;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Activity of deleting recorded voice
 */
public class DeleteRecordActivity extends Activity implements View.OnClickListener{

	private Button deleteButton;
	private ListView recordList;
	/**
	 * Index 0 is the select-all row and file rows start at index 1. Adapter positions index this
	 * list directly.
	 */
	private ArrayList<RecordFile> records;

	/**
	 * Kept and reused, so repeated taps change the text of one toast rather than queueing several.
	 */
	private Toast toast = null;
	private DeleteRecordAdapter adapter;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// メインGUI レイアウト セットアップ
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete_record);

		// 全てのGUIボタン セットアップ
		deleteButton = (Button)findViewById(R.id.delete_btn);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);

		recordList = (ListView)findViewById(R.id.delete_listview);

		records = new ArrayList<RecordFile>();

		populateList();

	}//end-onCreate

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

	}//end-onDestroy

	/**
	 * 録音リスト選んだ時の処理
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Row 0 flips the whole selection: if all rows are selected it clears them, otherwise
			// it selects all.
			if(position == 0){
				// 全選択・解除
				adapter.selectAll(!adapter.allSelected());
			}else{
				// 選択・解除
				adapter.toggle(position);
			}

			// The adapter is only told to refresh on API level 16 and above.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 録音ファイルの削除
	 */
	public void deleteSelectedRecords(){
		ArrayList<Integer> selectedRecords = adapter.getSelectedPositions();
		String path =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobiFren/";

		// A selection that is empty, or that holds only the select-all row, deletes nothing and
		// keeps the screen open.
		if(selectedRecords.isEmpty() || (selectedRecords.size() == 1 && selectedRecords.get(0) == 0)){

			String message = getString(R.string.nothing_selected);

			if (toast == null) {
				toast  = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			}else{
				toast.setText(message);
			}

			toast.show(); //通知メッセージを表示


			return;// nothing changed
		}

		for(int i = 0; i < selectedRecords.size(); ++i){

			// Each selected position maps to a record name. The name is joined to the same folder
			// prefix that populateList uses.
			String speechPath = records.get(selectedRecords.get(i)).name;
			File speechFile = new File( path + speechPath );
			speechFile.delete();
		}



		String message = getString(R.string.deleted);

		if (toast == null) {
			toast  = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		}else{
			toast.setText(message);
		}
		toast.show(); //通知メッセージを表示
		// The result tells the calling screen that files were deleted.
		setResult(RESULT_OK, null);
		finish();

	}

	/**
	 * 録音リストを生成
	 */
	public void populateList(){

    	// When storage is not mounted, this relative path is listed instead. listFiles returns
    	// null unless such a directory exists, which leaves only the select-all row.
    	String path = "unmounted";

   		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){

   	   		path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MobiFren/";
   		}

		File dir = new File(path);

		// The select-all row is a RecordFile with a fixed timestamp and an empty third field, so
		// the adapter can show it like the file rows.
		RecordFile selectAllItem = new RecordFile(getString(R.string.select_all), "2113-01-01 12:00:00" ,"");
		records.add(selectAllItem);

		// listFiles returns null if the folder is missing or unreadable. The list then holds only
		// row 0 and no sort runs.
		if(dir.listFiles() != null){
			for (File file : dir.listFiles()) {

				// Each file's last-modified time is shown in local time as yyyy-MM-dd HH:mm:ss.
				Long lastModified = file.lastModified();
				Date updateDate = new Date(lastModified);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strExecuteDate = sdf.format(updateDate);

				RecordFile record = new RecordFile(file.getName(), strExecuteDate, "");
				records.add(record);

			}

			// Collatorで降順にソート
			final Comparator<RecordFile> comparator = new Comparator<RecordFile>() {

				private final Collator collator = Collator.getInstance();

				@Override
				public int compare(final RecordFile object1,
						final RecordFile object2) {
					// The arguments are swapped to give descending, locale-aware order by name.
					// For example, "b" is listed before "a".
					return collator.compare(object2.getName(), object1.getName());
				}
			};
			// Only the view from index 1 is sorted, so the select-all row stays first. Sorting the
			// view reorders records itself.
			Collections.sort(records.subList(1, records.size()), comparator);
		}

		adapter = new DeleteRecordAdapter(this, records);
		recordList.setAdapter(adapter);
		recordList.setItemsCanFocus(false);
		// Multiple-choice mode lets several rows stay checked at once. The adapter keeps its own
		// selection, which deleteSelectedRecords reads.
		recordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		recordList.setOnItemClickListener(itemClickListener);

	}//End-populateList()

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View button) {

		switch(button.getId()){

			case R.id.delete_btn:
				// 音声ファイル削除
				deleteSelectedRecords();
				break;

			case R.id.btnBack:
				// 画面を閉じる

				finish();
				return;

			default:
				break;
		}

	}
}
