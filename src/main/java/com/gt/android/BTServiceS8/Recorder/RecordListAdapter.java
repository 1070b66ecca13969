package com.gt.android.BTServiceS8.Recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gt.android.BTServiceS8.R;

import java.util.ArrayList;

/**
 * 리스트를 구성하는 Adapter
 *
 */
public class RecordListAdapter extends BaseAdapter {

    ArrayList<RecordFile> items; //전체 항목 구성 리스트
    private int layoutResId;
    //색 변경이 필요한 항목의 ID, Default = -1
    private int selectedPosition = -1;
    
    TextView nameView; 
    TextView dateView;
    TextView playTimeView;
    LinearLayout linearLayout;
    
    LayoutInflater inflater;
    
    /**
     * 색을 변경할 항목의 position 값 전달
     * @param position - item position
     */
    public void setSelectedPosition(int position){
        // Takes effect on the next getView. -1, or any position outside the list, highlights
        // nothing.
        selectedPosition = position;
    }
    
    /**
     * RecordListAdapter 생성자
     * @param context
     * @param resId - layout id
     * @param objs - 전체 항목의 이름, 날짜, 재생시간의 배열
     */
    public RecordListAdapter(Context context, int resId, ArrayList<RecordFile> objs){
         inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         layoutResId = resId;
         items = objs;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data, so callers read items by position.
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
        if(convertView == null){
            // Inflated against the parent but not attached, so the row layout's own params apply.
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        //선택된 항목의 색을 변경
        linearLayout = (LinearLayout)convertView.findViewById(R.id.list_item);
        // The background is reset on every call because convertView is reused. Without this, a
        // recycled row would keep the highlight.
        if(position == selectedPosition){
            linearLayout.setBackgroundResource(R.color.WhiteHalfTransparentt);
        }
        else{
            linearLayout.setBackgroundResource(0);
        }
        
        
        nameView = (TextView)convertView.findViewById(R.id.textview_filename);
        nameView.setText(items.get(position).name);
        
        dateView = (TextView)convertView.findViewById(R.id.textview_filedate);
        dateView.setText(items.get(position).date);
        
        playTimeView = (TextView)convertView.findViewById(R.id.textview_playtime);
        playTimeView.setText(items.get(position).playtime);

        return convertView;
    }
}
