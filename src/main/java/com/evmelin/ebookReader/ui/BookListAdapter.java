/*
 * Backs the file-browser list. refreshList builds mFilePathList from a directory or file path.
 * getView then draws each path as a row, and its icon, label, preview and read button depend on
 * how that path relates to the selected entry. mSelectIndex is the one selection shared by
 * getCurrentPath, getCurrentDirectory and getView. It starts at -1 and only becomes valid once
 * refreshList or showTopList has run. The preview for the selected .txt file is cached by path,
 * together with a flag that tells file text apart from an error message. setSkin reads colours and
 * the button background from the stored skin index.
 */
package com.evmelin.ebookReader.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.StaticMethod;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.util.ReadFileRandom;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists one directory. Index 0 is the directory itself, drawn as a go-up row. Subfolders follow,
 * then .txt files, each group sorted by nameOrder. At "?TOP" the list holds only the device root
 * and /sdcard, whichever exist. mSelectIndex points into this list.
 */
public class BookListAdapter extends BaseAdapter {

	private BookRoom mContext;
	private LayoutInflater mInflater;
	
	/**
	 * -1 until a list is built. refreshList then sets it to 0 (the directory row) or to the index
	 * of a selected file.
	 */
	private int mSelectIndex = -1;
	private ArrayList<String> mFilePathList = new ArrayList<String>();
	
	/**
	 * Counts from the last directory listing; showTopList leaves them unchanged.
	 */
	private int mDirectoryCount = 0;
	private int mTxtCount = 0;
	private String mCurrentPath = "?TOP";// ?TOP is special directory.
	/**
	 * Preview cache: previewText is reused while previewPath matches the selected file, and it is
	 * cleared whenever the list is rebuilt.
	 */
	private String previewText = null;
	private String previewPath = null;
	/**
	 * True when previewText is file content; false when it is an error message, which getView
	 * draws in red.
	 */
	private boolean isNormalText = true;
	
	/**
	 * Default only; setSkin replaces it in the constructor.
	 */
	private int mReadButtonBg = R.drawable.page_button;	
	
	private int mTextColor = 0xffffffff;
	private int mPreViewColor = StaticMethod.getTransparentColor(mTextColor);
	
	public BookListAdapter(BookRoom context) {
		super();
		mContext = context;
		mSelectIndex = -1;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Overwrites the white defaults above with the stored skin's values.
		setSkin();
	}
	
	public void setSelectIndex(int selectIndex) {
		mSelectIndex = selectIndex;
	}
	
	public int getSelectIndex() {
		return mSelectIndex;
	}
	
	public int getDirectoryCount() {
		return mDirectoryCount;
	}
	
	public int getTxtCount() {
		return mTxtCount;
	}
	
	/**
	 * Returns the selected entry's path; with an empty list it returns "" instead of indexing.
	 */
	public String getCurrentPath() {
		if(mFilePathList == null || mFilePathList.size() <= 0)
			return "";
		
		return mFilePathList.get(mSelectIndex);
	}
	
	/**
	 * Index 0 is the listed directory, so its own path is returned. Any other entry lives inside
	 * it, so that entry's parent is returned. For example, selecting /sdcard/books/a.txt gives
	 * /sdcard/books.
	 */
	public String  getCurrentDirectory(){
		String path = "";
		
		if(mFilePathList == null || mFilePathList.size() == 0){
			path = "";
		}else{
			if(mCurrentPath.equals("?TOP")){
				path = "?TOP";
			}else{//General directory.
				File nowFile = new File(mFilePathList.get(mSelectIndex));
				
				if(mSelectIndex == 0){
					path = nowFile.getPath();
				}else{//file or subfolder
					path = nowFile.getParent(); 
				}
			}
		
		}
		
		return path;
	}
	
	/**
	 * listFiles gives null for a file or an unlistable path, which counts as no child directories.
	 */
	public boolean hasChildDirectory() {
		File file = new File(getCurrentPath());
		File[] files = file.listFiles(new MyFileFilter(true));
		return files != null && files.length > 0;
	}

	@Override
	public int getCount() {
		return mFilePathList.size();
	}

	@Override
	public String getItem(int position) {
		// Out-of-range positions give null rather than throwing.
		return (mFilePathList != null ? (position < mFilePathList.size() ? mFilePathList.get(position) : null) : null);
	}

	@Override
	public long getItemId(int position) {
		// Rows are identified by path, not id, so every id is 0.
		return 0;
	}
	
	/**
	 * -1 when the path is not listed.
	 */
	public int getPathIndex(String path) {
		return (mFilePathList == null ? -1 : mFilePathList.indexOf(path));
	}
	
	/**
	 * Cuts the last four characters. Only list entries that are files reach here, and those all
	 * passed the .txt filter.
	 */
	private String noExtension(String txt) {
		return txt.substring(0, txt.length() - 4);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemLayout;
		ImageView goupImageView, imageView;
		TextView textView;
		TextView previewTextView;
		Button readBt;

		// A recycled row already holds its child views. Only new rows get the size, text settings
		// and non-focusable button below.
		if (convertView != null) {
			itemLayout = (LinearLayout)convertView;
			goupImageView = (ImageView)itemLayout.findViewById(R.id.go_up_icon);
			imageView = (ImageView)itemLayout.findViewById(R.id.book_icon);
			textView = (TextView)itemLayout.findViewById(R.id.book_name);
			readBt = (Button)itemLayout.findViewById(R.id.read_btn);
			previewTextView = (TextView)itemLayout.findViewById(R.id.book_preview);
		} else {
			itemLayout = (LinearLayout)mInflater.inflate(R.layout.book_list_item, null);
			goupImageView = (ImageView)itemLayout.findViewById(R.id.go_up_icon);
			imageView = (ImageView)itemLayout.findViewById(R.id.book_icon);
			textView = (TextView)itemLayout.findViewById(R.id.book_name);
			previewTextView = (TextView)itemLayout.findViewById(R.id.book_preview);
			readBt = (Button)itemLayout.findViewById(R.id.read_btn);
			
			// Fixed 60-pixel row height.
			itemLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 60));
			
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setTextSize(22);
			
			previewTextView.setSingleLine(true);
			previewTextView.setEllipsize(TextUtils.TruncateAt.END);
			previewTextView.setTextSize(18);
			
			// Keeps the button from taking focus, so the row itself still receives list clicks.
			readBt.setFocusable(false);
		}
		
		// Reset on every bind: a recycled row may have been the go-up row, which uses start
		// ellipsizing.
		textView.setTextColor(mTextColor);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		if(isNormalText)
			previewTextView.setTextColor(mPreViewColor);
		else
			previewTextView.setTextColor(Color.RED);
		
		// If no set visible, it will be GONE.

		goupImageView.setVisibility(View.GONE);
		readBt.setVisibility(View.GONE);
		previewTextView.setVisibility(View.GONE);
		
		// The selection decides which file shows as open and which folders show as open.
		String nowSelectPath = mFilePathList.get(mSelectIndex);
		File nowFile = new File(mFilePathList.get(position));
		String fileName = nowFile.getName();

		String path = nowFile.getPath();
		
		// The tag is the path a tap on this row leads to; the go-up row overrides it below.
		itemLayout.setTag(nowFile.getPath());
		
		if(nowFile.isFile()) {
			fileName = noExtension(fileName);
			
			// Only the selected file shows a preview. The read button appears only when
			// setPreviewText reports readable text.
			if(nowSelectPath.equals(path)){
				imageView.setImageResource(R.drawable.opentext32);
			
				//set attribute text
				previewTextView.setVisibility(View.VISIBLE);
				if(setPreviewText(mContext, previewTextView, nowFile.getPath())){
					readBt.setVisibility(View.VISIBLE);
					readBt.setBackgroundResource(mReadButtonBg);
				}
				
			}else{
			
				imageView.setImageResource(R.drawable.text32);	
			}
			
		}else if(nowFile.isDirectory()) {
			// A folder shows as open when it is the selection or one of its ancestors. The "/"
			// check stops /sdcard/book matching a selection under /sdcard/books.
			if(nowSelectPath.equals(path) || (nowSelectPath.startsWith(path) && nowSelectPath.substring(path.length()).startsWith("/")))	
				imageView.setImageResource(R.drawable.openfolder32);
			else
				imageView.setImageResource(R.drawable.folder32);
		}else
			imageView.setImageResource(R.drawable.alert_dialog_icon1);
		
		// The two root paths get fixed labels and icons in place of their names.
		if(nowFile.equals(new File("/dreye/eBook"))){
			textView.setText(mContext.getResources().getString(R.string.device_root));
			imageView.setImageResource(R.drawable.device);
		}else if(nowFile.equals(new File("/sdcard"))){
			textView.setText(mContext.getResources().getString(R.string.sdcard_root));
			imageView.setImageResource(R.drawable.sdcard);
		}else
			textView.setText(fileName);
		
		//If position == 0  and  we still in some subDirectory(not ?TOP)
		//then we draw special item (goUp).
		if(position == 0 && mCurrentPath != "?TOP") {
			// The go-up row shows its full path clipped at the start, so the deepest folder names
			// stay visible.
			textView.setText(nowFile.getPath());
			textView.setEllipsize(TextUtils.TruncateAt.START );
							
			// A root's parent is the top list, so tapping it leads to ?TOP. Other directories lead
			// to their parent.
			if(nowFile.equals(new File("/dreye/eBook")) || nowFile.equals(new File("/sdcard"))) {
				itemLayout.setTag("?TOP");
				goupImageView.setVisibility(View.VISIBLE);
				if(nowFile.equals(new File("/sdcard")))
					imageView.setImageResource(R.drawable.opensdcard);
				else
					imageView.setImageResource(R.drawable.opendevice);
			}else{
				goupImageView.setVisibility(View.VISIBLE);
				itemLayout.setTag(nowFile.getParentFile().getPath());
			}
		}
		return itemLayout;
	}
	
	private byte[] getBytes(String text, String encode) {
		// Unsupported encodings give an empty array, which nameOrder then treats as a single-byte
		// character.
		byte[] ret = new byte[0];
		
		try {
			ret = text.getBytes(encode);
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Compares File objects by their path strings. The plain case-insensitive order applies unless
	 * either path contains characters that take more than one byte in the default charset. In that
	 * case, and only when the language resource is CHS or CHT, the paths are compared character by
	 * character using the two Chinese encodings in language-dependent order.
	 */
	private Comparator nameOrder = new Comparator() {
			public int compare(Object object1, Object object2) {
				String filePath1 = object1.toString(), filePath2 = object2.toString();
				int length1 = filePath1.getBytes().length, length2 = filePath2.getBytes().length;
				
				// A byte length equal to the char length means every character is single-byte.
				if(length1 != filePath1.length() || length2 != filePath2.length()) {
					String[] encodes = new String[2];
					boolean isDBCS = false;
					
					// For any other language the names fall back to case-insensitive order.
					if(mContext.getResources().getString(R.string.language).equals("CHS")) {
						encodes[0] = mContext.getResources().getString(R.string.cn_encode);
						encodes[1] = mContext.getResources().getString(R.string.tw_encode);
					}
					else if(mContext.getResources().getString(R.string.language).equals("CHT")) {
						encodes[0] = mContext.getResources().getString(R.string.tw_encode);
						encodes[1] = mContext.getResources().getString(R.string.cn_encode);
					}
					else
						return filePath1.compareToIgnoreCase(filePath2);
					
					// Characters equal ignoring case are skipped; the first differing pair decides
					// the order.
					for(int i = 0; i < filePath1.length() && i < filePath2.length(); i++) {
						String str1 = filePath1.substring(i, i + 1), str2 = filePath2.substring(i, i + 1);
						
						if(str1.compareToIgnoreCase(str2) == 0)
							continue;
						
						byte bs1[] = str1.getBytes(), bs2[] = str2.getBytes();
						
						// Two single-byte characters compare case-insensitively. With mixed widths
						// the one with fewer bytes sorts first, so ASCII comes before multi-byte
						// characters.
						if(bs1.length == 1 && bs2.length == 1)
							return str1.compareToIgnoreCase(str2);
						else if(bs1.length != bs2.length)
							return bs1.length - bs2.length;
						
						// If only one character becomes double-byte in the primary encoding, that
						// one sorts first. If neither does, the secondary encoding is tried the
						// same way, and if neither does there either, case-insensitive order
						// applies.
						bs1 = getBytes(str1, encodes[0]);
						bs2 = getBytes(str2, encodes[0]);
						
						if(bs1.length >= 2 && bs2.length >= 2)
							isDBCS = true;
						else if(bs1.length < 2 && bs2.length < 2) {
							isDBCS = false;
							bs1 = getBytes(str1, encodes[1]);
							bs2 = getBytes(str2, encodes[1]);
						}
						else
							return bs2.length - bs1.length;
						
						if(bs1.length >= 2 && bs2.length >= 2)
							isDBCS = true;
						else if(bs1.length < 2 && bs2.length < 2)
							return str1.compareToIgnoreCase(str2);
						else
							return bs2.length - bs1.length;
						
						// In the encoding where both are double-byte, the first differing byte
						// decides, read unsigned. For example, a byte of -80 counts as 176, so
						// high code bytes sort after low ones.
						if(isDBCS) {
							for(int j = 0; j < bs1.length && j < bs2.length; j++) {
								if(bs1[j] == bs2[j])
									continue;
								
								int temp1 = bs1[j], temp2 = bs2[j];

								if(bs1[j] < 0)
									temp1 = 256 + bs1[j];
								
								if(bs2[j] < 0)
									temp2 = 256 + bs2[j];
								
								return temp1 - temp2;
							}
							
							return bs1.length - bs2.length;
						}
					}
					
					// One path is a prefix of the other ignoring case, so the shorter one sorts
					// first.
					return filePath1.length() - filePath2.length();
				}

				return filePath1.compareToIgnoreCase(filePath2);
			}
		};

	
	/**
	 * Lists whichever of the two roots exist and selects the first. If neither exists the list is
	 * empty, and getCurrentPath then returns "".
	 */
	private void showTopList(){
		previewPath = null;
		
		mCurrentPath = "?TOP";
		mFilePathList.clear();
		
		if(new File("/dreye/eBook").exists())	mFilePathList.add(new File("/dreye/eBook").getPath());
		if(new File("/sdcard").exists())		mFilePathList.add(new File("/sdcard").getPath());// sdcard
		
		mSelectIndex = 0;
	}
	
	/**
	 * refreshList
	 * 
	 * @param path  can be directory or file.
	 * 
	 * @return true if list has changed.
	 *
	 */
	public boolean refreshList(String path) {
		boolean hasChange = false;

		if(path == "?TOP") {
			showTopList();
			hasChange = true;
		}
		else {
			String fullpath = path;
			boolean isFile = false;
			File nowDirectory = new File(path);
			
			// The path is already the selected file, so nothing changes and false is returned.
			if(nowDirectory.exists() && mFilePathList.size() > 0 && mSelectIndex != 0 && 
					mSelectIndex == mFilePathList.indexOf((new File(path)).getPath()))
				return false;
			else {
				// Two cases keep the list and only move the selection. One is a file inside the
				// listed directory. The other is the directory that holds the currently selected
				// file, which selects the go-up row at index 0. For example, with /sdcard/books
				// listed, refreshList("/sdcard/books/b.txt") just moves the pointer.
				if((mFilePathList.size() > 0 && nowDirectory.isFile() && nowDirectory.getParent().equals(getCurrentDirectory())) ||
						(nowDirectory.exists() && (new File(getCurrentPath())).isFile() && (new File(getCurrentPath())).
						getParentFile().equals(nowDirectory))){// Do not refresh list , just change pointer.
					
					mSelectIndex = mFilePathList.indexOf(new File(path).getPath());
					
					// An unlisted path falls back to the directory row.
					if(mSelectIndex < 0) mSelectIndex = 0;
					
					mCurrentPath = mFilePathList.get(mSelectIndex);
					
					hasChange = true;
				}
				else {
					// For a file, its parent is listed and the file is selected afterwards through
					// fullpath.
					if(nowDirectory.isFile()) {// if use file to refresh, it will only refresh list and select the file.
						isFile = true;
						nowDirectory = nowDirectory.getParentFile();
						path = nowDirectory.getPath();
					}

					// A path that does not exist sends the browser back to the top list.
					if(nowDirectory.exists()) {
						previewPath = null;
						
						mFilePathList.clear();

						nowDirectory = new File(path);
						MyFileFilter fileFilter = new MyFileFilter(true);   // Leave only folders.
						
						File[] directoryFiles = nowDirectory.listFiles(fileFilter);
						// Folders are added first, then .txt files, and the directory is inserted
						// at 0 last. That shifts both groups by one: folder k sits at k+1 and text
						// file k at mDirectoryCount+1+k.
						mDirectoryCount = directoryFiles.length;
							
						Arrays.sort(directoryFiles, nameOrder);
				
						for (File file : directoryFiles)
							mFilePathList.add(file.getPath());
						
						fileFilter = new MyFileFilter(false);   // Only leave .txt files.
						
						File[] files = nowDirectory.listFiles(fileFilter);
						mTxtCount = files.length;
							
						Arrays.sort(files, nameOrder);
		
						for (File file : files)
							mFilePathList.add(file.getPath());
						
						mFilePathList.add(0, nowDirectory.getPath());

						if(isFile)
							mSelectIndex = mFilePathList.indexOf(new File(fullpath).getPath());
						else
							mSelectIndex = 0;
						
						// A file missing from the fresh listing selects the directory row.
						if(mSelectIndex < 0) mSelectIndex = 0;
						
						mCurrentPath = mFilePathList.get(mSelectIndex);
						
						hasChange = true;
					}
					else {
						showTopList();
						hasChange = true;
					}
				}
			}
		}

		return hasChange;
	}
	
	/**
	 * Accepts either only directories or only files whose names end in .txt in any case, as chosen
	 * at construction.
	 */
	class MyFileFilter implements FileFilter {

		boolean isDirectory;
		
		public MyFileFilter(boolean isDirectory) {
			this.isDirectory = isDirectory;
		}

		@Override
		public boolean accept(File f) {
			if (isDirectory)
				return f.isDirectory();

			return f.isFile() && f.getName().toLowerCase().endsWith(".txt");
		}

	}
	
    /**
     * Fills the preview view and returns whether the file reads as text; getView shows the read
     * button only on true. A repeat call for previewPath reuses the cached text and flag without
     * touching the file.
     */
    private boolean setPreviewText(Context context,TextView text, String path){
    	
        if(path == null || path.length() == 0){
        	text.setText("");
        	return false;
        }else if(path.equals(previewPath)){
        	text.setText(previewText);
        	return isNormalText;
        }else if(!new File(path).isFile()){
        	previewText = "";
        	text.setText(previewText);
        	isNormalText = false;
        	return isNormalText;
        }else{
        	// Set before reading, so error results are cached for the path too.
        	previewPath = path;
        }
		// A null guess means the file has no data; "OTHER" is reported as a file exception. Both
		// are shown in red.
		String encode = StaticMethod.guessEncode(path);

		if(encode==null){
			previewText = context.getResources().getString(R.string.nodatainfile);
			text.setText(previewText);
			text.setTextColor(Color.RED);
			isNormalText = false;
			return isNormalText;
		}else if(encode.equals("OTHER")){
			
			previewText = context.getResources().getString(R.string.fileexception);
			text.setText(previewText);
			text.setTextColor(Color.RED);
			isNormalText = false;
			return isNormalText;
		}
		// Restores the normal colour, since a recycled view may still be red.
		text.setTextColor(mPreViewColor);

		//set save encoding.
		CRDBHelper helper = new CRDBHelper(mContext);
		String saveEncode = helper.getBookEncode(path);
		helper.close();			
		String[] encodes=mContext.getResources().getStringArray(R.array.encodes);				
		boolean isauto=true;
		for(int i=1;i<encodes.length;i++){
			if(saveEncode.equals(encodes[i])){
				isauto=false;
				break;
			}
		}
		if(!isauto){
			encode=saveEncode;
		}
			
		try {
			// Decodes up to the first 1000 bytes, drops carriage returns and turns tabs into
			// spaces for the single-line preview, then appends "......".
			ReadFileRandom reader = new ReadFileRandom(path);
			byte[] b = new byte[1000];
			int count = reader.readBytes(b);
			reader.close();
			String temp;
			temp = new String(b, 0, count, encode);
			
			temp = temp.replaceAll("[\\r]", ""); 
			temp = temp.replaceAll("\t", " "); 
			
			previewText = (temp + "......");
			text.setText(previewText);
			isNormalText = true;
			return isNormalText;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			previewText = context.getResources().getString(R.string.fileexception);
			text.setText(previewText);
			text.setTextColor(Color.RED);
			isNormalText = false;
			return isNormalText;
		} 
    }
    
    /**
     * Each table is checked on its own, and an index past the end falls back to 0. If the button
     * table forces 0, the text colour uses 0 as well. The preview colour is a translucent form of
     * the text colour.
     */
    public void setSkin() {
    	ParamterShared sharedP = new ParamterShared(mContext);
    	int skinIndex = sharedP.getSkinIndex();
    	
    	if(skinIndex >= Constant.SKIN_PAGE_BUTTON.length)
    		skinIndex = 0;
    	
    	mReadButtonBg = Constant.SKIN_PAGE_BUTTON[skinIndex];
    	
    	if(skinIndex >= Constant.SKIN_TEXT_COLOR.length)
    		skinIndex = 0;
    	
    	mTextColor = Constant.SKIN_TEXT_COLOR[skinIndex];
    	mPreViewColor = StaticMethod.getTransparentColor(mTextColor);
    }

}
