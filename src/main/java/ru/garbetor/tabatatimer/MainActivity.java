/*
 * Hosts the timer screen and creates the Timer that the fragment reaches through the listener's
 * getTimer, one Timer per activity instance. The fragment is added only on a fresh launch, and the
 * single menu item opens SettingsActivity.
 */
package ru.garbetor.tabatatimer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher activity: hosts the TimerFragment and owns its Timer.
 */
public class MainActivity extends FragmentActivity implements TimerFragment.OnFragmentInteractionListener {

    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, where fragments restored after a rotation attach.
        mTimer = new Timer();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a rotation the fragment manager restores the fragment under its tag, so adding one
        // here would stack a second.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TimerFragment.newInstance(null, null), TimerFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens settings, since the menu holds only one.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TimerFragment.TAG, "onFragmentInteraction: " + uri);
    }

    @Override
    public Timer getTimer() {
        return mTimer;
    }
}
