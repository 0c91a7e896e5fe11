/*
 * Persists reader settings in the app's private SharedPreferences and reads them back, with a
 * fixed default for each key. Each save method opens the file, writes one key and calls commit,
 * which writes to storage before returning. Each get method reads the same key from the same file.
 * Most keys live in "ParamInfo", while font size and font color live in "PaperInfo", so a save and
 * its matching get must name the same file. The class holds only the context, so separate
 * instances share the same stored values.
 */
package com.evmelin.ebookReader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmelin.dreye.DreCommon;
import com.evmelin.ebookReader.viewAsBookPaper.PageView;

public class ParamterShared {
	/**
	 * Must be non-null, because every method uses it to open the preferences files.
	 */
	private Context context = null;
	
	public ParamterShared(Context context){
		this.context = context;
	}
	
	public void saveModifyBackColor(int bgcolorindex) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("bgColor", bgcolorindex);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no background color index has been saved.
	 */
	public int getLastModifyBackColor() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		int bgcolorindex = preference.getInt("bgColor", 0);
		return bgcolorindex;
	}
	
	public void saveModifyLoadStatus(boolean ifload) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putBoolean("loadStatus", ifload);
		editor.commit();
	}
	
	/**
	 * Returns false until saveModifyLoadStatus has stored a value.
	 */
	public boolean getLastModifyLoadStatus() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		boolean loadstatus = preference.getBoolean("loadStatus", false);
		return loadstatus;
	}
	
	public void saveModifyReadStyle(int readstyle) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("readStyle", readstyle);
		editor.commit();
	}
	
	/**
	 * Defaults to 2, unlike the other index settings here, which default to 0 or 1.
	 */
	public int getLastModifyReadStyle() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		int readstyle = preference.getInt("readStyle", 2);
		return readstyle;
	}
	
	public void saveLastListOrderStyle(int orderstyle) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("orderstyle", orderstyle);
		editor.commit();
	}
	
	/**
	 * Defaults to 1 when no order style has been saved.
	 */
	public int getLastListOrderStyle() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		int orderstyle = preference.getInt("orderstyle", 1);
		return orderstyle;
	}
	
	public void saveLastPath(String filepath) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putString("filepath", filepath);
		editor.commit();
	}
	
	/**
	 * Returns an empty string, not null, when no path has been saved, so callers must check for
	 * that.
	 */
	public String getLastPath() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		String filepath = preference.getString("filepath", "");
		return filepath;
	}
	
	public void saveSkinIndex(int index) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("Skin", index);
		editor.commit();
	}
	
	public int getSkinIndex() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		int index = preference.getInt("Skin", 0);
		return index;
	}
	
	public void saveIsLoadedData(boolean isload) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putBoolean("isloadeddata", isload);
		editor.commit();
	}
	
	/**
	 * Stored under its own key "isloadeddata", separate from "loadStatus", so the two flags change
	 * independently.
	 */
	public boolean getIsLoadedData() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		boolean isload = preference.getBoolean("isloadeddata", false);
		return isload;
	}
	
	public void saveModifyVoiceSpeed(int vociespeedindex) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("vociespeedindex", vociespeedindex);
		editor.commit();
	}
	
	/**
	 * The key is spelled "vociespeedindex", and a missing value falls back to
	 * DreCommon.DEFAULT_READ_SPEED.
	 */
	public int getLastModifyVoiceSpeed() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		int vociespeedindex = preference.getInt("vociespeedindex", DreCommon.DEFAULT_READ_SPEED);
		return vociespeedindex;
	}
	
	//save the font size of the paper to the preferences
	public void saveModifyFontSize(int fontsize) {
		SharedPreferences preference=this.context.getSharedPreferences("PaperInfo",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("fontSize", fontsize);
		editor.commit();
	}
	
    //get the saved font size of the paper, default 20 
	public int getLastModifyFontSize() {
		// Reads from "PaperInfo", the same file saveModifyFontSize writes, and falls back to
		// PageView.DEFAULT_TEXT_SIZE.
		SharedPreferences preference= context.getSharedPreferences("PaperInfo",Context.MODE_PRIVATE);
		int lastmodifyfontsize = preference.getInt("fontSize", PageView.DEFAULT_TEXT_SIZE);
		return lastmodifyfontsize;
	}
	
	//save the font color of the paper to the preferences
	public void saveModifyFontColor(int color) {
		SharedPreferences preference=this.context.getSharedPreferences("PaperInfo",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("fontColor", color);
		editor.commit();
	}
	
    //get the saved font color of the paper, default 0xff000000 
	public int getLastModifyFontColor() {
		SharedPreferences preference= context.getSharedPreferences("PaperInfo",Context.MODE_PRIVATE);
		int color = preference.getInt("fontColor", PageView.DEFAULT_TEXT_COLOR);
		return color;
	}
	
	/**
	 * The paper index goes to "ParamInfo", not to "PaperInfo" with the font settings.
	 */
	public void savePaperIndex(int index) {
		SharedPreferences preference = this.context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preference.edit();
		editor.putInt("Paper", index);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no paper index has been saved.
	 */
	public int getPaperIndex() {
		SharedPreferences preference = context.getSharedPreferences("ParamInfo", Context.MODE_PRIVATE);
		int index = preference.getInt("Paper", 0);
		return index;
	}
}
