/*
 * Main menu activity of the e-book reader: a fixed list of functions on the left and, on the
 * right, a ViewFlipper that shows one sub page at a time, with a pop-up bar for the extra items. A
 * list click or bar pick goes through runSwitchPage, which updates the row highlight and posts
 * switchPage. switchPage trims the flipper, appends the new SubPageBase and plays a scale
 * animation that grows out of the selected row. The mCanSwitchPage flag is shared by the click
 * handlers and the animation listener so that no switch starts while one is still playing. The
 * class also opens the BookPage reader and the OnlineReader activities, and keeps two bounded path
 * stacks that sub pages use for back and forward moves.
 */
package com.evmelin.ebookReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evmelin.dreye.CheckMachineCode;
import com.evmelin.ebookReader.online.OnlineReader;
import com.evmelin.ebookReader.ui.AboutPage;
import com.evmelin.ebookReader.ui.BookmarkPage;
import com.evmelin.ebookReader.ui.CustomMenu;
import com.evmelin.ebookReader.ui.DreCommonDialog;
import com.evmelin.ebookReader.ui.HistoryPage;
import com.evmelin.ebookReader.ui.HomePage;
import com.evmelin.ebookReader.ui.LocalPage;
import com.evmelin.ebookReader.ui.OnlinePage;
import com.evmelin.ebookReader.ui.SettingPage;
import com.evmelin.ebookReader.ui.SubPageBase;
import com.evmelin.ebookReader.ui.UpdatePage;
import com.evmelin.ebookReader.util.BytesEncodingDetect;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.util.ToastAdapter;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;

import java.io.File;
import java.util.ArrayList;

/**
 * 程式 主选单
 * 首页、本机电子书、历史、网络电子书、书签管理、设置、应用程式更新、关於 <br>
 * The main menu is displayed in this activity. Menu items divide into two
 * classes. One is the function list, the other is the short items shown in
 * a pop-up bar.<br>
 * Each page item corresponds to a subPage. The subPage derives from <br>
 * {@link com.evmelin.ebookReader.ui.SubPageBase}.
 * 
 * @see Constant
 * @see CustomActivity
 * @see OnlinePage
 * @see OnlineReader
 * @see BookmarkPage
 * @see DreCommonDialog
 * @see ParamterShared
 * @see ToastAdapter
 */
public class BookRoom extends CustomActivity {
	// ----------------------local data----------------------//
	private DreCommonDialog dlg; // 使用共同dialog取代原来的dialog
	/**
	 * Both lists act as stacks whose top is the last element. The add methods cap each at 100
	 * entries by dropping the oldest one at index 0.
	 */
	private ArrayList<String> mPreviousPathsRecord, mNextPathsRecord;
	
	/**
	 * After any switch it holds at most two pages, the closed previous page and the new one. The
	 * last child is always the page on display, which is why the context menu, skin and refresh
	 * code read getChildCount() - 1.
	 */
	private ViewFlipper mPageFlipper = null; // pager
	private FunctionAdapter mFunctionAdapter = null; // 具有选择标志功能的功能表
	private ListView mFunctionList = null; // 功能 Item列表
	private CustomMenu mOtherItemBar;
	private LinearLayout mOtherItemContainer;
	private LinearLayout mLoadingTip; // 提示正在载入
	private View mProtectLayer;
	/**
	 * A string resource id such as R.string.homepage, not a list position. switchPage compares
	 * against it to skip a switch to the page already shown.
	 */
	private int mCurrentPageId; // 目前页面的功能 id
	public Button bt_Back = null;
	/**
	 * switchPage sets this to false and mSwitchListener sets it back to true when the scale-in
	 * animation ends. The item click handler and selectCustomMenuItem return early while it is
	 * false.
	 */
	private boolean mCanSwitchPage = true; // 防止在下一页的动画没有完成之前
											// 就点击下一个页面 就会触发错误

	// ----------------------system method----------------------//
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 判断机器码是否有权限
		if (!CheckMachineCode.isHasRight(this)) {
			// super.finish() bypasses the overridden finish(), so the activity closes with no
			// confirmation dialog and none of the views below are created.
			super.finish();
		} else {
			setContentView(R.layout.main);
			// 初始化 两个Path Record Stack
			mPreviousPathsRecord = new ArrayList<String>();
			mNextPathsRecord = new ArrayList<String>();
			// 利用传递过来的资料设定 功能列表以及其关联显示的功能
			mFunctionAdapter = new FunctionAdapter(this,
					Constant.FUNCTION_ICONS, Constant.FUNCTION_NAMES);
			mFunctionList = (ListView) findViewById(R.id.function_list);
			mFunctionList.setAdapter(mFunctionAdapter);
			// Rows are not focusable and only one can be chosen. The selection mark is drawn by
			// FunctionAdapter through setSelectId, not by the list focus.
			mFunctionList.setItemsCanFocus(false);
			mFunctionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mFunctionList.setOnItemClickListener(functionListOnItemClickListener);
			
			mFunctionList.setFocusable(false);
			initMarkMargin();
			// Swallowing ACTION_MOVE stops the list from scrolling. The first row then stays child
			// 0, so getChildAt(index) with an index into FUNCTION_NAMES returns the matching row
			// in setMarkMargin and getScaleAnimation.
			mFunctionList.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return true;
					}
					return false;
				}
			});
			// 取得flipper來执行页面切换
			mPageFlipper = (ViewFlipper) findViewById(R.id.flipper);
			// 设置初始页面为首页
			mCurrentPageId = mFunctionAdapter.getSelectId();
			// The back button leads to finish(), which asks for confirmation.
			bt_Back = (Button) findViewById(R.id.back_button);
			bt_Back.setOnClickListener(bt_ClickListener);
			// 增加显示的页面
			addView(mCurrentPageId);
			// 取得控件
			FrameLayout pageContainer = (FrameLayout) findViewById(R.id.sub_pages_container);
			// The frame layer is added on top of the sub page container so that touches on the
			// page area can close the pop-up bar.
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 加入框架层
			LinearLayout mFrameLayer = (LinearLayout) inflater.inflate(
					R.layout.custom_menu_container, null);
			pageContainer.addView(mFrameLayer);
			//  OnTouchListener
			mFrameLayer.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
						// 当框架层被接触 隐藏 Other Items Container
						hideOtherItems();
					}
					// Returning false leaves the touch unconsumed, so it still reaches the views
					// below the frame layer.
					return false;
				}
			});
			// 加载的 Books其他功能Menu
			mOtherItemBar = new CustomMenu(this, Constant.OTHER_ITEM_ICONS,
					Constant.OTHER_ITEM_NAMES);
			// The bar stays hidden until the menu key or the "other" row opens it.
			mOtherItemContainer = (LinearLayout) findViewById(R.id.other_item_container);
			mOtherItemContainer.addView(mOtherItemBar);
			mOtherItemContainer.setVisibility(View.GONE);
			// 载入提示图层
			mLoadingTip = (LinearLayout) inflater.inflate(
					R.layout.book_loading, null);
			// The tip covers the whole page container. showReader shows it, and onActivityResult
			// hides it when the reader returns.
			pageContainer.addView(mLoadingTip);
			mLoadingTip.setVisibility(View.GONE);
			mLoadingTip.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			// 保护图层
			mProtectLayer = new View(this);
			// The layer is clickable, so while it is visible it absorbs touches during the pop-up
			// bar animation. mProtectListener hides it again when the animation ends.
			mProtectLayer.setClickable(true);
			mProtectLayer.setVisibility(View.GONE);
			pageContainer.addView(mProtectLayer);
			// The layer is sized to the reader window dimensions taken from BookPage.
			mProtectLayer.setLayoutParams(new FrameLayout.LayoutParams(
					BookPage.WINDOW_WIDTH, BookPage.WINDOW_HEIGHT));
			// CloseButton 回车页面
			ImageButton mCloseButton = (ImageButton) findViewById(R.id.CloseButton);
			mCloseButton.setFocusable(false);
			mCloseButton.setFocusableInTouchMode(false);
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// This goes through the overridden finish(), so closing also asks for
					// confirmation.
					BookRoom.this.finish();
				}
			});
			// Called last because setSkin(int) touches mLoadingTip, mOtherItemBar,
			// mFunctionAdapter and the flipper, and all of them exist only at this point.
			setSkin();
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Back closes the pop-up bar if it is shown, and otherwise asks to exit. Menu toggles the bar.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 按下物理返回键 事件处理
			if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
				// 当Other Item 显示时 隐藏它
				hideOtherItems();
			} else {
				finish();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// 切换其他功能列的显示
			if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
				hideOtherItems();
			} else {
				showOtherItems();
			}
			break;
		}
		// The method returns false for every key, including the ones it handled, so the event is
		// never reported as consumed.
		return false;
	}

	protected void onDestroy() {
		// The view fields are set to null after the super call. Any handler that runs later would
		// find them null.
		super.onDestroy();
		// 把 指针清空 系统在回收
		mPageFlipper = null;
		mFunctionAdapter = null;
		mFunctionList = null;
	}

	/**
	 * Carries a page id into a Runnable so that switchPage can run on a later pass of the message
	 * queue.
	 */
	private class SwitchRunnable implements Runnable {
		int id = 0;

		SwitchRunnable(int id) {
			this.id = id;
		}

		public void run() {
			switchPage(id);
		}
	}

	/**
	 * The switch is posted to a Handler on the calling thread, so the highlight below updates
	 * first and the page changes after the current event returns. The runnable keeps the original
	 * id. Only the highlight is remapped, so a bar item marks the "other" row but still opens its
	 * own page.
	 */
	public void runSwitchPage(int id) {
		// 其他功能项目在功能列表中以「其他」标示
		new Handler().post(new SwitchRunnable(id));
		if (isOtherItem(id)) {
			id = R.string.other;
		}
		// 记住目前选取项目 并反应在UI上
		mFunctionAdapter.setSelectId(id);
		mFunctionAdapter.notifyDataSetChanged();
		// 改变标记位置
		setMarkMargin(id);
	}

	/**
	 * The spacer above the arrow gets a height equal to the row's top in window terms. For
	 * example, a container top of 60, a list top of 10 and a row top of 162 give 232, so the arrow
	 * lines up with the selected row.
	 */
	private void setMarkMargin(int id) {
		View mMarkMargin = findViewById(R.id.MarginMark);
		if (mMarkMargin != null) {
			View markArrow = findViewById(R.id.MarkArrow);
			if (markArrow != null) {
				int index = indexOfArray(id, Constant.FUNCTION_NAMES);
				// Ids not in FUNCTION_NAMES fall back to the last row. This is the "other" row
				// used for items from the pop-up bar.
				if (index < 0) {
					index = mFunctionAdapter.getCount() - 1;
				}
				View child = mFunctionList.getChildAt(index);
				View container = findViewById(R.id.list_container);
				mMarkMargin.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, container
								.getTop()
								+ mFunctionList.getTop()
								+ child.getTop()));
				// The arrow is 25 px wide and as tall as the measured row.
				markArrow.setLayoutParams(new LinearLayout.LayoutParams(25,
						child.getHeight()));
			}
		}
	}

	/**
	 * This runs in onCreate before the rows are laid out, so it uses the constant ITEM_HEIGHT
	 * instead of measured child positions.
	 */
	private void initMarkMargin() {
		View mMarkMargin = findViewById(R.id.MarginMark);
		if (mMarkMargin != null) {
			View markArrow = findViewById(R.id.MarkArrow);
			if (markArrow != null) {
				// This evaluates as WINDOW_HEIGHT - ITEM_HEIGHT * n - n + 1, not
				// WINDOW_HEIGHT - (ITEM_HEIGHT * n + n + 1). For example, with 7 names of height 81
				// this is WINDOW_HEIGHT - 567 - 7 + 1 = WINDOW_HEIGHT - 573.
				mMarkMargin
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								BookPage.WINDOW_HEIGHT
										- Constant.FUNCTION_NAMES.length
										* FunctionAdapter.ITEM_HEIGHT
										- Constant.FUNCTION_NAMES.length + 1));
				// Sized with the constant row height, because no measured row height is available
				// yet.
				markArrow
						.setLayoutParams(new LinearLayout.LayoutParams(25,
								FunctionAdapter.ITEM_HEIGHT));
			}
		}
	}

	// Other Items Functions
	private void showOtherItems() {
		// The check stops repeated calls, such as two quick menu key presses, from restarting the
		// slide.
		if (mOtherItemContainer.getVisibility() != View.VISIBLE) {
			// 当 容器不是显示状态开启显示
			mProtectLayer.setVisibility(View.VISIBLE);
			// The container slides from one of its own heights below its place up to its resting
			// position, over 240 ms.
			TranslateAnimation moveTo = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			moveTo.setDuration(240);
			moveTo.setAnimationListener(mProtectListener);
			mOtherItemContainer.startAnimation(moveTo);
			mOtherItemContainer.setVisibility(View.VISIBLE);
		}
	}

	private void hideOtherItems() { // 视图 状态隐藏
		// The mirror of showOtherItems. It slides down by one own height and shares
		// mProtectListener, so touches are blocked while it moves.
		if (mOtherItemContainer.getVisibility() != View.GONE) {
			mProtectLayer.setVisibility(View.VISIBLE);
			// 启动物项 移动动画其他工具栏隐藏效果
			TranslateAnimation moveTo = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			moveTo.setDuration(240);
			moveTo.setAnimationListener(mProtectListener);
			mOtherItemContainer.startAnimation(moveTo);
			mOtherItemContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by the show and hide slides. The protect layer shown before each slide is removed
	 * only when that slide ends.
	 */
	private Animation.AnimationListener mProtectListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			mProtectLayer.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
			mProtectLayer.setVisibility(View.VISIBLE);
		}

		public void onAnimationStart(Animation animation) {

		}
	};
	/**
	 * pageId is a string resource id, not a position. Negative ids are rejected, and the current id
	 * is a no-op. Otherwise mCanSwitchPage stays false until mSwitchListener sees the scale-in
	 * animation end.
	 */
	private void switchPage(int pageId) {
		// Example: the flipper holds [A, B] and shows B. The loop recycles and removes A, then
		// steps back so B is current. B is closed, C is appended as [B, C], and showNext displays
		// C.
		if (pageId < 0) {
			Log.e("mPageFlipper", "Out of bounds!");
			return;
		}
		if (pageId != mCurrentPageId) {
			// 不同页面才需要切换 否则返回
			mCanSwitchPage = false; // 正在切换页面
			// 同步其他项目
			if (!isOtherItem(pageId)) {
				// When the target is a main function, the highlight in the pop-up bar is cleared.
				// A bar item keeps the mark that selectCustomMenuItem just set.
				mOtherItemBar.clearCurrent();
			}
			hideOtherItems();
			// 当打过多页面将过多的页面删除
			while (mPageFlipper.getChildCount() > 1) {
				((SubPageBase) mPageFlipper.getChildAt(0)).recycle();
				mPageFlipper.removeViewAt(0);
				// Without showPrevious the flipper's displayed pageId would still point one past
				// the remaining child after removeViewAt(0). Stepping back keeps it on child 0, so
				// the showNext below moves onto the page that addView appends.
				mPageFlipper.showPrevious(); // 须补上showPrevious()
												// 否则mCurrentView指向不对
												// 才可以继续使用刚才删掉的index进行addView
			}
			// 改为非活动状态 仍可切换但仍存储
			((SubPageBase) mPageFlipper.getChildAt(0)).close();
			// 设置进出动画并旧加 入页面
			ScaleAnimation scaleIn = getScaleAnimation(true, pageId);
			// The old page fades out over 500 ms while the new one scales in after a 300 ms delay.
			AlphaAnimation fadeOut = getAlphaAnimation(false, 500);
			mPageFlipper.setInAnimation(scaleIn);
			mPageFlipper.setOutAnimation(fadeOut);
			// addView appends the new page as the last child, which is the one showNext moves to.
			addView(pageId);
			System.gc();
			mPageFlipper.showNext();
			// 更新目前页面
			mCurrentPageId = pageId;
		} else {
			Log.e("mPageFlipper", "don't need switch!");
		}
	}

	/**
	 * Maps a string resource id to a newly built sub page. Any id not listed, R.string.other among
	 * them, builds a HomePage.
	 */
	private void addView(int page) {
		switch (page) {
		case R.string.homepage:
			mPageFlipper.addView(new HomePage(this));
			break;
		case R.string.local_book:
			mPageFlipper.addView(new LocalPage(this));
			break;
		case R.string.history:
			mPageFlipper.addView(new HistoryPage(this));
			break;
		case R.string.online_book:
			mPageFlipper.addView(new OnlinePage(this));
			break;
		case R.string.bookmark:
			mPageFlipper.addView(new BookmarkPage(this));
			break;
		case R.string.setting:
			mPageFlipper.addView(new SettingPage(this));
			break;
		case R.string.update: // 更新写这里
			mPageFlipper.addView(new UpdatePage(this));
			break;
		case R.string.about:
			mPageFlipper.addView(new AboutPage(this));
			break;
		default: // 预设页面
			mPageFlipper.addView(new HomePage(this));
			break;
		}
	}

	/**
	 * Builds a fade from 0 to 1 or from 1 to 0 alpha over the given number of milliseconds.
	 */
	private AlphaAnimation getAlphaAnimation(boolean fadeIn, int duration) {
		AlphaAnimation aa;
		if (fadeIn) {
			aa = new AlphaAnimation(0.0f, 1.0f);
		} else {
			aa = new AlphaAnimation(1.0f, 0.0f);
		}
		aa.setDuration(duration);
		return aa;
	}

	/**
	 * The pivot is the left edge (x 0) and the vertical centre of the target's row, so the page
	 * grows out of that row. For example, a container top of 60, a list top of 10 and a row
	 * spanning 162 to 243 give 60 + 10 + 405 / 2 = 272, since the integer division truncates.
	 */
	private ScaleAnimation getScaleAnimation(boolean show, int index) {
		index = indexOfArray(isOtherItem(index) ? R.string.other : index,
				Constant.FUNCTION_NAMES);
		if (index < 0) {
			index = mFunctionAdapter.getCount() - 1;
		}
		View child = mFunctionList.getChildAt(index);
		View container = findViewById(R.id.list_container);
		float pivotY = container.getTop() + mFunctionList.getTop()
				+ (child.getTop() + child.getBottom()) / 2;
		ScaleAnimation sa;
		if (show) {
			sa = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 0.0f, pivotY);
			sa.setDuration(600);
			sa.setStartOffset(300);
		} else {
			sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
					1.0f, pivotY);
			sa.setDuration(500);
		}
		// Only this scale animation carries mSwitchListener, so it alone decides when
		// mCanSwitchPage turns true again. The fade-out has no listener.
		sa.setAnimationListener(mSwitchListener);

		return sa;
	}

	/**
	 * Start and repeat keep switching blocked, and only the end of the animation releases it.
	 */
	private Animation.AnimationListener mSwitchListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			mCanSwitchPage = true;
		}

		public void onAnimationRepeat(Animation animation) {
			mCanSwitchPage = false;
		}

		public void onAnimationStart(Animation animation) {
			mCanSwitchPage = false;
		}
	};
	/**
	 * 执行关闭事件
	 */
	private void exitActivity() {
		// super.finish() closes the activity without the confirmation dialog. Every page is then
		// closed and recycled in that order, always taking child 0 until the flipper is empty.
		super.finish();
		// 清空Paga内容与动画设置
		while (mPageFlipper.getChildCount() > 0) {
			((SubPageBase) mPageFlipper.getChildAt(0)).close();
			((SubPageBase) mPageFlipper.getChildAt(0)).recycle();
			mPageFlipper.removeViewAt(0);
		}
	}

	/**
	 * 使用共同dialog 点击事件监听器
	 */
	private View.OnClickListener BnListener = new View.OnClickListener() {
		// Views with id 0 dismiss the dialog and exit, views with id 1 only dismiss, and any other
		// id is ignored.
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case 0:
				dlg.dismiss();
				exitActivity();
				break;
			case 1:
				dlg.dismiss();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Back点击事件监听器
	 */
	private View.OnClickListener bt_ClickListener = new View.OnClickListener() {

		// Only the back button id is handled. It leads to the confirming finish().
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Every finish() call on this activity opens an exit confirmation. Only OK calls exitActivity,
	 * which then really finishes. Cancel leaves everything as it was.
	 */
	public void finish() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.exit)
				.setMessage(R.string.confirm_exit)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								exitActivity();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 忽略点击
							}
						}).show();
	}

	/** 显示对话框 */
	public void showDialog() {
		// Builds a custom 430 by 230 exit dialog whose two buttons are wired through BnListener.
		String[] buttons = { getString(R.string.sure),
				getString(R.string.cancel) };
		dlg = new DreCommonDialog(this);
		dlg.setDialogSize(430, 230);
		dlg.setDialogShowString(getString(R.string.exit),
				getString(R.string.confirm_exit));
		dlg.setButtonBar(buttons, 2, BnListener);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves every key to the dialog's default handling.
				return false;
			}
		});
		dlg.show();
	}

	private static boolean isOtherItem(int rid) {
		// True when the id is one of the pop-up bar items.
		return indexOfArray(rid, Constant.OTHER_ITEM_NAMES) >= 0;
	}

	/**
	 * A linear scan that returns the first index holding toFind, or -1 when it is absent.
	 */
	private static int indexOfArray(final int toFind, final int[] list) {
		int index = -1;
		for (int i = 0; i < list.length; i++) {
			if (toFind == list[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Item点击事件监听器
	 */
	private AdapterView.OnItemClickListener functionListOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Clicks are dropped while a page switch animation is running.
			if (!mCanSwitchPage) {
				Log.e("Can't Switch Page", "Animation is Playing!");
				return;
			}
			if (arg1 != null) {
				// The row view's id is used as the function's string resource id. The "other" row
				// toggles the bar, and the online book row opens the OnlineReader activity instead
				// of a sub page.
				int id = arg1.getId();
				if (id == R.string.other) {
					if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
						hideOtherItems();
					} else { // 点击此处显示其他功能
						showOtherItems();
					}
				} else if (id == R.string.online_book) {
					// 将网论书功能转移 到网论阅读器
					startOnlineReader(BookRoom.this
							.getString(R.string.ebookwebhome));
				} else {
					runSwitchPage(id);
				}
			}
		}
	};

	/**
	 * 判断是否合法路径
	 * 
	 * @param path
	 * @return
	 */
	private boolean isNormalBook(String path) {
		// The path must exist and have an encoding that StaticMethod.guessEncode can detect. A
		// null guess or the OTHER encoding name is rejected. Each failure shows its own toast and
		// returns false.
		boolean result = true;
		File aFile = new File(path);
		// 判断文件是否存在
		if (!aFile.exists()) {
			ToastAdapter.getToast(this,
					getResources().getString(R.string.filenotexists),
					Toast.LENGTH_SHORT).show();
			result = false;
		} else {
			String strEncode = StaticMethod.guessEncode(path);
			// 判断文件是否有效
			if (strEncode == null) {
				ToastAdapter.getToast(this,
						getResources().getString(R.string.nodatainfile),
						Toast.LENGTH_SHORT).show();
				result = false;
			} else if (strEncode.equals(BytesEncodingDetect.nicename[BytesEncodingDetect.OTHER])) {
				ToastAdapter.getToast(this,
						getResources().getString(R.string.fileexception),
						Toast.LENGTH_SHORT).show();
				result = false;
			}
		}
		return result;
	}

	/**
	 * 读取指定位置书
	 * 
	 * @param fileName
	 *            电子书路径
	 * @param iViewPoint
	 *            阅读位置
	 */
	public void readBook(String fileName, int iViewPoint) {
		// An empty path only shows a toast asking the user to select a book.
		if (!"".equals(fileName)) {// 有最後開啟书
			if (isNormalBook(fileName)) {
				CRDBHelper dbHelp = new CRDBHelper(this);
				dbHelp.refreshBookTime(fileName);
				// A negative view point leaves the stored reading position as it is. The
				// one-argument overload passes -1.
				if (iViewPoint >= 0) {
					dbHelp.updateBookLastViewPoint(fileName, iViewPoint);
				}
				dbHelp.close();
				ParamterShared mParamterShared = new ParamterShared(
						getApplicationContext());
				// The last path is saved before the reader starts.
				mParamterShared.saveLastPath(fileName);
				showReader();
			}
		} else {
			ToastAdapter.getToast(this,
					getResources().getString(R.string.selectabook),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void readBook(String fileName) {
		// Opens the book without changing its stored reading position.
		readBook(fileName, -1);
	}

	public void readBook() {
		// Reopens the path returned by getLastBook.
		readBook(getLastBook());
	}

	/** 显示书籍视图 */
	private void showReader() {
		// The loading tip stays visible until onActivityResult runs. Request code 0 marks the
		// reader.
		mLoadingTip.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, BookPage.class);
		startActivityForResult(intent, 0);
	}

	public boolean isReadingBook() {
		// Always returns false.
		return false;
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Menu selection is handed to the page on display, the last flipper child. The activity's
		// own handling is used only while the flipper is empty.
		if (mPageFlipper != null && mPageFlipper.getChildCount() > 0) {
			return ((SubPageBase) mPageFlipper.getChildAt(mPageFlipper
					.getChildCount() - 1)).doContextItemSelected(item);
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Menu creation is handed to the page on display, like onContextItemSelected, so both go to
	 * the same page.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (mPageFlipper != null && mPageFlipper.getChildCount() > 0) {
			((SubPageBase) mPageFlipper.getChildAt(mPageFlipper.getChildCount() - 1))
					.doCreateContextMenu(menu, v, menuInfo);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	// 功能表列的选取
	public void selectCustomMenuItem(int itemId) {
		// The back item only closes the bar. Any other item is marked in the bar and opened
		// through runSwitchPage, which highlights the "other" row.
		if (!mCanSwitchPage) {
			Log.e("Can't Switch Page", "Animation is Playing!");
			return;
		}
		switch (itemId) {
		case R.string.back:
			hideOtherItems();
			break;
		default:
			mOtherItemBar.clearCurrent();
			mOtherItemBar.markCurrentItem(itemId);
			runSwitchPage(itemId);
			break;
		}
	}

	/** 开启线上阅读器 */
	public void startOnlineReader() {
		// Opens the online reader at the R.string.webhome address.
		startOnlineReader(getString(R.string.webhome));
	}

	/** 开启指定URL */
	public void startOnlineReader(String url) {
		Intent intent = new Intent(this, OnlineReader.class);
		intent.putExtra(OnlineReader.EXTRA_FLAG_URL, url);
		// Request code 1 marks the online reader, but onActivityResult handles both request codes
		// the same way.
		startActivityForResult(intent, 1);
	}

	public void setSkin() {
		ParamterShared mParamterShared = new ParamterShared(this);
		// A stored index past the end of skin_names is reset to 0. For example, with 3 skins a
		// stored 5 becomes 0.
		int i = mParamterShared.getSkinIndex();
		// 验证 防止用户自行定义错误导致程式崩溃
		if (i >= getResources().getStringArray(R.array.skin_names).length) {
			i = 0;
		}
		setSkin(i);
	}

	public void setSkin(int s) {
		super.setSkin(s);
		// Each skin array is bounds-checked on its own, so a shorter array leaves that part of the
		// UI unchanged.
		if (s < Constant.SKIN_EBOOK_LOGO.length) {
			ImageView mEbookLogo = (ImageView) findViewById(R.id.LogoView);
			mEbookLogo.setImageResource(Constant.SKIN_EBOOK_LOGO[s]);
		}
		if (s < Constant.SKIN_BG_LEFT.length) {
			View mLeftBg = findViewById(R.id.list_container);
			mLeftBg.setBackgroundResource(Constant.SKIN_BG_LEFT[s]);
		}
		if (s < Constant.SKIN_BG_RIGHT.length) {
			View mRightBg = findViewById(R.id.sub_pages_container);
			mRightBg.setBackgroundResource(Constant.SKIN_BG_RIGHT[s]);
		}
		if (s < Constant.SKIN_ARROW.length) {
			View mArrow = findViewById(R.id.MarkArrow);
			mArrow.setBackgroundResource(Constant.SKIN_ARROW[s]);
		}
		if (s < Constant.SKIN_SELECTOR.length
				&& s < Constant.SKIN_OTHER_ITEM_BG.length) {
			mFunctionAdapter.setSelector(Constant.SKIN_SELECTOR[s],
					Constant.SKIN_OTHER_ITEM_BG[s]);
			mFunctionAdapter.notifyDataSetChanged();
		}
		// 目前已打开页面也要反应变更
		if (mPageFlipper.getChildCount() > 0) {
			((SubPageBase) mPageFlipper.getChildAt(mPageFlipper.getChildCount() - 1))
					.setSkin();
		}
		// 执行页也要重换
		if (s < Constant.SKIN_TIP_FRAME.length) {
			View mTipFrame = mLoadingTip.findViewById(R.id.LoadingFrame);
			mTipFrame.setBackgroundResource(Constant.SKIN_TIP_FRAME[s]);
			// Padding is reset after the background change, so the frame's previous padding is not
			// kept.
			mTipFrame.setPadding(0, 0, 0, 0);
		}
		// 更换单击功能样式
		if (mOtherItemBar != null) {
			// mOtherItemBar can still be null here, so this step is guarded.
			mOtherItemBar.setSkin();
		}
	}

	/**
	 * Runs for both request codes. The loading tip and the bar are hidden without animation, then
	 * the saved skin is applied again and the page on display is refreshed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mLoadingTip != null) {
			mLoadingTip.setVisibility(View.GONE);
		}
		if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
			mOtherItemContainer.setVisibility(View.GONE);
		}
		if (mPageFlipper.getChildCount() > 0) {
			setSkin();
			final SubPageBase page = (SubPageBase) mPageFlipper.getChildAt(mPageFlipper
					.getChildCount() - 1);
			page.refreshPage();
		}
		if (data != null) {
			data.getExtras();
			System.gc();

		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// While the pop-up bar is shown, Enter and D-pad keys only close it and are consumed.
		// Otherwise they go through normal dispatch.
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mOtherItemContainer.getVisibility() == View.VISIBLE) {
				hideOtherItems();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// 返回Page的路径记录
	public void clearPreviousPathsRecord() {
		// Empties the back stack of recorded paths.
		mPreviousPathsRecord.clear();
	}

	public void clearNextPathsRecord() {
		mNextPathsRecord.clear();
	}

	public void addPreviousPathToRecord(String path) {
		mPreviousPathsRecord.add(path);
		// When the 101st path is added, the oldest one at index 0 is dropped, so the stack holds
		// at most 100.
		if (mPreviousPathsRecord.size() > 100) {
			mPreviousPathsRecord.remove(0);
		}
	}

	public void addNextPathToRecord(String path) {
		mNextPathsRecord.add(path);
		if (mNextPathsRecord.size() > 100) {
			mNextPathsRecord.remove(0);
		}
	}

	public String getPreviousPath() {
		// Peeks at the top of the back stack without removing it, returning "" when the stack is
		// empty.
		return (mPreviousPathsRecord.size() == 0) ? ("") : (mPreviousPathsRecord
				.get(mPreviousPathsRecord.size() - 1));
	}

	public String getNextPath() {
		return (mNextPathsRecord.size() == 0) ? ("") : (mNextPathsRecord
				.get(mNextPathsRecord.size() - 1));
	}

	public String pullPreviousPath() {
		// Pops the top of the back stack. An empty stack returns "" and is left unchanged.
		String path = (mPreviousPathsRecord.size() == 0) ? ("")
				: (mPreviousPathsRecord.get(mPreviousPathsRecord.size() - 1));
		if (mPreviousPathsRecord.size() != 0) {
			mPreviousPathsRecord.remove(mPreviousPathsRecord.size() - 1);
		}
		return path;
	}

	public String pullNextPath() {
		// Pops the top of the forward stack, returning "" when it is empty, just like
		// pullPreviousPath.
		String path = (mNextPathsRecord.size() == 0) ? ("")
				: (mNextPathsRecord.get(mNextPathsRecord.size() - 1));
		if (mNextPathsRecord.size() != 0) {
			mNextPathsRecord.remove(mNextPathsRecord.size() - 1);
		}
		return path;
	}

	public int getPreviousPathsRecordCount() {
		// Returns the size of the back stack, which is at most 100.
		return mPreviousPathsRecord.size();
	}

	public int getNextPathsRecordCount() {
		return mNextPathsRecord.size();
	}

}
