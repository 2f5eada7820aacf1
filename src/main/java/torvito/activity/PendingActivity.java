package torvito.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import torvito.fragment.ProfileHistoryTabFragment;

import com.moo.booster.thor.R;

/**
 * The full list of pending offers, opened from a history header: the history tab with the header's
 * "type" (1 lists every pending app).
 */
public class PendingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pending_app);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", getIntent().getIntExtra("type", 1));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.placeholder, ProfileHistoryTabFragment.newInstance(args), "pending_tag")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
