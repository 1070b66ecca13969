/*
 * Backs the delete screen's list of recordings, keeping a check flag per row in a boolean array
 * that runs parallel to the item list. Row 0 works as a select-all entry: after each toggle its
 * flag is recomputed from the other rows, and selectAll sets every flag at once. getView only
 * reflects the array. getSelectedPositions reports the checked indices, including 0 when every row
 * is checked.
 */
package com.gt.android.BTServiceS8.Recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gt.android.BTServiceS8.R;

import java.util.ArrayList;

/**
 * 녹음파일 삭제 화면의 리스트를 구성하는 Adapter
 */
public class DeleteRecordAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ViewHolder holder = null;

    private ArrayList<RecordFile> items;
    /**
     * One flag per row, index-aligned with items and sized once in the constructor, so the list
     * must keep that size for the adapter's life; index 0 belongs to the select-all row.
     */
    private boolean[] checked;// checkbox 선택 여부 체크

    private TextView nameView;
    private TextView dateView;
    private TextView playTimeView;

    /**
     * DeleteRecordAdapter 생성자
     * @param context
     * @param items - 전체 항목의 이름, 날짜, 재생시간의 배열
     */
    public DeleteRecordAdapter(Context context, ArrayList<RecordFile> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        checked = new boolean[this.items.size()];//전체 리스트 개수만큼 checked 변수 할당
    }

    /**
     * 특정항목을 토글하여 checked값 반전
     * @param position - 선택하는 항목의 id값
     */
    public void toggle(int position) {
        checked[position] = !checked[position];
        // Row 0 follows the rest: checking the last unchecked row sets it true, and unchecking any
        // row clears it.
        checked[0] = allSelected();
    }

    /**
     * 전체항목을 선택하거나 해제
     * @param isChecked : ture - 항목 전체선택, false - 항목 전체해제
     */
    public void selectAll(boolean isChecked) {
        for (int i = 0, t = checked.length; i < t; i++)
            checked[i] = isChecked;
    }

    /**
     * 선택항목의 id 값을 반환
     * @return selected
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> selected = new ArrayList<Integer>();
        for (int j = 0, t = checked.length; j < t; j++)
            if (checked[j]) selected.add(j);

        return selected;
    }

    /**
     * 모든 항춱이 선택되었는지 확인
     */
    public boolean allSelected() {
        boolean ret = true;
        // Starts at 1 so the select-all row itself is ignored; with one row or none the loop never
        // runs and the result is true.
        for (int i = 1, t = checked.length; i < t; i++)
            if (checked[i] != true)
                ret = false;

        return ret;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 화면에 표시되는 각각의 lisy item 구성
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.delete_record_item, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The checkbox only shows state; making it non-clickable and non-focusable lets the row
        // take the tap, so changes come only through toggle or selectAll.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setChecked(checked[position]);

        nameView = (TextView) convertView.findViewById(R.id.delete_filename);
        nameView.setText(items.get(position).name);
        dateView = (TextView) convertView.findViewById(R.id.delete_filedate);
        playTimeView = (TextView) convertView.findViewById(R.id.delete_playtime);

        // Row 0 is the select-all entry, so only its name is shown.
        if(position == 0){
            dateView.setText("");
            playTimeView.setText("");
        }
        else{
            dateView.setText(items.get(position).date);
            playTimeView.setText(items.get(position).playtime);
        }

        return convertView;
    }

    class ViewHolder {
        private CheckBox checkBox = null;
    }
}
