/*
 * Runs an in-app web browser for finding books and downloads linked .txt files into a fixed folder
 * on external storage. Toolbar buttons and a WebViewClient drive the page view. A .txt link goes
 * through preDownloadFile, which checks storage, network and an existing file, then
 * startDownloadFile, which streams the file on a worker thread. The worker reports progress and
 * completion to the UI thread through mAddFileHandler, and the activity fields fileName, remoteUrl
 * and the flags carry state between these steps. After a successful download or an "open" choice,
 * readBook records the path and launches BookPage.
 */
package com.evmelin.ebookReader.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.StaticMethod;
import com.evmelin.ebookReader.util.BytesEncodingDetect;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.util.ToastAdapter;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Only one download is tracked at a time: remoteUrl, fileName and the flags below are shared by
 * the dialog callbacks, the worker thread and the handler.
 */
public class OnlineReader extends Activity
{
	/**
	 * Intent extra key for the start page; a missing or empty value falls back to the default home
	 * page.
	 */
	public static final String EXTRA_FLAG_URL = "URL";
	
	private WebView mWebView;

	private FrameLayout mMainLayout;

	private TextView mTitleView;

	private View mBackButton, mForwardButton, mReloadButton, mHomeButton, mFontButton;

	private ProgressDialog addfileProDialog;
	
	/**
	 * Download folder; every path check and file written here is this prefix joined with fileName,
	 * so it must end with a separator.
	 */
	private String localPath = "/sdcard/dreye/eBook/download/";

	/**
	 * Set from the clicked .txt link before any download step reads it.
	 */
	private String fileName = "";

	private String remoteUrl = "";

	/**
	 * Written by the worker thread and read by the handler after message 1, so it must be set
	 * before that message is sent.
	 */
	boolean downloadFlag = false;

	/**
	 * Set only by the overwrite dialog's "cover" choice; downloadFile then deletes the old file
	 * before appending.
	 */
	boolean overwriteFileFlag = false;

	// The download now running; a cancel clears it. A thread that is no longer this one stops at its
	// next read and reports nothing, so starting another download cannot revive a cancelled one.
	volatile Thread downloadThread = null;
	
	/**
	 * Cycled by the font button but reset by onPageStarted on every page load.
	 */
	private WebSettings.TextSize mTextSize = WebSettings.TextSize.NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_reader);
		// The WebView is inflated separately and then added to the layout's container; init() must
		// run before the views are used, since it looks up the toolbar.
		mWebView = (WebView) getLayoutInflater().inflate(R.layout.custom_webview, null);
		mWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);

		mMainLayout = (FrameLayout) findViewById(R.id.main_layout);
		mTextSize = WebSettings.TextSize.NORMAL;
		init();

		LinearLayout webContainer = (LinearLayout) mMainLayout.findViewById(R.id.WebContainer);
		webContainer.addView(mWebView);
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			fillWebView(extras.getString(EXTRA_FLAG_URL));
		}
		else
		{
			fillWebView();
		}
	}

	private void init()
	{
		mTitleView = (TextView) mMainLayout.findViewById(R.id.WebPageName);
		mBackButton = mMainLayout.findViewById(R.id.BackButton);
		mForwardButton = mMainLayout.findViewById(R.id.ForwardButton);
		mReloadButton = mMainLayout.findViewById(R.id.ReloadButton);
		mHomeButton = mMainLayout.findViewById(R.id.HomeButton);
		mFontButton = mMainLayout.findViewById(R.id.FontButton);

		// Toolbar views are made unfocusable so key focus stays with the page.
		mTitleView.setFocusable(false);
		mTitleView.setFocusableInTouchMode(false);

		mBackButton.setFocusable(false);
		mBackButton.setFocusableInTouchMode(false);

		mForwardButton.setFocusable(false);
		mForwardButton.setFocusableInTouchMode(false);

		mReloadButton.setFocusable(false);
		mReloadButton.setFocusableInTouchMode(false);

		mHomeButton.setFocusable(false);
		mHomeButton.setFocusableInTouchMode(false);

		mFontButton.setFocusable(false);
		mFontButton.setFocusableInTouchMode(false);

		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mWebView.canGoBack())
					mWebView.goBack();
			}
		});

		mForwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mWebView.canGoForward())
					mWebView.goForward();
			}
		});

		mReloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mWebView.reload();
			}
		});

		mHomeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Home loads a different string resource from the default page used when no URL is
				// given.
				fillWebView(getString(R.string.ebookwebhome));
			}
		});

		ImageButton exitButton = (ImageButton) mMainLayout.findViewById(R.id.CloseButton);
		exitButton.setFocusable(false);
		exitButton.setFocusableInTouchMode(false);
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		mFontButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				switchTextSize();
			}
		});

	}

	/**
	 * Cycles NORMAL → LARGER → LARGEST → NORMAL and applies the result at once; any other size
	 * value is left unchanged but still reapplied.
	 */
	private void switchTextSize()
	{
		if(mTextSize == WebSettings.TextSize.NORMAL)
		{
			mTextSize = WebSettings.TextSize.LARGER;
		}
		else if(mTextSize == WebSettings.TextSize.LARGER)
		{
			mTextSize = WebSettings.TextSize.LARGEST;
		}
		else if(mTextSize == WebSettings.TextSize.LARGEST)
		{
			mTextSize = WebSettings.TextSize.NORMAL;
		}
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setTextSize(mTextSize);
	}
	
	private void fillWebView()
	{
		fillWebView(getString(R.string.webhome));
	}

	/**
	 * Applies settings and the client on every call, so the home button and onCreate both get the
	 * same configuration; null or empty input loads the default home page.
	 */
	private void fillWebView(String url)
	{
		if (url == null || url.length() == 0)
		{
			url = getString(R.string.webhome);
		}
		WebSettings webSettings = mWebView.getSettings(); // 提供浏览器设置的支持
		webSettings.setSavePassword(false); // 设置在WebView内部是否保存密码
		webSettings.setSaveFormData(false); // 设置在WebView内部是否保存表单数据
		webSettings.setJavaScriptEnabled(true); // 使支持javascript
		webSettings.setSupportZoom(false); // 设置是否支持变焦
		webSettings.setTextSize(mTextSize);
		// Without this client, link clicks would not reach shouldOverrideUrlLoading, so .txt links
		// would never be caught for download.
		mWebView.setWebViewClient(new LinkWebViewClient());
		mWebView.loadUrl(url); // 加载需要显示的网页
	}

	/**
	 * Called after each page finishes, since history only changes when a load completes.
	 */
	private void setButtonsEnable()
	{
		if (mWebView.canGoBack())
		{
			mBackButton.setEnabled(true);
		}
		else
		{
			mBackButton.setEnabled(false);
		}

		if (mWebView.canGoForward())
		{
			mForwardButton.setEnabled(true);
		}
		else
		{
			mForwardButton.setEnabled(false);
		}
	}

	private void setTitle(String str)
	{
		mTitleView.setText(str);
	}

	/**
	 * A blank title is replaced by a single space so the title view keeps showing text.
	 */
	private void setTitle()
	{
		String str = mWebView.getTitle();

		if (str == null || str.length() == 0)
		{
			str = " ";
		}

		setTitle(str);
	}

	/**
	 * Back walks the page history first; only when there is none does it fall through and close
	 * the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
		{ // 按返回键时的操作
			mWebView.goBack(); // 后退
			return true; // 已处理
		}
		return super.onKeyDown(keyCode, event);
	}

	private class LinkWebViewClient extends WebViewClient
	{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			Log.e("url", url);
			// URLs containing this keyword get the larger text size; all others go back to NORMAL,
			// replacing any size picked with the font button.
			if(url.toLowerCase().contains("qidian"))
			{
				mTextSize = WebSettings.TextSize.LARGER;
			}
			else
			{
				mTextSize = WebSettings.TextSize.NORMAL;
			}
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setTextSize(mTextSize);
			
			setTitle("");
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			// Buttons and title are refreshed only here, once the new page is loaded.
			setButtonsEnable();
			setTitle();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A .txt link is consumed here and never loaded in the view; returning true stops the
			// WebView from navigating.
			if (url.toLowerCase().endsWith(".txt"))
			{
				/* 下载txt文件 */
				remoteUrl = url;
				int lastidx1 = remoteUrl.trim().lastIndexOf("?") + 1;
				int lastidx2 = remoteUrl.trim().lastIndexOf("/") + 1;

				if (lastidx1 >= lastidx2)
					fileName = remoteUrl.substring(remoteUrl.trim().lastIndexOf("?") + 1);
				else
					fileName = remoteUrl.substring(remoteUrl.trim().lastIndexOf("/") + 1);

				// Names that resolve outside localPath, such as one beginning with ../, are
				// refused before any file is touched.
				if (!isInsideDownloadDir(fileName))
				{
					showToast(getString(R.string.downloadfail));
					return true;
				}

				preDownloadFile();
				return true;
			}
			else if (url.toLowerCase().endsWith(".dcf") || url.toLowerCase().endsWith(".mp4") || url.toLowerCase().endsWith(".3gp") || url.toLowerCase().endsWith(".swf") || url.toLowerCase().endsWith(".cff") || url.toLowerCase().endsWith(".apk")
					|| url.toLowerCase().endsWith(".rar"))
			{
				// These media and archive types are blocked with a toast and not loaded.
				ToastAdapter.getToast(getApplicationContext(), getString(R.string.downloadnull), Toast.LENGTH_SHORT).show();
				return true;
			}
			else
			{
				/* 网页跳转 */
				return super.shouldOverrideUrlLoading(view, url);
			}
		}

	}

	// 处理下载进度和下载完成的消息
	private Handler mAddFileHandler = new Handler()
	{

		// Runs on the thread that created the activity, so the worker thread updates the dialog
		// only through these messages.
		public void handleMessage(Message msg)
		{
			/* 异步消息处理 */
			switch (msg.what)
			{

			// arg1 is bytes read so far and arg2 the length from the server; for example 2048 of
			// 10000 shows about 20 percent.
			case 0:
				/* 表示在下载 ，在dialog更新进度 */
				addfileProDialog.setMax(msg.arg2);
				addfileProDialog.setProgress(msg.arg1);
				break;
			// Sent once per download, and only if the download was not cancelled.
			case 1:
				/* 下载完成，关闭dialog,并显示是否完成 */
				addfileProDialog.dismiss();
				if (downloadFlag == false)
				{
					showToast(getString(R.string.downloadfail));
				}
				else
				{
					showIfReadBookDialog();
				}
				break;
			}
		}
	};

	private void preDownloadFile()
	{
		// Clears the flags from the last download so an overwrite choice does not carry over.
		overwriteFileFlag = false;
		downloadFlag = false;
		addfileProDialog = null;

		// Checks run in order: storage mounted, then network, then folder and file; each failure
		// shows its own dialog and ends the attempt.
		if (!isSDcardVailable())
		{
			/* SDcard不可用 */
			showNoSDcardDialog();
		}

		else
		{
			/* SDcard可用 */
			if (!isNetworkVailable())
			{
				showNoNetDialog();
			}
			else
			{
				/* SDcard可用，并且有网络 */
				if (!isDirOrFileExists(localPath))
				{
					makeDownloadDirs(localPath);
				}

				// An existing file waits on the user's choice; only "cover" goes on to download.
				if (isDirOrFileExists(localPath + fileName))
				{
					/* 文件已存在 */
					showIfOverwriteFileDialog();
				}
				else
				{
					startDownloadFile();
				}
			}
		}
	}

	/* 开始下载线程 ,加进度条dialog */
	private void startDownloadFile()
	{
		showProgressDialog();
		// Assigning the new thread here makes it the current download that downloadFile and the
		// cancel listener compare against.
		downloadThread = new Thread()
		{
			public void run()
			{
				super.run();

				if (downloadFile(remoteUrl) == 1)
				{
					// Only a result of 1 counts as success; -1 and -2 from exceptions and 0 from a
					// short read are all failures.
					downloadFlag = true;
				}
				else
				{
					downloadFlag = false;
				}
				/* 下载完成，Handler接口 */
				/* 假如用户在等待过程中取消了下载，则不弹出提示框 */
				if (downloadThread == this)
					mAddFileHandler.sendEmptyMessage(1);
			}

		};
		downloadThread.start();

	}

	/**
	 * Returns 1 when at least the reported length was read, 0 when fewer bytes arrived, -1 for a
	 * bad URL and -2 for any other exception.
	 */
	private int downloadFile(String urlStr)
	{
		int result = 0;
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			/* 此处耗时网络 */
			URL url = new URL(urlStr);
			URLConnection urlcon = url.openConnection();

			// URLConnection gives -1 here when the server sends no length, and then any byte count
			// passes the final check.
			int filelength = urlcon.getContentLength(); // 获得文件长度
			in = urlcon.getInputStream(); // 打开网络输入流
			File file = new File(localPath + fileName);
			// Because the stream below appends, the old file must be removed first or the new
			// bytes would be added to its end.
			if (overwriteFileFlag == true)
			{
				file.delete();
			}
			// Append mode continues any file at this path; with overwriteFileFlag false the path
			// did not exist when the download started.
			out = new FileOutputStream(file, true); // 以追加方式打开文件
			int count = 0;
			byte[] buf = new byte[1024]; // byte 数组用于存放 1k
			while (true)
			{
				int numread = in.read(buf); // 读取网络数据，
				// Stops at end of stream or once a cancel has replaced the current download, which
				// leaves count short of the length.
				if (numread == -1 || downloadThread != Thread.currentThread())
				{
					break;
				}
				out.write(buf, 0, numread); // 写入文件

				// 下载进度 count - 已下载的总长度

				count = count + numread;
				/* 子线程发送进度消息 */
				Message m = mAddFileHandler.obtainMessage(0, count, filelength);
				// One progress message is posted per read, up to 1024 bytes each.
				mAddFileHandler.sendMessage(m);

			}
			out.flush();
			in.close();
			out.close();
			// For example 10000 bytes read against a length of 10000 gives 1; a cancel after 4096
			// gives 0.
			if (count >= filelength)
			{
				result = 1;
			}
			else
			{
				result = 0;
			}
		}

		catch (MalformedURLException e)
		{
			System.out.println(" exception : MalformedURLException ");
			e.printStackTrace();
			// A malformed link yields -1, which the thread treats as failure.
			result = -1;
		}

		catch (Exception e)
		{
			System.out.println(" exception : IOException ");
			e.printStackTrace();
			// Catches every other exception, including network and file errors, and yields -2.
			result = -2;
		}
		finally
		{
			// A failed read skips the closes above, so the file and the connection are closed here.
			try
			{
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/* 检测网络可用 true or false */
	private boolean isNetworkVailable()
	{
		// Reports only whether an active network is available, not whether the server can be
		// reached.
		boolean isVailable = false;
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable())
		{
			isVailable = true;

		}

		return isVailable;
	}

	/* dialog 网络不可用 */
	private void showNoNetDialog()
	{
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.notice)).setMessage(getString(R.string.nonetmessage)).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		}).show();
	}

	private boolean isSDcardVailable()
	{
		String sdcarState = Environment.getExternalStorageState();
		// 如果SD卡可用
		if (sdcarState.equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	private void showNoSDcardDialog()
	{
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.notice)).setMessage(getString(R.string.nosdcardmessage)).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		}).show();
	}

	/**
	 * Created fresh for each download; the handler's messages act on the dialog shown here.
	 */
	private void showProgressDialog()
	{
		addfileProDialog = new ProgressDialog(this);
		addfileProDialog.setMax(100);
		addfileProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		addfileProDialog.setTitle(getString(R.string.downloading));
		addfileProDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Going through cancel() triggers the cancel listener below, so both the button
				// and Back stop the download the same way.
				dialog.cancel();
			}
		});
		// Back cancels the dialog as the button does, so either way the download stops and its
		// file is deleted.
		addfileProDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// The worker checks this field at its next read, stops, and sends no completion
				// message.
				downloadThread = null;

				File file = new File(localPath + fileName);
				if (file.exists())
				{
					file.delete();
				}
			}
		});
		addfileProDialog.show();
	}

	private boolean isDirOrFileExists(String name)
	{
		File f = new File(name);
		if (!f.exists())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Compares canonical paths, so ../ parts and links are resolved before the check.
	 */
	private boolean isInsideDownloadDir(String name)
	{
		try
		{
			String base = new File(localPath).getCanonicalPath();
			String target = new File(localPath + name).getCanonicalPath();
			// The trailing separator stops a sibling such as a folder named download2 from passing
			// and rejects the folder itself.
			return target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void makeDownloadDirs(String path)
	{
		File f = new File(path);
		if (!f.exists())
		{
			f.mkdirs();
		}
	}

	/* toast text */
	private void showToast(String text)
	{
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Offered only after a successful download; "yes" opens the new file with its view point reset
	 * to 0.
	 */
	private void showIfReadBookDialog()
	{
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.notice)).setMessage(getString(R.string.downloadsuccess, localPath + fileName) + "\n" + getString(R.string.ifopennow)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{
				readBook(localPath + fileName, 0);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{

			}
		}).show();
	}

	/**
	 * Choosing "cover" downloads again, "open" reads the existing file, and cancel does nothing.
	 */
	private void showIfOverwriteFileDialog()
	{
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.notice)).setMessage(getString(R.string.fileexists, localPath + fileName)).setPositiveButton(getString(R.string.cover), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int whichButton)
			{

				// Must be set before startDownloadFile, as the worker reads it when opening the
				// file.
				overwriteFileFlag = true;
				startDownloadFile();
			}
		}).setNeutralButton(getString(R.string.open), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Passing -1 skips the view point update, so the existing file opens at its saved
				// position.
				readBook(localPath + fileName, -1);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{

			}
		}).show();

	}

	/**
	 * A viewpoint of 0 or more is stored as the book's last position; a negative value leaves the
	 * stored one as it is.
	 */
	public void readBook(String path, int viewpoint)
	{
		if (path == "")
		{
			showToast(getString(R.string.selectabook));
		}
		else
		{
			if (isNormalBook(path))
			{
				if(viewpoint >= 0)
				{
					CRDBHelper helper = new CRDBHelper(this);
					helper.updateBookLastViewPoint(path, viewpoint);
					helper.close();
				}

				// 保存当前阅读路径到本地文件中去
				ParamterShared shared = new ParamterShared(getApplicationContext());
				// The intent built in showReader carries no path, so the path saved here is the
				// only record of which book was chosen.
				shared.saveLastPath(path);
				CRDBHelper dbHelp = new CRDBHelper(this);
				dbHelp.refreshBookTime(path);
				dbHelp.close();

				showReader();
			}
		}

	}

	private boolean isNormalBook(String path)
	{
		/* 判断文件是否存在 */
		File file = new File(path);
		if (!file.exists())
		{
			ToastAdapter.getToast(this, getResources().getString(R.string.filenotexists), Toast.LENGTH_SHORT).show();

			return false;
		}

		// Refuses files with no content or an encoding that StaticMethod.guessEncode reports as
		// the OTHER class, each with its own toast.
		String code = StaticMethod.guessEncode(path);

		if (code == null)
		{
			ToastAdapter.getToast(this, getResources().getString(R.string.nodatainfile), Toast.LENGTH_SHORT).show();

			return false;
		}
		else if (code.equals(BytesEncodingDetect.nicename[BytesEncodingDetect.OTHER]))
		{
			ToastAdapter.getToast(this, getResources().getString(R.string.fileexception), Toast.LENGTH_SHORT).show();

			return false;
		}
		else
		{
			return true;
		}
	}

	/* 启动阅读界面 */
	private void showReader()
	{
		setTitle("");
		// Launched for a result so onActivityResult can restore the title on return.
		Intent intent = new Intent(this, BookPage.class);
		startActivityForResult(intent, 0);
	}

	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// showReader blanked the title, so it is taken again from the current page.
		super.onActivityResult(requestCode, resultCode, data);
		setTitle();
	};
}
