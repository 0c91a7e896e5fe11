/*
 * Stand-in for the device's speech engine (DreTTS), which is absent here; written for this project.
 * It speaks nothing: synthText writes a valid PCM WAV file (16 kHz, mono, 16-bit) of silence to the
 * output path given to initTTS (no resource file is needed), 100 ms per character at normal speed, at
 * least 200 ms. The speed parameter (1282, -16384 slowest to 16383 fastest) stretches or shortens it;
 * the other parameters are kept and have no effect on silence.
 */
package com.evmelin.dreye;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DreTTS
{
	private static final int PARAM_SPEED = 1282;
	private static final int SAMPLE_RATE = 16000;
	private static final int MS_PER_CHAR = 100;
	private static final int MIN_MS = 200;

	private String outPath = null;
	private final Map<Integer, Integer> params = new HashMap<Integer, Integer>();

	// 0 when the engine is ready to write to outPath, -1 without an output path
	public short initTTS(String outPath, String resource)
	{
		if ( outPath == null )
		{
			return -1;
		}
		this.outPath = outPath;
		params.clear();
		return 0;
	}

	public void setParam(int param, int value)
	{
		params.put( param, value );
	}

	// 0 when the wav is written, -1 when the engine is not initialised or the file cannot be written
	public short synthText(String text)
	{
		if ( outPath == null )
		{
			return -1;
		}
		Integer speed = params.get( PARAM_SPEED );
		double rate = 1.0 - ( speed == null ? 0 : speed ) / 32768.0;
		long ms = Math.max( MIN_MS, Math.round( text.length() * MS_PER_CHAR * rate ) );
		int dataBytes = (int) ( SAMPLE_RATE * ms / 1000 ) * 2;

		File file = new File( outPath );
		File parent = file.getParentFile();
		if ( parent != null )
		{
			parent.mkdirs();
		}
		try
		{
			DataOutputStream out = new DataOutputStream( new FileOutputStream( file ) );
			try
			{
				out.writeBytes( "RIFF" );
				out.writeInt( Integer.reverseBytes( 36 + dataBytes ) );
				out.writeBytes( "WAVEfmt " );
				out.writeInt( Integer.reverseBytes( 16 ) );
				out.writeShort( Short.reverseBytes( (short) 1 ) ); // PCM
				out.writeShort( Short.reverseBytes( (short) 1 ) ); // mono
				out.writeInt( Integer.reverseBytes( SAMPLE_RATE ) );
				out.writeInt( Integer.reverseBytes( SAMPLE_RATE * 2 ) ); // byte rate
				out.writeShort( Short.reverseBytes( (short) 2 ) ); // block align
				out.writeShort( Short.reverseBytes( (short) 16 ) ); // bits per sample
				out.writeBytes( "data" );
				out.writeInt( Integer.reverseBytes( dataBytes ) );
				out.write( new byte[dataBytes] );
			}
			finally
			{
				out.close();
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	// closes the engine: synthText needs initTTS again
	public void destroy()
	{
		outPath = null;
		params.clear();
	}
}
