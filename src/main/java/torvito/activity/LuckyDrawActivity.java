/*
 * Shows lucky draw tabs in a ViewPager and closes itself when a local "luck_draw_finish" broadcast
 * arrives. Launch and new intents carrying "other_url" open that link in WebviewActivity. A static
 * adapter reference lets the static refreshTabs reload every tab fragment from outside the
 * activity. An onboarding dialog is shown on resume unless a stored preference or the per-instance
 * dialogShown flag blocks it.
 */
package torvito.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import torvito.adapter.LuckyDrawAdapter;
import torvito.dialog.MooDialog;
import torvito.fragment.LuckyDrawTabFragment;
import moo.locker.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.android.material.tabs.TabLayout;
import com.moo.booster.thor.R;

public class LuckyDrawActivity extends AppCompatActivity implements MooDialog.Listener
{

    private TabLayout tabLayout;

    /**
     * Static so refreshTabs can reach it without an instance; replaced on each onCreate and null
     * until the first one.
     */
    static private LuckyDrawAdapter pagerAdapter;

    /**
     * Set when the onboarding dialog is shown or a link is forwarded, so later resumes of this
     * instance do not show the dialog; it is not saved, so a recreated activity starts with false.
     */
    private boolean dialogShown;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // change statusbar color
        Window window = getWindow();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor( ResourcesUtil.getColor( R.color.status_color ) );
        }

        setContentView( R.layout.activity_lucky_draw );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        final ActionBar ab = getSupportActionBar();
        if ( ab != null )
        {
            ab.setDisplayShowTitleEnabled( true );
            ab.setTitle( ResourcesUtil.getString( R.string.lucky_draw ) );
            ab.setDisplayHomeAsUpEnabled( true );
            ab.setDisplayShowHomeEnabled( true );
        }

        ViewPager viewPager = (ViewPager) findViewById( R.id.viewpager );
        pagerAdapter = new LuckyDrawAdapter( getSupportFragmentManager() );
        viewPager.setAdapter( pagerAdapter );

        tabLayout = (TabLayout) findViewById( R.id.tab_layout );
        tabLayout.setupWithViewPager( viewPager );

        // Keeps up to three pages on each side of the current one alive instead of destroying them
        // when off screen.
        viewPager.setOffscreenPageLimit( 3 );

        // Runs after the pager is built; it only forwards links and changes no pager state.
        onNewIntent( getIntent() );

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
    }

    /**
     * Reloads every fragment the adapter reports, in index order; before any onCreate it does
     * nothing.
     */
    public static void refreshTabs()
    {
        if ( pagerAdapter != null )
        {
            for ( int i = 0; i < pagerAdapter.getCount(); i++ )
            {
                LuckyDrawTabFragment luckyTab = (LuckyDrawTabFragment) pagerAdapter.getItem( i );
                luckyTab.reloadPage();
            }
        }

    }

    @Override
    public AssetManager getAssets()
    {
        return getResources().getAssets();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Register receiver once attached to the window
        if ( finishReceiver != null && getApplicationContext() != null )
        {
            LocalBroadcastManager.getInstance( this ).registerReceiver( finishReceiver, new IntentFilter( "luck_draw_finish" ) );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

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
        // Nothing in this activity sets that preference; its dialog callbacks do nothing.
        if ( !mPrefsUtil.getBoolean( "dialog_ticket_on_boarding", false ) && !dialogShown )
        {
            Bundle extra = new Bundle();
            extra.putString( "dialog_type", "dialog_ticket_on_boarding" );
            MooDialog.newInstance( this, extra ).show( getSupportFragmentManager(), "dialog_ticket_on_boarding" );

            dialogShown = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent( final Intent intent )
    {
        super.onNewIntent( intent );
        Bundle extra = intent.getExtras();

        if ( extra != null )
        {
            if ( extra.containsKey( "other_url" ) )
            {
                // Set before the web page opens, so the onResume that follows onCreate does not
                // show the dialog over it.
                dialogShown = true;

                Intent webIntent = new Intent( this, WebviewActivity.class );
                webIntent.putExtra( "webview.type.page", "lucky_draw_page" );

                webIntent.putExtra( "lucky_draw_link", extra.getString( "other_url" ) );

                // Removes the key from the activity's stored intent, not from the parameter; the
                // two differ when this runs for a new intent rather than from onCreate.
                getIntent().removeExtra( "other_url" );

                startActivity( webIntent );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Any broadcast on "luck_draw_finish" closes the activity, whatever the intent carries; it is
     * delivered only while the window is attached and the receiver is registered.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            finish();
        }
    };

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Unregister receiver when detached from the window
        if ( finishReceiver != null && getApplicationContext() != null )
        {
            LocalBroadcastManager.getInstance( getApplicationContext() ).unregisterReceiver( finishReceiver );
        }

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
