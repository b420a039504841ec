/*
 * Shows one place's name, address and distance, with buttons to phone it and to start navigation
 * to it. The place comes from Globals.getEmbassyToLoad, which the map screen sets before starting
 * this activity. The type from getCurrentLocationType picks the labels and title: Embassy and
 * Pharmacy each get their own strings, and any other value leaves the layout's defaults. Both
 * buttons hand off to other apps through intents and log the error, rather than crash, when no app
 * handles them.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class EmbassyDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        FlurryAgent.logEvent("Embassy Detail Launched");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embassy_detail);

        final Globals g = Globals.getInstance();
        // Read once in onCreate. EmbassyLocator stores it in its info-window click handler just
        // before startActivityForResult.
        final Embassy thisEmbassy = g.getEmbassyToLoad();

        TextView nameView = (TextView) this.findViewById(R.id.embassyTitle);
        nameView.setText(thisEmbassy.embassyName);

        TextView addressView = (TextView) this.findViewById(R.id.embassyAddress);
        addressView.setText(thisEmbassy.embassyAddress);

        TextView distanceView = (TextView) this.findViewById(R.id.embassyDistance);
        // The distance text is shown as received. For example, a stored value of 12.3 is displayed
        // after the R.string.distance label as ": 12.3 Miles".
        distanceView.setText(getString(R.string.distance) + ": " + thisEmbassy.embassyDistance + " Miles");

        Button callButton = (Button) this.findViewById(R.id.callButton);
        // These are two separate checks rather than if-else. A type matching neither keeps the
        // button's layout text.
        if(g.getCurrentLocationType().equals("Embassy")){
            callButton.setText(getString(R.string.callEmbassy) + ": " + thisEmbassy.embassyPhone);
        }
        if(g.getCurrentLocationType().equals("Pharmacy")){
            callButton.setText(getString(R.string.callPharmacy) + ": " + thisEmbassy.embassyPhone);
        }

        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // ACTION_CALL places the call directly rather than opening the dialer. The raw
                    // phone string goes after tel: unchanged.
                    callIntent.setData(Uri.parse("tel:" + thisEmbassy.embassyPhone ));
                    startActivity(callIntent);
                } catch(ActivityNotFoundException e) {
                    Log.e("Error","Call failed", e);
                }
            }
        });

        Button directionsButton = (Button) this.findViewById(R.id.directionsButton);
        if(g.getCurrentLocationType().equals("Embassy")){
            directionsButton.setText(R.string.embassyDirections);
        }
        if(g.getCurrentLocationType().equals("Pharmacy")) {
            directionsButton.setText(R.string.pharmacyDirections);
        }


        directionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                System.out.println("FLURRY Directions Opened");
                // The destination is latitude, then longitude, taken from the stored strings. For
                // example, 25.2 and 55.3 give google.navigation:q=25.2, 55.3.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + thisEmbassy.embassyLat + ", " + thisEmbassy.embassyLong));
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Log.e("Error","Directions failed", e);
                }
            }
        });

        // The screen title is chosen by the same type test as the button labels.
        if(g.getCurrentLocationType().equals("Embassy")){
            setTitle(R.string.embassyDetails);
        }
        if(g.getCurrentLocationType().equals("Pharmacy")){
            setTitle(R.string.pharmacyDetails);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.embassy_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without taking any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
