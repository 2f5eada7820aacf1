package androidx.work.impl.utils;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.work.WorkQuery;

import java.util.ArrayList;

public final class b {
    // Always ends by throwing a NullPointerException.
    @NonNull
    public static SupportSQLiteQuery a(@NonNull WorkQuery config) {
        new ArrayList<>();
        // config.getStates() still runs before the throw.
        config.getStates();
        throw null;
    }
}
