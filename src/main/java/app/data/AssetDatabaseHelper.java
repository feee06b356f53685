/*
 * Installs a prebuilt, read-only SQLite file from the app's assets the first time it is needed.
 * Callers run createDatabaseIfMissing first and openDatabase afterwards. The first method copies
 * the asset into the app's database directory only when no file exists yet. The second opens that
 * file read-only. Neither onCreate nor onUpgrade touches the schema, because every table comes
 * from the copied file.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetDatabaseHelper extends SQLiteOpenHelper{

private static String INFO_DB_NAME = "tnpolicecuginfo.db";
/**
 * Static yet assigned in the constructor, so it holds the path worked out by the most recently
 * built helper.
 */
private static String databasePath="";
/**
 * Only set by openDatabase. It stays null until that call, and close then skips it.
 */
private SQLiteDatabase database;
private final Context context;

    public AssetDatabaseHelper(Context context) {
        super(context, INFO_DB_NAME, null, 1);
        this.context = context;
        this.databasePath=context.getDatabasePath(INFO_DB_NAME).getAbsolutePath();
    }

     private boolean databaseExists() {
    File dbFile = context.getDatabasePath(INFO_DB_NAME);
    return dbFile.exists();
    }

    /**
     * Streams the asset into the database path in 1024-byte chunks until read reports no more
     * bytes. An existing file at that path is overwritten.
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream ins = context.getAssets().open(INFO_DB_NAME);


        Log.d("DBHelperInfo", databasePath);
        OutputStream os = new FileOutputStream(databasePath);


        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = ins.read(buffer)) > 0) {

            os.write(buffer, 0, bytesRead);
        }

        os.flush();
        os.close();
        ins.close();
    }

   @Override
   public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Existence is judged only by the file being present. An old or damaged file is therefore kept
     * as it is.
     */
    public void createDatabaseIfMissing() throws IOException {
        boolean dbExist = databaseExists();
            Log.d("DBHelperInfo", "Create Database");

        if (dbExist) {
            Log.d("DBHelperIno", "DB Exists");

        } else {

            Toast.makeText(context,"Please be patient while Installing...",Toast.LENGTH_LONG).show();
            // Opening and closing through the helper first creates the database directory and an
            // empty file. The copy then writes over that file.
            this.getReadableDatabase();
            close();
            try {
                copyDatabaseFromAssets();
                Log.d("Create DB", "3");
            } catch (IOException e) {

                // Copy failures surface as an Error and stop the caller. The file left behind goes, so
                // the next start copies again.
                context.deleteDatabase(INFO_DB_NAME);
                throw new Error("Error copying database");
            }
        }
    }
}
