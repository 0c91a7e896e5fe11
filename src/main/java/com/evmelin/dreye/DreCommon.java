/*
 * Holds shared text-to-speech state: one DreTTS engine, file paths and a MediaPlayer for playback.
 * TTS chooses voice settings by whether the text looks Chinese, applies the speed level, has the
 * engine write its output to ttsPath, then plays that file. initTTS must run before TTS or getTTS
 * callers, since dreTTS starts null. The playing flag is set when playback starts and cleared when
 * it completes or setTTSCompletion runs.
 */
package com.evmelin.dreye;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class DreCommon
{
	public static final int DEFAULT_READ_SPEED = 2;
	public static DreTTS dreTTS = null;
	public static String path = "/dreye/dict/";
	public static String ttsResource = path + "TTS/Resource.irf";
	public static String ttsPath = path + "TTS/OutPCMTran.wav";
	public static String SO_Path = "/dreye/dict/so/";
	private static MediaPlayer mp = null;
	public static boolean playing = false;
	public static boolean isChineseWord = true;
	public static int tts_VoiceSpeed = DEFAULT_READ_SPEED;
	/**
	 * Releases the finished player and clears playing when the sound file ends.
	 */
	static MediaPlayer.OnCompletionListener ttsEndListener = new MediaPlayer.OnCompletionListener()
	{
		public void onCompletion(MediaPlayer player)
		{
			player.release();
			playing = false;
		}
	};

	static public void initTTS()
	{
		dreTTS = new DreTTS();

		short ret = dreTTS.initTTS( ttsPath, ttsResource );
		// A nonzero return is only logged, and dreTTS is kept anyway.
		if ( ret != 0 )
		{
			Log.e( "TTS", "TTS init error" );
		}
	}

	static public void freeTTS()
	{
		dreTTS.destroy();
	}

	static public DreTTS getTTS()
	{
		return dreTTS;
	}

	// true when the text is to be read as Chinese
	public static boolean parseTTS(String tts)
	{
		// getBytes uses the platform default charset. Any character that encodes to more than one
		// byte makes the two lengths differ, and the text is then taken as Chinese; for example,
		// under UTF-8 a two-character Chinese word gives 6 bytes for length 2.
		if ( tts.getBytes().length != tts.length() )
		{// 如果字符串中包含中文
			isChineseWord = true;
			return true;
		}
		else
		{
			// all chars
			for ( int i = 0; i < tts.length(); i++ )
			{
				char ch = tts.charAt( i );
				if ( ( ch >= 'A' && ch <= 'Z' ) || ( ch >= 'a' && ch <= 'z' ) )
				{
					isChineseWord = false;
					return false;
				}
			}

			// With no multi-byte characters and no ASCII letters (digits, punctuation or an empty
			// string), the result from the previous call is returned unchanged.
			return isChineseWord;
		}
	}

	static public void setTTSCompletion()
	{
		if ( mp != null )
		{
			mp.release();
			// Setting mp to null means a repeated call releases nothing.
			mp = null;
		}

		DreCommon.playing = false;
	}

	static public void playTTS() throws IllegalArgumentException, IllegalStateException, IOException
	{
		mp = new MediaPlayer();
		mp.setDataSource( ttsPath );

		mp.setOnCompletionListener( ttsEndListener );
		// prepare blocks until ready, so the file at ttsPath must already be fully written.
		mp.prepare();
		mp.start();

		DreCommon.playing = true;
	}

	public static void TTS(String speak)
	{
		// Both branches set the same two parameters, with values that depend on parseTTS.
		if ( parseTTS( speak ) )
		{
			DreCommon.getTTS().setParam( 1280, 11 );
			DreCommon.getTTS().setParam( 256, 1 );
		}
		else
		{
			DreCommon.getTTS().setParam( 1280, 19 );
			DreCommon.getTTS().setParam( 256, 2 );
		}

		TTSsetParam();

		// 合成文本
		DreCommon.getTTS().synthText( speak );
		DreCommon.getTTS().destroy();
		try
		{
			DreCommon.playTTS();
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		catch ( IllegalStateException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	// 设置语音朗读速度
	private static void TTSsetParam()
	{
		// Levels 0 to 4 map to values spread about evenly around 0, so the default level 2 sets 0.
		// Any other level sets nothing and leaves the engine's earlier value.
		switch ( DreCommon.tts_VoiceSpeed )
		{
		case 0:// 第一档，最慢一档
			DreCommon.getTTS().setParam( 1282, -16384 );
			break;
		case 1:// 第二档
			DreCommon.getTTS().setParam( 1282, -8192 );
			break;
		case 2:// 第三档，正常档
		{
			DreCommon.getTTS().setParam( 1282, 0 );
			break;
		}
		case 3:// 第四档
		{
			DreCommon.getTTS().setParam( 1282, 8191 );
			break;
		}
		case 4:// 第五档
		{
			DreCommon.getTTS().setParam( 1282, 16383 );
			break;
		}
		}
	}
}
