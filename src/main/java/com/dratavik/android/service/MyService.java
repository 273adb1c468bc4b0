package com.dratavik.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dratavik.android.db.DratavikDB;
import com.dratavik.android.db.DratavikQueries;
import com.dratavik.android.util.AccountUtils;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class MyService extends IntentService {

    public MyService() {
        super(MyService.class.getName());
    }

    private static final String TAG = MyService.class.getSimpleName();

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        //下面的语句很重要，用于初始化数据库
        DratavikDB dratavikDB = new DratavikDB(getApplicationContext());
        // getReadableDatabase is what opens the database, running DratavikDB's create or upgrade
        // steps before any component reads from it.
        SQLiteDatabase db = dratavikDB.getReadableDatabase();
        Log.d(TAG, "DB init completed");
        Intent localIntent = new Intent("db_state");
        // Listeners on "db_state" learn that setup finished; 0 is the only state this service
        // sends.
        localIntent.putExtra("db_state", 0);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
        if (db != null) {
            db.close();
        }

        // The version and the ready flag are stored only after the database has been opened and
        // closed again; with both set, LogoActivity starts this service no more.
        AccountUtils.setDBVersion(getApplicationContext(), DratavikQueries.DATABASE_VERSION);
        AccountUtils.setDBIndex(getApplicationContext(), true);
    }
}
