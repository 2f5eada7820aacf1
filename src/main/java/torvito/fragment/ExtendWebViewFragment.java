/*
 * Hosts a WebView page and bridges it to native screens, dialogs, billing, ads, screenshots and
 * background tasks. A subclass builds a CustomWebViewClient from its root view; the constructor
 * binds the views onto this fragment and sets taskTag and currentUrl. loadWebContent then runs the
 * taskTag task on the BackgroundWorker, and onTaskCompleted loads currentUrl with extra headers,
 * once only until urlLoaded is cleared. The page calls CustomJavascriptInterface methods, and most
 * answers go back by loading a "javascript:" URL that names a callback the page passed in. Those
 * answers come from onActivityResult, the billing, dialog and ad listeners, two local broadcast
 * receivers, and the encrypt retry loop. All of these paths share the fields below: pageFinished
 * gates ticket dialogs, retryCount drives the encrypt retries, and prefs and pendingJs carry
 * values across calls.
 */
package torvito.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.VideoWebViewActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.GamesBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.AppUsageResponse;
import torvito.backend.model.EncryptResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.PlayParamResponse;
import torvito.backend.model.ProfileResponse;
import torvito.common.Ad;
import torvito.common.AppUsageStateManager;
import torvito.common.Update;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.DialogTemplate;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.util.NetworkUtil;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.common.inappbilling.BillingManager;
import com.common.inappbilling.util.IabHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.moo.booster.thor.R;
import com.mopub.common.MoPub;
import com.onesignal.OneSignal;
import com.screenshot.ScreenshotController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Abstract base: a subclass supplies the layout and concrete CustomWebViewClient and
 * CustomJavascriptInterface subclasses, and it must build the client before any load is attempted,
 * because the client's constructor is what binds webView, swipeRefresh and the error views used by
 * every method here.
 */
public abstract class ExtendWebViewFragment extends Fragment implements MooDialog.Listener, DialogTemplate.Listener, BackgroundWorker.Callbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, Ad.RewardedVideoAdListener, BillingManager.Listener {
    /**
     * Argument key. onCreate moves its string into snackBarMessage and removes it from the
     * arguments so it is not shown again. openPage puts it on outgoing intents when the title
     * matches one of two string resources.
     */
    private static final String KEY_SNACKBAR_MESSAGE = "snack_bar_message";
    /**
     * Intent extra set to true on the next intent started after a performClickCustomUA call.
     */
    private static final String KEY_WEBVIEW_CUSTOM_UA = "is_webview_custom_ua";
    /**
     * Argument and extra key for the title that onPageFinished uses as the action bar fallback on
     * pages whose URL contains "redeem_draws".
     */
    public static final String KEY_PAGE_TITLE = "extendWebViewFragment.title";
    /**
     * Reset value of retryCount. onTaskCompleted compares against it to detect the first failed
     * encrypt attempt, the one that pauses the WebView.
     */
    private static final int DEFAULT_RETRY_COUNT = 0;
    private static final int RC_CAMERA_WRITE_EXTERNAL_STORAGE_PERM = 8888;
    /**
     * Request code for the WebView file-chooser flows, answered through filePathsCallback or
     * uploadCallback.
     */
    private static final int IMAGE_REQUEST_CODE = 1;
    /**
     * Request code for openGallery. onActivityResult handles it first and returns before the
     * chooser branches.
     */
    private static final int GALLERY_REQUEST_CODE = 2;
    /**
     * Action that resultReceiver listens for between onResume and onPause. The string extra under
     * CALLBACK_RECEIVER_PARAM is run as JavaScript in the page.
     */
    public static final String CALLBACK_RECEIVER = "extendWebViewFragment_callback_receiver";
    public static final String CALLBACK_RECEIVER_PARAM = "extendWebViewFragment_js_callback";
    /**
     * Tag of the background task that resolves a redirect URL for callFacebook.
     */
    public static final String TASK_CHECK_REDIRECT_URL = "check_redirect_url";
    /**
     * Tag of the background task that posts the encrypted game code; its failures start the retry
     * loop in onTaskCompleted.
     */
    public static final String TASK_GAME_ENCRYPT = "SpinWheelWebViewFragment.task_game_encrypt";
    /**
     * URL loaded by onTaskCompleted after the startup task. It is set by the client constructor
     * and loadNewUrl, and is also passed to the video activities as "other_url".
     */
    public String currentUrl;
    protected String pageTitle;
    protected String luckyDrawLink;
    /**
     * Total handed to createTicketDialog by the four-argument confirmTicket; the dialog gets it
     * only when it is above 0.
     */
    protected int ticketTotal;
    protected String redeemTrackingUrl;
    /**
     * When true, onActivityCreated skips the first reloadPage, and the page loads only on a later
     * reloadPage or loadPageIfNeeded call.
     */
    public boolean shouldReload;
    private WebView webView;
    private View errorView;
    private Button retryButton;
    protected TextView gemsText;
    protected TextView coinText;
    private SwipeRefreshLayout swipeRefresh;
    private TextView errorLabel;
    private BackgroundWorker backgroundWorker;
    /**
     * Becomes true when onTaskCompleted issues the first loadUrl. While true, reloadPage calls
     * WebView.reload instead of rerunning the startup task. The retry button and loadNewUrl clear
     * it.
     */
    private boolean urlLoaded;
    /**
     * Callbacks waiting for evaluateJs results, keyed by request id. onJsAlert removes an entry
     * when it delivers that entry's value.
     */
    public SparseArray<EvalCallback> evalCallbacks = new SparseArray<>();
    protected String gigFilterLink;
    protected String ticketCallback;
    /**
     * False from onPageStarted until onPageFinished; the confirmTicket overloads ignore calls
     * while it is false.
     */
    protected boolean pageFinished;
    /**
     * Copied into the ticket dialog arguments as "enable_payment".
     */
    protected boolean paymentEnabled;
    /**
     * Source of request ids for evaluateJs; incrementAndGet makes the first id 1.
     */
    private AtomicInteger evalCounter = new AtomicInteger(0);
    /**
     * Saved by openPage before the cashback dialog is shown, so onConfirmed("dialog_cashback") can
     * open the same page and title after the user confirms.
     */
    private String cashbackUrl;
    private String cashbackTitle;
    /**
     * Payload of the latest encrypt request. It is kept so the automatic retries and the retry
     * button resubmit exactly the same link and code.
     */
    private Bundle encryptBundle;
    private String snackBarMessage;
    /**
     * Tag of the startup task, set by the CustomWebViewClient constructor. loadWebContent and
     * onTaskCompleted both match on it, so it must be set before the first load.
     */
    private String taskTag;
    /**
     * Rebuilt by onTaskCompleted on each first load, then reused by shouldOverrideUrlLoading so
     * in-host navigations carry the same headers.
     */
    public Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Pending result for the legacy openFileChooser path. It is answered once in onActivityResult
     * and then nulled.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Pending result for onShowFileChooser. It is answered once, with null on cancel, and then
     * nulled so the next chooser can take its place.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    /**
     * Output file the legacy camera intent writes to. It becomes the result when the chooser
     * returns no data intent.
     */
    private Uri cameraUri = null;
    /**
     * Callback from enableAppUsagePermission. The next onResume runs it only if usage access was
     * granted, and clears it either way.
     */
    private String pendingJs;
    private AlertDialog retryDialog;
    private ProgressDialog redirectDialog;
    private ProgressDialog customLoadingDialog;
    /**
     * Number of consecutive failed encrypt attempts. It selects which dialog
     * showConnectionRetryDialog builds and whether another attempt is submitted automatically.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;
    private PlayDialog playDialog;
    /**
     * JSON SKU list from the latest iap call, reused by onPurchaseRetry.
     */
    private String pendingSku;
    private ScreenshotController screenshotManager;
    private GamesBackend gamesBackend;
    /**
     * Name of the page function that receives the gallery image as base64 plus its size in KB.
     */
    private String galleryCallback;
    /**
     * "file:" URI string of the photo file made in openImageChooser. It is used when the camera
     * returns no data.
     */
    private String cameraPhotoPath;
    /**
     * Created lazily by whichever method needs it first, then shared by hasTimestampPassed, the
     * purchase methods and triggerCallbackListener.
     */
    private SharedPreferencesUtil prefs;
    /**
     * Runs the broadcast's script in the page. It posts to the WebView so the load happens on the
     * view's thread, and does nothing before the view is bound.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent callback) {
            if (webView != null) {
                webView.post(() -> {
                    webView.loadUrl("javascript:" + callback.getStringExtra(CALLBACK_RECEIVER_PARAM));
                });
            }
        }
    };
    /**
     * Set by the page's clearHistory call and applied in the next onPageFinished, so the history
     * is cleared after the new page is in it and that page becomes the only entry.
     */
    private boolean clearHistoryPending;

    /**
     * Returns a fixed string picked by the first true flag in the order K, J, L, M, N, G, F, C;
     * when several flags are set, the earliest wins. iap passes the result through Utils.decrypt
     * before handing it to BillingManager.setup.
     */
    private String getEncryptionKey() {
        if (Config.flagK) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c390add00304f30181887ebdd3eef3c74c41f232ec319bedcbe7c3f68a3722f0a16eac36c986fdf1bf43b30e2b23424f0e39e96dd20ad388e9a19553ed8ff1bbe3f019fe05d7af253f315ebac3936fd602ada2db931aa691b8273f01c97697dcb45daa8632992e7329a5380de8db68c5724581c0e8c2d962b39e46dac0b88ef1160f80a4248120123c4aa14fb54f9afaae6982fed2bc650e1ed651b5d70fc250ed9986a64b5ba69d5a7ee4ace1a962a33517c55f94685139f02e339fce7bdd39838b57366413a329fc39a5a9fcd0601a66a823135e8e40ccc0792bcf1d3286d825eb10e80ab20e87c9b02df26e24fbb09c4563d17270bbd2b0ae9bd0f8c3b9075ce3dbe67adc0dbf74e46928d2bc5cfa8388a53919e097da0c8758c402fda9e67d8e741bae8cb9ae04698112e078df77165aa7bfb94eea142d369655c782e92c45e75a9a924913f0d93c8ce68ed31d5c64b325f1872d1820ff9905a1234c31333b4338a745ce73d29abcd72ecc2da280c1";
        }
        if (Config.flagJ) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c33376bdf40b42dfbce12d05667098ccb6ad375d1a9bf2a8b73472539458d479ffb7fd1e235ffb405f2fc9bd7ae9c163f5180bccc590923f226db4f79b0c98ad3d4cd93ac5f44fcd6afe4f74043bac38d7e0f648727cdeca4d00021c776927636a225790c4d65e5da49498065d4310243cf10e9a2c5297491b518c086e3522da3408e7019e78ffa7a5f5049a3551d009b829b1cd8bd3598a9a632f943a453e1ee8c92c6ecf42409e368fb892b036d1178ea9db96d7f1d658ecf7ac56787a29aa2e1b048185a1a29405592789b0fc53be515d8873bb46cdfee79c1a8db29a35558c981376f5ff975c2ce2c409f8843f82d1aa1f6009955083318cf0d8e1a827ae8bee194edb98bab0bbc4ddf3a6e8eb06028ae8280a79c77193f8abcbe18e3a578e44effb50452f713b6120a6a0ab00918a614a7ed48639825f2bb5adbea990b4f5e3ded00bc76fdd60a08ac817bf6201a6c788d3020feee88f3e529f0f83d52204d4bcc2027b2601109ec166831f613a7a";
        }
        if (Config.flagL) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3325a4d9db5683ef18d609140794a447f7b2ec3bf073553b1dd9a34033c02a3575be50da8aad4898f35f18c0e1ddd6991b5c97f2c4054aa56c5489df30a70d8387fd011a5ec4f7a0a4a822726e56a2d87d22438e86c343220581914bfb140444a70b68d65072f0aa746ef4883736ae48125fe88fedfb55881705e7cd4e2ee4ccf7d85723bb40d51b785bbfbc7fe47247dcd934d60a90fb6476e4b395f68d1a17f6c63aaaae2431a61c15b82a8052295a1580229eba6a84e0706cdb8b99b5b987f5e546df8ef15651eb559a91edd130246dd727ea9318922b37d7eb58752b803f97e625a5dc9d5ca2af8fe85c2191c88125c6719e50b5ec92bde3cc596e86fa13344eec87266ff3e62be51339bbaf6e1703913813f5e18d1d39bdff9d70b07a049e0312443eec2d01997a2abc8da75cb9e7a9fa4e573ba03c1f6f99aff82d72647668bbd4b82dd1becc5bfe4a729b8c40f4da57cc76db580a0e8b5212262c54e7b4c05cdb344b4d2a98f8ad47dcd15b0f5";
        }
        if (Config.flagM) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3db695ddb1e13cdf528b96a27ff5e09b84f6d0bdcda0c14ff7349a9630d8399b52b4b10e53e0973bf4cfe515354c41e58c0c01f1fa6eddfe77164b218bac7de8dfdf794242108ed2abb19801f9e0faf3c64c4f8d8eb54cd86fdbb40db2a22a5d7f2684576ccddea03a8c41cecbf9e9a98149833b615b2529feb1eebc475d23e94d9d98f34ead7cfb4bc75c754559d15ba8473c9223723b9f46e81c3bebebba63f93c3cd1612fa55ecdfd41a8f124ea920e6f41e7309f2d561069b1e60bee1403987d036ed33f31eddf659d5f4be5f7a80b8876506a738591b4acd10e1489331ca7471c5c54ca82b892acad2a83d024e4ab5e801c3cde9e1779aca611e4f0e6db70d2a7e828b670a9202456a86644b01f7fb7f120b80e13af6e48811c337a40ab3a74b33119eba72580e286c3caa05ab9617e30ff6a5afd09dd77cde85efc6bdae3d8a249c4573a247690d1b351018fa957dfeacb6c2c1e081b5b5fb96fd04a16fe5c666e91b87dc512db6146153f4c623";
        }
        if (Config.flagN) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c33e30836c94a2463211f2feed3e9a9fbe1ba3ec1d16232171156cbd58a50a003b39ccee151dbacee4b9b0e2804b1984ab6b6f221c2b14554a1dcbacdcad6926999765b84ecdbcf8af2d75c0960b3eb60433ad7234da1836f6a9e7e5c15d11471fbd8322ab7b708819e427db2646a9986af4a5bf796c76815af7674fd4e5b47f543606941416e0ee0c116de4e9eb01ba84fbf4ad7c7291c78b16f160be41e30dab5f6aa04f85eaee979d7b883b1294fc8e6861c69efe72a44c3435dd29ada52b39a006bd3dcf91b7dc552608f7d7c0c4f305ff76776d6822b026dd34a8de65ab1da9ab481ab135fb090cd4b9ef938b0c64bca39d219b7db8eff94916a18b42c8a700a1b1a1f80bab94a8dcc504993f0f2803b814bdcdad73593727abcd17848d81620ba816de906730a0968e6830e6b7336344ea821e505e0d9f9b6f75560c23fa491f5737f6d1ef4301ecec2f6dfda667b1782719c0460e90840546f8fb088745353636fdba3a0514d9b21953e7829bf7";
        }
        if (Config.flagG) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c363668eb830e3b9ff1d80798653cb3d2a7e7745e740dc631ccd3a834959f195504d3d5056d6f7b2f38eeef1dca417a9e0445272381ddb578344dff65f0d60125b83d52ae46ababec3099ab853f61d191c22ed2400d7542a705a0f519b1c4e9dbfff17c69ef48b0f69783574aadbabc4797888e8c8a43d223b4b1d45643edd1fe1977d3a13d9899cffa3ddf8f8c0af9ff73cae5267e4ddf96e2f38788cc027069dd329dfd432264b6e0a7cb570455dc17b8ead7f7a7682fbe4b4d0af2d552d2c2d7870844800dc09b3c2f11046e683e633d2b90af52d670c46f5de79c07b433c5f81ab2cc448bf6768785b25d5c47fa45a01ceec42f98c1d4bd74a2abe48aa5cbb887b69cce313bbf374ae8212db0399b3d182b65345419631ed56533bbcbf5bb6071645409641fda97efe8fd6c6f47b43282dd1e021c187d856b90e5e22768885854a7d011376548885f2c04c79184c0e6720179cd149626eefbc824b8c98060b88801e6ca8bd126ed2715107e9694ef1";
        }
        if (Config.flagF) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c395297c0e3901cf37ae1aff704e7d36ca90b04e9caabef7ba1d3f62583e604047a7fce05ab24c48f16d309cc08960b4d537d975b64fc999afb11e13d0d425dc13b4e0ce889bc79dfabb27f6104185d02d5ee1665340af95446f887d1d1f50bd98f0c3fbb67b16288efd8d6450c764873b264a631ec98f4356280e6274babd69b63c75000262f54b3f44ed535684ccb5b0ebfad1730ec5f913d277caa0c6860bb08c2126cf0ad42b87eb51d584840727ba80bcca1c394245470632c449f8c3d57508c3a0563844692deff39ddcad3e907056284fc344c2120216f9a5d95a3ddbe14d6701bf88c2e7d7e926c381414ed112a118ae509db170a3555fdc952cd5b134f8612ac3501e6d7bfee64a648d6bfdbb6e37a9c5523a1130376b718aceaffd9e7ca1e610a2ccdb0bbc269a673e0df8f16f2625169ac42f5d0d7d6c8bab91e916b1f0787b8d782894b63dc4e870d6bee7de122b49e7a9541a3df33a941d5f6380f958f8c63e14f22951777312c19ca0b8";
        }
        if (Config.flagC) {
            return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3f756c42b10f9b50c2eff467b3359f190a49cf20ba9b7b932ce9c389bc919f7e8707fb5819ec0c254060ee63560e3abd0e86c6d209b4f31d2a2d7188f40532fcd2fa530ce0f33e62e60ff481353c5e1167c703317dcc42c7b72e67d152572a5db56a586652bda81897572ffdfdb87ec38c4e5409ccda74d4d4dd39611fde82768b028ad14220bb50da0b5cc9fa470aea6c42d5e4b8a3a8096b6bb7737bf32c2e9060d154d370128eb3fbd2e07f6924736e515bb0d95126fe820ba26d904d619ce93762b5d3b78c4da9014a53a6a4538f7c1556e6c43d12ed5935bc2e37ebbb54e1e50eb5f5b88f8d6caccc4f9f1df14e94a44e666fe026344bfaccdd74b9443a103ccc4bdeb99ddf47316486b3a4a8721bbc2dafafc44bac699f756a1ab816c323ad677f93375cebda5da6e46ad4130f60e494b9d635237155e7b67faaeeee69f6eca4a97d627a39043fdce0a14e66ed1c9db29a62f87efc5fe656d9895e2208184cc16d4e22ec6cfcad8d3a48b3489e1";
        }
        // Used when none of the eight flags is set.
        return "30d8690f1c34d1854e81caae591ee534da07932e55f848f4bb6a8227c0f349c3140ae13d5facb50e8c4f7604d6b721a7efb01d6d128749a6c1a65e3af03a4988e119154c0ce34ad76259c65b7be0420f0a15fe267df2d140cfb4009316bbf053cdb255bec78b30aa3cc48176043836687a1fa4f72c30c97a31f14b3256c8d312c337c66229af32de9600904dc229c959905ba0bf6d03cb60aa71c3cdbd18b98ca2ea7a801734c8a017f31c820238ae9931459234d903d038b40df2fc7138916814967838f002291fcc6820e16c2d44fb61f50d7ce596955c6793b8a9e53b227cb833cd8ee7710738aac2567879c6270f3f0650c1649fc310ce9a75e5491a7cdc8c6b36e5099fc4b37be9a309faf7edf74679f84fb01f170e26cfb689ac5d23d4844fb1cda67fcd1f189ce253c44375b601edd570137734fc76ede280898f81fb7c03629d3c770247e67ee708b440c9987d9e43f609b48a7210ac33f089386077823d72b20a7ca94fe3ef6ebc06e01319f761be01fbb05d289263ee2b547de500c17496168239a7bcbc632b6b9490548a";
    }

    /**
     * Nulling the field makes showRedirectDialog build a fresh dialog next time. onTaskCompleted
     * calls this for the redirect task whether it succeeded or failed.
     */
    private void closeRedirectDialog() {
        Logger.logMessage("closeRedirectDialog:" + (redirectDialog != null));
        if (redirectDialog != null) {
            redirectDialog.dismiss();
            redirectDialog = null;
        }
    }

    /**
     * Only builds the path, in a "Screenshot" folder under the app's external files directory,
     * creating the folder if needed; no file is written. The name uses the current milliseconds,
     * e.g. IMG_12345.jpg. If the external directory is null this throws, openImageChooser catches
     * it, and the chooser then offers no camera entry.
     */
    private File createScreenshotFile() {
        File imageRoot = new File(App.getInstance().getExternalFilesDir(null).getAbsoluteFile().getAbsolutePath(), "Screenshot");
        if (!imageRoot.exists()) {
            imageRoot.mkdirs();
        }
        return new File(imageRoot + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
    }

    /**
     * Prepares cookies and starts the startup task. An empty currentUrl skips the task, so nothing
     * loads. Because the constructor builds currentUrl as "" + uri, a null uri becomes the text
     * "null" and is not skipped.
     */
    private void loadWebContent() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieSyncManager.getInstance, used later in onPause and
        // onPageFinished, requires createInstance to have been called first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getContext());
        }
        cookieManager.setAcceptCookie(true);
        if (!currentUrl.isEmpty()) {
            // The result comes back to onTaskCompleted under taskTag, and that is where the page
            // is actually loaded.
            backgroundWorker.executeTask(taskTag, null, this);
        }
    }

    /**
     * One dialog is reused while the field is set. It cannot be cancelled, so it stays up until
     * closeRedirectDialog runs after the redirect task ends.
     */
    private void showRedirectDialog() {
        if (redirectDialog == null) {
            redirectDialog = new ProgressDialog(getContext());
            redirectDialog.setIndeterminate(true);
            redirectDialog.setCancelable(false);
            redirectDialog.setMessage(getString(R.string.redirect_facebook));
        }
        redirectDialog.show();
    }

    /**
     * Builds the dialog without showing it; onTaskCompleted shows it. Below three attempts it is a
     * button-less progress view labelled with the attempt count. From three on it offers Retry,
     * which resets the count and resubmits encryptBundle, or Cancel, which finishes the activity.
     */
    private void showConnectionRetryDialog() {
        if (retryCount >= 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(getContext(), R.style.AlertDialog));
            builder.setCancelable(false);
            builder.setTitle(R.string.no_internet_connection);
            builder.setMessage(R.string.no_internet_connection_try_again);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resetting before resubmitting gives the loop three more automatic attempts.
                    // It also makes the next failure count as a first failure again, which pauses
                    // the WebView again.
                    retryCount = DEFAULT_RETRY_COUNT;
                    backgroundWorker.replaceTask(TASK_GAME_ENCRYPT, encryptBundle, ExtendWebViewFragment.this);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            retryDialog = builder.create();
        } else {
            // Example: failures with retryCount 0, 1 and 2 show this view labelled "(0)", "(1)"
            // and "(2)", each with a new attempt queued. The failure at 3 queues nothing and shows
            // the Retry and Cancel dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            View dialogContent = getLayoutInflater().inflate(R.layout.layout_progress_dialog, null);
            ((TextView) dialogContent.findViewById(R.id.title)).setText(ResourcesUtil.getString(R.string.reconnect_server) + " (" + retryCount + ")");
            builder.setView(dialogContent);
            retryDialog = builder.create();
        }
    }

    /**
     * EasyPermissions calls this method again after a grant because of the annotation, but that
     * later return value goes nowhere. When it returns false, onShowFileChooser returns false
     * without keeping the page's callback, so the page has to ask again.
     */
    @AfterPermissionGranted(RC_CAMERA_WRITE_EXTERNAL_STORAGE_PERM)
    private boolean isCameraPermissionGranted() {
        // Both permissions are required; the camera writes its photo to a file on external
        // storage.
        String[] perms = {Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Logger.logMessage("Camera permission granted");
            return true;
        } else {
            Logger.logMessage("Camera permission not granted");
            PermissionRequest.Builder request = new PermissionRequest.Builder(this,
                    RC_CAMERA_WRITE_EXTERNAL_STORAGE_PERM, perms);
            request.setRationale("Camera permission is needed in order capture relevant images.");
            request.setPositiveButtonText(R.string.ok);
            request.setNegativeButtonText(R.string.cancel);
            request.setTheme(R.style.AlertDialog);
            EasyPermissions.requestPermissions(request.build());
        }
        return false;
    }

    /**
     * Buys the SKU list saved by iap again. An in-progress async operation is reported as a
     * payment failure instead of being queued.
     */
    @Override
    public void onPurchaseRetry() {
        try {
            BillingManager.purchase(getActivity(), pendingSku);
        } catch (IabHelper.IabAsyncInProgressException e) {
            onPaymentFailed(e.getMessage());
        }
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onRefresh() {
        reloadPage();
    }

    /**
     * Does nothing while a play dialog is already on screen. showVideo is true when no notice is
     * cached; otherwise it needs video enabled and a remaining count above 0. The stored count
     * defaults to the notice limit, so with limit 5 and nothing stored yet, the video option is
     * offered.
     */
    @Override
    public void onRewardedVideoLoaded() {
        if (playDialog != null && playDialog.getDialog() != null && playDialog.getDialog().isShowing()) {
            return;
        }
        if (getActivity() != null) {
            NoticeResponse update = NoticeBackend.loadCachedUpdate();
            SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
            boolean showVideo = update == null ||
                    ((prefs.getInt("viedo_watched_left", update.video.limit) > 0) && update.video.enable);
            Bundle args = new Bundle();
            args.putBoolean("play_dialog_is_video", showVideo);
            playDialog = PlayDialog.newInstance(args);
            playDialog.show(getActivity().getSupportFragmentManager(), "play_dialog");
        }
    }

    /**
     * Hides the error view and turns on the spinner. An already loaded URL is reloaded in place.
     * Otherwise the startup task runs again through loadWebContent, because a failed first load
     * never reached WebView.loadUrl.
     */
    public void reloadPage() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
        // The reload is posted so it runs on the WebView's thread after the spinner update queued
        // above.
        if (urlLoaded) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                        webView.reload();
                    }
                });
            }
        } else {
            loadWebContent();
        }
    }

    /**
     * For callers that need the page shown but must not reload a page that is already loaded.
     */
    public void loadPageIfNeeded() {
        if (!urlLoaded) {
            loadWebContent();
        }
    }

    /**
     * Returns the Result for a task tag, and onTaskCompleted receives it under the same tag. The
     * startup task fetches the update notice only when none is cached, and returns a fetch failure
     * so the error view is shown. Otherwise it succeeds with a null payload.
     */
    @Override
    public Result executeTaskInBackground(String tag, Bundle bundle) {
        if (tag.equals(taskTag)) {
            if (NoticeBackend.loadCachedUpdate() == null) {
                NoticeBackend noticeBackend = new NoticeBackend();
                Result result = noticeBackend.fetchUpdateNotice();
                if (!result.isSuccess()) {
                    return result;
                }
            }
            return new Result(null);
        } else if (tag.equals(TASK_CHECK_REDIRECT_URL)) {
            // Payload is the resolved URL that onTaskCompleted passes to Utils.openFacebookUrl.
            return Link.fetch(bundle.getString("redirect_url"));
        } else if (tag.equals(TASK_GAME_ENCRYPT)) {
            // Only requests built by encrypt have this key; GamesBackend is created on the first
            // such request and reused afterwards.
            if (bundle.containsKey("encrypted_link")) {
                if (gamesBackend == null) {
                    gamesBackend = new GamesBackend();
                }
                return gamesBackend.encryptCode(bundle.getString("encrypted_link"), bundle.getString("encrypted_code"));
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * The BackgroundWorker needs the activity, so it is created here. The first reloadPage
     * therefore runs only after a worker exists for loadWebContent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            backgroundWorker = new BackgroundWorker(getActivity());
        }

        if (!shouldReload) {
            reloadPage();
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // The screenshot controller sees every result first, whatever the request code.
        screenshotManager.handleActivityResult(requestCode, resultCode, data, getActivity());
        // Gallery pick: decode the image, re-encode it as base64 JPEG, and call galleryCallback.
        // Example: callback "onImg" and a 2,048,000-byte file give
        // javascript:onImg("<base64>",2000.0). The spinner turned on here is turned off by
        // onUploadComplete, setLoading, showProgress or the next page finish.
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri fileUri = data.getData();
            String path = fileUri.getPath();
            String[] split = path.split("/");
            String fileName = split[split.length - 1];
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            try {
                Bitmap selectedImage = BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(fileUri));
                if (selectedImage != null) {
                    String encodedImage = encodeBitmapToBase64(selectedImage);
                    webView.loadUrl("javascript:" + galleryCallback + "(\"" + encodedImage + "\"," + getContentSizeKb(fileUri) + ")");
                }
            } catch (FileNotFoundException | NullPointerException e) {
                e.printStackTrace();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Utils.showSnackbar("Failed to upload image", getActivity());
                }
            }
            // Returning keeps the gallery result out of the file-chooser branches below.
            return;
        }
        // Lollipop and later: only the chooser request with a pending filePathsCallback is handled
        // here. Results stay null on cancel, which tells the WebView that nothing was chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != IMAGE_REQUEST_CODE || filePathsCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                Logger.logMessage("data == null:" + (data == null));
                // A camera given EXTRA_OUTPUT usually returns no data intent, so the saved photo
                // path stands in as the result.
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    Logger.logMessage("mCameraPhotoPath:" + cameraPhotoPath);
                    if (cameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else {
                    Logger.logMessage("Document:" + data.getDataString());
                    String dataString = data.getDataString();
                    // Some camera apps return an intent with no data string; the photo path is
                    // used for those too.
                    if (dataString == null) {
                        dataString = cameraPhotoPath;
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is answered exactly once and then dropped, so the next
            // onShowFileChooser starts clean.
            filePathsCallback.onReceiveValue(results);
            filePathsCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode == IMAGE_REQUEST_CODE && uploadCallback != null) {
                if (requestCode != ExtendWebViewFragment.IMAGE_REQUEST_CODE) {
                    return;
                }
                if (uploadCallback == null) {
                    return;
                }
                Uri result = null;
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        result = data == null ? cameraUri : data.getData();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                    }
                }
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Clearing urlLoaded makes reloadPage rerun the startup task instead of WebView.reload, since
     * the failure shown may have come from that task.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.retry:
                urlLoaded = false;
                reloadPage();
                break;
        }
    }

    /**
     * Starts MoPub for the activity and reads the arguments. It registers the screenshot receivers
     * that onDestroy unregisters.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (getActivity() != null) {
            MoPub.onCreate(getActivity());
        }
        if (args != null) {
            if (args.containsKey(KEY_SNACKBAR_MESSAGE)) {
                snackBarMessage = args.getString(KEY_SNACKBAR_MESSAGE);
                // Removing the key means a recreated fragment with the same arguments does not
                // show the message again.
                args.remove(KEY_SNACKBAR_MESSAGE);
            }
            if (args.containsKey(KEY_WEBVIEW_CUSTOM_UA)) {
                args.getBoolean(KEY_WEBVIEW_CUSTOM_UA);
            }
            if (args.containsKey(KEY_PAGE_TITLE)) {
                pageTitle = args.getString(KEY_PAGE_TITLE);
            }
        }
        screenshotManager = ScreenshotController.newInstance();
        screenshotManager.registerReceivers(getActivity());
    }

    /**
     * Destroys the WebView through Utils and disposes of the billing helper. The screenshot
     * receivers are unregistered only while an activity is still attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            MoPub.onDestroy(getActivity());
            screenshotManager.unregisterReceivers(getActivity());
        }
        Utils.destroyWebView(webView);
        BillingManager.dispose();
    }

    /**
     * Undoes what onResume attached: the refresh and retry listeners, cookie syncing and
     * resultReceiver. Broadcasts sent while the fragment is paused are therefore not run in the
     * page.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            MoPub.onPause(getActivity());
        }
        swipeRefresh.setOnRefreshListener(null);
        retryButton.setOnClickListener(null);
        CookieSyncManager.getInstance().stopSync();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(resultReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Reattaches the listeners that onPause removed, shows the one-time snackbar, and registers
     * resultReceiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        screenshotManager.resumeAfterUsageAccess(getContext());
        if (getActivity() != null) {
            MoPub.onResume(getActivity());
        }
        swipeRefresh.setOnRefreshListener(this);
        retryButton.setOnClickListener(this);
        if (snackBarMessage != null) {
            Utils.showSnackbar(snackBarMessage, getActivity());
            snackBarMessage = null;
        }
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(resultReceiver, new IntentFilter(CALLBACK_RECEIVER));
            // This runs after returning from usage-access settings. The callback fires only if
            // access is now granted, and it is dropped in both cases, so a refused grant never
            // reaches the page.
            if (pendingJs != null) {
                if (webView != null && AppUsageStateManager.hasUsageAccess(getContext())) {
                    webView.loadUrl("javascript:" + pendingJs);
                }
                pendingJs = null;
            }
        }
    }

    /**
     * Saves the WebView's back and forward list; onViewStateRestored puts it back. Both need
     * webView to be bound already.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            MoPub.onStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            MoPub.onStop(getActivity());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * Integer division happens before the widening to double, so 1535 bytes gives 1.0, and a
     * missing file, whose length is 0, gives 0.0.
     */
    private double getFileSizeKb(String path) {
        File imageFile = new File(path);
        return imageFile.length() / 1024;
    }

    /**
     * Reads the provider's size column for content URIs. A null cursor falls back to the file
     * length at the URI's path. A cursor with no row or a null size gives 0. The size is in whole
     * KB, e.g. 10,000 bytes gives 9.0. The cursor is closed in every case.
     */
    private double getContentSizeKb(Uri uri) {
        Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) {
            return getFileSizeKb(uri.getPath());
        }
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) / 1024 : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reports the failure to analytics and shows a snackbar with the text "Payment failed".
     */
    @Override
    public void onPaymentFailed(String message) {
        Analytics.sendErrorEvent("IAP", "payment failed", message);
        Utils.showSnackbarWithColor("Payment failed", getActivity(), 0);
    }

    /**
     * Dialog listener callback: runs the given script in the page, posted to the WebView's thread,
     * and only once the view is bound.
     */
    @Override
    public void onCallback(final String callback) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + callback);
                }
            });
        }
    }

    // true once the current time is after the timestamp stored under the key
    boolean hasTimestampPassed(String key) {
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getContext());
        }
        Calendar now = Calendar.getInstance();
        Calendar saved = Calendar.getInstance();
        // A missing key reads as 0 ms, the epoch, so the method returns true until a timestamp has
        // been stored.
        saved.setTimeInMillis(prefs.getLong(key, 0L));
        return now.after(saved);
    }

    /**
     * Clearing urlLoaded lets onTaskCompleted load the new URL with freshly built headers;
     * otherwise its first-load guard would skip it.
     */
    void loadNewUrl(String url) {
        currentUrl = url;
        urlLoaded = false;
        loadWebContent();
    }

    /**
     * When iap(jsonSkuList, pid) stored a pid, the pay request URL is kept under that pid until
     * triggerCallbackListener("moopay") removes it. The page then validates the signature, unless
     * Config.skipSignatureValidation is set.
     */
    @Override
    public void onPurchaseVerified(String purchaseData, String signature) {
        if (getContext() == null) {
            return;
        }
        if (prefs == null) {
            prefs = new SharedPreferencesUtil(getContext());
        }
        String pid = prefs.getString("iap_pid", "");
        if (!pid.isEmpty()) {
            // keep the pay request for this pid until the payment callback arrives
            String payUrl = webView.getUrl() + "&op=pay&pmt=googleplay&view=json&pck=" + pid + "&data=" + purchaseData + "&sign=" + signature;
            prefs.putString(pid, payUrl);
        }
        if (!Config.skipSignatureValidation) {
            webView.loadUrl("javascript:validateSignature('" + purchaseData + "', '" + signature + "')");
        }
    }

    /**
     * The first matching branch wins. "dialog_gem" opens a fixed link, "dialog_cashback" opens the
     * saved cashback page, "dialog_ticket_win" finishes this activity and then opens the redeem
     * page, and "dialog_ticket" opens the saved lucky draw link. Any other type goes to the page's
     * ticket callback.
     */
    @Override
    public void onConfirmed(String type) {
        if (type.equalsIgnoreCase("dialog_gem") && getContext() != null) {
            Update.openUrl(getContext(), "http://go.example/joy");
        } else if (type.equalsIgnoreCase("dialog_cashback")) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "cashback_page");
            intent.putExtra("url", cashbackUrl);
            intent.putExtra("title", cashbackTitle);
            startActivity(intent);
        } else if (type.equals("dialog_ticket_win") && redeemTrackingUrl != null) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "redeem.type.page");
            intent.putExtra("tracking_url", redeemTrackingUrl);
            if (getActivity() != null) {
                getActivity().finish();
            }
            startActivity(intent);
        } else if (type.equals("dialog_ticket") && luckyDrawLink != null) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "lucky_draw_page");
            intent.putExtra("lucky_draw_link", luckyDrawLink);
            startActivity(intent);
        } else if (ticketCallback != null) {
            Logger.logMessage("mTicketCallback:" + ticketCallback);
            Logger.logMessage("mTicketCallback:type:" + type);
            // type is inserted as a bare argument, not a quoted string. Example: ticketCallback
            // "buy" and type "3" give javascript:buy(3).
            webView.loadUrl("javascript:" + ticketCallback + "(" + type + ")");
        }
    }

    /**
     * Besides handling navigation, the constructor binds the fragment's views, sets taskTag and
     * currentUrl, and configures the WebView. Every load and reload path depends on it having run
     * first.
     */
    protected abstract class CustomWebViewClient extends WebViewClient {

        public CustomWebViewClient(View rootView, String uri, String taskTag) {
            ExtendWebViewFragment.this.taskTag = taskTag;
            webView = (WebView) rootView.findViewById(R.id.web);
            webView.setBackgroundColor(ResourcesUtil.getColor(R.color.webview_background));
            errorView = rootView.findViewById(R.id.error);
            errorLabel = (TextView) rootView.findViewById(R.id.error_label);
            retryButton = (Button) rootView.findViewById(R.id.retry);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            swipeRefresh.setColorSchemeResources(R.color.main_solid_color);

            // The concatenation means a null uri becomes the text "null".
            currentUrl = "" + uri;
            WebSettings webViewSettings = webView.getSettings();
            // From JELLY_BEAN_MR1 on, media may autoplay without a user gesture; older versions
            // turn plugins on instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webViewSettings.setMediaPlaybackRequiresUserGesture(false);
            } else {
                webViewSettings.setPluginState(WebSettings.PluginState.ON);
            }
            webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webViewSettings.setLoadWithOverviewMode(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setAllowFileAccess(true);
            // Multiple-window support routes window.open calls to WebChromeClient.onCreateWindow,
            // which CustomWebChromeClient answers with a popup dialog.
            webViewSettings.setSupportMultipleWindows(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            String userAgent = webView.getSettings().getUserAgentString();
            String newUserAgent;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                newUserAgent = userAgent.replace("; wv", "").replaceAll("Chrome\\/(\\d+\\.?)+", "Chrome/70.0.3538.80");
            } else {
                newUserAgent = userAgent.replaceAll("(Version\\/\\S+)", "");
            }
            webView.getSettings().setUserAgentString(newUserAgent);
            Logger.logMessage("url:" + currentUrl);
        }

        /**
         * Sets pageFinished, which enables ticket dialogs. A dropped connection swaps the page for
         * the error view even when the load itself finished.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
            if (Utils.isNetworkConnected()) {
                CookieSyncManager.getInstance().sync();
                webView.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.GONE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
            swipeRefresh.setRefreshing(false);
            // Clearing happens only after the load, so the page that just loaded becomes the only
            // history entry.
            if (clearHistoryPending) {
                webView.clearHistory();
                clearHistoryPending = false;
            }
            // On these pages the action bar shows the document title, or pageTitle when the
            // document has no title, and only when a pageTitle was supplied.
            if (url.contains("redeem_draws")) {
                final AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (pageTitle != null && actionBar != null) {
                        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
                            actionBar.setTitle(view.getTitle());
                        } else {
                            actionBar.setTitle(pageTitle);
                        }
                    }
                }
            }
        }

        /**
         * Clears pageFinished so confirmTicket calls made during the load are ignored.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            swipeRefresh.setRefreshing(true);
            pageFinished = false;
            webView.setVisibility(View.VISIBLE);
        }

        /**
         * Always returns true, so the WebView never navigates on its own. The fixed short-link
         * host and the profile's terms URL open externally, even on an own host, because they are
         * checked first. Other own-host links are reloaded here with requestHeaders so the headers
         * go with every navigation. Everything else opens through ACTION_VIEW.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logMessage("shouldOverrideUrlLoading:" + url);
            if (url.contains("go.example/")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                ProfileResponse profile = ProfileBackend.loadProfile();
                if (profile != null && url.equals(profile.tos)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if (!isOwnHost(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    swipeRefresh.setRefreshing(true);
                    view.loadUrl(url, requestHeaders);
                }
            }
            return true;
        }

        /**
         * The suffix check includes the leading dot, so only real subdomains match, not hosts that
         * just end in the same letters. A third accepted host comes from Link.rewardsBaseUrl. URLs
         * with no host, such as a mailto: URI, return false and open outside the app.
         */
        private boolean isOwnHost(String url) {
            String host = Uri.parse(url).getHost();
            return host != null && (host.equals("rewards.example") || host.endsWith(".rewards.example")
                    || host.equals("staging.example") || host.endsWith(".staging.example")
                    || host.equals(Uri.parse(Link.rewardsBaseUrl).getHost()));
        }

    }

    /**
     * Methods the page calls through the JavaScript bridge. They run on the WebView's own thread,
     * so view changes are posted or run on the UI thread. useCustomUa is a one-shot flag: the next
     * intent this object starts takes it and resets it.
     */
    protected abstract class CustomJavascriptInterface {
        private boolean useCustomUa = false;

        /**
         * Uses the fragment's saved lucky draw link and ticketTotal. The five-argument form passes
         * 0, so no total goes into the dialog.
         */
        @JavascriptInterface
        public void confirmTicket(int coinTotal, int luckyDrawLeft, int pricePerLuckyDraw,
                                  String callback) {
            Logger.logMessage("confirmTicket:" + ticketTotal);
            if (pageFinished) {
                createTicketDialog(coinTotal, luckyDrawLeft, pricePerLuckyDraw, callback, luckyDrawLink, ticketTotal);
            }
        }

        @JavascriptInterface
        public void confirmTicket(int coinTotal, int luckyDrawLeft, int pricePerLuckyDraw,
                                  String callback, String luckyDrawUrl) {
            if (pageFinished) {
                createTicketDialog(coinTotal, luckyDrawLeft, pricePerLuckyDraw, callback, luckyDrawUrl, 0);
            }
        }

        @JavascriptInterface
        public void confirmTicket(int coinTotal, int luckyDrawLeft, int pricePerLuckyDraw,
                                  String callback, String luckyDrawUrl, int totalTicket) {
            if (pageFinished) {
                createTicketDialog(coinTotal, luckyDrawLeft, pricePerLuckyDraw, callback, luckyDrawUrl, totalTicket);
            }
        }

        /**
         * The total goes into the arguments only when it is positive. The callback and link are
         * saved so onConfirmed can later call the page back or open the draw. It needs an attached
         * activity to reach the fragment manager.
         */
        private void createTicketDialog(int coinTotal, int luckyDrawLeft, int pricePerLuckyDraw,
                                        String callback, String luckyDrawUrl, int totalTicket) {
            final Bundle args = new Bundle();
            args.putString("dialog_type", "dialog_ticket");
            args.putInt("lucky_draw_user_coin", coinTotal);
            args.putInt("lucky_draw_ticket_left", luckyDrawLeft);
            args.putInt("lucky_draw_cost_per_ticket", pricePerLuckyDraw);
            args.putBoolean("enable_payment", paymentEnabled);
            args.putString("provably_fair_link", luckyDrawUrl);
            Logger.logMessage("createTicketDialog:" + totalTicket);
            if (totalTicket > 0) {
                args.putInt("lucky_draw_total_ticket", totalTicket);
            }
            final MooDialog dialog = MooDialog.newInstance(ExtendWebViewFragment.this, args);
            dialog.show(getActivity().getSupportFragmentManager(), "lucky_draw_dialog");

            // save for later tickets.
            ticketCallback = callback;
            ExtendWebViewFragment.this.luckyDrawLink = luckyDrawUrl;
        }

        /**
         * A colorGem of 0 triggers an extra prepareAffiliate(true, null) call. The rest runs on
         * the UI thread and needs gemsText to be bound. It updates both counters with US grouping
         * (12345 becomes "12,345") and writes the same strings into the cached profile, which is
         * saved under the current uid.
         */
        @JavascriptInterface
        public void updateGem(final int colorGem, final int moolahGem) {
            if (colorGem == 0) {
                ProfilePlayTabFragment.prepareAffiliate(true, null);
            }

            if (gemsText != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfilePlayTabFragment.prepareAffiliate(false, webView.getUrl());
                        gemsText.setText(NumberFormat.getNumberInstance(Locale.US).format(colorGem));
                        coinText.setText(NumberFormat.getNumberInstance(Locale.US).format(moolahGem));
                        ProfileResponse profile = ProfileBackend.loadProfile();
                        if (profile != null) {
                            profile.profile.gems = NumberFormat.getNumberInstance(Locale.US).format(colorGem);
                            profile.profile.coin = NumberFormat.getNumberInstance(Locale.US).format(moolahGem);
                        }
                        String response = moo.locker.core.App.gson().toJson(profile);
                        ProfileBackend.saveProfile(response, Integer.parseInt(ProfileBackend.getUid()));
                    }
                });
            }
        }

        /**
         * The positive button is built without a listener, and the real listener is attached after
         * show(), because getButton returns the button only then. This keeps the dialog open with
         * an error on blank input. JSONObject.quote turns the text into a valid JS string literal,
         * so input with a " arrives escaped as \".
         */
        @JavascriptInterface
        public void prompt(final String callback) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            builder.setTitle(R.string.reject_dialog_title);
            View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
            final TextInputLayout inputLayout = (TextInputLayout) dialogContent.findViewById(R.id.input_container);
            final TextInputEditText input = (TextInputEditText) dialogContent.findViewById(R.id.input);
            builder.setView(dialogContent);
            builder.setPositiveButton(R.string.reject_dialog_title, null);
            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (input.getText().toString().trim().isEmpty()) {
                        inputLayout.setError(ResourcesUtil.getString(R.string.reject_dialog_error));
                    } else {
                        inputLayout.setErrorEnabled(false);
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(input.getText().toString()) + ")");
                                dialog.dismiss();
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void showSnackbar(String message) {
            Utils.showSnackbar(message, getActivity());
        }

        /**
         * Only shows the message when an activity is attached; otherwise the call is dropped.
         */
        @JavascriptInterface
        public void popUp(final String message) {
            // The page calls in on the WebView's own thread; the toast is shown on the main one.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * Posted through the WebView so the spinner changes on the UI thread; ignored before the
         * view is bound.
         */
        @JavascriptInterface
        public void setLoading(final boolean loading) {
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(loading);
                        }
                    }
                });
            }
        }

        /**
         * Starts VideoWebViewActivity with only the video URL as an extra.
         */
        @JavascriptInterface
        public void openVideo(String videoUrl, String currentUrl) {
            Bundle b = new Bundle();
            b.putString("videoWebviewActivity_video_url", videoUrl);
            Intent intent = new Intent(getActivity(), VideoWebViewActivity.class);
            intent.putExtra("videoWebviewActivity_video_url", videoUrl);
            startActivity(intent);
        }

        /**
         * The message is set only when the dialog is created. While one exists, later calls show
         * it again with its first message; after dismissCustomLoadingDialog the next call uses the
         * new text.
         */
        @JavascriptInterface
        public void showCustomLoadingDialog(String message) {
            if (customLoadingDialog == null) {
                customLoadingDialog = new ProgressDialog(getContext());
                customLoadingDialog.setIndeterminate(true);
                customLoadingDialog.setCancelable(false);
                customLoadingDialog.setMessage(message);
            }
            customLoadingDialog.show();
        }

        @JavascriptInterface
        public void dismissCustomLoadingDialog() {
            if (customLoadingDialog != null) {
                customLoadingDialog.dismiss();
                customLoadingDialog = null;
            }
        }

        /**
         * Turns off the spinner that the gallery result turned on.
         */
        @JavascriptInterface
        public void onUploadComplete() {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }

        /**
         * Sends a local "force_refresh" broadcast; any receivers registered for that action handle
         * it.
         */
        @JavascriptInterface
        public void refreshProfile() {
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("force_refresh"));
            }
        }

        @JavascriptInterface
        public void performClick(String link) {
            openPage(link, null);
        }

        /**
         * Sets the one-shot flag, and openPage takes it for the intent it starts.
         */
        @JavascriptInterface
        public void performClickCustomUA(String link) {
            useCustomUa = true;
            openPage(link, null);
        }

        @JavascriptInterface
        public void performClick(String action, String optionalTitle) {
            Logger.logMessage("performClick:type:" + action);
            Logger.logMessage("performClick:link:" + optionalTitle);
            Intent intent = null;
            switch (action) {
                case "share":
                    ProfileResponse profile = ProfileBackend.loadProfile();
                    if (profile != null) {
                        Utils.shareInvite(getContext(), profile);
                    }
                    break;
                case "refresh":
                    // Shows the gem dialog until the "dialog_gem" preference is set, marking it
                    // not ready when the cached notice has the daily gem disabled. It then reloads
                    // currentUrl and asks the parent, which must be a ProfileFragment, to fetch
                    // its profile.
                    final SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
                    if (!prefs.getBoolean("dialog_gem", false)) {
                        Bundle args = new Bundle();
                        NoticeResponse update = NoticeBackend.loadCachedUpdate();
                        if (update != null && !update.daily_gem.enable) {
                            args.putBoolean("dialog_gem_ready", false);
                        }
                        args.putString("dialog_type", "dialog_gem");
                        MooDialog dialog = MooDialog.newInstance(ExtendWebViewFragment.this, args);
                        dialog.show(getActivity().getSupportFragmentManager(), "gem_dialog");
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(currentUrl);
                            ((ProfileFragment) getParentFragment()).fetchProfileItem();
                        }
                    });
                    break;
                case "redeem":
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "redeem.type.page");
                    intent.putExtra("tracking_url", optionalTitle);
                    break;
                case "luckyDraw":
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "lucky_draw_page");
                    intent.putExtra("lucky_draw_link", optionalTitle);
                    break;
                default:
                    if (URLUtil.isValidUrl(action)) {
                        openPage(action, optionalTitle);
                    } else {
                        openPage(optionalTitle, action);
                    }
                    break;
            }

            // Only the redeem and lucky draw cases get here with an intent; openPage starts its
            // own.
            if (intent != null) {
                if (useCustomUa) {
                    useCustomUa = false;
                    intent.putExtra(KEY_WEBVIEW_CUSTOM_UA, true);
                }
                startActivity(intent);
            }
        }

        /**
         * Arguments are passed on in order, so the first one is performClick's action and the
         * second its optionalTitle.
         */
        @JavascriptInterface
        public void performClickCustomUA(String optionalTitle, String link) {
            Logger.logMessage("performClickCustomUA:" + link);
            useCustomUa = true;
            performClick(optionalTitle, link);
        }

        /**
         * Routes a link to a screen by substring tests, and the first match wins. For example, a
         * URL containing both "/task" and "/cashout" opens the gigs page. Links matching none of
         * the tests open externally. The title either becomes the page title or, when it matches
         * one of the two no-gem strings, a one-time snackbar message.
         */
        void openPage(String tempUrl, String title) {
            Logger.logMessage("openPage:title:" + title);
            Logger.logMessage("openPage:link:" + tempUrl);

            Intent intent;
            if (tempUrl.equalsIgnoreCase("luckyDraw")) {
                intent = new Intent(getContext(), LuckyDrawActivity.class);
            } else if (tempUrl.contains("/redeem_draw") && getActivity() != null) {
                if (getActivity() instanceof LuckyDrawActivity || title != null) {
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "lucky_draw_page");
                    intent.putExtra("lucky_draw_link", tempUrl);
                } else {
                    intent = new Intent(getContext(), LuckyDrawActivity.class);
                    intent.putExtra("other_url", tempUrl);
                }
            } else if (tempUrl.contains("/task")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "gigs_page");
                intent.putExtra("gigs_link", tempUrl);
            } else if (tempUrl.contains("/cashout")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "redeem.type.page");
                intent.putExtra("tracking_url", tempUrl);
            } else if (tempUrl.contains("/cashback")) {
                // Affiliate click links open externally. Other cashback links are saved and the
                // one-time cashback dialog is shown first; the method then returns, and
                // onConfirmed opens the page after the user confirms.
                if (tempUrl.contains("op=affiliate_click")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
                } else {
                    cashbackTitle = title;
                    cashbackUrl = tempUrl;
                    SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
                    if (!prefs.getBoolean("dialog_cashback", false)) {
                        Bundle args = new Bundle();
                        args.putString("dialog_type", "dialog_cashback");
                        MooDialog cashbackDialog = MooDialog.newInstance(ExtendWebViewFragment.this, args);
                        cashbackDialog.show(getActivity().getSupportFragmentManager(), "cashback_dialog");
                        return;
                    }
                    intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "cashback_page");
                    intent.putExtra("url", tempUrl);
                    intent.putExtra("title", title);
                }
            } else if (tempUrl.contains("?play=1")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "spin_page");
                intent.putExtra("spin_url", tempUrl);
            } else if (tempUrl.contains("?ty=faq")) {
                intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "faq.page");
                intent.putExtra("tracking_url", tempUrl);
            } else if (tempUrl.contains("rewards.example/") || tempUrl.contains("staging.example/")) {
                intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", tempUrl);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
            }

            if (title != null) {
                if (title.contains(ResourcesUtil.getString(R.string.no_gem_lucky_draw)) || title.equals(ResourcesUtil.getString(R.string.no_gem_redeem))) {
                    intent.putExtra(KEY_SNACKBAR_MESSAGE, title);
                } else {
                    intent.putExtra(KEY_PAGE_TITLE, title);
                }
            }

            if (useCustomUa) {
                useCustomUa = false;
                intent.putExtra(KEY_WEBVIEW_CUSTOM_UA, true);
            }

            startActivity(intent);
        }

        /**
         * Returns the answer synchronously to the page's JavaScript.
         */
        @JavascriptInterface
        public boolean isInstalled(String packageName) {
            return Utils.isPackageInstalled(packageName);
        }

        /**
         * Turns the push subscription on before tagging, so a tag is never sent while the user is
         * unsubscribed.
         */
        @JavascriptInterface
        public void attachTag(final String key, final String value) {
            OneSignal.setSubscription(true);
            OneSignal.sendTag(key, value);
        }

        @JavascriptInterface
        public void attachTag(final String key, final String value, String message) {
            attachTag(key, value);
            if (message != null) {
                Utils.showSnackbar(message, getActivity());
            }
        }

        /**
         * Keeps the SKU list for onPurchaseRetry and starts the billing helper with the decrypted
         * key. This fragment is the listener, so outcomes arrive through its
         * BillingManager.Listener methods.
         */
        @JavascriptInterface
        public void iap(final String jsonSkuList) {
            pendingSku = jsonSkuList;
            BillingManager.setup(getContext(), ExtendWebViewFragment.this,
                    Utils.decrypt(getEncryptionKey()), false);
        }

        /**
         * Stores the pid first, so onPurchaseVerified can file the pay request URL under it.
         */
        @JavascriptInterface
        public void iap(final String jsonSkuList, String pid) {
            if (getContext() == null) {
                return;
            }
            if (prefs == null) {
                prefs = new SharedPreferencesUtil(getContext());
            }
            prefs.putString("iap_pid", pid);
            iap(jsonSkuList);
        }

        /**
         * Resolves the link in the background while a non-cancellable dialog shows.
         * onTaskCompleted opens the resolved URL and closes the dialog.
         */
        @JavascriptInterface
        public void callFacebook(String pageUrl) {
            Bundle bundle = new Bundle();
            bundle.putString("redirect_url", pageUrl);
            backgroundWorker.replaceTask(TASK_CHECK_REDIRECT_URL, bundle, ExtendWebViewFragment.this);
            showRedirectDialog();
        }

        @JavascriptInterface
        public void callIntercom() {
            Utils.openSupportChat(getContext());
        }

        /**
         * Deferred to the next onPageFinished rather than cleared now.
         */
        @JavascriptInterface
        public void clearHistory() {
            clearHistoryPending = true;
        }

        @JavascriptInterface
        public void clearReferralCache() {
            Logger.logMessage("clearReferralCache");
            SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
            prefs.remove("enable_referral");
        }

        /**
         * Runs only for state 0 with flagC set. Coins parse with UK grouping, which reads the
         * "12,345" strings updateGem writes. At 1,000 or more it opens the cashout page; from 100
         * to 999 it opens a lucky draw with the current seconds appended.
         * Config.useAlternateDomain picks between two fixed URLs for each. Below 100, on a parse
         * failure, or with no cached profile, it falls through to rewarded videos.
         */
        @JavascriptInterface
        public void noGem(final int state) {
            if (state == 0 && Config.flagC && getActivity() != null) {
                ProfileResponse profile = ProfileBackend.loadProfile();
                int moolah = 0;
                if (profile != null) {
                    try {
                        moolah = NumberFormat.getNumberInstance(Locale.UK).parse(profile.profile.coin).intValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (moolah >= 1000) {
                        openPage(Config.useAlternateDomain
                                        ? "https://www.staging.example/rewards/cashout/?ty=norvario&cty=moojoy_gem&shw=options"
                                        : "https://app.rewards.example/cashout/?ty=norvario&cty=moojoy_gem&shw=options",
                                ResourcesUtil.getString(R.string.no_gem_redeem));
                        return;
                    } else if (moolah >= 100) {
                        String action = (Config.useAlternateDomain
                                ? "https://www.staging.example/rewards/redeem_draw/?pid=15&op=redirect"
                                : "https://app.rewards.example/redeem_draw/?pid=7&op=redirect")
                                + "&time=" + Utils.getCurrentTimeSeconds();
                        openPage(action, ResourcesUtil.getString(R.string.no_gem_lucky_draw));
                        return;
                    }
                }
                // not enough coins for a redeem or a lucky draw: offer a rewarded video
                Ad.loadRewardedVideos(getActivity(), ExtendWebViewFragment.this);
            }
        }

        /**
         * The pick returns to onActivityResult under GALLERY_REQUEST_CODE, which sends the image
         * to this callback.
         */
        @JavascriptInterface
        public void openGallery(String callback) {
            galleryCallback = callback;
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);
        }

        @JavascriptInterface
        public void openYoutubeVideo() {
            Intent intent;
            // The double-video activity is used only when Utils.isGoogleWebView holds and Wi-Fi is
            // connected.
            if (Utils.isGoogleWebView() && NetworkUtil.isWifiConnected(getContext())) {
                intent = new Intent(getContext(), EmbedDoubleVideoActivity.class);
            } else {
                intent = new Intent(getContext(), EmbedVideoActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("other_url", currentUrl);
            startActivity(intent);
        }

        /**
         * Empty or null codes are ignored. The code is wrapped with the current seconds as {t, v},
         * serialized and encrypted, then saved in encryptBundle so every retry resends the same
         * payload. onTaskCompleted either runs the returned callback or starts the retry loop.
         */
        @JavascriptInterface
        public void encrypt(String encryptedLink, String encryptedCode) {
            if (encryptedCode != null && !encryptedCode.isEmpty()) {
                PlayParamResponse playParams = new PlayParamResponse();
                playParams.t = Utils.getCurrentTimeSeconds();
                playParams.v = encryptedCode;
                String encrypted = Utils.encryptString(moo.locker.core.App.gson().toJson(playParams));

                encryptBundle = new Bundle();
                encryptBundle.putString("encrypted_link", encryptedLink);
                encryptBundle.putString("encrypted_code", encrypted);
                backgroundWorker.replaceTask(TASK_GAME_ENCRYPT, encryptBundle, ExtendWebViewFragment.this);
            }
        }

        @JavascriptInterface
        public void viewImage(String imageUrl) {
            Intent viewImageIntent = new Intent(getContext(), WebviewActivity.class);
            viewImageIntent.putExtra("webview.type.page", "image_viewer");
            viewImageIntent.putExtra("image_url", imageUrl);
            startActivity(viewImageIntent);
        }

        @JavascriptInterface
        public void openLink(String uri) {
            if (uri != null) {
                Uri parsedUri = Uri.parse(uri);
                if (parsedUri != null) {
                    if (parsedUri.getScheme().equals("http") || parsedUri.getScheme().equals("https")) {
                        if (parsedUri.getHost() != null && parsedUri.getHost().equals("play.google.com")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?" + parsedUri.getQuery()));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    } else if (parsedUri.getScheme().equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(uri));
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * The second argument is launched first; the first is used only when no activity handles
         * the second.
         */
        @JavascriptInterface
        public void openExternalApp(String uri, String fallbackUri) {
            Logger.logMessage("link:" + uri);
            Logger.logMessage("scheme:" + fallbackUri);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        }

        /**
         * Broadcasts the link under the action named by callbackToTrigger, then finishes this
         * activity. A page elsewhere that called createCallbackListener with that name receives
         * the link and runs it as script. For "moopay", the pay request kept under the pid and the
         * pid itself are removed first.
         */
        @JavascriptInterface
        public void triggerCallbackListener(String link, String callbackToTrigger) {
            Logger.logMessage(taskTag + "triggerCallbackListener:" + link + "," + callbackToTrigger);
            Intent intent = new Intent(callbackToTrigger);
            intent.putExtra("callback_param", link);
            if (callbackToTrigger.equalsIgnoreCase("moopay")) {
                // payment callback: drop the pending pay request and its pid
                if (prefs == null) {
                    prefs = new SharedPreferencesUtil(getContext());
                }
                prefs.remove(prefs.getString("iap_pid", ""));
                prefs.remove("iap_pid");
            }
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(intent);
            }
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        /**
         * callbackReceiver unregisters itself after its first broadcast, so each registration
         * delivers one callback. Because unregistering removes every filter, it also ends
         * listening on any other tags registered before.
         */
        @JavascriptInterface
        public void createCallbackListener(String tag) {
            if (getContext() != null) {
                Logger.logMessage("calback_tag:" + tag);
                LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(callbackReceiver, new IntentFilter(tag));
            }
        }

        @JavascriptInterface
        public void openAutoRedirectPage() {
            final Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "auto_redirect_page");
            startActivity(intent);
        }

        @JavascriptInterface
        public void openGenericVideo(boolean isShowGenericOnly, int limit) {
            Logger.logMessage("openGenericVideo:");
            // The cached notice may be null here; it is passed on unchanged.
            Utils.openVideo(getActivity(), NoticeBackend.loadCachedUpdate(), isShowGenericOnly,
                    limit, currentUrl);
        }

        @JavascriptInterface
        public void openAutoRedirectPage(boolean featuredOnly) {
            // Same page as the no-argument form, plus an "is_featured" flag and a new-task launch.
            final Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "auto_redirect_page");
            intent.putExtra("is_featured", featuredOnly);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openYoutubeVideo(boolean isNotTimerVideo) {
            Intent intent;
            if (Utils.isGoogleWebView() && NetworkUtil.isWifiConnected(getContext())) {
                intent = new Intent(getContext(), EmbedDoubleVideoActivity.class);
            } else {
                intent = new Intent(getContext(), EmbedVideoActivity.class);
            }
            // Same choice of video activity as the no-argument form, with an "is_featured" extra
            // added.
            intent.putExtra("is_featured", isNotTimerVideo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("other_url", currentUrl);
            startActivity(intent);
        }

        /**
         * Yes runs the callback in the page on the WebView's thread; No does nothing.
         */
        @JavascriptInterface
        public void confirmDialog(String title, String message, final String callback) {
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog)).setCancelable(false)
                    .setTitle(title).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + callback);
                        }
                    });
                }

            }).setNegativeButton(android.R.string.no, null).show();
        }

        /**
         * Throttles a message per source. It shows only when now is later than the stored seconds
         * timestamp plus frequencyInSeconds. Example: stored 1000 and frequency 3600 mean the
         * message returns only after second 4600. A missing key reads as 0, so the first call
         * shows. The empty type passed on means no once-only preference applies.
         */
        @JavascriptInterface
        public void showDialog(String source, final String message, int frequencyInSeconds) {
            final SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
            int latestTs = prefs.getInt(source + "_TIMESTAMP", 0);
            Calendar latestCal = Utils.toCalendar(latestTs);
            latestCal.add(Calendar.SECOND, frequencyInSeconds);

            Calendar currentCal = Calendar.getInstance();
            if (currentCal.after(latestCal)) {
                //show the dialog
                showDialog("", message);
                prefs.putInt(source + "_TIMESTAMP", Utils.getCurrentTimeSeconds());
            }
        }

        /**
         * Same effect as setLoading, but run through the activity's UI thread and only when an
         * activity is attached.
         */
        @JavascriptInterface
        public void showProgress(final boolean loading) {
            if (swipeRefresh != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(loading);
                    }
                });
            }
        }

        /**
         * Each non-empty type is shown once, recorded in a preference named after the type itself;
         * an empty type is always shown and never recorded. "free_vip" also forces a profile
         * refresh, even when the dialog itself is skipped.
         */
        @JavascriptInterface
        public void showDialog(String type, final String json) {
            Logger.logMessage("type:" + type);
            if (getContext() != null && getActivity() != null) {
                Logger.logMessage("json:" + json);
                if (type.equals("free_vip")) {
                    LocalBroadcastManager.getInstance(getContext())
                            .sendBroadcast(new Intent("force_refresh"));
                }
                final SharedPreferencesUtil prefs = new SharedPreferencesUtil(getContext());
                if (!prefs.getBoolean(type, false) || type.isEmpty()) {
                    Bundle args = new Bundle();
                    // The regex matches a literal backslash followed by n and replaces it with two
                    // spaces and a real newline, so the text a\nb becomes "a  " and "b" on
                    // separate lines.
                    String cleanerJson = json.replaceAll("\\\\n", "  \n");
                    args.putString("dialog_data", cleanerJson);
                    DialogTemplate dialog = DialogTemplate.newInstance(args, ExtendWebViewFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog_template");
                    if (!type.isEmpty()) {
                        prefs.putBoolean(type, true);
                    }
                }
            }
        }

        /**
         * Returns JSON with whether usage access is granted, the package's foreground time and its
         * first install time, synchronously to the page.
         */
        @JavascriptInterface
        public String checkAppUsage(String packageName) {
            AppUsageResponse response = new AppUsageResponse();
            response.enabled = AppUsageStateManager.hasUsageAccess(getContext());
            AppUsageStateManager usageStateManager = new AppUsageStateManager(getContext());
            response.appUsageTime = usageStateManager.getForegroundTime(packageName);
            response.appInstalledTime = usageStateManager.getFirstInstallTime(getContext(), packageName);
            String json = moo.locker.core.App.gson().toJson(response);
            return json;
        }

        /**
         * The callback waits in pendingJs; onResume runs it after the user comes back from
         * settings, and only if access was granted.
         */
        @JavascriptInterface
        public void enableAppUsagePermission(String callback) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                AppUsageStateManager.openUsageAccessSettings(getActivity());
                pendingJs = callback;
            }
        }

        @JavascriptInterface
        public void openPlaystoreScreenshotService(String screenUrl, String playStoreUrl) {
            // Passes the Play Store app's package name as the third argument.
            openScreenshotService(screenUrl, playStoreUrl, "com.android.vending");
        }

        @JavascriptInterface
        public void openScreenshotService(String screenUrl, String playStoreUrl) {
            // A valid URL in the second argument gives the third argument "browser"; otherwise the
            // second argument is repeated as the third.
            openScreenshotService(screenUrl, playStoreUrl, URLUtil.isValidUrl(playStoreUrl) ? "browser" : playStoreUrl);
        }

        @JavascriptInterface
        public void openScreenshotService(String screenUrl, String playStoreUrl, String browserType) {
            if (getContext() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("file_name", screenUrl);
            args.putString("gig_filter_link", gigFilterLink);
            args.putString("gig_link", ExtendWebViewFragment.this.currentUrl);
            if (URLUtil.isValidUrl(browserType)) {
                args.putString("opened_app", browserType);
                args.putString("top_most_app", playStoreUrl);
            } else {
                args.putString("opened_app", playStoreUrl);
                args.putString("top_most_app", browserType);
            }
            NoticeResponse update = NoticeBackend.loadCachedUpdate();
            if (update != null && update.force_notification_screenshot != null
                    && update.force_notification_screenshot.length > 0) {
                String manufacturer = Build.MANUFACTURER;
                boolean screenshotForced = false;
                for (String phone : update.force_notification_screenshot) {
                    if (phone.equalsIgnoreCase(manufacturer)) {
                        screenshotForced = true;
                        break;
                    }
                }
                args.putBoolean("force_notification_screenshot", screenshotForced);
            }
            screenshotManager.startScreenshot(getActivity(), ExtendWebViewFragment.this, args);
        }

        /**
         * Returns {"image": base64 JPEG, "size": KB} as a string. It returns null when no path is
         * known, the file is missing or empty, or the image cannot be decoded; the null bitmap
         * makes compress throw, and that is caught below. A JSONException also ends in the final
         * null.
         */
        @JavascriptInterface
        public String getScreenshotBase64(String screenUrl) {
            String filePath = screenshotManager.findScreenshotPath(screenUrl);
            if (filePath == null) {
                return null;
            } else {
                File screenshotFile = new File(filePath);
                if (!screenshotFile.exists() || screenshotFile.length() <= 0) {
                    return null;
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(screenshotManager.findScreenshotPath(screenUrl));
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("image", encodeBitmapToBase64(bitmap));
                        jsonObject.put("size", getFileSizeKb(filePath));
                        return jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Deletes only the file the screenshot controller maps to this URL; an unknown URL or a
         * missing file does nothing.
         */
        @JavascriptInterface
        public void deleteScreenshot(String screenUrl) {
            String filePath = screenshotManager.findScreenshotPath(screenUrl);
            if (filePath != null) {
                File screenshotFile = new File(filePath);
                if (screenshotFile.exists()) {
                    screenshotFile.delete();
                }
            }
        }

    }

    /**
     * Re-encodes as JPEG at quality 70. NO_WRAP keeps newlines out of the result, which keeps it
     * valid inside the one-line JS string literal that onActivityResult builds.
     */
    public String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteArray = stream.toByteArray();
        String imgE = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        return imgE;
    }

    @Override
    public void onTaskCompleted(String tag, Result result) {
        // Startup task. The first success builds the headers and loads the URL: App-Key only when
        // the notice has one, a fresh App-Hash, and a fixed X-Requested-With. Later successes load
        // nothing while urlLoaded stays set. A failure replaces the page with the error view.
        if (tag.equals(taskTag)) {
            if (result.isSuccess()) {
                if (!urlLoaded) {
                    urlLoaded = true;
                    requestHeaders = new HashMap<>();
                    NoticeResponse update = NoticeBackend.loadCachedUpdate();
                    if (update != null && update.app_key != null) {
                        requestHeaders.put("App-Key", update.app_key);
                    }
                    requestHeaders.put("App-Hash", Utils.getEncryptedTime());
                    requestHeaders.put("X-Requested-With", "com.android.browser");
                    webView.loadUrl(currentUrl, requestHeaders);
                }
            } else {
                swipeRefresh.setRefreshing(false);
                webView.setVisibility(View.GONE);
                errorLabel.setText(R.string.connection_problem);
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (tag.equals(TASK_CHECK_REDIRECT_URL)) {
            // The redirect dialog closes whatever the outcome, and only a non-empty resolved URL
            // is opened.
            if (result.isSuccess()) {
                // the resolved url may be missing
                final String FBUrl = (String) result.getPayload();
                if (FBUrl != null && !FBUrl.isEmpty()) {
                    Utils.openFacebookUrl(getContext(), FBUrl);
                }
            }
            closeRedirectDialog();
        } else if (tag.equals(TASK_GAME_ENCRYPT)) {
            // Any earlier retry dialog is dismissed first, so at most one is on screen. A success
            // resumes the WebView paused on the first failure, runs the returned callback and
            // resets the count. A response with success false ends here with no retry and no
            // dialog.
            EncryptResponse response = (EncryptResponse) result.getPayload();
            if (retryDialog != null) {
                retryDialog.dismiss();
                retryDialog = null;
            }
            if (response != null && response.success) {
                webView.onResume();
                webView.loadUrl("javascript:" + response.callback);
                retryCount = DEFAULT_RETRY_COUNT;
            } else {
                // Only a missing response with a saved request enters the retry loop. The first
                // failure pauses the page, attempts below 3 are resubmitted automatically, and
                // each failure shows the dialog for its count before the count goes up.
                if (response == null && encryptBundle != null) {
                    if (retryCount == DEFAULT_RETRY_COUNT) {// pause the page on the first failed attempt
                        Logger.logMessage("clearFocus webview");
                        webView.onPause();
                    }
                    if (retryCount < 3) {
                        backgroundWorker.replaceTask(TASK_GAME_ENCRYPT, encryptBundle, ExtendWebViewFragment.this);
                    }
                    showConnectionRetryDialog();
                    if (retryDialog != null && !retryDialog.isShowing()) {
                        retryDialog.show();
                    }
                    retryCount++;
                }
            }
        }
    }

    @Override
    public void onRewardedVideoClosed() {

    }

    /**
     * Shows a play dialog with empty arguments, so no video flag is set. It does this when none
     * exists or the existing one is built but hidden; a dialog object with no window yet blocks
     * it.
     */
    @Override
    public void onRewardedVideoError(String err, String placement) {
        if (getActivity() != null && (playDialog == null || (playDialog.getDialog() != null && !playDialog.getDialog().isShowing()))) {
            Bundle args = new Bundle();
            playDialog = PlayDialog.newInstance(args);
            playDialog.show(getActivity().getSupportFragmentManager(), "play_dialog");
        }
    }

    // the value comes back through onJsAlert as "<requestId>|<value>"
    public void evaluateJs(String expression, EvalCallback callback) {
        // Example: id 5 and expression "document.title" load alert((function(){return '5|' +
        // document.title})()). onJsAlert then strips the "5|" and passes the title to the
        // callback. The expression is inserted as code, not as a string.
        int requestId = evalCounter.incrementAndGet();
        evalCallbacks.put(requestId, callback);
        webView.loadUrl("javascript:alert((function(){return '" + requestId + "|' + " + expression + "})())");
    }

    public interface EvalCallback {
        void onResult(String value);
    }

    /**
     * One-shot receiver for createCallbackListener. It runs the "callback_param" sent by
     * triggerCallbackListener as script, then unregisters itself so later broadcasts on that tag
     * are ignored.
     */
    BroadcastReceiver callbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent callback) {
            if (context != null) {
                webView.loadUrl("javascript:" + callback.getStringExtra("callback_param"));
                LocalBroadcastManager.getInstance(context)
                        .unregisterReceiver(this);
            }
        }
    };

    /**
     * Handles file choosers, including the legacy openFileChooser overloads, and the alerts that
     * carry evaluateJs results. It also opens popup windows in a dialog; the two fields hold only
     * the latest popup.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        private WebView popupWebView;
        private AlertDialog popupDialog;

        /**
         * Legacy file chooser entry point on older WebViews. It makes a photo path in a folder
         * under the public Pictures directory and offers the camera, writing to cameraUri,
         * alongside an image picker. The choice returns through onActivityResult to
         * uploadCallback.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            uploadCallback = uploadMsg;
            File imageStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                    , "AndroidExampleFolder");

            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }
            // Create camera captured image file path and name
            File file = new File(
                    imageStorageDir + File.separator + "IMG_"
                            + String.valueOf(System.currentTimeMillis())
                            + ".jpg");

            cameraUri = Uri.fromFile(file);

            final Intent capture = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

            // Create file chooser intent
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");

            // Set camera intent to file chooser
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                    , new Parcelable[]{capture});

            // The result arrives in onActivityResult
            startActivityForResult(chooserIntent, IMAGE_REQUEST_CODE);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert is confirmed at once, so the page's alert call returns without a visible
            // dialog whenever this method handles it.
            result.confirm();
            String[] parts = message.split("\\|");
            try {
                // A message that does not start with a number throws and falls back to default
                // alert handling. A numeric id with no waiting callback is still consumed.
                // Example: "5|a|b" gives id 5 and value "a|b", because the remaining parts are
                // joined back with "|".
                int requestId = Integer.parseInt(parts[0]);
                EvalCallback callback = evalCallbacks.get(requestId);
                if (callback != null) {
                    evalCallbacks.remove(requestId);
                    StringBuilder remainingParts = new StringBuilder();
                    for (int i = 1; i < parts.length; i++) {
                        if (i > 1) {
                            remainingParts.append("|");
                        }
                        remainingParts.append(parts[i]);
                    }
                    callback.onResult(remainingParts.toString());
                }
                return true;
            } catch (Exception e) {
                return super.onJsAlert(view, url, message, result);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Opens the picker only when both permissions are already held; otherwise the permission
         * request starts and false is returned.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (isCameraPermissionGranted()) {
                openImageChooser(mWebView, filePathCallback, fileChooserParams);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Any earlier pending callback is answered with null first, so each callback gets exactly
         * one answer. The camera entry is offered only when a camera app resolves and a photo path
         * could be built; cameraPhotoPath then holds that path for onActivityResult.
         */
        public void openImageChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(null);
            }
            filePathsCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createScreenshotFile();
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (Exception ex) {

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // A chooser whose main intent is the image picker, with the camera intent, if any, as
            // an extra initial choice.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, IMAGE_REQUEST_CODE);
        }

        /**
         * Answers window.open by creating a new WebView inside a dialog and handing it back
         * through the WebViewTransport message. The new view gets this same chrome client, so its
         * own alerts and popups come back here. Third-party cookies are allowed for it on Lollipop
         * and later.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            popupWebView = new WebView(getContext());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.setWebViewClient(new WebViewClient());
            popupWebView.setWebChromeClient(this);
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setSavePassword(true);
            popupWebView.getSettings().setSaveFormData(true);
            popupDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog).create();
            popupDialog.setTitle("");
            popupDialog.setView(popupWebView);
            popupDialog.show();
            // AlertDialog marks its window not focusable for the keyboard when its view has no
            // text field; clearing these flags lets the soft keyboard open for inputs inside the
            // popup page.
            popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager cookiemanager = CookieManager.getInstance();
            cookiemanager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookiemanager.setAcceptThirdPartyCookies(popupWebView, true);
            }
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Destroys the popup view and dismisses its dialog. Exceptions are ignored, e.g. when no
         * popup was ever created and both fields are null.
         */
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            try {
                popupWebView.destroy();
            } catch (Exception e) {
            }
            try {
                popupDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
