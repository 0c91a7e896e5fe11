/*
 * Feeds 64 colour swatches to an adapter view and marks the one equal to the selected colour.
 * getView decodes each position as a base-4 number whose digits are the red, blue and green
 * levels. Each level is multiplied by 32, so every channel is 0, 32, 64 or 96. Each swatch's view
 * id is set to its colour int, so a click handler can read the colour from the view.
 */
package com.evmelin.ebookReader.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmelin.ebookReader.R;

public class ColorAdapter extends BaseAdapter {
	/**
	 * Levels per channel; getCount returns COUNT cubed, which is 64.
	 */
	private final static int COUNT = 4;
    	
	private int mSelectColor = Color.WHITE;

	public ColorAdapter(int initColor){
		mSelectColor = initColor;
	}
	
	public int getSelectColor(){
		return mSelectColor;
	}
	
	public void setSelectColor(int selColor){
		mSelectColor = selColor;
	}
	
    public int getCount() {
        return COUNT * COUNT * COUNT;
    }

    public Object getItem(int position) {
        // Items carry no data; the colour travels on the view id instead.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

 
    // create a new View for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        ImageView colorView;
        // A new cell is an ImageButton inside a 54 by 54 layout. The "color" tag lets a recycled
        // cell find its ImageButton again.
        if (convertView == null) {
        	layout = new LinearLayout(parent.getContext());        	
        	colorView = new ImageButton(parent.getContext());
        	colorView.setTag("color");            	
        	colorView.setFocusable(false);
        	colorView.setClickable(false);
        	layout.setFocusable(false);
        	layout.setClickable(false);
        	layout.setBackgroundResource(android.R.drawable.btn_default_small);
            layout.setLayoutParams(new AbsListView.LayoutParams(54, 54));
            layout.setGravity(Gravity.CENTER);
            colorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
            		AbsListView.LayoutParams.FILL_PARENT));            	
            layout.addView(colorView);
        } else {
        	layout = (LinearLayout) convertView;
        	colorView = (ImageView)layout.findViewWithTag("color");
        }
        
        // Example: position 27 gives red 27%4=3, then tmp 6 gives blue 6%4=2, then tmp 1 gives
        // green 1, so the colour is rgb(96, 32, 64).
        int tmp = position;
        int selectRed = tmp%COUNT;
        tmp = tmp/COUNT;
        int selectBlue = tmp%COUNT;
        tmp = tmp/COUNT;
        int selectGreen = tmp%COUNT;
        
        int color = Color.rgb(selectRed*32, selectGreen*32, selectBlue*32);
        colorView.setBackgroundColor(color);
        // The id holds the full ARGB int, opaque alpha included.
        layout.setId(color);
        // The match is exact on the whole int. A starting colour off this grid, such as the
        // default white, marks no swatch.
        if (color == mSelectColor){
        	colorView.setImageResource(R.drawable.select_icon);
        } else {
           	colorView.setImageResource(R.drawable.mine_color_transparent);
        }
        
        return layout;
    }
    
}
