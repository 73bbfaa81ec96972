package elberfelder.studienbibel;

/**
 * State that the app's parts share while it runs.
 */
public class AppState {
    // Key that stored texts are decoded with
    public static String textKey;

    // Set once the database file is copied or upgraded and can be used
    public static boolean databaseReady;

    // Tries that getRandomBlessing has made to find a verse
    public static int blessingAttempts;
}
