package moo.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Wraps the private preferences file named by NAME. The field is static, so each new instance
 * rebinds every instance to the latest context.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "NORVARIO";
    private static SharedPreferences mSharedPreferences;

    public SharedPreferencesUtil(Context pContext) {
        mSharedPreferences = pContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void clear() {
        // apply() updates memory at once and writes to disk in the background, so none of these
        // writes report failure.
        mSharedPreferences.edit().clear().apply();
    }

    public void remove(String key) {
        mSharedPreferences.edit().remove(key).apply();
    }

    public void putLongValue(String pKey, long pValue) {
        mSharedPreferences.edit().putLong(pKey, pValue).apply();
    }

    public long getLongValue(String pKey, long pDefValue) {
        return mSharedPreferences.getLong(pKey, pDefValue);
    }

    public void putIntValue(String pKey, int pValue) {
        mSharedPreferences.edit().putInt(pKey, pValue).apply();
    }

    public int getIntValue(String pKey, int pDefValue) {
        return mSharedPreferences.getInt(pKey, pDefValue);
    }

    public void putBooleanValue(String pKey, boolean pValue) {
        mSharedPreferences.edit().putBoolean(pKey, pValue).apply();
    }

    public boolean getBooleanValue(String pKey, boolean pDefValue) {
        return mSharedPreferences.getBoolean(pKey, pDefValue);
    }

    public void putStringValue(String pKey, String pValue) {
        mSharedPreferences.edit().putString(pKey, pValue).apply();
    }

    public String getStringValue(String pKey, String pDefValue) {
        return mSharedPreferences.getString(pKey, pDefValue);
    }

    public void putStringSetValue(String pKey, Set<String> pValue) {
        mSharedPreferences.edit().putStringSet(pKey, pValue).apply();
    }

    public Set<String> getStringSetValue(String pKey, Set<String> pDefValue) {
        // Returns pDefValue when the key is absent. The returned set belongs to SharedPreferences
        // and should not be modified.
        return mSharedPreferences.getStringSet(pKey, pDefValue);
    }

}
