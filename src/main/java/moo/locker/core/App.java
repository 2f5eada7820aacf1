package moo.locker.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;

import moo.locker.backend.model.AdsResponse;
import moo.locker.database.DaoMaster;
import moo.locker.database.DaoSession;
import moo.locker.util.ResourcesUtil;
import moo.locker.util.ScreenSizeUtil;
import moo.locker.util.Utils;

/**
 * Static holders for the process-wide context, config, JSON, image loader and database session.
 */
public class App {

    private static String DB_SEARCH = "search-db-3";
    public static boolean IS_UPLOADHUB = false;
    /**
     * Null keeps Link's own hosts. Set (to "http://host:port"), Link builds every URL on it, in
     * the staging layout: tests and the start command point it at the lock-screen backend stub.
     * Like IS_UPLOADHUB it is read once, when Link is first used.
     */
    public static String SERVER_URL = null;
    public static boolean ENABLE_LOGGER = false;

    public static boolean isLockscreenServiceRunning = false;

    private static Context sInstance;
    private static Config mConfig;

    private static Gson sGson;
    private static Picasso sPicasso;

    private static DaoSession mDaoSession;
    private static SQLiteDatabase db;

    public static Config config() {
        if (mConfig == null) {
            mConfig = new Config();
        }

        return mConfig;
    }

    /**
     * Replaces the context stored by init with this one before opening the database.
     */
    public static DaoSession getDaoSession(Context context) {
        sInstance = context;
        return getDaoSession();
    }

    public static Context getInstance() {
        return sInstance;
    }

    public static Gson gson() {
        if (sGson == null) {
            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer());

            sGson = builder.create();
        }

        return sGson;
    }

    private void restart() {
    }

    /**
     * sInstance must be set here before picasso(), getDaoSession() or anything else that reads it.
     */
    public static void init(Context context) {
        sInstance = context;

        ScreenSizeUtil.init(context);
        new Utils(context);
        ResourcesUtil.init(context);
    }

    public static Picasso picasso() {
        if (sPicasso == null) {
            Picasso.Builder builder = new Picasso.Builder(sInstance);
            builder.downloader(new com.squareup.picasso.UrlConnectionDownloader(sInstance));

            sPicasso = builder.build();
        }

        return sPicasso;
    }

    /**
     * The database lives under "NorvaRio/search-db-3". It goes on external storage when its state
     * is "mounted" and in the app files dir otherwise, so the path can change between calls.
     * Returns null if opening fails.
     */
    public static DaoSession getDaoSession() {
        File dbFile;

        if (Boolean.valueOf(Environment.getExternalStorageState().equals("mounted")).booleanValue()) {
            dbFile = new File(Environment.getExternalStorageDirectory(), "NorvaRio" + File.separator + App.DB_SEARCH);
        } else {
            dbFile = new File(sInstance.getFilesDir(), "NorvaRio" + File.separator + App.DB_SEARCH);
        }

        // If the file has disappeared, the cached handle is dropped so a fresh database is created
        // at the current path.
        if (!dbFile.exists()) {
            dbFile.getParentFile().mkdirs();
            db = null;
        }

        // With no context, the previous session is returned, which may be null.
        if (db == null && sInstance != null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(sInstance.getApplicationContext(), dbFile.getAbsolutePath(), null);

            try {
                db = helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        if (db != null) {
            // A new session is created on every call, even when the database handle is reused.
            mDaoSession = new DaoMaster(db).newSession();
        }

        return mDaoSession;
    }
}
