/*
 * Creates and migrates the Safebox.db SQLite database kept under Utils.DB_DIR, now at schema
 * version 4. A fresh install builds every table, seeds album 1 and creates the v_album_image view
 * that joins albums to their images. It also adds insert and delete triggers that keep
 * album.image_num in step with the image rows, and seeds the security table. Upgrades apply each
 * step from the stored version onward, downgrades rebuild the triggers and view, and every
 * statement runs through execSQL, which logs and swallows errors so later statements still run.
 */
package com.melrolia.safebox.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.safebox.util.Utils;

/**
 * This class is used to create and read database
 */
public class MainDatabaseHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 4;
	public static final String DATABASE_NAME = "Safebox.db";

	public MainDatabaseHelper(Context context) {
		// The helper is given a path built from Utils.DB_DIR rather than a bare file name.
		super(context, Utils.DB_DIR + "/" + DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execSQL(db, Safebox.Image.TABLE_CREATE.toString());
		execSQL(db, Safebox.Pwd_bk.TABLE_CREATE.toString());
		execSQL(db, Safebox.Video.TABLE_CREATE.toString());
		execSQL(db, Safebox.EnFile.TABLE_CREATE.toString());
		execSQL(db, Safebox.Album.TABLE_CREATE.toString());
        // Album 1 matches the DEFAULT 1 that updateFromVersion2 gives image.e_album_id, so images
        // carried over from older versions have an album to count them.
        execSQL(db, "INSERT INTO album (_id,album_name,creat_time,edit_time,root_album_id) VALUES (1,'My Album',1379308837528,1379308837528,0)");
        // This is an inner join, so an album with no images yields no rows in the view.
        execSQL(db, "CREATE VIEW IF NOT EXISTS v_album_image AS SELECT "
                + "album._id AS album_id, "
                + "image._id, "
                + "album.album_name, "
                + "album.creat_time, "
                + "album.edit_time, "
                + "album.root_album_id, "
                + "album.image_num, "
                + " image.o_path, "
                + "image.o_size, "
                + "image.o_time, "
                + "image.e_time, "
                + "image.e_name, "
                + "image.e_path, "
                + "image.type FROM album"
                + " JOIN image ON album."
                + "_id = image.e_album_id ;");
        // The triggers are created only after both tables exist. Each image insert or delete moves
        // the image_num of the album named by that row's e_album_id by one, and only inserts and
        // deletes change the count.
        execSQL(db, "CREATE TRIGGER trigger_image_deleted AFTER DELETE ON "
                + "image  BEGIN  UPDATE "
                + "album SET image_num = "
                + "image_num -1 WHERE _id = old."
                + "e_album_id ; END; ");
        execSQL(db, "CREATE TRIGGER trigger_image_inserted AFTER INSERT ON "
                + "image  BEGIN  UPDATE "
                + "album SET image_num = "
                + "image_num +1 WHERE _id = new."
                + "e_album_id ; END; ");
        execSQL(db, Safebox.Security.TABLE_CREATE.toString());
        execSQL(db, Safebox.Security.INSERT_DEFALUT.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// These checks are cumulative rather than else-if: from version 1 all three steps run,
		// from version 2 the last two run, and from version 3 only updateFromVersion3 runs.
		if (oldVersion<=1) {
			updateFromVersion1(db);
		}
		if (oldVersion<=2) {
			updateFromVersion2(db);
		}
		if (oldVersion<=3) {
			updateFromVersion3(db);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // This else-if chain runs one branch. Any stored version of 4 or above goes to
	    // downgradeToVersion4, which in turn calls downgradeToVersion3.
	    if (oldVersion>=4) {
	        downgradeToVersion4(db);
	    } else 
	    if (oldVersion>=3) {
	        downgradeToVersion3(db);
	    } else 
	    if (oldVersion>=2) {
            downgradeToVersion2(db);
        } else 
	    if (oldVersion>=1) {
            downgradeToVersion1(db);
        }
	}
	
	// Upgrade code
	private void updateFromVersion1(SQLiteDatabase db) {
		execSQL(db, Safebox.EnFile.TABLE_CREATE.toString());
	}
	
	private void updateFromVersion2(SQLiteDatabase db) {
		execSQL(db, Safebox.Album.TABLE_CREATE.toString());
		execSQL(db, "INSERT INTO album (_id,album_name,creat_time,edit_time,root_album_id) VALUES (1,'My Album',1379308837528,1379308837528,0)");
		execSQL(db, "ALTER TABLE image ADD e_album_id integer NOT NULL DEFAULT 1");
		// Existing images took e_album_id 1 from the column default, and they were added before
		// the triggers existed, so image_num is recomputed here by counting.
		execSQL(db, "UPDATE album SET image_num = (SELECT COUNT(*) FROM image WHERE image.e_album_id = album._id)");
		crateViewAtVersion3(db);
		createTriggerAtVersion1(db);
		execSQL(db, Safebox.Security.TABLE_CREATE.toString());
		execSQL(db, Safebox.Security.INSERT_DEFALUT.toString());
	}
	
	private void updateFromVersion3(SQLiteDatabase db) {
	    // Existing security rows get ppqt -1 from the default, while ppqc and ppa start as null.
	    execSQL(db, "ALTER TABLE security ADD ppqt integer not null DEFAULT -1");
        execSQL(db, "ALTER TABLE security ADD ppqc text");
        execSQL(db, "ALTER TABLE security ADD ppa text");
	}
	
	// Down grade code
	private void downgradeToVersion4(SQLiteDatabase db) {
	    downgradeToVersion3(db);
	}
	
	private void downgradeToVersion3(SQLiteDatabase db) {
	    createTriggerAtVersion1(db);
	    crateViewAtVersion3(db);
	}
	
	private void downgradeToVersion2(SQLiteDatabase db) {
	    createTriggerAtVersion1(db);
	}
	
	private void downgradeToVersion1(SQLiteDatabase db) {
	    createTriggerAtVersion1(db);
    }
	
	// Private common code
	private void createTriggerAtVersion1(SQLiteDatabase db) {
        // DROP TRIGGER has no IF EXISTS, so it fails on a database that lacks the trigger. execSQL
        // logs that failure, and the CREATE that follows still runs.
        execSQL(db, "DROP TRIGGER trigger_image_deleted ");
        execSQL(db, "CREATE TRIGGER trigger_image_deleted AFTER DELETE ON image"
                + "  BEGIN  UPDATE album SET "
                + "image_num = image_num -1 WHERE _id"
                + " = old.e_album_id ; END; ");
        execSQL(db, "DROP TRIGGER trigger_image_inserted ");
        execSQL(db, "CREATE TRIGGER trigger_image_inserted AFTER INSERT ON image"
                + "  BEGIN  UPDATE album SET "
                + "image_num = image_num +1 WHERE _id"
                + " = new.e_album_id ; END; ");
	}

	private void crateViewAtVersion3(SQLiteDatabase db) {
	    execSQL(db, "CREATE VIEW IF NOT EXISTS v_album_image AS SELECT "
                + "album._id AS album_id, "
                + "image._id, "
                + "album.album_name, "
                + "album.creat_time, "
                + "album.edit_time, "
                + "album.root_album_id, "
                + "album.image_num, "
                + " image.o_path, "
                + "image.o_size, "
                + "image.o_time, "
                + "image.e_time, "
                + "image.e_name, "
                + "image.e_path, "
                + "image.type FROM album"
                + " JOIN image ON album."
                + "_id = image.e_album_id ;");
	}

	/**
	 * Prints and swallows every exception, so a failing statement never aborts onCreate or a
	 * migration step and the remaining statements still run.
	 */
	private void execSQL(SQLiteDatabase db, String sql){
	    try{
	        db.execSQL(sql);
	    } catch (SQLiteException e){
	        e.printStackTrace();
	    } catch (Exception e){
	        e.printStackTrace();
	    }
	}
}
