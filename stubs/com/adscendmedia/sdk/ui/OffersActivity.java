// Stand-in for the AdscendMedia offer wall (ad network; replaced here by a stand-in with no offers).
package com.adscendmedia.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Hashtable;

public class OffersActivity extends Activity {
    public static final String SUB_ID_2 = "sub_id_2";
    public static final String SUB_ID_3 = "sub_id_3";
    public static final String SUB_ID_4 = "sub_id_4";

    public static Intent getIntentForOfferWall(Context context, String publisherId, String adwallId, String subId,
                                               Hashtable<String, String> extraParams) {
        Intent intent = new Intent(context, OffersActivity.class);
        intent.putExtra("publisher_id", publisherId);
        intent.putExtra("adwall_id", adwallId);
        intent.putExtra("sub_id", subId);
        intent.putExtra("extra_params", extraParams);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView empty = new TextView(this);
        empty.setGravity(Gravity.CENTER);
        empty.setText("No offers available");
        setContentView(empty);
    }
}
