package com.evmelin.ebookReader.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Opens a database at an arbitrary file path, or in memory when the path is null. It runs onCreate
 * or onUpgrade when the stored version differs from the requested one.
 */
public class DreDatabaseUtil {

    public final String TAG = DreDatabaseUtil.class.getSimpleName();

    public SQLiteDatabase mDatabase = null;
    public Context mContext;
    public String mDatabasePath;
    public SQLiteDatabase.CursorFactory mFactory;
    public int mNewVersion;

    public boolean mIsInitializing = false;

    public final ReentrantLock mLock = new ReentrantLock(true);
    public long mLockAcquiredWallTime = 0L;
    public long mLockAcquiredThreadTime = 0L;
    public long mLastLockMessageTime = 0L;

    public boolean mLockingEnabled = true;
    
    public String mFilePath = "";
    
    // Minimum time between two lock hold messages in the logcat.
    public final int LOCK_WARNING_WINDOW_IN_MS = 20000;
    // If the lock is held for at least this many milliseconds, we should
    // consider this a long-lived lock and note it in the logcat file.
    public final int LOCK_ACQUIRED_WARNING_TIME_IN_MS = 300;
    // If the thread time of holding the lock exceeds this many milliseconds,
    // spit out a log message.
    public final int LOCK_ACQUIRED_WARNING_THREAD_TIME_IN_MS = 100;
    // If the lock is held for at least this many milliseconds, always
    // consider printing how long it was held.
    public final int LOCK_ACQUIRED_WARNING_TIME_IN_MS_ALWAYS_PRINT = 2000;

    /**
     * Create a new DreDatabaseUtil.
     *
     * @param context to use to open or create the database
     * @param pathName of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *     {@link #onUpgrade} will be used to upgrade the database
     */
    public DreDatabaseUtil(Context context, String pathName, SQLiteDatabase.CursorFactory factory, int version) {
        // Version 0 is what a fresh file reports, so a requested version must be at least 1 for
        // onCreate to be triggered.
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

        mContext = context;
        mDatabasePath = pathName;
        mFactory = factory;
        mNewVersion = version;
    }

    /**
     * Create, upgrade or open the database as necessary.
     *
     * @param reuseOpen if not 0, an already open writable database is returned as is;
     *     if 0, it is closed and opened again
     * @return the database instance
     */
    public synchronized SQLiteDatabase getWritableDatabase(int reuseOpen) {
        // If reuseOpen is not 0, an open writable instance is returned as is. If it is 0, that
        // instance is closed and a new one is opened.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            // Database is already opened for read-write; return it.
        	if (reuseOpen != 0) {
        		return mDatabase;
        	} else {
        		mDatabase.close();
        		mDatabase = null;
        	}
        }
        Log.e("=======123==========", String.valueOf(mDatabasePath));
        // Stops onCreate, onUpgrade or onOpen from reopening the database while it is being set
        // up.
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        // Locks only when an older instance exists. The finally block unlocks under the same
        // condition, so lock and unlock stay paired.
        if (mDatabase != null) lock();
        try {
            mIsInitializing = true;
            if (mDatabasePath == null) {
                // In-memory database.
                db = SQLiteDatabase.create(mFactory);
            } else {
                db = SQLiteDatabase.openDatabase(mDatabasePath, mFactory,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
            }
            int version = db.getVersion();
            if (mNewVersion != version) {
            	// Exceptions from onCreate or onUpgrade are caught. In that case the version is
            	// not stored and the next open tries again, but the database is still returned.
            	try {
            		Log.e("DreDatabaseUtil : ", "  mNewVersion != version" + version);
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
					Log.e("DreDatabaseUtil : ", "  set mNewVersion");
					db.setVersion(mNewVersion);
					// The file mode is changed only after the version has been stored
					// successfully; an in-memory database has no file.
					if (mDatabasePath != null) setFileProperty(mDatabasePath);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            onOpen(db);
            success = true;
            return db;
        } finally {
            mIsInitializing = false;
            // On success the previous instance is closed and replaced. On failure the new one is
            // closed and mDatabase is kept.
            if (success) {
                if (mDatabase != null) {
                	try {
                		mDatabase.close();
                	} catch (Exception e) {}
                	
                    unlock();
                }
                mDatabase = db;
            } else {
                if (mDatabase != null) unlock();
                if (db != null) db.close();
            }
        }
    }

    /**
     * Return the open database, or open it through {@link #getWritableDatabase}.
     * If that fails, the database file is opened directly once more.
     *
     * @return a database object valid until {@link #getWritableDatabase} or {@link #close}
     *     is called.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Returns any open instance, including a read-only one.
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;  // The database is already open for business
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            // Falls back to the direct open below only when the writable open throws
            // SQLiteException.
            return getWritableDatabase(0);
        } catch (SQLiteException e) {
            if (mDatabasePath == null) throw e;  // Can't reopen a temp database!
            Log.e(TAG, "Couldn't open " + mDatabasePath + " for writing (will try read-only):", e);
        }

        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            db = SQLiteDatabase.openDatabase(mDatabasePath, mFactory,
                    SQLiteDatabase.OPEN_READONLY);
            // No upgrade is attempted on this path, so the stored version must already match.
            if (db.getVersion() != mNewVersion) {
                throw new SQLiteException("Can't upgrade read-only database from version " +
                        db.getVersion() + " to " + mNewVersion + ": " + mDatabasePath);
            }

            onOpen(db);
            Log.w(TAG, "Opened " + mDatabasePath + " in read-only mode");
            mDatabase = db;
            return mDatabase;
        } finally {
            mIsInitializing = false;
            // Closes the local handle only if it was not adopted as mDatabase.
            if (db != null && db != mDatabase) db.close();
        }
    }

    /**
     * Close any open database object.
     */
    public synchronized void close() {
        // Closing while getWritableDatabase or getReadableDatabase is setting up is refused.
        if (mIsInitializing) throw new IllegalStateException("Closed during initialization");

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    public void onCreate(SQLiteDatabase db) {}

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Called when the database has been opened.
     *
     * @param db The database.
     */
    public void onOpen(SQLiteDatabase db) {}

    /**
     * Does nothing when locking is disabled. unlock mirrors this check so the calls stay balanced.
     */
    public void lock() {
        if(!mLockingEnabled) {
            return;
        }
        mLock.lock();
        if (mLock.getHoldCount() == 1) {
            // Start times of this hold, which checkLockHoldTime measures from.
            mLockAcquiredWallTime = SystemClock.elapsedRealtime();
            mLockAcquiredThreadTime = Debug.threadCpuTimeNanos();
        }
    }

    public void unlock() {
        if(!mLockingEnabled) {
            return;
        }
        mLock.unlock();
    }

    /**
     * Logs only when the lock was held over 300 ms and either 2000 ms was reached, verbose logging
     * is on, or 20 s have passed since the last message. Even then, thread time over 100 ms or
     * wall time over 2000 ms is also required. For example, 500 ms held with 150 ms thread time
     * logs; 500 ms held with 50 ms thread time does not.
     */
    public void checkLockHoldTime() {
        // Print a debugging message if the lock was held too long.
        long end = SystemClock.elapsedRealtime();
        long lockTime = end - mLockAcquiredWallTime;

        // For long operations (>= 2s) lets always consider printing how long the lock was held for.
        boolean always_print = (lockTime >= LOCK_ACQUIRED_WARNING_TIME_IN_MS_ALWAYS_PRINT);

        // otherwise, log it if we're getting close to the limit.
        if ((always_print || Log.isLoggable(TAG, Log.VERBOSE) ||
                end - mLastLockMessageTime >= LOCK_WARNING_WINDOW_IN_MS) &&
                lockTime > LOCK_ACQUIRED_WARNING_TIME_IN_MS) {
            // Nanoseconds to milliseconds, so 150,000,000 ns becomes 150 ms.
            int lockThreadTime = (int) ((Debug.threadCpuTimeNanos() - mLockAcquiredThreadTime) / 1000000L);
            if (lockThreadTime > LOCK_ACQUIRED_WARNING_THREAD_TIME_IN_MS ||
                    lockTime > LOCK_ACQUIRED_WARNING_TIME_IN_MS_ALWAYS_PRINT) {
                mLastLockMessageTime = end;
                String msg = "lock held on " +
                        " for " +
                        (lockTime) + "ms." +
                        " Thread time was " +
                        lockThreadTime + "ms";
                Log.d(TAG, msg);
            }
        }
    }
    
    /**
     * Runs chmod as a separate process and waits for it, leaving the file to its owner alone.
     * Returns false only when the process cannot be run.
     */
    private boolean setFileProperty(String filepath) {
		try {
			Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "600", filepath });
			chmod.waitFor();
			chmod.getOutputStream().close();
			chmod.getInputStream().close();
			chmod.getErrorStream().close();
			return true;
		} catch (IOException | InterruptedException e) {
			Log.e("DreDatabaseUtil", "update so property error");
			return false;
		}
	}
}
