/*
 * Stores one SQLite row per outgoing SMS, looked up by the server message id, and maps rows to and
 * from Sms objects. Lookups return an Sms with message id 0 instead of null when nothing matches,
 * and addSms, getSmsCounterByMessageId and counterIncrement build on that marker. counterIncrement
 * reads the current count, then either inserts a fresh row with that counter at 1 or writes the
 * count plus one back. Column positions in the read methods follow the order of the CREATE TABLE
 * statement.
 */
package com.calvatro.smsgatewayapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SmsHelper extends SQLiteOpenHelper {

    /**
     * Any change of this number, up or down, drops the sms table and recreates it empty, through
     * onUpgrade or onDowngrade.
     */
    public static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "SmsGateway.db";
    private static final String TABLE_SMS = "sms";

    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_PH_NO = "phone_number";
    private static final String KEY_TOTAL_CHUNK = "total_chunk";
    private static final String KEY_SENT_COUNTER = "sent_counter";
    private static final String KEY_DELIVERED_COUNTER = "delivered_counter";
    private static final String KEY_STATUS = "status";

    public SmsHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the indexes 0 to 6 that getSms, getSmsByMessageId and getAllSms
        // read by position, so adding or reordering columns must be matched there.
        String CREATE_SMS_TABLE = "CREATE TABLE " + TABLE_SMS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_MESSAGE_ID + " INTEGER,"
                + KEY_PH_NO + " TEXT," + KEY_TOTAL_CHUNK + " INTEGER,"+ KEY_SENT_COUNTER + " INTEGER,"+ KEY_DELIVERED_COUNTER + " INTEGER,"+ KEY_STATUS + " INTEGER" + ")";
        db.execSQL(CREATE_SMS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SMS);

        // Create tables again
        onCreate(db);
    }

    // Downgrading database
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades reuse the upgrade path, so they also discard all stored rows instead of
        // throwing as SQLiteOpenHelper does by default.
        onUpgrade(db, oldVersion, newVersion);
    }


    // Adding new Record, only if no record with this message id exists yet
    void addSms(Sms sms) {
        // The lookup returns message id 0 when no row matches, so a second add with the same
        // nonzero message id is skipped without error; an Sms whose own message id is 0 passes the
        // check every time.
        Sms existing = getSmsByMessageId(sms.getMessageId());
        if(existing.getMessageId() == 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The row id is not put, so SQLite's autoincrement assigns it and the Sms's own id is
            // ignored.
            values.put(KEY_MESSAGE_ID, sms.getMessageId());
            values.put(KEY_PH_NO, sms.getPhoneNumber());
            values.put(KEY_TOTAL_CHUNK, sms.getTotalChunk());
            values.put(KEY_SENT_COUNTER, sms.getSentCounter());
            values.put(KEY_DELIVERED_COUNTER, sms.getDeliveredCounter());
            values.put(KEY_STATUS, sms.getStatus());
            // Inserting Row
            db.insert(TABLE_SMS, null, values);
            db.close(); // Closing database connection
        }
    }

    // Getting single sms
    public Sms getSms(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SMS,new String[] { KEY_ID, KEY_MESSAGE_ID,KEY_PH_NO, KEY_TOTAL_CHUNK,KEY_SENT_COUNTER,KEY_DELIVERED_COUNTER,KEY_STATUS }, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
        // With no row for this id, an empty Sms (message id 0) is returned, as getSmsByMessageId does.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return new Sms( 0,null,0, 0, 0,0);
        }

        // Every column except the phone number goes through Integer.parseInt on its string form;
        // rows with a null phone number, as counterIncrement creates, still read because that
        // column is not parsed.
        Sms sms = new Sms(Integer.parseInt(cursor.getString(0)),Integer.parseInt(cursor.getString(1)),
                cursor.getString(2), Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)),
                Integer.parseInt(cursor.getString(6)));
        cursor.close();
        return sms;
    }

    // Getting single sms by message id; an empty Sms (message id 0) if none is found
    public Sms getSmsByMessageId(int message_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SMS,new String[] { KEY_ID, KEY_MESSAGE_ID,KEY_PH_NO, KEY_TOTAL_CHUNK,KEY_SENT_COUNTER,KEY_DELIVERED_COUNTER,KEY_STATUS }, KEY_MESSAGE_ID + "=?", new String[] { String.valueOf(message_id) }, null, null, null, null);
        if(cursor.moveToFirst()) {
            Sms sms = new Sms(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                    cursor.getString(2), Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)),
                    Integer.parseInt(cursor.getString(6)));
            cursor.close();
            return sms;
        }else{
            cursor.close();
            return new Sms( 0,null,0, 0, 0,0);
        }
    }

    public List<Sms> getAllSms() {
        List<Sms> smsList = new ArrayList<Sms>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SMS;

        // SELECT * returns the columns in table order, so the positional reads below match the
        // CREATE statement.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Sms sms = new Sms();
                sms.setID(Integer.parseInt(cursor.getString(0)));
                sms.setMessageId(Integer.parseInt(cursor.getString(1)));
                sms.setPhoneNumber(cursor.getString(2));
                sms.setTotalChunk(Integer.parseInt(cursor.getString(3)));
                sms.setSentCounter(Integer.parseInt(cursor.getString(4)));
                sms.setDeliveredCounter(Integer.parseInt(cursor.getString(5)));
                sms.setStatus(Integer.parseInt(cursor.getString(6)));
                smsList.add(sms);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return sms list
        return smsList;
    }

    // Updating record
    public int updateSms(int message_id, Sms sms) {
        // Writes every field except the message id, which only selects the row; returns the number
        // of rows changed, which is 0 when the message id is unknown.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PH_NO, sms.getPhoneNumber());
        values.put(KEY_TOTAL_CHUNK, sms.getTotalChunk());
        values.put(KEY_SENT_COUNTER, sms.getSentCounter());
        values.put(KEY_DELIVERED_COUNTER, sms.getDeliveredCounter());
        values.put(KEY_STATUS, sms.getStatus());
        // updating row
        return db.update(TABLE_SMS, values, KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(message_id) });
    }


    // Incrementing the sent or delivered counter, creating the record if it is missing
    public void counterIncrement(String counterType, int message_id) {
        // The counter is read first: -1 means no row, so a new one is added with this counter at 1
        // and everything else 0; otherwise the stored value plus one is written back, so a sent
        // counter of 2 becomes 3.
        if(counterType == "Sent") {
            int counter = getSmsCounterByMessageId("Sent", message_id);
            if (counter < 0) {
                // Arguments are message id, no phone number, 0 parts, sent 1, delivered 0, status
                // 0.
                Sms newSms = new Sms(message_id, null, 0, 1, 0, 0);
                addSms(newSms);
            } else {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_SENT_COUNTER, counter + 1);
                db.update(TABLE_SMS, values, KEY_MESSAGE_ID + " = ?",
                        new String[]{String.valueOf(message_id)});
            }
        }

        // Same steps for delivery reports, with the delivered counter starting at 1 on a new row;
        // any other counterType changes nothing.
        if(counterType == "Delivered") {
            int counter = getSmsCounterByMessageId("Delivered", message_id);
            if (counter < 0) {
                Sms newSms = new Sms(message_id, null, 0, 0, 1, 0);
                addSms(newSms);
            } else {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_DELIVERED_COUNTER, counter + 1);
                db.update(TABLE_SMS, values, KEY_MESSAGE_ID + " = ?",
                        new String[]{String.valueOf(message_id)});
            }
        }
    }


    // Deleting record
    public void deleteSms(int message_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SMS, KEY_MESSAGE_ID + " = ?",new String[] { String.valueOf(message_id) });
        db.close(); // Closing database connection
    }

    /**
     * Returns -1 when no row has this message id, the part count for "Chunk", the sent or
     * delivered counter for "Sent" or "Delivered", and 0 for any other type.
     */
    public int getSmsCounterByMessageId(String counter_type, int message_id)
    {
        Sms sms = getSmsByMessageId(message_id);
        if(sms.getMessageId() == 0){
            return -1;
        }else{
            if(counter_type == "Chunk"){
                return sms.getTotalChunk();
            }
            if(counter_type == "Sent"){
                return sms.getSentCounter();
            }
            else if(counter_type == "Delivered"){
                return sms.getDeliveredCounter();
            }
            return 0;
        }
    }

    public boolean doesTableExist(String table_name) {
        // sqlite_master lists every table, index, view and trigger by the table it belongs to, and
        // DISTINCT folds a table and its indexes into one row.
        String selectQuery = "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(table_name) });
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    // Getting sms Count
    public int getSmsCount() {
        // Counts by fetching every row and reading the cursor size, so the cost grows with the
        // table.
        String countQuery = "SELECT  * FROM " + TABLE_SMS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // return count
        return count;
    }

}
