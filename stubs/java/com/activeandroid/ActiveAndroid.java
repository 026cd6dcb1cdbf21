// Stand-in for ActiveAndroid's setup: one SQLite database whose tables are made from the @Table/@Column model classes.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<String> tables = new HashSet<String>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app == context)
            return;
        context = app;
        helper = new SQLiteOpenHelper(app, "Application.db", null, 1) {
            // These callbacks are empty, and this stub makes each model's table lazily in
            // getDatabase. ActiveAndroid's own helper creates the tables of all models in onCreate
            // and runs migration scripts on upgrade.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        tables.clear();
    }

    /** The database with the table of the given model class, made on first use. */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        Context app = currentApplication();
        if (app != null)
            initialize(app);
        if (helper == null)
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = getTableName(type);
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            // Boxed Float and Double fields get INTEGER here. ActiveAndroid maps them, like float
            // and double, to REAL.
            for (Field field : getColumnFields(type))
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(field.getType() == String.class ? " TEXT"
                        : field.getType() == float.class || field.getType() == double.class ? " REAL" : " INTEGER");
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    /** The rows of a model's table that match, as model objects (used by the query classes). */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> rows(Class<? extends Model> type, String where, String[] whereArgs, String orderBy, String limit) {
        List<T> result = new ArrayList<T>();
        Cursor cursor = getDatabase(type).query(getTableName(type), null, where, whereArgs, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                Model model = type.newInstance();
                model.loadFromCursor(cursor);
                result.add((T) model);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
        return fields;
    }

    // The running application, so that a Service or a worker thread finds the database without a Context at hand.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
