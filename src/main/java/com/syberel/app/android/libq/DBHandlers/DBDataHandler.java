/*
 * Gives the app access to a local SQLite database file through one shared instance: each public
 * method opens the file, runs one statement, copies the rows into a Java value and closes the file
 * again. Reads return plain maps or strings keyed by column name, so callers never hold a cursor.
 * A reentrant lock taken in openDatabase and released in closeDatabase makes statements from
 * different threads run one after another against the shared db field. setContext must be called
 * before any query, because the file path comes from that context. createSearchTable builds a
 * full-text index over the product table, and searchText then queries it with accent-folded prefix
 * text.
 */
package com.syberel.app.android.libq.DBHandlers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.syberel.app.android.libq.TaskManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DBDataHandler {

	/**
	 * Created on the first getInstance call and kept for the life of the process; the constructor
	 * is protected, so callers go through getInstance.
	 */
	private static DBDataHandler m_instance = null;

    private final ReentrantReadWriteLock m_readWriteLock = new ReentrantReadWriteLock();
    private final Lock m_readLock = m_readWriteLock.readLock();
    private final Lock m_writeLock = m_readWriteLock.writeLock();
    /**
     * Serializes every open-run-close sequence; it is held from openDatabase until closeDatabase.
     */
    private final Lock m_lockDB = new ReentrantLock ();

	/**
	 * Set by openDatabase and closed by closeDatabase, so it points at an open database only while
	 * m_lockDB is held.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Used only to resolve the database file path; until setContext runs it is null and
	 * openDatabase cannot build the path.
	 */
	private Context m_context = null;

    protected DBDataHandler ()
    {
    }

    public static DBDataHandler getInstance ()
    {
        if (m_instance == null)
        {
        	m_instance = new DBDataHandler ();
        }

        return m_instance;
    }

    public void setContext (Context _context)
    {
        m_context = _context;
    }

    // Holds m_lockDB until closeDatabase() is called
    public void openDatabase ()
    {
        // Takes m_lockDB and keeps it until closeDatabase() runs. Every query method below calls
        // this before its statement and closeDatabase() in a finally, so the lock is released even
        // if the statement throws. If the open itself throws, the lock is released here.
        m_lockDB.lock();
        try
        {
            // getFileStreamPath resolves the name inside the app's private files directory.
            // OPEN_READWRITE without the create flag means the file must already exist there, or
            // SQLiteDatabase throws.
            db = SQLiteDatabase.openDatabase(m_context.getFileStreamPath("biblioteca.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (RuntimeException e)
        {
            m_lockDB.unlock();
            throw e;
        }
    }

    public void closeDatabase ()
    {
        // The unlock comes after the close, so another thread cannot open the file while this one
        // is still closing it.
        db.close();
        m_lockDB.unlock();
    }

    public void markImageDownloaded (String _id)
    {
        openDatabase();

        try
        {
            // rawQuery compiles the UPDATE lazily; the moveToFirst below makes the cursor step the
            // statement, so the row is actually changed.
            final Cursor cursorDB = db.rawQuery("UPDATE image SET downloaded = 1 WHERE id = ?", new String[] { String.valueOf(_id) } );
            cursorDB.moveToFirst();
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }
    }

    public int countTotalImage ()
    {
        int result = 0;
        openDatabase();

        try
        {
            // count(*) always returns exactly one row, so moveToFirst succeeds and getInt(0) gives
            // 0 for an empty table.
            final Cursor cursorDB = db.rawQuery("SELECT count(*) FROM image", null);
            cursorDB.moveToFirst();
            result = cursorDB.getInt(0);
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public int countImageDownloaded ()
    {
        int result = 0;
        openDatabase();

        try
        {
            // Counts only rows whose flag is 1; rows holding any other value, including NULL, are
            // left out.
            final Cursor cursorDB = db.rawQuery("SELECT count(*) FROM image WHERE downloaded = 1", null);
            cursorDB.moveToFirst();
            result = cursorDB.getInt(0);
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public Map<String, String> getPendingImage ()
    {
        Map<String, String> result = new HashMap<String, String>();
        openDatabase();

        try
        {
            // The loop runs only if moveToFirst finds a row, so no pending images leaves the map
            // empty.
            final Cursor cursorDB = db.rawQuery("SELECT id, url FROM image WHERE downloaded = 0", null);
            if (cursorDB.moveToFirst ())
            {
                do
                {
                    // The integer id becomes the map key, so id 42 gives key "42"; a repeated id
                    // would overwrite the earlier url.
                    result.put(String.valueOf(cursorDB.getInt(0)), cursorDB.getString(1));
                } while (cursorDB.moveToNext());
            }

            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public String getParamValueForKey (String _key)
    {
        // Returned unchanged when no param row has this key, so callers cannot tell a missing key
        // from an empty value.
        String result = "";
        openDatabase();

        try
        {
            final Cursor cursorDB = db.rawQuery("SELECT value FROM param WHERE key = ?", new String[] { _key } );
            if (cursorDB.moveToFirst ())
            {
                do
                {
                    // When several rows share the key, each overwrites the last, so the value of
                    // the final row read is returned.
                    result = cursorDB.getString(0);
                } while (cursorDB.moveToNext());
            }
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public Map<String, String> getProgramForKey (String _key)
    {
        Map<String, String> result = new HashMap<String, String>();
        openDatabase();

        try
        {
            final Cursor cursorDB = db.rawQuery("SELECT id, key, image, description FROM program WHERE key = ?", new String[]{_key});
            if (cursorDB.moveToFirst())
            {
                do
                {
                    // Every row writes the same four keys, so with several matches only the last
                    // row survives; an empty map means no program has this key. The id column is
                    // returned under program_id, not id.
                    result.put("program_id", cursorDB.getString(0));
                    result.put("key", cursorDB.getString(1));
                    result.put("image", cursorDB.getString(2));
                    result.put("description", cursorDB.getString(3));
                } while (cursorDB.moveToNext());
            }
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public Map<String, String> getCropForId (final String _id)
    {
        Map<String, String> result = new HashMap<String, String>();
        openDatabase();

        try
        {
            // The column order here must match the getString indexes 0 to 9 below.
            final Cursor cursorDB = db.rawQuery("SELECT id, name, image, description, program_option, stage_image, disorder_menu, disorder_image, program_array, file_array " +
                    "FROM crop WHERE id = ?", new String[]{String.valueOf(_id)});
            if (cursorDB.moveToFirst())
            {
                do
                {
                    // Values are copied as text; a NULL column gives a null map value, so the key
                    // is present but its value is null.
                    result.put("id", cursorDB.getString(0));
                    result.put("name", cursorDB.getString(1));
                    result.put("image", cursorDB.getString(2));
                    result.put("description", cursorDB.getString(3));
                    result.put("program_option", cursorDB.getString(4));
                    result.put("stage_image", cursorDB.getString(5));
                    result.put("disorder_menu", cursorDB.getString(6));
                    result.put("disorder_image", cursorDB.getString(7));
                    result.put("program_array", cursorDB.getString(8));
                    result.put("file_array", cursorDB.getString(9));
                } while (cursorDB.moveToNext());
            }
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public Map<String, String> getProductForId (final String _id)
    {
        Map<String, String> result = new HashMap<String, String>();
        openDatabase();

        try
        {
            // Indexes 0 to 10 in the loop map to these eleven columns in this order, so inserting
            // a column means shifting every later index.
            final Cursor cursorDB = db.rawQuery("SELECT id, name, market_name, image, background_image, description, technical_information, crop_relation, brand_image, search, file_array " +
                    "FROM product WHERE id = ?", new String[] { String.valueOf(_id) });
            if (cursorDB.moveToFirst())
            {
                do
                {
                    result.put("id", cursorDB.getString(0));
                    result.put("name", cursorDB.getString(1));
                    result.put("market_name", cursorDB.getString(2));
                    result.put("image", cursorDB.getString(3));
                    result.put("background_image", cursorDB.getString(4));
                    result.put("description", cursorDB.getString(5));
                    result.put("technical_information", cursorDB.getString(6));
                    result.put("crop_relation", cursorDB.getString(7));
                    result.put("brand_image", cursorDB.getString(8));
                    result.put("search", cursorDB.getString(9));
                    result.put("file_array", cursorDB.getString(10));
                } while (cursorDB.moveToNext());
            }
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }

        return result;
    }

    public void createSearchTable ()
    {
        openDatabase();

        try
        {
            // There is no IF NOT EXISTS clause, so this runs only once per database file; a second
            // call makes execSQL throw, the finally still releases the lock, and the exception
            // reaches the caller.
            final String createTable = "create virtual table productSearch USING fts4(id, name, description, technical_information, crop_relation, search, search2)";
            db.execSQL(createTable);
            // Each text column is lowercased, then stripped of accents. SQLite's built-in lower()
            // folds only ASCII letters, so accented capitals survive it and are replaced
            // separately, as are the HTML entity forms of the accented vowels; "Maíz" becomes
            // "maiz". The raw search column is copied unchanged into search so searchText can
            // return it as is, while search2 gets its folded text.
            final Cursor cursorDB = db.rawQuery("INSERT INTO productSearch SELECT id, " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(name), 'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'), " +
                    "'Á','A'),'É','e'),'Í','I'),'Ó','O'),'Ú','U'), '&aacute;','a'),'&eacute;','e'),'&iacute;','i'),'&oacute;','o'),'&uacute;','u'), " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(description), 'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'), " +
                    "'Á','A'),'É','e'),'Í','I'),'Ó','O'),'Ú','U'), '&aacute;','a'),'&eacute;','e'),'&iacute;','i'),'&oacute;','o'),'&uacute;','u'), " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(technical_information), 'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'), " +
                    "'Á','A'),'É','e'),'Í','I'),'Ó','O'),'Ú','U'), '&aacute;','a'),'&eacute;','e'),'&iacute;','i'),'&oacute;','o'),'&uacute;','u'), " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(crop_relation), 'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'), " +
                    "'Á','A'),'É','e'),'Í','I'),'Ó','O'),'Ú','U'), '&aacute;','a'),'&eacute;','e'),'&iacute;','i'),'&oacute;','o'),'&uacute;','u'), " +
                    "search, replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(search), 'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'), " +
                    "'Á','A'),'É','e'),'Í','I'),'Ó','O'),'Ú','U'), '&aacute;','a'),'&eacute;','e'),'&iacute;','i'),'&oacute;','o'),'&uacute;','u') FROM product;", null);
            // As with the UPDATE above, moving the cursor is what makes the INSERT run.
            cursorDB.moveToFirst();
            cursorDB.close();
        }
        finally
        {
            closeDatabase();
        }
    }

    public String searchText (final String _text)
    {
        // Folds the user text the way createSearchTable folded the indexed columns. Java's
        // toLowerCase also lowers accented capitals, so only lowercase accented vowels need
        // replacing here.
        final String searchText = _text
                .toLowerCase()
                .replace("á", "a")
                .replace("é", "e")
                .replace("í", "i")
                .replace("ó", "o")
                .replace("ú", "u");

        // Returned when no row matches or the query fails; the heading text goes through
        // TaskManager's translate before being wrapped in an h3 element.
        final String resultDefault = "<h3 class=\"pl2\">" + TaskManager.getInstance().translate("No se encontraron resultados") + "</h3>";
        String result = "";
        // Declared outside the try so the finally can close it; it stays null if rawQuery throws.
        Cursor cursorDB = null;
        openDatabase();

        try
        {
            // MATCH against the table name searches every column, including search2. The trailing
            // * makes the last term a prefix, so "mai" matches "maiz". The text is bound as a
            // parameter, so FTS parses it as query syntax but it is never spliced into the SQL.
            cursorDB = db.rawQuery("SELECT search FROM productSearch WHERE productSearch MATCH ?", new String[]{searchText + "*"});

            if (cursorDB.moveToFirst())
            {
                do
                {
                    // The search column of every match is appended in cursor order with no
                    // separator between rows.
                    result += cursorDB.getString(0);
                } while (cursorDB.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            // Text that FTS cannot parse as a query, such as an unbalanced quote, finds nothing.
        }
        finally
        {
            if (cursorDB != null)
                cursorDB.close();
            closeDatabase();
        }

        // An empty string covers both no match and a query FTS could not parse.
        if (result.isEmpty())
            result = resultDefault;

        return result;
    }
}
