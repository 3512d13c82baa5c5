/*
 * Template for a database schema: subclasses supply the name and version, and SQLiteHelper calls
 * the final create, which runs onCreate.
 */
package com.calvidor.mhub.nethospital.lib.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class SQLiteCreator {
    public abstract String getName();

    public abstract int getVersion();

    public abstract void onCreate(SQLiteDatabase db);

    public final void create(SQLiteDatabase db) {
        onCreate(db);
    }
};
