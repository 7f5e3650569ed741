/*
 * Keeps one status row per Amazon receipt in a local SQLite table, so the app can tell whether a
 * receipt is paid or already fulfilled. Callers open() before any query and close() afterwards; in
 * between, every method uses the writable database held in mDatabase.
 */
package com.galvano.platform.billing.pg.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Local record of granted Amazon receipts, so a receipt is not granted twice; usable between open() and close(). */
public class AmazonPurchaseDataSource {
    public enum PurchaseStatus {
        PAID, FULFILLED, UNAVALIABLE
    }

    private static final String TABLE = "purchases";
    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public AmazonPurchaseDataSource(Context context) {
        mHelper = new SQLiteOpenHelper(context, "amazon_iap.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // receipt_id is the primary key, so each receipt has at most one row whatever its
                // user.
                db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY, user_id TEXT, status TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        mDatabase = mHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database; with mDatabase null, later calls throw until
        // open() runs again.
        mHelper.close();
        mDatabase = null;
    }

    public AmazonIapManager.PurchaseRecord getPurchaseRecord(String receiptId, String userId) {
        // Matches both receipt and user, so a receipt recorded under another user gives null.
        Cursor cursor = mDatabase.query(TABLE, new String[]{"status"}, "receipt_id = ? AND user_id = ?",
                new String[]{receiptId, userId}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            AmazonIapManager.PurchaseRecord record = new AmazonIapManager.PurchaseRecord();
            record.setReceiptID(receiptId);
            record.setUserID(userId);
            // valueOf throws if the stored text is not a PurchaseStatus name, so statuses must
            // always be written with name().
            record.setStatus(PurchaseStatus.valueOf(cursor.getString(0)));
            return record;
        } finally {
            cursor.close();
        }
    }

    /** Changes the status only if it is currently `from`. */
    public boolean updatePurchaseStatus(String receiptId, PurchaseStatus from, PurchaseStatus to) {
        ContentValues values = new ContentValues();
        values.put("status", to.name());
        // Works as a compare-and-set: for example, PAID to FULFILLED returns false when the row is
        // already FULFILLED, so a second grant for the same receipt can be detected.
        return mDatabase.update(TABLE, values, "receipt_id = ? AND status = ?", new String[]{receiptId, from.name()}) > 0;
    }

    public void createPurchase(String receiptId, String userId, PurchaseStatus status) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        values.put("status", status.name());
        // CONFLICT_IGNORE keeps the first row for a receipt id; a repeat insert changes neither
        // its user nor its status.
        mDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
