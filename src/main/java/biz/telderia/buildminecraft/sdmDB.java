/*
 * Keeps the app's local SQLite store: building schemes split into steps and frames, catalogue list
 * items grouped by grp, video groups and videos, streams, liked item ids and a key/value env
 * table. Apart from the schema and seeding methods, each method opens the helper's database, runs
 * its statements or query, closes it again, and turns any exception into a fallback result (false,
 * -1, -2, null or an empty list) or, for void methods, a logged or ignored failure. The f_has
 * column on stream, video, video_grp and list_items supports a mark-and-sweep refresh: an unset_
 * method clears the flag, add_ or set_f_has_ marks the rows still wanted, and a delete_ method
 * drops rows left at 0. Scheme steps are staged in steps_tmp by add_step and reach the steps table
 * only when publish_tmp copies them over. onCreate builds every table and seeds a few videos and
 * list items with f_has=1.
 */
package biz.telderia.buildminecraft;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses SQLiteOpenHelper so the framework calls onCreate the first time the "sdb" file is
 * opened and onUpgrade when the stored schema version is below DATABASE_VERSION.
 */
class sdmDB extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade with the old and new numbers on the
     * next open; onUpgrade acts only when the new number is 2.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Nothing is opened here; the file is created or opened lazily by the first
     * getReadableDatabase or getWritableDatabase call in a method below.
     */
    public sdmDB(Context context) {
        super(context, "sdb", null, DATABASE_VERSION);
    }

    /**
     * Inserts one video row, with each argument put under its column name, so argument order does
     * not have to match the table. The table has no key, so calling this for an id already stored
     * adds a second row; has_list_video can be checked first. The true result means only that
     * insert ran without throwing, since the row id insert returns (-1 when the row is not stored)
     * is not read.
     */
    public boolean add_video(String id, String grp, String name, String type, int stat, String length, String img, int likes, String ico, String descr, int f_has){
        boolean result = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name", name);
                values.put("type", type);
                values.put("grp", grp);
                values.put("stat", stat);
                values.put("length", length);
                values.put("img", img);
                values.put("likes", likes);
                values.put("ico", ico);
                values.put("descr", descr);
                values.put("f_has", f_has);
                db.insert("video", null, values);
                // Closing after each insert releases the helper's connection; the next method call
                // reopens it through the helper.
                db.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Inserts a video group; name_ru is stored, but get_video_grps reads back only id and name_en.
     * As in add_video, a repeated id gives a second row and true means only that insert did not
     * throw.
     */
    public boolean add_video_grp(String id, String name_en, String name_ru, int f_has){
        boolean result = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name_en", name_en);
                values.put("name_ru", name_ru);
                values.put("f_has", f_has);
                db.insert("video_grp", null, values);
                db.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * dt is kept as text and later orders fill_list_stream newest first by string comparison, so
     * that order holds only for values whose text sorts the same way as their dates.
     */
    public boolean add_stream(String id, String name, String display_name, String descr, String dt, int f_has){
        boolean result = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name", name);
                values.put("display_name", display_name);
                values.put("descr", descr);
                values.put("dt", dt);
                values.put("f_has", f_has);
                db.insert("stream", null, values);
                db.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Stages one frame of a scheme step in steps_tmp, not steps; the steps readers see it only
     * after publish_tmp runs for that scheme_int. fname is declared VARCHAR(10), but SQLite does
     * not enforce that length.
     */
    public boolean add_step(int scheme_int, int step_int, int frame_int, String fname, String bricks) {
        boolean result = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("scheme_int", scheme_int);
                values.put("step_int", step_int);
                values.put("frame_int", frame_int);
                values.put("fname", fname);
                values.put("bricks", bricks);
                db.insert("steps_tmp", null, values);
                db.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts a catalogue item. No unique constraint exists on id, so re-adding an id gives two
     * rows; get_list_item(id, version) tells whether that version is already stored.
     */
    public boolean add_list_item(int id, String name, int version, String icon, int grp, int cnt, int paid, String bricks, int f_has) {
        boolean result = false;
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("name", name);
                values.put("version", version);
                values.put("icon", icon);
                values.put("grp", grp);
                values.put("cnt", cnt);
                values.put("paid", paid);
                values.put("bricks", bricks);
                values.put("f_has", f_has);
                db.insert("list_items", null, values);
                db.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks a list item as still present during a refresh so delete_f_has_list_items keeps it. The
     * id is an int, so its number is appended directly to the SQL text.
     */
    public void set_f_has_list_item(int id) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();;
            if (db != null) {
                db.execSQL("UPDATE list_items SET f_has=1 WHERE id=" + id);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks a stream row as still present, so delete_no_f_has_stream and get_stream_no_f_has pass
     * over it; the id goes in as a bound argument.
     */
    public void set_f_has_stream(String id) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("UPDATE stream SET f_has=1 WHERE id=?",new String[]{id});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks a video as still present. delete_f_has_video2 removes only unmarked videos, while
     * delete_f_has_video also requires the video's group to be unmarked.
     */
    public void set_f_has_video(String id) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("UPDATE video SET f_has=1 WHERE id=?",new String[]{id});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks a video group as still present, which also shields that group's unmarked videos from
     * delete_f_has_video.
     */
    public void set_f_has_video_grp(String id) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("UPDATE video_grp SET f_has=1 WHERE id=?",new String[]{id});
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts a stream refresh by clearing the flag on every row; any row not re-marked by
     * set_f_has_stream, or re-added with f_has=1, before delete_no_f_has_stream runs is deleted.
     */
    public void unset_f_has_list_stream() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();;
            if (db != null) {
                db.execSQL("UPDATE stream SET f_has=0");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears the flag on both video_grp and video in one call, so a video refresh has to re-mark
     * groups as well as videos before a delete_ method runs.
     */
    public void unset_f_has_list_video() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();;
            if (db != null) {
                db.execSQL("UPDATE video_grp SET f_has=0");
                db.execSQL("UPDATE video SET f_has=0");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Clears the flag only for items in this grp, so refreshing one group leaves other groups'
     * flags untouched; delete_f_has_list_items takes the same grp for the sweep.
     */
    public void unset_f_has_list_items(int grp) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();;
            if (db != null) {
                db.execSQL("UPDATE list_items SET f_has=0 WHERE grp=" + grp);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * likes has item_id as its primary key, so liking an item twice leaves one row: the second
     * insert hits the constraint and insert returns -1 instead of throwing. Errors here are
     * ignored without logging.
     */
    public void add_like(int item_id) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();;
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("item_id", item_id);
                db.insert("likes", null, values);
                db.close();
            }
        } catch (Exception e) {}
    }
    /**
     * Removes the like for item_id; when there is none the DELETE simply matches no rows.
     */
    public void del_like(int item_id) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();;
            if (db != null) {
                db.execSQL("DELETE FROM likes WHERE item_id=" + item_id);
                db.close();
            }
        } catch (Exception e) {}
    }
    /**
     * Counts the distinct steps of a published scheme: grouping by step_int gives one row per
     * step, and getCount counts those rows. Example: a scheme with steps 1, 2 and 3, each holding
     * several frames, gives 3. With no rows, or on any exception, the result stays -1. Only steps
     * is read, never steps_tmp.
     */
    public int count_steps_of_scheme(String scheme_int) {
        int result = -1;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("select count(*) from steps where scheme_int=? group by step_int",new String[]{scheme_int});
            if (c != null) {
                if (c.moveToFirst()){
                    if (c.getCount() > 0) {
                        result = c.getCount();
                    } else {
                        result = -1;
                    }
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * COUNT(*) returns one row even when nothing matches, so the result is the number of items in
     * grp, including 0; -1 comes only from a null cursor or an exception.
     */
    public int count_list_items(int grp) {
        int result = -1;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM list_items WHERE grp=" + grp ,null);
            if (c != null) {
                if (c.moveToFirst()){
                    result = c.getInt(0);
                } else {
                    result = -1;
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Returns 1 when a stream with this id exists, -1 when none does and -2 when the query throws,
     * so callers can tell absence from failure.
     */
    public int has_list_stream(String id) {
        int result = -1;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("stream",new String[]{"id"}, "id=?", new String[]{id}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()){
                    result = 1; // больше 0 значит в базе есть!
                } else {
                    result = -1;
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    /**
     * Same three-way result as has_list_stream, checked against the video table.
     */
    public int has_list_video(String id) {
        int result = -1;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("video",new String[]{"id"}, "id=?", new String[]{id}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()){
                    result = 1; // больше 0 значит в базе есть!
                } else {
                    result = -1;
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }
    /**
     * Unlike has_list_stream and has_list_video, an exception here yields -1, the same value as a
     * missing group.
     */
    public int has_list_video_grp(String id) {
        int result = -1;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("video_grp", null, " id=?", new String[]{id}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = 1; // больше 0 значит в базе есть!
                } else {
                    result = -1;
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }
    /**
     * Reads one list item into a Bundle with keys id, icon, paid, name, cnt and bricks; version
     * and grp are not copied. When several rows share the id, the first in cursor order is used.
     * Returns null when there is no row or the query throws.
     */
    public Bundle get_one_item(int id) {
        Bundle result = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("list_items", null, " id=" + id, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()){
                    result = new Bundle();
					result.putInt("id",c.getInt(c.getColumnIndex("id")));
					result.putString("icon",c.getString(c.getColumnIndex("icon")));
					// paid is stored as an int and only 1 maps to true. Example: the seeded Sheep
					// row has paid 1 and gives true, Creeper has 0 and gives false.
					result.putBoolean("paid",(c.getInt(c.getColumnIndex("paid"))==1));
					result.putString("name",c.getString(c.getColumnIndex("name")));
					result.putInt("cnt",c.getInt(c.getColumnIndex("cnt")));
					result.putString("bricks",c.getString(c.getColumnIndex("bricks")));
                } else {
                    result = null;
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    /**
     * Reuses the id parameter as the result: it stays id when a row with both this id and this
     * version exists, otherwise it becomes -1. Example: with the seed data, (2006, 1) returns 2006
     * and (2006, 2) returns -1, telling the caller the stored item is not at version 2.
     */
    public int get_list_item(int id, int version) {
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("list_items", null, " id=" + id + " AND version=" + version, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()){
                    id = c.getInt(c.getColumnIndex("id"));
                } else {
                    id = -1;
                }
                c.close();
            } else {
                id = -1;
            }
            db.close();
        } catch (Exception e) {
            id = -1;
        }
        return id;
    }
    /**
     * Collects fname from every steps row of the scheme, across all steps and frames, in whatever
     * order the cursor yields since no ORDER BY is given. On an exception the partly filled list
     * is cleared, so the caller gets an empty list rather than a partial one.
     */
    public ArrayList<String> get_fnames_of_scheme(String scheme_int){
        ArrayList<String> result = new ArrayList<>();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("steps", null, " scheme_int=?", new String[]{scheme_int}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String fname = c.getString(c.getColumnIndex("fname"));
                        result.add(fname);
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }
    /**
     * Reads steps_tmp, not steps, sorted by frame_int ascending so the first row holds the step's
     * lowest frame. Example: frames 3, 1 and 2 staged for step 4 give 1. Returns -1 when the step
     * has no staged frames.
     */
    public int get_step_first_frame(int scheme_int, int step_int) {
        int result = -1;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("steps_tmp", null, " step_int=" + step_int + " AND scheme_int=" + scheme_int, null, null, null, " frame_int ASC");
            if (c != null) {
                if (c.moveToFirst()) {
                    result = c.getInt(c.getColumnIndex("frame_int"));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }
    /**
     * Builds one Bundle per item in grp with the same keys as get_one_item. Returns an empty list
     * when grp has no items, and null rather than an empty list when the query throws.
     */
    public List<Bundle> get_list_items(int grp, boolean is_only_first) {
        List<Bundle> result = new ArrayList<Bundle>();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("list_items", null, " grp=" + grp, null, null, null, null);
            Bundle bTmp;
            if (c != null) {
                if (c.moveToFirst()){
					// When is_only_first is true the loop condition fails before moveToNext is
					// evaluated, so only the first row is added; false walks every row.
					do {
						bTmp = new Bundle();
						bTmp.putInt("id", c.getInt(c.getColumnIndex("id")));
						bTmp.putString("icon", c.getString(c.getColumnIndex("icon")));
						bTmp.putBoolean("paid", (c.getInt(c.getColumnIndex("paid")) == 1));
						bTmp.putString("name", c.getString(c.getColumnIndex("name")));
						bTmp.putInt("cnt", c.getInt(c.getColumnIndex("cnt")));
						bTmp.putString("bricks", c.getString(c.getColumnIndex("bricks")));
						result.add(bTmp);
					} while (!is_only_first && c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    /**
     * Lists every video group as a Bundle with id and name_en, in table order; null on an
     * exception.
     */
    public List<Bundle> get_video_grps(){
        List<Bundle> result = new ArrayList<Bundle>();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("video_grp", null, null, null, null, null, null);
            Bundle bTmp;
            if (c != null) {
                if (c.moveToFirst()){
					do {
						bTmp = new Bundle();
						bTmp.putString("id", c.getString(c.getColumnIndex("id")));
						bTmp.putString("name_en", c.getString(c.getColumnIndex("name_en")));
						result.add(bTmp);
					} while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    /**
     * Lighter variant of get_list_items that copies only id and icon for each item in grp; null on
     * an exception.
     */
    public List<Bundle> get_icons_list_item(int grp) {
        List<Bundle> result = new ArrayList<Bundle>();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("list_items", null, " grp=" + grp, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Bundle bTmp = new Bundle();
                        bTmp.putInt("id", c.getInt(c.getColumnIndex("id")) );
                        bTmp.putString("icon", c.getString(c.getColumnIndex("icon")) );
                        result.add(bTmp);
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Returns fname for one exact frame staged in steps_tmp, or null when no such frame exists;
     * get_step_fname runs the same lookup on steps.
     */
    public String get_step_fname_tmp(int scheme_int, int step_int, int frame_int) {
        String result = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("steps_tmp", null, " frame_int=" + frame_int + " AND step_int=" + step_int + " AND scheme_int=" + scheme_int, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()){
                    result = c.getString(c.getColumnIndex("fname"));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    /**
     * Looks up the published frame, so a frame that is only staged returns null until publish_tmp
     * runs for its scheme.
     */
    public String get_step_fname(int scheme_int, int step_int, int frame_int) {
        String result = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("steps", null, " frame_int=" + frame_int + " AND step_int=" + step_int + " AND scheme_int=" + scheme_int, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = c.getString(c.getColumnIndex("fname"));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Same exact-frame lookup as get_step_fname but returns the bricks text, which is stored as
     * given to add_step and not parsed here.
     */
    public String get_step_bricks(int scheme_int, int step_int, int frame_int) {
        String result = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("steps", null, " frame_int=" + frame_int + " AND step_int=" + step_int + " AND scheme_int=" + scheme_int, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()){
                    result = c.getString(c.getColumnIndex("bricks"));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * moveToFirst is true exactly when at least one likes row matches, so it alone decides the
     * result; any exception leaves false.
     */
    public boolean has_like(int item_id) {
        boolean result = false;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("likes", null, " item_id=" + item_id , null, null, null, null);
            if (c != null) {
                result = c.moveToFirst();
                c.close();
            }
            db.close();
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * item_id is an integer column read with getString, which SQLite converts to decimal text, so
     * a liked item 2006 comes back as "2006".
     */
    public ArrayList<String> get_likes_ids(){
        ArrayList<String> result = new ArrayList<>();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query("likes", null, null, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String item_id = c.getString(c.getColumnIndex("item_id"));
                        result.add(item_id);
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }

    /**
     * Appends to the caller's list, without clearing it, a flat display sequence in which a header
     * entry precedes each group's videos. Returns true on success and false if anything throws, in
     * which case the list may already hold some entries. f_has is not filtered, so unmarked rows
     * still appear.
     */
    public boolean fill_list_video(ArrayList<vItem> list){
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // The inner join drops videos whose grp has no video_grp row. Ordering by g.id keeps
            // each group's videos together, which the header logic relies on; within a group, stat
            // sorts descending and then id. With the seed data the four videos come out by stat:
            // 15359112, 4635579, 4407222, 2637922.
            Cursor c = db.rawQuery("SELECT v.*,g.name_en FROM video v, video_grp g WHERE g.id=v.grp ORDER BY g.id,v.stat DESC, v.id",null);
            if (c != null) {
                if (c.moveToFirst()){
                    String sCurrLastGrp = "";
                    String sTmp;
                    do {
                        sTmp = c.getString(c.getColumnIndex("grp"));
                        // A grp differing from the last one seen means a new group starts, so a
                        // header entry is added with the group's name_en and false where video
                        // entries pass true. Example: rows with grp A, A, B give header A, two
                        // videos, header B, one video.
                        if (!sTmp.equals(sCurrLastGrp)){
                            list.add(new vItem("", sTmp, 0, "", c.getString(c.getColumnIndex("name_en")), false, null, null));
                            sCurrLastGrp = sTmp;
                        }
                        list.add(new vItem(
                                        c.getString(c.getColumnIndex("id")),
                                        c.getString(c.getColumnIndex("grp")),
                                        c.getInt(c.getColumnIndex("stat")),
                                        c.getString(c.getColumnIndex("length")),
                                        c.getString(c.getColumnIndex("name")),
                                        true, c.getString(c.getColumnIndex("img")), null)
                        );
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends only streams whose f_has is 1, newest dt first, so rows cleared by an unset and not
     * yet re-marked stay hidden. Columns are read by position, so the getString indexes follow the
     * SELECT list order id, name, display_name, descr.
     */
    public boolean fill_list_stream(ArrayList<sItem> list){
        boolean result = true;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT id,name,display_name,descr FROM stream WHERE f_has=1 ORDER BY dt DESC",null);
            if (c != null) {
                if (c.moveToFirst()){
                    do {
                        list.add(new sItem(
                                c.getString(0),
                                c.getString(1),
                                c.getString(2),
                                c.getString(3)
                                )
                        );
                    }
                    while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * env has no unique key, so this does its own upsert: it looks the key up, then inserts or
     * updates. get_env_k closes the database it opened, which is why the writable handle is taken
     * only after that call returns.
     */
    public void set_env_k(String k, String v){
        try {
            String sTmp = get_env_k(k);
            SQLiteDatabase db = this.getWritableDatabase();
            if (sTmp == null){
                db.execSQL("INSERT INTO env (k,v) VALUES (?,?);",new String[]{k,v});
            } else {
                db.execSQL("UPDATE env SET v=? WHERE k=?;",new String[]{v,k});
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns v from the first row for k, or null when k is absent or the query throws.
     */
    public String get_env_k(String k){
        String result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT v FROM env WHERE k=?",new String[]{k});
            if (c.moveToFirst()){
                result = c.getString(0);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ids of the stream rows still unmarked after a refresh, the ones delete_no_f_has_stream
     * removes next.
     */
    public List<String> get_stream_no_f_has(){
        List<String> result = new ArrayList<>();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT id FROM stream WHERE f_has=0", null);
            if (c != null) {
                // A new cursor sits before the first row, so moveToNext in the while condition
                // reaches every row and ends at once on an empty result.
                while (c.moveToNext()) {
                    result.add(c.getString(0));
                }
                c.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sweep step of the stream refresh: drops every row not re-marked since
     * unset_f_has_list_stream. get_stream_no_f_has lists the same ids beforehand.
     */
    public void delete_no_f_has_stream(){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("DELETE FROM stream WHERE f_has=0");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The statements must run in this order: the first finds unmarked groups through video_grp,
     * and the second removes those groups. Only videos that are unmarked and belong to an unmarked
     * group are deleted; an unmarked video in a marked group survives, and a marked video in an
     * unmarked group survives while its group row goes, so the join in fill_list_video no longer
     * returns it.
     */
    public void delete_f_has_video(){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("DELETE FROM video WHERE f_has=0 AND grp IN (SELECT id FROM video_grp WHERE f_has=0)");
                db.execSQL("DELETE FROM video_grp WHERE f_has=0");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Drops every unmarked video regardless of its group's flag and leaves video_grp untouched.
     */
    public void delete_f_has_video2(){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("DELETE FROM video WHERE f_has=0");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sweep for one group: removes items in grp still at f_has=0 after
     * unset_f_has_list_items(grp).
     */
    public void delete_f_has_list_items(int grp){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("DELETE FROM list_items WHERE f_has=0 AND grp=" + grp);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shared by onCreate and onUpgrade so both build the stream table from one statement. Running
     * it where stream already exists throws, because the statement has no IF NOT EXISTS.
     */
    void createStreamTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stream (id varchar(32), name TEXT, display_name TEXT, descr TEXT, dt TEXT, f_has int );");
    }
    /**
     * Runs once, on the first open of a missing database file, inside the framework's transaction.
     * The tables must exist before base_video and base_data insert into them. steps_tmp and steps
     * share one column layout, which publish_tmp's INSERT ... SELECT depends on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE steps_tmp (id integer primary key autoincrement,scheme_int int,step_int int, frame_int int,fname VARCHAR(10),bricks TEXT );");
        db.execSQL("CREATE TABLE steps (id integer primary key autoincrement,scheme_int int,step_int int, frame_int int,fname VARCHAR(10),bricks TEXT );");
        // The index columns match the frame lookups in get_step_fname and get_step_bricks, which
        // filter on all three.
        db.execSQL("CREATE INDEX steps_scheme_idx ON steps (scheme_int, step_int, frame_int);");
        db.execSQL("CREATE TABLE likes (item_id integer primary key);");
        db.execSQL("CREATE TABLE list_items (id integer,name VARCHAR(50),version int, icon VARCHAR(20),grp int, cnt int,paid int,bricks varchar(250),f_has int);");
        // Matches get_list_item's filter on id and version.
        db.execSQL("CREATE INDEX list_items_idx ON list_items (id,version,grp);");

        db.execSQL("CREATE TABLE video (id varchar(32), grp VARCHAR(32), type VARCHAR(16), stat int, length VARCHAR(16), img VARCHAR(32), name VARCHAR(50), likes int, ico VARCHAR(32), descr VARCHAR(50), f_has int );");
        db.execSQL("CREATE TABLE video_grp (id varchar(32), name_en VARCHAR(50), name_ru VARCHAR(50), f_has int );");
        // Holds free-form key/value strings written by set_env_k; no column is unique, so the
        // upsert logic lives in set_env_k.
        db.execSQL("CREATE TABLE env (k TEXT, v TEXT);");

        createStreamTable(db);
        base_video(db);
        base_data(db);
    }

    /**
     * Handles only the step to version 2: it adds the stream table and leaves the other tables and
     * their rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2) {
            createStreamTable(db);
        }
    }

    /**
     * Discards staged frames for every scheme, then runs vacuum to shrink the file. SQLite refuses
     * vacuum inside a transaction, so these statements must stay outside one.
     */
    public void truncate_tmp() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("delete from steps_tmp");
                db.execSQL("vacuum");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes a published scheme's frames from steps; rows staged in steps_tmp for the same scheme
     * are kept.
     */
    public void delete_scheme(int scheme_int) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("DELETE FROM steps WHERE scheme_int=" + scheme_int);
                db.execSQL("vacuum");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaces a scheme's published frames with its staged ones. Deleting from steps first stops a
     * repeated publish from doubling rows, and the copy must come before the steps_tmp delete or
     * nothing would be left to copy. Rows in steps get new autoincrement ids. Example: three
     * staged frames of scheme 5 become its only three rows in steps, and steps_tmp keeps none for
     * 5.
     */
    public void publish_tmp(int scheme_int) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            if (db != null) {
                db.execSQL("DELETE FROM steps WHERE scheme_int=" + scheme_int);
                db.execSQL("INSERT INTO steps (scheme_int,step_int,frame_int,fname,bricks) SELECT scheme_int,step_int,frame_int,fname,bricks FROM steps_tmp WHERE scheme_int=" + scheme_int);
                db.execSQL("DELETE FROM steps_tmp WHERE scheme_int=" + scheme_int);
                db.execSQL("vacuum");
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds list_items with positional VALUES, so each tuple follows the table order id, name,
     * version, icon, grp, cnt, paid, bricks, f_has. Example: the first row gives id 2006, version
     * 1, grp 1, cnt 17, paid 0. All seeds use grp 1 and f_has 1, so they count as present until
     * unset_f_has_list_items(1) runs.
     */
    private void base_data(SQLiteDatabase db){
        //КРИПЕР
        db.execSQL("INSERT INTO list_items VALUES(2006,'Creeper',1,'ico2006.png',1,17,0,'4x4647553,2x306928,2x4211063,4x4195192,2x306828,1x302128,1x4654581,1x4654582',1);");
        //КОРОВА
        db.execSQL("INSERT INTO list_items VALUES(1075,'Cow',1,'ico1075.png',1,41,0,'1x4211389,3x4211242,1x4211415,1x4211288,4x302426,2x4211399,7x4221744,1x6031883,1x4211052,1x4211414,3x4211151,1x4211398,1x4211150,1x4211194,1x4211429,1x4216695,1x4211445,1x4211190,1x4211396,2x4211189,3x4211186,1x4211290,1x4185619,1x4263176',1);");
        //OВЦА
        db.execSQL("INSERT INTO list_items VALUES(1076,'Sheep',1,'ico1076.png',1,42,1,'4x4113915,4x4210719,8x302401,3x302301,4x379401,1x4185177,5x362301,3x371001,6x302101,1x302001,1x4183048,1x4211814,1x6018774',1);");
        //СВИНЬЯ
        db.execSQL("INSERT INTO list_items VALUES(1077,'Pig',1,'ico1077.png',1,25,1,'4x4286050,2x6031883,1x4580010,1x4654128,3x4189124,1x4183992,4x6002148,4x4125278,2x4158355,1x4211804,1x4535738,1x4211814',1);");
        //СТИВ
        db.execSQL("INSERT INTO list_items VALUES(1078,'Steve',1,'ico1078.png',1,15,0,'2x4113915,2x4249891,3x300423,1x302326,1x4211063,2x4113917,1x306826,1x4185177,1x6004990,1x6016172',1);");
    }

    /**
     * Seeds one group and its videos with f_has 1. The VALUES tuples are positional, so their
     * order follows the video table definition, not the argument order of add_video.
     */
    private void base_video(SQLiteDatabase db) {
        // The group row goes in first, and the videos below all carry its id in grp, so
        // fill_list_video's join finds it for each of them.
        db.execSQL("INSERT INTO video_grp VALUES ('lego_00','City','City',1);");
        // для всех скриптов id = id от youtube
        // [id grp type stat duration img name likes ico descr f_has]

        // ЗАПОЛНЕНИЕ ВРУЧНУЮ !!!!
        db.execSQL("INSERT INTO video VALUES ('pnGgdc86IIA','lego_00','youtube',15359112,'7:30','pnGgdc86IIA.jpg','LEGO WAR IN THE PACIFIC 2',0,'','',1);");
        // stat is used by fill_list_video only for descending order within the group, so these
        // values set the seeded videos' display order.
        db.execSQL("INSERT INTO video VALUES ('JZqruEZIusE','lego_00','youtube',4407222,'1:08','JZqruEZIusE.jpg','Lego Zombie Fighters',0,'','',1);");
        db.execSQL("INSERT INTO video VALUES ('akNAfchpU3A','lego_00','youtube',2637922,'5:18','akNAfchpU3A.jpg','LEGO CITY FILMS 2',0,'','',1);");
        db.execSQL("INSERT INTO video VALUES ('VKp6VT4GN6Y','lego_00','youtube',4635579,'5:31','VKp6VT4GN6Y.jpg','LEGO CITY FILMS 3',0,'','',1);");
    }
}
