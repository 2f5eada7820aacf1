/*
 * Checks connectivity through NetworkUtils.isConnected on each broadcast it receives and reports
 * the result to the listener given at construction.
 */
package com.video.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    private ConnectivityListener listener;

    public NetworkReceiver(ConnectivityListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received intent triggers exactly one callback, whatever its action.
        if (NetworkUtils.isConnected(context)){
            listener.onConnected();
        }else{
            listener.onDisconnected();
        }
    }

    public interface ConnectivityListener {

        void onConnected();
        void onDisconnected();
    }
}
