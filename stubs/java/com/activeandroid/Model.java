// Stand-in for ActiveAndroid's Model: saves, loads and deletes the @Column fields of a subclass as one SQLite row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {

    // transient: neither Gson nor Java serialization carries the row id.
    private transient Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.getColumnFields(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null)
                    values.putNull(name);
                else if (value instanceof Boolean)
                    values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Float || value instanceof Double)
                    values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number)
                    values.put(name, ((Number) value).longValue());
                else
                    values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        values.put("Id", mId);
        mId = db.insertWithOnConflict(ActiveAndroid.getTableName(getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.getTableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
    }

    final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field field : ActiveAndroid.getColumnFields(getClass())) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                // Field types other than String, boolean, int, long, float and double are left
                // unchanged on load. Enums, dates and Model references are among them;
                // ActiveAndroid itself restores those.
                if (cursor.isNull(index) && !type.isPrimitive())
                    field.set(this, null);
                else if (type == String.class)
                    field.set(this, cursor.getString(index));
                else if (type == boolean.class || type == Boolean.class)
                    field.set(this, cursor.getLong(index) != 0);
                else if (type == int.class || type == Integer.class)
                    field.set(this, cursor.getInt(index));
                else if (type == long.class || type == Long.class)
                    field.set(this, cursor.getLong(index));
                else if (type == float.class || type == Float.class)
                    field.set(this, cursor.getFloat(index));
                else if (type == double.class || type == Double.class)
                    field.set(this, cursor.getDouble(index));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
