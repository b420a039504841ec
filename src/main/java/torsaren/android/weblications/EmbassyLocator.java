/*
 * Lets the user pick a country, then asks a SOAP web service for that country's embassies near the
 * user's last known position and shows them as markers on a Google map. The map arrives through
 * getMapAsync; onMapReady stores it and centres it on the user. Choosing a country in showPicker
 * leads to makeWebCall, whose AsyncCallWS runs kSoapXML off the main thread and then parseXML back
 * on it. Results are stored in Globals, and tapping a marker's info window opens
 * EmbassyDetailActivity for the embassy whose name matches the marker.
 */
package torsaren.android.weblications;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple {@link Fragment} subclass that shows embassies of a chosen country on a map.
 * Activities that contain this fragment may implement the
 * {@link EmbassyLocator.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class EmbassyLocator extends Fragment implements OnMapReadyCallback

{

    /**
     * Set by the picker before makeWebCall, and sent as the country parameter of the request.
     */
    private String selectedCountry;
    /**
     * Written by kSoapXML on the background thread and read by parseXML on the UI thread
     * afterwards. It is null when no reply arrived.
     */
    private String responseString;

    private static final int CHOOSE_COUNTRY_DIALOG = 0;
    /**
     * Combines NAMESPACE with the method name used in METHOD_NAME.
     */
    private static String SOAP_ACTION = "http://tempuri.org/IWcfService/FindEmbassiesInRange";
    private static String METHOD_NAME = "FindEmbassiesInRange";
    private static String URL = "https://service.example/WcfService.svc";
    private static String NAMESPACE = "http://tempuri.org/";

    /**
     * Log tag for the AsyncCallWS stage messages.
     */
    private String TAG = "Status";

    public EmbassyLocator() {
        // Required empty public constructor
    }

    /**
     * Set in onMapReady. showEmbassiesOnMap clears and redraws it.
     */
    private GoogleMap embassyMap;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is nested in this fragment's layout, so it is found through the child fragment
        // manager.
        MapFragment mapFragment = (MapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);
        System.out.println("MAP IS " + mapFragment);
        // The map calls back onMapReady on this fragment once it is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        embassyMap = map;

        try {
            // The my-location layer needs location permission. The SecurityException is ignored so
            // the map still works without it.
            map.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        }

        // The built-in button is hidden, so the camera moves only under this code's control.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        //GRAB CURRENT LOCATION AND ONLY REPOSITION THE MAP ONCE

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Either the fine or the coarse permission is enough.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            try {
                // The passive provider returns the last fix any provider recorded, without
                // requesting a new one, and may return null.
                Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    // Kept for the search, which sends this position. The camera then animates to
                    // it at zoom level 8.
                    userLocation = location;

                    //ANIMATE CAMERA TO USER'S CURRENT LOCATION
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
                }
            } catch (SecurityException se) {
            }
        }
    }

    /**
     * The last known fix. It stays null until one is found, and no search is sent while it is
     * null.
     */
    Location userLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FlurryAgent.logEvent("Embassy Locator Launched");


        // The view is not attached here because the fragment framework attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_embassy_locator, container, false);

        Button countryButton = (Button) view.findViewById(R.id.countryButton);
        countryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                System.out.println("tapped");
                showPicker();
            }
        });

        return view;
    }


    //DISPLAY COUNTRY PICKER

    public void showPicker() {

        //ONLY SHOW PICKER IF LOCATION PERMISSION IS ENABLED
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Each label is sent to the service exactly as written, as the country parameter.
            final String items[] = {
                    "Bahrain",
                    "China",
                    "Cyprus",
                    "Egypt",
                    "Greece",
                    "India",
                    "Indonesia",
                    "Iraq",
                    "Jordan",
                    "Kuwait",
                    "Lebanon",
                    "Mexico",
                    "Morocco",
                    "Oman",
                    "Philippines",
                    "Qatar",
                    "Saudi Arabia",
                    "Turkey",
                    "Egypt",
                    "United Arab Emirates",
                    "United States"
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.chooseCountry);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                // item is the tapped row's index into items; for example, the third row gives 2,
                // which is Cyprus.
                public void onClick(DialogInterface dialog, int item) {

                    Map<String, String> searchParams = new HashMap<>();
                    searchParams.put("Country", items[item]);
                    FlurryAgent.logEvent("Embassy Search Performed", searchParams);

                    System.out.println(items[item]);
                    // Stored before makeWebCall because the background request reads this field.
                    selectedCountry = items[item];
                    makeWebCall();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getActivity(), "Location permissions denied. Please enable location access in your phone's 'Settings' app.", Toast.LENGTH_LONG).show();
        }
    }

    public void makeWebCall() {
        //THE POSITION MAY HAVE ARRIVED SINCE THE MAP LOADED
        try {
            // Refreshed here because a fix may have arrived after onMapReady found none.
            Location location = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                userLocation = location;
            }
        } catch (SecurityException se) {
        }
        // Without a position no request is sent, and the markers from any earlier search stay on
        // the map.
        if (userLocation == null) {
            Toast.makeText(getActivity(), "Location unavailable. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // An AsyncTask instance can execute only once, so each search creates a new one.
        AsyncCallWS task = new AsyncCallWS();
        //Call execute
        task.execute();
    }


    private OnFragmentInteractionListener mListener;

    /**
     * Forwards the uri to the host only if the host implements the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface is accepted. mListener then stays null,
            // and onButtonPressed does nothing.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached activity is not kept.
        mListener = null;
    }

    /**
     * This interface may be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }








    //kSOAP2 CODE BELOW


    /**
     * Prepares the SOAP envelope for the FindEmbassiesInRange web method,
     * calls the web service and keeps the raw response text.
     */
    public void kSoapXML() {
        //NO REPLY YET, SO A FAILED CALL IS NOT MISTAKEN FOR THE LAST SEARCH'S RESULT
        responseString = null;

        //WITHOUT A KNOWN LOCATION THERE IS NOTHING TO SEARCH AROUND
        if (userLocation == null) {
            // This return leaves responseString null, which parseXML then reports as a connection
            // failure.
            return;
        }

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        // Use this to add parameters
        request.addProperty("latitude", String.valueOf(userLocation.getLatitude()));
        request.addProperty("longitude", String.valueOf(userLocation.getLongitude()));
        // Every parameter is sent as a string, including this range value and the coordinates
        // above.
        request.addProperty("range", "1000");
        request.addProperty("country", selectedCountry);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // Makes ksoap2 format the request the way .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(URL);
        // responseDump is filled only when debug is on. This method keeps that raw XML rather than
        // the parsed envelope body.
        httpTransport.debug = true;

        try {
            httpTransport.call(SOAP_ACTION, envelope);
            responseString = httpTransport.responseDump;
            //REMOVE UNNEEDED XML ENCODING CHARACTERS THAT RUN WILD WITH KSOAP
            responseString = responseString.replaceAll("&#xD;", "");
        } catch (IOException e) {
            // A failed call leaves responseString null from the reset at the top.
            e.printStackTrace();
        } catch (XmlPullParserException x) {
            x.printStackTrace();
        }
    }

    private void parseXML(){

        try {
            // Parse the XML




            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Lets element names arrive split into namespace and local name.
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();

            // Never load external entities referenced by the response
            xmlR.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty input, so the parse never loads
                    // outside content.
                    return new InputSource(new StringReader(""));
                }
            });

            // Create a new ContentHandler and apply it to the XML-Reader
            XMLHandlerEmbassies myXMLHandler = new XMLHandlerEmbassies();
            xmlR.setContentHandler(myXMLHandler);

            // Parse the xml-data from the web service response
            xmlR.parse(new InputSource(new StringReader(responseString)));




            Globals g = Globals.getInstance();

            //NO RESULTS MEANS THE DOWNLOAD FAILED
            if(XMLHandlerEmbassies.embassies.size() < 1){
                Toast.makeText(getActivity(), "Error downloading data. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                // Stored so the marker click handler and the detail screen read the same list.
                g.setEmbassies(XMLHandlerEmbassies.embassies);
                System.out.println("Size of Embassies Array is " + g.getEmbassies().size());
                // Reached only with at least one embassy, which LatLngBounds.Builder.build needs
                // in order to succeed.
                showEmbassiesOnMap();
            }
        } catch (Exception e){
            // Catches any failure on the way: a null response, malformed XML, or a non-numeric
            // coordinate thrown from showEmbassiesOnMap. All of them show the same connection
            // toast.
            System.out.println("failure error is " + e);
            Toast.makeText(getActivity(), "Connection unavailable. Please try again.", Toast.LENGTH_LONG).show();
        }
    }


    private void showEmbassiesOnMap(){

        // Removes the previous search's markers before drawing the new ones.
        embassyMap.clear();
        final List<Marker> markers = new ArrayList<Marker>();

        final Globals g = Globals.getInstance();

        for(int i = 0; i < g.getEmbassies().size(); i++) {

            Embassy thisEmbassy = g.getEmbassies().get(i);

            // The coordinate strings are parsed as floats. A non-numeric value throws up to the
            // catch in parseXML.
            LatLng thisCoordinates = new LatLng(Float.parseFloat(thisEmbassy.embassyLat), Float.parseFloat(thisEmbassy.embassyLong));

            Marker newMarker = embassyMap.addMarker(new MarkerOptions()
                    .title(thisEmbassy.embassyName)
                    .snippet(thisEmbassy.embassyDistance + " Miles")
                    .position(thisCoordinates)
            );

            // Markers are collected so the camera can be fitted to all of them.
            markers.add(newMarker);

        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers){
            builder.include(marker.getPosition());
        }

        //THIS IS THE PADDING THAT IS LEFT AROUND THE EDGES OF THE BOUNDING LATLNG COORDINATES, IN PIXELS
        int padding = 220;
        // The bounds cover every marker. A single result gives bounds of a single point.
        LatLngBounds bounds = builder.build();
        // The 220 pixels are kept clear inside the map's edges, so no marker sits on the border.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        embassyMap.animateCamera(cu);



        // Replaces the previous search's listener, so clicks always look up the current list.
        embassyMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            public void onInfoWindowClick(Marker marker) {

                System.out.println("FLURRY Preserve Detail Opened");

                Intent intent = new Intent(EmbassyLocator.this.getActivity(), EmbassyDetailActivity.class);
                for(int i = 0; i < g.getEmbassies().size(); i++) {
                    Embassy thisEmbassy = g.getEmbassies().get(i);

                    // Markers are matched to embassies by name. The loop does not stop at the
                    // first match, so with two same-named entries the later one is loaded. The
                    // type is set to Embassy so the detail screen uses embassy labels.
                    if (thisEmbassy.embassyName.equals(marker.getTitle())) {
                        g.setEmbassyToLoad(thisEmbassy);
                        g.setCurrentLocationType("Embassy");
                    }
                }

                // Starts the detail screen after Globals holds the chosen embassy, which it reads
                // in onCreate.
                startActivityForResult(intent, 0);
            }
        });

    }


    /**
     * The network call runs in doInBackground, off the main thread. onPostExecute then runs on the
     * UI thread, where parseXML may show toasts and change the map.
     */
    public class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            kSoapXML();
            // Triggers onProgressUpdate on the UI thread, which only logs.
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");

            //THE USER MAY HAVE LEFT THE SCREEN
            if (getActivity() != null) {
                parseXML();
            }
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



    @Override
    public void onDestroyView() {
        // Looks for the map fragment by id in this fragment's own manager before teardown.
        Fragment f = getFragmentManager().findFragmentById(R.id.map);
        if (f != null) {
            try {
                getFragmentManager().beginTransaction()
                        .remove(f).commit();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // And now call the super which when it tries to remove the map fragment
        // won't be able to find it.
        super.onDestroyView();
    }
}
