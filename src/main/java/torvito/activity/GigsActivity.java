/*
 * Shows a tabbed list of gigs in a ViewPager, with a toolbar coin balance and a floating button
 * that opens a web page for a new gig. onCreate passes the launch intent to onNewIntent before
 * building the pager, so the start tab and filter link read from its extras are in place when the
 * adapter is created with that filter. Intents carrying a link are forwarded to WebviewActivity
 * instead of being shown here. The adapter is held in a static field so the static refreshTabs can
 * reload chosen tab fragments from outside the activity. Back and up navigation first let the
 * first tab's fragment step back before the activity closes.
 */
package torvito.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import torvito.adapter.GigsAdapter;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.dialog.MooDialog;
import torvito.fragment.GigsTabFragment;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.moo.booster.thor.R;
import com.squareup.picasso.RequestCreator;

import java.util.Arrays;
import java.util.List;

public class GigsActivity extends AppCompatActivity implements View.OnClickListener, MooDialog.Listener
{
    private TabLayout tabLayout;

    private ViewPager viewPager;

    /**
     * Static so refreshTabs can reach the adapter without an activity instance; each onCreate
     * replaces it with a new one.
     */
    private static GigsAdapter pagerAdapter;

    private FloatingActionButton fab;

    /**
     * Tab selected on creation; set from the "gigs" extra, or forced to 1 when the filter link
     * contains "ty=3".
     */
    private int startTab = 0;

    /**
     * Filter handed to the adapter; set from the "filter_link" extra and cleared by a "ty=3"
     * filter.
     */
    private String filterLink;

    private View coinContainer;

    private TextView totalCoin;

    private ImageView menuCoinImage;

    @Override
    @SuppressLint( "RestrictedApi" )
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // change statusbar color
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            Window window = getWindow();
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( ResourcesUtil.getColor( R.color.status_color ) );
            // Marks the window secure, which keeps its content out of screenshots and non-secure
            // displays; it is set only on the API levels this branch covers.
            window.setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
        }

        setContentView( R.layout.activity_gigs );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        coinContainer = findViewById( R.id.coin_container );
        totalCoin = (TextView) findViewById( R.id.total_coin );
        menuCoinImage = (ImageView) findViewById( R.id.gigs_menu_coin_image );

        final ActionBar ab = getSupportActionBar();
        if ( ab != null )
        {
            ab.setDisplayShowTitleEnabled( true );
            ab.setTitle( ResourcesUtil.getString( R.string.gigs ) );
            ab.setDisplayHomeAsUpEnabled( true );
            ab.setDisplayShowHomeEnabled( true );
        }

        // Must run before the adapter is built, because it fills startTab and filterLink from the
        // launch intent's extras.
        onNewIntent( getIntent() );

        viewPager = (ViewPager) findViewById( R.id.viewpager );
        pagerAdapter = new GigsAdapter( getSupportFragmentManager(), filterLink );
        viewPager.setAdapter( pagerAdapter );

        tabLayout = (TabLayout) findViewById( R.id.tab_layout );
        tabLayout.setupWithViewPager( viewPager );

        // Keeps up to three pages on each side of the current one alive instead of destroying them
        // when off screen.
        viewPager.setOffscreenPageLimit( 3 );
        viewPager.setCurrentItem( startTab );

        fab = (FloatingActionButton) findViewById( R.id.fab );

        // The button is hidden only when a cached notice exists and says the user is not staff;
        // with no cached notice it stays visible.
        NoticeResponse profile = NoticeBackend.loadCachedUpdate();
        if ( profile != null && !profile.is_staff )
        {
            fab.setVisibility( View.GONE );
        }

        showVersion();
    }

    private void showVersion()
    {
        TextView versionName = (TextView) findViewById( R.id.version );
        versionName.setText( Utils.getVersionNameAndCode() );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The listener removed here is attached again in onStart.
        fab.setOnClickListener( null );
    }

    /**
     * Takes a comma-separated list of tab names, compared case-insensitively but not trimmed, so "
     * open" matches nothing. "created" and "ended" count only for staff in the cached notice.
     * Example for a non-staff user, "Open,ended": "open" sets position 0 and reloads tab 0, then
     * "ended" fails the staff check and tab 0 is reloaded a second time.
     */
    static public void refreshTabs( String gigs )
    {
        List<String> items = Arrays.asList( gigs.split( "," ) );

        final NoticeResponse profile = NoticeBackend.loadCachedUpdate();

        // the last matched tab carries over to items that match none
        boolean completed = false;
        int position = 0;

        for ( String item : items )
        {
            switch ( item.toLowerCase() )
            {
                case "open":
                {
                    position = 0;
                    completed = true;
                }
                break;
                case "submitted":
                {
                    position = 1;
                    completed = true;
                }
                break;
                case "created":
                {
                    if ( profile != null && profile.is_staff )
                    {
                        position = 2;
                        completed = true;
                    }
                }
                break;
                case "ended":
                {
                    if ( profile != null && profile.is_staff )
                    {
                        position = 3;
                        completed = true;
                    }
                }
                break;
            }

            // Items seen before the first match are skipped, so a list in which nothing matches
            // reloads no tab.
            if ( !completed )
            {
                continue;
            }

            GigsTabFragment gigsTab = (GigsTabFragment) pagerAdapter.getItem( position );
            gigsTab.reloadPage();
        }
    }

    @Override
    public AssetManager getAssets()
    {
        return getResources().getAssets();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        fab.setOnClickListener( this );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Posted so it runs after layout, once the tab strip (the first child of the TabLayout)
        // holds one view per tab; giving each a weight of 1 makes the tabs share the strip's width
        // equally.
        tabLayout.post( new Runnable()
        {
            @Override
            public void run()
            {
                // Set width of tab layout
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt( 0 );
                for ( int i = 0; i < tabLayout.getTabCount(); i++ )
                {
                    View mTabView = slidingTabStrip.getChildAt( i );
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTabView.getLayoutParams();
                    params.weight = 1;
                    mTabView.setLayoutParams( params );
                }
            }
        } );

        // check & show dialog
        SharedPreferencesUtil mPrefsUtil = new SharedPreferencesUtil( this );
        // The dialog appears on every resume until the "dialog_gigs" preference is true; nothing
        // in this activity sets that preference, and its dialog callbacks do nothing.
        if ( !mPrefsUtil.getBoolean( "dialog_gigs", false ) && !isFinishing() )
        {
            Bundle extra = new Bundle();
            extra.putString( "dialog_type", "dialog_gigs" );
            MooDialog.newInstance( this, extra ).show( getSupportFragmentManager(), "gigs_dialog" );
        }

        // The coin views are shown only when a profile loads; otherwise they keep the visibility
        // set in the layout.
        ProfileResponse profileResponse = ProfileBackend.loadProfile();
        if ( profileResponse != null )
        {
            if ( coinContainer != null )
            {
                coinContainer.setVisibility( View.VISIBLE );
            }
            if ( totalCoin != null )
            {
                totalCoin.setText( profileResponse.profile.coin );
            }

            // Picasso loads the coin image URL into the toolbar image and shows the bundled coin
            // drawable while loading and when loading fails.
            RequestCreator loader = App.getPicasso().load( profileResponse.profile.coin_image );
            loader.error( R.drawable.img_coin_completed );
            loader.placeholder( R.drawable.img_coin_completed );
            loader.into( menuCoinImage );
        }
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.fab:
            {
                Intent webIntent = new Intent( this, WebviewActivity.class );
                webIntent.putExtra( "webview.type.page", "gigs_page" );
                webIntent.putExtra( "gigs_title", ResourcesUtil.getString( R.string.gigs_new ) );

                startActivity( webIntent );
            }
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if ( pagerAdapter != null )
        {
            GigsTabFragment fragment = (GigsTabFragment) pagerAdapter.getItem( 0 );
            // canGoBack is called only while tab 0 is showing. A true result consumes
            // the press and the activity stays open.
            if ( viewPager.getCurrentItem() == 0 && fragment.canGoBack() )
            {
                fragment.goBack();
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onNewIntent( final Intent intent )
    {
        super.onNewIntent( intent );
        Bundle extra = intent.getExtras();

        if ( extra != null )
        {
            // "other_url" takes priority over "gigs_link", so at most one web page opens per
            // intent; the tab and filter extras below are read in either case.
            if ( extra.containsKey( "other_url" ) )
            {
                Intent webIntent = new Intent( this, WebviewActivity.class );
                webIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                webIntent.putExtra( "webview.type.page", "gigs_page" );

                webIntent.putExtra( "gigs_link", extra.getString( "other_url" ) );
                webIntent.putExtra( "gigs_cat_link", extra.getString( "filter_link" ) );

                // Removes the key from the activity's stored intent, not from the parameter; the
                // two differ when this runs for a new intent rather than from onCreate.
                getIntent().removeExtra( "other_url" );

                startActivity( webIntent );
            }
            else if ( extra.containsKey( "gigs_link" ) )
            {
                final String link = extra.getString( "gigs_link" );
                // getInt yields 0 when "gigs_id" is absent.
                final int gigId = extra.getInt( "gigs_id" );
                if ( link != null )
                {
                    Intent webIntent = new Intent( this, WebviewActivity.class );
                    webIntent.putExtra( "webview.type.page", "gigs_page" );

                    webIntent.putExtra( "gigs_link", link );
                    webIntent.putExtra( "gigs_id", gigId );

                    startActivity( webIntent );
                }
            }

            // When reached from a later intent, the new tab and filter are stored but the pager
            // built in onCreate is neither rebuilt nor moved.
            if ( extra.containsKey( "gigs" ) )
            {
                startTab = extra.getInt( "gigs" );
            }

            if ( extra.containsKey( "filter_link" ) )
            {
                filterLink = extra.getString( "filter_link" );
            }

            if ( filterLink != null && !filterLink.isEmpty() && filterLink.contains( "ty=3" ) )
            {
                // a "ty=3" filter opens the second tab without a filter
                filterLink = null;
                startTab = 1;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            // Mirrors onBackPressed, but finishes the activity directly when the first tab cannot
            // step back.
            case android.R.id.home:
                GigsTabFragment fragment = (GigsTabFragment) pagerAdapter.getItem( 0 );
                if ( viewPager.getCurrentItem() == 0 && fragment.canGoBack() )
                {
                    fragment.goBack();
                }
                else
                {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onDismissed()
    {
        // do nothing
    }

    @Override
    public void onConfirmed( String dialogType )
    {
        // do nothing
    }
}
