/*
 * Makes sure the app's databases directory holds a copy of the same-named asset file, then serves
 * read queries from it. initialize copies the asset when no file exists, then opens the database
 * once so SQLiteOpenHelper compares its stored version with DB_VERSION; if onUpgrade fired, or a
 * copy failed, the file is deleted and copied again. The isUpdated flag carries that decision from
 * onUpgrade and copyDataBase to updateDataBase. rawQuery opens the database through the helper,
 * and close shuts both that handle and the helper's own.
 */
package com.galvano.platform.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = JoypleUtil.GetClassTagName(SQLiteHelper.class);

    /**
     * Raising this makes the next open call onUpgrade. That sets isUpdated, and updateDataBase
     * then replaces the file with the asset copy. A failed copy sets isUpdated too.
     */
    private static int DB_VERSION = 8;
    /**
     * Static and overwritten by every constructor call, so all instances share the path and name
     * given to the most recent one.
     */
    private static String DB_PATH = "";
    private static String DB_NAME = "";

    private SQLiteDatabase mDataBase;
    private final Context mContext;
    private boolean isUpdated = false;

    public SQLiteHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
        // API 17 and later take the data directory from ApplicationInfo; older levels build it
        // from the package name.
        if (Build.VERSION.SDK_INT >= 17) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
        mContext = context;
        DB_NAME = name;
    }

    public void initialize() {
        copyDataBase ();
        updateDataBase();
        openDataBase ();
        // The handle openDataBase opened is not kept; close releases it together with the helper's
        // database.
        close ();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        JoypleLogger.d (TAG + " onCreate" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion) {
            JoypleLogger.d (TAG + "dbChanged. oldVersion : " + oldVersion + ", newVersion : " + newVersion );
            isUpdated = true;
        }
    }

    public Cursor rawQuery(String query, String[] args) {
        mDataBase = getReadableDatabase();
        return mDataBase.rawQuery(query, args);
    }

    private void updateDataBase() {
        // Opening through the helper is what runs onCreate or onUpgrade; closing right after lets
        // the file be deleted and replaced.
        getReadableDatabase();
        close();
        if (isUpdated) {
            JoypleLogger.d (TAG + "createDatabase database update." );
            File file = new File(DB_PATH + DB_NAME);
            if (file.exists()) {
                file.delete();
            }
            copyDataBase();
            isUpdated = false;
        }
    }

    private void copyDataBase() {
        File dbFile = new File(DB_PATH + DB_NAME);
        // An existing file, even an outdated one, is left for updateDataBase to deal with.
        if(dbFile.exists()) return;

        JoypleLogger.d (TAG + "createDatabase database create." );

        // Opening through the helper first creates the databases directory, so the
        // FileOutputStream below has somewhere to write; the database file it creates is then
        // overwritten by the asset bytes.
        this.getReadableDatabase();
        this.close();

        String outFile = DB_PATH + DB_NAME;

        try (InputStream fis = mContext.getAssets().open(DB_NAME);
             OutputStream fos = new FileOutputStream(outFile)) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop.
            while((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.flush();
            fos.close();
            fis.close();
        } catch (IOException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errorMessage = errors.toString();

            JoypleLogger.d (TAG + "copyDataBase IOException:::" + errorMessage );
            // No empty or partial file may stay: it would pass for the copy from now on. The flag
            // makes updateDataBase copy again.
            new File(outFile).delete();
            isUpdated = true;
        }
    }

    private boolean openDataBase() {
        String myPath = DB_PATH + DB_NAME;

        JoypleLogger.d (TAG + "openDataBase DB path:::" + myPath);

        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        return mDataBase != null;
    }

    @Override
    public synchronized void close() {
        if(mDataBase != null)
            mDataBase.close();
        super.close();
    }
}
