package com.nornefen.kdh.uniplugin_kdh.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nornefen.kdh.uniplugin_kdh.model.MessageItem;
import com.nornefen.kdh.uniplugin_kdh.model.RadioCase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static access to the app's SQLite database: model configurations, first-use flags, saved
 * cases, chat messages and unread counts. Values are always bound as parameters.
 */
public class SqliteUtil {
    private static final String DB_NAME = "kdh_radio.db";
    private static final int DB_VERSION = 1;

    private static final String T_CONFIG = "model_config";
    private static final String T_FLAG = "app_flag";
    private static final String T_CASE = "radio_case";
    private static final String T_MSG = "message";
    private static final String T_UNREAD = "unread_count";
    private static final String[] TABLES = {T_CONFIG, T_FLAG, T_CASE, T_MSG, T_UNREAD};

    private static final String FLAG_FIRST_USE = "first_use";
    private static final String FLAG_FIRST_POST = "first_post";

    // One helper for the application context; a different application context gets a new one.
    private static Context sAppContext;
    private static DbHelper sHelper;

    private static synchronized DbHelper helper(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (sHelper == null || sAppContext != app) {
            sHelper = new DbHelper(app);
            sAppContext = app;
        }
        return sHelper;
    }

    private static SQLiteDatabase writable(Context ctx) {
        return helper(ctx).getWritableDatabase();
    }

    private static SQLiteDatabase readable(Context ctx) {
        return helper(ctx).getReadableDatabase();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- model configuration

    /**
     * Stores the configuration of a model, replacing any earlier one.
     */
    public static void ModelConfig_Write(Context ctx, String modelId, String json) {
        ContentValues cv = new ContentValues();
        cv.put("model_id", modelId);
        cv.put("config_json", json);
        writable(ctx).insertWithOnConflict(T_CONFIG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the stored configuration of a model, or "" when there is none.
     */
    public static String ModelConfig_Read(Context ctx, String modelId) {
        try (Cursor c = readable(ctx).query(T_CONFIG, new String[]{"config_json"},
                "model_id = ?", new String[]{modelId}, null, null, null)) {
            return c.moveToFirst() ? nonNull(c.getString(0)) : "";
        }
    }

    // ---------------------------------------------------------------- first-use flags

    /**
     * True the first time it is asked, false afterwards (until Delete_All).
     */
    public static boolean checkFirstUse(Context ctx) {
        return checkFirst(ctx, FLAG_FIRST_USE);
    }

    /**
     * True the first time it is asked, false afterwards (until Delete_All).
     */
    public static boolean checkFirstPost(Context ctx) {
        return checkFirst(ctx, FLAG_FIRST_POST);
    }

    // The flag row is inserted on the first call; an existing row makes the insert a no-op (-1).
    private static boolean checkFirst(Context ctx, String flag) {
        ContentValues cv = new ContentValues();
        cv.put("name", flag);
        return writable(ctx).insertWithOnConflict(T_FLAG, null, cv,
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    // ---------------------------------------------------------------- cases

    /**
     * Stores a case under its caseId, replacing a case with the same id.
     */
    public static void Case_Write(Context ctx, RadioCase radioCase) {
        ContentValues cv = new ContentValues();
        cv.put("case_id", radioCase.getCaseId());
        cv.put("model_id", radioCase.getModelId());
        cv.put("case_name", radioCase.getCaseName());
        cv.put("case_data", radioCase.getCaseData());
        cv.put("case_time", radioCase.getCaseTime());
        writable(ctx).insertWithOnConflict(T_CASE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns {caseName, caseData, caseTime} of the case with the model and id of radioCase. Each
     * is "" when there is no such case.
     */
    public static String[] Case_Read(Context ctx, RadioCase radioCase) {
        String[] result = {"", "", ""};
        try (Cursor c = readable(ctx).query(T_CASE,
                new String[]{"case_name", "case_data", "case_time"},
                "model_id = ? AND case_id = ?",
                new String[]{radioCase.getModelIdString(), radioCase.getCaseIdString()},
                null, null, null)) {
            if (c.moveToFirst()) {
                for (int i = 0; i < result.length; i++) {
                    result[i] = nonNull(c.getString(i));
                }
            }
        }
        return result;
    }

    /**
     * Lists the cases of radioCase's model, ordered by caseId.
     */
    public static ArrayList<RadioCase> Case_List_Read(Context ctx, RadioCase radioCase) {
        ArrayList<RadioCase> list = new ArrayList<>();
        try (Cursor c = readable(ctx).query(T_CASE,
                new String[]{"model_id", "case_name", "case_data", "case_id", "case_time"},
                "model_id = ?", new String[]{radioCase.getModelIdString()},
                null, null, "case_id")) {
            while (c.moveToNext()) {
                list.add(new RadioCase(c.getLong(0), c.getString(1), c.getString(2),
                        c.getLong(3), c.getString(4)));
            }
        }
        return list;
    }

    /**
     * Deletes the cases with the caseIds in list.
     */
    public static void Case_Delete(Context ctx, ArrayList<RadioCase> list) {
        SQLiteDatabase db = writable(ctx);
        db.beginTransaction();
        try {
            for (RadioCase radioCase : list) {
                db.delete(T_CASE, "case_id = ?", new String[]{radioCase.getCaseIdString()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- messages

    /**
     * Appends a message to the conversation of userId with targetId.
     */
    public static void MsgList_Write(Context ctx, String userId, String targetId, String sendId,
                                     String avatar, String username, String msg, String time) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        cv.put("target_id", targetId);
        cv.put("send_id", sendId);
        cv.put("avatar", avatar);
        cv.put("username", username);
        cv.put("msg", msg);
        cv.put("time", time);
        writable(ctx).insert(T_MSG, null, cv);
    }

    /**
     * Returns the messages of userId with targetId in the order they were saved.
     */
    public static ArrayList<MessageItem> MsgList_Read(Context ctx, String userId, String targetId) {
        ArrayList<MessageItem> list = new ArrayList<>();
        try (Cursor c = readable(ctx).query(T_MSG,
                new String[]{"user_id", "target_id", "send_id", "avatar", "username", "msg", "time"},
                "user_id = ? AND target_id = ?", new String[]{userId, targetId},
                null, null, "id")) {
            while (c.moveToNext()) {
                MessageItem item = new MessageItem();
                item.setUserId(c.getString(0));
                item.setTargetId(c.getString(1));
                item.setSendId(c.getString(2));
                item.setAvatar(c.getString(3));
                item.setUsername(c.getString(4));
                item.setMsg(c.getString(5));
                item.setTime(c.getString(6));
                list.add(item);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- unread counts

    /**
     * Sets the unread count of userId for targetId.
     */
    public static void UnreadMsg_Update(Context ctx, String userId, String targetId, int count) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        cv.put("target_id", targetId);
        cv.put("unread_count", count);
        writable(ctx).insertWithOnConflict(T_UNREAD, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void UnreadMsg_Delete(Context ctx, String userId, String targetId) {
        writable(ctx).delete(T_UNREAD, "user_id = ? AND target_id = ?",
                new String[]{userId, targetId});
    }

    /**
     * Returns one map per target of userId, with "targetId" (String) and "unreadCount" (Integer).
     */
    public static ArrayList<HashMap<String, Object>> UnreadMsg_GetByUserId(Context ctx, String userId) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        try (Cursor c = readable(ctx).query(T_UNREAD, new String[]{"target_id", "unread_count"},
                "user_id = ?", new String[]{userId}, null, null, "target_id")) {
            while (c.moveToNext()) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("targetId", c.getString(0));
                map.put("unreadCount", c.getInt(1));
                list.add(map);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- whole database

    /**
     * Empties every table (flags included) and compacts the file.
     */
    public static void Delete_All(Context ctx) {
        SQLiteDatabase db = writable(ctx);
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Without this the file keeps its size after the rows are gone.
        db.execSQL("VACUUM");
    }

    /**
     * Returns the size of the database file in bytes as a decimal string ("0" before the
     * database has been created).
     */
    public static String SqlDataSize_Get(Context ctx) {
        return String.valueOf(ctx.getDatabasePath(DB_NAME).length());
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Rollback journal instead of WAL, so committed data is always in the main file
            // whose length SqlDataSize_Get reports.
            db.disableWriteAheadLogging();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + T_CONFIG + " (model_id TEXT PRIMARY KEY, config_json TEXT)");
            db.execSQL("CREATE TABLE " + T_FLAG + " (name TEXT PRIMARY KEY)");
            db.execSQL("CREATE TABLE " + T_CASE + " (case_id INTEGER PRIMARY KEY,"
                    + " model_id INTEGER, case_name TEXT, case_data TEXT, case_time TEXT)");
            db.execSQL("CREATE INDEX " + T_CASE + "_model ON " + T_CASE + " (model_id)");
            db.execSQL("CREATE TABLE " + T_MSG + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " user_id TEXT, target_id TEXT, send_id TEXT, avatar TEXT,"
                    + " username TEXT, msg TEXT, time TEXT)");
            db.execSQL("CREATE INDEX " + T_MSG + "_pair ON " + T_MSG + " (user_id, target_id)");
            db.execSQL("CREATE TABLE " + T_UNREAD + " (user_id TEXT, target_id TEXT,"
                    + " unread_count INTEGER, PRIMARY KEY (user_id, target_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
