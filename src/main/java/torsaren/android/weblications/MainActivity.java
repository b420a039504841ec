/*
 * Hosts one screen fragment at a time in the window's content area and switches it from the
 * options menu. Each menu entry's item id is its index in SCREENS, and onOptionsItemSelected uses
 * that id to index a fragment array in the same order, so both lists must change together. Every
 * creation also checks the stored disclosure flag.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

//////////////////////////////////////////////////////////////////////////////////
/////// The launcher: shows Home, and its menu reaches each other screen //////////
/////////////////////////////////////////////////////////////////////////////////
public class MainActivity extends Activity {

    static final String[] SCREENS = {"Home", "Setup", "Embassy Locator", "Pharmacy Locator", "News Spotlight", "Rx"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment that was shown, so Home is
        // added only on a first start.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
        // The data disclosure is shown until the user has accepted it
        if (!getSharedPreferences("loginDetails", Context.MODE_PRIVATE).getString("dataDisclosureAccepted", "").equals("TRUE")) {
            startActivity(new Intent(this, DataDisclosureActivity.class));
        }
    }

    void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both the item id and the order are the index i, which onOptionsItemSelected reads back.
        for (int i = 0; i < SCREENS.length; i++) {
            menu.add(Menu.NONE, i, i, SCREENS[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment[] screens = {new HomeFragment(), new SetupFragment(), new EmbassyLocator(), new PharmacyLocator(), new NewsSpotlightFragment(), new RxFragment()};
        show(screens[item.getItemId()]);
        setTitle(SCREENS[item.getItemId()]);
        return true;
    }
}
