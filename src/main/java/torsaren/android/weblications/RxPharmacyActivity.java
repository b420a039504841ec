/*
 * Shows nearby pharmacies as markers on a Google map. onCreate clears the pharmacy list in Globals
 * and requests the map. When location permission is granted, onMapReady centres the map on the
 * last known location and checks the stored token, then starts AsyncCallWS. In the background, the
 * task either stores a new token and sets tokenDownloaded, or queries the places endpoint around
 * userLocation and puts the parsed entries in Globals. On the main thread, showOrLoadPharmacies
 * then draws the markers or, after a token fetch, starts one more load. Tapping a marker's info
 * window finds the entry by title and opens EmbassyDetailActivity.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RxPharmacyActivity extends Activity implements OnMapReadyCallback {
    /**
     * Set in onMapReady. Tasks are started only from onMapReady or from a task's onPostExecute, so
     * it is set before any markers are drawn.
     */
    private GoogleMap pharmMap;

    private String TAG = "Status";
    /**
     * Raw body of the most recent response; each download overwrites it.
     */
    private String jsonContent = "";

    /**
     * Set only from the passive last known location in onMapReady. While it is null,
     * downloadPharmacies sends no request.
     */
    Location userLocation;
    // Set when a task has just stored a new token, so that showOrLoadPharmacies loads pharmacies
    // with it once
    private boolean tokenDownloaded;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        pharmMap = googleMap;
        // Throws SecurityException when location permission is missing; catching it lets the map
        // load without the my-location layer.
        try{
            pharmMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        }
        pharmMap.getUiSettings().setMyLocationButtonEnabled(false);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only with fine or coarse location permission does the screen check the token and start a
        // task. Without either, nothing loads and the map stays empty.
        if (ActivityCompat.checkSelfPermission(RxPharmacyActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(RxPharmacyActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try{
                // The passive provider returns the last fix any app obtained. If it returns null,
                // the camera stays put and userLocation stays null.
                Location myLoc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                if (myLoc != null) {
                    userLocation = myLoc;
                    LatLng current = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
                    // Zoom level 8 shows a regional view around the user until the markers set the
                    // final bounds.
                    pharmMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 8));
                }
            } catch (SecurityException se) {
            }


            SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            Date tokenDate = new Date(assistPrefs.getLong("rxTokenDate", 0));
            Date now = new Date();
            // An empty token leads to a fetch. A token stored 30 hours ago gives 30, which is more
            // than 24, so it is fetched again. At 24 hours or less, pharmacies load directly.
            if(assistPrefs.getString("rxToken", "").equals("")){
                getToken();
                System.out.println("Getting token");
            }
            else{
                int hoursSinceToken = getElapsedTimeInHours(tokenDate, now);
                System.out.println("Number of hours since token is "+hoursSinceToken);
                System.out.println("TOKEN DATE IS " + tokenDate);
                System.out.println("NOW DATE IS " + now);
                if(getElapsedTimeInHours(tokenDate, now)>24){
                    getToken();
                }
                else{
                    loadPharmacies();
                }
                System.out.println("Loading pharmacies");
            }

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rx_pharmacy);
        setTitle("Pharmacy Locator");

        // Clears results from an earlier visit so showOrLoadPharmacies decides from this session's
        // data.
        Globals.getInstance().setPharmacies(null);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapPharm);
        // The map calls onMapReady once it is ready, and all loading starts from there.
        mapFragment.getMapAsync(this);

    }

    /**
     * Whole hours from date to date2, truncated toward zero; for example, 90,000,000 ms gives 25.
     */
    public int getElapsedTimeInHours(Date date,Date date2) {
        return (int)((date2.getTime() - date.getTime()) / 3600000);
    }

    /**
     * getToken and loadPharmacies both only start AsyncCallWS. The task decides from the
     * preferences whether to fetch a token or load pharmacies.
     */
    public void getToken(){
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void loadPharmacies(){
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    /**
     * Sets tokenDownloaded only after the token and its time have been committed. A response
     * without "token" leaves the flag unset, so no follow-up load starts.
     */
    public void downloadToken() throws IOException {

        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tManager.getDeviceId();

        String urlString = "https://rx-api.example/svc/v2/ext/authenticate?apikey=YOUR_API_KEY&username="+deviceId;



        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        Log.v("Start Query","Stream");
        conn.connect();
        Log.v("End Query","Stream");
        BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        StringBuilder sbr = new StringBuilder();
        String line;
        while ((line = rdr.readLine())!= null)
        {
            sbr.append(line + '\n');
        }

        jsonContent = sbr.toString();


        try {
            JSONObject jObject = new JSONObject(jsonContent);
            String token = jObject.getString("token");
            System.out.println("Token received");
            Date date = new Date(System.currentTimeMillis());
            System.out.println(date);
            System.out.println(date.getTime());
            SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor assistPrefsEditor = assistPrefs.edit();
            assistPrefsEditor.putString("rxToken", token);
            assistPrefsEditor.putLong("rxTokenDate",date.getTime());
            assistPrefsEditor.commit();
            tokenDownloaded = true;

        } catch (JSONException e) {
            System.out.println("JSON ERROR");
        }

    }

    /**
     * Same decision as in RxDiscountActivity: fetch a token if none is stored or it is older than
     * 24 hours, otherwise download pharmacies.
     */
    public class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            Date tokenDate = new Date(assistPrefs.getLong("rxTokenDate", 0));
            Date now = new Date();
            // Reads the preferences again here, because a token may have been stored since the
            // task was started.
            if(assistPrefs.getString("rxToken", "").equals("")){
                try {
                    downloadToken();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else{

                if(getElapsedTimeInHours(tokenDate, now)>24){
                    try {
                        downloadToken();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    try {
                        downloadPharmacies();

                    } catch (IOException e) {
                        // The exception is thrown before any parsing, so the Globals list stays as
                        // it was, and showOrLoadPharmacies draws only a list stored earlier.
                        e.printStackTrace();
                    }
                }



            }
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Runs on the main thread, so the map can be changed from here.
            showOrLoadPharmacies();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }



    /**
     * Called only from doInBackground. On success it replaces the Globals pharmacy list with the
     * entries parsed from the response.
     */
    private void downloadPharmacies() throws IOException {
        System.out.println("Downloading Pharmacies");

        SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        String urlString = "https://rx-api.example/svc/v2/places?type=pharmacy&token="+assistPrefs.getString("rxToken","");
        // Reads userLocation, which is set only when a last known location was found in
        // onMapReady; without one there is nothing to search around.
        if (userLocation == null) {
            return;
        }
        // Appends the coordinates as decimal text, for example latitude=40.7128&longitude=-74.006.
        urlString += "&latitude="+userLocation.getLatitude()+"&longitude="+userLocation.getLongitude();



        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        Log.v("Start Query","Stream");
        conn.connect();
        Log.v("End Query","Stream");
        BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        StringBuilder sbr = new StringBuilder();
        String line;
        while ((line = rdr.readLine())!= null)
        {
            sbr.append(line + '\n');
        }


        jsonContent = sbr.toString();
        System.out.println(jsonContent);



        try {
            JSONArray jArray = new JSONArray(jsonContent);
            System.out.println("Array size is "+jArray.length());
            // Starts a new list for this response; entries are never merged with an earlier list.
            ArrayList<Embassy> embassyList = new ArrayList();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject thisObject = jArray.getJSONObject(i);
                Embassy thisEmbassy = new Embassy();
                thisEmbassy.embassyName = thisObject.getString("name");
                thisEmbassy.embassyLat = thisObject.getString("latitude");
                thisEmbassy.embassyLong = thisObject.getString("longitude");
                thisEmbassy.embassyPhone = thisObject.getString("phone");
                thisEmbassy.embassyAddress = thisObject.getString("address_1");

                thisEmbassy.embassyCity = thisObject.getString("city");
                String embDistance = thisObject.getString("distance");
                // Keeps at most the first four characters of the distance, so "1.23456" becomes
                // "1.23" and "0.5" stays "0.5".
                thisEmbassy.embassyDistance = embDistance.substring(0, Math.min(4, embDistance.length()));

                embassyList.add(thisEmbassy);
                // Stores the list after each entry, so an empty array never calls setPharmacies
                // and Globals keeps null. A JSONException at element k leaves Globals holding the
                // entries before k.
                Globals g = Globals.getInstance();
                g.setPharmacies(embassyList);


            }
        } catch (JSONException e) {
            System.out.println("JSON ERROR");
        }


    }


    /**
     * Shows markers if pharmacies were loaded; otherwise, after a task that stored a new token, it
     * starts one load task with that token, and that task calls back here when it finishes.
     */
    private void showOrLoadPharmacies() {
        Globals g = Globals.getInstance();
        // onCreate clears the list, so a value here came from a download during this visit.
        if(g.getPharmacies()!=null){
            System.out.println("FOUND EMBASSIES");
            showPharmaciesOnMap();
        }
        else if(tokenDownloaded){
            // The flag is cleared before the follow-up load starts, so if that load also finds
            // nothing, its onPostExecute does not start another. This allows one extra load per
            // fetched token.
            tokenDownloaded = false;
            loadPharmacies();
        }
        System.out.println("Parse");
    }

    private void showPharmaciesOnMap(){
        // Removes the markers from any earlier draw before adding the current list.
        pharmMap.clear();
        ArrayList<Marker> markers = new ArrayList<Marker>();

        Globals g = Globals.getInstance();

        for(int i=0;i<g.getPharmacies().size();i++){
            Embassy thisEmbassy = g.getPharmacies().get(i);
            LatLng thisCoordinates = new LatLng(Float.parseFloat(thisEmbassy.embassyLat), Float.parseFloat(thisEmbassy.embassyLong));
            // The snippet shows the shortened distance, for example "1.23 Miles".
            Marker newMarker = pharmMap.addMarker(new MarkerOptions().title(thisEmbassy.embassyName).snippet(thisEmbassy.embassyDistance+" Miles").position(thisCoordinates));

            markers.add(newMarker);
        }

        //Adjust the zoom level so all markers can be seen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }

        int padding = 220; // offset from edges of the map in pixels
        // This method is reached only when Globals holds a list, and downloadPharmacies stores a
        // list only after adding an entry, so at least one position is included, which build()
        // needs.
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        pharmMap.animateCamera(cu);

        // Installed again on each draw; the newest listener replaces the earlier one.
        pharmMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                System.out.println("FLURRY Preserve Detail Opened");

                Intent intent = new Intent(getApplicationContext(),
                        EmbassyDetailActivity.class);
                Globals g = Globals.getInstance();
                // Matches entries by marker title. If two pharmacies share a name, the last match
                // in list order is loaded, because the loop does not stop at the first match.
                for(int i=0;i<g.getPharmacies().size();i++){
                    Embassy thisEmbassy = g.getPharmacies().get(i);
                    if(thisEmbassy.embassyName.equals(marker.getTitle())){

                        g.setEmbassyToLoad(thisEmbassy);
                        // EmbassyDetailActivity receives the chosen entry and its type through
                        // Globals; the intent carries no extras.
                        g.setCurrentLocationType("Pharmacy");
                    }
                }
                startActivityForResult(intent, 0);
            }

        });

    }


}
