/*
 * Keeps purchase state rows in an SQLite table. insertPurchase adds a row keyed by unique signed
 * data, and deletePurchase removes a row by its signed data. restorePurchases passes a stored row
 * to BillingService.handlePurchaseState and returns the row count. Every static method opens and
 * closes its own helper and database and swallows any Throwable.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnenia.ASPurchase.BillingService;

public class PurchaseStateDatabase extends SQLiteOpenHelper {
    private static String tableName = "purchasestatechanged_tbl";

    public PurchaseStateDatabase(Context context) {
        // Database file "ASPurchase" at schema version 1. SQLiteOpenHelper runs onCreate only when
        // the database does not yet exist.
        super(context, "ASPurchase", null, 1);
    }

    public static void deletePurchase(Context context, String columnValue) {
        try {
            PurchaseStateDatabase db = new PurchaseStateDatabase(context);
            SQLiteDatabase database = db.getWritableDatabase();
            String where = "signeddata = ?";
            // Removes rows whose signeddata equals the value; because the column is UNIQUE, that
            // is at most one row.
            database.delete(tableName, where, new String[]{columnValue});
            database.close();
        } catch (Throwable ignored) {
        }
    }

    public static void insertPurchase(Context context, int startId, String signedData, String signature) {
        try {
            PurchaseStateDatabase db1 = new PurchaseStateDatabase(context);
            SQLiteDatabase db = db1.getWritableDatabase();
            // Values are bound as arguments, not spliced into the SQL. A second insert of the same
            // signeddata breaks the UNIQUE constraint, and its SQLException is swallowed, so the
            // first row stays.
            db.execSQL("insert into " + tableName + "(startid,signeddata,signature)values (?,?,?);",
                    new Object[]{startId, signedData, signature});
            db.close();
        } catch (SQLException e) {
        } catch (Throwable e) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            // The UNIQUE constraint on signeddata is what turns a repeated insert into a no-op.
            database.execSQL("create table " + tableName + "(startid Integer,signeddata text UNIQUE,signature text);");
        } catch (SQLException e) {
        }
    }

    /**
     * Empty, so a version change would leave the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public static int restorePurchases(BillingService service, Context context) {
        int result = 0;
        try {
            PurchaseStateDatabase db = new PurchaseStateDatabase(context);
            SQLiteDatabase database = db.getWritableDatabase();
            Cursor cursor = database.rawQuery("select * from " + tableName, null);
            // Each call passes on only the first row, reading column positions 0 to 2 as startid,
            // signeddata and signature. The return value is the full count, so 3 rows give one
            // handler call and a return of 3. An empty table returns 0 and reads no columns.
            cursor.moveToFirst();
            result = cursor.getCount();
            if (result > 0) {
                service.handlePurchaseState(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            }
            cursor.close();
            database.close();
        } catch (Throwable ignored) {
            // Any failure reports 0, which makes BillingRetryTask stop its chain.
            result = 0;
        }
        return result;
    }
}
