// Stands in for ActiveAndroid's com.activeandroid.TableInfo: a model class's table and columns, read
// off its @Table and @Column annotations, with the DDL and the row <-> field copying.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private final Class<? extends Model> mType;
    private final String mName;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        mType = type;
        mName = tableName(type);
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumns.put(column.name().isEmpty() ? field.getName() : column.name(), field);
                }
            }
        }
    }

    static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    public String getTableName() {
        return mName;
    }

    void create(SQLiteDatabase db) {
        // The key column is always named Id here, while ActiveAndroid takes it from the id element
        // of @Table.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mName
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        List<String> indexed = new ArrayList<>();
        for (Map.Entry<String, Field> e : mColumns.entrySet()) {
            Column column = e.getValue().getAnnotation(Column.class);
            sql.append(", ").append(e.getKey())
                    .append(e.getValue().getType() == String.class ? " TEXT" : " INTEGER");
            if (column.notNull()) {
                sql.append(" NOT NULL ON CONFLICT FAIL");
            }
            if (column.index()) {
                indexed.add(e.getKey());
            }
        }
        db.execSQL(sql.append(')').toString());
        for (String name : indexed) {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_" + mName + "_" + name + " ON " + mName + " (" + name + ")");
        }
    }

    /** Column values of the model; booleans as 1/0. */
    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : mColumns.entrySet()) {
                Object value = e.getValue().get(model);
                if (value == null) {
                    values.putNull(e.getKey());
                } else if (value instanceof Boolean) {
                    values.put(e.getKey(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Long) {
                    values.put(e.getKey(), (Long) value);
                } else if (value instanceof Integer) {
                    values.put(e.getKey(), (Integer) value);
                } else {
                    // A field holding another Model is stored as its toString() here, whereas
                    // ActiveAndroid stores that model's id.
                    values.put(e.getKey(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /**
     * The models of the cursor's rows, one instance per row: a row already loaded or saved gets
     * its cached instance, refreshed. A NULL column leaves the field as it is.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> load(Cursor cursor) {
        List<T> models = new ArrayList<>();
        int idIndex = cursor.getColumnIndexOrThrow("Id");
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                Model model = Cache.getEntity(mName, id);
                if (model == null) {
                    Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    model = constructor.newInstance();
                    model.mId = id;
                    model = Cache.addEntity(mName, id, model);
                }
                for (Map.Entry<String, Field> e : mColumns.entrySet()) {
                    int index = cursor.getColumnIndex(e.getKey());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = e.getValue().getType();
                    // Only boxed Long, Integer and Boolean fields are read as numbers and every
                    // other field is set from the column's string, whereas ActiveAndroid also
                    // fills primitive, floating-point and model-reference fields.
                    e.getValue().set(model, type == Long.class ? (Object) cursor.getLong(index)
                            : type == Integer.class ? (Object) cursor.getInt(index)
                            : type == Boolean.class ? (Object) (cursor.getInt(index) != 0)
                            : cursor.getString(index));
                }
                models.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return models;
    }
}
