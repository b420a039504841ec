/*
 * Builds the home screen: a random background image, an emergency call button and a coverage label
 * that reports how far the device is from a saved home location. Its settings come from the
 * "loginDetails" SharedPreferences, where LocationActivity saves homeLatitude and homeLongitude.
 * onCreateView hides the label, then calls checkDistance only when coverage is enabled, a home
 * latitude is saved and fine location permission is granted. checkDistance makes the label visible
 * only once it has a device location. Android then calls onViewCreated, which opens LoginActivity
 * when the stored login result is not SUCCESS.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

//////////////////////////////////////////////////////////////////////////////////
/////// This is the class for the "Home" screen of this application //////////////
/////////////////////////////////////////////////////////////////////////////////
public class HomeFragment extends Fragment
{
        // Variable declarations
        TextView coverageTextview;

        /**
         * Runs after onCreateView has returned, so the home screen, and any coverage check, is
         * already built before LoginActivity is started on top of it; this fragment stays in place
         * underneath.
         */
        @Override
        public void onViewCreated(View v, Bundle icicle) {

                super.onViewCreated(v, icicle);

                // Any stored login result other than exactly "SUCCESS", including a missing one,
                // opens LoginActivity again each time this view is created.
                SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                if (!assistPrefs.getString("loginResult", "").equals("SUCCESS")) {
                        // If the device has not logged in already, display the LoginActivity screen
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                View v = inflater.inflate(R.layout.fragment_home, container, false);
                Button callButton = (Button) v.findViewById(R.id.callButton);
                coverageTextview = (TextView) v.findViewById(R.id.coverageTextview);

                // Checks to see if we have permission, etc to perform the mechanism to disble/enable coverage
                SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                // Both settings must hold: coverageEnabled must be exactly "TRUE" and homeLatitude
                // must be non-empty. Any other value, including a missing one, skips the
                // permission check and leaves the label hidden.
                if ((assistPrefs.getString("coverageEnabled", "").equals("TRUE")) && (!assistPrefs.getString("homeLatitude", "").equals(""))) {
                        PackageManager pm = getActivity().getPackageManager();
                        // Only fine location is checked here, though checkDistance also accepts
                        // coarse permission; with coarse permission alone this branch shows the
                        // toast and never reaches checkDistance.
                        int hasPerm = pm.checkPermission(
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                getActivity().getPackageName());
                        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                                // Permission to access location has been denied, and the "Coverage Active/Inactive" messaging has been hidden
                                coverageTextview.setAlpha(0);
                                System.out.println("PERMISSION DENIED");
                                Toast.makeText(getActivity(), "Location permissions denied. Please enable location access in your phone's 'Settings' app.", Toast.LENGTH_LONG).show();
                        } else {
                                // Permission to access location has been granted; checkDistance shows the "Coverage Active/Inactive" messaging
                                coverageTextview.setAlpha(0);
                                System.out.println("PERMISSION GRANTED");
                                // The label is hidden just before this call, so if checkDistance
                                // returns early for lack of a last known location, the label stays
                                // invisible.
                                checkDistance();
                        }
                } else {
                        System.out.println("PERMISSION CEHCK DOESNT HAPPEN");
                        // Alpha 0 keeps the label in the layout but invisible, so it still takes
                        // up its space on screen.
                        coverageTextview.setAlpha(0);
                }

                // Creates the array of possible background images
                int[] images = {
                        R.drawable.homecamper,
                        R.drawable.homecanoe,
                        R.drawable.homecomputer,
                        R.drawable.homedocuments,
                        R.drawable.homegroup,
                        R.drawable.homeluggage
                };
                ImageView mImageView = (ImageView) v.findViewById(R.id.imageView);
                // Chooses a random image for us to use
                int imageId = (int) (Math.random() * images.length);
                // Math.random() is in [0, 1), so the index runs from 0 to 5 for six images; for
                // example 0.999 * 6 = 5.994 truncates to 5, and 6 is never reached. A new image is
                // picked each time the view is created.
                mImageView.setBackgroundResource(images[imageId]);

                // Click listens
                callButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                // Flurry Log
                                FlurryAgent.logEvent("Call for Help button tapped");
                                // Preferences are read again on each tap, and the phone numbers
                                // are read once more when a dialog button is pressed, so numbers
                                // saved after the screen was built are still used.
                                SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                                // String resources for the legend of emergency call alert
                                final String unitedStates = getResources().getString(R.string.unitedStates);
                                final String outsideUS = getResources().getString(R.string.outsideUS);

                                // Calls alert with legend.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.emergencyCall);
                                builder.setMessage(R.string.currentlyLocated);
                                // The positive button dials the US number and the negative one the
                                // number for callers outside the US; each builds a tel: URI from
                                // its stored number when that number is non-empty.
                                builder.setPositiveButton(unitedStates, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                                // Fallback used when no domestic number is stored; a
                                                // stored number is only prefixed with tel: and is
                                                // not reformatted.
                                                String out = "tel:18005550199";
                                                // If a domestic number was provided at login, use it instead
                                                if (assistPrefs.getString("loginPhoneDomestic", "").length() > 0) {
                                                        out = "tel:" + assistPrefs.getString("loginPhoneDomestic", "");
                                                }
                                                // ACTION_CALL places the call straight away rather
                                                // than opening the dialer, and it needs the
                                                // CALL_PHONE permission.
                                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse(out));
                                                startActivity(callIntent);
                                        }
                                });
                                builder.setNegativeButton(outsideUS, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                                // Fallback for the outside-US button, replaced by a
                                                // stored international number when that number is
                                                // non-empty.
                                                String out = "tel:+12025550123";
                                                // If an international number was provided at login, use it instead
                                                if (assistPrefs.getString("loginPhoneInternational", "").length() > 0) {
                                                        out = "tel:" + assistPrefs.getString("loginPhoneInternational", "");
                                                }
                                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse(out));
                                                startActivity(callIntent);
                                        }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                        }
                });
                return v;
        }



        public interface OnFragmentInteractionListener {
                public void onFragmentInteraction(Uri uri);
        }

        public void onButtonPressed(Uri uri) {

        }

        @Override
        public void onAttach(Activity activity) {
                super.onAttach(activity);
        }

        @Override
        public void onDetach() {
                super.onDetach();
        }

        public void downloadDistanceVariables()
        {


        }

        /**
         * Works out the straight-line distance between the last known device position and the
         * saved home location, then writes it, rounded, into the coverage label. Coverage reads as
         * active only when that distance is strictly greater than the loginDistance threshold,
         * which is 100 when the setting is missing or not an integer. Nothing happens unless fine
         * or coarse location permission is granted.
         */
        public void checkDistance()
        {

                // First, perform a check of our permissions.  If we have at least one form of permission (coarse or fine) we can
                // check the device's position.
                if ((ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || ((ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
                {
                        // Grab SharedPreferences so we can retrieve the various toggles and attributes that are set at login
                        SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
                        // NullPointer debug print lines
                        System.out.println("Checking distance, homeLat is " + assistPrefs.getString("homeLatitude", "") + " and homeLong is " + assistPrefs.getString("homeLongitude", ""));
                        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        // PASSIVE_PROVIDER requests no new fix; it returns the position last
                        // obtained by another provider or app, which may be old or null.
                        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        // Without a known device position there is no distance to show
                        if (location == null) {
                                return;
                        }
                        Location homeLocation = new Location("dummy");
                        // Parses the strings that LocationActivity.saveLocation wrote with
                        // String.valueOf; onCreateView calls this method only when homeLatitude is
                        // non-empty.
                        homeLocation.setLatitude(Double.valueOf(assistPrefs.getString("homeLatitude", "")));
                        homeLocation.setLongitude(Double.valueOf(assistPrefs.getString("homeLongitude", "")));
                        // NullPointer debug print lines
                        System.out.println("Distance is currently " + (homeLocation.distanceTo(location)));
                        // distanceTo returns metres, so dividing by 1609.34 gives miles: 250000 m
                        // becomes 155.34, which is rounded below to 155.
                        float distanceFloat = ((homeLocation.distanceTo(location)) / 1609.34f); //MILES
                        // Only the exact string "Kilometers" switches units, so the same 250000 m
                        // gives 250; any other value, including an empty one, keeps miles.
                        if (assistPrefs.getString("loginUnits", "").equals("Kilometers")) {
                                distanceFloat = ((homeLocation.distanceTo(location)) / 1000.0f); // Kilometers
                        }
                        // Math.round rounds halves up, so 100.5 becomes 101.
                        int distance = Math.round(distanceFloat);
                        int defDistance = 100;
                        try {
                                // An empty or non-numeric string throws NumberFormatException,
                                // which leaves the threshold at 100.
                                defDistance = Integer.valueOf(assistPrefs.getString("loginDistance", ""));
                        } catch (NumberFormatException e) {
                                // Keep the default distance
                        }
                        coverageTextview.setAlpha(1); // make it visible
                        // The test is strictly greater, so a distance exactly at the threshold,
                        // say 100 against 100, reads as inactive.
                        if (distance > defDistance) {
                                // The miles text is set first and replaced in the kilometre case,
                                // so the label's unit always matches the divisor chosen above.
                                String activeString = getString(R.string.you_are) + " " + String.valueOf(distance) + " " + getString(R.string.miles_from_home) + " - " + getString(R.string.coverage_active);

                                coverageTextview.setText(activeString);
                                // If the user is in kilometers, change the text accordingly
                                if (assistPrefs.getString("loginUnits", "").equals("Kilometers")) {
                                        activeString = getString(R.string.you_are) + " " + String.valueOf(distance) + " " + getString(R.string.kilometers_from_home) + " - " + getString(R.string.coverage_active);
                                        coverageTextview.setText(activeString);
                                }
                                // Only the active branch sets a background colour; the inactive
                                // branch keeps whatever background the layout gives the label.
                                coverageTextview.setBackgroundColor(0xAA257B23);
                                // This event is logged every time the screen is built with a known
                                // location, not only when coverage changes; the same holds for the
                                // inactive event.
                                FlurryAgent.logEvent("Active Coverage Triggered");

                        } else {
                                String inactiveString = getString(R.string.you_are) + " " + String.valueOf(distance) + " " + getString(R.string.miles_from_home) + " - " + getString(R.string.coverage_inactive);
                                coverageTextview.setText(inactiveString);
                                // If the user is in kilometers, change the text accordingly
                                if (assistPrefs.getString("loginUnits", "").equals("Kilometers")) {
                                        inactiveString = getString(R.string.you_are) + " " + String.valueOf(distance) + " " + getString(R.string.kilometers_from_home) + " - " + getString(R.string.coverage_inactive);
                                        coverageTextview.setText(inactiveString);
                                }
                                FlurryAgent.logEvent("Inactive Coverage Triggered");
                        }

                }

        }
}
