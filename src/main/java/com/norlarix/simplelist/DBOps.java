/*
 * Keeps the app's SQLite store of lists and their entries, plus lookup tables of items, units and
 * stores. When constructed it copies a prebuilt database file from the assets into the app's
 * database folder if none is there and stamps it with DB_VERSION. If a file already exists, it
 * opens it once through SQLiteOpenHelper, so onUpgrade can replace it with the asset copy when the
 * version changes. Every data method opens its own connection on the static DB_PATH, runs its SQL
 * and closes it, so a DBOps must be constructed before any of them is called. Lists and entries
 * travel as HashMap rows with string keys; fetchListOfLists fills Main.shopList and
 * Main.checkList, fetchEntList sets Entries.listTotal, and upSertDel writes entries back according
 * to their action key.
 */
package com.norlarix.simplelist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DBOps extends SQLiteOpenHelper {

	/**
	 * Kept to reach the database folder, the bundled assets and deleteDatabase.
	 */
	private final Context myContext;
	/**
	 * Passed to SQLiteOpenHelper and written into every copied file, so raising it makes the next
	 * getWritableDatabase on an existing file call onUpgrade.
	 */
	private static int DB_VERSION = 1;
	/**
	 * Serves both as the database name and as the name of the asset file that copyDataBase reads.
	 */
	private static String DB_NAME ="lists";
	/**
	 * Static, so the path set by whichever instance was constructed last is shared by all, and
	 * every query method opens its connection here.
	 */
	private static String DB_PATH = "";
	/**
	 * Read by createEmptyDatabase to decide whether a placeholder file must be created before the
	 * byte copy.
	 */
	boolean dbFileExists;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DBOps(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		myContext = context;
		Log.i(this.getClass().getSimpleName(), "Inside constructor");
		// The full path must be resolved before checkDbFileExists, which reads DB_PATH.
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
		dbFileExists=checkDbFileExists();
		if (dbFileExists) {
			Log.i(this.getClass().getSimpleName(), "Constructor: DB Already exists");
			// Opening through the helper compares the file's stored version with DB_VERSION and
			// runs onUpgrade if they differ; it closes at once because the data methods open their
			// own connections.
			getWritableDatabase();
			close();
		}
		else {
			Log.i(this.getClass().getSimpleName(), "Constructor: DB Does not Exist, to be created");
			try {
				copyDataBase();
			} catch (IOException e) {
				// An unchecked Error ends construction, since nothing here can work without the
				// database file.
				throw new Error("Constructor: Error copying database");

			}
		}
	}      

	/**
	 * Called when the database is created for the first time. The tables come
	 * from the database file bundled in the assets, so nothing is created here.
	 * @param db The database.
	 */ 
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(this.getClass().getSimpleName(), "Inside OnCreate event");
	}

	/**
	 * Called when the database needs to be upgraded. The existing database is
	 * deleted and replaced with a fresh copy from the assets.
	 * @param db The database.
	 * @param oldVersion The old database version.
	 * @param newVersion The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		Log.i(this.getClass().getSimpleName(), "Inside OnUpgrade event");
		DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
		// Nothing is replaced unless a file is actually found at the path.
		dbFileExists=checkDbFileExists();
		if (dbFileExists) {
			Log.i(this.getClass().getSimpleName(), "OnUpgrade: DB Already exists");
			// dbFileExists stays true after this delete, so createEmptyDatabase skips its helper
			// call and FileOutputStream creates the new file itself.
			myContext.deleteDatabase(DB_NAME);
			Log.i(this.getClass().getSimpleName(), "OnUpgrade: Existing Database Deleted");
			try {
				Log.i(DBOps.class.getName(), "OnUpgrade: Upgrading database from version " + oldVersion + " to " + newVersion);
			Log.i(this.getClass().getSimpleName(), "OnUpgrade: Copy Database Method called");
				copyDataBase();
			} catch (IOException e) {
				throw new Error("OnUpgrade: Error copying database");

			}
		}
	}

	private boolean checkDbFileExists() {
		// DB_PATH already holds the full path, so the result is the existence of that file.
		File dbFile = myContext.getDatabasePath(DB_PATH);
		return dbFile.exists();
	}


	/**
	 * Copies the database from the local assets-folder to the just created empty
	 * database in the system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException {
		// Captured before the copy; the version stamp at the end opens this path.
		String oldPath =DB_PATH;
		createEmptyDatabase();
		try {
			/* Open your local db as the input stream */
			Log.i(this.getClass().getSimpleName(), "CopyDatabase: File copy start");
			// The asset file shares its name with the database.
			InputStream myInput = myContext.getAssets().open(DB_NAME);
			/* Open the empty db as the output stream */
			DB_PATH = myContext.getDatabasePath(DB_NAME).getPath();
			String outFileName = DB_PATH;
			OutputStream myOutput = new FileOutputStream(outFileName);
			/* Transferring bytes from inputfile to outputfile */
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream, which stops the loop, and each pass writes
			// only the bytes actually read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			/* Close the streams */
			myOutput.flush();
			myOutput.close();
			myInput.close();
			Log.i(this.getClass().getSimpleName(), "CopyDatabase: File copy completed");
			// A raw byte copy keeps whatever version the asset file carries, so writing DB_VERSION
			// makes SQLiteOpenHelper treat the file as current instead of calling onCreate or
			// onUpgrade on the next open.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(oldPath, null, SQLiteDatabase.OPEN_READWRITE);
			db.setVersion(DB_VERSION);
			db.close();
		} catch (IOException e) {
			throw new Error("CopyDatabase: Error copying file");
		}
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	private void createEmptyDatabase() {
		// Runs only when no file was found; getWritableDatabase then creates the file and calls
		// onCreate, which adds no tables, and the copy overwrites that empty database.
		if (!dbFileExists) {
			try {
				/* getWritableDatabase creates the database file if it is not found */
				this.getWritableDatabase();
				this.close();
				Log.i(this.getClass().getSimpleName(), "CopyDatabase: New empty DB created");
			} catch (SQLiteException e) {
				// The failure is only logged, and copyDataBase still tries to write the file.
				Log.i(this.getClass().getSimpleName(), "CopyDatabase: Empty DB not created");
			}
		}
	}
	/**
	 * Appends one row per list to Main.shopList or Main.checkList without clearing them, adding a
	 * derived listStatus from a count of that list's entries by status.
	 */
	public void fetchListOfLists() {

		HashMap<String, String> temp_hash_map;
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);

		// The casts sort numerically: for dates "20" and "100", text order descending puts "20"
		// first, while integer order puts "100" first.
		Cursor listCursor = rdb.rawQuery("SELECT * FROM lists  ORDER BY CAST(date AS INTEGER) DESC, CAST(listid AS INTEGER) DESC",null);
		if (listCursor != null) {
			while (listCursor.moveToNext()) {
				String listId = listCursor.getString(listCursor.getColumnIndex("listid"));
				String listType = listCursor.getString(listCursor.getColumnIndex("listtype"));
				String title = listCursor.getString(listCursor.getColumnIndex("title"));
				String date = listCursor.getString(listCursor.getColumnIndex("date"));
				int cCount = 0;
				int pCount = 0;
				int nCount = 0;
				String listStatus ="P";
				// One grouped query per list yields at most one count per status value, and
				// statuses other than C, P and N are ignored.
				final Cursor statCursor = rdb.rawQuery("SELECT status, COUNT (status) FROM entries WHERE listid = ? GROUP BY status", new String[] { listId });
				if (statCursor != null) {
					while(statCursor.moveToNext()) {
						final String status = statCursor.getString(0);
						final int count = statCursor.getInt(1);
						if("C".equals(status))cCount = count;
						if("P".equals(status))pCount = count;
						if("N".equals(status))nCount = count;

					}
					statCursor.close();
				}
				// Status is E when no C, P or N entries exist, C when only C entries exist, and P
				// otherwise; for example, 3 C and 1 P keep P, while 3 C alone give C.
				if(cCount==0 && pCount==0 && nCount==0) listStatus ="E";
				if(cCount>0 && pCount==0 && nCount==0) listStatus ="C";
				temp_hash_map = new HashMap<String, String>();
				temp_hash_map.put("listId", listId);
				temp_hash_map.put("listType", listType);
				temp_hash_map.put("title", title);
				temp_hash_map.put("date", date);
				temp_hash_map.put("checkBox", "OFF");
				temp_hash_map.put("listStatus", listStatus);
				// The type decides the target list, and rows of any other type are added to
				// neither.
				if(listType.equals("S"))Main.shopList.add(temp_hash_map);
				if(listType.equals("C"))Main.checkList.add(temp_hash_map);
			}
			listCursor.close();
		}
		rdb.close();
	}
	/**
	 * Returns one more than the numerically highest listid, so a top id of "41" gives "42"; an
	 * empty table leaves listInc at 0 and returns "0".
	 */
	public String getNewListId() {
		int listInc =0;
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		final Cursor listCursor = rdb.rawQuery("SELECT * FROM lists ORDER BY CAST(listid AS INTEGER) DESC LIMIT 1",null);
		if (listCursor != null) {
			while (listCursor.moveToNext()) {
				final String topListId = listCursor.getString(listCursor.getColumnIndex("listid"));
				try {
					listInc = Integer.parseInt(topListId);
				} catch (Throwable e) {
					listInc = 0;
				}
				listInc = listInc + 1;
			}
			listCursor.close();

		}
		String newListId = Integer.toString(listInc);
		rdb.close();
		return newListId;
	}
	/**
	 * Inserts a new lists row with origin 'user' and the list's own id repeated in the last
	 * column; every lists insert in this class uses the same six positional columns.
	 */
	public void addList(HashMap<String, String> listHash) {
		String listId = listHash.get("listId");
		String listType = listHash.get("listType");
		String title = listHash.get("title");
		String date = listHash.get("date");
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL("INSERT INTO lists VALUES (?,?,?,?,'user',?)", new Object[] { listId, listType, title, date, listId });
		wdb.close();
	}
	public void editList(HashMap<String, String> oldListHash, HashMap<String, String> newListHash) {
		String oldListId = oldListHash.get("listId");
		String oldListType = oldListHash.get("listType");
		String oldTitle = oldListHash.get("title");
		String oldDate = oldListHash.get("date");
		String newListId = newListHash.get("listId");
		String newListType = newListHash.get("listType");
		String newTitle = newListHash.get("title");
		String newDate = newListHash.get("date");
		final SQLiteDatabase wdb =  SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		// Only type and title change, and the row is matched by the old id, so the id and date
		// stay as they were.
		wdb.execSQL("UPDATE lists SET listtype = ?, title = ? WHERE listid = ?", new Object[] { newListType, newTitle, oldListId });
		wdb.close();
	}

	/**
	 * Creates a lists row with origin 'copy' that points back to oldListId, then duplicates that
	 * list's entries under the new id.
	 */
	public void copyList(String oldListId, String newListId, HashMap<String, String> newListHash) {
		String newListType = newListHash.get("listType");
		String newTitle = newListHash.get("title");
		String newDate = newListHash.get("date");
		final SQLiteDatabase wdb =  SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL("INSERT INTO lists VALUES (?,?,?,?,'copy',?)", new Object[] { newListId, newListType, newTitle, newDate, oldListId });
		//Copy items from old list to new list
		wdb.execSQL("INSERT INTO entries SELECT entryid, ?, item, quantity, unit, price, store, narration, \"P\", date, time FROM entries WHERE listid = ?", new Object[] { newListId, oldListId });
		
		wdb.close();
	}

	/**
	 * Removes the list row and all of its entries, each by listid.
	 */
	public void deleteList(String listId) {
		final SQLiteDatabase wdb =  SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL("DELETE FROM lists WHERE listid = ?", new Object[] { listId });
		wdb.execSQL("DELETE FROM entries WHERE listid = ?", new Object[] { listId });
		wdb.close();
	}

	/**
	 * Appends the list's entries to entList, returns that same list, and stores the formatted sum
	 * of quantity times price in Entries.listTotal.
	 */
	public ArrayList<HashMap<String, String>> fetchEntList(String listId, String orderBy, ArrayList<HashMap<String, String>> entList) {

		HashMap<String, String> temp_hash_map;
		float listTotal = 0;
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		// The column name is spliced into the SQL text because ORDER BY cannot take a bound
		// parameter, so orderBy must be a column of entries.
		final String sql1 ="SELECT * FROM entries WHERE listid = ? ORDER BY CAST(" + orderBy + " AS INTEGER) DESC";
		final String sql2 ="SELECT * FROM entries WHERE listid = ? ORDER BY " + orderBy;
		// entryid sorts numerically and newest first, so "10" comes before "9"; any other column
		// sorts as stored and ascending.
		final String mysql = "entryid".equals(orderBy)?sql1:sql2;
		final Cursor listCursor = rdb.rawQuery(mysql, new String[] { listId });
		if (listCursor != null) {
			while (listCursor.moveToNext()) {
				final String entryId = listCursor.getString(listCursor.getColumnIndex("entryid"));
				final String item = listCursor.getString(listCursor.getColumnIndex("item"));
				String quantity = listCursor.getString(listCursor.getColumnIndex("quantity"));
				String unit = listCursor.getString(listCursor.getColumnIndex("unit"));
				String price = listCursor.getString(listCursor.getColumnIndex("price"));
				String store = listCursor.getString(listCursor.getColumnIndex("store"));
				String narration = listCursor.getString(listCursor.getColumnIndex("narration"));
				String status = listCursor.getString(listCursor.getColumnIndex("status"));
				String date = listCursor.getString(listCursor.getColumnIndex("date"));
				String time = listCursor.getString(listCursor.getColumnIndex("time"));
				// Nulls become empty strings so the replace calls below and the screens never meet
				// null; status defaults to P, while item is left as read.
				if(store==null)store = "";
				if(narration==null)narration = "";
				if(quantity==null)quantity = "";
				if(unit==null)unit = "";
				if(price==null)price = "";
				if(status==null)status = "P";
				if(date==null)date = "";
				if(time==null)time = "";
				temp_hash_map = new HashMap<String, String>();
				temp_hash_map.put("listId", listId);
				temp_hash_map.put("entryId", entryId);
				temp_hash_map.put("item", item);
				temp_hash_map.put("quantity", quantity);
				temp_hash_map.put("unit", unit);
				temp_hash_map.put("price", price);
				temp_hash_map.put("store", store);
				temp_hash_map.put("narration", narration);
				temp_hash_map.put("status", status);
				temp_hash_map.put("date", date);
				temp_hash_map.put("time", time);
				// Every row starts unchecked and with no pending action; upSertDel and moveItems
				// later read the action key.
				temp_hash_map.put("checkBox", "OFF");
				temp_hash_map.put("action", "");
				entList.add(temp_hash_map);
				//Calculate total
				quantity = quantity.replace(",", ".");
				price = price.replace(",", ".");
				float quantityValue=0;
				float priceValue = 0;
				// Empty or unparsable text counts as 0, so that entry adds nothing to the total.
				try{quantityValue=Float.parseFloat(quantity);}catch(NumberFormatException nfe){quantityValue= 0;};
				try{priceValue=Float.parseFloat(price);}catch(NumberFormatException nfe){priceValue= 0;};
				// For a quantity of "2,5" and a price of "4", the total grows by 10.
				listTotal = listTotal + quantityValue*priceValue;
			}
			listCursor.close();
		}
		rdb.close();
		// Up to two decimals, with trailing zeros dropped: 12.5 gives "12.5" and 10.0 gives "10".
		DecimalFormat df = new DecimalFormat("0.##");
		Entries.listTotal=df.format(listTotal);
		return entList;
	}

	/**
	 * Appends every item name in alphabetical order to the given list, without clearing it first,
	 * and returns that list.
	 */
	public ArrayList<String> fetchItems(ArrayList<String> items) {
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		final Cursor mCursor = rdb.rawQuery("SELECT * FROM items ORDER BY item",null);
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				String item = mCursor.getString(mCursor.getColumnIndex("item"));
				items.add(item);
			}
			mCursor.close();
		}
		rdb.close();
		return items;
	}

	/**
	 * Works the same way as fetchItems, but for unit codes.
	 */
	public ArrayList<String> fetchUnitCodes(ArrayList<String> unitCodes) {
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		final Cursor mCursor = rdb.rawQuery("SELECT * FROM units ORDER BY unitcode",null);
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				String unitCode = mCursor.getString(mCursor.getColumnIndex("unitcode"));
				unitCodes.add(unitCode);
			}
			mCursor.close();
		}
		rdb.close();
		return unitCodes;
	}

	/**
	 * Works the same way as fetchItems, but for store names.
	 */
	public ArrayList<String> fetchStores(ArrayList<String> stores) {
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		final Cursor mCursor = rdb.rawQuery("SELECT * FROM stores ORDER BY store",null);
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				String store = mCursor.getString(mCursor.getColumnIndex("store"));
				stores.add(store);
			}
			mCursor.close();
		}
		rdb.close();
		return stores;
	}

	public void addItem(String newItem) {
		// Doubling each quote keeps the text a single SQL literal, so Kid's becomes 'Kid''s'.
		newItem = newItem.replace("'", "''");
		final String mysql1 = "INSERT INTO items VALUES ('"+newItem + "')";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}
	
	public void addUnitCode(String unitCode) {
		unitCode = unitCode.replace("'", "''");
		// Unit rows hold two values, and the first is always the fixed text 'custom'.
		final String mysql1 = "INSERT INTO units VALUES ('custom','"+unitCode + "')";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}
	
	public void addStore(String newStore) {
		newStore = newStore.replace("'", "''");
		final String mysql1 = "INSERT INTO stores VALUES ('"+newStore + "')";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}

	public void editItem(String oldItem, String newItem) {
		oldItem = oldItem.replace("'", "''");
		newItem = newItem.replace("'", "''");
		// Renames every row whose text matches, and entries that already hold the old item text
		// keep it.
		final String mysql1 = "UPDATE items SET item = '"+newItem + "' WHERE item = '"+oldItem + "'";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}
	
	public void editUnitCode(String oldUnitCode, String newUnitCode) {
		oldUnitCode = oldUnitCode.replace("'", "''");
		newUnitCode = newUnitCode.replace("'", "''");
		final String mysql1 = "UPDATE units SET unitcode = '"+newUnitCode + "' WHERE unitcode = '"+oldUnitCode + "'";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}

	public void editStore(String oldStore, String newStore) {
		oldStore = oldStore.replace("'", "''");
		newStore = newStore.replace("'", "''");
		final String mysql1 = "UPDATE stores SET store = '"+newStore + "' WHERE store = '"+oldStore + "'";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}

	public void deleteItem(String delItem) {
		delItem = delItem.replace("'", "''");
		// Deletes every row matching the quoted text.
		final String mysql1 = "DELETE FROM items WHERE item = '"+delItem + "'";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}
	
	public void deleteUnitCode(String delUnitCode) { 
		delUnitCode = delUnitCode.replace("'", "''")
		;
		final String mysql1 = "DELETE FROM units WHERE unitcode = '"+delUnitCode + "'";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}

	public void deleteStore(String delStore) {
		delStore = delStore.replace("'", "''");
		final String mysql1 = "DELETE FROM stores WHERE store = '"+delStore + "'";
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		wdb.execSQL(mysql1);
		wdb.close();
	}

	/**
	 * Saves the pending edits from the entry screen: it first deletes each row named in delEntList
	 * by entryid and listid, and then writes each entList row whose action is insert or update.
	 */
	public void upSertDel(ArrayList<HashMap<String, String>> entList,ArrayList<HashMap<String, String>> delEntList) {
		HashMap<String, String> temp_hash_map;
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		//Delete items marked for deletion
		if(delEntList!= null) {
			int delCount = delEntList.size();

			for( int i = 0; i < delCount; i++) {
				temp_hash_map = delEntList.get(i);
				String listId = temp_hash_map.get("listId");
				String entryId = temp_hash_map.get("entryId");
				wdb.execSQL("DELETE FROM entries WHERE entryid = ? AND listid = ?", new Object[] { entryId, listId });
			}
			// Emptying the caller's list stops the same deletions from running again on the next
			// save.
			delEntList.clear();
		}
		int listCount = 0;

		if(entList!= null) {
			listCount = entList.size();
			for( int i = 0; i < listCount; i++) {
				temp_hash_map = entList.get(i);
				String listId = temp_hash_map.get("listId");
				String entryId = temp_hash_map.get("entryId");
				String item = temp_hash_map.get("item");
				String quantity = temp_hash_map.get("quantity");
				String unit = temp_hash_map.get("unit");
				String price = temp_hash_map.get("price");
				String store = temp_hash_map.get("store");
				String narration = temp_hash_map.get("narration");
				String status = temp_hash_map.get("status");
				String dateStr = temp_hash_map.get("date");
				String time = temp_hash_map.get("time");
				String action = temp_hash_map.get("action");
				quantity = quantity.replace(",", ".");
				price = price.replace(",", ".");
				// Insert replaces any conflicting row rather than failing, and update changes only
				// an existing row; rows with any other action are skipped. Deletions run first, so
				// an entry named in both lists ends up stored.
				if(action.equals("insert"))wdb.execSQL("INSERT  OR REPLACE INTO entries VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[] { entryId, listId, item, quantity, unit, price, store, narration, status, dateStr, time });
				if(action.equals("update"))wdb.execSQL("UPDATE entries SET item = ? , quantity = ?, unit = ?, price = ?, store = ?, narration = ?, status = ?, date = ?, time = ? WHERE entryid = ? AND listid = ?", new Object[] { item, quantity, unit, price, store, narration, status, dateStr, time, entryId, listId });
				// Clearing the action marks the row as saved, so a later call does not write it
				// again.
				temp_hash_map.put("action","");
				entList.set(i,temp_hash_map);
			}
		}
		wdb.close();  
	}
	
	/**
	 * Writes each given entry into listId with its entryid and status kept, then creates the lists
	 * row with origin 'moveItems'.
	 */
	public void moveItems(String listId, String listType, String title, String date, ArrayList<HashMap<String, String>> entList) {
		HashMap<String, String> temp_hash_map;
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		//Move the given items into the new list
		int listCount = 0;
		String oldListId = "";

		if(entList!= null) {
			listCount = entList.size();
			for( int i = 0; i < listCount; i++) {
				temp_hash_map = entList.get(i);
				// Ends up holding the last entry's list, which becomes the new row's origin id;
				// with no entries it keeps its initial value.
				oldListId = temp_hash_map.get("listId");
				String entryId = temp_hash_map.get("entryId");
				String item = temp_hash_map.get("item");
				String quantity = temp_hash_map.get("quantity");
				String unit = temp_hash_map.get("unit");
				String price = temp_hash_map.get("price");
				String store = temp_hash_map.get("store");
				String narration = temp_hash_map.get("narration");
				String status = temp_hash_map.get("status");
				String dateStr = temp_hash_map.get("date");
				String time = temp_hash_map.get("time");
				String action = temp_hash_map.get("action");
				quantity = quantity.replace(",", ".");
				price = price.replace(",", ".");
				wdb.execSQL("INSERT  OR REPLACE INTO entries VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[] { entryId, listId, item, quantity, unit, price, store, narration, status, dateStr, time });
				// The source row is removed only when the entry's action is not insert.
				if(!action.equals("insert")) wdb.execSQL("DELETE FROM entries WHERE entryid = ? AND listid = ?", new Object[] { entryId, oldListId });
			}
			// The caller's list is emptied once all rows are written.
			entList.clear();
		}
		
		wdb.execSQL("INSERT INTO lists VALUES (?,?,?,?,'moveItems',?)", new Object[] { listId, listType, title, date, oldListId });
		wdb.close();  
	}	
	
	/**
	 * Works like moveItems, but leaves the source entries in place, resets every copy's status to
	 * P, and records origin 'copyItems'.
	 */
	public void copyItems(String listId, String listType, String title, String date, ArrayList<HashMap<String, String>> entList) {
		HashMap<String, String> temp_hash_map;
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		int listCount = 0;
		String oldListId = "";

		if(entList!= null) {
			listCount = entList.size();
			for( int i = 0; i < listCount; i++) {
				temp_hash_map = entList.get(i);
				oldListId = temp_hash_map.get("listId");
				String entryId = temp_hash_map.get("entryId");
				String item = temp_hash_map.get("item");
				String quantity = temp_hash_map.get("quantity");
				String unit = temp_hash_map.get("unit");
				String price = temp_hash_map.get("price");
				String store = temp_hash_map.get("store");
				String narration = temp_hash_map.get("narration");
				String status = temp_hash_map.get("status");
				String dateStr = temp_hash_map.get("date");
				String time = temp_hash_map.get("time");
				String action = temp_hash_map.get("action");
				quantity = quantity.replace(",", ".");
				price = price.replace(",", ".");
				wdb.execSQL("INSERT  OR REPLACE INTO entries VALUES (?,?,?,?,?,?,?,?,'P',?,?)", new Object[] { entryId, listId, item, quantity, unit, price, store, narration, dateStr, time });
			}
			entList.clear();
		}
		
		wdb.execSQL("INSERT INTO lists VALUES (?,?,?,?,'copyItems',?)", new Object[] { listId, listType, title, date, oldListId });
		wdb.close();  
	}	
	/**
	 * Looks up a list already imported with the same origin, origin id and date; it returns its
	 * listid, or the initial empty value when none matches, and the last matching row wins if
	 * several do.
	 */
	public String checkImportListId(String title, String dateStr, String origin, String oriListId) {
		final SQLiteDatabase rdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		final String mysql1 ="SELECT * FROM lists WHERE origin = ? AND originid = ? AND date = ?";
		final Cursor listCursor = rdb.rawQuery(mysql1, new String[] { origin, oriListId, dateStr });
		String foundListId = "";
		if (listCursor != null) {
			while (listCursor.moveToNext()) {
				foundListId = listCursor.getString(listCursor.getColumnIndex("listid"));
			}
			listCursor.close();
		}
		rdb.close();
		return foundListId;
	}
	/**
	 * Stores the imported entries and the list row under listId, with the given origin and
	 * importListId.
	 */
	public void importListFromXML(String listId, String listType, String title, String date, String origin, String importListId, ArrayList<HashMap<String, String>> entList) {
		HashMap<String, String> temp_hash_map;
		final SQLiteDatabase wdb = SQLiteDatabase.openDatabase(DB_PATH,null, SQLiteDatabase.OPEN_READWRITE);
		int listCount = 0;

		if(entList!= null) {
			listCount = entList.size();
			for( int i = 0; i < listCount; i++) {
				temp_hash_map = entList.get(i);
				String entryId = temp_hash_map.get("entryId");
				String item = temp_hash_map.get("item");
				String quantity = temp_hash_map.get("quantity");
				String unit = temp_hash_map.get("unit");
				String price = temp_hash_map.get("price");
				String store = temp_hash_map.get("store");
				String narration = temp_hash_map.get("narration");
				String status = temp_hash_map.get("status");
				String dateStr = temp_hash_map.get("date");
				String time = temp_hash_map.get("time");
				String action = temp_hash_map.get("action");
				quantity = quantity.replace(",", ".");
				price = price.replace(",", ".");
				// The entry's own listId key is not read; every row goes under listId with status
				// P.
				wdb.execSQL("INSERT  OR REPLACE INTO entries VALUES (?,?,?,?,?,?,?,?,'P',?,?)", new Object[] { entryId, listId, item, quantity, unit, price, store, narration, dateStr, time });
			}
			entList.clear();
		}
		
		// Insert or replace means that writing a listId that already exists replaces its row
		// rather than failing.
		wdb.execSQL("INSERT OR REPLACE INTO lists VALUES (?,?,?,?,?,?)", new Object[] { listId, listType, title, date, origin, importListId });
		wdb.close();  
	}	
}
