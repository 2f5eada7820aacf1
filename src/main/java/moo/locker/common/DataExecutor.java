package moo.locker.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One process-wide executor for local database work: diskIO runs its tasks one at a time, in
 * order, off the main thread.
 */
public class DataExecutor {
    private static DataExecutor sInstance;

    private final Executor mDiskIO;

    private DataExecutor() {
        mDiskIO = Executors.newSingleThreadExecutor();
    }

    public static synchronized DataExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new DataExecutor();
        }
        return sInstance;
    }

    public Executor diskIO() {
        return mDiskIO;
    }
}
