// Stands in for ActiveAndroid's com.activeandroid.Model: the base of the stored classes, with the
// row id, save and delete.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    Long mId;

    /** Null until the first save; -1 when that insert was refused (e.g. a NOT NULL column was null). */
    public final Long getId() {
        return mId;
    }

    /** Inserts the row on the first call, updates it afterwards. */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, info.values(this));
            if (mId != -1) {
                Cache.addEntity(info.getTableName(), mId, this);
            }
        } else {
            db.update(info.getTableName(), info.values(this), "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        String table = TableInfo.tableName(getClass());
        Cache.openDatabase().delete(table, "Id = ?", new String[]{String.valueOf(mId)});
        Cache.removeEntity(table, mId);
    }

    /** Equal when both have the same id in the same table; without an id only to itself. */
    @Override
    public boolean equals(Object other) {
        if (mId == null || !(other instanceof Model)) {
            return this == other;
        }
        return mId.equals(((Model) other).mId)
                && TableInfo.tableName(getClass()).equals(TableInfo.tableName(other.getClass()));
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * TableInfo.tableName(getClass()).hashCode() + mId.hashCode();
    }
}
