/*
 * Keeps notice rows in a local SQLite table: insert adds an id as an unfilled, unread row, update
 * fills its text and marks it valid, and getPage reads rows newest-inserted first into Execution
 * objects. open must run before any other call, since every statement uses the db it sets; close
 * releases it.
 */
package com.hc.hctrader.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lk.model.Execution;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InformationStore {

	private DatabaseHelper helper;
	private SQLiteDatabase db;

	public InformationStore(Context context) {
		helper = new DatabaseHelper(context);
	}

	public synchronized  InformationStore open() {
		if(db == null || ! db.isOpen()){
			db = helper.getWritableDatabase();
		}
		return this;
	}

	public synchronized  InformationStore close() {
		if(db != null && db.isOpen()){
			db.close();
		}
		return this;
	}

	/**
	 * Inserts from the last id to the first, so ids[0] gets the highest sequence: for {5,7,9} the
	 * rows go in as 9, 7, 5, and getPage then lists 5, 7, 9.
	 */
	public InformationStore insertAll(int[] id){
		for(int i = id.length-1; i>= 0 ;i--){
			insert(id[i]);
		}
		return this;
	}

	/**
	 * Rows start with valid and read at 0; ids are not unique, so repeating an id adds another
	 * row.
	 */
	public InformationStore insert(int id){
		db.execSQL("insert into information (id,valid,read) values ("+id+",0,0)");
		return this;
	}
	
	public InformationStore deleteAll(int... ids){
		for ( int id : ids){
			delete(id);
		}
		return this;
	}
	
	/**
	 * Removes every row carrying this id.
	 */
	public InformationStore delete(int id){
		db.execSQL("delete from information where id = " + id);
		return this;
	}
	
	public InformationStore update(int id,String title, String creator, String content, long updateTime){
		// Parameters bind in the order title, content, creator, postedAt, id, which differs from
		// the method's argument order.
		db.execSQL("update information set valid =1,title= ?,content =?,creator = ? ,postedAt = ? where id = ?",new Object[]{title, content, creator, updateTime, id});
		return this;
	}

	public InformationStore updateRead(int id, boolean isRead){
		db.execSQL("update information set read =" +  (isRead ? 1 : 0) + " where id = " + id);
		return this;
	}
	
	/**
	 * pageNo is zero-based: pageNo 2 with pageCount 10 skips 20 rows and returns up to the next 10
	 * by descending sequence.
	 */
	public List<Execution> getPage(int pageNo,int pageCount){
			Cursor cursor = db.rawQuery("select id,valid,read, title,creator,content,postedAt from information order by sequence DESC limit "
					+ pageCount + " offset " + pageNo*pageCount,null);
		List<Execution> notices = new ArrayList<>();
		try {
		while (cursor.moveToNext()) {

			int id = cursor.getInt(cursor.getColumnIndex("id"));
			int valid = cursor.getInt(cursor.getColumnIndex("valid"));
			int read = cursor.getInt(cursor.getColumnIndex("read"));


			String title = cursor.getString(cursor.getColumnIndex("title"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String creator = cursor.getString(cursor.getColumnIndex("creator"));
			long postedAt = cursor.getLong(cursor.getColumnIndex("postedAt"));
			// The page number is stored in each item; stored values of 1 map to true for read and
			// valid.
			Execution notice = new Execution(id, title, creator, content, new Date(postedAt), pageNo, 1 == read, 1 == valid);
			notices.add(notice);
		}
		} finally {
			cursor.close();
		}
		return notices;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "information.db";
		private static final int VERSION = 1;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// sequence is the autoincrement key that gives the insertion order.
			db.execSQL("create table information(id integer ,valid Byte,read Byte,title VARCHAR(255),"
					+ "creator VARCHAR(255),content VARCHAR(255),postedAt Long," +
							"sequence integer primary key Autoincrement)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		}


	}

}
