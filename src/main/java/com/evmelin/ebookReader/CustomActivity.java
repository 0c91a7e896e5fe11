/*
 * Base activity that stores a chosen skin index through ParamterShared and reads a book path from
 * the first row of the cursor returned by CRDBHelper's queryAllBookNameAntiOrder; the menu and
 * reading hooks return fixed defaults.
 */
package com.evmelin.ebookReader;

import android.app.Activity;
import android.database.Cursor;

import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;

public class CustomActivity extends Activity {

	public void selectCustomMenuItem(int nId) {
		return;
	}

	public void setSkin(int skinTag) {
		ParamterShared ps = new ParamterShared(this);
		ps.saveSkinIndex(skinTag);
	}


	public boolean isReadingBook() {
		return true;
	}
	
	public String getLastBook() {
		CRDBHelper db = new CRDBHelper(CustomActivity.this);
		String bookPath = "";

		Cursor cursor = db.queryAllBookNameAntiOrder();

		// An empty cursor yields an empty path, and both branches close the cursor and the helper
		// before returning.
		if (cursor.getCount() == 0) {// no any readed book
			cursor.close();
			db.close();
			return "";
		} else {
			cursor.moveToFirst();
			
			bookPath = cursor.getString(cursor.getColumnIndex("bpath"));

			cursor.close();
			db.close();
		}
		return bookPath;
	}
}
