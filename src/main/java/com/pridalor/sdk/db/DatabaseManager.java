/*
 * Maps Persistable classes to SQLite tables by reflection. Each class becomes a table named after
 * its simple name, and each public field becomes a TEXT column. The first field that getFields
 * returns is the primary key. getInstance returns null until initialize has run, and initialize
 * closes any earlier instance. save and find copy field values to and from rows, so every public
 * field of a stored class must be a String.
 */
package com.pridalor.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.List;

public class DatabaseManager extends SQLiteOpenHelper {

    private static DatabaseManager instance;
    private final List<Class<? extends Persistable>> classes;

    private DatabaseManager(Context context, String name, int version, List<Class<? extends Persistable>> classes) {
        super(context, name, null, version);
        this.classes = classes;
    }

    public static void initialize(Context context, String name, int version, List<Class<? extends Persistable>> classes) {
        // Closing the old helper before replacing it releases the database it holds open.
        if (instance != null) {
            instance.close();
        }
        instance = new DatabaseManager(context, name, version, classes);
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<? extends Persistable> c : classes) {
            StringBuilder columns = new StringBuilder();
            for (Field field : c.getFields()) {
                // For PreferenceDAO, if getFields lists name before value, this builds "name TEXT
                // PRIMARY KEY, value TEXT".
                columns.append(columns.length() == 0 ? field.getName() + " TEXT PRIMARY KEY" : ", " + field.getName() + " TEXT");
            }
            db.execSQL("CREATE TABLE " + c.getSimpleName() + " (" + columns + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and rebuilds the table of every listed class, so all their
        // stored rows are lost.
        for (Class<? extends Persistable> c : classes) {
            db.execSQL("DROP TABLE IF EXISTS " + c.getSimpleName());
        }
        onCreate(db);
    }

    /** Inserts the row, or replaces the one with the same key. */
    public void save(Persistable row) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : row.getClass().getFields()) {
                // The cast throws ClassCastException for a field that is not a String.
                values.put(field.getName(), (String) field.get(row));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // CONFLICT_REPLACE makes a second save with the same key replace the first row instead of
        // failing.
        getWritableDatabase().insertWithOnConflict(row.getClass().getSimpleName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The row with that key, or null. */
    public <T extends Persistable> T find(Class<T> c, String key) {
        Field[] fields = c.getFields();
        // The query matches on the first field, the same column that onCreate made the primary
        // key.
        try (Cursor cursor = getReadableDatabase().query(c.getSimpleName(), null, fields[0].getName() + " = ?",
                new String[]{key}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The class needs a no-argument constructor; without one, the reflective failure comes
            // out as IllegalStateException.
            T row = c.getDeclaredConstructor().newInstance();
            for (Field field : fields) {
                field.set(row, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
