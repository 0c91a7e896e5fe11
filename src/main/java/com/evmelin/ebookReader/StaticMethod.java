/*
 * Static helpers: give a colour a new alpha, cut a four-character extension off a file name, and
 * guess a text file's encoding from its first bytes.
 */
package com.evmelin.ebookReader;

import android.graphics.Color;

import com.evmelin.ebookReader.util.BytesEncodingDetect;
import com.evmelin.ebookReader.util.ReadFileRandom;

public class StaticMethod {

	public static int getTransparentColor(int color,int alpha){
		int r,g,b;
		// Drops the old alpha byte, e.g. 0xFF336699 gives r 0x33, g 0x66, b 0x99, rebuilt with the
		// given alpha.
		color = color & 0x00FFFFFF;
		r=(color>>16)&0xFF;
		
		g=(color>>8) & 0xFF;
		b=(color)&0xFF;
		return Color.argb(alpha, r, g, b);
	}
	
	public static int getTransparentColor(int color){
		return getTransparentColor(color, 180);
	}
	
	public static String noExtension(String name){//去掉文件扩展名
		// Assumes a dot plus three letters: "book.txt" becomes "book".
		return name.substring(0, name.length() - 4);
	}
	
	public static String guessEncode(String filePath) {
		String result = new String("GBK");
		ReadFileRandom mReadFileRandom = new ReadFileRandom(filePath);
		int flieLength = (int) mReadFileRandom.getFileLength();
		if (flieLength == 0) {
			mReadFileRandom.close();
			return null; // 文件空，直接返回
		}
		// Only the first 1000 bytes, or the whole file if shorter, are sampled; an empty file
		// returns null above.
		int length = Math.min(flieLength, 1000); // 取文件的前多少字节
		byte[] headBytes = new byte[length]; // 存放文件头前length个字节，作为检测编码用
		mReadFileRandom.readBytes(headBytes); // 读取文件到数组中。
		mReadFileRandom.close();
		
		BytesEncodingDetect be = new BytesEncodingDetect();
		
		result = BytesEncodingDetect.nicename[be.detectEncoding(headBytes)];

		return result;
		
	}
}
