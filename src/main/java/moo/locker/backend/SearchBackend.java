/*
 * Keeps the local search data in greenDAO tables and builds search suggestions from it.
 * getSearchDB downloads the remote search list, and addSearchData replaces the SearchTable rows
 * with its titled entries. getInstalledApps refills AppTable from the device's launchable apps,
 * and insertHistory, getHistory and removeHistory manage HistoryTable. query combines matches from
 * all three sources into one ordered list and passes it to a listener. Each database write runs
 * inside a transaction while holding the shared Lock.
 */
package moo.locker.backend;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Filter;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moo.locker.Locker;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;
import moo.locker.core.App;
import moo.locker.core.Http;
import moo.locker.core.Result;
import moo.locker.database.AppTable;
import moo.locker.database.AppTableDao;
import moo.locker.database.DaoSession;
import moo.locker.database.HistoryTable;
import moo.locker.database.HistoryTableDao;
import moo.locker.database.SearchTable;
import moo.locker.database.SearchTableDao;
import moo.locker.util.Utils;

import org.greenrobot.greendao.database.Database;

public class SearchBackend {

    /**
     * Bundle keys that getParams and log use to pass a query, an app id or a title into the
     * request parameters.
     */
    public static final String TYPE = "search_query_type";
    public static final String TITLE = "search_query_title";
    public static final String INSTALLED_APP_ID = "installed_app_id";
    public static final String INSTALLED_APP_TITLE = "installed_app_title";
    public static final String APP_ID = "search_query_app_id";
    public static final String QUERY = "search_query";

    /**
     * Static and replaced by every constructor call, so getParams can read the member id for
     * "cashback" and "offer" only after some SearchBackend has been built.
     */
    private static Context mContext;

    private static final int SEARCH_QUERY = 0;

    private SearchTableDao mSearchDao = null;
    private AppTableDao mAppDao = null;
    private HistoryTableDao mHistoryDao = null;

    /**
     * String literals are interned, so this lock and SharedBackend.Lock are the same object, and
     * database work in both classes is serialized on one monitor.
     */
    public static final String Lock = "dblock";

    /**
     * Receives the combined suggestion list from query once filtering has finished.
     */
    public interface OnFindSuggestionsListener {
        void onResults(List<AppSuggestion> results);
    }

    /**
     * The DAOs stay null when no DaoSession is available; most methods check for this and return
     * early or return an empty result.
     */
    public SearchBackend(Context context) {
        mContext = context;
        DaoSession session = App.getDaoSession(mContext);
        if (session != null) {
            mSearchDao = session.getSearchTableDao();
            mAppDao = session.getAppTableDao();
            mHistoryDao = session.getHistoryTableDao();
        }
    }

    /**
     * Returns null when no package with that name is installed.
     */
    public static Drawable getAppIcon(String packageName) {
        Drawable icon = null;
        try {
            icon =  App.getInstance().getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Returns the package list from PackageManager, or, if that call throws, a list built from the
     * output of the "pm list packages" shell command.
     */
    private List<PackageInfo> getInstalledPackages(Context context, int flags) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getInstalledPackages(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            // Fall back to the package list reported by the "pm" shell command
            List<PackageInfo> pInfo = new ArrayList<>();
            BufferedReader reader = null;
            try {
                java.lang.Process process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each output line looks like "package:com.example"; the text after the first
                    // ':' is the package name, and a line without ':' is used whole because
                    // indexOf gives -1 and -1 + 1 is 0.
                    String packageNameLine = line.substring(line.indexOf(':') + 1);
                    // If any lookup throws, the loop stops and the packages collected so far are
                    // returned.
                    PackageInfo packageInfo = pm.getPackageInfo(packageNameLine, flags);
                    pInfo.add(packageInfo);
                }
                process.waitFor();
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return pInfo;
        }
    }

    /**
     * Builds the POST parameters for a request type; "ty" holds the type, and the default branch
     * removes it and asks for the search list as JSON instead.
     */
    public static Map<String, String> getParams(String type, Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        params.put("ty", type);

        switch (type) {
            case "web":
                // For "web", the free text the user typed is sent as "q".
                params.put("q", bundle.getString(QUERY));
                break;
            case "cashback":
                params.put("q", bundle.getString(APP_ID));
                params.put("title", bundle.getString(TITLE));
                params.put("mid", Locker.getMemberId(mContext));
                break;
            case "offer":
                params.put("q", bundle.getString(APP_ID));
                params.put("mid", Locker.getMemberId(mContext));
                params.put("app_type", Utils.getAppType());
                params.put("title", bundle.getString(TITLE));
                params.put("udid", Utils.getUDID());
                break;
            case "installed":
                params.put("q", bundle.getString(INSTALLED_APP_ID));
                params.put("title", bundle.getString(INSTALLED_APP_TITLE));
                break;
            default:
                // The default branch never reads the bundle, which is why getSearchDB can pass a
                // null bundle with the QUERY type.
                params.put("op", "get_search_list");
                params.put("view", "json");
                params.remove("ty");
                break;
        }

        return params;
    }

    private String getUrl() {
        return Link.SEARCH_URL;
    }

    /**
     * Counts a package as installed only when it has a launch intent and that intent resolves to
     * at least one default activity.
     */
    private static boolean isPackageInstalled(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        Intent in = pm.getLaunchIntentForPackage(pkg);
        if (in == null)
            return false;

        if (pm.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces all SearchTable rows with the given items in one transaction; if any step throws,
     * the transaction is not marked successful, so the deleteAll is rolled back with the rest.
     */
    public void addSearchData(Search[] items) {
        synchronized (Lock) {
            if (items == null || mSearchDao == null) {
                return;
            }

            Database database = mSearchDao.getDatabase();

            try {
                database.beginTransaction();

                if (mSearchDao.count() > 0) {
                    mSearchDao.deleteAll();
                }

                int size = 0;
                // The array is sized for every item and then trimmed to the filled part: 5 items
                // with 2 null titles give 3 inserted rows.
                SearchTable[] tables = new SearchTable[items.length];
                for (Search item : items) {
                    if (item.getTitle() != null) {
                        SearchTable table = new SearchTable();
                        table.setTitle(item.getTitle());
                        // The whole item is stored as JSON so query can rebuild the Search object
                        // from the row.
                        table.setJson(App.gson().toJson(item));
                        table.setType(item.getType());
                        tables[size] = table;
                        size++;
                    }
                }

                mSearchDao.insertInTx(Arrays.copyOf(tables, size));

                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    database.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns at most 9 history entries: up to 4 of type "installed" placed first, followed by up
     * to 5 of type "cashback", "offer" or "web", newest first. Errors are swallowed and leave
     * whatever had been collected.
     */
    public List<AppSuggestion> getHistory() {
        List<AppSuggestion> results;

        synchronized (Lock) {
            results = new ArrayList<>();

            if (mHistoryDao == null) {
                return results;
            }

            Database database = mHistoryDao.getDatabase();
            database.beginTransaction();

            try {
                if (mHistoryDao.count() > 0) {
                    // The where and whereOr conditions are combined with AND, so rows must be
                    // history entries and of one of the three types.
                    List<HistoryTable> cashbackList = mHistoryDao
                            .queryBuilder()
                            .where(HistoryTableDao.Properties.IsHistory.eq(true))
                            .whereOr(
                                    HistoryTableDao.Properties.Type.eq("cashback"),
                                    HistoryTableDao.Properties.Type.eq("offer"),
                                    HistoryTableDao.Properties.Type.eq("web")
                            )
                            .orderDesc(HistoryTableDao.Properties.Timestamp)
                            .limit(5)
                            .list();

                    for (HistoryTable i : cashbackList) {
                        results.add(new AppSuggestion(i.getId(), i.getTitle(), i.getJson(), true));
                    }

                    List<HistoryTable> installedList = mHistoryDao
                            .queryBuilder()
                            .where(HistoryTableDao.Properties.IsHistory.eq(true))
                            .where(HistoryTableDao.Properties.Type.eq("installed"))
                            .orderDesc(HistoryTableDao.Properties.Timestamp)
                            .limit(4)
                            .list();

                    // Each entry is inserted at index 0, which reverses the newest-first query:
                    // rows with timestamps 40, 30, 20, 10 end up at the front as 10, 20, 30, 40.
                    for (HistoryTable i : installedList) {
                        results.add(0, new AppSuggestion(i.getId(), i.getTitle(), i.getJson(), true));
                    }
                }

                database.setTransactionSuccessful();
            } catch (Exception ignored) {

            } finally {
                database.endTransaction();
            }
        }

        return results;
    }

    /**
     * Refills AppTable with the name and package id of every app that has a launcher activity;
     * getSysPackages is not read.
     */
    public void getInstalledApps(boolean getSysPackages) {
        synchronized (Lock) {
            if (mAppDao == null) {
                return;
            }

            Database database = mAppDao.getDatabase();
            database.beginTransaction();

            PackageManager packageManager = App.getInstance().getPackageManager();
            List<PackageInfo> packages;

            try {
                if (mAppDao.count() > 0) {
                    mAppDao.deleteAll();
                }

                // A MAIN/LAUNCHER intent matches only activities that appear in the launcher, one
                // row per activity.
                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> resolveInfos;
                resolveInfos = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
                for (ResolveInfo info : resolveInfos) {
                    AppTable appTable = new AppTable();
                    appTable.setName(info.loadLabel(packageManager).toString());
                    appTable.setPackageId(info.activityInfo.packageName);
                    mAppDao.insert(appTable);
                }

                database.setTransactionSuccessful();
            } catch (Exception e) {
                // If the launcher query fails, the table is cleared again and refilled from the
                // full package list inside the same transaction.
                mAppDao.deleteAll();
                packages = getInstalledPackages(mContext, 0);

                for (PackageInfo packageInfo : packages) {
                    // A package is skipped only when it has no versionName and also fails
                    // isPackageInstalled.
                    if (packageInfo.versionName == null && !isPackageInstalled(mContext, packageInfo.packageName)) {
                        continue;
                    }

                    AppTable appTable = new AppTable();
                    appTable.setName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                    appTable.setPackageId(packageInfo.packageName);
                    mAppDao.insert(appTable);
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Sends the default parameter set (op=get_search_list, view=json) and parses the reply as a
     * Search array; the result is null on a failed request, an empty body or malformed JSON.
     */
    public Search[] getSearchDB() {
        Result result = Http.request()
                .url(getUrl())
                .post(getParams(QUERY, null))
                .tag(getTag(SEARCH_QUERY))
                .send();

        Search[] searchs = null;
        if (result.isSuccess()) {
            String stringResult = (String) result.getResult();
            if (stringResult != null) {
                try {
                    searchs = App.gson().fromJson(stringResult, Search[].class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

        }

        return searchs;
    }

    /**
     * Returns 0 when the DAO is unavailable; the long count is narrowed to int.
     */
    public int getSearchDbCount() {
        int count = 0;
        if (mSearchDao != null) {
            count = (int) mSearchDao.count();
        }
        return count;
    }

    /**
     * Records a selected suggestion: if a row with the same title exists, only its timestamp is
     * refreshed; otherwise a new history row is written.
     */
    public void insertHistory(String title, String type, String itemJson) {
        synchronized (Lock) {
            if (mHistoryDao == null) {
                return;
            }

            Database database = mHistoryDao.getDatabase();
            database.beginTransaction();

            try {
                List<HistoryTable> list = mHistoryDao
                        .queryBuilder()
                        .where(HistoryTableDao.Properties.Title.eq(title))
                        .limit(1)
                        .list();

                // The return inside try still runs the finally block, and because the transaction
                // was marked successful first, the timestamp update is committed.
                for (HistoryTable i : list) {
                    i.setTimestamp(Utils.nowTimestampMillis());
                    mHistoryDao.update(i);
                    database.setTransactionSuccessful();
                    return;
                }

                // The item JSON is parsed only to pull out app_id, which becomes the row's
                // packageId so removeHistory can find it by package.
                Search searchItem = App.gson().fromJson(itemJson, Search.class);
                HistoryTable historyTable = new HistoryTable();
                historyTable.setTitle(title);
                historyTable.setJson(itemJson);
                historyTable.setType(type);
                historyTable.setHistory(true);

                // If the JSON does not parse, the exception is swallowed and no row is inserted.
                if (searchItem != null && searchItem.getApp_id() != null) {
                    historyTable.setPackageId(searchItem.getApp_id());
                }

                historyTable.setTimestamp(Utils.nowTimestampMillis());

                mHistoryDao.insertOrReplace(historyTable);

                database.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Reports an installed-app selection to the server as the "installed" request type; when
     * offline, returns an OFFLINE result without sending anything.
     */
    public Result log(String installedAppTitle, String installedAppId) {
        if (!Utils.isOnline()) {
            return new Result(moo.locker.core.Error.OFFLINE);
        }

        Bundle bundle = new Bundle();
        bundle.putString(INSTALLED_APP_TITLE, installedAppTitle);
        bundle.putString(INSTALLED_APP_ID, installedAppId);

        return Http.request()
                .url(Link.SEARCH_URL)
                .post(getParams("installed", bundle))
                .tag("search_log")
                .send();
    }

    /**
     * Results arrive only through the listener, because android.widget.Filter runs
     * performFiltering on a worker thread and publishResults afterwards on the thread that owns
     * the filter.
     */
    public List<Search> query(final Context context, final String constraint, final int limit, final long simulatedDelay,
                              final OnFindSuggestionsListener listener, final boolean withOffer) {

        // A new list is created for each call, so concurrent queries do not share suggestions.
        final List<AppSuggestion> sSearchSuggestions = new ArrayList<>();

        new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                try {
                    // Waits the given number of milliseconds on the worker thread before reading
                    // the database.
                    Thread.sleep(simulatedDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                FilterResults results = new FilterResults();

                // Remote results are used only when the search table has rows and withOffer is
                // set; an empty constraint gives the pattern "%%", which matches every title.
                if (mSearchDao.count() > 0 && withOffer) {
                    List<SearchTable> cashbacks = mSearchDao
                            .queryBuilder()
                            .where(SearchTableDao.Properties.Title.like("%" + charSequence + "%"))
                            .where(SearchTableDao.Properties.Type.eq("cashback"))
                            .orderAsc(SearchTableDao.Properties.Id)
                            .limit(6)
                            .list();

                    for (SearchTable i : cashbacks) {
                        // Up to 6 cashback rows are read, but only the first 2 are kept.
                        if (sSearchSuggestions.size() < 2) {
                            Search searchItem = App.gson().fromJson(i.getJson(), Search.class);
                            sSearchSuggestions.add(new AppSuggestion(i.getId(), searchItem.title, i.getJson(), false));
                        }
                    }

                    List<SearchTable> offers = mSearchDao
                            .queryBuilder()
                            .where(SearchTableDao.Properties.Title.like("%" + charSequence + "%"))
                            .where(SearchTableDao.Properties.Type.eq("offer"))
                            .orderAsc(SearchTableDao.Properties.Id)
                            .limit(6)
                            .list();

                    for (SearchTable i : offers) {
                        Search searchItem = App.gson().fromJson(i.getJson(), Search.class);
                        // Offers fill the list up to 4 entries and skip apps that are already
                        // installed; with 2 cashbacks kept, at most 2 offers are added.
                        if (sSearchSuggestions.size() < 4 && !Utils.isAppInstalled(searchItem.app_id)) {
                            sSearchSuggestions.add(new AppSuggestion(i.getId(), searchItem.title, i.getJson(), false));
                        }
                    }
                }

                // A web-search entry for the typed text is always added after the remote results,
                // with the current time in milliseconds as its id.
                Search search = new Search();
                search.title = charSequence.toString();
                search.type = "web";

                AppSuggestion web = new AppSuggestion(
                        new Date().getTime(),
                        charSequence.toString(),
                        App.gson().toJson(search),
                        false
                );

                sSearchSuggestions.add(web);

                // Local app matches are looked up only for non-empty input, so an empty query
                // never shows installed apps.
                if (constraint.length() > 0) {
                    List<AppTable> suggestions = mAppDao
                            .queryBuilder()
                            .where(AppTableDao.Properties.Name.like("%" + charSequence + "%"))
                            .limit(4)
                            .list();

                    for (AppTable suggestion : suggestions) {
                        Search item = new Search();
                        item.title = suggestion.getName();
                        item.app_id = suggestion.getPackageId();
                        item.type = "offer";

                        // Each app match is put at index 0, so up to 4 apps come first in reverse
                        // query order, as "offer" items carrying their package id. Example: 2
                        // cashbacks, 2 offers, the web entry and 4 apps give 9 suggestions, with
                        // the apps first.
                        sSearchSuggestions.add(0, new AppSuggestion(
                                suggestion.getId(),
                                suggestion.getName(),
                                App.gson().toJson(item),
                                false
                        ));
                    }
                }

                results.values = sSearchSuggestions;
                results.count = sSearchSuggestions.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                if (listener != null) {
                    listener.onResults((List<AppSuggestion>) results.values);
                }
            }
        }.filter(constraint);

        return null;
    }

    /**
     * Deletes at most one history row with the given package id, because of the limit of 1.
     */
    public void removeHistory(String packageId) {
        synchronized (Lock) {
            if (mHistoryDao == null) {
                return;
            }

            Database database = mHistoryDao.getDatabase();
            database.beginTransaction();

            try {
                List<HistoryTable> tables = mHistoryDao
                        .queryBuilder()
                        .where(HistoryTableDao.Properties.PackageId.eq(packageId))
                        .limit(1)
                        .list();

                for (HistoryTable i : tables) {
                    mHistoryDao.delete(i);
                }

                database.setTransactionSuccessful();
            } catch (Exception ignored) {

            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Gives "SearchBackend.searchDB" for SEARCH_QUERY and only "SearchBackend." for any other
     * value.
     */
    private String getTag(int type) {
        String tag = "SearchBackend.";
        switch (type) {
            case SEARCH_QUERY:
                tag += "searchDB";
                break;
        }
        return tag;
    }

}
