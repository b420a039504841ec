package torsaren.android.weblications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

//////////////////////////////////////////////////////////////////////////////////////
/////// This class handles the "Change Location" screen for this application //////////
/// The user picks a home location with the map's crosshair or by entering an address.
/////////////////////////////////////////////////////////////////////////////////////
public class LocationActivity extends Activity implements OnMapReadyCallback
{
    /**
     * Null until onMapReady runs; saveLocation and the address dialog both use it.
     */
    GoogleMap locationMap;
    Location userLocation;
    String m_Text;

    @Override
    public void onMapReady(GoogleMap map) {
        this.locationMap = map;

        // setMyLocationEnabled throws SecurityException without a location permission. Catching it
        // lets the map load without the my-location layer.
        try {
            // Turn on the My Location layer if we have permission to access the user's location
            map.setMyLocationEnabled(true);
        } catch(SecurityException e) {
            // Permission denied
        }
        // Hide the map's my-location button
        map.getUiSettings().setMyLocationButtonEnabled(false);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // The camera moves to the cached position only when one exists, at zoom 8. A looked-up
            // address zooms closer, to 12.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                userLocation = location;
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
            }
        } catch (SecurityException e) {
            //Permission denied
        }
        // If we have a saved home location, place a marker there
        SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        // A marker is shown only if a home location was saved. saveLocation always writes latitude
        // and longitude together.
        if (!(assistPrefs.getString("homeLatitude", "").equals(""))) {
            Location homeLocation = new Location("dummy");
            homeLocation.setLatitude(Double.valueOf(assistPrefs.getString("homeLatitude", "")));
            homeLocation.setLongitude(Double.valueOf(assistPrefs.getString("homeLongitude", "")));
            ArrayList<Marker> markers = new ArrayList<>();
            LatLng location1 = new LatLng(homeLocation.getLatitude(), homeLocation.getLongitude());
            String markerTitle = getString(R.string.current_home_location);
            Marker marker1 = locationMap.addMarker(new MarkerOptions()
                .title(markerTitle)
                .position(location1)
            );
            markers.add(marker1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        this.setTitle("Home Location");
        ImageView crossHair = (ImageView) findViewById(R.id.crosshair);
        crossHair.setBackgroundResource(R.drawable.crosshair);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
            .findFragmentById(R.id.locationFragment);
        // Sets the listener for when the map is loaded
        mapFragment.getMapAsync(this);
        // Sets the listener for when the save location button is tapped
        Button saveLocationButton = (Button) findViewById(R.id.saveLocationButton);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the location and kills the activity if the button is pressed
                saveLocation();
            }
        });
    }

    /**
     * Sets up the options menu.
     *
     * @param menu The options menu.
     * @return Boolean.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the options menu
        getMenuInflater().inflate(R.menu.location, menu);
        return true;
    }

    // Saves the Home latitude and longitude (based on where the crosshair is on the map)
    public void saveLocation()
    {
        // Until the map has loaded there is no centre to save
        if (locationMap == null) {
            return;
        }
        // The home location is the camera target, the centre of the map, not the device position.
        // Both values are stored as strings because HomeFragment reads them with getString and
        // Double.valueOf.
        SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor assistPrefsEditor = assistPrefs.edit();
        assistPrefsEditor.putString("homeLatitude", String.valueOf(locationMap.getCameraPosition().target.latitude));
        assistPrefsEditor.putString("homeLongitude", String.valueOf(locationMap.getCameraPosition().target.longitude));
        // commit() writes synchronously, so the values are stored before finish() returns to the
        // previous screen.
        assistPrefsEditor.commit();
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so items not handled here are consumed as well.
        switch (item.getItemId()) {
            case R.id.action_address:
                // Lets the user type an address
                enterAddress();
                break;
            default:
                break;
        }
        return true;
    }

    // Enters an address manually.
    public void enterAddress()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_your_address_below);

        // Set up the input
        final EditText input = new EditText(this);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_Text = input.getText().toString();
                // When the lookup fails or finds nothing, x is null and the map stays where it is, as it
                // does before the map has loaded.
                LatLng x = getLocationFromAddress(getApplicationContext(), m_Text);
                if (x != null && locationMap != null) {
                    locationMap.animateCamera(CameraUpdateFactory.newLatLngZoom(x, 12));
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    // Looks up the coordinates of the given address
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;
        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            // An empty result list throws IndexOutOfBoundsException here. It is caught below, so
            // the method returns null.
            Address location = address.get(0);

            p1 = new LatLng(location.getLatitude(),
                    location.getLongitude());

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return p1;
    }

}
