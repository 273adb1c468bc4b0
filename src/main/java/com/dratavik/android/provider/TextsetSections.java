/*
 * Builds a shared map of section descriptors for text-set screens on a background thread. The
 * "subject" key gets one Bundle per ContentRules row of type TextSet, in displayOrder. The
 * "personalized" key gets one fixed "Text Sets You Like" entry. The map is static, so getMap can
 * return it before the thread has filled it. getInstance builds a new instance, and so starts a
 * new load, while "subject" is still missing.
 */
package com.dratavik.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class TextsetSections {

	private static TextsetSections mInstance = null;
	private String mString;

	static HashMap<String,  ArrayList<Bundle>> map = new HashMap<String, ArrayList<Bundle>>();

	private TextsetSections(final Context context) {

		new Thread(){
			@Override
			public void run() {



				Cursor cursor;
				Bundle bundle;
				ArrayList<Bundle> list = new ArrayList<Bundle>();

				// A whole SELECT statement goes in as the selection argument, with "TextSet" bound
				// to its placeholder.
				cursor = context.getContentResolver().query(Uri.parse("content://com.dratavik.android.dbprovider/getList"),
						null,
						"SELECT * FROM ContentRules WHERE type = ? ORDER BY displayOrder",
						new String[] {"TextSet"},
						null);

				// A null or empty cursor ends the thread before "personalized" is added, leaving
				// "subject" unset so the next getInstance call loads again.
				if(cursor == null) return;
				else if (cursor.getCount()<1) { cursor.close(); return;}

				try {
					do
					{
						bundle = new Bundle();
						bundle.putString("type","subject");
						bundle.putString("name",cursor.getString(cursor.getColumnIndex("title")));
						bundle.putString("color","#B3B3B3");
						bundle.putString("tagId",cursor.getString(cursor.getColumnIndex("tagId")));
						list.add(bundle);
					} while(cursor.moveToNext());

				} finally {
					// "subject" is stored only when at least one row was read; the cursor is
					// closed either way.
					if(list.size()>0) {

						map.put("subject",list);
					}
					cursor.close();
				}

				list = new ArrayList<>();
				bundle = new Bundle();
				bundle.putString("type","personalized");
				bundle.putString("color","#B3B3B3");
				bundle.putString("name","Text Sets You Like");
				list.add(bundle);


				map.put("personalized",list);

			}
		}.start();



	}

	public static TextsetSections getInstance(Context context) {
		// The instance is rebuilt not only when absent but whenever the static map has no
		// "subject" list yet.
		if(mInstance == null || map.isEmpty() || map.get("subject") == null) mInstance = new TextsetSections(context);
		return mInstance;
	}


	public HashMap<String, ArrayList<Bundle>> getMap() {
		return map;
	}
}
