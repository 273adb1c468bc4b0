/*
 * Stand-in for com.readystatesoftware.sqliteasset.SQLiteAssetHelper in the variant built on the
 * SQLite Android bindings (org.sqlite.database.sqlite), which is not served; the served 2.0.1 is
 * built on android.database.sqlite. On first open it copies assets/databases/<name> to
 * context.getDatabasePath(name). After setForcedUpgrade(), a stored version (PRAGMA user_version)
 * older than the requested one makes it copy the asset again. One connection per helper, reused
 * until a caller closes it.
 */
package com.readystatesoftware.sqliteasset;

import android.content.Context;
import android.util.Log;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteAssetHelper {
    private static final String TAG = SQLiteAssetHelper.class.getSimpleName();
    private static final String ASSET_DB_PATH = "databases";

    private final Context mContext;
    private final String mName;
    private final int mNewVersion;
    private int mForcedUpgradeVersion = 0;
    private SQLiteDatabase mDatabase;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                             int version) {
        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        // Helpers of the same database must not copy the asset at the same time.
        synchronized (SQLiteAssetHelper.class) {
            File file = mContext.getDatabasePath(mName);
            if (!file.exists()) {
                copyDatabaseFromAssets(file);
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
            int version = db.getVersion();
            if (version != 0 && version < mForcedUpgradeVersion) {
                Log.w(TAG, "forcing database upgrade from version " + version + " to " + mNewVersion);
                db.close();
                copyDatabaseFromAssets(file);
                db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
                db.setVersion(mNewVersion);
            } else if (version == 0) {
                // an asset without a user_version is taken to be the requested version
                db.setVersion(mNewVersion);
            }
            onOpen(db);
            mDatabase = db;
            return db;
        }
    }

    /**
     * Always the writable connection. The library instead falls back to a read-only one when the
     * writable open fails.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /** Replace the stored database with the asset whenever its version is older than this helper's. */
    public void setForcedUpgrade() {
        mForcedUpgradeVersion = mNewVersion;
    }

    /** Called each time a connection is opened. */
    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * Only a plain file is copied. The library also accepts the asset as a .zip or .gz archive.
     */
    private void copyDatabaseFromAssets(File file) {
        String asset = ASSET_DB_PATH + "/" + mName;
        Log.w(TAG, "copying database from assets/" + asset);
        file.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open(asset);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new SQLException("Missing " + asset + " file in assets", e);
        }
    }
}
