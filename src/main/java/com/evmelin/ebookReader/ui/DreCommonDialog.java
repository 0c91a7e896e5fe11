/*
 * Builds a dialog entirely in code from sections the caller prepares before showing it.
 * setDialogSize fixes the window size and the title, bottom and middle heights. setTitle,
 * setDialogShowString and setButtonBar read those heights, so it must come first. Each of those
 * methods stores a section view in a field. show then calls showUI, which positions the window and
 * stacks title, scroll area, text layout and button bar in a new vertical layout used as content.
 * Several static fields, such as the button count and selection position, are shared by every
 * instance.
 */
package com.evmelin.ebookReader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmelin.ebookReader.R;

public class DreCommonDialog extends Dialog {

	private LinearLayout		viewLayout;								// The layout of user-define view.
	private final int 		WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final int 		FP = LinearLayout.LayoutParams.FILL_PARENT;
	/**
	 * Template copied for the outer layout's parameters in showUI.
	 */
	private LinearLayout.LayoutParams layout_paramWW =
		new LinearLayout.LayoutParams(WC,WC);
	private Activity		myActivity = null;						// The current activity.
	private int				winWidth = 0;							// The width of the dialog.
	private int				winHeigh = 0;							// The height of the dialog.
	private int				titleHeight = 0;						// The title height of the dialog.
	private int				bottomHeight = 0;						// The bottom button height of the dialog.
	private int				buttonHeight = 0;						// The button height of the bottom.
	private int				midHeight = 0;							// The height between the title and bottom.
	private int				bnWidth = 0;							// The button width.
	private int				space = 0;								// The space width.
	private int				x_position = 0;							// The x position of the dialog.
	private int				y_position = 0;							// The y position of the dialog.
	private boolean			isMenu = false;							// Is close when touch.
	public int				listLength;								// The length of the displaied List.
	public String			listSelectedKeyWord;					// The current selected string in list.
	/**
	 * Static, so every dialog instance reads and resets the same value.
	 */
	public static int		currentSelectPosition = 0;				// The current selected position in list.
	private boolean			hasListClick	= false;				// Is List clickable.
	private LinearLayout	dlgLayout		= null;					// The dialog layout.
	private LinearLayout	titleLayout		= null;					// The title layout.
	private ListView		listView		= null;					// The listView object.
	private LinearLayout	textViewLayout	= null;					// The textViewLayout.
	private ScrollView		scroll			= null;					// The scroll object.
	private LinearLayout	bnLayout		= null;					// The bnLayout object.
	// define a key listener used to track UP/DOWN key press when listView
	public View.OnKeyListener listViewKeyListener =
		new View.OnKeyListener()
	{
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			Log.e("hehehe","devuser");
			return false;
		}
	};

	/**
	 * Static holders; initList stores the list's first row in oldTv or oldLayout.
	 */
	private static TextView oldTv = null;
	private static TextView newTv = null;
	private static LinearLayout oldLayout = null;
	private static LinearLayout newLayout = null;
	private static boolean isChangeColor = false;
	private static boolean isFirstClick = true;
	/**
	 * Static count written by setButtonBar and read by setEmptyTag and hasItemTag, so a later
	 * dialog's button bar overwrites it.
	 */
	private static int bnNum = 0;
	/**
	 * Base id that setEmptyTag and hasItemTag add to the index when searching the activity's
	 * views; the constructor resets it to 5000.
	 */
	private static int BNID = 5000;
	/**
	 * Applies the window size and background and sets fixed section heights. Example: a height of
	 * 400 gives midHeight 400-40-50=310, and the scroll areas then get 304. Sections built before
	 * this call keep zero sizes.
	 */
	public void setDialogSize(int win_Width, int win_Heigh) {
		Window w = this.getWindow();
		w.setBackgroundDrawableResource(R.drawable.dlgbg);
		WindowManager.LayoutParams wl = w.getAttributes();
		wl.width = win_Width;
		wl.height = win_Heigh;
		w.setAttributes(wl);
		winWidth = win_Width;
		winHeigh = win_Heigh;
		titleHeight = 40;
		bottomHeight = 50;
		buttonHeight = 45;
		space = 5;
		midHeight = winHeigh - titleHeight - bottomHeight;
	}

	/**
	 * Stored only; showUI applies it to the window, so it must be set before show.
	 */
	public void setDialogPosition(int x, int y) {

		x_position = x;
		y_position = y;

	}

	/**
	 * Read in onTouchEvent, where it makes a touch close the dialog.
	 */
	public void setDialogToMenu() {

		isMenu = true;

	}

	public DreCommonDialog(Activity act) {
		super(act);
		myActivity = act;
		// Resets static values that every instance shares.
		isFirstClick = true;
		BNID = 5000;
	}

	/**
	 * A null title leaves titleLayout untouched, so no bar is built unless an earlier call made
	 * one. Two leading spaces inset the text.
	 */
	public void setTitle(String str) {

		if (str != null) {

			titleLayout = new LinearLayout(myActivity);
			titleLayout.setLayoutParams(new ViewGroup.LayoutParams(winWidth,
					titleHeight));
			titleLayout.setBackgroundResource(R.drawable.dlgtitlebar);
			titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView title = new TextView(myActivity);
			title.setTextColor(Color.WHITE);
			title.setText("  "+str);
			title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			title.setTextSize(20.0f);
			title.setLayoutParams(new ViewGroup.LayoutParams(winWidth, titleHeight));
			titleLayout.addView(title);
		}
	}

	/**
	 * Builds a scrolling body with a header (alert icon plus tinfo), a divider image and the Info
	 * text with web links made clickable. It replaces any earlier scroll area. A null Info builds
	 * nothing, even when tinfo is given.
	 */
	public void setDialogShowString(String tinfo, String Info) {

		if (Info != null) {

			scroll = new ScrollView(myActivity);
			scroll.setLayoutParams(new ViewGroup.LayoutParams(winWidth,
					midHeight - 6));
			scroll.setFadingEdgeLength(0);

			LinearLayout myLayout = new LinearLayout(myActivity);
			myLayout.setOrientation(LinearLayout.VERTICAL);

			// This local shadows the titleLayout field, which stays unchanged.
			LinearLayout titleLayout = new LinearLayout(myActivity);
			titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			ImageView icon = new ImageView(myActivity);
			icon.setLayoutParams(new ViewGroup.LayoutParams(60, 60));
			icon.setImageResource(android.R.drawable.ic_dialog_alert);
			icon.setPadding(10, 10, 5, 10);

			TextView title = new TextView(myActivity);

			title.setText(tinfo);

			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextColor(Color.WHITE);
			title.setTextSize(24);
			title.setPadding(5, 10, 10, 10);

			titleLayout.addView(icon);
			titleLayout.addView(title);

			ImageView divider = new ImageView(myActivity);
			divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			divider.setImageResource(R.drawable.dialog_divider);

			TextView tempView = new TextView(myActivity);
			tempView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tempView.setGravity(Gravity.CENTER_HORIZONTAL);
			tempView.setTextColor(Color.WHITE);
			tempView.setText(Info);
			tempView.setTextSize(22);// 字体大小
			tempView.setPadding(10, 20, 10, 20);// 偏移
			tempView.setCursorVisible(true);
			tempView.setAutoLinkMask(Linkify.WEB_URLS );// 自动载入网址

			myLayout.addView(titleLayout);
			myLayout.addView(divider);
			myLayout.addView(tempView);

			scroll.addView(myLayout);
		}
	}

	/**
	 * Wraps a caller-supplied TextView in a new scroll area, restyled to black size-22 text. The
	 * view must not already have a parent, because addView rejects a child that has one.
	 */
	public void setDialogShowString(TextView tv) {
		if( tv != null ) {
			scroll = new ScrollView( myActivity );
			scroll.setLayoutParams( new ViewGroup.LayoutParams( winWidth, midHeight - 6 ) );
			scroll.setFadingEdgeLength(0);
			LinearLayout myLayout = new LinearLayout(myActivity);
			myLayout.setOrientation( LinearLayout.VERTICAL );
			tv.
				setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
															ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(22);
			tv.setPadding(10, 5, 10, 5);
			tv.setCursorVisible(true);
			tv.setAutoLinkMask( Linkify.WEB_URLS );
			myLayout.addView(tv);
			scroll.addView(myLayout);
		}
	}

	public ListView getListView(){
		return listView;
	}

	/**
	 * Shows min(arrStr.length, number) buttons. One button is a third of winWidth; otherwise each
	 * is (winWidth-30)/n, so 400 wide with 3 buttons gives 123. A null array still leaves an empty
	 * bar to show and keeps the previous bnNum.
	 */
	public void setButtonBar(String[] arrStr, int number, View.OnClickListener bnClick) {
		bnLayout = new LinearLayout(myActivity);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(winWidth,
				bottomHeight);
		lp.setMargins(0, 0, 0, 0);

		bnLayout.setLayoutParams(lp);
		bnLayout.setBackgroundColor(Color.LTGRAY);
		bnLayout.setGravity(Gravity.CENTER);
		bnLayout.setOrientation(LinearLayout.HORIZONTAL);
		bnLayout.setPadding(4, 5, 4, 3);
		if(arrStr != null){
			bnNum = arrStr.length < number ? arrStr.length : number;

			if (bnNum == 1) {
				bnWidth = winWidth / 3;
			} 
			else
			{
				bnWidth = (winWidth - 30) / bnNum;
			}

			for (int i = 0; i < bnNum; i++) {
				Button bn = new Button(myActivity);
				bn.setBackgroundResource( R.drawable.btn_default );
				bn.setText(arrStr[i]);
				bn.setGravity(Gravity.CENTER_HORIZONTAL);
				bn.setTextSize( 20 );
				bn.setTextColor(Color.BLACK);
				bn.setFocusable(true);
				bn.setLayoutParams(new ViewGroup.LayoutParams( bnWidth, buttonHeight));
				// Ids 0 to n-1 let bnClick tell which button was pressed, and the touch listener
				// finds the first button by id 0.
				bn.setId(i);
				// Only the first button takes initial focus, for key navigation.
				if(i == 0)
				{
					bn.setFocusableInTouchMode(true);// 本按钮获得焦点
					bn.requestFocus();// 执行获得焦点动作
				}

				if (bnClick != null) {
					bn.setOnClickListener(bnClick);
					// Any touch on a button strips focus and touch-mode focusability from the
					// first button. Returning false lets the click proceed.
					bn.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							Button btn = (Button)bnLayout.findViewById(0);
							btn.clearFocus();// 把本按钮焦点清除掉
							btn.setFocusableInTouchMode(false);// 设置本按钮不能获得焦点
							return false;
						}
					});
				}

				bnLayout.addView(bn);

				// Invisible spacers of width space go only between buttons, n-1 for n buttons.
				if (i < bnNum - 1) {
					Button spacer = new Button(myActivity);
					spacer.setText("    ");
					spacer.setLayoutParams(new ViewGroup.LayoutParams(space,
							buttonHeight));
					spacer.setVisibility(View.INVISIBLE);
					bnLayout.addView(spacer);
				}

			}
		}
	}

	/**
	 * Visits indices 0 to bnNum-2, so the last button index is left unchanged; hasItemTag mirrors
	 * this.
	 */
	public void setEmptyTag(){
		for(int i = 0; i < bnNum - 1;i ++){
			Button bn = (Button) myActivity.findViewById( BNID + i);
			bn.setEnabled(false);
			bn.setTextColor(Color.GRAY);
		}
	}

	public void hasItemTag(){
		for(int i = 0; i < bnNum - 1;i ++){
			Button bn = (Button) myActivity.findViewById( BNID + i);
			bn.setEnabled(true);
			bn.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Drops the system title; the content view is only set later, in showUI.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
	}

	/**
	 * The layout is rebuilt after super.show on every show, so position and sections set since the
	 * last show take effect.
	 */
	public void show() {

		super.show();
		showUI();

	}

	public void showUI() {

		Window win = this.getWindow();
		WindowManager.LayoutParams wl = win.getAttributes();
		wl.x = x_position;
		wl.y = y_position;
		win.setAttributes(wl);

		win.setBackgroundDrawableResource(R.drawable.dlgbg);

		// Detaches the stored sections from the previous layout so they can be added to the new
		// one; a view that still has a parent cannot be added again.
		if (dlgLayout != null) {
			dlgLayout.removeAllViews();
		}
		dlgLayout = new LinearLayout(myActivity);
		LinearLayout.LayoutParams dlgLP = new LinearLayout.LayoutParams(layout_paramWW);
		dlgLP.setMargins(0, 0, 0, 0);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		dlgLayout.setLayoutParams(dlgLP);
		
		dlgLayout.setOnClickListener(null);

		if (titleLayout != null) {
			dlgLayout.addView(titleLayout);
		}

		if (scroll != null) {
			dlgLayout.addView(scroll);
		}

		if (textViewLayout != null) {
			dlgLayout.addView(textViewLayout);
		}

		if (bnLayout != null) {
			dlgLayout.addView(bnLayout);
		}

		setContentView(dlgLayout);

	}

	/**
	 * In menu mode a touch that reaches the dialog is passed to the layout, and the dialog is then
	 * dismissed.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if (isMenu) {
			dlgLayout.onTouchEvent( event );
			this.dismiss();
		}
		return super.onTouchEvent(event);
	}

	public	String getSelectedKeyWord(){
		return	listSelectedKeyWord;
	}
	public	void		setSelectedKeyWord( String keyWord ){
		listSelectedKeyWord	= keyWord;
	}
	public	void		setSelectedKeyWordNULL(){
		listSelectedKeyWord	= null;
	}
	public	int			getSelectPosition(){
		return	currentSelectPosition;
	}
	public	void		initSelectPosition(){
		currentSelectPosition	= 0;
	}
	/**
	 * Only stored; nothing shown here reads it.
	 */
	public	void		setHasListClick( boolean has ){
		hasListClick	= has;
	}

	/**
	 * Records the first child view when the list has items. Before layout getChildAt can return
	 * null, which matches neither type, so nothing is stored.
	 */
	public static void initList(ListView lv){
		if( lv != null ){
			int itemNum = lv.getCount();
			if(itemNum > 0){
				View v = lv.getChildAt(0);
				if (v instanceof TextView) {
					oldTv = (TextView) v;
				} else
					if (v instanceof LinearLayout) {
						oldLayout = (LinearLayout) v;
					}
			}
		}
	}
}
