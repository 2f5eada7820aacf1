/*
 * Shows a debug dialog that lets someone view and change many global flags and four text settings
 * held as static fields on Config, then restarts the app's launch activity. onCreateDialog
 * inflates the layout, looks up every widget and pre-fills the text fields. onStart copies each
 * Config flag into its switch and only then attaches this fragment as the listener.
 * onCheckedChanged writes each toggle straight back to Config, and onPause detaches the listeners
 * again. Text edits reach Config only when OK is pressed, and a field is applied only if it is
 * non-empty.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import com.moo.booster.thor.R;

import torvito.core.Config;
import torvito.util.Utils;

/**
 * One instance serves as the checked-change listener for every switch, so onCheckedChanged tells
 * them apart by view id rather than by which field fired.
 */
public class DebugDialog extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Shows and edits Config.trackingPrefix. It is pre-filled in onCreateDialog and written back
     * in the OK handler only when non-empty.
     */
    private EditText dbmEditText;
    /**
     * Holds Config.trackingSuffix, not a value named after the first key. The same pairing is used
     * when reading it back on OK.
     */
    private EditText dbmKeyFirstEditText;
    /**
     * Holds Config.debugPrefix, both when filled and when read back.
     */
    private EditText dbmKeySecondEditText;
    /**
     * Holds Config.debugSuffix, both when filled and when read back.
     */
    private EditText dbmKeyThirdEditText;
    /**
     * Its text is rebuilt on every onStart, so it shows the Config values current at that moment.
     */
    private TextView versionText;
    /**
     * Each switch field mirrors one Config boolean. It is found in onCreateDialog, given its state
     * and listener in onStart, and has its listener removed in onPause. A switch missing from any
     * of those steps would stop syncing with Config.
     */
    private SwitchCompat primarySwitch;
    private SwitchCompat facebookSwitch;
    private SwitchCompat videoSwitch;
    private SwitchCompat updateSwitch;
    private SwitchCompat migrateSwitch;
    private SwitchCompat forceMigrateSwitch;
    private SwitchCompat forceSwitch;
    private SwitchCompat inStoreSwitch;
    private SwitchCompat retentionSwitch;
    private SwitchCompat cashbackSwitch;
    private SwitchCompat sampleSwitch;
    private SwitchCompat dailyClaimSwitch;
    private SwitchCompat webviewClickSwitch;
    private SwitchCompat lockscreenPrioritySwitch;
    private SwitchCompat facebookNoCoinSwitch;
    private SwitchCompat trialpaySwitch;
    private SwitchCompat peanutlabSwitch;
    private SwitchCompat pollfishSwitch;
    private SwitchCompat enableCashbackSwitch;
    private SwitchCompat staffSwitch;
    private SwitchCompat enableGigSwitch;
    private SwitchCompat enableInviteSwitch;
    private SwitchCompat mopubSwitch;
    private SwitchCompat fyberSwitch;
    private SwitchCompat adcolonySwitch;
    private SwitchCompat shutdownSwitch;
    private SwitchCompat enableSearchRedirectSwitch;
    private SwitchCompat redeemSwitch;
    private SwitchCompat policeSwitch;
    private SwitchCompat noticeControlSwitch;
    private SwitchCompat autoDownloadSwitch;
    private SwitchCompat doubleCoinSwitch;
    private SwitchCompat enableAdscendmediaSwitch;
    private SwitchCompat gigsTaskSwitch;
    private SwitchCompat codeSwitch;
    private SwitchCompat appUsageSwitch;
    private SwitchCompat questSwitch;
    private SwitchCompat enableYoutubeViewSwitch;
    private SwitchCompat intercomSwitch;
    private SwitchCompat synevikSwitch;
    private SwitchCompat enableGamblingSwitch;
    private SwitchCompat enableGooglePaySwitch;
    private SwitchCompat enableAutoRedirectPageSwitch;
    private SwitchCompat profileControlSwitch;
    private SwitchCompat enableIronsourceSwitch;
    private SwitchCompat enableGigsVideoContinuousSwitch;
    private SwitchCompat enableEmbedControlWebview;
    private SwitchCompat enableEmbedDoubleVideo;
    private SwitchCompat forceScreenshotNotification;
    private SwitchCompat gigClutterSwitch;

    /**
     * When args is null an empty Bundle is put in its place, so getArguments() never returns null
     * for a fragment built here. The code shown never reads these arguments.
     */
    public static DebugDialog newInstance(Bundle args) {
        DebugDialog fragment = new DebugDialog();

        if (args == null) {
            args = new Bundle();
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs for every switch this fragment listens to, both for user taps and for any later
     * setChecked call while the listener is attached.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The Config field is written at once, before OK is pressed, so cancelling or dismissing
        // the dialog does not undo a toggle. An id with no case here falls through and changes
        // nothing. For example, turning the staff switch on sets Config.staffEnabled to true at
        // that moment.
        switch (buttonView.getId()) {
            // The id and the Config field do not share a name. This switch drives
            // Config.primaryEnabled.
            case R.id.torvito_switch:
                Config.primaryEnabled = isChecked;
                break;

            case R.id.trialpay_switch:
                Config.trialpayEnabled = isChecked;
                break;

            case R.id.peanutlab_switch:
                Config.peanutlabEnabled = isChecked;
                break;

            case R.id.pollfish_switch:
                Config.pollfishEnabled = isChecked;
                break;

            case R.id.facebook_no_coin_switch:
                Config.facebookNoCoinEnabled = isChecked;
                break;

            case R.id.facebook_switch:
                Config.facebookEnabled = isChecked;
                break;

            case R.id.webview_click_switch:
                Config.webviewClickEnabled = isChecked;
                break;

            case R.id.lockscreen_priority_switch:
                Config.lockscreenPriorityEnabled = isChecked;
                break;

            case R.id.video_switch:
                Config.videoEnabled = isChecked;
                break;

            case R.id.force_switch:
                Config.forceEnabled = isChecked;
                break;

            case R.id.force_migrate_switch:
                Config.forceMigrateEnabled = isChecked;
                break;

            case R.id.update_switch:
                Config.updateEnabled = isChecked;
                break;

            case R.id.migrate_switch:
                Config.migrateEnabled = isChecked;
                break;

            case R.id.in_store_switch:
                Config.inStoreEnabled = isChecked;
                break;

            case R.id.retention_switch:
                Config.retentionEnabled = isChecked;
                break;

            case R.id.cashback_switch:
                Config.cashbackEnabled = isChecked;
                break;

            case R.id.sample_switch:
                Config.sampleEnabled = isChecked;
                break;

            case R.id.daily_claim_switch:
                Config.dailyClaimEnabled = isChecked;
                break;

            case R.id.enable_cashback_switch:
                Config.enableCashback = isChecked;
                break;

            case R.id.staff_switch:
                Config.staffEnabled = isChecked;
                break;

            case R.id.enable_gig_switch:
                Config.gigEnabled = isChecked;
                break;

            case R.id.enable_invite_switch:
                Config.enableInvite = isChecked;
                break;

            case R.id.mopub_switch:
                Config.mopubEnabled = isChecked;
                break;

            case R.id.fyber_switch:
                Config.fyberEnabled = isChecked;
                break;

            case R.id.adcolony_switch:
                Config.adcolonyEnabled = isChecked;
                break;

            case R.id.shutdown_switch:
                Config.shutdownEnabled = isChecked;
                break;

            // This id has no _switch suffix but is handled like the others and sets
            // Config.searchRedirectEnabled.
            case R.id.enable_search_redirect:
                Config.searchRedirectEnabled = isChecked;
                break;

            case R.id.redeem_switch:
                Config.redeemEnabled = isChecked;
                break;

            case R.id.is_police_switch:
                Config.policeEnabled = isChecked;
                break;

            case R.id.notice_control_switch:
                Config.noticeControlEnabled = isChecked;
                break;

            case R.id.auto_download_switch:
                Config.autoDownloadEnabled = isChecked;
                break;

            case R.id.double_coin_switch:
                Config.doubleCoinEnabled = isChecked;
                break;

            case R.id.enable_adscendmedia_switch:
                Config.adscendmediaEnabled = isChecked;
                break;

            case R.id.gigs_task_switch:
                Config.gigsTaskEnabled = isChecked;
                break;

            // The mapping here, not the id name, decides the field: moocode_switch sets
            // Config.codeEnabled.
            case R.id.moocode_switch:
                Config.codeEnabled = isChecked;
                break;

            case R.id.app_usage_switch:
                Config.appUsageEnabled = isChecked;
                break;

            case R.id.quest_switch:
                Config.questEnabled = isChecked;
                break;

            case R.id.is_enable_youtube_view_switch:
                Config.youtubeViewEnabled = isChecked;
                break;

            case R.id.intercom_switch:
                Config.intercomEnabled = isChecked;
                break;

            case R.id.synevik_switch:
                Config.synevikEnabled = isChecked;
                break;

            case R.id.enable_gambling_switch:
                Config.gamblingEnabled = isChecked;
                break;

            case R.id.enable_google_pay_switch:
                Config.googlePayEnabled = isChecked;
                break;

            case R.id.enable_auto_redirect_page_switch:
                Config.autoRedirectPageEnabled = isChecked;
                break;

            case R.id.profile_control_switch:
                Config.profileControlEnabled = isChecked;
                break;

            case R.id.enable_ironsource_switch:
                Config.ironsourceEnabled = isChecked;
                break;

            case R.id.enable_gigs_video_continuous_switch:
                Config.gigsVideoContinuousEnabled = isChecked;
                break;

            case R.id.gig_clutter_switch:
                Config.gigClutterEnabled = isChecked;
                break;

            case R.id.enable_embed_control_webview:
                Config.embedControlWebviewEnabled = isChecked;
                break;

            case R.id.enable_embed_double_video:
                Config.embedDoubleVideoEnabled = isChecked;
                break;

            // This id and its Config field both lack the usual Switch or _switch naming, like the
            // two embed ids above.
            case R.id.force_screenshot_notification:
                Config.forceScreenshotNotificationEnabled = isChecked;
                break;
        }
    }

    /**
     * The dialog fragment calls this before onStart, so every widget field is assigned here before
     * onStart and onPause dereference it.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView. Layout params on the layout's root element therefore have no parent to apply
        // to.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug, null);
        versionText = (TextView) view.findViewById(R.id.version);
        primarySwitch = (SwitchCompat) view.findViewById(R.id.torvito_switch);
        facebookSwitch = (SwitchCompat) view.findViewById(R.id.facebook_switch);
        facebookNoCoinSwitch = (SwitchCompat) view.findViewById(R.id.facebook_no_coin_switch);
        videoSwitch = (SwitchCompat) view.findViewById(R.id.video_switch);
        trialpaySwitch = (SwitchCompat) view.findViewById(R.id.trialpay_switch);
        peanutlabSwitch = (SwitchCompat) view.findViewById(R.id.peanutlab_switch);
        pollfishSwitch = (SwitchCompat) view.findViewById(R.id.pollfish_switch);
        updateSwitch = (SwitchCompat) view.findViewById(R.id.update_switch);
        migrateSwitch = (SwitchCompat) view.findViewById(R.id.migrate_switch);
        forceMigrateSwitch = (SwitchCompat) view.findViewById(R.id.force_migrate_switch);
        forceSwitch = (SwitchCompat) view.findViewById(R.id.force_switch);
        inStoreSwitch = (SwitchCompat) view.findViewById(R.id.in_store_switch);
        retentionSwitch = (SwitchCompat) view.findViewById(R.id.retention_switch);
        cashbackSwitch = (SwitchCompat) view.findViewById(R.id.cashback_switch);
        sampleSwitch = (SwitchCompat) view.findViewById(R.id.sample_switch);
        dailyClaimSwitch = (SwitchCompat) view.findViewById(R.id.daily_claim_switch);
        webviewClickSwitch = (SwitchCompat) view.findViewById(R.id.webview_click_switch);
        lockscreenPrioritySwitch = (SwitchCompat) view.findViewById(R.id.lockscreen_priority_switch);
        redeemSwitch = (SwitchCompat) view.findViewById(R.id.redeem_switch);
        enableCashbackSwitch = (SwitchCompat) view.findViewById(R.id.enable_cashback_switch);
        staffSwitch = (SwitchCompat) view.findViewById(R.id.staff_switch);
        enableGigSwitch = (SwitchCompat) view.findViewById(R.id.enable_gig_switch);
        enableInviteSwitch = (SwitchCompat) view.findViewById(R.id.enable_invite_switch);
        mopubSwitch = (SwitchCompat) view.findViewById(R.id.mopub_switch);
        fyberSwitch = (SwitchCompat) view.findViewById(R.id.fyber_switch);
        adcolonySwitch = (SwitchCompat) view.findViewById(R.id.adcolony_switch);
        shutdownSwitch = (SwitchCompat) view.findViewById(R.id.shutdown_switch);
        enableSearchRedirectSwitch = (SwitchCompat) view.findViewById(R.id.enable_search_redirect);
        // The four text fields are filled once, at creation. Unlike the switches, they are not
        // refreshed in onStart, so their text reflects Config as it stood when the dialog was
        // built.
        dbmEditText = (EditText) view.findViewById(R.id.dbm);
        dbmKeyFirstEditText = (EditText) view.findViewById(R.id.dbm_key_torvito);
        dbmKeySecondEditText = (EditText) view.findViewById(R.id.dbm_key_getmoocash);
        dbmKeyThirdEditText = (EditText) view.findViewById(R.id.dbm_key_uploadhub);
        dbmEditText.setText(Config.trackingPrefix);
        // The second and third fields show the debug pair, while the first key field shows
        // trackingSuffix on the line below.
        dbmKeySecondEditText.setText(Config.debugPrefix);
        dbmKeyThirdEditText.setText(Config.debugSuffix);
        dbmKeyFirstEditText.setText(Config.trackingSuffix);
        policeSwitch = (SwitchCompat) view.findViewById(R.id.is_police_switch);
        noticeControlSwitch = (SwitchCompat) view.findViewById(R.id.notice_control_switch);
        autoDownloadSwitch = (SwitchCompat) view.findViewById(R.id.auto_download_switch);
        doubleCoinSwitch = (SwitchCompat) view.findViewById(R.id.double_coin_switch);
        enableAdscendmediaSwitch = (SwitchCompat) view.findViewById(R.id.enable_adscendmedia_switch);
        gigsTaskSwitch = (SwitchCompat) view.findViewById(R.id.gigs_task_switch);
        codeSwitch = (SwitchCompat) view.findViewById(R.id.moocode_switch);
        appUsageSwitch = (SwitchCompat) view.findViewById(R.id.app_usage_switch);
        questSwitch = (SwitchCompat) view.findViewById(R.id.quest_switch);
        enableYoutubeViewSwitch = (SwitchCompat) view.findViewById(R.id.is_enable_youtube_view_switch);
        intercomSwitch = (SwitchCompat) view.findViewById(R.id.intercom_switch);
        synevikSwitch = (SwitchCompat) view.findViewById(R.id.synevik_switch);
        enableGamblingSwitch = (SwitchCompat) view.findViewById(R.id.enable_gambling_switch);
        enableGooglePaySwitch = (SwitchCompat) view.findViewById(R.id.enable_google_pay_switch);
        enableAutoRedirectPageSwitch = (SwitchCompat) view.findViewById(R.id.enable_auto_redirect_page_switch);
        profileControlSwitch = (SwitchCompat) view.findViewById(R.id.profile_control_switch);
        enableIronsourceSwitch = (SwitchCompat) view.findViewById(R.id.enable_ironsource_switch);
        enableGigsVideoContinuousSwitch = (SwitchCompat) view.findViewById(R.id.enable_gigs_video_continuous_switch);
        enableEmbedControlWebview = (SwitchCompat) view.findViewById(R.id.enable_embed_control_webview);
        enableEmbedDoubleVideo = (SwitchCompat) view.findViewById(R.id.enable_embed_double_video);
        forceScreenshotNotification = (SwitchCompat) view.findViewById(R.id.force_screenshot_notification);
        gigClutterSwitch = (SwitchCompat) view.findViewById(R.id.gig_clutter_switch);

        // The two device fields are display only. Their text is filled from Utils and never read
        // back, so editing them changes nothing.
        EditText deviceId = (EditText) view.findViewById(R.id.device_id);
        deviceId.setText(Utils.getAndroidId());
        EditText deviceImei = (EditText) view.findViewById(R.id.device_imei);
        deviceImei.setText(Utils.getDeviceId());

        // When Config.isVariantF is set, the gambling switch is hidden but still bound in onStart.
        // Config.gamblingEnabled is still copied into the hidden view but cannot be toggled from
        // this dialog.
        if (Config.isVariantF) {
            enableGamblingSwitch.setVisibility(View.GONE);
        }

        // Only a positive button is set. Any other way of dismissing the dialog skips the text
        // write-back and the relaunch, while switch changes already made stay in Config.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                    // An empty field keeps the old value. For example, clearing this field and
                    // pressing OK leaves Config.trackingPrefix unchanged, so none of the four
                    // values can be set to an empty string here.
                    if (dbmEditText.getText().toString().length() > 0) {
                        Config.trackingPrefix = dbmEditText.getText().toString();
                    }

                    // The first key field writes trackingSuffix, matching what onCreateDialog put
                    // into it.
                    if (dbmKeyFirstEditText.getText().toString().length() > 0) {
                        Config.trackingSuffix = dbmKeyFirstEditText.getText().toString();
                    }

                    // Writes debugPrefix, the same value onCreateDialog showed in this field.
                    if (dbmKeySecondEditText.getText().toString().length() > 0) {
                        Config.debugPrefix = dbmKeySecondEditText.getText().toString();
                    }

                    // Writes debugSuffix, the same value onCreateDialog showed in this field.
                    if (dbmKeyThirdEditText.getText().toString().length() > 0) {
                        Config.debugSuffix = dbmKeyThirdEditText.getText().toString();
                    }

                    // Relaunch the app's launch activity.
                    Intent intent = getContext().getPackageManager()
                            .getLaunchIntentForPackage(getContext().getPackageName());
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the launch activity is already in the task,
                    // the activities above it are finished and the launch activity is brought to
                    // the front. Code that reads Config while starting up then sees the new
                    // values.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started through the fragment, so it needs an attached host. The new values
                    // live only in the static Config fields; no saving to storage happens here.
                    startActivity(intent);
                })
                .create();
    }

    /**
     * Pairs with onStart, which re-attaches these listeners each time the fragment becomes visible
     * again.
     */
    @Override
    public void onPause() {
        // Detaching every listener means that when onStart next pushes Config into the switches,
        // those setChecked calls do not echo back through onCheckedChanged.
        super.onPause();

        primarySwitch.setOnCheckedChangeListener(null);
        facebookSwitch.setOnCheckedChangeListener(null);
        videoSwitch.setOnCheckedChangeListener(null);
        updateSwitch.setOnCheckedChangeListener(null);
        migrateSwitch.setOnCheckedChangeListener(null);
        forceMigrateSwitch.setOnCheckedChangeListener(null);
        forceSwitch.setOnCheckedChangeListener(null);
        inStoreSwitch.setOnCheckedChangeListener(null);
        retentionSwitch.setOnCheckedChangeListener(null);
        cashbackSwitch.setOnCheckedChangeListener(null);
        sampleSwitch.setOnCheckedChangeListener(null);
        dailyClaimSwitch.setOnCheckedChangeListener(null);
        webviewClickSwitch.setOnCheckedChangeListener(null);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(null);
        facebookNoCoinSwitch.setOnCheckedChangeListener(null);
        trialpaySwitch.setOnCheckedChangeListener(null);
        peanutlabSwitch.setOnCheckedChangeListener(null);
        pollfishSwitch.setOnCheckedChangeListener(null);
        enableCashbackSwitch.setOnCheckedChangeListener(null);
        staffSwitch.setOnCheckedChangeListener(null);
        enableGigSwitch.setOnCheckedChangeListener(null);
        enableInviteSwitch.setOnCheckedChangeListener(null);
        mopubSwitch.setOnCheckedChangeListener(null);
        fyberSwitch.setOnCheckedChangeListener(null);
        adcolonySwitch.setOnCheckedChangeListener(null);
        shutdownSwitch.setOnCheckedChangeListener(null);
        enableSearchRedirectSwitch.setOnCheckedChangeListener(null);
        redeemSwitch.setOnCheckedChangeListener(null);
        policeSwitch.setOnCheckedChangeListener(null);
        noticeControlSwitch.setOnCheckedChangeListener(null);
        autoDownloadSwitch.setOnCheckedChangeListener(null);
        doubleCoinSwitch.setOnCheckedChangeListener(null);
        enableAdscendmediaSwitch.setOnCheckedChangeListener(null);
        gigsTaskSwitch.setOnCheckedChangeListener(null);
        codeSwitch.setOnCheckedChangeListener(null);
        appUsageSwitch.setOnCheckedChangeListener(null);
        questSwitch.setOnCheckedChangeListener(null);
        enableYoutubeViewSwitch.setOnCheckedChangeListener(null);
        intercomSwitch.setOnCheckedChangeListener(null);
        synevikSwitch.setOnCheckedChangeListener(null);
        enableGamblingSwitch.setOnCheckedChangeListener(null);
        enableGooglePaySwitch.setOnCheckedChangeListener(null);
        enableAutoRedirectPageSwitch.setOnCheckedChangeListener(null);
        profileControlSwitch.setOnCheckedChangeListener(null);
        enableIronsourceSwitch.setOnCheckedChangeListener(null);
        enableGigsVideoContinuousSwitch.setOnCheckedChangeListener(null);
        enableEmbedControlWebview.setOnCheckedChangeListener(null);
        enableEmbedDoubleVideo.setOnCheckedChangeListener(null);
        forceScreenshotNotification.setOnCheckedChangeListener(null);
        // This is the last switch that must be unbound. A new switch needs a matching line here,
        // next to its binding in onStart.
        gigClutterSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Runs each time the dialog becomes visible, including after returning from another screen.
     * The switches therefore always restart from the current Config values.
     */
    @Override
    public void onStart() {
        // Called first so the dialog is shown by the base class before its widgets are filled in.
        super.onStart();
        // The Sub Analytics line stays blank unless Config.isAltDomain is true, in which case
        // getAltGaTrackingId() supplies it. The labels are fixed strings, and each is followed by
        // the Config value written next to it in this expression.
        versionText.setText(Utils.getPackageName()
                + ", " + Utils.getVersionName()
                + "\nMain Analytics id:" + Config.gaTrackingId
                + "\nSub Analytics id:" + (Config.isAltDomain ? Config.getAltGaTrackingId() : "")
                + "\nFyber id:" + Config.facebookSecret
                + "\nMoPub id:" + Config.oneSignalKey
                + "\nFb Analytics id:" + Config.getFacebookAppId()
                + "\nManufacturer:" + Build.MANUFACTURER + "\n");

        // The state is set before the listener is attached, so this initial sync fires no
        // callback. For example, with Config.primaryEnabled true the switch shows as checked and
        // Config is not written again.
        primarySwitch.setChecked(Config.primaryEnabled);
        // From here on, a tap on this switch runs onCheckedChanged and updates
        // Config.primaryEnabled.
        primarySwitch.setOnCheckedChangeListener(this);

        facebookSwitch.setChecked(Config.facebookEnabled);
        facebookSwitch.setOnCheckedChangeListener(this);

        videoSwitch.setChecked(Config.videoEnabled);
        videoSwitch.setOnCheckedChangeListener(this);

        updateSwitch.setChecked(Config.updateEnabled);
        updateSwitch.setOnCheckedChangeListener(this);

        migrateSwitch.setChecked(Config.migrateEnabled);
        migrateSwitch.setOnCheckedChangeListener(this);

        forceMigrateSwitch.setChecked(Config.forceMigrateEnabled);
        forceMigrateSwitch.setOnCheckedChangeListener(this);

        forceSwitch.setChecked(Config.forceEnabled);
        forceSwitch.setOnCheckedChangeListener(this);

        inStoreSwitch.setChecked(Config.inStoreEnabled);
        inStoreSwitch.setOnCheckedChangeListener(this);

        retentionSwitch.setChecked(Config.retentionEnabled);
        retentionSwitch.setOnCheckedChangeListener(this);

        cashbackSwitch.setChecked(Config.cashbackEnabled);
        cashbackSwitch.setOnCheckedChangeListener(this);

        sampleSwitch.setChecked(Config.sampleEnabled);
        sampleSwitch.setOnCheckedChangeListener(this);

        dailyClaimSwitch.setChecked(Config.dailyClaimEnabled);
        dailyClaimSwitch.setOnCheckedChangeListener(this);

        webviewClickSwitch.setChecked(Config.webviewClickEnabled);
        webviewClickSwitch.setOnCheckedChangeListener(this);

        lockscreenPrioritySwitch.setChecked(Config.lockscreenPriorityEnabled);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(this);

        facebookNoCoinSwitch.setChecked(Config.facebookNoCoinEnabled);
        facebookNoCoinSwitch.setOnCheckedChangeListener(this);

        trialpaySwitch.setChecked(Config.trialpayEnabled);
        trialpaySwitch.setOnCheckedChangeListener(this);

        peanutlabSwitch.setChecked(Config.peanutlabEnabled);
        peanutlabSwitch.setOnCheckedChangeListener(this);

        pollfishSwitch.setChecked(Config.pollfishEnabled);
        pollfishSwitch.setOnCheckedChangeListener(this);

        // This switch and its neighbour cashbackSwitch read different Config fields,
        // enableCashback and cashbackEnabled, and each is written by its own case in
        // onCheckedChanged.
        enableCashbackSwitch.setChecked(Config.enableCashback);
        enableCashbackSwitch.setOnCheckedChangeListener(this);

        staffSwitch.setChecked(Config.staffEnabled);
        staffSwitch.setOnCheckedChangeListener(this);

        enableGigSwitch.setChecked(Config.gigEnabled);
        enableGigSwitch.setOnCheckedChangeListener(this);

        // Reads Config.enableInvite, the same field the enable_invite_switch case writes.
        enableInviteSwitch.setChecked(Config.enableInvite);
        enableInviteSwitch.setOnCheckedChangeListener(this);

        mopubSwitch.setChecked(Config.mopubEnabled);
        mopubSwitch.setOnCheckedChangeListener(this);

        fyberSwitch.setChecked(Config.fyberEnabled);
        fyberSwitch.setOnCheckedChangeListener(this);

        adcolonySwitch.setChecked(Config.adcolonyEnabled);
        adcolonySwitch.setOnCheckedChangeListener(this);

        shutdownSwitch.setChecked(Config.shutdownEnabled);
        shutdownSwitch.setOnCheckedChangeListener(this);

        enableSearchRedirectSwitch.setChecked(Config.searchRedirectEnabled);
        enableSearchRedirectSwitch.setOnCheckedChangeListener(this);

        redeemSwitch.setChecked(Config.redeemEnabled);
        redeemSwitch.setOnCheckedChangeListener(this);

        policeSwitch.setChecked(Config.policeEnabled);
        policeSwitch.setOnCheckedChangeListener(this);

        noticeControlSwitch.setChecked(Config.noticeControlEnabled);
        noticeControlSwitch.setOnCheckedChangeListener(this);

        autoDownloadSwitch.setChecked(Config.autoDownloadEnabled);
        autoDownloadSwitch.setOnCheckedChangeListener(this);

        doubleCoinSwitch.setChecked(Config.doubleCoinEnabled);
        doubleCoinSwitch.setOnCheckedChangeListener(this);

        enableAdscendmediaSwitch.setChecked(Config.adscendmediaEnabled);
        enableAdscendmediaSwitch.setOnCheckedChangeListener(this);

        gigsTaskSwitch.setChecked(Config.gigsTaskEnabled);
        gigsTaskSwitch.setOnCheckedChangeListener(this);

        codeSwitch.setChecked(Config.codeEnabled);
        codeSwitch.setOnCheckedChangeListener(this);

        appUsageSwitch.setChecked(Config.appUsageEnabled);
        appUsageSwitch.setOnCheckedChangeListener(this);

        questSwitch.setChecked(Config.questEnabled);
        questSwitch.setOnCheckedChangeListener(this);

        enableYoutubeViewSwitch.setChecked(Config.youtubeViewEnabled);
        enableYoutubeViewSwitch.setOnCheckedChangeListener(this);

        intercomSwitch.setChecked(Config.intercomEnabled);
        intercomSwitch.setOnCheckedChangeListener(this);

        synevikSwitch.setChecked(Config.synevikEnabled);
        synevikSwitch.setOnCheckedChangeListener(this);

        // Bound even when hidden for variant F, so the hidden switch still carries the current
        // Config.gamblingEnabled value.
        enableGamblingSwitch.setChecked(Config.gamblingEnabled);
        enableGamblingSwitch.setOnCheckedChangeListener(this);

        enableGooglePaySwitch.setChecked(Config.googlePayEnabled);
        enableGooglePaySwitch.setOnCheckedChangeListener(this);

        enableAutoRedirectPageSwitch.setChecked(Config.autoRedirectPageEnabled);
        enableAutoRedirectPageSwitch.setOnCheckedChangeListener(this);

        profileControlSwitch.setChecked(Config.profileControlEnabled);
        profileControlSwitch.setOnCheckedChangeListener(this);

        enableIronsourceSwitch.setChecked(Config.ironsourceEnabled);
        enableIronsourceSwitch.setOnCheckedChangeListener(this);

        enableGigsVideoContinuousSwitch.setChecked(Config.gigsVideoContinuousEnabled);
        enableGigsVideoContinuousSwitch.setOnCheckedChangeListener(this);

        // The gig clutter switch is bound before the embed switches. Order does not matter here
        // because each pair touches only its own switch and field.
        gigClutterSwitch.setChecked(Config.gigClutterEnabled);
        gigClutterSwitch.setOnCheckedChangeListener(this);

        enableEmbedControlWebview.setChecked(Config.embedControlWebviewEnabled);
        enableEmbedControlWebview.setOnCheckedChangeListener(this);

        enableEmbedDoubleVideo.setChecked(Config.embedDoubleVideoEnabled);
        enableEmbedDoubleVideo.setOnCheckedChangeListener(this);

        // Last binding. A new switch needs a field, a findViewById in onCreateDialog, a case in
        // onCheckedChanged, a pair here and an unbinding in onPause. Without the case, its taps
        // never reach Config.
        forceScreenshotNotification.setChecked(Config.forceScreenshotNotificationEnabled);
        forceScreenshotNotification.setOnCheckedChangeListener(this);
    }
}
