/*
 * Stand-in replacement for ActiveAndroid, written for this project: opens the app's SQLite database
 * (foreign keys on) and creates a table for each @Table model, plus the transaction calls the app
 * makes. The models are found by scanning the app's package (its manifest package name): in the
 * class path's directories (Robolectric, plain JVM) or, where the class loader lists none, in the
 * APK's dex files (a device).
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.activeandroid.annotation.Column;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import dalvik.system.DexFile;

public final class ActiveAndroid {
    private static final String TAG = "ActiveAndroid";
    /**
     * The name is fixed in this stub. ActiveAndroid reads the database name from the manifest's
     * AA_DB_NAME meta-data, with Application.db as the default.
     */
    private static final String DB_NAME = "models.db";
    private static final Object LOCK = new Object();
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    /** Opens the database and creates the missing model tables. Again for the same application: no-op. */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            // A second call for the same application returns here. For another application, this
            // stub closes the old database and opens a new one. ActiveAndroid instead ignores any
            // call after the first.
            if (sHelper != null && sContext == app) {
                return;
            }
            if (sHelper != null) {
                sHelper.close();
            }
            Model.forgetLoaded();
            final List<Class<? extends Model>> models = findModels(app);
            Log.d(TAG, "models: " + models);
            sContext = app;
            // The version is always 1 here, while ActiveAndroid reads AA_DB_VERSION. Tables are
            // created on every open, and onUpgrade does nothing, so no migration scripts run as
            // they do in ActiveAndroid.
            sHelper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    db.setForeignKeyConstraintsEnabled(true);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    for (Class<? extends Model> model : models) {
                        db.execSQL(createTableSql(model));
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            sHelper.getWritableDatabase();
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static SQLiteDatabase getDatabase() {
        synchronized (LOCK) {
            if (sHelper == null) {
                throw new IllegalStateException("ActiveAndroid.initialize has not run");
            }
            return sHelper.getWritableDatabase();
        }
    }

    /** For the query classes: runs a SELECT * and loads its rows into models of the given type. */
    public static <T extends Model> List<T> query(Class<T> type, String sql, String[] args) {
        return Model.query(type, sql, args);
    }

    public static String tableName(Class<? extends Model> type) {
        return Model.tableName(type);
    }

    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Model.tableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Model.columns(type)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> t = field.getType();
            sql.append(", ").append(column.name()).append(' ').append(sqlType(t));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(t)) {
                sql.append(" REFERENCES ").append(Model.tableName(t)).append("(Id) ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        } else if (t == byte[].class) {
            return "BLOB";
        } else if (t == String.class || t == char.class || t == Character.class || t.isEnum()) {
            return "TEXT";
        }
        return "INTEGER"; // whole numbers, booleans (1/0), dates (milliseconds), models (row Id)
    }

    private static List<Class<? extends Model>> findModels(Context context) {
        ClassLoader loader = Model.class.getClassLoader();
        List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
        for (String name : classNames(context, loader)) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (Model.class.isAssignableFrom(type) && type.isAnnotationPresent(
                        com.activeandroid.annotation.Table.class)) {
                    models.add(type.asSubclass(Model.class));
                }
            } catch (Throwable e) {
                // a class whose dependencies are missing is no model this app can store
                Log.w(TAG, "skipped " + name + ": " + e);
            }
        }
        return models;
    }

    private static Set<String> classNames(Context context, ClassLoader loader) {
        String pkg = context.getPackageName();
        Set<String> names = new TreeSet<String>();
        try {
            for (URL root : Collections.list(loader.getResources(pkg.replace('.', '/')))) {
                if ("file".equals(root.getProtocol())) {
                    addClassFiles(new File(root.toURI()), pkg, names);
                }
            }
            if (names.isEmpty()) {
                DexFile dex = new DexFile(context.getPackageCodePath());
                for (String name : Collections.list(dex.entries())) {
                    if (name.startsWith(pkg + ".")) {
                        names.add(name);
                    }
                }
                dex.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot list the classes of " + pkg, e);
        }
        return names;
    }

    private static void addClassFiles(File dir, String pkg, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addClassFiles(file, pkg + "." + name, names);
            } else if (name.endsWith(".class")) {
                names.add(pkg + "." + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
