/*
 * Checks the shared bible database helper against the bundled sample file under Robolectric. Every
 * test starts from a fresh install: the class hook empties the databases folder, the before hook
 * waits for the copy begun at launch, and the after hook closes the helper, drops its singleton
 * and clears the files again. Tests take the handle with openDatabase and give it back with
 * releaseDatabase. In between they compare book, chapter, verse, comment, search, blessing, note,
 * colour mark and Bis results with the rows of the sample data. Two tests rebuild the pre-update
 * state to check that the bless table is imported from bless.sql.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import elberfelder.studienbibel.App;
import elberfelder.studienbibel.AppState;
import elberfelder.studienbibel.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts as a fresh install: the Application that Robolectric boots from the manifest
 * copies the bundled bible.db into the databases folder below the working directory.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {
    /**
     * This is where the copy lands on a fresh install, resolved against the working directory.
     */
    private static final File DATABASES = new File("data/data/elberfelder.studienbibel/databases");
    private static final File ORG_FILE = new File(DATABASES, "bible.db");

    private Application app;
    private SharedPreferences prefs;
    private BibleDatabase bible;

    /**
     * This runs before the first test and again from uninstall, so no test starts with a database
     * file already there. The files go first because File.delete fails on a folder that is not
     * empty.
     */
    @BeforeClass
    public static void freshInstall() {
        File[] files = DATABASES.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        DATABASES.delete();
    }

    /**
     * Robolectric has already created the App, whose onCreate began loading, so this only waits
     * for that work to finish.
     */
    @Before
    public void started() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.INSTANCE.getPreferences(app);
        bible = waitForStart();
    }

    /**
     * The helper is closed before its singleton is dropped, so no open handle outlives the test.
     * The next test then gets a new instance and a newly copied file.
     */
    @After
    public void uninstall() throws Exception {
        bible.close();
        newProcess();
        freshInstall();
    }

    /** Like a new process: the next getInstance creates the shared helper anew. */
    private static void newProcess() throws Exception {
        // Reflection clears the static field, so the next getInstance builds a new helper.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private BibleDatabase waitForStart() throws Exception {
        // AsyncTask's serial executor runs one task at a time in order, so this empty task
        // finishes only after any work queued there before it. Idling the main looper then runs
        // what that work posted back before the instance is fetched. The 30-second limit makes a
        // stuck load fail instead of hang.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return BibleDatabase.getInstance(app);
    }

    /** The state of a file from before the update: no bless table, and no import recorded. */
    private void forgetBlessings() {
        // The file is opened directly, outside the helper, so the helper's own handle count is not
        // touched.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(ORG_FILE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE bless");
        file.close();
        // commit writes the removal synchronously, so the next launch or call reads the flag as
        // missing.
        prefs.edit().remove("isUpgraded").commit();
    }

    private List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the result is an empty
        // list.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    @Test
    public void startOnAFreshInstall() {
        assertTrue(ORG_FILE.isFile());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
        // The sample file holds three books, and that count is stored in preferences on start.
        assertEquals(3, prefs.getInt("bookTotal", 0));
    }

    @Test
    public void startAfterAnUpdateImportsEveryLineOfBlessSql() throws Exception {
        forgetBlessings();
        newProcess();
        AppState.databaseReady = false;

        ((App) app).onCreate();
        bible = waitForStart();

        String sql;
        try (InputStream in = app.getAssets().open("bless.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SQLiteDatabase file = SQLiteDatabase.openDatabase(ORG_FILE.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // String.split drops trailing empty strings, so a final newline does not raise the
        // expected count above the number of lines.
        assertEquals(sql.split("\n").length, DatabaseUtils.queryNumEntries(file, "bless"));
        file.close();
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void sharingTheHandle() {
        // Two opens need two releases before the handle shuts, but close shuts it whatever the
        // count.
        bible.openDatabase();
        bible.openDatabase();
        bible.releaseDatabase();
        assertTrue(bible.isOpen());
        bible.releaseDatabase();
        assertFalse(bible.isOpen());

        bible.openDatabase();
        bible.close();
        assertFalse(bible.isOpen());
    }

    @Test
    public void booksAndChapters() {
        bible.openDatabase();
        assertEquals(3, bible.getBookCount());
        // Book numbers 10, 20 and 30 map to ids 1, 2 and 3. getBookId takes a number,
        // getBookNumber takes an id.
        assertEquals(2, bible.getBookId(20));
        assertEquals(3, bible.getBookId(30));
        assertEquals(10, bible.getBookNumber(1));
        assertEquals(30, bible.getBookNumber(3));
        assertEquals("Book of Beginnings", bible.getBookName(10));
        assertEquals("Book of Journeys", bible.getBookNameById(2));
        // After getBookNameById, the name is found in preferences under "apaulusHaupte_" plus the
        // id.
        assertEquals("Book of Journeys", prefs.getString("apaulusHaupte_2", null));
        // The range includes both ends: ids 2 to 3 give both books.
        assertEquals(Arrays.asList("Book of Journeys", "Book of Songs"), column(bible.getBooksInRange(2, 3), "nombre"));
        assertEquals(2, bible.getChapterCount(1));
        assertEquals(Arrays.asList("1", "2"), column(bible.getChapters(1), "capitulo"));
        bible.releaseDatabase();
    }

    @Test
    public void reading() {
        bible.openDatabase();
        // getVerse takes book number 20, chapter 1 and verse 2. Its cursor is already on the row,
        // since getInt is read without a move.
        Cursor verse = bible.getVerse(20, 1, 2);
        assertEquals(8, verse.getInt(verse.getColumnIndexOrThrow("_id")));
        verse.close();

        // getVerses takes the book id, 2, rather than the number 20.
        assertEquals(Arrays.asList("They came to a well and rested there.",
                        "The water was sweet and there was enough for all.",
                        "Be strong and keep going, for you are not alone."),
                column(bible.getVerses(2, 2), "texto"));

        // The cursor comes positioned on row 12, which is verse 3 with libro 2.
        Cursor byId = bible.getVerseById(12);
        assertEquals(3, byId.getInt(byId.getColumnIndexOrThrow("numero")));
        assertEquals(2, byId.getInt(byId.getColumnIndexOrThrow("libro")));
        byId.close();
        bible.releaseDatabase();
    }

    @Test
    public void commentAndSubheading() {
        bible.openDatabase();
        // Both lookups take the book number, then chapter and verse.
        assertEquals("A comment on the first light.", bible.getComment(10, 1, 1));
        assertEquals("A comment on keeping going.", bible.getComment(20, 2, 3));
        assertEquals("The first day", bible.getSubheading(10, 1, 1));
        assertEquals("Setting out", bible.getSubheading(20, 1, 1));
        bible.releaseDatabase();
    }

    @Test
    public void searchWrapsEachMatchInTheColoursOfRes() {
        bible.openDatabase();
        // Every match is wrapped in a span with a background colour and a font colour.
        String hit = "<span style='background-color: #fff59d'><font color='#000000'>light</font></span>";
        assertEquals(Arrays.asList("At first there was " + hit + " over the quiet water.",
                        "The " + hit + " was kept apart from the dark night."),
                column(bible.searchVerses(1, 1, "light"), "texto"));
        // Input with an unbalanced parenthesis gives a closed cursor instead of an exception.
        assertTrue(bible.searchVerses(1, 1, "light (").isClosed());
        bible.releaseDatabase();
    }

    @Test
    public void blessingsGoToTheLeastSentFirst() {
        bible.openDatabase();
        Set<List<String>> blessings = new HashSet<>();
        // Three calls give three different blessings, so each row of the sample bless table is
        // handed out once before any repeats.
        for (int i = 0; i < 3; i++) {
            blessings.add(bible.getRandomBlessing());
        }
        assertEquals(new HashSet<>(Arrays.asList(
                Arrays.asList("1", "1", "1", "Book of Beginnings", "At first there was light over the quiet water."),
                Arrays.asList("3", "2", "2", "Book of Journeys", "Be strong and keep going, for you are not alone."),
                Arrays.asList("2", "3", "1", "Book of Songs", "Peace be on your house and on your table."))),
                blessings);
        bible.releaseDatabase();
    }

    @Test
    public void notes() {
        bible.openDatabase();
        // Saving twice for the same verse updates one row: the id from the first save stays.
        bible.saveNote(10, 1, 2, "first");
        int id = bible.getNoteId(10, 1, 2);
        bible.saveNote(10, 1, 2, "second");
        bible.saveNote(20, 1, 1, "other");
        assertEquals(id, bible.getNoteId(10, 1, 2));

        // getNoteText joins text, stored date and id with "|".
        String[] note = bible.getNoteText(10, 1, 2).split("\\|");
        assertEquals("second", note[0]);
        assertEquals(String.valueOf(id), note[2]);

        Cursor notes = bible.getNotes();
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        assertEquals("The land rose and the grass grew green.", notes.getString(notes.getColumnIndexOrThrow("texto")));
        assertEquals("second", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // The date column holds the stored date in local form, wrapped in parentheses.
        assertEquals("(" + AppUtils.INSTANCE.formatDate(note[1]) + ")", notes.getString(notes.getColumnIndexOrThrow("date")));
        notes.moveToNext();
        assertEquals("The people set out from the city at dawn.", notes.getString(notes.getColumnIndexOrThrow("texto")));
        notes.close();

        bible.deleteNote(id);
        // getNoteId gives 0 when the verse has no note.
        assertEquals(0, bible.getNoteId(10, 1, 2));
        assertEquals(Arrays.asList("other"), column(bible.getNotes(), "notas"));
        bible.releaseDatabase();
    }

    @Test
    public void colourMarksToggle() {
        bible.openDatabase();
        // toggleMark returns true when it adds a mark and false when it removes one.
        assertTrue(bible.toggleMark("5", 3));
        assertTrue(bible.toggleMark("6", 1));
        assertTrue(bible.isMarked("5"));
        assertEquals(Arrays.asList("5", "6"), column(bible.getMarkedVerses(), "_id"));

        assertFalse(bible.toggleMark("5", 3));
        assertFalse(bible.isMarked("5"));
        assertEquals(Arrays.asList("6"), column(bible.getMarkedVerses(), "_id"));
        bible.releaseDatabase();
    }

    @Test
    public void bookmarksToggle() {
        bible.openDatabase();
        // toggleBis follows the same rule: true when added, false when removed.
        assertTrue(bible.toggleBis("7"));
        assertTrue(bible.toggleBis("9"));
        assertTrue(bible.isBis("7"));
        assertEquals(Arrays.asList("7", "9"), column(bible.getBisVerses(), "_id"));

        assertFalse(bible.toggleBis("7"));
        assertFalse(bible.isBis("7"));
        assertEquals(Arrays.asList("9"), column(bible.getBisVerses(), "_id"));
        bible.releaseDatabase();
    }

    @Test
    public void lookupsWithoutARowGiveNothing() {
        bible.openDatabase();
        // Lookups with no matching row return null. A search with no match returns a closed
        // cursor.
        assertNull(bible.getBookNameById(99));
        assertNull(bible.getBookName(99));
        assertNull(bible.getComment(10, 1, 2));
        assertNull(bible.getSubheading(10, 1, 2));
        assertNull(bible.getNoteText(10, 1, 2));
        assertTrue(bible.searchVerses(1, 1, "thunder").isClosed());
        bible.releaseDatabase();
    }

    @Test
    public void blessingWithoutTheTableImportsItFirst() {
        forgetBlessings();
        bible.openDatabase();
        // The first call finds no table: it imports it, sets isUpgraded and returns an empty list.
        // The next call then returns a full five-field blessing.
        assertTrue(bible.getRandomBlessing().isEmpty());
        assertEquals(5, bible.getRandomBlessing().size());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        bible.releaseDatabase();
    }
}
