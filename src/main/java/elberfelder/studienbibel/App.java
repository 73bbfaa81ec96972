package elberfelder.studienbibel;

import android.app.Application;

import app.database.BibleDatabase;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // The bundled database is copied or upgraded in the background at launch.
        BibleDatabase.getInstance(this).startLoading();
    }
}
