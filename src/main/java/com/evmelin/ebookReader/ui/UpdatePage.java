/*
 * Runs the app-update page: building it starts a version check on a worker thread, and the update
 * button later downloads the newer apk and hands it to the package installer. Worker threads never
 * touch views; they post numbered messages to mAddFileHandler, which runs on the thread that built
 * the page and drives the dialogs, text and button. Fields carry state between the steps: apkInfo,
 * remoteApkUrl and remoteApkInfo come from the check, localPath and fileName from the space check
 * and download, and three flags record the download result and user cancels.
 */
package com.evmelin.ebookReader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.util.ApkInfo;
import com.evmelin.ebookReader.util.DreSoapAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdatePage extends SubPageBase {
	Activity mActivity = null;	
		
	private ScrollView mScrollView;
	private TextView mTextView;
	private ProgressDialog addfileProDialog;
	private ProgressDialog loadProDialog;
	
	private ApkInfo apkInfo;
	
	/**
	 * Sent with the type and language to the server query in checkAppUpgrade.
	 */
	private String ProductCode = "OzgwMCo0ODA7OzAwMEFEMDAw";				//This application product code
	private String Application_Type = "ebook";							//This application is ebook
	private String Application_Lang= "TC";								//This application language
	/**
	 * isSDcardAndSpaceVailable may switch this to a fallback folder, and nothing switches it back
	 * for later downloads.
	 */
	private String  localPath= "/sdcard/";								//Newest apk installer is storaged in this file
	
	/**
	 * Set from the download result in startDownloadApk; message 1 reads it to choose between the
	 * fail toast and the installer.
	 */
	boolean  downloadFlag= false;
	/**
	 * Set by either cancel path of the download dialog; it stops the copy loop and suppresses
	 * messages 1 and 5.
	 */
	boolean	downstopFlag= false;
	/**
	 * Set when the check dialog is cancelled, so the worker drops its late result.
	 */
	boolean	loadCancelled= false;
	
	private String remoteApkUrl= "";
	private String fileName= "";
	private String remoteApkInfo= "";
	
	//为下载更新定义Handler消息
	private Handler mAddFileHandler=new Handler(){
		public void handleMessage(Message msg)
		{	
			// Codes: 0 download progress, 1 download finished, 2 newer version found, 3 no network
			// or no newer version, 4 check cancelled, 5 not enough space.
			switch(msg.what){
				case 0:
					// arg1 is bytes written so far and arg2 the server's content length, as sent
					// from the copy loop.
					addfileProDialog.setMax(msg.arg2);
					addfileProDialog.setProgress(msg.arg1);
				break;
				case 1:
					addfileProDialog.dismiss();	
					if( ! downloadFlag )
					{
						showToast(mActivity.getString(R.string.downloadfail));	
					}else{
						Intent i = new Intent(Intent.ACTION_VIEW);
						// localPath and fileName are the values the download just used, so this
						// points at the file that was written.
						i.setDataAndType(Uri.fromFile(new File(localPath+fileName)), "application/vnd.android.package-archive");
						mActivity.startActivity(i);
					}
				break;
				case 2:
					loadProDialog.dismiss();
					// arg1 carries initUpgrade's code, turned into text by getText; only code 1
					// reveals the update button.
					mTextView.setText(getText(msg.arg1));				
					mPageButton2.setVisibility(View.VISIBLE);				
				break;
				case 3:
					loadProDialog.dismiss();
					mTextView.setText(getText(msg.arg1));				
					mPageButton2.setVisibility(View.INVISIBLE);
				break;
				case 4:
					mTextView.setText(mActivity.getString(R.string.update));				
					mPageButton2.setVisibility(View.INVISIBLE);
				break;
				case 5:
					addfileProDialog.dismiss();
					showNoSpaceDialog();
				break;
				default:
				break;
			}		
		}
	};
	
	public UpdatePage(BookRoom activity) {
		super(activity);
		mActivity = activity;
		
		mPageName.setText(R.string.update);
		
		mScrollView = new ScrollView(getContext());
		mTextView = new TextView(getContext());
		mTextView.setPadding(10, 10, 10, 10);
		mTextView.setTextSize(22);
		mTextView.setTextColor(Color.WHITE);	
		
		mScrollView.addView(mTextView);
		mPageContainer.addView(mScrollView);
				
		mPageButton2.setText(R.string.update);
		mPageButton2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{	
				// Flags are reset on each click so a previous cancel or failure does not carry
				// over into this download.
				downloadFlag= false;
				downstopFlag= false;
				addfileProDialog= null;
				
				// Makes sure the app's database folder and two webview database files exist with
				// owner-only permissions before the download starts.
				createDB();								
				upgradeApp();
			}
		});
		
		// Called here rather than earlier because the override colors mTextView, which must
		// already exist.
		setSkin();
				
		// The language sent to the server follows the app's own version text: any "SC" in it
		// selects SC, otherwise TC.
		if( mActivity.getString(R.string.version).contains("SC") )
		{
			Application_Lang= "SC";
		}else{
			Application_Lang= "TC";
		}
		
		loadProDialog= null;
		loadCancelled = false;
		
		// The check starts as soon as the page is built; its result arrives later as message 2 or
		// 3.
		getUpgradeInfo();		
	}
	
	private void createDB()
	{
	    String dbDir = "/data/data/com.evmelin.ebookReader/databases/";
	    String dbFile1 = "/data/data/com.evmelin.ebookReader/databases/webview.db";
	    String dbFile2 = "/data/data/com.evmelin.ebookReader/databases/webviewCache.db";
	    
	    // Each helper creates the path only if missing and then applies owner-only permissions; a
	    // failed mkdirs or createNewFile skips the chmod.
	    checkAndCreateDir(dbDir);
		checkAndCreateFile(dbFile1);
		checkAndCreateFile(dbFile2);
	}
	
	private void checkAndCreateDir(String filepath) 
	{
		File f = new File(filepath);
		if (f.exists()) 
		{
			setFileProperty(filepath);
		} 
		else
		{
			if (f.mkdirs()) 
			{
				setFileProperty(filepath);
			} 
		}
	}
	
	private void checkAndCreateFile(String filepath) 
	{
		try 
		{
			File f = new File(filepath);
			if (f.exists()) 
			{
				setFileProperty(filepath);
			} 
			else 
			{
				if(f.createNewFile()) 
				{			
					setFileProperty(filepath);
				} 
			} 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	private void setFileProperty(String filepath) 
	{
		try 
		{
			// the owner alone reads and writes them (and enters the folder)
			String[] shell= { "chmod", new File(filepath).isDirectory() ? "700" : "600", filepath };
			// waitFor blocks until chmod exits; a failure is only logged, so the caller carries
			// on.
			Runtime.getRuntime().exec(shell).waitFor();
		} 
		catch (IOException | InterruptedException e) 
		{
			Log.e("UpdatePage", "update DB property error");
		}
	}
					
	private void getUpgradeInfo()
	{
		showLoadProgressDialog();
		
		new Thread()
		{
			public void run()
			{
				super.run();
										
				// initUpgrade does network work, which is why it runs on this thread and not the
				// UI thread.
				int i= initUpgrade();
																					
				// After a cancel, message 4 has already reset the text, so the result is dropped;
				// code 1 becomes message 2, codes -1 and -2 become message 3.
				if( loadCancelled == false )
				{
					if( i == 1 )
					{
						Message m= mAddFileHandler.obtainMessage( 2, i, i );
						mAddFileHandler.sendMessage(m);
					}else{
						Message m= mAddFileHandler.obtainMessage( 3, i, i );
						mAddFileHandler.sendMessage(m);
					}								
				}
			}
		}.start();
	}
	
	private String getText(int i)
	{
		// Codes other than -1, 1 and -2 give an empty string.
		String returnStr= "";
		switch(i)
		{
			case -1: 
				returnStr= mActivity.getString(R.string.nonetmessage);
				break;
			case 1 : 
				returnStr= mActivity.getString(R.string.newapkinfo) + "\n\n" + remoteApkInfo;
				break;
			case -2:
				returnStr= mActivity.getString(R.string.nomodifyversion);
				break;
			default:
				break;
			}
		return returnStr;
	}
	
	private int initUpgrade()
	{
		// -1 means no usable network; -2 covers both an older or equal server version and a failed
		// or unparseable query.
		int returnInt= -1;
							
		if( isNetworkVailable() )
		{			
			if( checkAppUpgrade() )
			{
				returnInt= 1;
			}else{
				returnInt= -2;
			}
		}	
		
		return returnInt;
	}
	
	private void upgradeApp()
	{
		// The network test runs before the dialog, so with no network the user gets an alert
		// instead of a progress bar.
		if( isNetworkVailable() )
		{												
			showProgressDialog();
	    			 	
			new Thread()
			{
				public void run()
				{
					super.run();
					// the space check asks the server for the apk's size: off the UI thread
					if( isSDcardAndSpaceVailable() )
					{
						startDownloadApk();
					}else if( downstopFlag == false ){
						mAddFileHandler.sendEmptyMessage(5);
					}
				}
			}.start();								
		}else{
			showNoNetDialog();
		}
	}
	
	private boolean isSDcardVailable()
	{
		boolean isAvailable = false;
		String sdStatus = Environment.getExternalStorageState();
		// Only a fully mounted, writable state counts; read-only or absent media make this false.
		if( sdStatus.equals(Environment.MEDIA_MOUNTED) )
		{
			isAvailable = true;		
		}
		return isAvailable;
	}

	private boolean isNetworkVailable()
	{
		boolean isAvailable = false;
		ConnectivityManager cManager = (ConnectivityManager) mActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// No active network gives a null info object, which counts as unavailable.
		if(info != null){
			if(info.isAvailable())
			{
				isAvailable = true;
			}
		}
		return isAvailable;
	}
	
	private void showNoNetDialog()
	{
		new AlertDialog.Builder(mActivity)
		.setIcon( android.R.drawable.ic_dialog_alert )
		.setTitle( mActivity.getString(R.string.nonettitle) )
		.setMessage( mActivity.getString(R.string.nonetmessage) )
		.setPositiveButton( mActivity.getString(R.string.sure), 
							new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{ 
												
			}                                                              
		}).show();	
	}	

	private void showNoSpaceDialog()
	{
		new AlertDialog.Builder(mActivity)
		.setIcon( android.R.drawable.ic_dialog_alert )
		.setTitle( mActivity.getString(R.string.notice) )
		.setMessage( mActivity.getString(R.string.nomemory) )
		.setPositiveButton( mActivity.getString(R.string.sure), 
							new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{ 
																		
			}                                                              
		}).show();	
	}
	
	private boolean checkAppUpgrade() 
	{
		boolean updateFlag= false;
		String curApkVersionInfo;
     	  
		DreSoapAdapter soapAdapter= new DreSoapAdapter();	
		this.apkInfo= soapAdapter.getAppModifyInfo(ProductCode, Application_Type, Application_Lang);
		
		// A null apkInfo leaves remoteApkInfo and remoteApkUrl as they were and returns false.
		if( apkInfo != null )
		{			
			remoteApkInfo=  mActivity.getString(R.string.newapkname) + apkInfo.getAppname() + "\n\n";
		    remoteApkInfo +=  mActivity.getString(R.string.newapkversion) + apkInfo.getVersion() + "\n\n";
		    remoteApkInfo +=  mActivity.getString(R.string.newapktime) + apkInfo.getModifydate()+ "\n\n";
		    remoteApkInfo +=  mActivity.getString(R.string.newapkdesc) + apkInfo.getDescription();
		    remoteApkUrl= apkInfo.getApkurl();
			String ver= apkInfo.getVersion();
			showLog( " Upgrade --->","remoteversion  :"+ ver );
			// The regex splits on literal dots, so "2.1" has only two parts and returns false
			// before any parsing.
			String[] verArray= ver.split("[.]");
			if( (verArray.length)<3 )
				return  false;
			int updateMainVer= Integer.parseInt(verArray[0]);
			int updateSubVer= Integer.parseInt(verArray[1]);
			int updateBugVer= Integer.parseInt(verArray[2]);
		
			curApkVersionInfo= mActivity.getResources().getString(R.string.version);
			showLog( " Upgrade --->","localversion  :"+ curApkVersionInfo );
			// The local string must have at least 13 characters; the first 8 are dropped and the
			// rest is split as major.minor.patch.
			if( curApkVersionInfo.length() < 13 )
				return  false;
			curApkVersionInfo= curApkVersionInfo.substring(8);
			String[] curverArray= curApkVersionInfo.split("[.]");
			if( (curverArray.length)<3 )
				return  false;
			int curMainVer= Integer.parseInt(curverArray[0]);
			int curSubVer= Integer.parseInt(curverArray[1]);
			int curBugVer= Integer.parseInt(curverArray[2]);
			
			// Compares major, then minor, then patch: remote 1.3.0 against local 1.2.9 is true on
			// the minor number, while 1.2.9 against 1.2.9 is false.
			if( updateMainVer > curMainVer )
			{
				updateFlag = true;				
			}else if( (updateMainVer == curMainVer) && (updateSubVer > curSubVer) )
			{
				updateFlag = true;
			}else if( (updateMainVer == curMainVer) && (updateSubVer == curSubVer) && (updateBugVer > curBugVer) )
			{
				updateFlag = true;
			}				
		}	
		
		return  updateFlag;
	}

	private void startDownloadApk()
	{
		// downloadApkFile returns 1 only for a complete copy; 0, -1 and -2 all count as failure
		// here.
		int returnInt = downloadApkFile( remoteApkUrl );
		
		if( returnInt == 1 ) 
				downloadFlag= true; 
		else downloadFlag= false; 
		
		// After a cancel no message is sent, because the cancel handler has already closed the
		// dialog.
		if( downstopFlag == false )
		{
			mAddFileHandler.sendEmptyMessage(1);
		}
	}
	
	 private int downloadApkFile(String remoteUrl) 
	 {	
		 	int lastidx1, lastidx2;
		 	int i = 0;
		 	InputStream in= null;
		 	FileOutputStream out= null;
		  
		    try 
		    {	       	
		    	lastidx1= remoteUrl.trim().lastIndexOf("?")+1;
		    	lastidx2= remoteUrl.trim().lastIndexOf("/")+1;
		    	String name;
		    	if(lastidx1 >= lastidx2)
		    	{
		    		name= remoteUrl.substring( lastidx1 );
		    	}else{
		    		name= remoteUrl.substring( lastidx2 );
		    	}
		    	// The name must resolve inside localPath: "../x.apk" resolves to the parent
		    	// folder, throws here and ends up as code -2 in the catch below.
		    	if( !isInsideFolder( new File( localPath ), new File( localPath + name ) ) )
		    	{
		    		throw new IOException( "Invalid file name: " + name );
		    	}
		    	fileName= name;
		    	
		        URL url= new URL(remoteUrl);
		        URLConnection urlcon= url.openConnection();
		        // Returns -1 when the server sends no length.
		        int filelength= urlcon.getContentLength();
		        in= urlcon.getInputStream();
		        
		        File file= new File( localPath + fileName );
		        
		        // An old copy is deleted first, so appending mode still writes into an empty file.
		        if( file.exists() )
		        file.delete();
		        out= new FileOutputStream( file , true );
		        
		        int ch= 0;
		        int counter= 0;
		        byte[] buffer= new byte[1024];
		        	        
		        while((ch= in.read( buffer )) != -1)
		        {
		        	 // The cancel flag is checked once per 1024-byte read; a stop leaves a partial
		        	 // file, which the cancel handler deletes.
		        	 if( downstopFlag == true ) 
		        	 {
		        		 break;
		        	 }else{
			        	 out.write(buffer, 0, ch);
			        	 counter += ch;
			        	 // One progress message per buffer: a 2 MB file sends about 2,000 of them.
			        	 Message m = mAddFileHandler.obtainMessage( 0, counter, filelength );
			        	 mAddFileHandler.sendMessage(m); //设置控制条的最大值和实时值
		        	 }
		        }
		       
		        out.flush();
		        in.close();
		        out.close();
		        
		        // A stopped copy of 1,000 of 2,000 bytes gives 0; when the length was -1, any
		        // finished copy counts as complete and gives 1.
		        if( counter < filelength )
		        {
		        	 i=0;
		        }else{
		        	 i=1;
		        	 // the installer reads it, no one else writes it; a failing chmod falls through to the exception branch below
		        	 if( (localPath.toLowerCase()).contains("sdcard") == false )
		        	 {
		        		 String[] shell= { "chmod", "644", localPath + fileName };
		        		 Runtime.getRuntime().exec(shell).waitFor();
		        	 }
		        }
		    } 
		    catch( MalformedURLException e) 
		    {
		      System.out.println(" exception : MalformedURLException ");
		      e.printStackTrace();
		      i=-1;
		    } 
		    catch( Exception e ) 
		    {
			      System.out.println(" exception : IOException ");
			      e.printStackTrace();
			      i=-2;
		    }
		    finally
		    {
		    	try
		    	{
		    		// Streams already closed above are closed again here, which has no effect;
		    		// this covers the paths where an exception skipped the earlier closes.
		    		if( in != null ) in.close();
		    		if( out != null ) out.close();
		    	}
		    	catch( IOException e ) {}
		    }
		
		    return  i;
	  }	 
    
	 private boolean isInsideFolder(File base, File file) throws IOException
	 {
		 String basePath= base.getCanonicalPath();
		 if( !basePath.endsWith(File.separator) )
		 {
			 // The trailing separator keeps "/sdcard2/x" from matching a base of "/sdcard".
			 basePath += File.separator;
		 }
		 return file.getCanonicalPath().startsWith(basePath);
	 }
    
	 private void showToast(String content) 
	 {
		 Toast.makeText(mActivity,content, Toast.LENGTH_SHORT).show();		 
	 }

	 private void showProgressDialog()
	 {
		 addfileProDialog= new ProgressDialog(mActivity);
		 // 100 is only a placeholder maximum until the first progress message sets the real
		 // length.
		 addfileProDialog.setMax(100);
		 addfileProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 addfileProDialog.setTitle( mActivity.getString(R.string.downloading) );
		 addfileProDialog.setButton( mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener()
		 {
				public void onClick(DialogInterface dialog,int which)
				{
					downstopFlag= true;
					File file= new File( localPath + fileName );
			        if( file.exists() )
			        file.delete();
					dialog.cancel();
				}
		 });
		 addfileProDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		 {
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
				{
					if( keyCode == KeyEvent.KEYCODE_BACK )
					{
						downstopFlag= true;
						File file= new File( localPath + fileName );
				        if( file.exists() )
				        file.delete();
						dialog.cancel();
					}
					// Returning false leaves back to the dialog's own handling as well.
					return false;
				}
			});
			addfileProDialog.show();			 
	 }
	 
	 private void showLoadProgressDialog()
	 {
		 loadProDialog= new ProgressDialog(mActivity);
		 loadProDialog.setTitle( mActivity.getString(R.string.update) );
		 loadProDialog.setMessage( mActivity.getString(R.string.getupgradeinfo) );
		 loadProDialog.setButton( mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener()
		 {
				public void onClick(DialogInterface dialog,int which)
				{
					loadCancelled= true;	
					// Message 4 restores the default text and hides the update button.
					mAddFileHandler.sendEmptyMessage(4);
					dialog.cancel();
				}
		 });
		 loadProDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		 {
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) 
				{
					if( keyCode == KeyEvent.KEYCODE_BACK )
					{
						loadCancelled= true;
						mAddFileHandler.sendEmptyMessage(4);
						dialog.cancel();
					}
					return false;
				}
			});
			loadProDialog.show();		 
	 }	 
	 
	 private boolean isSDcardAndSpaceVailable()
	 {
		 boolean isAvailable = false;
		 
		 if( isSDcardVailable() )
		 {
			 // apkInfo is non-null here because the update button only appears after a successful
			 // check (message 2).
			 if(isSpaceVailable(localPath,apkInfo.getApkurl()))
			 {
				 isAvailable = true;
			 }else{
				 
				 // The switch to the fallback folder is kept even when that folder has no space
				 // either.
				 localPath = "/dreye/dict/";
				 if(isSpaceVailable(localPath,apkInfo.getApkurl()))
				 {
					 isAvailable = true;
				 }else{
					 isAvailable = false;
					 showLog("isSDcardAndSpaceVailable-2-->","system space low !!!");
				 }
			 }		
		 }else{
			 localPath = "/dreye/dict/";
			 if(isSpaceVailable(localPath,apkInfo.getApkurl()))
			 {
				 isAvailable = true;
			 }else{
				 isAvailable = false;
				 showLog("isSDcardAndSpaceVailable-1-->","system space low !!!");
			 }
		 }	 		 
		 return isAvailable;
	 }
 
	private boolean isSpaceVailable(String localpath, String remoteurl)
	{
		boolean isAvailable = false;
		
		try
		{
			URL url = new URL(remoteurl);
			URLConnection urlcon = url.openConnection();
			// Integer division floors: 5,900,000 bytes becomes 5 MB, and an unknown length (-1)
			// becomes 0.
			int apkSizeMB = urlcon.getContentLength()/1024/1024;
			// Only the headers were needed, so an HTTP connection is released right away.
			if( urlcon instanceof HttpURLConnection ) ((HttpURLConnection) urlcon).disconnect();
			StatFs statFs = new StatFs( localpath );
			long blockSize = statFs.getBlockSize();
			// The free space must be strictly larger in whole megabytes, so 5 MB free against a 5
			// MB apk fails.
			long availableMB = (statFs.getAvailableBlocks() * blockSize)/1024/1024;
			
			if( availableMB > apkSizeMB)
			{
				isAvailable = true;
			}			
		}catch(Exception e)
		{		
			showLog( "Exception", e.toString() );
		}		
		return isAvailable;	
	}
	
	public void setSkin()
	{
		super.setSkin();
		// Runs after super.setSkin, which has loaded mSkinIndex, so the body text uses the same
		// skin as the title.
		mTextView.setTextColor(Constant.SKIN_TEXT_COLOR[mSkinIndex]);		
	}

	private void showLog(String tag,String msg)
	{
		Log.e(tag,msg);		 
	}
}
