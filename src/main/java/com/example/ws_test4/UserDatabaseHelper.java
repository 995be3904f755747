/*
 * SQLite store in users.db with two tables, users and cleaning_history. The tables are linked only
 * by the nfc_id text, not by a foreign key. Resident methods map User objects to and from rows by
 * column name. The history methods share one FROM/WHERE builder, so the paged list, the full list
 * and the count filter the same set. Every query closes its cursor before returning.
 */
package com.example.ws_test4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Residents (users) and cleaning history kept in users.db.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "users.db";
    private static final int DB_VERSION = 1;

    // 각 이력은 해당 NFC ID의 가장 최근 사용자 한 명과만 연결된다
    private static final String HISTORY_FROM = " FROM cleaning_history h LEFT JOIN users u"
            + " ON u._id = (SELECT MAX(_id) FROM users WHERE nfc_id = h.nfc_id)";

    public UserDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, nfc_id TEXT, care_center TEXT,"
                + " name TEXT, gender TEXT, birth_date TEXT, admission_date TEXT, cleaning_class TEXT,"
                + " remarks TEXT, guardian_name TEXT, guardian_contact TEXT)");
        db.execSQL("CREATE TABLE cleaning_history (id INTEGER PRIMARY KEY AUTOINCREMENT, nfc_id TEXT,"
                + " channel INTEGER, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so residents and history
        // are not carried over.
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS cleaning_history");
        onCreate(db);
    }

    // ---------- 사용자 ----------

    public long addUser(User user) {
        // Returns the new _id, or -1 if SQLite rejects the row. values leaves out _id, so
        // AUTOINCREMENT picks it.
        return getWritableDatabase().insert("users", null, values(user));
    }

    public int updateUser(User user) {
        // Returns the number of rows changed, which is 0 when no row has user.getId(). Every
        // column except _id is overwritten, including empty strings from the form.
        return getWritableDatabase().update("users", values(user), "_id=?",
                new String[]{String.valueOf(user.getId())});
    }

    public int deleteUser(long id) {
        return getWritableDatabase().delete("users", "_id=?", new String[]{String.valueOf(id)});
    }

    public List<User> getAllUsers() {
        return readUsers(getReadableDatabase().rawQuery("SELECT * FROM users ORDER BY _id", null));
    }

    public List<User> getUsers(int limit, int offset) {
        // Ordering by _id keeps pages stable; for example, limit 10 and offset 20 return the 21st
        // to 30th users.
        return readUsers(getReadableDatabase().rawQuery("SELECT * FROM users ORDER BY _id LIMIT ? OFFSET ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)}));
    }

    public int getUserCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM users", null)) {
            // An empty table gives 0; UserListActivity uses this count to decide whether a next
            // page exists.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public User getUserById(long id) {
        List<User> list = readUsers(getReadableDatabase().rawQuery("SELECT * FROM users WHERE _id=?",
                new String[]{String.valueOf(id)}));
        return list.isEmpty() ? null : list.get(0);
    }

    public User getUserByNfcId(String nfcId) {
        // With duplicate NFC IDs, the highest _id wins, the same rule HISTORY_FROM uses, so a tag
        // resolves to the resident its history rows show.
        List<User> list = readUsers(getReadableDatabase().rawQuery(
                "SELECT * FROM users WHERE nfc_id=? ORDER BY _id DESC LIMIT 1", new String[]{nfcId}));
        return list.isEmpty() ? null : list.get(0);
    }

    public String getNameByUserId(String nfcId) {
        // Looks up by NFC ID and returns null both when no resident matches and when the match has
        // no name.
        User user = getUserByNfcId(nfcId);
        return user == null ? null : user.getName();
    }

    private static ContentValues values(User u) {
        ContentValues v = new ContentValues();
        v.put("nfc_id", u.getNfcId());
        v.put("care_center", u.getCareCenter());
        v.put("name", u.getName());
        v.put("gender", u.getGender());
        v.put("birth_date", u.getBirthDate());
        v.put("admission_date", u.getAdmissionDate());
        v.put("cleaning_class", u.getCleaningClass());
        v.put("remarks", u.getRemarks());
        v.put("guardian_name", u.getGuardianName());
        v.put("guardian_contact", u.getGuardianContact());
        return v;
    }

    /**
     * Takes ownership of the cursor and closes it even if a column lookup throws.
     */
    private static List<User> readUsers(Cursor c) {
        List<User> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                User u = new User(str(c, "nfc_id"), str(c, "care_center"), str(c, "name"), str(c, "gender"),
                        str(c, "birth_date"), str(c, "admission_date"), str(c, "cleaning_class"),
                        str(c, "remarks"), str(c, "guardian_name"), str(c, "guardian_contact"));
                u.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                list.add(u);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static String str(Cursor c, String col) {
        // getColumnIndexOrThrow raises IllegalArgumentException for an absent column, instead of
        // reading index -1.
        return c.getString(c.getColumnIndexOrThrow(col));
    }

    // ---------- 세척 이력 ----------

    public long addCleaningHistory(String nfcId, int channel, String time) {
        ContentValues v = new ContentValues();
        v.put("nfc_id", nfcId);
        v.put("channel", channel);
        v.put("date", time);
        return getWritableDatabase().insert("cleaning_history", null, v);
    }

    public int deleteHistory(int id) {
        return getWritableDatabase().delete("cleaning_history", "id=?", new String[]{String.valueOf(id)});
    }

    public List<CleaningHistoryItem> getCleaningHistory(int limit, int offset, String nameQuery, String dateQuery) {
        List<String> args = new ArrayList<>();
        // The LIMIT and OFFSET placeholders come after the search placeholders, so their values
        // are appended after historySql has added the search terms. For example, name "길동" with an
        // empty date gives args ["길동", "10", "0"].
        String sql = historySql(nameQuery, dateQuery, args) + " LIMIT ? OFFSET ?";
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readHistory(sql, args);
    }

    public List<CleaningHistoryItem> getAllCleaningHistory(String nameQuery, String dateQuery) {
        List<String> args = new ArrayList<>();
        return readHistory(historySql(nameQuery, dateQuery, args), args);
    }

    public int getCleaningHistoryCount(String nameQuery, String dateQuery) {
        List<String> args = new ArrayList<>();
        // Uses the same FROM and WHERE as historySql, without ORDER BY or LIMIT, so the total
        // matches the rows the pages walk through.
        String sql = "SELECT COUNT(*)" + HISTORY_FROM + historyWhere(nameQuery, dateQuery, args);
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static String historySql(String nameQuery, String dateQuery, List<String> args) {
        // The column order must match the fixed indices in readHistory. Because of the LEFT JOIN,
        // history with no matching resident still appears, with a null name, gender and class.
        // Dates sort as text, which is chronological for "yyyy-MM-dd HH:mm", and id DESC puts the
        // later insert first when dates are equal.
        return "SELECT h.id, h.nfc_id, u.name, u.gender, u.cleaning_class, h.channel, h.date" + HISTORY_FROM
                + historyWhere(nameQuery, dateQuery, args) + " ORDER BY h.date DESC, h.id DESC";
    }

    // 빈 검색어는 조건에서 빠진다
    private static String historyWhere(String nameQuery, String dateQuery, List<String> args) {
        List<String> conds = new ArrayList<>();
        if (nameQuery != null && !nameQuery.isEmpty()) {
            // Substring match with the term bound as a parameter. A % or _ typed by the user still
            // acts as a LIKE wildcard, and rows with no matched resident never match.
            conds.add("u.name LIKE '%' || ? || '%'");
            args.add(nameQuery);
        }
        if (dateQuery != null && !dateQuery.isEmpty()) {
            // Text comparison: a query "yyyy-MM-dd" keeps that day's "yyyy-MM-dd HH:mm" rows,
            // because a longer string with the same prefix sorts after it.
            conds.add("h.date >= ?");
            args.add(dateQuery);
        }
        return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
    }

    private List<CleaningHistoryItem> readHistory(String sql, List<String> args) {
        List<CleaningHistoryItem> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                list.add(new CleaningHistoryItem(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getInt(5), c.getString(6)));
            }
        }
        return list;
    }
}
