// Stands in for ActiveAndroid's com.activeandroid.Cache: the open database, the registered tables
// and the identity cache that hands out one model instance per table row.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Cache {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<? extends Model>, TableInfo> sTables = new LinkedHashMap<>();
    /**
     * Rows are held by weak references, which can be cleared once nothing else holds them, unlike
     * ActiveAndroid's size-bounded LruCache of strong references.
     */
    private static final Map<String, WeakReference<Model>> sEntities = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Configuration configuration) {
        if (sHelper != null) {
            return;
        }
        sContext = configuration.mContext;
        // The name and version are fixed here, whatever the configuration sets, and onCreate and
        // onUpgrade are empty; ActiveAndroid takes both values from its Configuration and runs its
        // migrations.
        sHelper = new SQLiteOpenHelper(sContext, "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase db = sHelper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.mModels) {
            TableInfo info = new TableInfo(type);
            info.create(db);
            sTables.put(type, info);
        }
    }

    static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sContext = null;
        sTables.clear();
        sEntities.clear();
    }

    public static synchronized boolean isInitialized() {
        return sHelper != null;
    }

    public static synchronized Collection<TableInfo> getTableInfos() {
        return new ArrayList<>(sTables.values());
    }

    public static synchronized Context getContext() {
        return sContext;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        return sHelper.getWritableDatabase();
    }

    /** The registered table of the class, or one read off its annotations when unregistered. */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        return info != null ? info : new TableInfo(type);
    }

    static synchronized Model getEntity(String table, long id) {
        WeakReference<Model> ref = sEntities.get(table + ":" + id);
        return ref != null ? ref.get() : null;
    }

    /** Stores the model unless the row already has a live instance; returns the one stored. */
    static synchronized Model addEntity(String table, long id, Model model) {
        Model cached = getEntity(table, id);
        if (cached != null) {
            return cached;
        }
        if (sEntities.size() > 4096) {
            sEntities.values().removeIf(ref -> ref.get() == null);
        }
        sEntities.put(table + ":" + id, new WeakReference<>(model));
        return model;
    }

    public static synchronized void removeEntity(String table, Long id) {
        sEntities.remove(table + ":" + id);
    }
}
