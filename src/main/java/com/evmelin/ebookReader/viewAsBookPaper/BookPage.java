/*
 * Runs an e-book reading screen: a page view at the bottom of a frame, then a slide-up menu bar,
 * one dialog slot and a touch-blocking layer stacked above it in that order. Key presses and menu
 * items turn pages, toggle word selection, and open the bookmark, jump or settings dialog, only
 * one of which can show at a time. Text-to-speech reads either a selection or the current page's
 * text in chunks: a Handler re-posts itself and speaks the next chunk whenever DreCommon reports
 * playback idle. In whole-page mode, finishing the page's text turns the page. The settings dialog
 * snapshots the saved preferences on open, so closing it any way other than confirming writes the
 * old values back.
 */
package com.evmelin.ebookReader.viewAsBookPaper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evmelin.dreye.DreCommon;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.CustomActivity;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.ui.CustomMenu;
import com.evmelin.ebookReader.ui.SettingLayout;
import com.evmelin.ebookReader.util.BookMark;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.util.ToastAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BookPage extends CustomActivity {

	public static final int     CONFIG_BAR_HEIGHT  = 50;
	public static final int     DICTID_ECGB        = 0;          // 英汉简体
	public static final int     DICTID_CEGB        = 1;          // 汉英简体
	public static final int     DICTID_ECBIG       = 16384;      // 英汉繁体
	public static final int     DICTID_CEBIG       = 16385;      // 汉英繁体
	/**
	 * Mutable default screen size; every overlay and the page view are sized from these two
	 * values.
	 */
	public static       int WINDOW_HEIGHT       = 480;
	public static       int WINDOW_WIDTH        = 800;


	private FrameLayout         mMainLayout;
	private PageView            mPageView;
	ViewGroup.LayoutParams      mFullParams;
	ViewGroup.LayoutParams      mUnFullParams;
	RelativeLayout.LayoutParams mPageParams;
	RelativeLayout.LayoutParams mBottomBarParams;

	private LinearLayout mDialogContainer;

	/**
	 * Clickable full-screen view added last, so it sits above everything and swallows touches
	 * while a menu or dialog animation runs.
	 */
	private View mProtectLayer;

	private CRDBHelper mHelper                = null;

	/**
	 * Weight limit for one spoken chunk; Chinese characters count three each, so a chunk ends
	 * after about 300 Latin or about 100 Chinese characters.
	 */
	private static final int onceLength = 300;
	/**
	 * Offset in readText where the next chunk starts.
	 */
	private              int nowIndex   = 0;
	/**
	 * Start of the chunk being read in whole-page mode; AllTTSVoiceStart begins there, so reading
	 * resumes where it stopped until resetReadIndex clears it.
	 */
	private              int resumeIndex = 0;
	/**
	 * True while any chunk loop is running; both Handlers keep re-posting only while this is set.
	 */
	private boolean ttsVoiceFlag      = false;
	/**
	 * Marks whole-page reading as opposed to reading a selection; stopTTSVoiceTrunPage leaves it
	 * set across a page turn.
	 */
	private boolean allVoiceFlag      = false;
	private String  readText          = null;

	//语音辅助
	private static final char SPACE = ' ';
	private static final String Punctuation1 = ",.?!;";
	private static final String Punctuation2 = "？，。！；…";
	/**
	 * Set once a chunk scan has met a letter or non-ASCII character; it lets language changes
	 * after digits or spaces split a chunk, and makeVoice clears it after each scan.
	 */
	private boolean mIsHasFlagChar = false;
	private static final String UnusualWords = " \u3000`!^()_-{}[]\\:\";'?,./-/."+"\uFF40\uFF01\uFE3F\uFF08\uFF09\uFF0D\uFF5B\uFF5D\uFF3B\uFF3D\uFF1A\uFF02\uFF1B\uFF07\uFF1F\uFF0C\uFF0E\uFF0F"
			+"\n\u00B7\uFF01\u2026\u2026\uFF08\uFF09\u2014\u2014-\u300E\u300F\u3010\u3011\u3001\uFF1A\u201C\u201D\u2018\u2019\uFF1B\u300A\u300B\uFF1F\uFF0C\u3002\uFF40\uFF0D\uFF5B\uFF5D\uFF0F-/.";
	//the word that has not at the beginning of the sentence
	private static final String TailWords = "])}>'\" ";

	/**
	 * True until a page-turn key has been pressed once since the last key release; later repeats
	 * switch to a faster turn speed.
	 */
	private boolean isFirstTrun = true;
	/**
	 * True while the settings dialog is open and unconfirmed; hideDialog uses it to restore the
	 * snapshot.
	 */
	private boolean isSetting = false;

	private CustomMenu mOtherItemBar;
	private LinearLayout mOtherItemContainer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(this);
	}

	private void init(BookPage context) {

		// The page view must be added before the menu layer, dialog container and protect layer so
		// that it is drawn beneath them.
		mMainLayout = new FrameLayout(context);
		this.setContentView(mMainLayout);
		mHelper = new CRDBHelper(context);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); //声音

		LayoutInflater inflater = context.getLayoutInflater();
		showPage();
		ParamterShared shared            = new ParamterShared(this);
		DreCommon.tts_VoiceSpeed = shared.getLastModifyVoiceSpeed();

		LinearLayout menuLayer = (LinearLayout)inflater.inflate(R.layout.custom_menu_container, null);
		menuLayer.setLayoutParams(new FrameLayout.LayoutParams(WINDOW_WIDTH, WINDOW_HEIGHT));
		mMainLayout.addView(menuLayer);
		// Touching outside the menu hides it; returning false leaves the touch unconsumed here.
		menuLayer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both the hide and show methods animate first and change visibility at once;
				// mProtectListener blocks input until the slide ends.
				if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
					hideOtherItems();
				}
				return false;
			}
		});


		mOtherItemBar = new CustomMenu(this, Constant.READER_MENU_ICONS, Constant.READER_MENU_NAMES);
		mOtherItemContainer = (LinearLayout)findViewById(R.id.other_item_container);
		mOtherItemContainer.addView(mOtherItemBar);
		mOtherItemContainer.setVisibility(View.GONE);

		mDialogContainer = new LinearLayout(this);
		mDialogContainer.setGravity(Gravity.CENTER);
		mDialogContainer.setLayoutParams(new FrameLayout.LayoutParams(WINDOW_WIDTH, WINDOW_HEIGHT));
		mDialogContainer.setBackgroundColor(Color.TRANSPARENT);
		mDialogContainer.setVisibility(View.GONE);
		mMainLayout.addView(mDialogContainer);


		mProtectLayer = new View(this);
		mProtectLayer.setLayoutParams(new FrameLayout.LayoutParams(WINDOW_WIDTH, WINDOW_HEIGHT));
		mProtectLayer.setClickable(true);
		mProtectLayer.setVisibility(View.GONE);
		mMainLayout.addView(mProtectLayer);
	}

	private void hideOtherItems() {
		if (mOtherItemContainer.getVisibility() != View.GONE) {
			// Slides the bar down by 92% of its own height while it is already marked GONE.
			TranslateAnimation moveTo = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.92f);
			moveTo.setDuration(260);
			moveTo.setAnimationListener(mProtectListener);
			mOtherItemContainer.startAnimation(moveTo);
			mOtherItemContainer.setVisibility(LinearLayout.GONE);
		}
	}

	private void showOtherItems() {
		if (mOtherItemContainer.getVisibility() != View.VISIBLE) {
			// The menu opens only when a book file is loaded and no page animation is playing;
			// opening it stops any speech.
			if(mPageView.isFileExist()){
				if (mPageView != null && !mPageView.getIsPlaying()) {
					stopTTSVoice();
					TranslateAnimation moveTo = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.92f, Animation.RELATIVE_TO_SELF, 0.0f);
					moveTo.setDuration(260);
					moveTo.setAnimationListener(mProtectListener);
					mOtherItemContainer.startAnimation(moveTo);
					mOtherItemContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void showPage() {
		mPageView = new PageView(this, WINDOW_WIDTH, WINDOW_HEIGHT);
		mMainLayout.addView(mPageView);
		System.gc();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes the key when there is no page view; otherwise, releasing a left or right key
		// resets to the default turn speed.
		if (mPageView == null) {
			return true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				isFirstTrun = true;
				mPageView.setTurnSpeed(PageView.DEFAULT_TURN_SPEED);
			}
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always handled; other keys only when a file is loaded. While a page animation
		// plays, every key is consumed and ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK || mPageView.isFileExist()) {
			if (mPageView != null && !mPageView.getIsPlaying()) {
				// With a dialog open, only Back acts (closing the dialog); other keys return false
				// without paging.
				if (isSubDialogShowing()) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						this.hideDialog();
					}
					return false;
				}

				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					stopTTSVoice();
					hideOtherItems();

					// The first press turns at the default speed; held or repeated presses use 214
					// until onKeyUp resets isFirstTrun.
					if (isFirstTrun) {
						mPageView.setTurnSpeed(PageView.DEFAULT_TURN_SPEED);
						isFirstTrun = false;
					} else {
						mPageView.setTurnSpeed(214);
					}
				}

				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					mPageView.goNextPage();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					mPageView.goPreviousPage();
					break;
				case KeyEvent.KEYCODE_BACK:
					stopTTSVoice();
					if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
						this.hideOtherItems();
					} else if (mPageView.isSelectMode()) {
						mPageView.setSelectMode(false);
						mPageView.draw();
					} else {
						exitReader();
					}
					break;
				case KeyEvent.KEYCODE_MENU:
					if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
						hideOtherItems();
					} else {
						showOtherItems();
					}
					break;
				// Toggles speech. Outside select mode it starts or stops whole-page reading; in
				// select mode it starts or stops reading the selected text, and an empty selection
				// falls through to return false.
				case 98:
					if(!mPageView.isSelectMode() && !allVoiceFlag){						
						AllTTSVoiceStart();
						return true;
					} else if (!mPageView.isSelectMode() && allVoiceFlag) {
						stopTTSVoice();
						return true;
					} else {
						String selectedText = mPageView.getSelectedText();
						if (selectedText.length() > 0 && !ttsVoiceFlag) {
							stopTTSVoice();
							startTTSVoice(selectedText);
							return true;
						} else if(selectedText.length() > 0 && ttsVoiceFlag){
							stopTTSVoice();
							return true;
						}
					}
					break;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Stops speech first. If a page animation is playing, the database helper stays open and the
	 * activity does not finish.
	 */
	private void exitReader() {
		stopTTSVoice();
		if(mPageView == null){
			mHelper.close();
			finish();
			System.gc();
		}else{
			if(!mPageView.getIsPlaying()){
				mHelper.close();
				finish();
				System.gc();
			}
		}
	}

	/**
	 * Snapshot of the saved preferences taken when the settings dialog opens; setSettingToOld
	 * writes these back.
	 */
	private int    textSizeOld;
	private int	   textColorOld;
	private int    readSpeedOld;
	private int    skinIndexOld;
	private int	   paperIndexOld;

	private void showConfigDialog() {
		if (!isSubDialogShowing()) {
			LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.config_dialogue, null);
			LinearLayout container = (LinearLayout)layout.findViewById(R.id.setting_container);

			final SettingLayout settingLayout = new SettingLayout(this);
			container.addView(settingLayout);
			settingLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			Button sure    = (Button)layout.findViewById(R.id.bmsure);
			Button reset   = (Button)layout.findViewById(R.id.btnReset);
			Button cancel  = (Button)layout.findViewById(R.id.bmcancel);

			final ParamterShared shared            = new ParamterShared(this);
			textSizeOld = shared.getLastModifyFontSize();
			textColorOld = shared.getLastModifyFontColor();
			readSpeedOld = shared.getLastModifyVoiceSpeed();
			skinIndexOld = shared.getSkinIndex();
			paperIndexOld = shared.getPaperIndex();

			// Compares the saved preferences with the snapshot to choose how much to rebuild. For
			// example, a change of colour only gives resetIndexList false, reloadPaper false and
			// reDraw true. A change of font size or encoding also rebuilds the index list.
			sure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int fontcolor = shared.getLastModifyFontColor();
					int fontsize = shared.getLastModifyFontSize();
					int paperIndex = shared.getPaperIndex();
					boolean resetIndexList = true;
					boolean resetEncode = settingLayout.isEncodeChanged();
					boolean reDraw = true;
					boolean reloadPaper = true;

					if (paperIndex == paperIndexOld) {
						reloadPaper = false;
					}

					if (textSizeOld == fontsize && resetEncode == false) {
						resetIndexList = false;
					}

					if(textSizeOld == fontsize && textColorOld == fontcolor && resetEncode == false && reloadPaper == false){
						reDraw         = false;
					}

					// The new encoding is stored for this file through a separate helper before
					// the page objects are refreshed.
					if(resetEncode){
						CRDBHelper helper = new CRDBHelper(BookPage.this);
						helper.setBookEncode(mPageView.getFilePath(), settingLayout.getEncode());
						helper.close();
					}
					// Cleared before hideDialog so that confirming keeps the new values instead of
					// restoring the snapshot.
					isSetting = false;
					hideDialog();
					if(reDraw){
						mPageView.refreshObjects(resetIndexList, resetEncode, reloadPaper, reloadPaper);
						mPageView.draw();
					}

					mOtherItemBar.setSkin();
				}
			});

			reset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					settingLayout.showResetAlert();
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideDialog();
				}
			});

			showDialog(layout);
			// Set after showDialog, so Cancel, Back or any other hideDialog call restores the old
			// preferences.
			isSetting = true;
			System.gc();
		}
	}

	/**
	 * Writes the snapshot back to the preferences, including the live TTS speed in DreCommon and
	 * the skin through the inherited setSkin.
	 */
	private void setSettingToOld(){
		ParamterShared shared            = new ParamterShared(this);
		shared.saveModifyFontColor(textColorOld);
		shared.saveModifyFontSize(textSizeOld);
		DreCommon.tts_VoiceSpeed = readSpeedOld;
		shared.saveModifyVoiceSpeed(readSpeedOld);
		setSkin(skinIndexOld);
		shared.savePaperIndex(paperIndexOld);
	}

	private void showJumpDialog(final int strId) {
		// The dialog-open guard applies only to the jump_to id; showDialog still refuses to
		// replace a visible dialog.
		if (strId == R.string.jump_to) {
			if (isSubDialogShowing()) {
				return;
			}
		}

		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.quick_jump, null);
		final EditText et = (EditText)layout.findViewById(R.id.valueOfSeek);
		final SeekBar  seak = (SeekBar)layout.findViewById(R.id.SeekBar);
		switch (strId) {
		case R.string.jump_to:
			// The bar is a 0–100 percentage seeded from the current page position, and the text
			// field mirrors it with a "%" suffix.
			seak.setMax(100);
			seak.setProgress(mPageView.getNowPercent());
		}

		if (strId == R.string.jump_to) {
			et.setText(String.valueOf(seak.getProgress()) + "%");
		} else {
			et.setText(String.valueOf(seak.getProgress()));
		}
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
				if (strId == R.string.jump_to) {
					et.setText(String.valueOf(progress) + "%");
				} else {
					et.setText(String.valueOf(progress));
				}
			}
		});

		Button sure    = (Button)layout.findViewById(R.id.bmsure);
		Button cancel  = (Button)layout.findViewById(R.id.bmcancel);

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (strId) {
				case R.string.jump_to:
					mPageView.jumpToPercent(seak.getProgress());
					break;
				}
				hideDialog();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});

		showDialog(layout);
		System.gc();
	}

	private void showBookMarkDialog() {
		if (isSubDialogShowing()) {
			return;
		}

		final LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.bookmark_dialog, null);
		final EditText  et    = (EditText)layout.findViewById(R.id.bmet);
		et.setText(mPageView.getCurrentLineString() + "...");

		// Captured when the dialog opens, so the bookmark points at the page shown then, not
		// wherever the reader is when Save is pressed.
		final int offset   = mPageView.getCurrentOffset();

		Button sure    = (Button)layout.findViewById(R.id.bmsure);
		Button cancel  = (Button)layout.findViewById(R.id.bmcancel);

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int    result;
				final String filepath = mPageView.getFilePath();
				// Refuses a second bookmark at the same file offset before checking the name.
				int ifmarked = mHelper.getTotalMark(filepath, offset);
				if (ifmarked > 0) {
					ToastAdapter.getToast(BookPage.this,getResources().getString(R.string.bookmkexists), Toast.LENGTH_SHORT).show();
					return;
				}

				String  bmn  = et.getText().toString();
				// Rejects names that are empty or consist only of spaces, then keeps at most the
				// first 10 characters.
				if (bmn.length() < 1 || bmn.replaceAll(" ", "").length() == 0) {
					ToastAdapter.getToast(BookPage.this,getResources().getString(R.string.emptybmname), Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (bmn.length() > 10) {
						bmn = bmn.substring(0, 10);
					}
				}

				BookMark bm = new BookMark();
				bm.setBookId(Constant.BOOK_ID_IN_DATABASE);
				String fileName = new File(mPageView.getFilePath()).getName();

				// Drops the last four characters of the file name, e.g. "novel.txt" gives "novel".
				bm.setBookName(fileName.substring(0, fileName.length() - 4));
				bm.setMarkName(bmn);
				bm.setCurrentOffset(offset);
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = sDateFormat.format(new Date());  
				bm.setSaveTime(time);
				bm.setBookPath(mPageView.getFilePath());
				result = mHelper.addBookMark(bm);

				// The helper's result codes map to toasts: 0 is saved (the list is then rebuilt in
				// place and the dialog stays open), -1 is failure, and 1 is already bookmarked.
				if(result == 0){
					ToastAdapter.getToast(BookPage.this,getResources().getString(R.string.savesuccess), Toast.LENGTH_SHORT).show();
					refreshBookmarkList(layout);
				}
				if(result == -1){
					ToastAdapter.getToast(BookPage.this,getResources().getString(R.string.savefail), Toast.LENGTH_SHORT).show();
				}
				if(result == 1){
					ToastAdapter.getToast(BookPage.this,getResources().getString(R.string.bookmkagain), Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});

		ListView bookMarkList = (ListView)layout.findViewById(R.id.BookmarkListView);

		BookMarkInBookAdapter thisAdapter = new BookMarkInBookAdapter(this,mPageView.getFilePath(), layout);
		bookMarkList.setAdapter(thisAdapter);

		bookMarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int markPosition = -1;
				// The clicked row's tag is the key for looking up the stored offset in this file;
				// the page then jumps there and the dialog closes.
				markPosition = mHelper.queryBookMarkPosition(mPageView.getFilePath(), arg1.getTag().toString());
				mPageView.jumpToOffset(markPosition);
				hideDialog();
			}
		});

		showDialog(layout);
		System.gc();
	}

	/**
	 * Selection-reading loop on the activity's message queue: each message tries to speak the next
	 * chunk and posts another while ttsVoiceFlag holds, so it polls until the text runs out or
	 * stopTTSVoice removes pending messages.
	 */
	private Handler ttsHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			TTSVoice();
			if(ttsVoiceFlag){
				ttsHandler.sendMessage(ttsHandler.obtainMessage(0));
			}
		}
	};

	private void startTTSVoice(String text){
		ttsVoiceFlag = true;
		nowIndex = 0;
		readText = strFilter(text);
		// Empty text after filtering leaves ttsVoiceFlag set but posts nothing, so no loop runs.
		if(readText.length() != 0){
			Button ttsBt = (Button)findViewById(R.id.Voice);
			if(ttsBt != null){
				ttsBt.setText(R.string.stoptts);
			}
			DreCommon.parseTTS(readText);
			ttsHandler.sendMessage(ttsHandler.obtainMessage(0));
		}
	}

	public void stopTTSVoice(){
		// Does nothing unless a loop is active. It resets the speak button when the selection
		// dialog's button exists, halts playback, and removes pending messages from both loops.
		// resumeIndex is left as is.
		if(ttsVoiceFlag){
			Button ttsBt = (Button)findViewById(R.id.Voice);
			if(ttsBt != null){
				ttsBt.setText(R.string.ttsvoice);
			}
			mPageView.setTurnSpeed(PageView.DEFAULT_TURN_SPEED);
			ttsVoiceFlag = false;
			allVoiceFlag = false;
			nowIndex = 0;
			readText = null;
			DreCommon.playing = false;
			DreCommon.setTTSCompletion();
			destroyTTS();

			allTtsHandler.removeMessages(0);
			ttsHandler.removeMessages(0);
		}
	}

	/**
	 * Ends the current page's whole-page loop without clearing allVoiceFlag, without touching the
	 * button and without resetting the turn speed, ready for a page turn.
	 */
	public void stopTTSVoiceTrunPage(){
		ttsVoiceFlag = false;
		nowIndex = 0;
		readText = null;
		DreCommon.playing = false;
		DreCommon.setTTSCompletion();
		destroyTTS();
		allTtsHandler.removeMessages(0);
	}

	/**
	 * Acts only when no chunk is playing: it releases the engine, speaks from nowIndex and
	 * advances by the chunk length. A -1 at the end of the text stops reading.
	 */
	private void TTSVoice(){
		int length = -1;
		if(!DreCommon.playing){
			DreCommon.setTTSCompletion();
			destroyTTS();

			length = makeVoice(nowIndex);
			nowIndex = nowIndex + length;
			if(length < 0){
				stopTTSVoice();
			}
		}
	}

	/**
	 * Returns the chunk length even when the chunk is only spaces or punctuation and is not
	 * spoken, so the index still moves past it. Returns -1 once index reaches the end.
	 */
	private int makeVoice(int index){
		String reStr = "";
		if(readText != null && readText.length() > index){
			reStr = getTTSString(readText,index);
			mIsHasFlagChar = false;
			if(reStr.length() > 0 && !isAllUnusual(reStr)){
				DreCommon.initTTS();
				DreCommon.TTS(reStr);
			}
			return reStr.length();
		}
		return -1;
	}

	/**
	 * Appends characters from index until the weighted length reaches onceLength or isPunctuation
	 * reports a break; the breaking character stays in this chunk. With Chinese weighting, a chunk
	 * is cut at 101 characters, because after 100 the weight is 300.
	 */
	private String getTTSString(String str, int index){
		String reStr = "";
		int len = str.length();
		char now;
		char next;
		for(int i = index;i >= 0 && i < len;i ++){
			now = str.charAt(i);
			next = SPACE;
			if(i < len-1){
				next = str.charAt(i+1);
			}

			int nowLength = reStr.length();
			// DreCommon.isChineseWord is shared state updated by isPunctuation during the scan, so
			// the weighting can change mid-chunk.
			if(DreCommon.isChineseWord){
				nowLength = nowLength * 3;
			}

			if(nowLength >= onceLength || isPunctuation(now,next)){
				reStr = reStr + now;
				break;
			}else{
				reStr = reStr + now;
			}
		}
		return reStr;
	}

	/**
	 * Decides whether a chunk ends after now. A newline always ends it. A switch between non-ASCII
	 * text and ASCII letters ends it, e.g. "你好abc" splits after "好". ASCII ",.?!;" ends it only
	 * before a non-ASCII character, a space or a closing mark, so "3.14" stays whole. Any
	 * full-width mark in Punctuation2 ends it.
	 */
	private boolean isPunctuation(char now, char next) {
		boolean result = false;
		if(now == '\n'){
			return true;
		}
		if(now >= 128){
			DreCommon.isChineseWord = true;
			mIsHasFlagChar = true;
			if(isEnChar(next)){
				return true;
			}
		}else{
			if(isEnChar(now)){
				DreCommon.isChineseWord = false;
				mIsHasFlagChar = true;
				if(next >= 128){
					return true;
				}
			}else{
				// Non-letter ASCII characters such as digits or spaces break before a change of
				// script, depending on the script seen last.
				if(DreCommon.isChineseWord == true && mIsHasFlagChar == true){
					if(isEnChar(next)){
						return true;
					}
				}else{
					if(mIsHasFlagChar == true && next>=128){
						return true;
					}
				}
			}
		}
		if(now < 128){
			result = Punctuation1.indexOf(now) >= 0 ? ((next>=128||TailWords.indexOf(next)>=0)?true:false) : false;
		}else{
			result = Punctuation2.indexOf(now) >= 0 ? true : false;
		}
		return result;
	}

	/**
	 * True when every character is whitespace or listed punctuation; an empty string also returns
	 * true.
	 */
	private boolean isAllUnusual(String str){
		for (int i=0;i<str.length();i++) {
			char now = str.charAt(i);
			if(UnusualWords.indexOf(now) < 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * ASCII A–Z and a–z only; digits and accented letters do not count.
	 */
	private boolean isEnChar(char now){
		return (now >= 65 && now <= 90)||(now >= 97 && now <= 122);
	}

	/**
	 * Removes tab, carriage return, form feed and backspace, so only '\n' remains as a line break
	 * for chunk splitting.
	 */
	private String strFilter(String str){
		String reStr = "";
		reStr = str.replaceAll("\t", "");
		reStr = reStr.replaceAll("\r", "");
		reStr = reStr.replaceAll("\f", "");
		reStr = reStr.replaceAll("\b", "");
		return reStr;
	}

	/**
	 * Drops the engine reference held in DreCommon so that the next chunk starts with a fresh
	 * initTTS.
	 */
	private void destroyTTS(){
		if(DreCommon.getTTS() != null){
			DreCommon.dreTTS = null;
		}
		System.gc();
	}

	/**
	 * Whole-page counterpart of ttsHandler; it stops re-posting once stopTTSVoiceTrunPage or
	 * stopTTSVoice clears ttsVoiceFlag.
	 */
	private Handler allTtsHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			AllTTSVoice();
			if(ttsVoiceFlag){
				allTtsHandler.sendMessage(allTtsHandler.obtainMessage(0));
			}
		}
	};

	private void AllTTSVoice(){
		int length = -1;
		if(!DreCommon.playing){
			DreCommon.setTTSCompletion();
			destroyTTS();	
			// When the page's text is fully spoken and the book has not ended, this loop ends and
			// the page turns at the faster speed. At the book's end, the next makeAllContentVoice
			// returns -1 and reading stops.
			if(nowIndex != 0 && nowIndex == readText.length() && !mPageView.isEnded()){
				stopTTSVoiceTrunPage();
				mPageView.setTurnSpeed(214);
				mPageView.goNextPage();
				System.gc();
				nowIndex = 0;
			}else{
				// Remembers where the chunk about to be spoken starts, so a restart repeats that
				// chunk rather than skipping it.
				if(nowIndex > 0){
					resumeIndex = nowIndex;
				}
				length = makeAllContentVoice(nowIndex);
				nowIndex = nowIndex + length;	
				if(length < 0){
					stopTTSVoice();
				}
			}
		}
	}

	public void AllTTSVoiceStart(){
		readText = strFilter(mPageView.getCurrentText());
		System.gc();
		if(readText != null && readText.length() != 0){
			hideOtherItems();
			ttsVoiceFlag = true;
			allVoiceFlag = true;
			// If resumeIndex is at or past the new text's length, the first step returns -1 and
			// reading stops at once.
			nowIndex = resumeIndex;		
			DreCommon.parseTTS(readText);
			allTtsHandler.sendMessage(allTtsHandler.obtainMessage(0));
		}
	}
	private int makeAllContentVoice(int index){
		String reStr = "";
		if(readText != null && readText.length() > index){
			reStr = getAllContentTTSString(readText,index);
			mIsHasFlagChar = false;
			if(reStr.length() > 0 && !isAllUnusual(reStr)){
				DreCommon.initTTS();
				DreCommon.TTS(reStr);
				System.gc();
			}
			return reStr.length();
		}
		return -1;
	}

	/**
	 * Same chunking rule as getTTSString, applied to the whole page's text.
	 */
	private String getAllContentTTSString(String str, int index){
		String reStr = "";
		int len = str.length();
		char now;
		char next;
		for(int i = index;i < len;i ++){
			now = str.charAt(i);
			next = SPACE;
			if(i < len-1){
				next = str.charAt(i+1);
			}

			int nowLength = reStr.length();
			if(DreCommon.isChineseWord){
				nowLength = nowLength * 3;
			}

			if(nowLength >= onceLength || isPunctuation(now,next)){
				reStr = reStr + now;
				break;
			}else{
				reStr = reStr + now;
			}
		}
		return reStr;
	}

	/**
	 * Toggles speech from the menu. In select mode it reads the selection only if the selection is
	 * non-empty; otherwise it reads the page.
	 */
	private void ttsControl(){
		if(mPageView.isFileExist()){
			if (mPageView != null && !mPageView.getIsPlaying()) {
				if(!ttsVoiceFlag){
					String selectedText = mPageView.getSelectedText();
					if (mPageView.isSelectMode() && selectedText.length() > 0) {
						startTTSVoice(selectedText);
					} else if(!mPageView.isSelectMode()){
						AllTTSVoiceStart();
					}
				}else{
					stopTTSVoice();
				}
			}
		}
	}

	public boolean getIsReadingAll(){
		return allVoiceFlag;
	}

	public boolean getIsReading(){
		return ttsVoiceFlag;
	}

	public void showSelectWordsDialog(String selectText) {
		if (isSubDialogShowing()) {
			return;
		}

		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.show_select, null);
		final EditText te = (EditText)layout.findViewById(R.id.selected_text);
		te.setText(selectText);

		final Button ttsBt = (Button)layout.findViewById(R.id.Voice);
		Button cancelBt   = (Button)layout.findViewById(R.id.Cancel);
		cancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});

		final Button searchBt = (Button)layout.findViewById(R.id.Search);
		searchBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopTTSVoice();
				searchWord(te.getText().toString());
			}
		});

		ttsBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				if(!ttsVoiceFlag){
					startTTSVoice(te.getText().toString());
				}else{
					stopTTSVoice();
				}
				System.gc();
			}
		});

		// The dialog is shown only when the text has something besides newlines. The watcher below
		// disables Search and Speak whenever the field is emptied.
		if(te.getText().toString().replaceAll("\n", "").length() > 0){
			te.setSelection(te.getText().length());
			showDialog(layout);
		}

		te.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (s.length() <= 0) {
					searchBt.setEnabled(false);
					ttsBt.setEnabled(false);
				} else {
					searchBt.setEnabled(true);
					ttsBt.setEnabled(true);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) { }
			@Override
			public void afterTextChanged(Editable arg0) { }
		});
	}

	private void searchWord(String key) {
		// Rejects empty keys and keys longer than 200 bytes in the platform's default encoding; an
		// empty key gets its own message.
		if(key == null || key.length() == 0 || key.getBytes().length > 200){
			int strId = R.string.cannotsearch;
			if(key.length() == 0){
				strId = R.string.noSelectedText;
			}
			ToastAdapter.getToast(this, getResources().getString(strId), Toast.LENGTH_SHORT).show();
			System.gc();
			return;
		}
		int langType = 2;
		int langSys = 1;
		int firstCharCode = key.charAt(0);
		// The dictionary direction is chosen from the first character: an ASCII letter means
		// English, anything else Chinese.
		if ((firstCharCode >= 65 && firstCharCode <= 90)|| (firstCharCode >= 97 && firstCharCode <= 122)) {
			langType = 1; // English
		} else {
			langType = 2; // Chinese
		}

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setComponent(new ComponentName("com.evmelin.dreye",
		"com.evmelin.dreye.DictEntryView"));

		// A UI language of "CHT" selects the traditional-character dictionaries; any other value
		// keeps the simplified ones.
		if(getResources().getString(R.string.language).equals("CHS")){
			langSys = 1;
		}else if(getResources().getString(R.string.language).equals("CHT")){
			langSys = 2;
		}

		intent.putExtra("DreyeSearchKey", key);
		// The ids sent equal the DICTID_* constants; for example, an English key with "CHT" sends
		// "16384", i.e. DICTID_ECBIG.
		if (langType == 1) {
			if (langSys == 1) {
				intent.putExtra("DreyeId", "0");
			} else {
				intent.putExtra("DreyeId", "16384");
			}
		} else {
			if (langSys == 1) {
				intent.putExtra("DreyeId", "1");
			} else {
				intent.putExtra("DreyeId", "16385");
			}
		}

		try {
			this.startActivity(intent);
		} catch (Exception e) {
			ToastAdapter.getToast(this, getResources().getString(R.string.no_dict), Toast.LENGTH_SHORT).show();
			return;
		}

		this.hideDialog();
		System.gc();
	}

	public boolean isSelectWordsDialogShowing() {
		return isSubDialogShowing();
	}

	public boolean isSubDialogShowing() {
		return mDialogContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Ignored while a dialog is showing. Otherwise it replaces the container's content and slides
	 * it up from 75% of its height.
	 */
	private void showDialog(View view) {
		if (mDialogContainer.getVisibility() != View.VISIBLE) {
			mDialogContainer.removeAllViews();
			mDialogContainer.addView(view);
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			TranslateAnimation moveTo = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.75f, Animation.RELATIVE_TO_SELF, 0.0f);
			moveTo.setDuration(320);
			moveTo.setAnimationListener(mProtectListener);
			mDialogContainer.startAnimation(moveTo);
			mDialogContainer.setVisibility(View.VISIBLE);
		}
	}

	private void hideDialog() {
		if (mDialogContainer.getVisibility() != View.GONE) {
			// Closing any dialog stops speech and, if the settings dialog was unconfirmed,
			// restores its snapshot.
			stopTTSVoice();
			if(isSetting){
				setSettingToOld();
			}

			isSetting = false;
			View view = mDialogContainer.getChildAt(0);
			float fullH = mDialogContainer.getHeight();
			float viewH = view.getHeight();
			float fromYValue = .75f;
			if (fullH > 0 && viewH > 0 && fullH > viewH) {
				// Slides far enough for the centred child to leave through the top. For a 480 px
				// container and a 200 px child, (200 + 140) / 480 ≈ 0.708, a 340 px move, which is
				// the child's bottom edge.
				fromYValue = (viewH + (fullH - viewH) / 2) / fullH;
			}
			TranslateAnimation moveTo = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -fromYValue);
			moveTo.setDuration(300);
			moveTo.setAnimationListener(mProtectListener);
			mDialogContainer.startAnimation(moveTo);
			mDialogContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by menu and dialog animations: it shows the protect layer for the duration of each
	 * slide and hides it when the slide ends.
	 */
	private Animation.AnimationListener mProtectListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			mProtectLayer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			mProtectLayer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mProtectLayer.setVisibility(View.GONE);
		}
	};

	public void resetReadIndex(){
		resumeIndex = 0;
	}

	public void recycleBitmaps() {
		mPageView.destroyObjects();
	}
	
	/**
	 * While in select mode, the select-word item is relabelled as resume reading.
	 */
	public void changeSelectItemText() {
		if(mPageView != null && mOtherItemBar != null){
			if (mPageView.isSelectMode()) {
				mOtherItemBar.setItemText(R.string.select_word, R.string.resume_read);
			} else {
				mOtherItemBar.setItemText(R.string.select_word, R.string.select_word);
			}
		}
	}

	@Override
	public void selectCustomMenuItem(int itemId) {
		switch (itemId) {
		case R.string.ttsvoice:
			ttsControl();
			break;
		case R.string.bookmark:
			showBookMarkDialog();
			break;
		case R.string.select_word:
			if (mPageView.isSelectMode()) {
				mPageView.setSelectMode(false);
			} else {
				mPageView.setSelectMode(true);
			}
			mPageView.draw();
			break;
		case R.string.jump_to:
			showJumpDialog(R.string.jump_to);
			break;
		case R.string.setting:
			showConfigDialog();
			break;
		case R.string.exit_reader:
			exitReader();
			break;
		default:
			hideOtherItems();
			break;
		}
		// The menu closes after every item, including those that open a dialog.
		hideOtherItems();
	}

	@Override
	public boolean isReadingBook() {
		return true;
	}

	public void deleteBookMark(String name,LinearLayout layout) {
		ListView bookMarkList = (ListView)layout.findViewById(R.id.BookmarkListView);
		// Remembers the first visible row, then rebuilds the list and scrolls back to it if that
		// row still exists. With five rows left, a saved position of 5 is skipped.
		int topPos = bookMarkList.getPositionForView(bookMarkList.getChildAt(0));

		CRDBHelper helper = new CRDBHelper(this);
		helper.deleteBookMark(name,mPageView.getFilePath());
		helper.close();

		refreshBookmarkList(layout);

		if (topPos < bookMarkList.getAdapter().getCount()) {
			bookMarkList.setSelection(topPos);
		}
	}

	private void refreshBookmarkList(LinearLayout layout) {
		ListView bookMarkList = (ListView)layout.findViewById(R.id.BookmarkListView);
		BookMarkInBookAdapter bookMarkInBookAdapter = (BookMarkInBookAdapter) bookMarkList.getAdapter();
		// The old adapter's database is closed before a new adapter reloads this file's bookmarks.
		bookMarkInBookAdapter.closeDatabase();
		bookMarkInBookAdapter = new BookMarkInBookAdapter(this,mPageView.getFilePath(), layout);
		bookMarkList.setAdapter(bookMarkInBookAdapter);
		System.gc();
	}

	public void showErrorDialog(int strId){
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.error) 
		.setMessage(strId)
		.setPositiveButton(R.string.exit_reader, new  
				DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int whichButton) {
				exitReader();
			}  
		}).show();

		// Closing the alert in any way, by its button or by dismissal, leads to exitReader.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				exitReader();
			}
		});
	}
}
