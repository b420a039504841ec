/*
 * Shows a map centred on the device's last known position and, on a button tap, asks a SOAP web
 * service for places near it, then drops a marker for each. onActivityCreated requests the map,
 * and onMapReady keeps it in pharmMap and records userLocation. The button runs makeWebCall, which
 * refreshes the location and starts AsyncCallWS. The background step kSoapXML fills responseString
 * with the raw reply, and the main-thread step parseXML turns it into a list stored in Globals
 * before showPharmaciesOnMap draws it. Tapping a marker's info window finds the entry by name in
 * that list and opens a detail screen.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple {@link Fragment} subclass that shows pharmacies near the
 * user's location on a map.
 */
public class PharmacyLocator extends Fragment implements OnMapReadyCallback{
    private static final int CHOOSE_COUNTRY_DIALOG = 0;

    private OnFragmentInteractionListener mListener;
    private String selectedCountry;
    /**
     * Latest known position, written on the main thread by onMapReady and makeWebCall and read by
     * kSoapXML in the background; a null reading never overwrites an older fix.
     */
    Location userLocation;
    /**
     * SOAP action, operation name, endpoint and namespace that kSoapXML uses to build and send the
     * request.
     */
    private static String SOAP_ACTION = "http://tempuri.org/IWcfService/FindEmbassiesInRange";
    private static String METHOD_NAME = "FindEmbassiesInRange";
    private static String URL = "https://soap-service.example/WcfService.svc";
    private static String NAMESPACE = "http://tempuri.org/";
    /**
     * Raw reply from the last call, or null when the call failed or no location was known;
     * parseXML reads it.
     */
    private String responseString;
    private String TAG = "Status";
    /**
     * Set in onMapReady; showPharmaciesOnMap draws on it, so results can only be shown once the
     * map has arrived.
     */
    private GoogleMap pharmMap;



    public PharmacyLocator() {
        // Required empty public constructor
    }


    @Override
    public void onMapReady(GoogleMap map) {

        this.pharmMap = map;
        try {

        // Turns on the map's own position layer; without location permission this throws
        // SecurityException, which is ignored so the map still loads.
        map.setMyLocationEnabled(true);
        } catch (SecurityException e) { }
        // The built-in recentre button is hidden, so camera moves come only from this fragment.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        try {
            // The passive provider only returns a fix that something else already obtained, so
            // this can be null and no new location request is made.
            Location myLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (myLocation != null) {
                // Kept for the search, then the camera moves to it at zoom level 8.
                userLocation = myLocation;
                // Logic to handle location object
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(),
                        myLocation.getLongitude()), 8));

            }

        } catch (SecurityException e) {
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Finds the map fragment from the layout and requests the map

        MapFragment mapFragment = (MapFragment) getChildFragmentManager()
                .findFragmentById(R.id.mapPharm);
        System.out.println("MAP IS " + mapFragment);

        // onMapReady is called back once the map is usable; until then pharmMap stays null.
        mapFragment.getMapAsync(this);




    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view  = inflater.inflate(R.layout.fragment_pharmacy_locator, container, false);

        FlurryAgent.logEvent("Pharmacy Locator Launched");

        // The search runs only on these taps, never automatically.
        Button pharmacyButton = (Button) view.findViewById(R.id.pharmButton);
        pharmacyButton.setOnClickListener(new View.OnClickListener() {

                                             @Override
                                             public void onClick(View v) {


                                                 System.out.println("tapped");
                                                 makeWebCall();

                                             }
                                         }

        );

        return view;
    }

    /**
     * Main-thread entry for a search: it refreshes userLocation when a newer passive fix exists,
     * refuses with a toast when no position is known, and otherwise starts a new AsyncCallWS. Each
     * tap starts its own task.
     */
    public void makeWebCall() {
        // The position may have arrived since the map loaded
        try {
            Location myLocation = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (myLocation != null) {
                userLocation = myLocation;
            }
        } catch (SecurityException e) {
        }
        if (userLocation == null) {
            Toast.makeText(getActivity(), "Location unavailable. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        PharmacyLocator.AsyncCallWS task = new PharmacyLocator.AsyncCallWS();
        task.execute();
    }

    /**
     * Forwards to the host activity only when it implements OnFragmentInteractionListener;
     * otherwise it does nothing.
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
            // A host that does not implement the interface leaves mListener null instead of
            // failing the attach.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs on the background thread and blocks until the network call returns or fails.
     */
    public void kSoapXML() {
        // No reply yet, so a failed call is not mistaken for the last search's result
        responseString = null;

        // No known location yet, so there is nothing to search around
        if (userLocation == null) {
            return;
        }

        //Create request

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        // Coordinates are sent as decimal strings, and the range is always the fixed value 10.
        request.addProperty("latitude", String.valueOf(userLocation.getLatitude()));
        request.addProperty("longitude", String.valueOf(userLocation.getLongitude()));
        request.addProperty("range", "10");


        //find language code and translate to necessary country
        Locale current = getResources().getConfiguration().locale;
        String locale = current.toString();
        // The first two characters of the locale string are the language code. th selects
        // ThaiHospital, in (Java's older code for Indonesian) selects IndonesiaHospital, and every
        // other language falls back to pharmacy.
        if (locale.substring(0, 2).equals("th")) {
            request.addProperty("country", "ThaiHospital");
        } else if (locale.substring(0, 2).equals("in")) {
            request.addProperty("country", "IndonesiaHospital");
        } else {

            request.addProperty("country", "pharmacy");



        }

        //Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // SOAP 1.1 with the dotNet flag, so ksoap2 encodes the request in the style a .NET service
        // expects.
        envelope.dotNet = true;
        //Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(URL);
        // Debug mode makes the transport keep the raw reply in responseDump, which is parsed here
        // instead of the deserialized envelope.
        httpTransport.debug= true;
        try {
            //Invoke web service and keep the raw response to be parsed
            try {
                httpTransport.call(SOAP_ACTION, envelope);
                responseString = httpTransport.responseDump;
                // Strips encoded carriage returns from the raw text before SAX parsing.
                responseString = responseString.replaceAll("&#xD;", "");

                System.out.println(responseString);
            } catch (XmlPullParserException x) {
                // A reply the envelope cannot read leaves responseString null, as does an
                // IOException below.
                x.printStackTrace();
            }




        }catch (IOException e) {
            e.printStackTrace();


        }



    }

    /**
     * Main-thread step that runs XMLHandlerEmbassies over the raw reply. A null reply or bad XML
     * throws inside the try and shows the connection message; an empty list shows the retry
     * message and leaves the map as it was.
     */
    private void parseXML() {
        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();
            XMLHandlerEmbassies myXMLHandler = new XMLHandlerEmbassies();
            xmlR.setContentHandler(myXMLHandler);
            xmlR.parse(new InputSource(new StringReader(responseString)));
            Globals g = Globals.getInstance();
            if (myXMLHandler.embassies.size() < 1) {
                Toast.makeText(getActivity(),
                        "Error downloading data. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                // Only a non-empty list replaces the Globals entries, which showPharmaciesOnMap
                // relies on because it builds camera bounds from at least one marker.
                g.setPharmacies(myXMLHandler.embassies);
                System.out.println("Size of Embassies Array is " + g.getEmbassies().size());
                showPharmaciesOnMap();

            }


        }
        catch (Exception e) {
            System.out.println("PARSING failure error is " + e);

            Toast.makeText(getActivity(),
                    "Connection unavailable. Please try again.", Toast.LENGTH_LONG).show();
        }


    }

    private void showPharmaciesOnMap() {
        // Earlier markers are removed so each search shows only its own results.
        this.pharmMap.clear();
        ArrayList<Marker> markers = new ArrayList<Marker>();
        Globals g = Globals.getInstance();

        for (int i = 0; i < g.getPharmacies().size(); i++) {

            Embassy thisEmbassy = g.getPharmacies().get(i);

            // Coordinates arrive as text and are parsed as float; a value that is not a number
            // throws out of this method into parseXML's catch.
            LatLng thisCoordinates = new LatLng(Float.parseFloat(thisEmbassy.embassyLat), Float.parseFloat(thisEmbassy.embassyLong));

            // The title is the name, later used to find the entry again; the snippet appends a
            // Miles suffix to the distance, so 2.4 shows as 2.4 Miles.
            Marker newMarker = this.pharmMap.addMarker(new MarkerOptions()
                    .title(thisEmbassy.embassyName)
                    .snippet(thisEmbassy.embassyDistance + " Miles")
                    .position(thisCoordinates));
            markers.add(newMarker);


        }

        // Bounds grown to cover every marker, so the camera can fit them all on screen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }

        // Keeps markers 220 pixels inside the map edges.
        int padding = 220; // offset from edges of the map in pixels
        LatLngBounds bounds = builder.build();


        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);


        this.pharmMap.animateCamera(cu);


        // Replaces any previous click listener each time results are drawn.
        this.pharmMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
                                               {
                                                   @Override
                                                   public void onInfoWindowClick (Marker marker)
                                                   {
                                                       System.out.println("FLURRY Preserve Detail Opened");
                                                       Intent intent = new Intent(getActivity(), EmbassyDetailActivity.class);
                                                       // Matches by name over the whole list, so when names
                                                       // repeat the last match is the one loaded.
                                                       for (int i = 0; i < g.getPharmacies().size(); i++) {
                                                           Embassy thisEmbassy = g.getPharmacies().get(i);
                                                           if (thisEmbassy.embassyName.equals(marker.getTitle())) {
                                                               g.setEmbassyToLoad(thisEmbassy);
                                                               g.setCurrentLocationType("Pharmacy");


                                                           }
                                                       }


                                                       // The selection and location type reach the detail
                                                       // screen through Globals rather than the intent;
                                                       // request code 0 identifies the result.
                                                       startActivityForResult(intent, 0);
                                                   }
                                               } );




    }



    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Removes the map fragment found by its layout id before the view is torn down; a failing
     * transaction is logged and ignored.
     */
    @Override
    public void onDestroyView() {
        Fragment f = getFragmentManager()
                .findFragmentById(R.id.mapPharm);
        if (f != null) {
            try {
                getFragmentManager().beginTransaction().remove(f).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();

    }

    /**
     * Network work runs in doInBackground; parsing and drawing run in onPostExecute, which skips
     * everything once the fragment is detached.
     */
    public class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            kSoapXML();
            // Only triggers a log line in onProgressUpdate.
            publishProgress();


            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // The user may have left the screen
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
}
