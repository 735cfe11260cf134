package ata.helpfish.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the two tables that HelpfishContentProvider reads. A ticket's _id is its id on the server;
 * timestamps are milliseconds, and type and status codes are those of Message and Ticket.
 */
public class HelpfishDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "helpfish.db";
    private static final int DATABASE_VERSION = 1;

    public HelpfishDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tickets (" +
                "_id INTEGER PRIMARY KEY, " +
                "status INTEGER NOT NULL, " +
                "last_read INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE messages (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "backend_id INTEGER NOT NULL DEFAULT 0, " +
                "ticket_id INTEGER NOT NULL, " +
                "timestamp INTEGER NOT NULL, " +
                "status INTEGER NOT NULL, " +
                "type INTEGER NOT NULL, " +
                "content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version exists so far
    }
}
