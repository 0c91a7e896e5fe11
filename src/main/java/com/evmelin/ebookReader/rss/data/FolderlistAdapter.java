/*
 * Shows the rows of one shared Cursor as a list of folders, highlighting the row at selectIndex.
 * getView inflates or reuses a LinearLayout row. It copies each column named in from into the
 * TextView whose id sits at the same index in to. getItem, getItemId and getView all move the same
 * cursor, and getPosition reports where it was last moved. selectIndex is read only in getView, so
 * a new value shows only when rows are redrawn.
 */
package com.evmelin.ebookReader.rss.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.R;

public class FolderlistAdapter extends BaseAdapter{
	/**
	 * Starts at 0, so the first row is highlighted until setSelectIndex is called.
	 */
	private int selectIndex=0;
	private LayoutInflater inflater;
	private int layoutid;
	private Cursor cur;
	private Context context;
	/**
	 * from and to are parallel: from[i] names the column shown in the view with id to[i], so to
	 * must be at least as long as from.
	 */
	private String[]from;
	private int[]to;
	private LinearLayout layout;
	public FolderlistAdapter(Context context, int layout,Cursor c,String[]from, int[]to){
		this.context=context;
		this.layoutid=layout;
		this.cur=c;
		this.from=from;
		this.to=to;
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void setSelectIndex(int selectindex){
		this.selectIndex=selectindex;
	}
	public int getSelectIndex(){
		return selectIndex;
	}
	@Override
	public int getCount() {
		return cur.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared cursor itself, not the row's values, so another move makes it point
		// at a different row.
		cur.moveToPosition(position);
		return cur;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's _id, which OnlinePage uses as the folder's id.
		return ((Cursor) getItem(position)).getLong(cur.getColumnIndex("_id"));
	}
	public int getPosition(){
		return cur.getPosition();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv=null;
		// A recycled view is cast to LinearLayout and is expected to come from the same layoutid,
		// so the ids in to can be found in it.
		if (convertView!=null){
			layout=(LinearLayout) convertView;
		}else{
			layout=(LinearLayout)inflater.inflate(layoutid, null);
		}
		if (cur!=null){
			cur.moveToPosition(position);
			int len=from.length;
			for (int i=0;i<len;i++){
				tv=(TextView)layout.findViewById(to[i]);
				tv.setText(cur.getString(cur.getColumnIndex(from[i])));
			}

		}
		layout.setId(position);
		// The styling goes to tv, the last TextView the loop filled (to[len-1]). Both branches set
		// colour, size and background, so a recycled row that was selected gets its plain style
		// back.
		if (this.selectIndex==position){
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(28);
			tv.setBackgroundResource(R.drawable.folder_selected_bg);
		}else{
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(24);
			tv.setBackgroundColor(Color.TRANSPARENT);
		}
		return layout;
	}

}
