/*
 * Keeps the app's local SQLite database of accounts, call history, chat sessions and messages, PBX
 * directory data and rule tables, and publishes one content URI per table or view. A
 * DatabaseManager owns one inner OpenHelper: the first open runs onCreate for a fresh install or
 * onUpgrade for an older file, and both draw on the trigger SQL strings held as fields of the
 * manager. The triggers keep derived state inside SQLite, such as each session's unread count and
 * last status, and a single default account and active tpaccount. The static helpers read
 * sqlite_master to test for tables or columns and to drop objects, and the migrateToN steps build
 * on them. Callers get a database only through openReadableDatabase or openWritableDatabase.
 */
package com.ellazo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ellazo.PortApplication;
import com.ellazo.manager.Account;
import com.ellazo.manager.CallHistoryRecord;
import com.ellazo.manager.MessageRecord;

import app.net.AesUtil;
import app.net.PasswordCipher;
import app.phone.model.CursorUtils;

import java.io.File;

/**
 * Creating an instance opens nothing. The schema is built or upgraded on the first
 * openReadableDatabase or openWritableDatabase call.
 */
public class DatabaseManager {


    /**
     * Content URIs for the com.ellazo.data authority, one path per table or view.
     */
    public static final class AccountColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/account");

        /**
         * All four are null. Passed as the sort order, selection or projection of an Android
         * query, null means the default order, every row and every column.
         */
        public static final String DEFAULT_SORT = null;
        public static final String DEFAULT_SELECTION = null;
        public static final String DEFAULT_PROJECTION = null;
        public static final String DEFAULT_EXTRA = null;

    }

    public static final class TpAccountColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/tpaccount");


    }



    public static final class PbxGroupColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/pbxgroup");


    }
    public static final class PbxContactColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/pbxcontact");


    }
    public static final class PbxExtensionColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/pbxExtension");


    }
    public static final class PbxPhoneColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/pbxphone");


    }

    public static final class RemoteColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/remote");

    }


    public static final class NewHistoryColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/newhistory");
        public static final String DEFAULT_SORT = null;
        /**
         * Matches the remoteid column of newhistory. The field is not final, so any code can
         * reassign it.
         */
        public static String REMOTE_ID_COLUMN = "remoteid";
        public static final String DEFAULT_SELECTION = null;



    }

    public static final class SubscribeColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/subscribe");

    }


    public static final class RecordsColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/records");


    }


    public static final class SessionColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/session");
    }

    public static final class CExtensionColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/cextension");
    }


    public static final class MessageColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/message");
        public static final String DEFAULT_SORT = null;
        public static String SELECTION_SESSION = null;
        public static String SELECTION_EXTRA = null;

        /**
         * onCreate runs this statement. The column names session_id, seen, sendout, mStatus,
         * removed, description and messagetime are read by the message and session triggers below,
         * so renaming one means changing those triggers too.
         */
        public static String CREATE_TABLE_SQL =
                "CREATE TABLE message ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "messagetime INTEGER,"
                        + "messagelen INTEGER,"
                        + "removed INTEGER DEFAULT 0,"
                        + "session_id INTEGER,"
                        + "sendout INTEGER,"
                        + "Displayname TEXT,"
                        + "seen INTEGER,"
                        + "mStatus INTEGER,"
                        + "mime TEXT,"
                        + "description TEXT,"
                        + "content BLOB,"
                        + "messgeid TEXT,"
                        + "messagetype TEXT,"
                        + "plainContent TEXT"
                        + ");";


    }
    public static final class CallRuleColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/callrule");

    }


    public static final class ViewSessionColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/view_session");
    }

    public static final class ViewHistoryColumns implements BaseColumns{
        public static final Uri CONTENT_URI = Uri.parse("content://com.ellazo.data/view_history");
        public static final Uri NO_GROUP_CONTENT_URI = Uri.parse("content://com.ellazo.data/view_history_noGroup");
    }



    /**
     * SQLiteOpenHelper caches the database it opens, so repeated open calls on one manager return
     * that same cached database.
     */
    private OpenHelper openHelper;

    /**
     * Log tag used when steps 25 and 26 catch an exception.
     */
    private String errorTag="DB Error";


    public DatabaseManager(Context context) {
        openHelper = new OpenHelper(context);
    }



    /**
     * Before a row with active>0 is inserted, every existing row's active is set to 0. Example: A
     * has active=1 and B has active=0; inserting C with active=1 first sets A to 0, so C ends up
     * the only active row.
     */
    protected final String insertActiveTriggerSql = "create trigger insertActiveTPaccount before insert on tpaccount"
            + " for each row when new.active>0 "
            + "begin update tpaccount set active=0; end;";

    /**
     * Fires only when a row moves from active<=0 to active>0, and it then clears active on every
     * row. Rows that are already active and updated again do not fire it.
     */
    protected final String updateActiveTriggerSql = "create trigger updateActiveTPaccount before update on tpaccount"
            + " for each row when new.active>0 AND old.active<=0 "
            + "begin update tpaccount set active=0; end;";


    /**
     * AND binds tighter than OR, so this reads (sendout=1 AND mStatus=SUCCESS) OR sendout=0: a
     * received message, or a sent one that succeeded. The outer parentheses keep that grouping
     * when the filter is ANDed into a larger condition. The ordinal of SUCCESS is written into the
     * SQL text, so reordering SendState changes only triggers created afterwards.
     */
    String sendableFilter = "(" + "sendout=1 AND mStatus=" + MessageRecord.SendState.SUCCESS.ordinal() + " OR sendout=0" + ")";
    /**
     * Outgoing messages whose status is anything but SUCCESS. Rows whose sendout is neither 0 nor
     * 1 match neither this filter nor the one above.
     */
    String unsentFilter = "(" + "sendout=1 AND mStatus!=" + MessageRecord.SendState.SUCCESS.ordinal() + ")";
    /**
     * In triggers on session, old is the session row, so messages are matched by its _id.
     */
    String sessionRowMatch = "session_id=old._id";
    /**
     * In triggers on message, old is the message row, so other messages are matched by its
     * session_id.
     */
    String sessionIdMatch = "session_id=old.session_id";
    /**
     * Id of the newest sendable message in a session. Example: session 7 holds message 10
     * (received), 11 (sent, SUCCESS) and 12 (sent, failed), so this gives 11. When session 7's
     * removed flag is then set, 10 goes because its id is below 11, 12 goes because it is unsent,
     * and 11 is kept with removed=1.
     */
    String lastMessageIdBySessionRow = "(select max(_id) from message where " + sessionRowMatch + " AND " + sendableFilter + ")";
    String lastMessageIdBySessionId = "(select max(_id) from message where " + sessionIdMatch + " AND " + sendableFilter + ")";
    // Removing a session deletes all but its last sent message and marks the rest removed
    String sessionUpdateDeleteTrigger = "create trigger session_update_delete before update on session"
            + " for each row when new.removed>0 AND old.removed<=0 "
            + "begin delete from message where "
            + sessionRowMatch
            + " and (_id<" + lastMessageIdBySessionRow + " OR " + unsentFilter + "); "
            + "update message set removed=1  where " + sessionRowMatch + "; "
            + "update session set unread_count=0  where _id=old._id; end;";

    // The last sent message of a session is only marked removed instead of being deleted
    String messageDeleteTrigger = "create trigger messge_delete before delete on message"
            + " for each row when old._id= " + lastMessageIdBySessionId + " "
            + "begin update message set removed=1,seen=0 where _id = old._id; select raise(ignore);end;";

    /**
     * Each message deleted here still passes through messge_delete. So the session's newest
     * sendable message is marked removed and skipped by raise(ignore) rather than deleted. Setting
     * its seen to 0 also fires update_read when it was counted as unread.
     */
    String sessionDeleteTrigger = "create trigger session_delete before delete on session"
            + " for each row "
            + "begin delete from message where session_id=old._id; end;";


    private boolean tempStoreConfigured = false;

    /**
     * An inner, non-static class, so it can reach the manager's trigger strings, its migrateToN
     * methods and tempStoreConfigured.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        final Context context;

        OpenHelper(Context context) {
            // The version 26 here must equal the last step in onUpgrade. Raising it without adding
            // a step leaves the new schema unbuilt on upgraded installs.
            super(context, "PortSip.db", null, 26);
            this.context = context;
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            // Only openReadableDatabase goes through this override, because
            // SQLiteOpenHelper.getWritableDatabase does not call getReadableDatabase.
            if (!tempStoreConfigured) {
                String dbPath = context.getCacheDir().getAbsolutePath() + "/databases";
                boolean isCreate = new File(dbPath).mkdirs();
                if (isCreate) {
                    try {
                        SQLiteDatabase db = super.getReadableDatabase();
                        db.execSQL("PRAGMA temp_store_directory = '" + dbPath + "'");
                    } catch (Exception e) {
                    }
                }
                tempStoreConfigured = true;
            }
            return super.getReadableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // sid links a row to session._id and localid to account._id, both filled by step 14.
            // On upgraded databases _group is set by assignHistoryGroups.
            db.execSQL("CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,mediatype INTEGER,starttime INTEGER,endTime INTEGER,hasrecords INTEGER,_group INTEGER,incalltime INTEGER,localparty TEXT,remoteid INTEGER DEFAULT 0,displayname TEXT,callid INTEGER,callout INTEGER,seen INTEGER,connected INTEGER,localid INTEGER, sid INTEGER);");

            // At most one row keeps defaul>0, through the defaut_account triggers. Steps 17 and 20
            // leave existing pwd values in the form PasswordCipher encrypts to.
            db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,disname TEXT,pwd TEXT,realm TEXT,transport INTEGER,port INTEGER,author TEXT,domain TEXT,defaul INTEGER,rememberme INTEGER,enablelog INTEGER,enablestun INTEGER,stunserver TEXT,stunport INTEGER,fowardmode INTEGER DEFAULT 0,fowardtime INTEGER DEFAULT 20,distrubmode INTEGER DEFAULT 0,fowardto TEXT,voicemail TEXT,mailcount INTEGER DEFAULT 0,avatar BLOB,last_time_signin INTEGER,presence INTEGER DEFAULT 5,presence_status TEXT, emailaddr TEXT, emailpwd TEXT,removed INTEGER DEFAULT 0,protocols TEXT, serverip TEXT);");

            db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT,filename TEXT,sipfrom TEXT,sipto TEXT,recordtime INTEGER,duration INTEGER,sessionid INTEGER,mediatype INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS tpaccount (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,userpwd TEXT,userdomain TEXT,active INTEGER,retain1 INTEGER,retain2 INTEGER DEFAULT 0,retain3 TEXT,retain4 TEXT );");

            // unread_count, status and last_time_connect are kept by the message triggers below,
            // not written directly by this class.
            db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,local_uri TEXT,remote_id INTEGER,removed INTEGER DEFAULT 0,status TEXT,last_time_connect INTEGER,last_time_syn TEXT,unread_count INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE version (_id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id INTEGER,rawcontact_id INTEGER,contact_type INTEGER,contact_version INTEGER, INTEGER);");

            db.execSQL("CREATE TABLE remote (_id INTEGER PRIMARY KEY AUTOINCREMENT,rcontact_id INTEGER DEFAULT 0,rcontact_type INTEGER DEFAULT 0,remote_uri TEXT,remote_display_name TEXT);");


            db.execSQL(MessageColumns.CREATE_TABLE_SQL);


            // The inner joins leave out any session whose remote or account row is absent.
            db.execSQL("CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,last_time_syn,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name,name,domain FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;");

            // A history row appears only when its sid matches a session whose remote and account
            // rows exist. The account join adds no columns but still filters rows.
            db.execSQL("CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id INNER JOIN account ON account._id=session.account_id;");

            db.execSQL("CREATE TABLE callrule (_id INTEGER PRIMARY KEY AUTOINCREMENT,accountid INTEGER,rulename TEXT NOT NULL,rulematcher TEXT,addprefix TEXT,rulepriority INTEGER DEFAULT 0,ruleenable INTEGER DEFAULT 1,delprefix TEXT );");

            db.execSQL("CREATE TABLE subscribe (_id INTEGER PRIMARY KEY AUTOINCREMENT,subdesc TEXT,subdisname TEXT,subremote TEXT,sublocal TEXT,subid INTEGER,subseen INTEGER DEFAULT 0,subtime INTEGER,subaction INTEGER DEFAULT 0);");

            db.execSQL("CREATE TABLE cextension (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactType INTEGER,contactId INTEGER DEFAULT 0,extensionSubType INTEGER,extensionSubId INTEGER DEFAULT 0,content TEXT,removed INTEGER DEFAULT 0);");


            String groupx = "CREATE TABLE IF NOT EXISTS pbxgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT,groupid TEXT,groupname TEXT,groupJcontent TEXT,accid INTEGER);";
            db.execSQL(groupx);

            String contactx = "CREATE TABLE IF NOT EXISTS pbxcontact (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT,contactgroupid TEXT,contactname TEXT,contactJcontent TEXT,accid INTEGER);";
            db.execSQL(contactx);

            String phonex = "CREATE TABLE IF NOT EXISTS pbxphone (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonepbxid TEXT,phonecontactid TEXT,phonetype INTEGER,phonetypename TEXT,phonenumber TEXT,accid INTEGER,displayname TEXT);";
            db.execSQL(phonex);

            String dndruleSQL = "CREATE TABLE IF NOT EXISTS dndrule (_id INTEGER PRIMARY KEY AUTOINCREMENT,accountid INTEGER,rulename TEXT NOT NULL,starttime INTEGER,endtime INTEGER,rulepriority INTEGER DEFAULT 0,ruleenable INTEGER DEFAULT 1,repeat TEXT );";



            db.execSQL(dndruleSQL);


            // UNIQUE(domain,extnumber) makes a second row with the same pair fail under the
            // default conflict handling, unless the insert names another conflict algorithm.
            String extensionSQL = "CREATE TABLE IF NOT EXISTS pbxExtension (_id INTEGER PRIMARY KEY AUTOINCREMENT,extensionId TEXT,stub TEXT,extname TEXT,domain TEXT,extnumber TEXT,extJContent TEXT,accid INTEGER,modifytime INTEGER,version INTEGER,UNIQUE(domain,extnumber));";
            db.execSQL(extensionSQL);


            // A session_id with no matching session, null included, makes the subquery yield null.
            // raise(rollback) then undoes the whole enclosing transaction, not only this insert.
            db.execSQL("create trigger message_insert_check before insert on message for each row begin select raise(rollback,'on session_id') where (select _id from session where _id=new.session_id) is null; end;");



            // Only messages inserted with seen>0 raise the session's unread_count, so seen>0 is
            // what counts a message as unread.
            db.execSQL("create trigger insert_unread after insert on message for each row when new.seen>0 begin update session set unread_count=unread_count+1 where _id=new.session_id; end;");

            // Every insert overwrites the session's status with the message description and
            // last_time_connect with its messagetime, even when the new message is older.
            db.execSQL("create trigger insert_message after insert on message for each row begin update session set status=new.description, last_time_connect= new.messagetime where _id=new.session_id; end;");

            // Together with update_unread, keeps unread_count equal to the number of the session's
            // messages with seen>0 as seen moves across 0.
            db.execSQL("create trigger update_read before update on message for each row when old.seen>0 AND new.seen<=0 begin update session set unread_count=unread_count-1 where _id=new.session_id; end;");

            db.execSQL("create trigger update_unread before update on message for each row when old.seen<=0 AND new.seen>0 begin update session set unread_count=unread_count+1 where _id=new.session_id; end;");


            db.execSQL(sessionDeleteTrigger);



            // Inserting a new default clears defaul on every existing row first, so only the new
            // row stays default.
            db.execSQL("create trigger defaut_account_insert before insert on account for each row when new.defaul>0 begin update account set defaul=0; end;");

            db.execSQL("create trigger defaut_account_update before update on account for each row when new.defaul>0 AND old.defaul<=0 begin update account set defaul=0; end;");



            // Deleting an account deletes its callrule rows first.
            db.execSQL("create trigger count_del before delete on account for each row begin delete from callrule where accountid=old._id; end;");

            // Runs after the insert, so MAX includes the new row. Example: priorities 0 and 3
            // exist and a rule is inserted with the default 0, so MAX is 3 and it becomes 4. A
            // rule inserted with 10 becomes 11.
            db.execSQL("create trigger rulepriority after insert on callrule for each row begin update callrule set rulepriority=(SELECT MAX(rulepriority) FROM callrule)+1 WHERE _id=new._id; end;");

            // dropTrigger swallows the error when the trigger does not exist, so this
            // drop-then-create pattern works on a fresh file and in migration steps alike.
            dropTrigger(db, "session_update_delete");
            db.execSQL(sessionUpdateDeleteTrigger);

            dropTrigger(db, "messge_delete");
            db.execSQL(messageDeleteTrigger);

            dropTrigger(db,"insertActiveTPaccount");
            db.execSQL(insertActiveTriggerSql);

            dropTrigger(db,"updateActiveTPaccount");
            db.execSQL(updateActiveTriggerSql);


        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys = ON;");
            }
        }

        /**
         * Steps are cumulative and compare only oldVersion, so an install at version 6 runs every
         * step from 7 through 26, in order. Below version 6 the rebuild below ends the upgrade,
         * since onCreate has just built the current schema. A new schema version needs a step here,
         * the same change in onCreate and the new number in the OpenHelper constructor.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper runs onUpgrade inside a transaction, so an exception that escapes a
            // step rolls back the whole upgrade and the stored version stays old.
            if (oldVersion <= 1) {
                migrateTo2(db);
            }

            if (oldVersion <= 2) {
                migrateTo3(db);
            }

            if (oldVersion <= 3) {
                migrateTo4(db);
            }

            // Any version below 6 loses every row in every table. The return matters: running the
            // later steps on the fresh schema would fail, for example assignHistoryGroups adding
            // _group a second time.
            if (oldVersion < 6) {
                dropAllTriggers(db);

                dropAllViews(db);
                dropAllTables(db);
                onCreate(db);
                return;
            }

            if (oldVersion < 7) {
                assignHistoryGroups(db);
            }

            if (oldVersion < 8) {
                migrateTo8(db);
            }
            if (oldVersion < 9) {
                migrateTo9(db);
            }
            if (oldVersion < 10) {
                migrateTo10(db);
            }
            if (oldVersion < 11) {
                migrateTo11(db);
            }

            if (oldVersion < 12) {
                migrateTo12(db);
            }

            if (oldVersion < 13) {
                migrateTo13(db);
            }

            if (oldVersion < 14) {
                migrateTo14(db);
            }

            // Step 15 reruns the whole of step 14. Its column checks and its NOT IN and NOT EXISTS
            // filters stop a second pass from adding duplicate accounts or sessions.
            if (oldVersion < 15) {
                migrateTo15(db);
            }

            if (oldVersion < 16) {
                migrateTo16(db);
            }

            if (oldVersion < 17) {
                migrateTo17(db);
            }
            if (oldVersion < 18) {
                migrateTo18(db);
            }
            if (oldVersion < 19) {
                migrateTo19(db);
            }
            if (oldVersion < 20) {
                migrateTo20(db);
            }

            if (oldVersion < 21) {
                migrateTo21(db);
            }
            if (oldVersion < 22) {
                migrateTo22(db);
            }
            if (oldVersion < 23) {
                migrateTo23(db);
            }

            if (oldVersion < 24) {
                migrateTo24(db);
            }

            if(oldVersion<25){
                migrateTo25(db);
            }
            if(oldVersion<26){
                migrateTo26(db);
            }

        }
    }

    public SQLiteDatabase openReadableDatabase() {
        return openHelper.getReadableDatabase();
    }

    public SQLiteDatabase openWritableDatabase() {
        return openHelper.getWritableDatabase();
    }
    /**
     * A null or empty name is ignored. The name is placed in the SQL unquoted, so it must be a
     * plain identifier.
     */
    static void dropTableIfExists(SQLiteDatabase db, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return;
        }
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    static void dropViewIfExists(SQLiteDatabase db, String viewName) {
        if (TextUtils.isEmpty(viewName)) {
            return;
        }
        db.execSQL("DROP VIEW IF EXISTS " + viewName);
    }

    /**
     * Plain DROP TRIGGER without IF EXISTS. Any exception is swallowed, so dropping a trigger that
     * does not exist is a no-op, but so is any other failure.
     */
    static void dropTrigger(SQLiteDatabase db, String triggerName) {
        try {
            db.execSQL("DROP TRIGGER " + triggerName);
        } catch (Exception e) { }
    }

    /**
     * An empty defaultValue leaves out the DEFAULT clause. Example:
     * ("account","removed","INTEGER","0") runs "ALTER TABLE account ADD removed INTEGER DEFAULT
     * 0".
     */
    static void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType, String defaultValue) {
        if (!columnExists(db, tableName, columnName)) {
            String sql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;
            if (!TextUtils.isEmpty(defaultValue)) {
                sql += " DEFAULT " + defaultValue;
            }
            db.execSQL(sql);
        }
    }

    static void dropAllTables(SQLiteDatabase db) {
        // sqlite_sequence is excluded because SQLite refuses to drop that internal table, which
        // holds the AUTOINCREMENT counters.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='table' AND name != 'sqlite_sequence'", null);
        if (c != null) {
            while (c.moveToNext()) {
                db.execSQL("DROP TABLE " + c.getString(0));
            }
        }
        if (c != null) {
            c.close();
        }
    }

    static void dropAllTriggers(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='trigger'", null);
        if (c != null) {
            while (c.moveToNext()) {
                // Goes through dropTrigger, so a trigger that can't be dropped does not stop the
                // loop.
                dropTrigger(db, c.getString(0));
            }
        }
        if (c != null) {
            c.close();
        }
    }

    static void dropAllViews(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type ='view'", null);
        if (c != null) {
            while (c.moveToNext()) {
                db.execSQL("DROP VIEW " + c.getString(0));
            }
        }
        if (c != null) {
            c.close();
        }
    }

    // Rough check: looks for the column name anywhere in the table's CREATE statement
    static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        // The LIKE match is case-insensitive for ASCII, and _ matches any single character. So
        // "name" is found on account through "disname", and "endtime" matches newhistory's
        // "endTime".
        if (!tableExists(db, tableName)) {
            return false;
        }
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type=? AND name =? and sql like ?",
                new String[]{"table", tableName, "%" + columnName + "%"});
        int count = 0;
        // count(*) always returns exactly one row, so the loop reads that single value.
        while (c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0;
    }

    /**
     * Checks type 'table' only, so a view with the given name yields false.
     */
    static boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type=? AND name =?", new String[]{"table", tableName});
        int count = 0;
        while (c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();
        return count > 0;
    }

    /**
     * Steps 2 to 4 are empty, so versions up to 3 change nothing here before the rebuild for
     * versions below 6.
     */
    private void migrateTo2(SQLiteDatabase db) {
    }
    private void migrateTo3(SQLiteDatabase db) {
    }

    private void migrateTo4(SQLiteDatabase db) {
    }
    /**
     * Requires newhistory to have no _group column yet, because the ALTER throws otherwise. Rows
     * are walked newest first and numbered from 1. The number goes up whenever isSameGroup against
     * prev, the row walked just before, is false.
     */
    private void assignHistoryGroups(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE newhistory ADD _group INTEGER ");
        // Rows are read newest first, so group 1 holds the most recent call.
        Cursor c = db.rawQuery("SELECT * FROM newhistory ORDER BY starttime DESC", null);
        int group = 1;
        CallHistoryRecord prev = null;
        // The single "_group" key is overwritten on each put, so one ContentValues serves every
        // row.
        ContentValues values = new ContentValues(1);
        while (c.moveToNext()) {
            if (prev == null) {
                prev = CallHistoryRecord.fromCursor(c);
                values.put("_group", group);
                db.update("newhistory", values, BaseColumns._ID + "=" + prev.getId(), null);
            } else {

                CallHistoryRecord cur = CallHistoryRecord.fromCursor(c);
                // Example: for rows R1, R2 and R3 newest first, where R2 is in the same group as
                // R1 and R3 is not in the same group as R2, the groups are 1, 1 and 2.
                if (!cur.isSameGroup(prev)) {
                    ++group;
                }
                values.put("_group", group);
                db.update("newhistory", values, BaseColumns._ID + "=" + cur.getId(), null);
                prev = cur;
            }
        }
        c.close();
        // The view is rebuilt to join newhistory to remote directly through remoteid. Step 14
        // later replaces it with the session-based join.
        db.execSQL("DROP VIEW view_history");

        db.execSQL("CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN remote ON newhistory.remoteid=remote._id;");
    }



    /**
     * Rebuilds by rename and copy. The copy names its columns, because temp_newhistory has _group
     * last, where the version 7 step appended it.
     */
    void migrateTo8(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE newhistory RENAME TO temp_newhistory");
        // This table has no localid or sid yet; step 14 adds both.
        db.execSQL("CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT,mediatype INTEGER,starttime INTEGER,endTime INTEGER,hasrecords INTEGER,_group INTEGER,incalltime INTEGER,localparty TEXT,remoteid INTEGER DEFAULT 0,displayname TEXT,callid INTEGER,callout INTEGER,seen INTEGER,connected INTEGER);");


        String columns = "_id,mediatype,starttime,endTime,hasrecords,_group,incalltime,localparty,remoteid,displayname,callid,callout,seen,connected";
        // Copying _id keeps every row's id, so anything that refers to history ids still matches.
        db.execSQL("INSERT INTO newhistory (" + columns + ") SELECT " + columns + " FROM  temp_newhistory");
        db.execSQL("DROP TABLE temp_newhistory");
    }

    /**
     * These ALTERs have no existence check, so an existing column throws and rolls back the whole
     * upgrade.
     */
    void migrateTo9(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE account ADD COLUMN emailaddr TEXT");
        db.execSQL("ALTER TABLE account ADD COLUMN emailpwd TEXT");
    }

    void migrateTo10(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE message ADD COLUMN messagelen INTEGER");
        db.execSQL("ALTER TABLE message ADD COLUMN removed INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE session ADD COLUMN removed INTEGER DEFAULT 0");
    }

    /**
     * Recreates the message and session triggers from the current field strings. The view_session
     * built here lacks the account join, which step 14 adds.
     */
    void migrateTo11(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE message ADD COLUMN messagetype TEXT");
        try {
            // The view may be absent, so a failed drop is ignored.
            db.execSQL("drop VIEW view_session");
        } catch (Exception e) {
        }

        dropTrigger(db, "insert_message");
        db.execSQL("create trigger insert_message after insert on message for each row begin update session set status=new.description, last_time_connect= new.messagetime where _id=new.session_id; end;");

        dropTrigger(db, "session_update_delete");
        db.execSQL(sessionUpdateDeleteTrigger);

        dropTrigger(db, "messge_delete");
        db.execSQL(messageDeleteTrigger);

        db.execSQL("CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM session INNER JOIN remote ON session.remote_id=remote._id;");

    }

    void migrateTo12(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE account ADD COLUMN serverip TEXT");
        db.execSQL("ALTER TABLE account ADD COLUMN protocols TEXT");
    }

    void migrateTo13(SQLiteDatabase db) {
    }

    /**
     * Links history rows and chat sessions to accounts by splitting local addresses of the form
     * name@domain. An account is created for any address that has none. Each statement is logged
     * with its SQL; a failing one is logged and skipped so the rest still run.
     */
    void migrateTo14(SQLiteDatabase db) {

        if (!columnExists(db, "newhistory","localid")) {
            db.execSQL("ALTER TABLE newhistory ADD COLUMN localid INTEGER");
        }
        if (!columnExists(db, "newhistory","sid")){
            db.execSQL("ALTER TABLE newhistory ADD COLUMN sid INTEGER");
        }

        String TAG = "ChatSession";
        String addLocalIfNotExistCallHistory = "insert into account(name,domain,port) select DISTINCT substr(newhistory.localparty,1,instr(newhistory.localparty,'@')-1),substr(newhistory.localparty,instr(newhistory.localparty,'@')+1),5060 from newhistory where newhistory.localparty not in (select account.name||'@'||account.domain from account)";
        PortApplication.getInstance().log(TAG, "addLocalIfNotExistCallHistory = " + addLocalIfNotExistCallHistory);
        try {
            db.execSQL(addLocalIfNotExistCallHistory);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "addLocalIfNotExistCallHistory error= " + e.toString());

        }

        // A row with no account whose name@domain equals its localparty gets localid null, because
        // the subquery returns no row.
        String updateLocalExistCallHistory = "update newhistory set localid=(select account._id from account where newhistory.localparty = (account.name||'@'||account.domain))";
        PortApplication.getInstance().log(TAG, "updateLocalExistCallHistory = " + updateLocalExistCallHistory);
        try {
            db.execSQL(updateLocalExistCallHistory);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "updateLocalExistCallHistory error= " + e.toString());
        }


        String addLocalIfNotExistChatSession = "insert into account(name,domain,port) select DISTINCT substr(session.local_uri,1,instr(session.local_uri,'@')-1),substr(session.local_uri,instr(session.local_uri,'@')+1),5060 from session where session.local_uri not in (select account.name||'@'||account.domain from account)";
        PortApplication.getInstance().log(TAG, "addLocalIfNotExistChatSession = " + addLocalIfNotExistChatSession);
        try {
            db.execSQL(addLocalIfNotExistChatSession);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "addLocalIfNotExistChatSession error= " + e.toString());
        }


        String updateSessionLocalId = "update session set account_id= (select account._id from account where session.local_uri = account.name||'@'||account.domain)";
        PortApplication.getInstance().log(TAG, "updateSessionLocalId = " + updateSessionLocalId);
        try {
            db.execSQL(updateSessionLocalId);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "updateSessionLocalId error= " + e.toString());
        }

        // remoteid 0, the column default, is skipped. DISTINCT keeps one new session for each
        // account and remote pair within one run.
        String addSessionIfNotExistCallHistory = "insert into session(account_id,remote_id) select DISTINCT newhistory.localid,newhistory.remoteid from newhistory where newhistory.remoteid<>0 and not exists (select session._id from session where session.account_id=newhistory.localid and session.remote_id=newhistory.remoteid)";
        PortApplication.getInstance().log(TAG, "addSessionIfNotExistCallHistory = " + addSessionIfNotExistCallHistory);
        try {
            db.execSQL(addSessionIfNotExistCallHistory);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "addSessionIfNotExistCallHistory error= " + e.toString());
        }

        // Must follow the session insert above, so that every pair with remoteid<>0 and an account
        // found above has a session to point at.
        String updateHistorySessionId = "update newhistory set sid= (select _id from session where session.account_id = newhistory.localid and session.remote_id = newhistory.remoteid)";
        PortApplication.getInstance().log(TAG, "updateHistorySessionId = " + updateHistorySessionId);
        try {
            db.execSQL(updateHistorySessionId);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "updateHistorySessionId error= " + e.toString());
        }

        String DROP_VIEW_HISTORY = "drop VIEW view_history";
        PortApplication.getInstance().log(TAG, "drop VIEW_HISTORY = " + DROP_VIEW_HISTORY);
        try {
            db.execSQL(DROP_VIEW_HISTORY);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "drop VIEW error= " + e.toString());
        }

        String CREATE_VIEW_HISTORY = "CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id INNER JOIN account ON account._id=session.account_id;";
        PortApplication.getInstance().log(TAG, "CREATE VIEW_HISTORY = " + CREATE_VIEW_HISTORY);
        try {
            db.execSQL(CREATE_VIEW_HISTORY);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "CREATE VIEW_HISTORY error= " + e.toString());
        }


        try {
            String DROP_VIEW_SESSION = "drop VIEW view_session";
            db.execSQL(DROP_VIEW_SESSION);
        } catch (Exception e) {
        }

        // Still lacks last_time_syn, name and domain, which steps 21 and 25 add to this view.
        String CREATE_VIEW_CHATSESSION = "CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;";
        PortApplication.getInstance().log("VIEW_CHATSESSION", "CREATE VIEW_CHATSESSION = " + CREATE_VIEW_CHATSESSION);
        try {
            db.execSQL(CREATE_VIEW_CHATSESSION);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "CREATE VIEW_HISTORY error= " + e.toString());
        }

    }

    /**
     * Running step 14's body again covers rows that its first pass did not link.
     */
    void migrateTo15(SQLiteDatabase db) {
        migrateTo14(db);
    }

    /**
     * Recreates both views with the same definitions as step 14, after adding removed to account.
     */
    void migrateTo16(SQLiteDatabase db) {
        addColumnIfMissing(db, "account", "removed", "INTEGER", "0");

        String TAG = "ChatSession";
        String DROP_VIEW_HISTORY = "drop VIEW view_history";
        PortApplication.getInstance().log(TAG, "drop VIEW_HISTORY = " + DROP_VIEW_HISTORY);
        try {
            db.execSQL(DROP_VIEW_HISTORY);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "drop VIEW error= " + e.toString());
        }

        String CREATE_VIEW_HISTORY = "CREATE VIEW view_history AS SELECT newhistory._id,mediatype,starttime,endTime,incalltime,localparty,remoteid,displayname,hasrecords, _group,callid,callout,seen,connected,sid,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM newhistory INNER JOIN session ON newhistory.sid=session._id INNER JOIN remote ON remote._id=session.remote_id INNER JOIN account ON account._id=session.account_id;";
        PortApplication.getInstance().log(TAG, "CREATE VIEW_HISTORY = " + CREATE_VIEW_HISTORY);
        try {
            db.execSQL(CREATE_VIEW_HISTORY);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "CREATE VIEW_HISTORY error= " + e.toString());
        }


        try {
            String DROP_VIEW_SESSION = "drop VIEW view_session";
            db.execSQL(DROP_VIEW_SESSION);
        } catch (Exception e) {
        }

        String CREATE_VIEW_CHATSESSION = "CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;";
        PortApplication.getInstance().log("VIEW_CHATSESSION", "CREATE VIEW_CHATSESSION = " + CREATE_VIEW_CHATSESSION);
        try {
            db.execSQL(CREATE_VIEW_CHATSESSION);
        } catch (Exception e) {
            PortApplication.getInstance().log(TAG, "CREATE VIEW_HISTORY error= " + e.toString());
        }


    }

    /**
     * Each non-empty password is encrypted with PasswordCipher and written back through a bound
     * parameter. Null or empty values are written back unchanged.
     */
    void migrateTo17(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM account WHERE 1=1", null);
        if (c != null) {
            while (c.moveToNext()) {
                Account account = Account.fromCursor(c,true);
                String newPwdString=account.getPassword();

                String password=newPwdString;
                if (!TextUtils.isEmpty(newPwdString)) {
                    password=PasswordCipher.getInstance().encrypt(newPwdString);
                }
                db.execSQL("update account set pwd=? where "+BaseColumns._ID+"="+account.getId(), new Object[]{password});


            }
        }

    }

    /**
     * Same definition as in onCreate. Built only when the table is absent.
     */
    void migrateTo18(SQLiteDatabase db) {
        if (!tableExists(db, "cextension")) {
            db.execSQL("CREATE TABLE cextension (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactType INTEGER,contactId INTEGER DEFAULT 0,extensionSubType INTEGER,extensionSubId INTEGER DEFAULT 0,content TEXT,removed INTEGER DEFAULT 0);");
        }
    }

    /**
     * Reinstalls the two triggers from the current field strings, which keeps them in step with
     * the SQL onCreate uses.
     */
    void migrateTo19(SQLiteDatabase db) {

        String session_update_delete = sessionUpdateDeleteTrigger;
        String messgeDelete = messageDeleteTrigger;
        String updateVer18t19 = "updateVer18t19 ";
        PortApplication.getInstance().log(updateVer18t19, "session_update_delete = " + session_update_delete);
        PortApplication.getInstance().log(updateVer18t19, "messgeDelete = " + messgeDelete);

        dropTrigger(db, "session_update_delete");
        db.execSQL(session_update_delete);

        dropTrigger(db, "messge_delete");
        db.execSQL(messgeDelete);

    }

    /**
     * Creates tpaccount and its two single-active triggers, then converts the stored passwords. It
     * must run after step 17, as the comment inside explains.
     */
    void migrateTo20(SQLiteDatabase db){
        String updateVer19t20 = "updateVer19t20 ";
        String encodeAesSQL="update aes ";


        PortApplication.getInstance().log(updateVer19t20, encodeAesSQL);

        String TpaccountSQL="CREATE TABLE IF NOT EXISTS tpaccount (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,userpwd TEXT,userdomain TEXT,active INTEGER,retain1 INTEGER,retain2 INTEGER DEFAULT 0,retain3 TEXT,retain4 TEXT );";
        db.execSQL(
                TpaccountSQL
        );

        dropTrigger(db,"insertActiveTPaccount");
        db.execSQL(insertActiveTriggerSql);

        dropTrigger(db,"updateActiveTPaccount");
        db.execSQL(updateActiveTriggerSql);

        // Re-encrypt stored passwords: decode the old AES form, then encrypt with the current cipher
        Cursor c=db.rawQuery("SELECT pwd,_id FROM account WHERE 1=1",null);
        if(c!=null){
            while (c.moveToNext()){
                int columnIndex= CursorUtils.getColumnIndex(c,"pwd");
                int columnIndexId= CursorUtils.getColumnIndex(c,BaseColumns._ID);
                int id=c.getInt(columnIndexId);
                String newPwdString=c.getString(columnIndex);
                String password=newPwdString;
                // A non-empty pwd is in the form AesUtil.decrypt reads, or already in the current
                // form when the version 17 step has just encrypted it; that and empty or null values
                // are kept as they are.
                if(!TextUtils.isEmpty(newPwdString) && PasswordCipher.getInstance().decrypt(newPwdString)==null){
                    String decodepwd=AesUtil.decrypt(newPwdString);
                    password= PasswordCipher.getInstance().encrypt(decodepwd);
                }
                // Every row is written back, including rows whose password was kept unchanged.
                String updatePwd="update account set pwd=? where "+BaseColumns._ID+"="+id;
                db.execSQL(
                        updatePwd, new Object[]{password}
                );
            }

        }

    }


    /**
     * All statements share one try. If one throws, the rest are skipped silently, including the
     * view_session rebuild at the end.
     */
    void migrateTo21(SQLiteDatabase db) {

        try {
            String updateVer20t21 = "updateVer20t21 ";
            String groupTableSql = "CREATE TABLE IF NOT EXISTS pbxgroup (_id INTEGER PRIMARY KEY AUTOINCREMENT,groupid TEXT,groupname TEXT,groupJcontent TEXT,accid INTEGER);";

            PortApplication.getInstance().log(updateVer20t21, groupTableSql);

            db.execSQL(
                    groupTableSql
            );

            String contactTableSql = "CREATE TABLE IF NOT EXISTS pbxcontact (_id INTEGER PRIMARY KEY AUTOINCREMENT,contactid TEXT,contactgroupid TEXT,contactname TEXT,contactJcontent TEXT,accid INTEGER);";
            PortApplication.getInstance().log(updateVer20t21, contactTableSql);
            db.execSQL(
                    contactTableSql
            );

            String phoneTableSql = "CREATE TABLE IF NOT EXISTS pbxphone (_id INTEGER PRIMARY KEY AUTOINCREMENT,phonepbxid TEXT,phonecontactid TEXT,phonetype INTEGER,phonetypename TEXT,phonenumber TEXT,accid INTEGER,displayname TEXT);";

            PortApplication.getInstance().log(updateVer20t21, phoneTableSql);
            db.execSQL(
                    phoneTableSql
            );
            // This view adds last_time_syn, name and domain. Step 25 rebuilds the same view after
            // making sure session has last_time_syn.
            String deleteSql="drop VIEW view_session";
            db.execSQL(deleteSql);
            String viewSessionSql="CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,last_time_syn,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name,name,domain FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;";
            db.execSQL(
                    viewSessionSql
            );
        }
        catch (Exception e){

        }

    }

    /**
     * A pbxcontact table created by step 21 already has contactname, so this ALTER fails there and
     * the catch lets the upgrade go on.
     */
    void migrateTo22(SQLiteDatabase db) {
        try {
            String contactTableSql=
                    "ALTER TABLE pbxcontact ADD COLUMN contactname TEXT"
                    ;

            db.execSQL(contactTableSql);
        }
        catch(Exception e){}
     }

    /**
     * The empty default means no DEFAULT clause. When pbxphone already has displayname,
     * columnExists finds it and nothing is added.
     */
    void migrateTo23(SQLiteDatabase db) {
        try {
            addColumnIfMissing(db, "pbxphone", "displayname", "TEXT","");
        }
        catch(Exception e){}
    }

    /**
     * Both statements match onCreate and use IF NOT EXISTS, so existing tables are left as they
     * are.
     */
    void migrateTo24(SQLiteDatabase db) {

        try {
            String dndruleSQL = "CREATE TABLE IF NOT EXISTS dndrule (_id INTEGER PRIMARY KEY AUTOINCREMENT,accountid INTEGER,rulename TEXT NOT NULL,starttime INTEGER,endtime INTEGER,rulepriority INTEGER DEFAULT 0,ruleenable INTEGER DEFAULT 1,repeat TEXT );";

            db.execSQL(
                    dndruleSQL
            );

            String extensionSQL = "CREATE TABLE IF NOT EXISTS pbxExtension (_id INTEGER PRIMARY KEY AUTOINCREMENT,extensionId TEXT,stub TEXT,extname TEXT,domain TEXT,extnumber TEXT,extJContent TEXT,accid INTEGER,modifytime INTEGER,version INTEGER,UNIQUE(domain,extnumber));";

            db.execSQL(
                    extensionSQL
            );


        }
        catch (Exception e){

        }

    }

    /**
     * Any failure is logged under errorTag instead of aborting the upgrade.
     */
    void migrateTo25(SQLiteDatabase db) {

        try {
            dropViewIfExists(db,"view_session");
            addColumnIfMissing(db,"session","last_time_syn","TEXT","");
            db.execSQL("CREATE VIEW view_session AS SELECT session._id,account_id,local_uri,remote_id,last_time_syn,status,last_time_connect,session.removed,unread_count,rcontact_id,rcontact_type,remote_uri,remote_display_name,name,domain FROM session INNER JOIN remote ON session.remote_id=remote._id INNER JOIN account ON account._id=session.account_id;");

        }
        catch(Exception e){
            PortApplication.getInstance().log(errorTag, e.toString());}
    }

    /**
     * The table is dropped before being recreated with the same definition, so every stored
     * extension row is discarded by this step.
     */
    void migrateTo26(SQLiteDatabase db){

        try{
            dropTableIfExists(db,"pbxExtension");
            String extensionSQL = "CREATE TABLE IF NOT EXISTS pbxExtension (_id INTEGER PRIMARY KEY AUTOINCREMENT,extensionId TEXT,stub TEXT,extname TEXT,domain TEXT,extnumber TEXT,extJContent TEXT,accid INTEGER,modifytime INTEGER,version INTEGER,UNIQUE(domain,extnumber));";

            db.execSQL(
                    extensionSQL
            );
        }

        catch(Exception e){
            PortApplication.getInstance().log(errorTag, e.toString());
        }
    }
}
