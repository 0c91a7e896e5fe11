/*
 * Builds the reader's settings panel from the setting_page layout and ties each control to stored
 * preferences: skin grid, paper gallery, text color, font size, voice speed and book encoding. The
 * constructor inflates the layout, then init copies saved values from ParamterShared into the
 * buttons and adapters. Clicks open one of three lazily created, reused CustomDialog instances,
 * whose handlers update both the button text and the stored value. Button texts also hold state,
 * since seekValueDialog, getEncode and isEncodeChanged read the current size, speed and encoding
 * back from them. DreCommon.tts_VoiceSpeed is a shared static that this panel reads at init and
 * overwrites on confirm or reset.
 */
package com.evmelin.ebookReader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmelin.dreye.DreCommon;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.CustomActivity;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.viewAsBookPaper.PageView;

import java.util.ArrayList;

public class SettingLayout extends LinearLayout{
	private CustomActivity mMainActivity;
	private ParamterShared shared;
	/**
	 * Text color shown in the swatch; set from storage at init, by a color pick or by reset, and
	 * resetData saves whatever it holds.
	 */
	private int mTextColorTemp = 0;
	/**
	 * Each dialog is created on first use and reused afterwards; isSubDialogShowing checks all
	 * three.
	 */
	private CustomDialog mSeekDialog = null,mColorDialog = null,encodeDialog = null;
	private Button sizeButton, voiceSpeedButton;
	private Button encodeBtn;
	private ArrayList<String> readSpeeds;
	private LinearLayout mLayout;
	private View colorShower;
	/**
	 * Encoding shown when the panel was built, compared against the button text by
	 * isEncodeChanged; it stays "Auto" when init finds no book path.
	 */
	private String encodeOld = "Auto";
	
	/**
	 * The inflated content is added as the only child and fills this layout; shared must exist
	 * before init, which reads from it.
	 */
	public SettingLayout(CustomActivity activity){
		super(activity);
		mMainActivity = activity;
	    mLayout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.setting_page, null);
	    mLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		addView(mLayout);
		
		shared = new ParamterShared(getContext());
		init();
	}
	private void init(){
		// Loaded first because the voice speed button text below uses it as an index into
		// readSpeeds.
		DreCommon.tts_VoiceSpeed = shared.getLastModifyVoiceSpeed();
		readSpeeds = new ArrayList<String>();
        String[] ss = getResources().getStringArray(R.array.ttsspeed);
        for(String str:ss){
        	readSpeeds.add(str);
        }
        
		GridView skinGrid = (GridView)mLayout.findViewById(R.id.skin_gallery);
		int colorIndex = 0;
		// Adapter label color follows the saved skin only outside a book; while reading it starts
		// from skin 0.
		if(!mMainActivity.isReadingBook()){
			colorIndex = new ParamterShared(getContext()).getSkinIndex();
		}
		final SkinAdapter sa = new SkinAdapter(mMainActivity, mMainActivity.getResources().getStringArray(R.array.skin_names),colorIndex);
		skinGrid.setAdapter(sa);
		final ParamterShared paramterShared = new ParamterShared(getContext());
		int index = paramterShared.getSkinIndex();
		// A saved skin index past the name list falls back to 0, e.g. index 5 with four names
		// selects the first.
		if(index >= getResources().getStringArray(R.array.skin_names).length){
			index = 0;
		}
		skinGrid.setSelection(index);
		sa.setSelectIndex(index);
		
		skinGrid.setFocusable(false);
		skinGrid.setFocusableInTouchMode(false);
		skinGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The check mark moves at once, then the activity's setSkin applies the chosen
				// skin.
				sa.setSelectIndex(position);
				sa.notifyDataSetChanged();
				mMainActivity.setSkin(position);
			}
		});
		// two items per row, so the grid is as tall as half the item count rounded up
		int height = sa.getCount() / 2 * SkinAdapter.ITEM_HEIGHT;
		// Example with five skins: 5 / 2 * 50 = 100, plus 50 for the odd one gives 150.
		if(sa.getCount() % 2 != 0 ){
			height += SkinAdapter.ITEM_HEIGHT;
		}
		skinGrid.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height ));
		
		Gallery paperGly = (Gallery)mLayout.findViewById(R.id.paper_gallery);
		PaperAdapter paperAdapter = new PaperAdapter(mMainActivity,Constant.PAPER_THUMB);
		paperGly.setAdapter(paperAdapter);
		int paperIndex = paramterShared.getPaperIndex();
		// An out-of-range saved paper index resets to 0 so setSelection gets a valid position.
		if(paperIndex >= Constant.PAPER_THUMB.length){
			paperIndex = 0;
		}
		paperGly.setSelection(paperIndex);
		// Every selection change is saved here, including the one made by resetData, which relies
		// on this listener to store paper 0.
		paperGly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				paramterShared.savePaperIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	}});
				
		LinearLayout colorLayout = (LinearLayout)mLayout.findViewById(R.id.text_color_layout);
		colorLayout.setFocusable(true);
		sizeButton = (Button) mLayout.findViewById(R.id.font_size_bt);
		voiceSpeedButton = (Button) mLayout.findViewById(R.id.voice_speed_bt);
		Button reset = (Button) mLayout.findViewById(R.id.bmreset);
		encodeBtn = (Button) mLayout.findViewById(R.id.encode_bt);
		colorShower = mLayout.findViewById(R.id.show_color);
		// The size button text is later parsed back as an integer in seekValueDialog, so it must
		// stay numeric.
		int textSizeOld = shared.getLastModifyFontSize();
		mTextColorTemp = shared.getLastModifyFontColor();
		colorShower.setBackgroundColor(mTextColorTemp);
		colorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorSelectionDialog();
			}
		});
		sizeButton.setText(String.valueOf(textSizeOld));
		sizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				seekValueDialog(R.string.font_size);
			}
		});
		// tts_VoiceSpeed must lie within the ttsspeed array, because it indexes readSpeeds
		// directly.
		voiceSpeedButton.setText(readSpeeds.get(DreCommon.tts_VoiceSpeed));
		voiceSpeedButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						seekValueDialog(R.string.voicespeed);
							
					}
				});
		LinearLayout encodeLayout = (LinearLayout)mLayout.findViewById(R.id.EncodeLayout);
		// The encoding row is hidden outside a book, yet below the button is still set up when a
		// last-book path exists.
		if(!mMainActivity.isReadingBook()){
			encodeLayout.setVisibility(View.GONE);
		}
		// The in-panel reset button stays hidden; SettingPage offers reset through its own header
		// button instead.
		reset.setVisibility(View.GONE);
		String path = mMainActivity.getLastBook();
		// Encoding only applies when reading or when a last-book path is stored; otherwise the
		// button keeps its layout text and gets no click handler.
		if(mMainActivity.isReadingBook() || (path != null && path.length() > 0) ){
			CRDBHelper helper = new CRDBHelper(mMainActivity);
			String saveEncode = helper.getBookEncode(path);
			helper.close();
			String[] encodes =  mMainActivity.getResources().getStringArray(R.array.encodes);
			int encodeindex = 0;
			// The stored encoding is matched against the encodes array, and with no match the
			// first entry is shown.
			for(int i=0;i<encodes.length;i++){
				if(saveEncode.equals(encodes[i])){
					encodeindex = i;
					break;
				}
			}
			encodeBtn.setText(encodes[encodeindex]);
			// Taken from the button so encodeOld equals exactly the text that isEncodeChanged
			// later compares.
			encodeOld = encodeBtn.getText().toString();
			encodeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showEncodeDialog();
				}
			});
		}
		
		reset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showResetAlert();
			}
		});
	}
	/**
	 * Asks for confirmation first; OK resets the visible controls to defaults and persists them
	 * through resetData, Cancel changes nothing. SettingPage calls this from its header button.
	 */
	public void showResetAlert(){
		new AlertDialog.Builder(mMainActivity) 
		 .setIcon(android.R.drawable.ic_dialog_alert)
		 .setTitle(R.string.reset_setting)
		 .setMessage(R.string.confirm_reset)
		 .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 sizeButton.setText(String.valueOf(PageView.DEFAULT_TEXT_SIZE));
		    	 mTextColorTemp = PageView.DEFAULT_TEXT_COLOR;
		    	 colorShower.setBackgroundColor(mTextColorTemp);
		    	 // Must match the speed index 2 that resetData stores.
		    	 voiceSpeedButton.setText(readSpeeds.get(DreCommon.DEFAULT_READ_SPEED));
		    	 String path = mMainActivity.getLastBook();
		    	 if(mMainActivity.isReadingBook() ||(path != null && path.length()>0) ){
		    		 String[] encodes =  mMainActivity.getResources().getStringArray(R.array.encodes);
		    		 // The encoding button goes back to the first entry, which getEncode reports
		    		 // as "Auto"; this method does not store it, and callers see the change only
		    		 // through isEncodeChanged and getEncode.
		    		 encodeBtn.setText(encodes[0]);
		    	 }
		    	 // Must run after mTextColorTemp is set above, because resetData saves that field
		    	 // as the font color.
		    	 resetData();
		     }
		 })
		 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		     }
		 })
		 .show();
	}
	/**
	 * Stores the default font color, size and voice speed, updates the shared speed static,
	 * selects skin 0 in both the grid and the activity, and moves the paper gallery to 0. The
	 * encoding is left untouched.
	 */
	private void resetData(){
		shared.saveModifyFontColor(mTextColorTemp);
    	shared.saveModifyFontSize(PageView.DEFAULT_TEXT_SIZE);
    	DreCommon.tts_VoiceSpeed = DreCommon.DEFAULT_READ_SPEED;
    	shared.saveModifyVoiceSpeed(DreCommon.DEFAULT_READ_SPEED);
    	GridView skinGrid = (GridView)mLayout.findViewById(R.id.skin_gallery);
		SkinAdapter sa = (SkinAdapter)skinGrid.getAdapter();
		sa.setSelectIndex(0);
		sa.notifyDataSetChanged();
    	mMainActivity.setSkin(0);
    	Gallery paperGly = (Gallery)mLayout.findViewById(R.id.paper_gallery);
		paperGly.setSelection(0);
	}
	/**
	 * Opens only when no sub-dialog is showing, and a null color dialog skips that check. The
	 * content is rebuilt on every call, so a fresh ColorAdapter gets the current mTextColorTemp.
	 */
	private void colorSelectionDialog(){
		if(mColorDialog ==null || !isSubDialogShowing()){
	    	if(mColorDialog==null)
	    		mColorDialog=new CustomDialog(mMainActivity);
	    	
			mColorDialog.setTitle(R.string.text_color);
			mColorDialog.setContentView(R.layout.color_selection);
			GridView colorsView = (GridView)mColorDialog.findViewById(R.id.ColorsView);
			colorsView.setFocusable(true);
			colorsView.setFocusableInTouchMode(true);
			ColorAdapter colorAdapter = new ColorAdapter(mTextColorTemp);
			colorsView.setAdapter(colorAdapter);
			colorsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// each color cell carries its color value as the view id
					mTextColorTemp = view.getId();
					View colorShower = mLayout.findViewById(R.id.show_color);
					colorShower.setBackgroundColor(mTextColorTemp);
					// A pick is stored at once with no separate confirm step, and the dialog
					// closes.
					shared.saveModifyFontColor(mTextColorTemp);
					mColorDialog.dismiss();
				}
			});
			Button cancel = (Button)mColorDialog.findViewById(R.id.bmcancel);
			cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mColorDialog.dismiss();
							
						}
					});
			mColorDialog.show();
			System.gc();
		}
	}
	/**
	 * One dialog and layout serve both font size and voice speed, chosen by strId. The seek bar
	 * works in offsets: font size progress is the size minus FONT_SIZE_MIN, and speed progress is
	 * an index into readSpeeds.
	 */
	private void seekValueDialog(final int strId){
		if(mSeekDialog==null)
			mSeekDialog = new CustomDialog(mMainActivity);
		mSeekDialog.setTitle(strId);
		Log.e("seekValueDialog",""+strId);
		mSeekDialog.setContentView(R.layout.seek_value);
		final EditText et=(EditText)mSeekDialog.findViewById(R.id.valueOfSeek);
		final SeekBar seak=(SeekBar)mSeekDialog.findViewById(R.id.SeekBar);
		
		switch(strId){
		case R.string.voicespeed:
			seak.setMax(readSpeeds.size()-1);
			// The starting position is the index of the button's current text in readSpeeds.
			seak.setProgress(readSpeeds.indexOf((String)((Button) mLayout.findViewById(R.id.voice_speed_bt)).getText()));
			break;
		case R.string.font_size:
			// font sizes range from 12 to 40
			seak.setMax(28);
			// This reverses the mapping used on confirm: a button showing a size s starts the bar
			// at s - FONT_SIZE_MIN.
			seak.setProgress(Integer.parseInt((String)((Button) mLayout.findViewById(R.id.font_size_bt)).getText())-PageView.FONT_SIZE_MIN);
			break;
		}
		
		
		// Fills the text field before any drag, using the same mapping as the change listener.
		if (strId == R.string.font_size)
			et.setText(String.valueOf(seak.getProgress() + PageView.FONT_SIZE_MIN));
		else if (strId == R.string.voicespeed)
			et.setText(readSpeeds.get(seak.getProgress()));
		else
			et.setText(String.valueOf(seak.getProgress()));
		seak.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
						if (strId == R.string.font_size)
							et.setText(String.valueOf(progress + PageView.FONT_SIZE_MIN));
						else if (strId == R.string.voicespeed)
							et.setText(readSpeeds.get(seak.getProgress()));
						else
							et.setText(String.valueOf(progress));
					}
				});
		Button sure=(Button)mSeekDialog.findViewById(R.id.bmsure);
		Button cancel=(Button)mSeekDialog.findViewById(R.id.bmcancel);
			sure.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Confirm writes the value to the button and to storage, and for speed
							// also to the shared static. Cancel leaves everything as it was.
							switch(strId){
							case R.string.voicespeed:
								((Button) mLayout.findViewById(R.id.voice_speed_bt)).setText(readSpeeds.get(seak.getProgress()));
								DreCommon.tts_VoiceSpeed = seak.getProgress();
								shared.saveModifyVoiceSpeed(DreCommon.tts_VoiceSpeed);
								break;
							case R.string.font_size:
								((Button) mLayout.findViewById(R.id.font_size_bt)).setText(String.valueOf(seak.getProgress() + PageView.FONT_SIZE_MIN));
								shared.saveModifyFontSize(seak.getProgress() + PageView.FONT_SIZE_MIN);
								break;
							}
							mSeekDialog.dismiss();
							
						}
					});
					cancel.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									mSeekDialog.dismiss();
								}
							});
			mSeekDialog.show();
			System.gc();
	}
	/**
	 * Returns early while any sub-dialog is open. The initial selection comes from the button
	 * text; the search starts at index 1, so both no match and a match on the first entry select
	 * 0.
	 */
	private void showEncodeDialog(){
		if(isSubDialogShowing())
			return;
		if(encodeDialog==null)
			encodeDialog = new CustomDialog(mMainActivity);
		encodeDialog.setTitle(mMainActivity.getResources().getString(R.string.encodestyle));
		encodeDialog.setContentView(R.layout.encode_set);
		Button cancelBt = (Button)encodeDialog.findViewById(R.id.EncodeCancel);
		cancelBt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				encodeDialog.dismiss();
			}
		});
		ListView encodeList = (ListView)encodeDialog.findViewById(R.id.EncodeList);
        final EncodeAdapter encodeAdapter = new EncodeAdapter(mMainActivity);
        String saveEncode = encodeBtn.getText().toString();
        final String[] encodes =  mMainActivity.getResources().getStringArray(R.array.encodes);
        int encodeindex = 0;
        for(int i=1;i<encodes.length;i++){
        	if(saveEncode.equals(encodes[i])){
        		encodeindex = i;
        		break;
        	}
        }
        encodeList.setAdapter(encodeAdapter);
        encodeList.setItemsCanFocus(false);
        encodeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        encodeAdapter.setSelectIndex(encodeindex);
        encodeList.setSelection(encodeindex);
        encodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				encodeAdapter.setSelectIndex(position);
				// A choice only changes the button text; callers find out through isEncodeChanged
				// and read it with getEncode.
				encodeBtn.setText(encodes[position]);
				encodeDialog.dismiss();
			}
		});
		encodeDialog.show();
	}
	public boolean isEncodeChanged(){
		return !encodeOld.equals(encodeBtn.getText().toString());
	}
	/**
	 * Returns the button text when it matches an entry from index 1 onward; the first entry, or
	 * any unknown text, yields "Auto".
	 */
	public String getEncode(){
		String ecd = encodeBtn.getText().toString();
		 final String[] encodes =  mMainActivity.getResources().getStringArray(R.array.encodes);
		for(int i=1;i<encodes.length;i++){
	        	if(ecd.equals(encodes[i])){
	        		return ecd;
	        	}
		}
		return "Auto";
	}
	public boolean isSubDialogShowing(){
		// colorSelectionDialog and showEncodeDialog use this to keep a second dialog from opening
		// over one already shown.
		return 	(mSeekDialog != null && mSeekDialog.isShowing()) ||
	    		(mColorDialog != null && mColorDialog.isShowing()) ||
	    		(encodeDialog != null && encodeDialog.isShowing());
	}
	/**
	 * An index past SKIN_TEXT_COLOR falls back to 0 and is then also used for SKIN_LIST_SELECTOR,
	 * so that array needs at least as many entries.
	 */
	public void setSkin(int index){
			if(index >= Constant.SKIN_TEXT_COLOR.length)
				index = 0;
			
			GridView skinGrid = (GridView)mLayout.findViewById(R.id.skin_gallery);
			SkinAdapter adapter = (SkinAdapter)skinGrid.getAdapter();
			adapter.setSkin(index);
			adapter.notifyDataSetChanged();
			skinGrid.setSelector(Constant.SKIN_LIST_SELECTOR[index]);
			TextView tv1 = (TextView) mLayout.findViewById(R.id.ColorSettingName);
			tv1.setTextColor(Constant.SKIN_TEXT_COLOR[index]);
			TextView tv2 = (TextView) mLayout.findViewById(R.id.FontSettingName);
			tv2.setTextColor(Constant.SKIN_TEXT_COLOR[index]);
			TextView tv3 = (TextView) mLayout.findViewById(R.id.VoiceSpeedSettingName);
			tv3.setTextColor(Constant.SKIN_TEXT_COLOR[index]);
	}
}
