/*
 * A dialog whose setContentView also restyles the window's standard title view. The title gets
 * text size 20, centred white text, no padding and a full-width 40-pixel height. setTitle and show
 * only delegate to Dialog.
 */
package com.evmelin.ebookReader.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}


	public void setTitle(int titleId) {
		super.setTitle(titleId);
	}

	public void show(){
		super.show();		
	}

	public void setContentView(int layoutResID) {

		super.setContentView(layoutResID);

		// Find the title view from the decor view
		View v = this.getWindow().findViewById(android.R.id.title);
		// With no standard title view in the window, the method only logs, and the title stays
		// unstyled.
		if (v == null) {
			Log.e("title","null");
		}else {


			TextView myTitle = (TextView) v;

			myTitle.setTextSize(20);
		    myTitle.setGravity(Gravity.CENTER);
		    myTitle.setPadding(0,0,0,0);
		    myTitle.setLayoutParams(new LinearLayout.LayoutParams(
		    		LinearLayout.LayoutParams.FILL_PARENT, 40 ) );	
		    
		    myTitle.setTextColor(Color.WHITE);
		}
	}

}
