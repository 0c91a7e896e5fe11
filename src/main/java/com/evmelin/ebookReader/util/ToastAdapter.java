/*
 * Builds an unshown Toast whose view is a vertical column of centered 20sp text lines, beginning
 * with the toastprompt string resource. The caller must call show() on it.
 */
package com.evmelin.ebookReader.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.ebookReader.R;

public class ToastAdapter {

	public static Toast getToast(Context context, String showmessage, int showtimelength){
		Toast toast = new Toast(context);
		
		android.widget.LinearLayout.LayoutParams lpWW = new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lpWW.setMargins(3, 3, 3, 3);
		LinearLayout textViewLayout = new LinearLayout(context);
		textViewLayout.setOrientation(LinearLayout.VERTICAL);
		textViewLayout.setBackgroundColor(Color.WHITE);
		String showinfo = context.getString(R.string.toastprompt)+" "+showmessage.toString();
		// The prompt and message are joined before splitting. With message "a\nb", the lines are
		// the prompt plus " a", then "b", and only that second line gets the highlight color.
		String[] lines = showinfo.split("\n");
		for (int i = 0; i < lines.length; i++) {
			TextView tempView = new TextView(context);
			tempView.setText(lines[i]);
			tempView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tempView.setGravity(Gravity.CENTER);
			// the second line is highlighted
			if(i == 1){
				tempView.setTextColor(0xff6e3911);
			}else{
				tempView.setTextColor(Color.BLACK);
			}
			tempView.setTextSize(20);
			textViewLayout.addView(tempView, lpWW);
		}
		// Replaces the white background set above with the toastbg drawable.
		textViewLayout.setBackgroundResource(R.drawable.toastbg);
		toast.setView(textViewLayout);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		// showtimelength goes straight to setDuration, so it must be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(showtimelength);
		return toast;
	}
}
