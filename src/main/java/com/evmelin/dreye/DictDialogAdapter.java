/*
 * Shows a growing list of strings as single-line text rows with alternating colours. Callers fill
 * it with add and empty it with deleteList, and the list view reads it through the BaseAdapter
 * methods. add and deleteList do not notify observers, so the caller must refresh the view after a
 * change.
 */
package com.evmelin.dreye;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DictDialogAdapter extends BaseAdapter
{
	private Context ctx;
	private ArrayList<String> coll;

	public DictDialogAdapter(Context mCtx)
	{
		ctx = mCtx;
		coll = new ArrayList<String>();
	}

	public int getCount()
	{
		return coll.size();
	}

	public Object getItem(int position)
	{
		return coll.get( position );
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView tv;
		// A recycled row keeps its old colours and text, so all styling below is applied again
		// every time.
		if ( convertView == null )
			tv = new TextView( ctx );
		else
			tv = (TextView)convertView;

		tv.setTextColor( 0xFF000000 );
		tv.setPadding( 4, 4, 4, 4 );
		tv.setTextSize( 24 );
		tv.setHeight( 35 );
		tv.setText( coll.get( position ) );
		tv.setSingleLine( true );
		tv.setId( position );

		// Even positions get a dark background with white text and odd ones a light background
		// with black text; for example row 0 is dark and row 1 light.
		if ( ( position % 2 ) == 0 )
		{
			tv.setBackgroundColor( 0xFFC17E2F );
			tv.setTextColor( 0xFFffffff );
		}
		else
			tv.setBackgroundColor( 0xFFF5E9BC );
		return tv;
	}

	public void add(String obj)
	{
		coll.add( obj );
	}

	public void deleteList()
	{
		coll.clear();
	}
}
