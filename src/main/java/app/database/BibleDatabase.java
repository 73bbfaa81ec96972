/*
 * Serves the app's bundled scripture database. On the first run it copies a prebuilt SQLite file
 * from the assets to a fixed path. If the file is already there, it runs the statements of a
 * bless.sql asset once to add a bless table, and then flags readiness in preferences and AppState.
 * Callers bracket work with openDatabase and releaseDatabase, which share one SQLiteDatabase
 * handle counted by openCount; most query methods use that handle directly and expect it to be
 * open. Book lookups are cached in SharedPreferences after their first query, stored texts pass
 * through AppUtils.decode with AppState.textKey, and notes, marks and the bis flag are written
 * back in short transactions.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import elberfelder.studienbibel.AppState;
import elberfelder.studienbibel.R;
import elberfelder.studienbibel.util.AppUtils;
import elberfelder.studienbibel.util.ErrorLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper with version 1 but opens the file itself with
 * SQLiteDatabase.openDatabase on ORG_PATH, so onCreate and onUpgrade have empty bodies and the
 * helper's own handle is only touched in close.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    private static final String FILENAME = "bible.db";
    /**
     * Absolute path used by every open, copy and existence check; it must match the file
     * copyDatabaseFromAssets writes, because queries never go through the helper's FILENAME-based
     * handle.
     */
    private static final String ORG_PATH = "data/data/elberfelder.studienbibel/databases/bible.db";

    /**
     * These names are concatenated into the SQL strings below, so changing one changes every query
     * against that table.
     */
    private static final String TABLE_VERSES = "versiculos";
    private static final String TABLE_NOTES = "notas";
    private static final String TABLE_BOOKS = "libros";
    private static final String TABLE_HEADLINES = "cabezales";
    private static final String TABLE_COMMENTS = "comentarios";

    /**
     * Shared handle set by the first openDatabase and closed when the count returns to zero; the
     * reference stays non-null after closing, which is why several methods check isOpen as well as
     * null.
     */
    private SQLiteDatabase db;

    /**
     * Set by getInstance; the constructor is public too, so other instances with their own handle
     * and count can exist.
     */
    private static BibleDatabase instance = null;

    /**
     * Decoder and logger are shared singletons; every text read from the verse, book, comment and
     * headline tables goes through codec.decode with AppState.textKey.
     */
    private final AppUtils codec = AppUtils.INSTANCE;
    private final ErrorLog logger = ErrorLog.INSTANCE;

    // Number of callers currently holding the database open
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Kept for asset access, preferences, colour resources and error logging.
     */
    private Context context;

    /**
     * Mirrors the isUpgraded preference, which is true once the file was copied fresh from assets
     * or bless.sql has run; it is reread from preferences in loadBlessSql and getRandomBlessing
     * because the background task writes only the preference.
     */
    private boolean upgraded;
    /**
     * Holds both the loading flags and the per-book lookup caches used by the getters below.
     */
    private SharedPreferences prefs;

    /**
     * Synchronized so concurrent first calls build only one instance; later calls ignore the
     * Context they pass and get the first instance back.
     */
    public static synchronized BibleDatabase getInstance(Context c) {
        if(instance == null)
            instance = new BibleDatabase(c);

        return instance;
    }

    /**
     * Reads the upgrade flag and the text key once; AppState.textKey falls back to "DEFAULT" when
     * the preference is absent, and every decode call below uses whatever key was set here.
     */
    public BibleDatabase(Context c) {
        super(c, FILENAME, null, 1);

        this.context = c;
        this.prefs = codec.getPreferences(c);

        upgraded = prefs.getBoolean("isUpgraded", false);
        AppState.textKey = prefs.getString("ygesichtBrunn", "DEFAULT");
    }

    /**
     * Empty because the schema comes with the copied asset file and is not built here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Load Bless Sql from Assets

    private class DbInitTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the main thread. A missing or unopenable file is replaced by the asset copy and
         * the flag is set at once, so bless.sql is not run for a fresh copy. An existing file goes
         * through loadBlessSql instead, which does nothing when the flag is already true.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // databaseExists returns false both when the file is absent and when opening it
            // throws, so an unreadable file is overwritten here as well.
            if(!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                loadBlessSql();
            }

            return null;
        }

        /**
         * Runs on the main thread after the copy or bless step, so AppState.databaseReady only
         * becomes true once the file is in place.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            prefs.edit().putBoolean("dbuntwirLeidend", true).apply();
            AppState.databaseReady = true;

            // The book total is computed once: while the stored value is 0, the count is queried
            // inside its own open and release pair and saved. A books table with zero rows would
            // keep 0 and repeat this on every load.
            if(prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }

    /**
     * Skips the background task only when the file opens and upgraded is already true. For
     * example, an installed file whose flag is still false goes through the task, which then runs
     * loadBlessSql.
     */
    public void startLoading() {
        // databaseExists opens and closes the file on the calling thread, so this check does disk
        // work before any task starts.
        if(!databaseExists() || !upgraded) {
            new DbInitTask().execute();
        } else {
            prefs.edit().putBoolean("dbuntwirLeidend", true).apply();
            AppState.databaseReady = true;
        }
    }

    /**
     * Called from the init task and from getRandomBlessing when the bless table is missing; it
     * rereads the flag so a run already finished is not repeated.
     */
    private void loadBlessSql() {
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (!upgraded) {
            try {
                final AssetManager assets = context.getResources().getAssets();

                // Opens through the counted handle; the matching releaseDatabase sits in the
                // finally block, so the count stays balanced when reading the asset throws.
                openDatabase();

                // One transaction wraps the table creation and every insert, so the rows are
                // committed together. It starts in immediate rather than exclusive mode, so with
                // WAL other connections can still read meanwhile.
                db.beginTransactionNonExclusive();
                // IF NOT EXISTS lets this run against a file that already has the table. The
                // column order id, book, chapter, verse, sent is what getRandomBlessing reads by
                // positions 0 to 4.
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (" +
                        "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        "book int(11) NOT NULL, " +
                        "chapter int(11) NOT NULL, " +
                        "verse TEXT NOT NULL, " +
                        "sent int(4) NOT NULL" +
                        ");");

                // The whole asset is read into memory and then executed one line per execSQL call,
                // so every statement in bless.sql must sit on a single line; a statement spread
                // over lines would be run in pieces.
                String sql = readStream(assets.open("bless.sql"));
                Scanner s = new Scanner(sql);
                while (s.hasNextLine()) {
                    sql = s.nextLine();
                    db.execSQL(sql);
                }

                s.close();
            } catch (IOException ex) {
                logger.logError(context, "DB Helper", "Add update", "Error: " + ex);
                ex.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                releaseDatabase();

                // Set in finally, so after one attempt this step is not repeated on later loads,
                // whether or not the asset was read.
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 into a String in 2048-char chunks; the stream is closed in
     * finally, and any IOException still reaches the caller.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];

        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Empty; with the version fixed at 1 the helper never calls it, and the bless table is added
     * by loadBlessSql instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    ///////////////////////////////////////////////////////////////////////////
    // DB Open/Close and copy

    public void openDatabase() {
        // Only the call that raises the count from 0 to 1 opens the file; later callers share the
        // handle. If the open throws, the count has still been raised and db keeps its earlier
        // value, which may be null or a closed handle.
        if (openCount.incrementAndGet() == 1) {
            try {
                db = SQLiteDatabase.openDatabase(ORG_PATH, null, SQLiteDatabase.OPEN_READWRITE);
                // Puts the file in write-ahead logging mode on each fresh open; SQLite stores this
                // mode in the file itself.
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch(SQLiteException ex) {
                logger.logError(context, "DB Helper", "Open db", "Error: " + ex);
            }
        }
    }

    /**
     * Closes the handle only when the count falls back to 0. Calls must pair with openDatabase: an
     * extra release drives the count below zero, and the next open then no longer reaches 1.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if(db != null)
                db.close();
        }
    }

    /**
     * Closes the shared handle directly, whatever openCount says, and then the helper's own
     * database; the count is left unchanged.
     */
    @Override
    public synchronized void close() {
        if (db != null)
            db.close();

        super.close();
    }

    /**
     * Streams the bundled file to ORG_PATH in 1 KB chunks after creating the parent directories.
     * An IOException is logged and rethrown as an Error, which ends the background task before the
     * isUpgraded flag is written.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream myInput = context.getAssets().open(FILENAME);
            new File(ORG_PATH).getParentFile().mkdirs();
            OutputStream myOutput = new FileOutputStream(ORG_PATH);

            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch(IOException ex) {
            logger.logError(context, "DB Helper", "Copy db file", "Error: " + ex);
            throw new Error("Problem copying database from resource file: " + ex.getMessage());
        }
    }

    /**
     * Counts the file as existing only if it opens read-write. Opening it also sets the default
     * locale, locking and version 1 on the file before it is closed again.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;

        try {
            File f = new File(ORG_PATH);

            if (f.exists() && !f.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase(ORG_PATH, null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                checkDB.setVersion(1);
            } else {
                return false;
            }
        } catch(SQLiteException ex) {
            // When the open itself throws, checkDB stays null, so the method returns false and
            // startLoading treats the file as missing.
            logger.logError(context, "DB Helper", "Db exists?", "Error: " + ex);
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Get something

    public int getBookCount() {
        // Counts distinct _id values in the books table on the current handle; returns 0 when db
        // is null, but does not open it, so callers open first as onPostExecute does.
        int table_size = 0;

        if(this.db != null) {
            Cursor c = this.db.rawQuery("SELECT count(DISTINCT _id) FROM " + TABLE_BOOKS, null);
            if (c != null && c.moveToFirst()) {
                table_size = c.getInt(0);
            }

            if (c != null) {
                c.close();
            }
        }

        return table_size;
    }

    /**
     * Maps a book number to the row _id in the books table and caches the result under the prefix
     * plus the number. A cached 0 means not cached, so a number with no row is queried again on
     * every call. Opens the shared handle itself when needed and leaves it open.
     */
    public int getBookId(int bn) {
        int book_id = prefs.getInt("dkleideSchulte_" + bn, 0);

        if(book_id == 0) {
            if (this.db == null || !this.db.isOpen()) {
                openDatabase();
            }

            if (this.db != null && this.db.isOpen()) {
                // The number is an int concatenated into the SQL, so no quoting is needed.
                Cursor c = this.db.rawQuery("SELECT _id FROM " + TABLE_BOOKS + " WHERE book_number = " + bn, null);
                if (c != null && c.moveToFirst()) {
                    book_id = c.getInt(0);
                    prefs.edit().putInt("dkleideSchulte_" + bn, book_id).apply();
                }

                if (c != null) {
                    c.close();
                }
            }
        }

        return book_id;
    }

    /**
     * Inverse of getBookId with the same cache pattern under its own prefix; a row whose
     * book_number is 0 is queried again on every call.
     */
    public int getBookNumber(int id) {
        int book_number = prefs.getInt("fabendoErlaub_" + id, 0);
        
        if(book_number == 0) {
            if (this.db == null || !this.db.isOpen()) {
                openDatabase();
            }

            if (this.db != null && this.db.isOpen()) {
                Cursor c = this.db.rawQuery("SELECT book_number FROM " + TABLE_BOOKS + " WHERE _id = " + id, null);
                if (c != null && c.moveToFirst()) {
                    book_number = c.getInt(0);
                    prefs.edit().putInt("fabendoErlaub_" + id, book_number).apply();
                }

                if (c != null) {
                    c.close();
                }
            }
        }

        return book_number;
    }

    /**
     * Counts distinct capitulo values among verses whose libro equals id, so id is the books _id
     * as returned by getBookId, not the book number. A count of 0 is not treated as cached and is
     * queried again.
     */
    public int getChapterCount(int id) {
        int chapter_count = prefs.getInt("rdiotreZurnt_" + id, 0);

        if(chapter_count == 0) {
            if (this.db == null || !this.db.isOpen()) {
                openDatabase();
            }

            if (this.db != null && this.db.isOpen()) {
                Cursor c = this.db.rawQuery("SELECT count(DISTINCT capitulo) FROM " + TABLE_VERSES + " WHERE libro = " + id, null);
                if (c != null && c.moveToFirst()) {
                    chapter_count = c.getInt(0);
                    prefs.edit().putInt("rdiotreZurnt_" + id, chapter_count).apply();
                }

                if (c != null) {
                    c.close();
                }
            }
        }

        return chapter_count;
    }

    /**
     * Reads nombre by _id and caches the decoded string; names already cached are returned as
     * stored, so a later change of AppState.textKey does not affect them.
     */
    public String getBookNameById(int book_id) {
        String book_name  = prefs.getString("apaulusHaupte_" + book_id, null);

        if(book_name == null) {
            if (this.db == null || !this.db.isOpen()) {
                openDatabase();
            }

            if (this.db != null && this.db.isOpen()) {

                Cursor c = this.db.rawQuery("SELECT nombre FROM " + TABLE_BOOKS + " WHERE _id = " + book_id, null);
                if (c != null && c.moveToFirst()) {
                    book_name = c.getString(0);

                    book_name = codec.decode(book_name, AppState.textKey);
                    prefs.edit().putString("apaulusHaupte_" + book_id, book_name).apply();
                }

                if (c != null) {
                    c.close();
                }
            }
        }

        return book_name;
    }

    /**
     * Same as getBookNameById but keyed by book_number under a separate prefix, so one book's name
     * can be cached twice, once per key kind.
     */
    public String getBookName(int book_number) {
        String book_name = prefs.getString("pnachsteIsboset_" + book_number, null);

        if(book_name == null) {
            if (this.db == null || !this.db.isOpen()) {
                openDatabase();
            }

            if (this.db != null && this.db.isOpen()) {

                Cursor c = this.db.rawQuery("SELECT nombre FROM " + TABLE_BOOKS + " WHERE book_number = " + book_number, null);
                if (c != null && c.moveToFirst()) {
                    book_name = c.getString(0);
                    book_name = codec.decode(book_name, AppState.textKey);
                    prefs.edit().putString("pnachsteIsboset_" + book_number, book_name).apply();
                }

                if (c != null) {
                    c.close();
                }
            }
        }

        return book_name;
    }

    /**
     * Returns the decoded comment whose range starts at the given verse, or null when the table is
     * absent or no row matches. Only the start columns are compared, so a verse inside a range but
     * not at its start gets null. book is a book number, and db must already be open.
     */
    public String getComment(int book, int chapter, int verse) {
        boolean table_exists = tableExists(db, TABLE_COMMENTS);
        String comment_text = null;

        if(table_exists) {
            Cursor c = db.rawQuery("SELECT text FROM " + TABLE_COMMENTS +
                    " WHERE book_number = " + book +
                    " AND chapter_number_from = " + chapter +
                    " AND verse_number_from = " + verse, null);

            if (c != null && c.moveToFirst()) {
                comment_text = c.getString(0);
                comment_text = codec.decode(comment_text, AppState.textKey);
            }

            if (c != null) {
                c.close();
            }
        }

        return comment_text;
    }

    public String getSubheading(int book, int chapter, int verse) {
        // Creating the table on demand means that, on a file without it, the query returns no rows
        // and null instead of failing; this write needs the handle open read-write.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HEADLINES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book_number int(11) NOT NULL, chapter int(11) NOT NULL, " +
                "verse int(11) NOT NULL, " +
                "subheading text NOT NULL);");

        String head = null;

        Cursor c = db.rawQuery("SELECT subheading FROM " + TABLE_HEADLINES +
                " WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);

        if (c != null && c.moveToFirst()) {
            head = c.getString(0);
            head = codec.decode(head, AppState.textKey);
        }

        if(c != null) {
            c.close();
        }

        return head;
    }

    /**
     * Returns the raw cursor on its first row with texto as stored, not passed through decode; the
     * caller owns the cursor and must close it.
     */
    public Cursor getBisVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        Cursor c = db.query(TABLE_VERSES, columns, "bis = 1", null, null, null, null);
        if(c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Selects verses with any mark colour set; rows come back undecoded, and the caller closes the
     * cursor.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        
        Cursor cursor = db.query(TABLE_VERSES, columns, "mark != 0", null, null, null, null);

        if(cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * BETWEEN is inclusive over _id, so 1 to 39 returns up to 39 rows. Returns null if the handle
     * cannot be opened, and names come back undecoded.
     */
    public Cursor getBooksInRange(int low, int high) {
        String[] columns = {"_id", "nombre"};

        if(db == null || !db.isOpen()) {
            openDatabase();
        }

        Cursor c = null;
        if(db != null && db.isOpen()) {
            c = db.query(TABLE_BOOKS, columns, "_id BETWEEN " + low + " AND " + high, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
            }
        }

        return c;
    }

    /**
     * Unlike the other verse cursors this one has no mark column, so reading mark from it through
     * getColumnIndexOrThrow would throw.
     */
    public Cursor getVerseById(int verse_id) {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor c = db.query(TABLE_VERSES, columns, "_id = " + verse_id, null, null, null, null);
        if(c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Returns the first matching note's _id or 0 when none exists; saveNote takes 0 to mean no
     * note.
     */
    public int getNoteId(int booknum, int chapter, int verse) {
        int note_id = 0;

        Cursor c = db.rawQuery("SELECT _id FROM " + TABLE_NOTES +
                " WHERE book_number = " + booknum +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);

        if (c != null && c.moveToFirst()) {
            note_id = c.getInt(0);
        }

        if(c != null) {
            c.close();
        }

        return note_id;
    }

    public String getNoteText(int booknum, int chapter, int verse) {
        // Text | Datetime of last change | Id

        String result = null;

        // Returns null when no note exists. Otherwise the three values are joined with '|', so a
        // pipe inside the note text gives more than three parts when split.
        Cursor c = db.rawQuery("SELECT _id,text,date FROM " + TABLE_NOTES +
                " WHERE book_number = " + booknum +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);

        if (c != null && c.moveToFirst()) {
            result = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(0);
        }

        if(c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Builds an in-memory cursor that joins each note, in _id order, with its verse row looked up
     * by book number, chapter and verse. The note text goes to notas and the formatted date to
     * date, while the verse texto is copied as stored without decoding.
     */
    public Cursor getNotes() {
        MatrixCursor result = new MatrixCursor(new String[]{
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark",
                "notas",
                "date"
        });

        String[] columns1 = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor c = db.query(TABLE_NOTES, columns1, null,null,null,null, "_id");

        Cursor v = null;

        if(c != null) {
            c.moveToFirst();

            while(!c.isAfterLast()) {
                // Closes the previous verse cursor before the next lookup, and the last one after
                // the loop, so at most one verse cursor is open at a time.
                if(v != null) {
                    v.close();
                }
                v = getVerse(c.getInt(c.getColumnIndexOrThrow("book_number")),
                        c.getInt(c.getColumnIndexOrThrow("chapter")),
                        c.getInt(c.getColumnIndexOrThrow("verse")));

                // Each note must refer to an existing verse, because the cursor from getVerse is
                // read here without checking that it has a row.
                int _id = v.getInt(v.getColumnIndexOrThrow("_id"));
                int _numero = v.getInt(v.getColumnIndexOrThrow("numero"));
                int _capitulo = v.getInt(v.getColumnIndexOrThrow("capitulo"));
                int _libro = v.getInt(v.getColumnIndexOrThrow("libro"));
                String _texto = v.getString(v.getColumnIndexOrThrow("texto"));
                int _bis = v.getInt(v.getColumnIndexOrThrow("bis"));
                int _mark = v.getInt(v.getColumnIndexOrThrow("mark"));
                String date = "(" + codec.formatDate(c.getString(c.getColumnIndexOrThrow("date"))) + ")";
                String text = c.getString(c.getColumnIndexOrThrow("text"));

                // Add a new row to the MatrixCursor
                result.addRow(new Object[] {
                        _id,
                        _numero,
                        _capitulo,
                        _libro,
                        _texto,
                        _bis,
                        _mark,
                        text,
                        date
                });

                c.moveToNext();
            }
            c.close();
        }

        if(v != null) {
            v.close();
        }

        return result;
    }

    /**
     * Converts the book number to the books _id through getBookId, which may open the handle, then
     * queries one verse. The cursor is on its first row if there is one, and the caller closes it.
     */
    public Cursor getVerse(int booknum, int chapter, int verse) {
        Cursor cursor = null;
        int libro = getBookId(booknum);

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = db.query(TABLE_VERSES, columns, "libro = " + libro + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);
        if(cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * booknum is compared with libro directly, so it must already be the books _id, unlike
     * getVerse, which takes a book number. Each texto is decoded and rows are copied into a
     * MatrixCursor, so the database cursor is closed before returning and the result stays
     * readable after the handle closes.
     */
    public Cursor getVerses(int booknum, int chapter) {
        prefs = codec.getPreferences(context);

        Cursor cursor = null;
        MatrixCursor result = new MatrixCursor(new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        });

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = db.query(TABLE_VERSES, columns, "libro = " + booknum + " AND capitulo = " + chapter, null, null, null, null);

        if(cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String text = codec.decode(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textKey);

                // Extract individual column values
                int id_value = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero_value = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo_value = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro_value = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis_value = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark_value = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                // Add a new row to the MatrixCursor
                result.addRow(new Object[] {
                        id_value,
                        numero_value,
                        capitulo_value,
                        libro_value,
                        text,
                        bis_value,
                        mark_value
                });

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Groups verses by capitulo, giving one row per chapter; _id is taken from one verse of each
     * group, as SQLite allows for a bare column under GROUP BY.
     */
    public Cursor getChapters(int book_id) {
        String[] columns = {"_id", "capitulo"};
        Cursor c = db.query(TABLE_VERSES, columns, "libro = " + book_id, null, "capitulo", null, null);
        if(c != null) {
            c.moveToFirst();
        }

        return c;
    }
    
    /**
     * Searches one chapter. Texts arrive decoded from getVerses, so book_id must be the books _id.
     * Each case-insensitive literal match of query is wrapped in a span and font tag coloured from
     * the two resources, and only verses whose text changed are kept.
     */
    public Cursor searchVerses(int book_id, int chapter, String query) {
        // Masking with 0x00ffffff drops the alpha byte, keeping only the RGB part for the HTML
        // color, written as six hex digits with leading zeros, so 0x00ff00 becomes "00ff00".
        int textcolor = ContextCompat.getColor(context, R.color.searchHitText) & 0x00ffffff;
        String hexTextColor = String.format("%06x", textcolor);
        
        int bgColor = ContextCompat.getColor(context, R.color.searchHitBackground) & 0x00ffffff;
        String hexBgColor = String.format("%06x", bgColor);

        MatrixCursor result = new MatrixCursor(new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        });
        
        int rTots = 0;

        Cursor cursor = getVerses(book_id, chapter);
        if(cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                
                // Replace the substring with the same substring wrapped in HTML span tags with background color
                text = text.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + hexBgColor + "'><font color='#" + hexTextColor + "'>$0</font></span>");

                // Extract individual column values
                int id_value = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int numero_value = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int capitulo_value = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int libro_value = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis_value = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark_value = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                // A verse counts as a hit only if the replacement changed its text, compared with
                // the value still in the cursor. Example: query "light" on "Light of" wraps
                // "Light", the strings differ, and the row is added with rTots raised to 1.
                if(!text.equals(cursor.getString(cursor.getColumnIndexOrThrow("texto")))) {
                    // Add a new row to the MatrixCursor
                    result.addRow(new Object[]{
                            id_value,
                            numero_value,
                            capitulo_value,
                            libro_value,
                            text,
                            bis_value,
                            mark_value
                    });

                    rTots++;
                }

                cursor.moveToNext();
            }

            if(rTots == 0) {
                result.close();
            }
        }

        return result;
    }

    /**
     * Returns numero, libro, capitulo, book name and decoded text for one blessing verse, or an
     * empty list. Ordering by sent and then RANDOM() picks at random among the rows sent least
     * often, and that row's sent is then raised by one. With sent counts 0, 0, 1, one of the two
     * zero rows is chosen, and a row reaches 2 only after all rows have reached 1.
     */
    public ArrayList<String> getRandomBlessing() {
        Cursor curSent = null;
        Cursor cursor;
        ArrayList<String> v_list = new ArrayList<>();

        upgraded = prefs.getBoolean("isUpgraded", false);
        if(this.db != null) {
            if (upgraded && tableExists(this.db, "bless")) {
                try {
                    curSent = this.db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (curSent != null && curSent.moveToFirst()) {
                        // Reads the bless columns by position: 1 book, 2 chapter, 3 verse. The
                        // book value goes to getVerse as a book number, which maps it to the books
                        // _id.
                        cursor = getVerse(curSent.getInt(1), curSent.getInt(2), curSent.getInt(3));

                        if (cursor != null && cursor.moveToFirst()) {
                            v_list.add(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                            v_list.add(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                            v_list.add(cursor.getString(cursor.getColumnIndexOrThrow("capitulo")));
                            // libro in the verse row is the books _id, so the name comes from
                            // getBookNameById rather than getBookName.
                            v_list.add(getBookNameById(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")))));
                            v_list.add(codec.decode(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textKey));

                            ContentValues values = new ContentValues();
                            values.put("sent", curSent.getInt(4) + 1);

                            String whereClause = "id=?";

                            String[] whereArgs = {String.valueOf(curSent.getInt(0))};
                            try {
                                this.db.beginTransaction();
                                this.db.update("bless", values, whereClause, whereArgs);
                                this.db.setTransactionSuccessful();
                            } finally {
                                this.db.endTransaction();
                            }
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (curSent != null) {
                        curSent.close();
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }

                // Retry a limited number of times when no verse was found
                if (v_list.isEmpty() && ++AppState.blessingAttempts < 10) {
                    // AppState.blessingAttempts is shared and not reset here. Starting from 0,
                    // failures raise it to 1 through 9 with a retry each time, and at 10 the
                    // retries stop until something else resets it.
                    v_list = getRandomBlessing();
                }

            }
            else {
                // Reached when the flag is false or the table is missing; this call returns an
                // empty list either way. loadBlessSql rereads the flag and does nothing when it is
                // true, so with the flag set a missing table is not created here.
                if(!tableExists(this.db, "bless")) {
                    loadBlessSql();
                }
            }
        }

        return v_list;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Other database stuff

    public boolean tableExists(SQLiteDatabase db, String tableName)
    {
        // Looks up the name in sqlite_master through the handle passed in, which must be open. The
        // name is placed between single quotes, and the callers here pass only fixed names.
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if(c != null) {
            int count = c.getCount();
            c.close();
            if (count > 0) {
                return true;
            }
        }

        // Table does not exist
        return false;
    }

    /**
     * Updates the note found at book, chapter and verse, or inserts one when getNoteId returns 0.
     * The date is local time in yyyy-MM-dd HH:mm:ss form, the value getNotes later passes to
     * formatDate, and book is a book number matching book_number.
     */
    public void saveNote(int book, int chapter, int verse, String text) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentDate = new Date();

        int note_id = getNoteId(book, chapter, verse);
        ContentValues values = new ContentValues();

        values.put("book_number", book);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", text);
        values.put("date", sdf.format(currentDate));

        if(note_id == 0) {
            // No note yet, so insert
            try {
                db.beginTransaction();
                db.insert(TABLE_NOTES, null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            // Id exists so update
            try {
                db.beginTransaction();
                db.update(TABLE_NOTES, values, "_id = " + note_id, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes by note _id, such as the third field of getNoteText's result; an id with no row
     * deletes nothing.
     */
    public void deleteNote(int id) {
        try {
            db.beginTransaction();
            db.delete(TABLE_NOTES, "_id = " + id, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the current mark and writes either the given colour or 0, returning true when the
     * verse is now marked. A color of 0 writes 0 yet still returns true.
     */
    public boolean toggleMark(String id, int color) {
        boolean marked = false;
        ContentValues values = new ContentValues();

        if(!isMarked(id)) {
            values.put("mark", color);
            marked = true;
        } else {
            values.put("mark", "0");
        }

        try {
            db.beginTransaction();
            db.update(TABLE_VERSES, values, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return marked;
    }

    /**
     * Same toggle pattern as toggleMark for the bis flag, writing "1" or "0"; returns true when
     * the flag is now set.
     */
    public boolean toggleBis(String id) {
        boolean bis = false;
        ContentValues values = new ContentValues();

        if(!isBis(id)) {
            values.put("bis", "1");
            bis = true;
        } else {
            values.put("bis", "0");
        }

        try {
            db.beginTransaction();
            db.update(TABLE_VERSES, values, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return bis;
    }

    /**
     * Returns false both before the first open and after the last release, since closing keeps the
     * reference.
     */
    public boolean isOpen() {
        if(this.db != null) {
            return this.db.isOpen();
        }

        return false;
    }

    /**
     * An id with no row gives false, so toggleMark would then write the colour.
     */
    public boolean isMarked(String id) {
        boolean result = false;

        String[] columns = {"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};

        Cursor c = db.query(TABLE_VERSES, columns, selection, selectionArgs, null, null, null);
        if(c != null && c.moveToFirst()) {
            // Any non-zero mark is a colour, so it counts as marked, as in getMarkedVerses.
            result = c.getInt(0) != 0;
        }

        if(c != null) {
            c.close();
        }

        return result;
    }

    public boolean isBis(String id) {
        boolean result = false;

        String[] columns = {"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {id};

        Cursor c = db.query(TABLE_VERSES, columns, selection, selectionArgs, null, null, null);
        if(c != null && c.moveToFirst()) {
            // Reads the value as text, so a stored integer 1 and a stored string "1" both count as
            // set.
            result =  c.getString(0).equals("1");
        }

        if(c != null) {
            c.close();
        }

        return result;
    }
}
