/*
 * Decides whether the app may run on this device through three checks in turn, each run only if
 * the previous one left the result true. The checks are a marker field in a file on the data
 * partition, a fixed Wi-Fi MAC address prefix, and a successful dictionary engine initialization.
 * Failures show a short toast whose string resource marks the stage that failed, and the result
 * stays false so later stages are skipped.
 */
package com.evmelin.dreye;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.evmelin.ebookReader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class CheckMachineCode
{
	/**
	 * Needs a live Activity, because it reads resources and the Wi-Fi service from it and shows
	 * toasts on it.
	 */
	public static boolean isHasRight(Activity myActivity)
	{
		boolean isVaild = false;
		FileInputStream fis = null;
		BufferedInputStream bif = null;
		String infoStr = "";
		String[] strFilePath = new String[]{ "//data//anr//abus" };
		byte[] rBuffer = new byte[1024];

		try
		{
			fis = new FileInputStream( new File( strFilePath[0] ) );
			bif = new BufferedInputStream( fis );
			// Only one read of at most 1024 bytes is kept, so a longer file is cut off. An empty
			// file leaves infoStr empty, so the split gives one field and the length test fails.
			if ( -1 != bif.read( rBuffer ) )
			{
				infoStr = new String( rBuffer );
			}
			// Fields are separated by '%'. The marker must be field index 30, so the file needs at
			// least 30 '%' signs to give 31 fields.
			String[] mArray = infoStr.split( "%" );
			if ( mArray.length > 30 )
			{
				if ( mArray[30].equalsIgnoreCase( "Evmelin@SRD00" ) )
				{
					isVaild = true;
				}
				else
				{
					Toast.makeText( myActivity, myActivity.getResources().getString( R.string.notmatch1 ),
							Toast.LENGTH_SHORT ).show();
					isVaild = false;
				}
			}
			else
			{
				Toast.makeText( myActivity, myActivity.getResources().getString( R.string.notmatch2 ),
						Toast.LENGTH_SHORT ).show();
				isVaild = false;
			}
		}
		catch ( Exception e )
		{
			{
				// A missing or unreadable file ends up here and gets its own message.
				Toast.makeText( myActivity, myActivity.getResources().getString( R.string.notmatch3 ),
						Toast.LENGTH_SHORT ).show();
				isVaild = false;
			}
		}
		finally
		{
			// Each stream is closed only if it was opened, since opening can fail before either is
			// set.
			try
			{
				if ( bif != null )
				{
					bif.close();
				}
				if ( fis != null )
				{
					fis.close();
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		if ( isVaild )
		{
			String strMac = "";
			// Wifi MAC address
			WifiManager wifiManager = (WifiManager)myActivity.getSystemService( Context.WIFI_SERVICE );
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			strMac = ( wifiInfo == null ) ? "Empty" : wifiInfo.getMacAddress();
			// Null, all-zero and all-ff addresses skip the prefix test, which leaves the result
			// from the file check as it was.
			if ( null != strMac && !strMac.equalsIgnoreCase( "00:00:00:00:00:00" )
					&& !strMac.equalsIgnoreCase( "ff:ff:ff:ff:ff:ff" ) )
			{
				String[] mStr = strMac.split( ":" );
				// The first four octets must equal a fixed prefix, compared without regard to
				// case.
				if ( mStr[0].equalsIgnoreCase( "00" ) && mStr[1].equalsIgnoreCase( "1e" )
						&& mStr[2].equalsIgnoreCase( "33" ) && mStr[3].equalsIgnoreCase( "2f" ) )
				{
					// The last two octets are joined and read as one hex number; for example "ab"
					// and "cd" give 0xabcd = 43981, which lies within 0 to 0xffff.
					String mSuffix = mStr[4] + mStr[5];
					int subfix = Integer.parseInt( mSuffix, 16 );
					if ( subfix < 0 || subfix > 0xffff )
					{
						Toast.makeText( myActivity, myActivity.getResources().getString( R.string.notmatch5 ),
								Toast.LENGTH_SHORT ).show();
						isVaild = false;
					}
					else
					{
						isVaild = true;
					}
				}
				else
				{

					Toast.makeText( myActivity, myActivity.getResources().getString( R.string.notmatch4 ),
							Toast.LENGTH_SHORT ).show();
					isVaild = false;
				}
			}
		}

		if ( isVaild )
		{
			// the dictionary engine must initialize
			MyDictInitEngineManager init = new MyDictInitEngineManager();
			int retCode = init.MyDictInitEngine( null, 1, 8 );
			// Only -1 from engine initialization counts as failure; any other return keeps the
			// result true.
			if ( -1 == retCode )
			{
				Toast.makeText( myActivity, myActivity.getResources().getString( R.string.notmatch6 ),
						Toast.LENGTH_SHORT ).show();
				isVaild = false;
			}
		}

		return isVaild;
	}
}
