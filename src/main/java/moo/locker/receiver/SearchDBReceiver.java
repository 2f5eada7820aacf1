/*
 * When permission is present, it fetches search records with SearchBackend.getSearchDB on an
 * AsyncTask's background thread and stores them with addSearchData. onReceive sets both fields
 * before execute, and the inner task reads them through the outer instance.
 */
package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.Search;
import moo.locker.util.Utils;

public class SearchDBReceiver extends BroadcastReceiver {

    private SearchBackend mSearchBackend;
    private Context mContext;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(!Utils.hasPermission(context))
            return;
        mContext = context;
        mSearchBackend = new SearchBackend(context);
        new NetworkAccess().execute();
    }

    public class NetworkAccess extends AsyncTask<Void, Void, Search[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Search[] doInBackground(Void[] params) {
            // A null result skips the store step, and the task then passes null on as its result.
            Search[] search = mSearchBackend.getSearchDB();
            if(search!=null){
                mSearchBackend.addSearchData(search);
            }
            return search;
        }

        @Override
        protected void onPostExecute(Search[] result) {
            super.onPostExecute(result);
        }

    }
}
