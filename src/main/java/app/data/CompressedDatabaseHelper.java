/*
 * Installs the app's main SQLite database from a gzip-compressed raw resource on first use, and
 * opens it read-only afterwards. createDatabaseIfMissing decides whether to install: it copies
 * only when no database file exists yet. copyDatabaseFromRaw does the install itself. It finds the
 * resource by name, decompresses it on the fly and writes the result to the path fixed in the
 * constructor. openDatabase must come after the install, and close releases both its handle and
 * the parent helper's.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class CompressedDatabaseHelper extends SQLiteOpenHelper{

private static String DB_NAME = "tnpolicecug.db";
/**
 * Static but set per instance in the constructor, so it always holds the path computed by the most
 * recently created helper.
 */
private static String databasePath="";
private SQLiteDatabase database;
private final Context context;

    public CompressedDatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
        this.databasePath= context.getDatabasePath(DB_NAME).getAbsolutePath();
    }

     private boolean databaseExists() {
    File dbFile = context.getDatabasePath(DB_NAME);
    return dbFile.exists();
    }

    /**
     * Data flows raw resource, then buffer, then gzip decompression, then output file, 1024 bytes
     * at a time. The streams are closed from the outermost inward.
     */
    private void copyDatabaseFromRaw() throws IOException {
        Log.d("Create DB", "4");
        // Déterminez le nom de la ressource brute (raw)
        String rawResourcePath = "raw/tnpolice";  // Nom de la ressource sans extension

        // Obtenez l'identifiant de la ressource brute
        int resId = context.getResources().getIdentifier(rawResourcePath, "raw", context.getPackageName());

// Ouvrez un flux d'entrée pour la ressource brute
        InputStream ins = context.getResources().openRawResource(resId);
        Log.d("Create DB", "5");

        BufferedInputStream bis = new BufferedInputStream(ins);
        Log.d("Create DB", "6");

        GZIPInputStream gzip= new GZIPInputStream(bis);
        Log.d("Create DB", "7");

        Log.d("DBHelperInfo", databasePath);
        Log.d("Create DB", "8");

        OutputStream os = new FileOutputStream(databasePath);
        Log.d("Create DB", "8");


        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = gzip.read(buffer)) > 0) {

            os.write(buffer, 0, bytesRead);
        }

        os.flush();
        os.close();
        gzip.close();
        bis.close();
        ins.close();
    }

   @Override
   public synchronized void close() {
        // This field is only set once openDatabase has run. Before that only the parent helper's
        // handle is closed.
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
     * Any existing file counts as installed, whether or not it is complete. That is why a failed
     * copy deletes its file below.
     */
    public void createDatabaseIfMissing() throws IOException {
        boolean dbExist = databaseExists();
            Log.d("DBHelper", "Create Database");

        if (dbExist) {
            Log.d("DBHelper", "DB Exists");
        } else {
            Toast.makeText(context,"Please be patient while Installing...",Toast.LENGTH_LONG).show();
            // Letting the helper open and close the database once creates the databases directory
            // and an empty file. The decompressed copy then overwrites that file.
            this.getReadableDatabase();
            close();
            try {
                Log.d("DBHelper", "Create Database 1");
                copyDatabaseFromRaw();
                Log.d("DBHelper", "Create Database 2");
                Log.d("Create DB", "3");
            } catch (IOException e) {

                // A failed copy becomes an Error rather than a checked exception, so it is not
                // silently caught by callers. The partial file goes, so the next start copies again.
                context.deleteDatabase(DB_NAME);
                throw new Error("Error copying database");
            }
        }
    }
}
