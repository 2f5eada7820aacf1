package androidx.work.impl.utils;

import androidx.annotation.NonNull;
import androidx.sqlite.db.e;
import androidx.work.l;

import java.util.ArrayList;

public final class b {
    // Always ends by throwing a NullPointerException.
    @NonNull
    public static e a(@NonNull l config) {
        new ArrayList<>();
        // config.a() still runs before the throw.
        config.a();
        throw null;
    }
}
