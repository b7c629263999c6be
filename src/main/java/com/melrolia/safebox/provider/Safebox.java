/*
 * Defines the schema and addressing for a SQLite-backed content provider: table and column names,
 * content URIs, CREATE statements, a seed row, a joined album-image view, count-keeping triggers
 * and ALTER statements that add newer columns to older tables. Each nested class covers one table
 * and pairs its column constants with a TABLE_CREATE builder and, for most, a Projection listing
 * every column in creation order. The outer class holds the shared authority, the four spare data
 * columns and the URI helpers, plus the statements that span tables. Order matters: the view and
 * triggers reference both album and image, and image rows only appear in the view when a matching
 * album row exists.
 */
package com.melrolia.safebox.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Safebox {
    public static final String AUTHORITY = "com.melrolia.safebox.provider";
    
    /**
     * Four spare TEXT columns, data1 to data4, appended to the end of every table created here;
     * the album-image view does not select them.
     */
    public static final String COLUMN1 = "data1";
    public static final String COLUMN2 = "data2";
    public static final String COLUMN3 = "data3";
    public static final String COLUMN4 = "data4";
    
    private static final String SCHEME = "content://";
    
    private static Uri getContentUri(String path) {
        return Uri.parse(SCHEME + AUTHORITY + "/" + path);
    }
    
    /**
     * Same as getContentUri but with a trailing slash, giving a form to which an id segment can be
     * appended directly as text.
     */
    private static Uri getContentUriBase(String path) {
        return Uri.parse(SCHEME + AUTHORITY + "/" + path + "/");
    }
    
    /**
     * Appends /# to the path text; # is the form UriMatcher uses for one numeric segment.
     */
    private static Uri getContentUriPattern(String path) {
        return Uri.parse(SCHEME + AUTHORITY + "/" + path + "/#");
    }

    // security table
    public static final class Security implements BaseColumns {
        public static final String TABLE_NAME = "security";
        /**
         * URI path segment for this table, identical to the table name.
         */
        public static final String PATH = TABLE_NAME + "";
        
        /**
         * Newest rows first: AUTOINCREMENT ids only ever increase and are not reused, so
         * descending _id is reverse insertion order.
         */
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        /**
         * The stored column names are these short strings, so raw SQL against this table has to
         * use the values, not the Java constant names.
         */
        public static final String QUALITY = "q";
        public static final String PASSWORD = "p";
        public static final String USER_ID = "u";
        public static final String FINGER = "f";
        public static final String FAKE_PASSWORD = "fp";
        public static final String FAKE_USER_ID = "fu";
        public static final String FAKE_FINGER = "ff";

        /**
         * The three password-protection columns; ppqt is NOT NULL with default -1, so rows
         * inserted without it get -1 rather than NULL.
         */
        public static final String PWD_PROTECTION_QSTN_TYPE = "ppqt";
        public static final String PWD_PROTECTION_QSTN_CONTENT = "ppqc";
        public static final String PWD_PROTECTION_ANSWER = "ppa";

        /**
         * With PATH security these give .../security, .../security/ and the .../security/# text.
         */
        public static final Uri CONTENT_URI = getContentUri(PATH);
        public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        
        /**
         * Yields one CREATE TABLE IF NOT EXISTS statement via toString(), so running it against a
         * database that already has the table does nothing, even if that older table lacks newer
         * columns; the ALTER statements in the outer class add those.
         */
        public static final StringBuilder TABLE_CREATE =new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME).append(" (") 
                    .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,") 
                    .append(QUALITY).append(" TEXT,")
                    .append(PASSWORD).append(" TEXT,")
                    .append(USER_ID).append(" TEXT,")
                    .append(FINGER).append(" TEXT,")
                    .append(FAKE_PASSWORD).append(" TEXT,")
                    .append(FAKE_USER_ID).append(" TEXT,")
                    .append(FAKE_FINGER).append(" TEXT,")        
                    .append(PWD_PROTECTION_QSTN_TYPE).append(" INTEGER NOT NULL DEFAULT -1,")
                    .append(PWD_PROTECTION_QSTN_CONTENT).append(" TEXT,")
                    .append(PWD_PROTECTION_ANSWER).append(" TEXT,")
                    .append(COLUMN1).append(" TEXT,")
                    .append(COLUMN2).append(" TEXT,")
                    .append(COLUMN3).append(" TEXT,")                    
                    .append(COLUMN4).append(" TEXT)")
                    .append(";");
                                                                               
        /**
         * Seeds a row with _id 1: q, u, f, fu and ff get -1, which their TEXT affinity stores as
         * the text '-1', and p and fp get empty text. Unlisted columns take their defaults, so
         * ppqt becomes -1 and ppqc, ppa and data1 to data4 stay NULL. A second run fails on the
         * duplicate primary key.
         */
        public static final StringBuilder INSERT_DEFALUT=new StringBuilder("INSERT INTO ")
        		.append(TABLE_NAME).append(" (")
        		.append(_ID).append(" , ")
        		.append(QUALITY).append(" ,")
        		.append(PASSWORD).append(" ,")
        		.append(USER_ID).append(" ,")
        		.append(FINGER).append(" ,")
        		.append(FAKE_PASSWORD).append(" ,")
        		.append(FAKE_USER_ID).append(" ,")
        		.append(FAKE_FINGER)
        		.append(") VALUES ")
        		.append("(1, -1, '', -1, -1, '', -1, -1)")
        		.append(";");
     	        
        /**
         * Lists every column of the table in the same order as TABLE_CREATE, including the
         * protection columns and the spare data columns.
         */
        public static final String[] Projection = 
                new String [] { 
                    Security._ID,
                    Security.QUALITY,
                    Security.PASSWORD,
                    Security.USER_ID,
                    Security.FINGER,
                    Security.FAKE_PASSWORD,                    
                    Security.FAKE_USER_ID,                 
                    Security.FAKE_FINGER,                    
                    Security.PWD_PROTECTION_QSTN_TYPE,                    
                    Security.PWD_PROTECTION_QSTN_CONTENT,                    
                    Security.PWD_PROTECTION_ANSWER,     
                    COLUMN1,
                    COLUMN2,
                    COLUMN3,
                    COLUMN4,
                };

        /**
         * Private constructor: the nested classes only hold constants and cannot be instantiated
         * from outside.
         */
        private Security() {}
    }
    
    // password book table
    public static final class Pwd_bk implements BaseColumns {
        public static final String TABLE_NAME = "pwd_bk";
        public static final String PATH = TABLE_NAME + "";
        
        /**
         * Same newest-first ordering as the other tables.
         */
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        /**
         * Per-entry columns; unlike the other tables here, this class defines no Projection array.
         */
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String WEBSITE = "website";
        public static final String TEL = "tel";
        public static final String ACCOUNT = "account";
                
        // Define account type constants
        public interface TYPE_ACCOUNT {
            /**
             * Integer codes 0 through 5 defined next to the TYPE column; the schema places no
             * CHECK on that column, so it does not limit stored values to these codes.
             */
            public static final int FORUM = 0;
            public static final int EMAIL = 1;
            public static final int GAME = 2;
            public static final int IM = 3;
            public static final int BANK = 4;
            public static final int OTHERS = 5;
        }
        
        /**
         * Declared after the type codes, but in TABLE_CREATE pwd and memo come after account, just
         * before the spare columns.
         */
        public static final String MEMO = "memo";
        public static final String PWD = "pwd";

        public static final Uri CONTENT_URI = getContentUri(PATH);
        public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        
        /**
         * Column order is type, name, website, tel, account, pwd, memo, then data1 to data4;
         * position-based cursor access on SELECT * follows this order.
         */
        public static final StringBuilder TABLE_CREATE =new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME).append(" (") 
                    .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,") 
                    .append(TYPE).append(" INTERGER,")
                    .append(NAME).append(" TEXT,") 
                    .append(WEBSITE).append(" TEXT,")
                    .append(TEL).append(" TEXT,") 
                    .append(ACCOUNT).append(" TEXT,")
                    .append(PWD).append(" TEXT,") 
                    .append(MEMO).append(" TEXT,")
                    .append(COLUMN1).append(" TEXT,")
                    .append(COLUMN2).append(" TEXT,")
                    .append(COLUMN3).append(" TEXT,")                    
                    .append(COLUMN4).append(" TEXT)")
                    .append(";");

        private Pwd_bk() {}
    }
    
    // file system table
    public static final class EnFile implements BaseColumns {
        /**
         * The table and URI path are both file, while the class is EnFile.
         */
        public static final String TABLE_NAME = "file";
        public static final String PATH = TABLE_NAME + "";
        
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        /**
         * is_dir exists only in this table; image and video have no such column.
         */
        public static final String Is_Dir = "is_dir"; 
        /**
         * The o_ and e_ columns pair up for path, time and name, with o_size and o_dir unpaired;
         * image and video reuse the same names.
         */
        public static final String O_PATH = "o_path";	
        public static final String O_SIZE = "o_size";	
        public static final String O_TIME = "o_time";	
        public static final String E_TIME = "e_time";	
        public static final String O_DIR = "o_dir";	
        public static final String E_NAME = "e_name";
        public static final String E_PATH = "e_path";
        public static final String TYPE = "type";
                
        
        public static final Uri CONTENT_URI = getContentUri(PATH);
        public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        
        /**
         * SQLite picks type affinity from the declared type name, so LONG columns get numeric
         * affinity and integer values written there stay integers.
         */
        public static final StringBuilder TABLE_CREATE =new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME).append(" (") 
                    .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,") 
                    .append(Is_Dir).append(" INTERGER,")
                    .append(O_PATH).append(" TEXT,")	
                    .append(O_SIZE).append(" INTERGER,") 
		            .append(O_TIME).append(" LONG,") 
                    .append(E_TIME).append(" LONG,") 
		            .append(O_DIR).append(" TEXT,") 
		            .append(E_NAME).append(" TEXT,") 
                    .append(E_PATH).append(" TEXT,")
                    .append(TYPE).append(" INTERGER,")
                    .append(COLUMN1).append(" TEXT,")
                    .append(COLUMN2).append(" TEXT,")
                    .append(COLUMN3).append(" TEXT,")                    
                    .append(COLUMN4).append(" TEXT)")
                    .append(";");
        
        
        /**
         * Same columns and order as TABLE_CREATE, starting with _id.
         */
        public static final String[] Projection = 
                new String [] { 
        		_ID,
              	Is_Dir,
              	O_PATH,	
              	O_SIZE,	
              	O_TIME,	
              	E_TIME,	
              	O_DIR,	
              	E_NAME,
              	E_PATH,
              	TYPE,
                COLUMN1,
                COLUMN2,
                COLUMN3,
                COLUMN4,
    	};

        private EnFile() {}
    }
    
    /**
     * E_ALBUM_ID links each image row to an album row and is the join key of the album-image view
     * and of both image triggers.
     */
    public static final class Image implements BaseColumns {
        public static final String TABLE_NAME = "image";
        public static final String PATH = TABLE_NAME + "";
        
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        public static final String O_PATH = "o_path";	
        public static final String O_SIZE = "o_size";	
        public static final String O_TIME = "o_time";	
        public static final String E_TIME = "e_time";	
        public static final String O_DIR = "o_dir";	
        public static final String E_NAME = "e_name";
        public static final String E_PATH = "e_path";
        public static final String TYPE = "type";
        /**
         * Defaults to 1, the album seeded by the outer class, so an image inserted without an
         * album id joins that album in the view and is counted there by the insert trigger.
         */
        public static final String E_ALBUM_ID = "e_album_id";
                
        public static final Uri CONTENT_URI = getContentUri(PATH);
        public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        
        /**
         * Unlike EnFile it has no is_dir column, and it adds e_album_id as NOT NULL DEFAULT 1, the
         * same definition the ALTER statement gives older image tables.
         */
        public static final StringBuilder TABLE_CREATE =new StringBuilder("CREATE TABLE IF NOT EXISTS  ")
                    .append(TABLE_NAME).append(" (") 
                    .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")  
                    .append(O_PATH).append(" TEXT,")	
                    .append(O_SIZE).append(" INTERGER,") 
		            .append(O_TIME).append(" LONG,") 
                    .append(E_TIME).append(" LONG,") 
		            .append(O_DIR).append(" TEXT,") 
		            .append(E_NAME).append(" TEXT,") 
                    .append(E_PATH).append(" TEXT,")
                    .append(TYPE).append(" INTERGER,")
                    .append(E_ALBUM_ID).append(" INTEGER NOT NULL DEFAULT 1,")
                    .append(COLUMN1).append(" TEXT,")
                    .append(COLUMN2).append(" TEXT,")
                    .append(COLUMN3).append(" TEXT,")                    
                    .append(COLUMN4).append(" TEXT)")
                    .append(";");
        
        /**
         * Includes e_album_id and o_dir, neither of which the album-image view selects.
         */
        public static final String[] Projection = 
                new String [] { 
        		_ID,
              	O_PATH,	
              	O_SIZE,	
              	O_TIME,	
              	E_TIME,	
              	O_DIR,	
              	E_NAME,
              	E_PATH,
              	TYPE,
                E_ALBUM_ID,
                COLUMN1,
                COLUMN2,
                COLUMN3,
                COLUMN4,
    	};

        private Image() {}
    }
	
    /**
     * Name of the view that VIEW_ALBUM_IMAGE_CREATE builds.
     */
    public static final String VIEW_ALBUM_IMAGE_NAME = "v_album_image";
    /**
     * Unqualified because in the v_album_image view _id is the image id and the album id is
     * album_id. Ascending id puts images in insertion order.
     */
    public static final String VIEW_ALBUM_IMAGE_DEFAULT_ORDER = Image._ID + " ASC";
    /**
     * Album rows; IMAGE_NUM is adjusted by the image insert and delete triggers, and ROOT_ALBUM_ID
     * defaults to 0.
     */
    public static final class Album implements BaseColumns {
        public static final String TABLE_NAME = "album";
        public static final String PATH = TABLE_NAME + "";
        
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        /**
         * Stored as album_name; TABLE_CREATE marks it UNIQUE, so inserting a second album with the
         * same name fails with a constraint error.
         */
        public static final String NAME = "album_name";
        public static final String CREAT_TIME = "creat_time";	
        public static final String EDIT_TIME = "edit_time";	
        public static final String ROOT_ALBUM_ID = "root_album_id";	/* default 0*/
        /**
         * Count of images pointing at this album, starting at 0 and moved by the triggers: +1 per
         * image insert, -1 per image delete.
         */
        public static final String IMAGE_NUM = "image_num";
              
        public static final Uri CONTENT_URI = getContentUri(PATH);
        public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        /**
         * Extra addresses nested under the album path: .../album/album_image and the
         * .../album/album_image/# text.
         */
        public static final Uri CONTENT_URI_ALBUM_IMAGE = getContentUri(PATH + "/album_image");
        public static final Uri CONTENT_URI_PATTERN_ALBUM_IMAGE = getContentUriPattern(PATH + "/album_image");
        
        /**
         * root_album_id and image_num default to 0, so a new album starts with no images counted.
         */
        public static final StringBuilder TABLE_CREATE =new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME).append(" (") 
                    .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
                    .append(NAME).append(" TEXT UNIQUE,")
                    .append(CREAT_TIME).append(" LONG,") 
                    .append(EDIT_TIME).append(" LONG,") 
		            .append(ROOT_ALBUM_ID).append(" INTERGER DEFAULT 0,")
		            .append(IMAGE_NUM).append(" INTERGER DEFAULT 0,")
                    .append(COLUMN1).append(" TEXT,")
                    .append(COLUMN2).append(" TEXT,")
                    .append(COLUMN3).append(" TEXT,")                    
                    .append(COLUMN4).append(" TEXT)")
                    .append(";");
        
        /**
         * Every album column in creation order.
         */
        public static final String[] Projection = 
                new String [] { 
        		_ID,
        		NAME,
              	CREAT_TIME,	
                EDIT_TIME,	
                ROOT_ALBUM_ID,
                IMAGE_NUM,
                COLUMN1,
                COLUMN2,
                COLUMN3,
                COLUMN4,
    	};
        
        /**
         * Aliases _id because in the view _id is the image id, while the album id is exposed
         * separately as album_id.
         */
        public static final String IMAGE_ID = _ID;
        /**
         * Name the view gives to album._id through AS.
         */
        public static final String ALBUM_ID = "album_id";
		/**
		 * Covers all fourteen view columns, though e_time sits after e_path here rather than after
		 * o_time as in the view; a query with this projection returns columns in this array's
		 * order.
		 */
		public static final String[] Projection_View = 
                new String [] {
        		IMAGE_ID,
        		ALBUM_ID,
        		NAME,
        		CREAT_TIME,	
        		EDIT_TIME,	
        		ROOT_ALBUM_ID,
        		IMAGE_NUM,
        		Image.O_PATH,	
        		Image.O_SIZE,	
        		Image.O_TIME,	
        		Image.E_NAME,
                Image.E_PATH,
                Image.E_TIME,
                Image.TYPE
    	};

        private Album() {}
    }
	
    // The album with id 1 is the system default album.
    public static final String INSERT_VIEW_ALBUM_IMAGE_CREATE = "INSERT"
    		+ " INTO album (_id,album_name,creat_time,edit_time,root_album_id)"
    		+ " VALUES (1,'My Album',1379308837528,1379308837528,0)";
    
    /**
     * Inner join of album and image on album._id = image.e_album_id: each row is one image with
     * its album's fields, and an album with no images yields no rows. For example, album 1 with
     * images 7 and 9 gives two rows, both album_id 1, with _id 7 and 9. IF NOT EXISTS means an
     * existing view keeps its old definition.
     */
    public static final String VIEW_ALBUM_IMAGE_CREATE = "CREATE VIEW IF NOT EXISTS " 
            		+ VIEW_ALBUM_IMAGE_NAME 
            		+ " AS SELECT "
            		+ Album.TABLE_NAME + "." + Album._ID
            		+ " AS "
            		+ Album.ALBUM_ID
            		+", "
            		+ Image.TABLE_NAME + "." + Image._ID
            		+", "
            		+ Album.TABLE_NAME + "." + Album.NAME
            		+", "
            		+ Album.TABLE_NAME + "." + Album.CREAT_TIME
            		+", "
            		+ Album.TABLE_NAME + "." + Album.EDIT_TIME
            		+", "
            		+ Album.TABLE_NAME + "." + Album.ROOT_ALBUM_ID
            		+", "
            		+ Album.TABLE_NAME + "." + Album.IMAGE_NUM
            		+",  "
            		+ Image.TABLE_NAME + "." + Image.O_PATH
            		+", "
            		+ Image.TABLE_NAME + "." + Image.O_SIZE
            		+", "
            		+ Image.TABLE_NAME + "." + Image.O_TIME
            		+", "
            		+ Image.TABLE_NAME + "." + Image.E_TIME
            		+", "
            		+ Image.TABLE_NAME + "." + Image.E_NAME
            		+", "
            		+ Image.TABLE_NAME + "." + Image.E_PATH
            		+", "
            		+ Image.TABLE_NAME + "." + Image.TYPE
            		+" FROM "
            		+ Album.TABLE_NAME
            		+" JOIN "
            		+ Image.TABLE_NAME 
            		+" ON "
            		+ Album.TABLE_NAME + "." + Album._ID
            		+" = "
            		+ Image.TABLE_NAME + "." + Image.E_ALBUM_ID
    				+" ;";
    
    /**
     * Adds e_album_id to an image table created without it, and existing rows get 1. On a table
     * built by the current Image.TABLE_CREATE it fails with a duplicate column error.
     */
    public static final String INSERT_NEW_COLUMN_VIEW_ALBUM_IMAGE_CREATE = "ALTER TABLE " 
    		+ Image.TABLE_NAME 
    		+ " ADD "
    		+ Image.E_ALBUM_ID
    		+ " integer NOT NULL DEFAULT 1";
    
    /**
     * After each image insert, adds 1 to image_num of the album whose _id equals the new row's
     * e_album_id; when no album has that id, nothing changes. It has no IF NOT EXISTS, so it must
     * be dropped with DROP_TRIGGER_IMAGE_INSERTED before being created again.
     */
    public static final String TRIGGER_IMAGE_INSERTED ="CREATE TRIGGER trigger_image_inserted "
    		+ "AFTER INSERT ON " 
    		+ Image.TABLE_NAME 
    		+ "  BEGIN " 
    		+ " UPDATE "
    		+ Album.TABLE_NAME
    		+ " SET "
    		+ Album.IMAGE_NUM
    		+ " = "
    		+ Album.IMAGE_NUM
    		+ " +1 WHERE "
    		+ Album._ID
    		+ " = new."
    		+ Image.E_ALBUM_ID
    		+ " ; END; ";
    
    /**
     * Mirror of the insert trigger: after each deleted image, subtracts 1 from the album matching
     * old.e_album_id. Example: an album at 3 drops to 1 after two of its images are deleted. Only
     * inserts and deletes move the count.
     */
    public static final String TRIGGER_IMAGE_DELETED ="CREATE TRIGGER trigger_image_deleted "
    		+ "AFTER DELETE ON " 
    		+ Image.TABLE_NAME 
    		+ "  BEGIN " 
    		+ " UPDATE "
    		+ Album.TABLE_NAME
    		+ " SET "
    		+ Album.IMAGE_NUM
    		+ " = "
    		+ Album.IMAGE_NUM
    		+ " -1 WHERE "
    		+ Album._ID
    		+ " = old."
    		+ Image.E_ALBUM_ID
    		+ " ; END; ";
    
    /**
     * DROP TRIGGER without IF EXISTS errors when the trigger is absent, so each drop needs its
     * trigger to exist.
     */
    public static final String DROP_TRIGGER_IMAGE_INSERTED ="DROP TRIGGER trigger_image_inserted ";
    public static final String DROP_TRIGGER_IMAGE_DELETED ="DROP TRIGGER trigger_image_deleted ";
    
    /**
     * Each of these three statements adds one password-protection column to a security table
     * created without it; existing rows get -1 for ppqt and NULL for ppqc and ppa. Each fails if
     * its column already exists, as in tables built by the current Security.TABLE_CREATE.
     */
    public static final String INSERT_NEW_COLUMN_SECURITY_PROTECTION_CREATE_PPQT = "ALTER TABLE "
            + Security.TABLE_NAME
            + " ADD "
            + Security.PWD_PROTECTION_QSTN_TYPE
            + " integer not null DEFAULT -1";

    public static final String INSERT_NEW_COLUMN_SECURITY_PROTECTION_CREATE_PPQC = "ALTER TABLE "
            + Security.TABLE_NAME
            + " ADD "
            + Security.PWD_PROTECTION_QSTN_CONTENT
            + " text";

    public static final String INSERT_NEW_COLUMN_SECURITY_PROTECTION_CREATE_PPA = "ALTER TABLE "
            + Security.TABLE_NAME
            + " ADD "
            + Security.PWD_PROTECTION_ANSWER
            + " text";
    
    // video
    public static final class Video implements BaseColumns {
        /**
         * Same columns as image minus e_album_id, and neither the view nor the triggers reference
         * this table.
         */
        public static final String TABLE_NAME = "video";
        public static final String PATH = TABLE_NAME + "";
        
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        public static final String O_PATH = "o_path";	
        public static final String O_SIZE = "o_size";	
        public static final String O_TIME = "o_time";	
        public static final String E_TIME = "e_time";	
        public static final String O_DIR = "o_dir";	
        public static final String E_NAME = "e_name";
        public static final String E_PATH = "e_path";
        public static final String TYPE = "type";
        /**
         * Redeclares COLUMN1 with the same value as the outer constant; inside Video this one is
         * used, so the generated schema text is unchanged.
         */
        public static final String COLUMN1 = "data1";
                
        public static final Uri CONTENT_URI = getContentUri(PATH);
        public static final Uri CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        
        /**
         * Same layout as Image.TABLE_CREATE without e_album_id.
         */
        public static final StringBuilder TABLE_CREATE =new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(TABLE_NAME).append(" (") 
                    .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")  
                    .append(O_PATH).append(" TEXT,")	
                    .append(O_SIZE).append(" INTERGER,") 
		            .append(O_TIME).append(" LONG,") 
                    .append(E_TIME).append(" LONG,") 
		            .append(O_DIR).append(" TEXT,") 
		            .append(E_NAME).append(" TEXT,") 
                    .append(E_PATH).append(" TEXT,")
                    .append(TYPE).append(" INTERGER,")
                    .append(COLUMN1).append(" TEXT,")
                    .append(COLUMN2).append(" TEXT,")
                    .append(COLUMN3).append(" TEXT,")                    
                    .append(COLUMN4).append(" TEXT)")
                    .append(";");
        
        /**
         * Every video column in creation order.
         */
        public static final String[] Projection = 
                new String [] { 
        		_ID,
              	O_PATH,	
              	O_SIZE,	
              	O_TIME,	
              	E_TIME,	
              	O_DIR,	
              	E_NAME,
              	E_PATH,
              	TYPE,
                COLUMN1,
                COLUMN2,
                COLUMN3,
                COLUMN4,
    	};

        private Video() {}
    }
	
}
