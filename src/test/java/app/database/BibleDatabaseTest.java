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
    private static final File DATABASES = new File("data/data/elberfelder.studienbibel/databases");
    private static final File ORG_FILE = new File(DATABASES, "bible.db");

    private Application app;
    private SharedPreferences prefs;
    private BibleDatabase bible;

    @BeforeClass
    public static void freshInstall() {
        File[] files = DATABASES.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        DATABASES.mkdirs();
    }

    @Before
    public void started() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.INSTANCE.getPreferences(app);
        bible = waitForStart();
    }

    @After
    public void uninstall() throws Exception {
        bible.close();
        newProcess();
        freshInstall();
    }

    /** Like a new process: the next getInstance creates the shared helper anew. */
    private static void newProcess() throws Exception {
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private BibleDatabase waitForStart() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return BibleDatabase.getInstance(app);
    }

    /** The state of a file from before the update: no bless table, and no import recorded. */
    private void forgetBlessings() {
        SQLiteDatabase file = SQLiteDatabase.openDatabase(ORG_FILE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DROP TABLE bless");
        file.close();
        prefs.edit().remove("isUpgraded").commit();
    }

    private List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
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
        assertEquals(sql.split("\n").length, DatabaseUtils.queryNumEntries(file, "bless"));
        file.close();
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void searchWrapsEachMatchInTheColoursOfRes() {
        bible.openDatabase();
        String hit = "<span style='background-color: #fff59d'><font color='#000000'>light</font></span>";
        assertEquals(Arrays.asList("At first there was " + hit + " over the quiet water.",
                        "The " + hit + " was kept apart from the dark night."),
                column(bible.searchVerses(1, 1, "light"), "texto"));
        bible.releaseDatabase();
    }

    @Test
    public void colourMarksToggle() {
        bible.openDatabase();
        assertTrue(bible.toggleMark("5", 3));
        assertTrue(bible.toggleMark("6", 1));
        assertTrue(bible.isMarked("5"));
        assertEquals(Arrays.asList("5", "6"), column(bible.getMarkedVerses(), "_id"));

        assertFalse(bible.toggleMark("5", 3));
        assertFalse(bible.isMarked("5"));
        assertEquals(Arrays.asList("6"), column(bible.getMarkedVerses(), "_id"));
        bible.releaseDatabase();
    }
}
