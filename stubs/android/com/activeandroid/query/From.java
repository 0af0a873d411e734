// Stands in for ActiveAndroid's com.activeandroid.query.From: the where/order/limit part of a
// Select or Delete, and running it. Arguments are bound as strings (booleans as 1/0, null as NULL).
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /** A second where is AND-ed to the first. */
    public From where(String clause, Object... args) {
        mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
        for (Object arg : args) {
            mArgs.add(arg == null ? null : arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg.toString());
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** The matching models; for a Delete, deletes the matching rows and returns null. */
    public <T extends Model> List<T> execute() {
        TableInfo info = Cache.getTableInfo(mType);
        String table = info.getTableName();
        if (mDelete) {
            try (Cursor cursor = query("SELECT Id FROM " + table + where(), mArgs)) {
                while (cursor.moveToNext()) {
                    Cache.removeEntity(table, cursor.getLong(0));
                }
            }
            Cache.openDatabase().execSQL("DELETE FROM " + table + where(), mArgs.toArray());
            return null;
        }
        List<String> args = new ArrayList<>(mArgs);
        String sql = "SELECT * FROM " + table + where() + (mOrderBy != null ? " ORDER BY " + mOrderBy : "");
        if (mLimit != null) {
            sql += " LIMIT ?";
            args.add(mLimit.toString());
        }
        try (Cursor cursor = query(sql, args)) {
            return info.load(cursor);
        }
    }

    /** The first matching model, or null. */
    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        try (Cursor cursor = query("SELECT COUNT(*) FROM " + Cache.getTableInfo(mType).getTableName() + where(), mArgs)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private String where() {
        return mWhere != null ? " WHERE " + mWhere : "";
    }

    /** rawQuery binds strings only, so the arguments are bound here, null ones as NULL. */
    private static Cursor query(String sql, List<String> args) {
        return Cache.openDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.size(); i++) {
                if (args.get(i) == null) {
                    query.bindNull(i + 1);
                } else {
                    query.bindString(i + 1, args.get(i));
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }
}
