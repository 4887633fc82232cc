/*
 * Stores pixel-art drawings in a local SQLite table named pixelart, one row per drawing with an
 * id, a name, a background color, a last-edit timestamp and the image bytes. Each query method
 * opens the database through SQLiteOpenHelper, runs one statement and closes it again, so no
 * connection is held between calls. Read methods build vpItem objects, which decode the stored
 * bytes into bitmaps. Errors are caught inside the methods that touch the table: add and update
 * return false, get_item and get_new_id return null, get_items and has_item return false, and
 * delete returns silently.
 */
package biz.telderia.buildminecraft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

class pixelartDB extends SQLiteOpenHelper {

	private final static int DATABASE_VERSION = 1;

    // Table name
    private static final String pixelart = "pixelart";

    /**
     * Timestamps use the device locale in medium date and time style, so lastEdit holds display
     * text, not a sortable value.
     */
    private final DateFormat formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

	public pixelartDB(Context context) {
		super(context, "pixelartdb", null, DATABASE_VERSION);
	}

	/**
	 * Always inserts a new row. The id column is not unique, so adding an id that already exists
	 * leaves two rows, and get_item then returns only one of them.
	 */
	public boolean add_item(String id, byte[] data, int bgcolor,String name) {
		try {
			final SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				{			
					values.put("id", id);
					values.put("name", name);
					values.put("bgcolor", bgcolor);
					values.put("data", data);
                    values.put("lastEdit",getCurDateTime());
					db.insert(pixelart, null, values);

					db.close();
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void delete_by_id(String id) {
		try {
			final SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				db.delete(pixelart, "id=?", new String[]{id});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public String getCurDateTime(){
        return formatter.format(Calendar.getInstance().getTime());
	}

	/**
	 * Returns a vpItem for the first row the cursor yields with this id. It returns null when no
	 * row matches or any error occurs, including a row whose data is NULL.
	 */
	public vpItem get_item(String id) {
		try {
			final SQLiteDatabase db = getReadableDatabase();

			final Cursor csr = db.query(pixelart, null, "id=?", new String[]{id}, null,
					null, null);
			vpItem item = null;
			if (csr != null) {
				if (csr.moveToFirst()) {
                              item = new vpItem(id,csr.getBlob(csr.getColumnIndex("data")),
                                      csr.getString(csr.getColumnIndex("name")),
                                      csr.getString(csr.getColumnIndex("lastEdit")),
                                      csr.getInt(csr.getColumnIndex("bgcolor")));

				}

				csr.close();
			}
			db.close();
			return item;
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Appends every row to the caller's list without clearing it first. Returns true even for an
	 * empty table.
	 */
	public boolean get_items(ArrayList<vpItem> items) {
		try {
			final SQLiteDatabase db = getReadableDatabase();

			final Cursor csr = db.query(pixelart, null, null, null, null,
					null, null);
			if (csr != null) {
				if (csr.moveToFirst()) {
					do {
                        vpItem item = new vpItem(csr.getString(csr.getColumnIndex("id")),csr.getBlob(csr.getColumnIndex("data")),
                                csr.getString(csr.getColumnIndex("name")),
                                csr.getString(csr.getColumnIndex("lastEdit")),
                                csr.getInt(csr.getColumnIndex("bgcolor")));
						items.add(item);
					} while (csr.moveToNext());
				}

				csr.close();
			}
			db.close();
			return true;
		} catch (Exception e) {

		}
		return false;
	
	}

	public String get_new_id() {
		try {
			final SQLiteDatabase db = getReadableDatabase();

			// Returns the next rowid as text: with rows up to rowid 5 it yields "6". On an empty
			// table MAX is NULL, NULL+1 stays NULL, and the method returns null.
			final Cursor csr = db.rawQuery("SELECT MAX( ROWID )+1 as m FROM pixelart",null);
			String id  = null;
			if (csr != null) {
				if (csr.moveToFirst()) {
				   id =  csr.getString(csr.getColumnIndex("m"));
				}
				csr.close();
				}
			db.close();
			return id;
		} catch (Exception e) {

		}
		return null;
	}

	public boolean has_item(String id) {
		try {
			final SQLiteDatabase db = getReadableDatabase();

			final Cursor csr = db.query(pixelart, null, "id=?", new String[]{id}, null,
					null, null);
			boolean has = false;
			if (csr != null) {
				// moveToFirst is true exactly when at least one row matched.
				has = csr.moveToFirst();
				csr.close();
			}
			db.close();
			return has;
		} catch (Exception e) {

		}
		return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No method here writes sz, so every inserted row keeps its default of 16.
		db.execSQL("CREATE TABLE "+pixelart+" (" +
				"id TEXT DEFAULT NULL," +
				"name VARCHAR(200), "+
				"sz INT DEFAULT 16, "+
				"bgcolor INT DEFAULT 0, "+
                "lastEdit TEXT DEFAULT NULL, "+
                "data BLOB DEFAULT NULL );");
        
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean update_item(String id, byte[] data,int bgColor, String name) {
		try {
			final SQLiteDatabase db = getWritableDatabase();
			if (db != null) {
				ContentValues values = new ContentValues();
				{			
					values.put("data", data);
					values.put("name", name);
					values.put("bgcolor", bgColor);
                    values.put("lastEdit", getCurDateTime());
					// Updates every row with this id. It returns true even when no row matched,
					// because the affected-row count from update is not checked.
					db.update(pixelart,values , "id=?", new String[] {id});
					db.close();
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
