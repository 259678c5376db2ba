/*
 * Stand-in replacement for ActiveAndroid, written for this project: the base of the app's @Table
 * models. A model's @Column fields are written to and read from its table by reflection; the row id
 * lives in a private field. Booleans are stored as 1/0, enums by name(), a Date as its milliseconds
 * and a Model-typed field as the referenced row's Id (loaded eagerly). Two models are equal when they
 * stand for the same row. While a loaded instance is in use, loading its row again refreshes and
 * returns that same instance.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Model {
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<Class<?>, List<Field>>();
    private static final Map<String, WeakReference<Model>> LOADED = new HashMap<String, WeakReference<Model>>();
    private static int sPurgeAt = 256;

    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Inserts the row when it has no id yet (the new row id becomes the id), else updates it. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            put(values, field.getAnnotation(Column.class).name(), read(field, this));
        }
        String table = tableName(getClass());
        if (mId == null) {
            // Unlike ActiveAndroid, this stub sends no content-resolver change notification after
            // saving or deleting. It also calls insertOrThrow, so a failed insert throws here;
            // ActiveAndroid's save calls SQLiteDatabase.insert, which returns -1 and leaves that
            // as the id.
            mId = db.insertOrThrow(table, null, values);
            remember(this);
        } else {
            db.update(table, values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        // The id column is always named "Id" in this stub. ActiveAndroid instead reads the id
        // column's name from the model's table info.
        ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[]{mId.toString()});
        synchronized (LOADED) {
            LOADED.remove(key(getClass(), mId));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (mId == null || !(other instanceof Model)) {
            return false;
        }
        Model that = (Model) other;
        return mId.equals(that.mId) && tableName(getClass()).equals(tableName(that.getClass()));
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : key(getClass(), mId).hashCode();
    }

    static String tableName(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Table table = c.getAnnotation(Table.class);
            if (table != null) {
                return table.name();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @Table");
    }

    /** The @Column fields of a model class and its model superclasses. */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    static <T extends Model> List<T> query(Class<T> type, String sql, String[] args) {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            List<T> rows = new ArrayList<T>();
            while (cursor.moveToNext()) {
                rows.add(fromRow(type, cursor));
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    static void forgetLoaded() {
        synchronized (LOADED) {
            LOADED.clear();
        }
    }

    private static <T extends Model> T fromRow(Class<T> type, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        T model;
        synchronized (LOADED) {
            WeakReference<Model> ref = LOADED.get(key(type, id));
            model = ref != null ? type.cast(ref.get()) : null;
        }
        if (model == null) {
            try {
                model = type.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("cannot create " + type.getName(), e);
            }
            ((Model) model).mId = id;
            remember(model);
        }
        for (Field field : columns(type)) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            if (index < 0) {
                continue;
            }
            Object value = value(cursor, index, field.getType());
            if (value != null || !field.getType().isPrimitive()) {
                try {
                    field.set(model, value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return model;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == char.class || type == Character.class) {
            return cursor.getString(index).charAt(0);
        } else if (type == byte[].class) {
            return cursor.getBlob(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            List<? extends Model> rows = query(type.asSubclass(Model.class),
                    "SELECT * FROM " + tableName(type) + " WHERE Id = ?", new String[]{cursor.getString(index)});
            return rows.isEmpty() ? null : rows.get(0);
        }
        return cursor.getString(index);
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value instanceof Model) {
            value = ((Model) value).mId;
        }
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, value.toString());
        }
    }

    private static Object read(Field field, Model model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String key(Class<?> type, Long id) {
        return tableName(type) + "@" + id;
    }

    private static void remember(Model model) {
        synchronized (LOADED) {
            LOADED.put(key(model.getClass(), model.mId), new WeakReference<Model>(model));
            if (LOADED.size() > sPurgeAt) {
                for (Iterator<WeakReference<Model>> it = LOADED.values().iterator(); it.hasNext(); ) {
                    if (it.next().get() == null) {
                        it.remove();
                    }
                }
                sPurgeAt = Math.max(256, 2 * LOADED.size());
            }
        }
    }
}
