/*
 * Shows a plain-text book file as an open two-page spread on a SurfaceView and animates page
 * turns. Bytes are read at a file offset through ReadFileRandom and decoded by getFileContents
 * with the detected encoding. getPageBmp word-wraps the text into a left and a right page bitmap
 * and counts the exact bytes each page uses, which gives the next page's offset. draw composites
 * the previous and the new bitmaps under perspective matrices while pageSizeX moves between
 * pageWidth and -pageWidth, driven by touch or by a DrawThread that repeats updateTurnPage and
 * draw. When a turn completes, draw makes byteLeftIndexNew the current offset and stores it
 * through CRDBHelper. The encoding must be set before offsets are corrected, and updatePageSize
 * must run before any page bitmap is built.
 */
package com.evmelin.ebookReader.viewAsBookPaper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.StaticMethod;
import com.evmelin.ebookReader.util.BytesEncodingDetect;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.util.ReadFileRandom;
import com.evmelin.ebookReader.util.ToastAdapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registers itself as its own SurfaceHolder.Callback, so surfaceChanged redraws the spread and
 * surfaceDestroyed stops the animation thread.
 */
public class PageView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Both references are set to the same BookPage in the constructor; mContext serves resources
     * and the database, mBookPage the activity callbacks.
     */
    protected BookPage mContext,mBookPage;
    public final static int DEFAULT_TEXT_COLOR = Color.BLACK;
    public final static int FONT_SIZE_MIN = 12;
    public final static int DEFAULT_TEXT_SIZE = 20;
    /**
     * Pixels added to pageSizeX per animation frame; its sign gives the turn direction.
     */
    public final static int DEFAULT_TURN_SPEED = 107;
    private final int NONE_SIDE = 0;
    private final int LEFT_SIDE = 1;
    private final int RIGHT_SIDE = 2;
    /**
     * Bytes read for laying out one page, set in updatePageSize. It is static, so every PageView
     * shares the value from the most recent layout.
     */
    private static int BYTE_ONCE = 0;
    private String mTitle;
    private String mFolderName;
    private Rect mTextZoneLeft;
    private Rect mTextZoneRight;
    private String mFilePath = null;
    private String mCurrentText;
    private String mCurrentTextOld;
    /**
     * 0 for byte-oriented multi-byte encodings, 1 or 2 for encodings whose name starts with "UNI"
     * (2 when the file starts with FE FF), 3 for names starting with "UTF". correctIndex,
     * getPageBmp and getFileContents branch on it.
     */
    private int mTextStyle = 0;
    /**
     * Bytes assumed per ASCII char (mByteSizeEn) and per non-ASCII char (mByteSizeCh) when turning
     * laid-out chars back into file offsets; mByteSizeAll is the file length.
     */
    private int mByteSizeAll, mByteSizeCh, mByteSizeEn;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize = DEFAULT_TEXT_SIZE;
    /**
     * Gap in pixels between lines; recomputed from textSize in updatePageSize, because textSize
     * can change after construction.
     */
    private int textSpaceV = textSize / 5;
    private int textMarginH = 22;
    private int textMarginTop = 18;
    private int textMarginBottom = 22;
    private int pageWidth, pageHeight;
    private ReadFileRandom mReadFileRandom;
    private DrawThread thread;
    private SurfaceHolder mSurfaceHolder;
    private boolean mIsPlaying = false;

    /**
     * File offset of the first char on the left page of the spread currently shown; it only
     * changes when draw completes a turn.
     */
    private int byteLeftIndexNow = 0;
    /**
     * Start offset of the right page, written by getPageBmp when it lays out a left page, so the
     * left page must always be laid out first.
     */
    private int byteRightIndexNow = 0;
    /**
     * Offset of the spread that is prepared in pageLeft and pageRight while a turn is pending;
     * abandonTurnPage sets it back to byteLeftIndexNow.
     */
    private int byteLeftIndexNew = 0;
    /**
     * Offset just after the right page of the latest layout, i.e. the start of the following
     * spread; 0 until a right page has been laid out.
     */
    private int byteLeftIndexNext = 0;
    private int mZoneMarginH = 26;
    /**
     * Widest strip in pixels drawn for the stack of pages at the outer edges: 26 - 8 = 18.
     */
    private int bookThick = mZoneMarginH - 8;

    /**
     * -1 means no gesture is active, so ACTION_MOVE events are ignored until the next accepted
     * ACTION_DOWN.
     */
    private int touchDownX = -1;
    private int touchDownY = -1;
    private int mTouchedSide = NONE_SIDE;

    /**
     * Bitmaps of the spread being turned to; after a completed turn they are also the spread on
     * screen.
     */
    private Bitmap pageLeft = null;
    private Bitmap pageRight = null;
    /**
     * Copies of the spread shown before the last updatePageBmp, drawn on whichever half the
     * turning leaf has not yet covered.
     */
    private Bitmap pageLeftOld = null;
    private Bitmap pageRightOld = null;

    private Bitmap mPageSide = null;
    private Bitmap mPageSideTurn = null;
    private Bitmap mPageShadow = null;
    private Bitmap mPageLight = null;
    private Bitmap mPageSideWave = null;
    private Bitmap mPageShadowWave = null;
    private Bitmap mPageLightWave = null;
    private Bitmap mNailBmp;
    private Bitmap mBookBg = null;
    private Bitmap mBookBgMid = null;
    private Bitmap mPageBg = null;
    private boolean mIsHead = true;// 当前页面是否显示书头
    private boolean mIsEnd = true;// 当前页面是否显示文章结尾
    private int mBgColor = Color.rgb(0x5a, 0x4c, 0x2b);
    /**
     * Current per-frame step of the turn; mTurnStartSpeed is the base step to which updateTurnPage
     * returns.
     */
    private float mTurnSpeed = DEFAULT_TURN_SPEED;
    private float mTurnStartSpeed = DEFAULT_TURN_SPEED;
    /**
     * Position of the turning leaf's outer edge relative to the spine: pageWidth means flat on the
     * right, -pageWidth flat on the left, and the sign tells which half the leaf is over. At field
     * initialisation pageWidth is still 0; refreshObjects sets the real value.
     */
    private float pageSizeX = pageWidth;
    private float pageSizeXOld;// 上一次界面大小

    /**
     * Last finger x and the x of the last redraw; a move redraws only after the finger has
     * travelled at least moveMin pixels from mTouchXOld.
     */
    private int mTouchX = -1;
    private int mTouchXOld = -1;

    private ArrayList<Integer> charIndexList = new ArrayList<Integer>();       // 上页的字符位置列表

    /**
     * Canvas size in pixels; updatePageSize derives both text zones from it.
     */
    private int mCanvasWidth = -1,mCanvasHeight = -1;

    private int movDis = 0;// 手指划动的距离
    private String encoding = null;
    /**
     * Becomes false once the file is found missing; isFileExist then returns false without
     * checking again, which blocks touch handling and text reads.
     */
    private boolean mControllable = true;

    private boolean mIsSelectMode = false;
    private boolean mIsNeedCorrectSelect = false;
    /**
     * Cell on which the selection drag started; the displayed range is reordered from it on each
     * move.
     */
    private int mStartIndexRaw = -1;
    /**
     * Inclusive range of selected cells. A start equal to the cell list size with an end of -1
     * marks an empty selection, for which draw's highlight loop draws nothing.
     */
    private int mStartIndex = -1;
    private int mEndIndex = -1;

    /**
     * Chooses which page's cell list and text the selection works on; set by the x position of
     * each ACTION_DOWN.
     */
    private boolean mIsLeftSideInSelectMode = true;
    /**
     * Set once a drag has actually bent the page, so that releasing back at or behind the start
     * point abandons the turn instead of completing it.
     */
    private boolean mIsMovedPage = false;
    private ArrayList<TextCell> mTextCellListLeft;
    private ArrayList<TextCell> mTextCellListRight;
    /**
     * Dirty rectangle locked for the previous animation frame; it is merged with the current one
     * so the pixels of the earlier leaf and shadow are repainted.
     */
    private Rect mDrawRectOld = null;
    /**
     * Widths of the page-edge strips for the new and old spreads; -1 means not yet computed, and
     * getPageBmp then copies the new width into the old one.
     */
    private int mBookThickLeft = -1;
    private int mBookThickRight = -1;
    private int mBookThickLeftOld = -1;
    private int mBookThickRightOld = -1;
    /**
     * Decoded text of exactly the bytes each page shows; getSelectedText indexes into it with the
     * cells' char positions.
     */
    private String mStrToShowLeft;
    private String mStrToShowRight;

    float titleTextSize;
    float mTitleLengthPixs;
    float mFolderNameLengthPixs;
    private float timeLength;
    private float percentLength;
    private float progressLength;

    /**
     * The canvas size has to be known before initView, because updatePageSize builds the text
     * zones from mCanvasWidth and mCanvasHeight.
     */
    public PageView(BookPage context,int width,int height) {
        super(context);
        mContext = context;
        mStrToShowLeft = "";
        mStrToShowRight = "";
        mTextCellListLeft = new ArrayList<TextCell>();
        mTextCellListRight = new ArrayList<TextCell>();
        mBookPage = context;
        this.mCanvasWidth = width;
        this.mCanvasHeight = height;
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        initView(holder);
    }

    /**
     * Only stores the size; it takes effect at the next refreshObjects, which calls
     * updatePageSize.
     */
    public void setCanvasSize(int width, int height){
        this.mCanvasWidth = width;
        this.mCanvasHeight = height;
    }

    /**
     * Opens the last book, restores and corrects its saved offset, loads bitmaps and builds the
     * first spread.
     */
    private void initView(SurfaceHolder surfaceHolder) {
        mControllable = true;
        mSurfaceHolder = surfaceHolder;

        mFilePath = mContext.getLastBook();

        mReadFileRandom = new ReadFileRandom(mFilePath);

        // The length must be known before setTextEncode, which sizes its header buffer from
        // mByteSizeAll.
        mByteSizeAll=(int) mReadFileRandom.getFileLength();
        // Must come before correctIndex, which relies on mTextStyle and mByteSizeCh.
        setTextEncode();
        CRDBHelper helper = new CRDBHelper(mContext);
        byteLeftIndexNow = helper.queryBookLastViewPoint(mFilePath);
        // A saved offset may point inside a multi-byte char; correcting it keeps the first page
        // from starting with garbled text.
        byteLeftIndexNow = correctIndex(byteLeftIndexNow);
        helper.updateBookLastViewPoint(mFilePath, getCurrentOffset());
        helper.close();
        mFolderName = new File(mFilePath).getParentFile().getName();
        mTitle = StaticMethod.noExtension(new File(mFilePath).getName());
        // Offsets outside the file start the book from its beginning.
        if (byteLeftIndexNow < 0 || byteLeftIndexNow >= mByteSizeAll)
            byteLeftIndexNow = 0;
        byteLeftIndexNew = byteLeftIndexNow;
        loadResources();
        // Clears the page history, keeps the encoding, skips reloading paper because loadResources
        // just loaded it, and builds the scaled side bitmaps.
        refreshObjects(true, false, false, true);
        this.setClickable(false);
    }

    /**
     * Decodes the shadow, light and nail bitmaps that do not depend on the chosen paper, then the
     * paper set.
     */
    private void loadResources() {
        Resources rs = mContext.getResources();
        mPageShadow = BitmapFactory.decodeResource(rs, R.drawable.page_shadow_turn);
        mPageLight = BitmapFactory.decodeResource(rs, R.drawable.page_shadow_side);
        mPageShadowWave = BitmapFactory.decodeResource(rs, R.drawable.turn_shadow);
        mPageLightWave = BitmapFactory.decodeResource(rs, R.drawable.turn_light);
        mNailBmp = BitmapFactory.decodeResource(rs, R.drawable.nail);
        loadPaper();
    }

    /**
     * Recycles the current paper bitmaps and decodes the set picked in the preferences.
     */
    private void loadPaper() {
        Resources rs = mContext.getResources();

        destoryBitmap(mPageBg);
        destoryBitmap(mPageSide);
        destoryBitmap(mBookBg);
        destoryBitmap(mBookBgMid);

        ParamterShared shared = new ParamterShared(getContext());
        int index = shared.getPaperIndex();
        // Each index is clamped to its own array, so a paper index of 5 with 3 entries uses entry
        // 2; the arrays may differ in length.
        mPageBg = BitmapFactory.decodeResource(rs, Constant.PAPER_PAGE[Math.min(index, Constant.PAPER_PAGE.length-1)]);
        mPageSide = BitmapFactory.decodeResource(rs, Constant.PAPER_PAGE_SIDE[Math.min(index, Constant.PAPER_PAGE_SIDE.length-1)]);
        mBookBg = BitmapFactory.decodeResource(rs, Constant.PAPER_BG[Math.min(index, Constant.PAPER_BG.length-1)]);
        mBookBgMid = BitmapFactory.decodeResource(rs, Constant.PAPER_BG_MIDDLE[Math.min(index, Constant.PAPER_BG_MIDDLE.length-1)]);
    }

    /**
     * Needs mPageBg, bookThick and pageHeight, so it runs after loadPaper and updatePageSize.
     */
    private void setBitmaps(){
        mPageSideWave = getWaveSideBitmap();
        // The edge strip is scaled to the full thickness and page height; drawPageSide then crops
        // the width it needs.
        mPageSide = Bitmap.createScaledBitmap(mPageSide, bookThick, pageHeight, true);
        mPageSideTurn = getTurnBitmap(mPageSide);
    }

    /**
     * A negative target width gives a negative x scale, so the result is a horizontally mirrored
     * copy of the same size, used for the left book edge.
     */
    public static Bitmap getTurnBitmap(Bitmap bm) {
        return Bitmap.createScaledBitmap(bm, -bm.getWidth(), bm.getHeight(), true);
    }

    /**
     * Builds the strip drawn along the fold of a turning page: the paper's colours under the alpha
     * of the mask bitmap.
     */
    private Bitmap getWaveSideBitmap(){
        Bitmap maskWave = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.turn_mask);
        int w = maskWave.getWidth(),h = maskWave.getHeight();
        Bitmap bmpDrawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpDrawing);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // The paper's leftmost w columns over its full height are stretched to the mask's size.
        canvas.drawBitmap(mPageBg, new Rect(0, 0, w, mPageBg.getHeight()),
                new RectF(0, 0, w, h), paint);
        int[] pixMask = new int[w * h];
        int[] pix = new int[w * h];
        maskWave.getPixels(pixMask, 0, w, 0, 0, w, h);
        bmpDrawing.getPixels(pix, 0, w, 0, 0, w, h);
        for(int y = 0;y<h;y++){
            for(int x = 0;x<w;x++){
                int index = y * w + x;
                // Keeps the mask's alpha and the paper's RGB: a mask alpha of 0x80 over paper
                // 0xFFEEDDCC gives 0x80EEDDCC.
                int a = (pixMask[index] >> 24) & 0xff;
                int r = (pix[index] >> 16) & 0xff;
                int g = (pix[index] >> 8) & 0xff;
                int b = pix[index] & 0xff;
                pix[index] = a << 24 | r << 16 | g << 8 | b;
            }
        }
        bmpDrawing.setPixels(pix, 0, w, 0, 0, w, h);
        return bmpDrawing;
    }

    // 获取下一页第一个字符的位置
    private int getNextCharIndex(int indexNowLeft) {
        // Offsets already in charIndexList came from real forward layouts, so they are reused when
        // going forward through history.
        int indexNextLeft;
        int nowIndex = charIndexList.indexOf(indexNowLeft);
        if (nowIndex >= 0 && nowIndex < charIndexList.size() - 1) {
            indexNextLeft = charIndexList.get(nowIndex + 1);
        } else {
            if (charIndexList.size() == 0) {
                charIndexList.add(indexNowLeft);
            }
            // byteLeftIndexNext already holds the end of the right page laid out last; otherwise
            // two page lengths are measured from the current offset.
            if (byteLeftIndexNext > 0)
                indexNextLeft = byteLeftIndexNext;
            else {
                int indexNowRight = indexNowLeft + byteSizeInThisPage(indexNowLeft);
                indexNextLeft = indexNowRight + byteSizeInThisPage(indexNowRight);
            }
            // Only appends when the current offset is the last one recorded, so the list stays a
            // run of consecutive spreads.
            if (charIndexList.size() == 0
                    || charIndexList.contains(indexNowLeft)
                    && !charIndexList.contains(indexNextLeft)) {
                charIndexList.add(indexNextLeft);
                // Caps the history at 1000 spreads by dropping the oldest offset.
                if (charIndexList.size() > 1000) {
                    charIndexList.remove(0);
                }
            }
        }
        return indexNextLeft;
    }

    // 获取上一页的第一个字符的位置
    private int getPreviousCharIndex(int indexNowLeft) {
        // Going back prefers the recorded offset, because backward measuring wraps lines
        // differently from forward layout and could land on another spread start.
        int indexPreviousLeft;
        int nowIndex = charIndexList.indexOf(indexNowLeft);
        if (nowIndex > 0) {
            indexPreviousLeft = charIndexList.get(nowIndex - 1);
        } else {
            // Without a recorded predecessor the history no longer matches, so it is cleared
            // before measuring backwards.
            charIndexList.clear();

            // previousPageStart returns the start offset of the page ending at its argument,
            // so two calls reach the previous spread's left page.
            int indexPreviousRight = previousPageStart(indexNowLeft);
            indexPreviousLeft = previousPageStart(indexPreviousRight);

            // A page starting with a line break is moved past it so it does not open with an empty
            // line.
            if (getFileContents(indexPreviousLeft, 10).startsWith("\n")) {
                indexPreviousLeft ++;
            }
            // Stepping one byte may land inside a multi-byte char, so the offset is aligned again.
            indexPreviousLeft = correctIndex(indexPreviousLeft);
        }
        return indexPreviousLeft;
    }

    /**
     * Counts, from the end of a block of size bytes at index, the run of bytes with the high bit
     * set (negative as Java bytes). For bytes 41 B0 A1 C4 it returns 3.
     */
    private int checkAnsiText(int index, int size){
        int count;
        byte[] bts = getFileBytes(index, size);
        for (count=0;count<bts.length;count++) {
            if (bts[bts.length - 1 - count] >= 0) {
                return count;
            }
        }
        // A block at the start of the file with no ASCII byte is all high bytes, so its length is
        // the count.
        if (index == 0) {
            return bts.length;
        }
        // -1 tells correctIndex that the block held no ASCII byte and it must read further back.
        return -1;
    }

    private int correctIndex(int index){// 重新校准页码，避免出现乱码
        int indexLeft = index;
        if (indexLeft == 0) {
            return 0;
        }
        // Scans back in 1000-byte blocks ending at the offset; trailingHighBytes stays -1 until a
        // block contains an ASCII byte.
        int count,size = 1000,startPos = indexLeft - size,trailingHighBytes = -1;
        // In the two-byte styles every char is mByteSizeCh bytes, so rounding down aligns the
        // offset: 5001 becomes 5000.
        if (mTextStyle == 1 || mTextStyle == 2) {// Unicode
            indexLeft = indexLeft / mByteSizeCh * mByteSizeCh;
            return indexLeft;
        } else if (mTextStyle != 0){// UTF-8
            byte[] bts = getFileBytes(indexLeft, 3);
            for (count = 0; count < bts.length; count++) {
                if (bts[count] >= -64) {
                    break;
                }
            }
            if (count == 0) {
                return indexLeft;
            } else {
                return indexLeft + count;
            }
        }
        // Stops after about 500 blocks; only the first block ends at the offset, but each later
        // block lies a further 1000 bytes back, an even number, so the parity of the run found is
        // unchanged.
        while (trailingHighBytes < 0 && indexLeft - startPos < size * 500) {
            // Near the file start the last block covers bytes 0 up to the offset, and
            // checkAnsiText then always returns a count.
            if (startPos < 0) {
                startPos = 0;
                size = indexLeft;
            }
            trailingHighBytes = checkAnsiText(startPos, size);
            startPos -= size;
        }
        if (trailingHighBytes < 0) {
            // The search limit was reached without an ASCII byte; the offset is returned
            // unchanged.
            Log.e("SORRY", "Correcting Failed!");
        } else {
            // trailingHighBytes is the number of high-bit bytes at the end of the last block read.
            // An odd count means the offset sits on the second byte of a two-byte character, so it
            // steps back one: three such bytes before 5000 give 4999.
            if (trailingHighBytes % 2 == 0) {
                return indexLeft;
            } else {
                return indexLeft - 1;
            }
        }
        return indexLeft;
    }

    /**
     * Starts a new DrawThread animating from the current pageSizeX; a negative speed turns forward
     * towards -pageWidth, a positive one turns back towards pageWidth.
     */
    private void playStart(float speed) {
        mIsPlaying = true;
        mTurnSpeed = speed;
        // Clearing the touch start makes later ACTION_MOVE events of the same gesture do nothing
        // while the animation runs.
        touchDownX = -1;
        touchDownY = -1;
        thread = new DrawThread();
        thread.setRun(true);
        thread.start();
    }

    /**
     * Also true while the thread is still alive after draw cleared mIsPlaying, so new gestures
     * wait until the thread has exited.
     */
    public boolean getIsPlaying(){
        return mIsPlaying || (thread != null && thread.isAlive());
    }

    /**
     * Handles page-turn gestures; the leaf follows the finger and the turn is completed or
     * abandoned on release. Always consumes the event.
     */
    private boolean doTouch(MotionEvent event) {
        // While a sub dialog is shown the spread ignores touches.
        if (mBookPage.isSubDialogShowing()){
            return true;
        }
        if (getIsPlaying()){// 对确保内容滑动完成
            touchDownX = -1;
            touchDownY = -1;
            return true;
        }
        // moveMin is the smallest finger travel in pixels that triggers a redraw.
        int moveX, moveMin = 4;
        movDis = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsMovedPage = false;
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                // The right half selects the next spread; touches below pageHeight fall in neither
                // rectangle and start nothing.
                if (new Rect(mCanvasWidth / 2, 0, mCanvasWidth,pageHeight)
                        .contains(touchDownX, touchDownY)) {
                    if (mIsEnd) {// 判断是否为最后一页
                        Log.e("Sorry!", "Is End");
                        break;
                    }
                    // The next spread is only built if it is not already prepared for that side,
                    // e.g. after a gesture that ended without ACTION_UP.
                    if (mTouchedSide != RIGHT_SIDE) {
                        mTouchedSide = RIGHT_SIDE;
                        byteLeftIndexNew = getNextCharIndex(byteLeftIndexNow);
                        updatePageBmp(byteLeftIndexNew);
                    }
                } else if (new Rect(0, 0, mCanvasWidth / 2, pageHeight)
                        .contains(touchDownX, touchDownY)) {
                    if (mIsHead) {// 判断是否为第一页
                        Log.e("Sorry!", "Is Head");
                        break;
                    }
                    // Same for the previous spread; changing side rebuilds the bitmaps from the
                    // current offset.
                    if (mTouchedSide != LEFT_SIDE) {
                        mTouchedSide = LEFT_SIDE;
                        byteLeftIndexNew = getPreviousCharIndex(byteLeftIndexNow);
                        updatePageBmp(byteLeftIndexNew);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A rejected or interrupted ACTION_DOWN leaves touchDownX at -1, so the move is
                // ignored.
                if (touchDownX < 0){
                    break;
                }
                moveX = (int) event.getX();
                // mTouchXOld advances only after a move of at least moveMin, which throttles
                // redraws for tiny movements.
                if (mTouchX != moveX) {
                    if (Math.abs(moveX - mTouchXOld) >= moveMin){
                        mTouchXOld = mTouchX;
                    }
                    mTouchX = moveX;
                }

                movDis = Math.abs(touchDownX - moveX);
                // Dragging back past the start point keeps the leaf flat on its own side, and draw
                // shows the old spread.
                if (mTouchedSide == RIGHT_SIDE && moveX >= touchDownX) {
                    pageSizeX = pageWidth;
                    draw();
                    break;
                }
                if (mTouchedSide == LEFT_SIDE && moveX <= touchDownX) {
                    pageSizeX = -pageWidth;
                    draw();
                    break;
                }
                if (mTouchedSide == RIGHT_SIDE && moveX < touchDownX) {
                    if (Math.abs(moveX - mTouchXOld) >= moveMin) {
                        mIsMovedPage = true;
                        // The leaf follows the finger: with pageWidth 300 and a drag of 120 px to
                        // the left, pageSizeX is 180.
                        pageSizeX = pageWidth - movDis;
                        // Zero is avoided because draw divides by |pageSizeX| for the fold angle
                        // and uses its sign to pick the half; a drag longer than two page widths
                        // is clamped.
                        if (pageSizeX == 0){
                            pageSizeX = 1;
                        }
                        if (pageSizeX < -pageWidth) {
                            pageSizeX = -pageWidth;
                        }
                        draw();
                    }
                } else if (mTouchedSide == LEFT_SIDE && moveX > touchDownX) {
                    if (Math.abs(moveX - mTouchXOld) >= moveMin) {
                        mIsMovedPage = true;
                        pageSizeX = movDis - pageWidth;
                        if (pageSizeX == 0){
                            pageSizeX = -1;
                        }
                        if (pageSizeX > pageWidth) {
                            pageSizeX = pageWidth;
                        }
                        draw();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                moveX = (int) event.getX();
                movDis = Math.abs(touchDownX - moveX);
                // On release after a right-side gesture the turn is either abandoned or animated
                // to completion.
                if (mTouchedSide == RIGHT_SIDE) {
                    // Released at or right of the start after bending the page: the old spread is
                    // restored.
                    if (mIsMovedPage && moveX >= touchDownX){
                        abandonTurnPage();
                        // Building the next spread may have set mIsEnd; the restored spread is not
                        // the last, because ACTION_DOWN refused to start on the last one.
                        if (mIsEnd){
                            mIsEnd = false;
                        }
                    } else {
                        // A tap without movement leaves pageSizeX at pageWidth, so a tap also
                        // turns the whole page.
                        pageSizeX = pageWidth - movDis;
                        if (moveX >= touchDownX) {
                            pageSizeX = pageWidth;
                        }
                        setTurnSpeed(DEFAULT_TURN_SPEED);
                        if (pageSizeX < -pageWidth) {
                            pageSizeX = -pageWidth;
                        }
                        // The negative speed always carries the leaf on to -pageWidth, completing
                        // the turn from wherever it was released.
                        playStart(-mTurnStartSpeed);
                    }
                } else if (mTouchedSide == LEFT_SIDE) {
                    if (mIsMovedPage && moveX <= touchDownX) {
                        abandonTurnPage();
                        // Building the previous spread may have set mIsHead; the restored spread
                        // is not the first, because ACTION_DOWN refused to start there.
                        if (mIsHead){
                            mIsHead = false;
                        }
                    } else {
                        pageSizeX = movDis - pageWidth;
                        if (moveX <= touchDownX) {
                            pageSizeX = -pageWidth;
                        }
                        setTurnSpeed(DEFAULT_TURN_SPEED);
                        if (pageSizeX > pageWidth) {
                            pageSizeX = pageWidth;
                        }
                        playStart(mTurnStartSpeed);
                    }
                }
                // Reset so goNextPage and goPreviousPage called later start from a flat page.
                movDis = 0;
                touchDownX = -1;
                touchDownY = -1;
                break;
            // Other actions such as a cancel end the gesture but keep mTouchedSide and the
            // prepared bitmaps, which the next ACTION_DOWN on that side reuses.
            default:
                touchDownX = -1;
                touchDownY = -1;
                break;
        }
        return true;
    }

    /**
     * Selects text with one finger on one page: ACTION_DOWN picks the start cell, ACTION_MOVE
     * extends the range, and touching the current selection opens the dialog.
     */
    private boolean doTouchInSelectMode(MotionEvent event) {
        ArrayList<TextCell> textCellList = mTextCellListLeft;
        if (!mIsLeftSideInSelectMode) {
            textCellList = mTextCellListRight;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mBookPage.isSelectWordsDialogShowing()) {
                    break;
                }
                // A touch inside the current selection hands the selected text to the dialog
                // instead of starting a new selection.
                if (isTouchSelectedText(event.getX(),event.getY())){
                    showSelectWordsDialog();
                    break;
                }
                // The page that the selection works on is decided on each ACTION_DOWN by the
                // touched half.
                if (event.getX() > mCanvasWidth / 2) {
                    mIsLeftSideInSelectMode = false;
                } else {
                    mIsLeftSideInSelectMode = true;
                }
                // Clears any previous selection, and redraws only if something was highlighted.
                if (mStartIndex != textCellList.size() || mEndIndex != -1) {
                    mStartIndex = textCellList.size();
                    mEndIndex = -1;
                    draw();
                }
                pickStartCell(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBookPage.isSelectWordsDialogShowing()) {
                    break;
                }
                if (textCellList == null || textCellList.size() == 0) {
                    break;
                }
                // endIndex maps the finger to a cell; -1 means the page has no cells.
                int endIndexTmp = endIndex(event.getX(), event.getY());
                int startIndexTmp = mStartIndexRaw;
                // When the start was picked from a gap, pickStartCell chose the following cell, so
                // a backward drag moves the start one cell back to the cell before the gap.
                if (mIsNeedCorrectSelect && mStartIndexRaw > 0
                        && endIndexTmp <= mStartIndexRaw) {
                    startIndexTmp = mStartIndexRaw - 1;
                }
                // Swaps without a temporary so that start is never after end: start 7, end 3 gives
                // 10, then end 7, then start 3.
                if (startIndexTmp > endIndexTmp){
                    startIndexTmp = startIndexTmp + endIndexTmp;
                    endIndexTmp = startIndexTmp - endIndexTmp;
                    startIndexTmp = startIndexTmp - endIndexTmp;
                }
                // Redraws only when the range changed, avoiding a full-surface redraw on every
                // move event.
                if (startIndexTmp != mStartIndex || endIndexTmp != mEndIndex) {
                    mStartIndex = startIndexTmp;
                    mEndIndex = endIndexTmp;
                    draw();
                }
                break;
            // Lifting the finger keeps the selection, so it can be tapped to open the dialog.
            case MotionEvent.ACTION_UP:
                break;
            // Cancel and other actions clear the selection.
            default:
                if (mStartIndex != textCellList.size() || mEndIndex != -1) {
                    mStartIndex = textCellList.size();
                    mEndIndex = -1;
                    draw();
                }
                break;
        }
        return true;
    }
    public int getNowPercent() {
        return getNowPercent(byteLeftIndexNow);
    }

    /**
     * Returns the reading progress for an offset, as shown in the footer and used by
     * jumpToPercent.
     */
    private int getNowPercent(int offset) {
        // The flags win over the offset: the last spread reads 100 even if it is also the first.
        if (mIsEnd) {
            return 100;
        } else if (mIsHead) {
            return 0;
        }
        // offsets close to the end of the file count as 100%
        int offset100 = mByteSizeAll - BYTE_ONCE / 4;
        // Offsets within a quarter page of the end count as 100%; when a page is large compared
        // with the file, the threshold becomes the midpoint between 99% and the end. For 100000
        // bytes and BYTE_ONCE 2400, offset100 is 99400 and offset99 is 99004.
        int offset99 = mByteSizeAll * 99 / 100 + 4;
        if (offset100 <= offset99) {
            offset100 = offset99 + (mByteSizeAll - offset99) / 2;
        }
        if (offset + 3 >= offset100) {
            return 100;
        }
        // Truncates: offset 40500 of 100000 gives 40.
        return (int) ((float) offset / mByteSizeAll * 100);
    }


    /**
     * Turns to the spread at a given percent, animating forward or back.
     */
    public void jumpToPercent(int percent){
        int nowPercent = getNowPercent();
        if (mIsEnd && (percent >= nowPercent || mIsHead)) {
            // Current page is the last or first. no need setting BOF or EOF bookmark.
            return;
        }
        int offset;
        // Start of the final page, measured back from the end of the file and moved past a leading
        // line break.
        int offsetEnd = previousPageStart(mByteSizeAll);
        if (getFileContents(offsetEnd, 10).startsWith("\n")) {
            offsetEnd ++;
        }
        if (percent == 100) {
            offset = offsetEnd;
        } else if (percent == 0){
            offset = 0;
        } else {
            // The offset for a percent is a linear share of the file plus 4: 40% of 100000 bytes
            // is 40004.
            offset = mByteSizeAll * percent / 100 + 4;
        }
        // Skips the jump when the current spread already shows the requested percent: at offset
        // 40500 (40%) a request for 40 gives 40004, which is not ahead of the current offset.
        if ((nowPercent >= percent && byteLeftIndexNow <= offset)
                || nowPercent <= percent && byteLeftIndexNow >= offset) {
            return;
        }
        // Never jumps past the final page.
        if (offset > offsetEnd) {
            offset = offsetEnd;
        }
        offset = correctIndex(offset);
        jumpToOffset(offset);
    }

    /**
     * Turns to the spread starting at a given offset, animating in the direction of the move.
     */
    public void jumpToOffset(int offset){
        if (offset == byteLeftIndexNow) {
            // compare with current offset first, if same, do nothing
            return;
        } else if (mIsEnd && offset >= byteLeftIndexNow) {
            return;
        } else if (offset >= mByteSizeAll) {
            offset = 0;
        }
        // The history is kept only if it already contains the target; otherwise its entries would
        // no longer be consecutive spreads.
        if (!charIndexList.contains(offset)) {
            charIndexList.clear();
        }
        // A forward jump is animated as a right-side turn from a flat page, a backward one as a
        // left-side turn.
        if (offset >= byteLeftIndexNow) {
            pageSizeX = pageWidth;
            mTouchedSide = RIGHT_SIDE;
            byteLeftIndexNew = offset;
            updatePageBmp(byteLeftIndexNew);
            playStart(-mTurnStartSpeed);
        } else {
            pageSizeX = -pageWidth;
            mTouchedSide = LEFT_SIDE;
            byteLeftIndexNew = offset;
            updatePageBmp(byteLeftIndexNew);
            playStart(mTurnStartSpeed);
        }
    }

    /**
     * Programmatic forward turn; ignored at the end of the book or while a turn is still running.
     */
    public void goNextPage() {
        if (mIsEnd || (thread != null && thread.isAlive())){
            return;
        }
        // movDis is non-zero only right after a drag event, so a turn requested mid-drag continues
        // from the finger's position.
        pageSizeX = pageWidth - movDis;
        // If the left spread was prepared, the leaf restarts flat at pageWidth; a spread already
        // prepared for the right side is reused.
        if (mTouchedSide != RIGHT_SIDE) {
            if (mTouchedSide == LEFT_SIDE) {
                pageSizeX = pageWidth;
            }
            mTouchedSide = RIGHT_SIDE;
            byteLeftIndexNew = getNextCharIndex(byteLeftIndexNow);
            updatePageBmp(byteLeftIndexNew);
        }
        playStart(-mTurnStartSpeed);
    }
    /**
     * Programmatic backward turn, mirroring goNextPage.
     */
    public void goPreviousPage() {
        if (mIsHead || (thread != null && thread.isAlive())){
            return;
        }
        pageSizeX = movDis - pageWidth;
        if (mTouchedSide != LEFT_SIDE) {
            if (mTouchedSide == RIGHT_SIDE) {
                pageSizeX = -pageWidth;
            }
            mTouchedSide = LEFT_SIDE;
            byteLeftIndexNew = getPreviousCharIndex(byteLeftIndexNow);
            updatePageBmp(byteLeftIndexNew);
        }
        playStart(mTurnStartSpeed);
    }

    /**
     * Returns the bounding rectangle of both; a null side yields the other, and two nulls yield
     * null, which lockCanvas treats as the whole surface.
     */
    public Rect spliceRect(Rect a, Rect b){
        if (a == null){
            return b;
        } else if (b == null){
            return a;
        }
        return new Rect(Math.min(a.left, b.left),Math.min(a.top, b.top),
                Math.max(a.right, b.right), Math.max(a.bottom, b.bottom));
    }

    /**
     * Paints the book cover behind the pages, or the plain background colour when the cover
     * bitmaps are missing.
     */
    private void drawBookBg(Canvas canvas,Paint paint){
        if (mBookBg == null || mBookBgMid == null){
            canvas.drawColor(mBgColor);
            return;
        }
        int h;
        Matrix matrix = new Matrix();
        h = mBookBg.getHeight();
        // srcFloatArray lists the bitmap corners top-left, bottom-left, top-right, bottom-right;
        // each destination array maps those four corners, mirroring by swapping them.
        float[] src = srcFloatArray(mBookBg);
        // Top-right corner piece, stretched over the right half with its own height.
        float[] dst = new float[]{mCanvasWidth / 2, 0, mCanvasWidth / 2, h,
                mCanvasWidth, 0, mCanvasWidth, h};
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        canvas.drawBitmap(mBookBg, matrix, paint);
        // Bottom-right piece, flipped vertically.
        dst = new float[]{mCanvasWidth / 2, mCanvasHeight,
                mCanvasWidth / 2, mCanvasHeight - h,
                mCanvasWidth, mCanvasHeight,
                mCanvasWidth, mCanvasHeight - h};
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        canvas.drawBitmap(mBookBg, matrix, paint);
        // Top-left piece, flipped horizontally.
        dst = new float[]{mCanvasWidth / 2, 0,
                mCanvasWidth / 2, h,
                0, 0,
                0, h};
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        canvas.drawBitmap(mBookBg, matrix, paint);
        // Bottom-left piece, flipped both ways.
        dst = new float[]{mCanvasWidth / 2, mCanvasHeight,
                mCanvasWidth / 2, mCanvasHeight - h,
                0, mCanvasHeight,
                0, mCanvasHeight - h};
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        canvas.drawBitmap(mBookBg, matrix, paint);

        // The middle piece fills each outer edge between the top and bottom corner pieces.
        int middleWidth = mBookBgMid.getWidth();
        src = srcFloatArray(mBookBgMid);
        // Right edge as is.
        dst = new float[]{mCanvasWidth - middleWidth, h,
                mCanvasWidth - middleWidth, mCanvasHeight - h,
                mCanvasWidth, h,
                mCanvasWidth, mCanvasHeight - h};
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        canvas.drawBitmap(mBookBgMid, matrix, paint);

        // Left edge mirrored.
        dst = new float[]{middleWidth, h,
                middleWidth, mCanvasHeight - h,
                0, h,
                0, mCanvasHeight - h};
        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        canvas.drawBitmap(mBookBgMid, matrix, paint);
    }

    /**
     * Draws the stacked-page edges beside the outer sides of the text zones; a width of 0, as on
     * the first or last spread, draws nothing.
     */
    private void drawPageSide(int thickLeft, int thickRight, Canvas canvas, Paint paint){
        if (thickLeft > 0) {
            // The mirrored strip is cropped to its rightmost thickLeft columns and placed against
            // the left zone's left edge.
            canvas.drawBitmap(mPageSideTurn, new Rect(mPageSide.getWidth() - thickLeft, 0, mPageSide.getWidth(), mPageSide.getHeight()),
                    new Rect(mTextZoneLeft.left - thickLeft, mTextZoneLeft.top, mTextZoneLeft.left, mTextZoneLeft.bottom), paint);
        }
        // The right strip uses the leftmost thickRight columns, placed against the right zone's
        // right edge.
        if (thickRight > 0)
            canvas.drawBitmap(mPageSide, new Rect(0, 0, thickRight, mPageSide.getHeight()),
                    new Rect(mTextZoneRight.right, mTextZoneRight.top, mTextZoneRight.right + thickRight, mTextZoneRight.bottom), paint);
    }

    /**
     * Runs on the UI thread and on DrawThread.
     */
    public void draw() {// 翻动页面
        Canvas canvas = null;
        try {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // A flat leaf, clamped to the page width: either the gesture has not bent the page
            // yet, or the turn has just finished.
            if (pageSizeX >= pageWidth || pageSizeX <= -pageWidth) {
                if (pageSizeX > pageWidth) {
                    pageSizeX = pageWidth;
                } else if (pageSizeX < -pageWidth) {
                    pageSizeX = -pageWidth;
                }
                // The whole surface is locked when idle, in select mode, before the leaf has
                // moved, or without an earlier rectangle; otherwise only the last frame's
                // rectangle plus the half the leaf lands on.
                if (mIsSelectMode || mTouchedSide == NONE_SIDE
                        || pageSizeX == pageWidth && mTouchedSide == RIGHT_SIDE
                        || pageSizeX == -pageWidth && mTouchedSide == LEFT_SIDE
                        || mDrawRectOld == null) {
                    canvas = mSurfaceHolder.lockCanvas(null);
                } else {
                    // The leaf has landed on the half opposite to the one it started from, which
                    // is the half that needs repainting.
                    Rect currentDrawRect;
                    if (mTouchedSide == RIGHT_SIDE) {
                        currentDrawRect = new Rect(0, 0, mCanvasWidth / 2,
                                mCanvasHeight);
                    } else {
                        currentDrawRect = new Rect(mCanvasWidth / 2, 0,
                                mCanvasWidth, mCanvasHeight);
                    }
                    canvas = mSurfaceHolder.lockCanvas(spliceRect(mDrawRectOld, currentDrawRect));
                }
                // Cleared so the next animation starts with a full half-page repaint.
                mDrawRectOld = null;
                if (canvas == null) {
                    return;
                }

                drawBookBg(canvas, paint);

                // A leaf flat on its own starting side means no turn happened, so the old spread
                // stays.
                if (pageSizeX == pageWidth && mTouchedSide == RIGHT_SIDE
                        || pageSizeX == -pageWidth && mTouchedSide == LEFT_SIDE) {
                    canvas.drawBitmap(pageLeftOld, mTextZoneLeft.left,
                            mTextZoneLeft.top, paint);
                    canvas.drawBitmap(pageRightOld, mTextZoneRight.left,
                            mTextZoneRight.top, paint);
                    drawPageSide(mBookThickLeftOld, mBookThickRightOld, canvas, paint);
                } else {
                    canvas.drawBitmap(pageLeft, mTextZoneLeft.left,
                            mTextZoneLeft.top, paint);
                    canvas.drawBitmap(pageRight, mTextZoneRight.left,
                            mTextZoneRight.top, paint);
                    drawPageSide(mBookThickLeft, mBookThickRight, canvas, paint);
                    // A finished turn, or an idle redraw with NONE_SIDE, shows pageLeft and
                    // pageRight and makes the prepared offset current.
                    mTouchedSide = NONE_SIDE;
                    mIsPlaying = false;
                    // Stopping the thread here ends DrawThread's loop once the turn is complete.
                    byteLeftIndexNow = byteLeftIndexNew;
                    if(thread != null){
                        thread.setRun(false);
                    }
                    // Each completed or idle full redraw stores the current offset as the book's
                    // last view point.
                    CRDBHelper helper = new CRDBHelper(mContext);
                    helper.updateBookLastViewPoint(mFilePath,
                            getCurrentOffset());
                    helper.close();

                }
            } else {
                // wrinkle is true while the leaf is still over the half it started from, and
                // selects the wave shadow, side and light bitmaps; past the spine a flat shadow is
                // used.
                boolean wrinkle = true;
                // A triangle that is 0 with the leaf flat or upright at the spine and peaks at
                // pageWidth/2 halfway: with pageWidth 300 and pageSizeX 150, |150-150| = 0 and
                // then |150-0| = 150.
                int shadowSizeX = (int) Math.abs(pageWidth / 2 - Math.abs(pageSizeX));
                shadowSizeX = Math.abs(pageWidth / 2 - shadowSizeX);

                if ((mTouchedSide == RIGHT_SIDE && pageSizeX <= 0)
                        || (mTouchedSide == LEFT_SIDE && pageSizeX > 0)){
                    wrinkle = false;
                }

                // The scale runs from 0.05 to 0.675 with the shadow size; each strip's width is
                // its bitmap width scaled as if its height were 480 px, times its own factor.
                float scale = shadowSizeX * 1.25f / pageWidth + 0.05f;
                float shadowWidth = shadowSizeX / 3 + 1;
                float screenHeight = 480f;
                float shadowWaveWidth = mPageShadowWave.getWidth() * scale
                        * (screenHeight / mPageShadowWave.getHeight());
                shadowWaveWidth *= 1.1f;
                float sideWaveWidth = mPageSideWave.getWidth() * scale
                        * (screenHeight / mPageSideWave.getHeight());
                sideWaveWidth *= 0.8f;
                float lightWaveWidth = mPageLightWave.getWidth()
                        * scale
                        * (screenHeight / mPageLightWave.getHeight());
                lightWaveWidth *= 0.7f;
                Rect currentDrawRect = null;
                if (Math.abs(pageSizeX) == pageWidth) {
                    currentDrawRect = null;
                } else {
                    int midX = mCanvasWidth / 2;
                    // Repaint width of the moving shadow, capped at half the canvas.
                    int width = (int) (wrinkle ? shadowWaveWidth + 1 : shadowWidth + 1);
                    if(width > mCanvasWidth/2) width = mCanvasWidth/2;
                    // With the leaf over the right half, the repaint runs from the spine to the
                    // leaf's outer edge plus the shadow width.
                    if (pageSizeX >= 0) {
                        // The first frame repaints the whole right half for a right-side turn, or
                        // everything up to the leaf for a left-side turn that just crossed the
                        // spine.
                        if (mDrawRectOld == null) {
                            if (mTouchedSide == RIGHT_SIDE){
                                currentDrawRect = new Rect(midX, 0, mCanvasWidth, mCanvasHeight);
                            } else {
                                currentDrawRect = new Rect(0, 0,  (int) (mTextZoneRight.left + pageSizeX + width), mCanvasHeight);
                            }
                        } else {
                            currentDrawRect = new Rect(mCanvasWidth / 2, 0,
                                    (int) (mTextZoneRight.left + pageSizeX + width), mCanvasHeight);
                        }
                    } else {
                        if (mDrawRectOld == null) {
                            if (mTouchedSide == LEFT_SIDE) {
                                currentDrawRect = new Rect(0, 0, mCanvasWidth / 2, mCanvasHeight);
                            } else {
                                // Mirror case with the leaf over the left half.
                                currentDrawRect = new Rect((int) (mTextZoneLeft.right + pageSizeX - width), 0, mCanvasWidth,
                                        mCanvasHeight);
                            }
                        } else {
                            currentDrawRect = new Rect((int) (mTextZoneLeft.right + pageSizeX - width), 0, mCanvasWidth / 2,
                                    mCanvasHeight);
                        }
                    }
                }
                // Locking the union with the previous frame's rectangle repaints the pixels the
                // leaf just left.
                canvas = mSurfaceHolder.lockCanvas(spliceRect(mDrawRectOld,currentDrawRect));
                mDrawRectOld = currentDrawRect;
                if (canvas == null) {
                    return;
                }

                drawBookBg(canvas, paint);

                // A forward turn uncovers the new right page beside the old left page; a backward
                // turn uncovers the new left page beside the old right page.
                if (mTouchedSide == RIGHT_SIDE) {
                    canvas.drawBitmap(pageLeftOld, mTextZoneLeft.left,
                            mTextZoneLeft.top, paint);
                    canvas.drawBitmap(pageRight, mTextZoneRight.left,
                            mTextZoneRight.top, paint);
                    drawPageSide(mBookThickLeftOld, mBookThickRight, canvas, paint);
                } else {
                    canvas.drawBitmap(pageLeft, mTextZoneLeft.left,
                            mTextZoneLeft.top, paint);
                    canvas.drawBitmap(pageRightOld, mTextZoneRight.left,
                            mTextZoneRight.top, paint);
                    drawPageSide(mBookThickLeft, mBookThickRightOld, canvas, paint);
                }
                // The fold angle grows as the leaf stands up: 0 when flat, atan(0.1) at half
                // width, close to a right angle near the spine; dstFloatArray uses its tangent to
                // flare the leaf's outer edge.
                double angle = Math
                        .atan((pageWidth - Math.abs(pageSizeX)) / 10f / Math.abs(pageSizeX));
                float[] dst, src;
                Matrix matrix = new Matrix();
                // Leaf over the right half: shadow first, then the leaf, then the fold strips on
                // top.
                if (pageSizeX >= 0) {
                    if (wrinkle) {
                        src = srcFloatArray(mPageShadowWave);
                        // A shadow strip's distance from the spine is its dis, so its flare
                        // continues the leaf's slope.
                        dst = dstFloatArray(pageSizeX + mTextZoneRight.left,
                                mTextZoneRight.top, shadowWaveWidth, mTextZoneRight.height(),
                                pageSizeX, angle, false, false);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageShadowWave, matrix, paint);
                    } else {
                        src = srcFloatArray(mPageShadow);
                        dst = dstFloatArray(mTextZoneRight.left + pageSizeX,
                                mTextZoneRight.top, shadowWidth, mTextZoneRight.height(),
                                pageSizeX, angle, false, true);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageShadow, matrix, paint);
                    }

                    // Right For Pic-B
                    src = srcFloatArray(pageRight);
                    // The leaf is anchored at the spine with dis 0, so its spine edge stays
                    // straight and only its outer edge flares.
                    dst = dstFloatArray(mTextZoneRight.left, mTextZoneRight.top,
                            pageSizeX, mTextZoneRight.height(), 0, angle, false,
                            false);
                    matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                    // Before crossing, the leaf shows the page it started as; after crossing, the
                    // page it lands as.
                    if(wrinkle){
                        canvas.drawBitmap(pageRightOld, matrix, paint);
                    } else {
                        canvas.drawBitmap(pageRight, matrix, paint);
                    }

                    // The side and light waves sit at the leaf's outer edge, the light ending one
                    // pixel past the side wave.
                    if (wrinkle) {
                        src = srcFloatArray(mPageSideWave);
                        dst = dstFloatArray(mTextZoneRight.left + pageSizeX,
                                mTextZoneRight.top, sideWaveWidth,
                                mTextZoneRight.height(), pageSizeX, angle, false,
                                false);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageSideWave, matrix, paint);

                        src = srcFloatArray(mPageLightWave);
                        dst = dstFloatArray(mTextZoneRight.left + pageSizeX + sideWaveWidth - lightWaveWidth + 1,
                                mTextZoneRight.top, lightWaveWidth, mTextZoneRight.height(),
                                pageSizeX + sideWaveWidth - lightWaveWidth + 1, angle, false, false);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageLightWave, matrix, paint);
                    }
                } else {
                    // Leaf over the left half: the same layers mirrored with isLeft, the outer
                    // edge now at the left.
                    if (wrinkle) {
                        src = srcFloatArray(mPageShadowWave);
                        dst = dstFloatArray(mTextZoneLeft.right + pageSizeX
                                        - shadowWaveWidth, mTextZoneLeft.top,
                                shadowWaveWidth, mTextZoneLeft.height(), pageSizeX,
                                angle, true, true);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageShadowWave, matrix, paint);
                    } else {
                        src = srcFloatArray(mPageShadow);
                        dst = dstFloatArray(mTextZoneLeft.right + pageSizeX
                                        - shadowWidth, mTextZoneLeft.top, shadowWidth,
                                mTextZoneLeft.height(), pageSizeX, angle, true,
                                false);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageShadow, matrix, paint);
                    }

                    // The leaf width is -pageSizeX, from its outer edge to the spine.
                    src = srcFloatArray(pageLeft);
                    dst = dstFloatArray(mTextZoneLeft.right + pageSizeX,
                            mTextZoneLeft.top, -pageSizeX, mTextZoneLeft.height(),
                            0, angle, true, false);
                    matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                    if (wrinkle) {
                        canvas.drawBitmap(pageLeftOld, matrix, paint);
                    } else {
                        canvas.drawBitmap(pageLeft, matrix, paint);
                    }
                    if (wrinkle) {
                        src = srcFloatArray(mPageSideWave);
                        dst = dstFloatArray(mTextZoneLeft.right + pageSizeX - sideWaveWidth,
                                mTextZoneLeft.top, sideWaveWidth, mTextZoneLeft.height(), pageSizeX,
                                angle, true, true);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageSideWave, matrix, paint);

                        src = srcFloatArray(mPageLightWave);
                        dst = dstFloatArray(mTextZoneRight.left + pageSizeX - sideWaveWidth - 1,
                                mTextZoneLeft.top, lightWaveWidth, mTextZoneLeft.height(),
                                pageSizeX - sideWaveWidth - 1, angle, true, true);
                        matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
                        canvas.drawBitmap(mPageLightWave, matrix, paint);
                    }
                }
            }
            // In select mode the selected cells are tinted with the text colour at alpha 80, and
            // four nails are drawn at the spread's corners.
            if (mIsSelectMode) {
                // Alpha 80 lets the text show through the highlight.
                paint.setColor(Color.argb(80, Color.red(textColor),
                        Color.green(textColor), Color.blue(textColor)));
                ArrayList<TextCell> textCellList = mTextCellListLeft;
                if (!mIsLeftSideInSelectMode) {
                    textCellList = mTextCellListRight;
                }
                // The bounds keep an empty or stale range from indexing outside the list.
                for (int i = mStartIndex; i >= 0 && i < textCellList.size()
                        && i <= mEndIndex; i++) {
                    RectF rectf = textCellList.get(i).cellRF;
                    if (rectf != null && rectf.right - rectf.left > 0){
                        canvas.drawRect(rectf, paint);
                    }
                }
                paint.setAlpha(0xff);
                // Nails are centred nailMargin pixels inside each corner.
                int nailRadius = (mNailBmp.getWidth() / 2);
                int nailMargin = 12;
                // top-left
                canvas.drawBitmap(mNailBmp,
                        mTextZoneLeft.left + nailMargin - nailRadius,
                        mTextZoneLeft.top + nailMargin - nailRadius, paint);
                // bottom-left
                canvas.drawBitmap(mNailBmp,
                        mTextZoneLeft.left + nailMargin - nailRadius,
                        mTextZoneLeft.bottom - nailMargin - nailRadius,
                        paint);
                // top-right
                canvas.drawBitmap(mNailBmp,
                        mTextZoneRight.right - nailMargin - nailRadius,
                        mTextZoneLeft.top + nailMargin - nailRadius, paint);
                // bottom-right
                canvas.drawBitmap(mNailBmp,
                        mTextZoneRight.right - nailMargin - nailRadius,
                        mTextZoneRight.bottom - nailMargin - nailRadius,
                        paint);
            }
        } catch (Exception e) {
            // Any drawing failure, for example on recycled bitmaps, closes the reader through
            // readerCrash.
            Log.e("Draw", "Error");
            readerCrash();
        } finally {
            // A locked canvas is always posted, even after an exception.
            if (canvas != null) {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

    /**
     * Corner order top-left, bottom-left, top-right, bottom-right, matched by every destination
     * array given to setPolyToPoly.
     */
    private float[] srcFloatArray(Bitmap bmp) {
        return new float[]{0, 0, 0, bmp.getHeight(), bmp.getWidth(), 0,
                bmp.getWidth(), bmp.getHeight()};
    }

    /**
     * Wraps position and size into a RectF.
     */
    private float[] dstFloatArray(float x, float y, float w, float h,
                                  float dis, double angle, boolean isLeft, boolean isTurn) {
        return dstFloatArray(new RectF(x, y, x + w, y + h), dis, angle, isLeft, isTurn);
    }

    /**
     * Maps the four corners of a bitmap onto a trapezoid. dis1 is the vertical flare at the edge
     * |dis| from the spine and dis2 at |dis| plus the width. With the rect at left 300, top 10,
     * width 100, height 500, dis 50 and tan 0.1, dis1 is 5 and dis2 15, giving (300,5), (300,515),
     * (400,-5), (400,525).
     */
    private float[] dstFloatArray(RectF raw, float dis, double angle,
                                  boolean isLeft, boolean isTurn) {// 翻页动画
        float dis1 = (float) (Math.abs(dis) * Math.tan(angle)), dis2 = (float) ((Math
                .abs(dis) + raw.width()) * Math.tan(angle));
        // isLeft puts the edge nearer the spine on the right; isTurn maps the bitmap's left edge
        // to the right, mirroring it.
        return isLeft && !isTurn ? new float[]{raw.left, raw.top - dis2,
                raw.left, raw.bottom + dis2,
                raw.right, raw.top - dis1,
                raw.right, raw.bottom + dis1}
                    : isLeft && isTurn ? new float[]{raw.right, raw.top - dis1,
                raw.right, raw.bottom + dis1,
                raw.left, raw.top - dis2,
                raw.left, raw.bottom + dis2}
                    : !isTurn ? new float[]{raw.left, raw.top - dis1,
                raw.left, raw.bottom + dis1,
                raw.right, raw.top - dis2,
                raw.right, raw.bottom + dis2}
                    : new float[]{raw.right, raw.top - dis2,
                raw.right, raw.bottom + dis2,
                raw.left, raw.top - dis1,
                raw.left, raw.bottom + dis1};
    }

    /**
     * Advances the leaf by one animation step and adjusts the speed.
     */
    private void updateTurnPage() {
        // When the leaf did not move since the last frame, as when held at the edge, a boosted
        // speed falls back to the start speed.
        if (pageSizeX == pageSizeXOld && Math.abs(mTurnSpeed) > mTurnStartSpeed) {
            if (mTurnSpeed > 0) {
                mTurnSpeed = mTurnStartSpeed;
            } else {
                mTurnSpeed = -mTurnStartSpeed;
            }
        }
        pageSizeXOld = pageSizeX;
        // While the book is being read aloud in full, turns run 1.5 times faster.
        if (mBookPage.getIsReadingAll()){
            pageSizeX = pageSizeX + mTurnSpeed * 3 / 2;
        } else {
            pageSizeX = pageSizeX + mTurnSpeed;
        }
        // Overshooting snaps to the edge in the direction of travel, where draw completes the
        // turn.
        if (Math.abs(pageSizeX) >= pageWidth) {
            if (mTurnSpeed > 0) {// 滑动过快
                pageSizeX = pageWidth;
            } else {
                pageSizeX = -pageWidth;
            }

        } else if (pageSizeX == 0) {
            // Zero is avoided because draw divides by |pageSizeX| and uses its sign.
            pageSizeX = mTurnSpeed/2f;
        }
        // Crossing the spine, or a zero old value, speeds the leaf up to 4/3 of the start speed
        // plus 1: 107 becomes about 143.7.
        if (pageSizeXOld * pageSizeX <= 0) {
            if (mTurnSpeed > 0) {
                mTurnSpeed = mTurnStartSpeed * 4f / 3f + 1f;
            } else {
                mTurnSpeed = mTurnStartSpeed * -4f / 3f - 1f;
            }
        }
    }

    /**
     * Width of str for each unit of text size, measured at size 20: a string 200 px wide gives 10.
     * Dividing a width by it yields the largest size that fits.
     */
    public static float textSize(String str) {
        Paint paint = new Paint();
        paint.setTextSize(20);
        return paint.measureText(str) / 20;
    }

    /**
     * Derives the text zones, page size, read size and footer layout from the canvas size and font
     * size.
     */
    private void updatePageSize() {
        int mZoneMarginTop = 10;
        int mZoneMarginBottom = 10;
        // The zones meet at the canvas centre, each indented mZoneMarginH at its outer side and 10
        // px top and bottom.
        mTextZoneLeft = new Rect(mZoneMarginH , mZoneMarginTop,
                mCanvasWidth / 2,
                mCanvasHeight - mZoneMarginBottom);
        mTextZoneRight = new Rect(mCanvasWidth / 2 ,
                mZoneMarginTop, mCanvasWidth - mZoneMarginH,
                mCanvasHeight - mZoneMarginBottom);
        // For an 800x620 canvas: left zone 26 to 400, top 10 to 610, so pageWidth 374 and
        // pageHeight 600.
        pageWidth = mTextZoneLeft.right - mTextZoneLeft.left;
        pageHeight = mTextZoneLeft.bottom - mTextZoneLeft.top;
        // Reserves 4 bytes for each textSize square of the page: 374/20 = 18 times 600/20 = 30
        // gives 2160 bytes at size 20.
        BYTE_ONCE = pageWidth / textSize * (pageHeight / textSize) * 4;
        // The title takes the largest size that fits the page width between margins, at most 75%
        // of the bottom margin (16.5).
        titleTextSize = Math.min((pageWidth - 2 * textMarginH) / textSize(mTitle), textMarginBottom *.75f);
        Paint paint = new Paint();
        paint.setTextSize(titleTextSize);
        mFolderNameLengthPixs = paint.measureText(mFolderName);
        mTitleLengthPixs = paint.measureText(mTitle);
        textSpaceV = textSize / 5;
        Log.e("textSpaceV", "" + textSpaceV);
        // Two-byte encodings need twice as many bytes for the same number of chars.
        if (mTextStyle == 1 || mTextStyle == 2) {
            BYTE_ONCE = BYTE_ONCE * 2;
        }
        Log.e("BYTE_ONCE", "" + BYTE_ONCE);
        // Footer space for the time and the percent is measured from sample strings; the progress
        // bar gets the rest of the width.
        timeLength = paint.measureText("888888");
        percentLength = paint.measureText("888%");
        progressLength = pageWidth - percentLength - timeLength - textMarginH * 2;
    }

    /**
     * Puts back the spread shown before the gesture, so the next draw shows it without changing
     * the offset.
     */
    private void abandonTurnPage(){
        pageLeft = pageLeftOld.copy(Bitmap.Config.ARGB_8888, false);
        pageRight = pageRightOld.copy(Bitmap.Config.ARGB_8888, false);
        // With byteLeftIndexNew equal to the current offset and NONE_SIDE, draw's commit branch
        // changes nothing.
        byteLeftIndexNew = byteLeftIndexNow;
        mTouchedSide= NONE_SIDE;
        mCurrentText = mCurrentTextOld;
    }

    private void updatePageBmp(int charLeftIndex) {
        updatePageBmp(charLeftIndex, false);
    }

    /**
     * Recycles and drops the previous spread's copies before new ones are taken.
     */
    private void recycleOldPageBmp(){
        if (pageLeftOld != null) {
            pageLeftOld.recycle();
            pageLeftOld = null;
        }
        if (pageRightOld != null) {
            pageRightOld.recycle();
            pageRightOld = null;
        }
    }

    /**
     * Builds the spread starting at charLeftIndex, first keeping copies of the current bitmaps as
     * the old spread.
     */
    private void updatePageBmp(int charLeftIndex, boolean isSelectMode) {
        // Any read-aloud position refers to the text that is being replaced.
        mBookPage.resetReadIndex();
        // Set before layout so getPageBmp records text cells when selecting.
        setSelectMode(isSelectMode);
        // The old copies must be taken before pageLeft and pageRight are recycled below.
        recycleOldPageBmp();
        if (pageLeft != null && pageLeftOld == null){
            try {
                pageLeftOld = pageLeft.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Exception e) {
                Log.e("pageLeft.copy", "Fail!");
                readerCrash();
                e.printStackTrace();
            }
        }
        if (pageRight != null && pageRightOld == null) {

            try {
                pageRightOld = pageRight.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Exception e) {
                Log.e("pageRight.copy", "Fail!");
                readerCrash();
                e.printStackTrace();
            }
        }

        destoryBitmap(pageLeft);
        destoryBitmap(pageRight);
        pageLeft = null;
        pageRight = null;
        mCurrentTextOld = mCurrentText;
        // Left first: its layout sets byteRightIndexNow, which the right page starts from.
        pageLeft = getPageBmp(charLeftIndex, true);
        pageRight = getPageBmp(byteRightIndexNow, false);
        // A failed page bitmap closes the reader.
        if (pageLeft == null || pageRight == null) {
            Log.e("getPageBmp", "Fail!");
            readerCrash();
        }
        // Text of the new spread; mCurrentTextOld keeps the previous one for abandonTurnPage.
        mCurrentText = mStrToShowLeft + mStrToShowRight;
        System.gc();
    }

    /**
     * Word-wraps the text at byteIndex into one page bitmap, counts the exact bytes used, and
     * updates the head, end, thickness and next-offset state; the right page's footer shows time,
     * percent and a progress bar.
     */
    private Bitmap getPageBmp(int byteIndex, boolean isLeftPage) {
        int pageByteSize = 0;
        int indexInPage = 0;// 当前页显示位置
        int lineNumber = 0;
        String pageText = getFileContents(byteIndex, BYTE_ONCE);// 当前页显示的文本内容

        Bitmap bmpDrawing;

        // The left page draws the paper as is, the right page draws it mirrored.
        if (isLeftPage) {
            bmpDrawing = Bitmap.createScaledBitmap(mPageBg,pageWidth,pageHeight, true);
        } else {
            bmpDrawing = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bmpDrawing);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        if (isLeftPage){
            mTextCellListLeft.clear();
        } else {
            // The destination corners swap left and right, mirroring the paper onto the right
            // page.
            Matrix matrix = new Matrix();
            float[] src = srcFloatArray(mPageBg);
            float[] dst = new float[]{pageWidth, 0,
                    pageWidth, pageHeight,
                    0, 0,
                    0, pageHeight};
            matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            canvas.drawBitmap(mPageBg, matrix, paint);
            mTextCellListRight.clear();
        }
        paint.setAntiAlias(true);
        paint.setAlpha(255);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // mIsHead is set for a page at offset 0 and cleared only by a left page, so the right page
        // never clears it.
        if (byteIndex <= 0)
            mIsHead = true;
        else {
            if (isLeftPage)
                mIsHead = false;
        }
        // Recomputed for every page; when a left page reaches the end, the right page's call sets
        // it again at once.
        mIsEnd = false;
        if (byteIndex >= mByteSizeAll)
            mIsEnd = true;
        while (!(mIsEnd && (!isLeftPage))
                && ((textSize + textSpaceV) * lineNumber + textMarginTop
                + textSize < pageHeight - textMarginBottom)) {

            String lineStr = "";
            String nowWord;
            int oldIndexInPage = indexInPage;
            while (true) {
                nowWord = getSubWord(pageText, indexInPage, paint, pageWidth
                        - textMarginH * 2);
                // A line break ends the line and uses mByteSizeEn bytes.
                if (nowWord.equals("\n")) {
                    indexInPage++;
                    pageByteSize += mByteSizeEn;
                    if (byteIndex + pageByteSize >= mByteSizeAll) {
                        mIsEnd = true;
                    }
                    break;
                }
                // A carriage return uses its bytes but draws nothing and keeps filling the line.
                if (nowWord.equals("\r")) {
                    indexInPage++;
                    pageByteSize += mByteSizeEn;
                    if (byteIndex + pageByteSize >= mByteSizeAll) {
                        mIsEnd = true;
                        break;
                    }
                    continue;
                }
                // The cheap estimate of textSize per char is checked first, so measureText runs
                // only when the estimate already overflows; the word goes to the next line only if
                // both overflow.
                if (textSize * (lineStr + nowWord).length() > pageWidth
                        - textMarginH * 2
                        && textMarginH + paint.measureText(lineStr + nowWord) > pageWidth
                        - textMarginH) {
                    break;
                }
                // getSubWord returns a non-ASCII char as a one-char word, so a one-char non-ASCII
                // word is exactly one char.
                indexInPage += nowWord.length();
                // This count must match the file's bytes exactly, because byteIndex +
                // pageByteSize becomes the next page's start offset. A single non-ASCII char
                // takes 2 bytes below U+0800 and 3 otherwise in UTF-8, and mByteSizeCh in other
                // styles. ASCII words take mByteSizeEn per char.
                if (nowWord.length() == 1 && !isAscChar(nowWord.charAt(0))) {
                    if (mTextStyle == 3) {
                        if (nowWord.charAt(0) < 2048) {
                            pageByteSize = pageByteSize + 2;
                        } else {
                            pageByteSize = pageByteSize + 3;
                        }
                    } else
                        pageByteSize = pageByteSize + mByteSizeCh;
                } else {
                    pageByteSize = pageByteSize + nowWord.length()
                            * mByteSizeEn;
                }
                lineStr += nowWord;
                if (byteIndex + pageByteSize >= mByteSizeAll) {
                    mIsEnd = true;
                    break;
                }
            }
            float xStart = textMarginH;
            float yStart = textMarginTop + (textSize + textSpaceV)
                    * lineNumber + textSize;
            canvas.drawText(lineStr, xStart, yStart, paint);// 在指定位置绘制文本
            // In select mode each char gets a cell rectangle spanning its measured width and the
            // full line height including the gap.
            if (mIsSelectMode) {
                if (isLeftPage) {
                    float lengthPixs = xStart;
                    for (int i = 0; i < lineStr.length(); i++) {
                        String wordTmp = lineStr.substring(i, i + 1);
                        float lengthPixsHave = lengthPixs
                                + paint.measureText(wordTmp);
                        RectF wordRF = new RectF(mTextZoneLeft.left
                                + lengthPixs, mTextZoneLeft.top + yStart
                                - textSize, mTextZoneLeft.left
                                + lengthPixsHave, mTextZoneLeft.top + yStart
                                - textSize + textSize + textSpaceV);
                        // One TextCell per char, only in select mode. indexInPage is the char
                        // index into pageText, which starts at byteIndex like mStrToShowLeft, so
                        // getSelectedText can take a substring by it.
                        mTextCellListLeft.add(new TextCell(oldIndexInPage + i,
                                wordRF));
                        lengthPixs = lengthPixsHave;
                    }
                } else {
                    // Right-page cells are offset by half the canvas, which equals the right
                    // zone's left edge.
                    float lengthPixs = xStart + mCanvasWidth / 2;
                    for (int i = 0; i < lineStr.length(); i++) {
                        String wordTmp = lineStr.substring(i, i + 1);
                        float lengthPixsHave = lengthPixs
                                + paint.measureText(wordTmp);
                        RectF wordRF = new RectF(lengthPixs, mTextZoneLeft.top
                                + yStart - textSize, lengthPixsHave,
                                mTextZoneLeft.top + yStart - textSize + textSize
                                        + textSpaceV);
                        mTextCellListRight.add(new TextCell(
                                oldIndexInPage + i, wordRF));
                        lengthPixs = lengthPixsHave;
                    }
                }
            }
            // Ends the page as soon as the counted bytes reach the file end.
            if (byteIndex + pageByteSize >= mByteSizeAll) {
                mIsEnd = true;
                break;
            }
            lineNumber++;
        }

        // The footer is drawn semi-transparent at title size, its baseline placed inside the
        // bottom margin.
        paint.setAlpha(150);
        paint.setTextSize(titleTextSize);
        float bottomStart = pageHeight - (textMarginBottom - titleTextSize) * 2 / 3 - 2;

        if (isLeftPage) {
            // The old width is kept so a turning frame can still draw the previous spread's edge.
            mBookThickLeftOld = mBookThickLeft;
            if (mIsHead){
                mBookThickLeft = 0;
            } else {
                // The left edge grows with the share already read: at 25% with bookThick 18, 0.25
                // * 18 + 1 = 5.5 gives 5. The first page shows none.
                mBookThickLeft = (int) ((float) byteIndex / mByteSizeAll * bookThick + 1);
                if(mBookThickLeft > bookThick) mBookThickLeft = bookThick;
            }
            // On the first layout there is no previous width, so the new one is used for both.
            if(mBookThickLeftOld < 0){
                mBookThickLeftOld = mBookThickLeft;
            }
            // The left page's byte count gives the right page's start.
            byteRightIndexNow = byteIndex + pageByteSize;
            // Decodes exactly the bytes laid out, so cell char indices line up with this string.
            mStrToShowLeft = getFileContents(byteIndex, pageByteSize);
            if (!mIsSelectMode) {
                float xTitle = (pageWidth- mTitleLengthPixs)/2;
                canvas.drawText(mTitle, xTitle, bottomStart, paint);
            }
        } else {
            // The right edge shrinks with what remains: at 25%, 0.75 * 18 + 1 = 14.5 gives 14. The
            // last spread shows none.
            mBookThickRightOld = mBookThickRight;
            if (mIsEnd) {// 判断是否为最后一页
                mBookThickRight = 0;
            } else {
                mBookThickRight = (int) ((1 - (float) byteIndex / mByteSizeAll) * bookThick + 1);
                if(mBookThickRight > bookThick) mBookThickRight = bookThick;
            }
            if(mBookThickRightOld < 0){
                mBookThickRightOld = mBookThickRight;
            }
            // The end of the right page is where the following spread starts; getNextCharIndex
            // reuses it.
            byteLeftIndexNext = byteIndex + pageByteSize;
            mStrToShowRight = getFileContents(byteIndex, pageByteSize);
            if (!mIsSelectMode) {
                SimpleDateFormat dateFormat= new SimpleDateFormat("HH:mm");
                Date date=new Date();
                String time=dateFormat.format(date);
                // The time is centred in the space reserved for it.
                float xTitle = textMarginH + (timeLength - paint.measureText(time)) / 2;
                float yTitle = bottomStart;
                canvas.drawText(time, xTitle, yTitle, paint);
                // The percent is for the spread being built, which may not be shown yet.
                int percent = getNowPercent(byteLeftIndexNew);
                String percentStr = percent+"%";
                xTitle = pageWidth - textMarginH - percentLength + (percentLength - paint.measureText(percentStr))/2;
                canvas.drawText(percentStr, xTitle, yTitle, paint);
                float allWidth = progressLength;
                RectF rect = new RectF(textMarginH + timeLength,
                        bottomStart - titleTextSize /2,
                        textMarginH + timeLength + allWidth,
                        bottomStart - titleTextSize /2 + 6);
                float strokeWidth = 1;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(rect, 3, 3, paint);
                // Fill length is the percent of the bar's inner width, capped so it never leaves
                // the outline.
                float length = (allWidth - 2 * strokeWidth) * percent/100;
                if(length > rect.width() - 2 * strokeWidth){
                    length = rect.width() - 2 * strokeWidth;
                }
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                RectF fillRect = new RectF(rect.left + strokeWidth,
                        rect.top + strokeWidth,
                        rect.left + strokeWidth + length,
                        rect.bottom - strokeWidth);
                canvas.drawRoundRect(fillRect, 2, 2, paint);

            }
        }
        return bmpDrawing;
    }

    /**
     * Chars that end a word; every non-ASCII char is a word of its own, so such text can wrap at
     * any char.
     */
    private static boolean isDivideWord(char word) {
        return word == '\n' || word == '\r' || word == ' ' || word == '/'
                || word == '\\' || !isAscChar(word);
    }

    /**
     * True only for 0-127: a char from 128 to 255 becomes negative as a byte and sign-extends to
     * 0xFF80-0xFFFF when cast back.
     */
    private static boolean isAscChar(char word) {
        return word <= 255 && (char) ((byte) word) == word;
    }

    /**
     * Returns the word starting at charIndex, or the single separator there.
     */
    private String getSubWord(String str, int charIndex, Paint paint,
                              int maxLength) {
        // Past the end of the read text a single space is returned and counted as mByteSizeEn
        // bytes.
        if (charIndex > str.length() - 1) {
            return " ";
        }
        char nowWord = str.charAt(charIndex);
        // A separator is returned alone, so a single-char word may be a line break, space or
        // non-ASCII char.
        if (isDivideWord(nowWord)) {
            return String.valueOf(nowWord);
        }
        String returnWord = String.valueOf(nowWord);
        for (int i = charIndex + 1; i < str.length(); i++) {
            nowWord = str.charAt(i);
            if (isDivideWord(nowWord)) {
                break;
            }
            // Accepts the next char if either the estimate or the measured width still fits, so a
            // word longer than a line is cut at the line width.
            if ((returnWord + nowWord).length() * paint.getTextSize() <= maxLength
                    || paint.measureText(returnWord + nowWord) <= maxLength) {
                returnWord += nowWord;
            } else {
                break;
            }
        }
        return returnWord;
    }

    /**
     * Repeats getPageBmp's layout without drawing and returns the page's byte count, which must
     * match getPageBmp so that measured offsets equal real page starts.
     */
    private int byteSizeInThisPage(int byteIndex) {
        int pageByteSize = 0;
        int indexInPage = 0;
        int lineNumber = 0;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        // No bytes can be laid out from an offset at or past the end of the file.
        String pageText = getFileContents(byteIndex, BYTE_ONCE);
        if (pageByteSize + byteIndex >= mByteSizeAll)
            return 0;
        while ((textSize + textSpaceV) * lineNumber + textMarginTop + textSize < pageHeight
                - textMarginBottom) {
            String lineStr = "";
            String nowWord;
            while (true) {
                nowWord = getSubWord(pageText, indexInPage, paint, pageWidth - textMarginH * 2);
                if (nowWord.equals("\n")) {
                    indexInPage++;
                    pageByteSize += mByteSizeEn;
                    break;
                }
                if (nowWord.equals("\r")) {
                    indexInPage++;
                    pageByteSize += mByteSizeEn;
                    continue;
                }
                // Same wrap test as getPageBmp.
                if (textSize * (lineStr + nowWord).length() > pageWidth - textMarginH * 2
                        && textMarginH + paint.measureText(lineStr + nowWord) > pageWidth
                        - textMarginH) {
                    break;
                }
                indexInPage += nowWord.length();
                if (nowWord.length() == 1 && !isAscChar(nowWord.charAt(0))) {
                    if (mTextStyle == 3) {
                        if (nowWord.charAt(0) < 2048) {
                            pageByteSize = pageByteSize + 2;
                        } else {
                            pageByteSize = pageByteSize + 3;
                        }
                    } else
                        pageByteSize = pageByteSize + mByteSizeCh;
                } else {
                    pageByteSize = pageByteSize + nowWord.length() * mByteSizeEn;
                }
                lineStr += nowWord;
                if (byteIndex + pageByteSize >= mByteSizeAll) {
                    // Reaching the file end during measuring also sets mIsEnd.
                    mIsEnd = true;
                    break;
                }
            }
            if (byteIndex + pageByteSize >= mByteSizeAll) {
                break;
            }
            lineNumber++;
        }
        return pageByteSize;
    }

    /**
     * Estimates the start of the page that ends at byteIndex by filling lines backwards char by
     * char over the preceding BYTE_ONCE bytes; returns 0 when it reaches the file start.
     */
    private int previousPageStart(int byteIndex) {
        int pageByteSize = 0;
        int indexInPage = 0;
        int lineNumber = 0;
        // Nothing lies before offset 0.
        if (byteIndex <= 0)
            return 0;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        String pageText ;
        // For byteIndex 3000 and BYTE_ONCE 2400, bytes 600 to 2999 are read; closer to the start
        // the text is read from 0.
        if (byteIndex >= BYTE_ONCE) {
            pageText = getFileContents(byteIndex - BYTE_ONCE, BYTE_ONCE);
        }
        else {
            pageText = getFileContents(0, byteIndex);
        }
        while ((textSize + textSpaceV) * lineNumber + textMarginTop + textSize < pageHeight
                - textMarginBottom) {
            char nowChar;
            float needPx;
            int pxSize = 0;
            while (true) {
                if (pageText.length() - indexInPage <= 0) {
                    return 0;
                }
                // Walks from the last char backwards; a line break ends a line as in forward
                // layout.
                nowChar = pageText.charAt(pageText.length() - indexInPage - 1);
                if (nowChar == '\n') {
                    indexInPage++;
                    pageByteSize += mByteSizeEn;
                    break;
                }
                if (nowChar == '\r') {
                    indexInPage++;
                    pageByteSize += mByteSizeEn;
                    continue;
                }
                needPx = paint.measureText(String.valueOf(nowChar));
                // Lines break by measured char width rather than by word, so the result can differ
                // from forward wrapping.
                if (textMarginH + pxSize + needPx > pageWidth - textMarginH) {
                    break;
                }
                indexInPage++;
                // Each non-ASCII char counts mByteSizeCh bytes and each ASCII char mByteSizeEn.
                if ((char) ((byte) nowChar) != nowChar) {
                    pageByteSize += mByteSizeCh;
                } else {
                    pageByteSize += mByteSizeEn;
                }
                pxSize = (int) (pxSize + needPx);
                if (byteIndex - pageByteSize <= 0) {
                    return 0;
                }
            }
            if (byteIndex - pageByteSize <= 0) {
                return 0;
            }
            lineNumber++;
        }
        // Start offset of the page covering the same number of lines as a forward page.
        return byteIndex - pageByteSize;
    }

    /**
     * Redraws with the leaf flat at the finishing position for its side: pageWidth when idle or
     * turning back, -pageWidth when turning forward. draw then takes its completion branch and
     * shows the prepared spread.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.e("mCanvasWidth", "" + width);
        Log.e("mCanvasHeight", "" + height);
        // Clearing the flag releases the touch block set in surfaceDestroyed.
        mIsPlaying = false;
        if (mTouchedSide!= RIGHT_SIDE){
            pageSizeX =  pageWidth;
        } else {
            pageSizeX = -pageWidth;
        }
        draw();
    }

    /**
     * Nothing is drawn here; the first frame comes from surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Re-reads settings and rebuilds the current spread; the flags choose whether the history, the
     * encoding, the paper and the side bitmaps are reset. It does not draw.
     */
    public void refreshObjects(boolean resetIndexList, boolean resetEncode, boolean reloadPaper, boolean resetBmp){
        if (resetEncode) {
            setTextEncode();
        }
        // Font settings first, because updatePageSize depends on textSize.
        initPaperProperty();
        updatePageSize();
        // Paper before setBitmaps, which scales mPageSide and reads mPageBg.
        if (reloadPaper){
            loadPaper();
        }
        if (resetBmp) {
            setBitmaps();
        }
        // -1 makes getPageBmp reuse the new widths as old ones, so the edges do not jump.
        mBookThickLeft = -1;
        mBookThickRight = -1;
        mBookThickLeftOld = -1;
        mBookThickRightOld = -1;
        // Lays out the current offset again with the new size and font.
        updatePageBmp(byteLeftIndexNow, mIsSelectMode);
        // A reset history keeps only the current offset as a known spread start.
        if (resetIndexList) {
            charIndexList.clear();
            charIndexList.add(byteLeftIndexNow);
        }
        mIsPlaying = false;
        // Same leaf placement as surfaceChanged, so the next draw completes any pending side.
        if (mTouchedSide!= RIGHT_SIDE){
            pageSizeX =  pageWidth;
        } else {
            pageSizeX = -pageWidth;
        }
    }

    public int getCurrentOffset() {
        return byteLeftIndexNow;
    }

    /**
     * Returns up to 10 chars from the current offset, read from 100 bytes with line breaks, tabs,
     * double spaces and ideographic spaces removed.
     */
    public String getCurrentLineString() {
        mContext.getResources().getString(R.string.bookmark);
        String s = getFileContents(byteLeftIndexNow, 100).replaceAll("\r", "")
                .replaceAll("\t", "").replaceAll("\n", "").replaceAll("  ", "")
                .replaceAll("\u3000", "");
        if (s.length() > 10) {
            return s.substring(0, 10);
        }
        return s;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed and ignored when the file is missing or while reading aloud.
        if (!isFileExist() || mBookPage.getIsReading()) {
            return true;
        }
        if (mIsSelectMode) {
            return doTouchInSelectMode(event);
        } else {
            return doTouch(event);
        }
    }

    /**
     * Recycles the page and effect bitmaps and drops the references so later destoryBitmap calls
     * skip them.
     */
    public void destroyObjects() {
        destoryBitmap(pageLeft);
        destoryBitmap(pageRight);
        destoryBitmap(pageLeftOld);
        destoryBitmap(pageRightOld);
        destoryBitmap(mPageSide);
        destoryBitmap(mPageSideTurn);
        destoryBitmap(mPageShadow);
        destoryBitmap(mPageLight);
        destoryBitmap(mPageSideWave);
        destoryBitmap(mPageShadowWave);
        destoryBitmap(mPageLightWave);
        destoryBitmap(mPageBg);
        pageLeft = null;
        pageRight = null;
        pageLeftOld = null;
        pageRightOld = null;
        mPageSide = null;
        mPageSideTurn = null;
        mPageShadow = null;
        mPageLight = null;
        mPageSideWave = null;
        mPageShadowWave = null;
        mPageLightWave = null;
        mPageBg = null;
        System.gc();
        Log.e("destroyObjects", "OK!");
    }

    /**
     * Stops the animation loop and waits for the thread to end, retrying the join if interrupted.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (thread != null) {
            thread.setRun(false);
            boolean retry = true;
            while (retry) {
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
        // Setting the flag makes getIsPlaying true, so doTouch ignores gestures until
        // surfaceChanged clears it.
        mIsPlaying = true;
    }

    /**
     * Returns whether a bitmap was recycled; callers still clear their own reference.
     */
    public static boolean destoryBitmap(Bitmap bt) {
        if (bt == null) {
            return false;
        }
        bt.recycle();
        return true;
    }

    /**
     * Animation loop that advances and draws frames while mIsPlaying is set; draw stops it by
     * calling setRun(false) once the turn completes.
     */
    class DrawThread extends Thread {
        boolean mIsRunning = false;
        boolean mIsStarted = false;

        @Override
        public void run() {
            // Spins without a frame when mIsPlaying is false, until setRun(false) is called.
            while (mIsRunning) {
                if (mIsPlaying) {// 是否播放
                    updateTurnPage(); // 更新翻页动画状态
                    draw();
                }
            }
            // After a turn made while reading the whole book aloud, speech resumes on the new
            // spread.
            if (mBookPage.getIsReadingAll()){
                mBookPage.AllTTSVoiceStart();
            }
        }

        public void setRun(boolean b) {
            mIsRunning = b;
        }
    }

    public String getEncode() {
        return encoding;
    }

    /**
     * Picks the text encoding and derives the per-char byte sizes and mTextStyle from it.
     */
    private void setTextEncode() {
        // Without a file the defaults are one byte for ASCII and two for other chars.
        if (!isFileExist()) {
            mByteSizeEn = 1;
            mByteSizeCh = 2;
            mTextStyle = 0;
            return;
        }
        // Only the first 1000 bytes are used, both for detection and for the byte order check
        // below; a shorter book gives only its own bytes, as zeros past its end would read as binary.
        byte[] headBytes = new byte[Math.min(1000, mByteSizeAll)];
        mReadFileRandom.openNewStream();
        mReadFileRandom.readBytes(headBytes);
        mReadFileRandom.close();
        // A saved encoding wins over detection only if it equals one of the array's entries after
        // the first.
        boolean isAuto = true;
        CRDBHelper h = new CRDBHelper(mContext);
        String saveEncode= h.getBookEncode(mFilePath);
        h.close();
        String[] encodeArray = mContext.getResources().getStringArray(R.array.encodes);
        // Starting at 1, entry 0 is never matched, so a saved value equal to it falls back to
        // detection.
        for (int i = 1;i<encodeArray.length;i++){
            if (saveEncode.equals(encodeArray[i])){
                isAuto = false;
                break;
            }
        }
        // Detection runs on the first bytes read above.
        if (isAuto){
            BytesEncodingDetect be = new BytesEncodingDetect();
            encoding = BytesEncodingDetect.nicename[be.detectEncoding(headBytes)];
        } else {
            encoding= saveEncode;
        }
        Log.e("encoding", "" + encoding);
        mByteSizeEn = 1;
        mByteSizeCh = 2;
        mTextStyle = 0;
        // Encoding names starting with "UNI" use two bytes for every char.
        if (encoding.toUpperCase().startsWith("UNI")) {
            mByteSizeEn = 2;
            mByteSizeCh = 2;
            // The bytes FE FF at the start mark big-endian byte order (style 2); any other start
            // is treated as style 1.
            if (headBytes[0] == -2 && headBytes[1] == -1) {
                mTextStyle = 2;
            } else
                mTextStyle = 1;
        } else if (encoding.toUpperCase().startsWith("UTF")) {
            // UTF encodings use one byte for ASCII and count three for other chars, except where
            // getPageBmp counts two below U+0800.
            mByteSizeEn = 1;
            mByteSizeCh = 3;
            mTextStyle = 3;
        }
    }

    /**
     * Reads byteSize raw bytes at skipLength with no decoding and no clamping to the file length.
     */
    private byte[] getFileBytes(int skipLength, int byteSize) {
        byte[] bytes;
        bytes = new byte[byteSize];
        mReadFileRandom.openNewStream();
        mReadFileRandom.skip(skipLength);
        mReadFileRandom.readBytes(bytes);
        return bytes;
    }

    /**
     * Reads up to byteSize bytes at skipLength and decodes them with the current encoding.
     */
    private String getFileContents(int skipLength, int byteSize) {
        // A missing file yields the error message string instead of book text.
        if (!isFileExist()) {
            return mContext.getResources().getString(R.string.filenotexists);
        }
        byte[] bytes;
        String retStr = null;
        // At or past the end of the file the result is empty.
        if (skipLength >= mByteSizeAll) {
            return "";
        }
        // The read is clamped to the bytes remaining in the file.
        if (skipLength + byteSize > mByteSizeAll) {
            byteSize = mByteSizeAll - skipLength;
        }
        if (byteSize < 0) {
            skipLength = mByteSizeAll;
            byteSize = 0;
        }
        bytes = new byte[byteSize];
        mReadFileRandom.openNewStream();
        mReadFileRandom.skip(skipLength);
        mReadFileRandom.readBytes(bytes);
        // Bytes from the middle of a two-byte file carry no byte order mark, so one is prepended:
        // FF FE (little-endian) for style 1, FE FF (big-endian) for style 2.
        if (mTextStyle == 1 || mTextStyle == 2) {
            byte[] b = new byte[bytes.length + 2];
            System.arraycopy(bytes, 0, b, 2, bytes.length);
            bytes = b;
            if (mTextStyle == 1) {
                bytes[0] = -1;
                bytes[1] = -2;
            } else {
                bytes[0] = -2;
                bytes[1] = -1;
            }
        }
        mReadFileRandom.close();
        try {
            // A tab becomes a single space, keeping one char for one char and one ASCII byte for
            // one ASCII byte, so the byte counts of the layout still match the file. An
            // unsupported encoding leaves the result null.
            retStr = new String(bytes, encoding).replaceAll("[\\t]", " ");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /**
     * Loads the text colour and size last chosen in the preferences.
     */
    private void initPaperProperty(){
        ParamterShared shared = new ParamterShared(getContext());
        textColor = shared.getLastModifyFontColor();
        textSize = shared.getLastModifyFontSize();
    }

    /**
     * Checks the book file, showing the error dialog the first time it is found missing.
     */
    public boolean isFileExist() {
        if (!mControllable) {
            return false;
        }
        if (!new File(mFilePath).exists()) {
            mControllable = false;
            mBookPage.showErrorDialog(R.string.filenotexists);
            return false;
        } else
            return true;
    }

    public boolean isEnded() {
        return mIsEnd;
    }

    public String getCurrentText() {
        return mCurrentText;
    }

    public boolean isSelectMode() {
        return mIsSelectMode;
    }

    /**
     * Switches select mode and clears the selection.
     */
    public void setSelectMode(boolean b) {
        mIsSelectMode = b;
        mStartIndex = -1;
        mEndIndex = -1;
        mBookPage.changeSelectItemText();
        // Entering select mode with no cells lays the current spread out again only to record
        // cells; the returned bitmaps are not shown.
        if (mIsSelectMode) {
            if (mTextCellListLeft.size() == 0) {
                getPageBmp(byteLeftIndexNow, true);
            }
            if (mTextCellListRight.size() == 0) {
                getPageBmp(byteRightIndexNow, false);
            }
        }
    }

    /**
     * Passes the current selection to the activity's dialog.
     */
    public void showSelectWordsDialog() {
        mBookPage.showSelectWordsDialog(getSelectedText());
    }

    /**
     * Returns the selected chars of the active page, or "" when the page has no text or the range
     * is empty or reversed.
     */
    public String getSelectedText() {
        String reStr;
        if (mIsLeftSideInSelectMode && (mStrToShowLeft == null || mStrToShowLeft.equals(""))
                || !mIsLeftSideInSelectMode && (mStrToShowRight == null || mStrToShowRight.equals(""))
                || mStartIndex < 0 || mEndIndex < 0
                || mStartIndex >= mEndIndex + 1) {
            reStr = "";
        } else {
            ArrayList<TextCell> textCellList = mTextCellListLeft;
            String strToShow = mStrToShowLeft;
            if (!mIsLeftSideInSelectMode) {
                textCellList = mTextCellListRight;
                strToShow = mStrToShowRight;
            }
            // Cells hold char indices into the page string; the end index is inclusive, hence + 1.
            reStr = strToShow.substring(textCellList.get(mStartIndex).indexInPage,
                    textCellList.get(mEndIndex).indexInPage + 1).replaceAll("\r",
                    "");
        }
        return reStr;// 要选择的选字
    }

    /**
     * Chooses the start cell for a selection from a touch point.
     */
    private void pickStartCell(float touchX, float touchY) {
        ArrayList<TextCell> textCellList = mTextCellListLeft;
        if (!mIsLeftSideInSelectMode) {
            textCellList = mTextCellListRight;
        }
        if (textCellList == null || textCellList.size() == 0) {
            return;
        }
        RectF firstRF = textCellList.get(0).cellRF;
        RectF lastRF = textCellList.get(textCellList.size() - 1).cellRF;
        // Above the first line or left of its first cell starts at cell 0; below the last line or
        // right of its last cell starts at the last cell.
        if (touchY < firstRF.top
                || touchY <= firstRF.bottom && touchX < firstRF.left) {
            mStartIndexRaw = 0;
            mIsNeedCorrectSelect = false;
            return;
        } else if (touchY > lastRF.bottom || touchY >= lastRF.top
                && touchX > lastRF.right) {
            mStartIndexRaw = textCellList.size() - 1;
            mIsNeedCorrectSelect = false;
            return;
        }
        // A touch inside a cell starts there.
        for (int i = 0; i < textCellList.size(); i++) {
            RectF rectf = textCellList.get(i).cellRF;
            if (rectf != null && rectf.contains(touchX, touchY)) {
                mStartIndexRaw = i;
                mIsNeedCorrectSelect = false;
                return;
            }
        }

        // The touch lies in a gap, so the next cell in reading order is taken and ACTION_MOVE may
        // step back one.
        mIsNeedCorrectSelect = true;

        // The nearest cell with a larger reading-order key is chosen: with pageWidth 300, a touch
        // at (50, 100) has key 30050, and a cell at (60, 100) with key 30060 is 10 ahead.
        float touchPos = readingOrderKey(touchX, touchY);
        float minDistance = -1;
        for (int i = 0; i < textCellList.size(); i++) {
            RectF rectf = textCellList.get(i).cellRF;
            float orderDistance = readingOrderKey(rectf) - touchPos;
            if (rectf != null && orderDistance > 0
                    && (minDistance < 0 || orderDistance < minDistance)) {
                minDistance = orderDistance;
                mStartIndexRaw = i;
            }
        }
        // Keeps the start index within the list.
        if (mStartIndexRaw < 0) {
            mStartIndexRaw = 0;
        } else if (mStartIndexRaw > textCellList.size() - 1) {
            mStartIndexRaw = textCellList.size() - 1;
        }
    }

    /**
     * Maps a touch to the cell where the selection ends; -1 when the page has no cells.
     */
    private int endIndex(float touchX, float touchY) {
        ArrayList<TextCell> textCellList = mTextCellListLeft;
        if (!mIsLeftSideInSelectMode) {
            textCellList = mTextCellListRight;
        }
        if (textCellList == null || textCellList.size() == 0) {
            return -1;
        }
        RectF firstRF = textCellList.get(0).cellRF;
        RectF lastRF = textCellList.get(textCellList.size() - 1).cellRF;
        // Same edge rules as pickStartCell.
        if (touchY < firstRF.top
                || touchY <= firstRF.bottom && touchX < firstRF.left) {
            return 0;
        } else if (touchY > lastRF.bottom || touchY >= lastRF.top
                && touchX > lastRF.right) {
            return textCellList.size() - 1;
        }
        for (int i = 0; i < textCellList.size(); i++) {
            RectF rectf = textCellList.get(i).cellRF;
            if (rectf != null && rectf.contains(touchX, touchY)) {
                return i;
            }
        }

        // In a gap, the next cell in reading order is found first.
        float touchPos = readingOrderKey(touchX, touchY);
        int selectIndex = -1;
        float minDistance = -1;
        for (int i = 0; i < textCellList.size(); i++) {
            RectF rectf = textCellList.get(i).cellRF;
            float orderDistance = readingOrderKey(rectf) - touchPos;
            if (rectf != null && orderDistance > 0
                    && (minDistance < 0 || orderDistance < minDistance)) {
                minDistance = orderDistance;
                selectIndex = i;
            }
        }
        // When dragging forward, the end steps back to the last cell before the gap.
        if (mStartIndexRaw <= selectIndex){
            selectIndex--;
        }
        if (selectIndex < 0) {
            selectIndex = 0;
        }else if (selectIndex > textCellList.size() - 1){
            selectIndex = textCellList.size() - 1;
        }
        return selectIndex;
    }

    /**
     * Orders points row by row: one pixel of y outweighs any x difference below pageWidth.
     */
    private float readingOrderKey(float x, float y) {
        return y * pageWidth + x;
    }

    private float readingOrderKey(RectF rf) {
        return readingOrderKey(rf.left, rf.top);
    }

    /**
     * True when the touch falls in the bounding box of the selected cells but not on a cell
     * outside the selection.
     */
    private boolean isTouchSelectedText(float touchX, float touchY){
        if (mEndIndex < 0 || mStartIndex < 0) {
            return false;
        }
        ArrayList<TextCell> textCellList = mTextCellListLeft;
        if (!mIsLeftSideInSelectMode) {
            textCellList = mTextCellListRight;
        }
        if (textCellList == null || textCellList.size() == 0) {
            return false;
        }
        // A touch on an unselected cell is never inside the selection.
        for (int i = 0;i < mStartIndex;i++){
            TextCell textCell = textCellList.get(i);
            if (textCell.cellRF.contains(touchX,touchY)){
                return false;
            }
        }
        for (int i = mEndIndex + 1;i < textCellList.size();i++){
            TextCell textCell = textCellList.get(i);
            if (textCell.cellRF.contains(touchX,touchY)){
                return false;
            }
        }
        // Bounding box of all selected cells; across several lines it also covers margins between
        // them.
        float xStart = textCellList.get(mStartIndex).cellRF.left;
        float yStart = textCellList.get(mStartIndex).cellRF.top;
        float xEnd = textCellList.get(mEndIndex).cellRF.right;
        float yEnd = textCellList.get(mEndIndex).cellRF.bottom;
        for (int i = mStartIndex;i <= mEndIndex;i++){
            TextCell textCell = textCellList.get(i);
            if (textCell.cellRF.left < xStart){
                xStart = textCell.cellRF.left;
            }
            if (textCell.cellRF.top < yStart){
                yStart = textCell.cellRF.top;
            }
            if (textCell.cellRF.right > xEnd){
                xEnd = textCell.cellRF.right;
            }
            if (textCell.cellRF.bottom > yEnd){
                yEnd = textCell.cellRF.bottom;
            }
        }
        return new RectF(xStart,yStart,xEnd,yEnd).contains(touchX,touchY);
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * One char's position in the page text and its rectangle on screen, built only in select mode.
     */
    class TextCell {

        public int indexInPage;
        public RectF cellRF;

        TextCell(int i, RectF rf) {
            this.indexInPage = i;
            this.cellRF = rf;
        }
    }

    /**
     * Sets the base speed used by the next playStart and the level updateTurnPage returns to after
     * a boost.
     */
    public void setTurnSpeed(float speed) {
        mTurnStartSpeed = speed;
    }

    /**
     * Shows the low memory message and closes the reading activity.
     */
    private void readerCrash(){
        Log.e("Reader","Crashed!");
        ToastAdapter.getToast(mBookPage, getResources().getString(R.string.LowMemory), Toast.LENGTH_SHORT).show();
        mBookPage.finish();
    }
}
