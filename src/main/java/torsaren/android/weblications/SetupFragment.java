/*
 * Lets the user enter a reference number, name and phone, checks the reference against a remote
 * login service, and stores the returned account details in the private "loginDetails"
 * preferences, which also prefill the form on later visits. Saving starts AsyncCallWS: its
 * background step, downloadXML, fills the shared xmlContent field using referenceNumber, and its
 * UI-thread step, parseXML, runs XMLHandlerLogin over that text. The handler writes into the
 * Globals singleton, which parseXML then reads and persists. A coverage switch stores a TRUE/FALSE
 * flag that gates and dims the button opening LocationActivity.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SetupFragment extends Fragment {

    private String TAG = "Status";
    /**
     * Raw response text, written by downloadXML on the background thread and read by parseXML
     * afterwards. It is reset to empty when the download throws, and parseXML uses that to choose
     * its error message.
     */
    private String xmlContent = "";
    /**
     * Copied from the reference field just before the task starts, so downloadXML sends the value
     * entered at tap time.
     */
    private String referenceNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_setup, container, false);

        EditText nameField = (EditText)v.findViewById(R.id.nameTextFieldSetup);
        EditText referenceField = (EditText)v.findViewById(R.id.referenceTextFieldSetup);
        EditText phoneField = (EditText)v.findViewById(R.id.phoneTextFieldSetup);

        final SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Activity.MODE_PRIVATE);

        // Prefilling happens only after an earlier lookup stored "SUCCESS". Each field is set only
        // when its stored value is non-empty, so blank saved values leave the layout's defaults.
        if (assistPrefs.getString("loginResult", "").equals("SUCCESS")) {
            if (assistPrefs.getString("loginAccountNumber", "").length() > 0) {
                referenceField.setText(assistPrefs.getString("loginAccountNumber", ""));
            }

            if (assistPrefs.getString("loginProvidedName", "").length() > 0) {
                nameField.setText(assistPrefs.getString("loginProvidedName", ""));
            }

            if (assistPrefs.getString("loginPhone", "").length() > 0) {
                phoneField.setText(assistPrefs.getString("loginPhone", ""));
            }
        }

        final Button addressButton = (Button)v.findViewById(R.id.addressButton);
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is reread at click time rather than captured, so the switch below takes
                // effect immediately. The dimmed alpha is only visual: the button stays clickable
                // and does nothing while the flag is not "TRUE".
                if (getActivity().getSharedPreferences("loginDetails", Activity.MODE_PRIVATE).getString("coverageEnabled", "").equals("TRUE")) {
                    chooseHomeLocation();
                }
            }
        });

        Switch coverageSwitch = (Switch) v.findViewById(R.id.coverageSwitch);

        // Anything but the exact string "TRUE", including a missing key, leaves the switch off and
        // the button at 30% opacity.
        if (assistPrefs.getString("coverageEnabled", "").equals("TRUE")) {
            coverageSwitch.setChecked(true);
        } else {
            addressButton.setAlpha(0.3f);
        }

        coverageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Activity.MODE_PRIVATE);
                SharedPreferences.Editor assistPrefsEditor = assistPrefs.edit();

                if (isChecked) {
                    FlurryAgent.logEvent("Coverage Indicator Enabled");
                    assistPrefsEditor.putString("coverageEnabled", "TRUE");
                    addressButton.setAlpha(1.0f);
                } else {
                    // The toggle is disabled
                    FlurryAgent.logEvent("Coverage Indicator Disabled");
                    assistPrefsEditor.putString("coverageEnabled", "FALSE");
                    addressButton.setAlpha(0.3f);
                }

                // commit writes synchronously, so the flag is stored before the next click reads
                // it.
                assistPrefsEditor.commit();
            }
        });

        Button saveButton = (Button)v.findViewById(R.id.saveButtonSetup);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDetailsSetup();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void chooseHomeLocation() {
        Intent intent = new Intent(getActivity(), LocationActivity.class);
        // Request code 0 identifies the LocationActivity result when it returns to this fragment.
        startActivityForResult(intent, 0);
    }

    public void chooseCountry() {

    }

    public void saveDetailsSetup() {

        // Looked up through the activity rather than the inflated view, so the fragment must be
        // attached and its layout shown. An empty field shows a toast and sends no request.
        EditText reference = (EditText)getActivity().findViewById(R.id.referenceTextFieldSetup);

        if (reference.getText().length() > 0) {
            referenceNumber = reference.getText().toString();
            // A new task is created per tap, since an AsyncTask instance can only be executed
            // once.
            AsyncCallWS task = new AsyncCallWS();
            task.execute();
        } else {
            Toast.makeText(getActivity(), "Please enter a reference number.", Toast.LENGTH_LONG).show();
        }

    }

    public class AsyncCallWS extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");

            try {
                // Only IOException is caught here; clearing xmlContent makes parseXML show the
                // connection message instead of the not-found one.
                downloadXML();
            } catch (IOException e) {
                xmlContent = "";
                e.printStackTrace();
            }


            // Runs onProgressUpdate on the UI thread, which only logs.
            publishProgress();

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");

            // The fragment may be detached by the time the request finishes. parseXML needs the
            // activity for views, preferences and toasts, so the result is dropped in that case.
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

    private void downloadXML() throws IOException {

        // The reference is URL-encoded, so for example "AB 12" is sent as "AB+12".
        String urlString = "https://login.example/asp/gtp-login-check.asp?memberID=" + URLEncoder.encode(referenceNumber, "UTF-8");
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Timeouts are in milliseconds: 10 s to wait on reads and 15 s to connect. Expiry surfaces
        // as an IOException.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        Log.v("Start Query", "Stream");

        conn.connect();  // connect to the web site

        Log.v("End Query", "Stream");

        // get the string from the input stream

        BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sbr = new StringBuilder();
        String line;
        while ((line = rdr.readLine()) != null) {
            // readLine drops line terminators, so a newline is re-added after each line.
            sbr.append(line + "\n");
        }

        xmlContent = sbr.toString();
        System.out.println(xmlContent);

    }

    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    private void parseXML() {
        try {
            /**
             * Create a new instance of the SAX parser
             **/
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();
            // External general and parameter entities are turned off, so the parser does not load
            // content referenced by a DOCTYPE.
            xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            /**
             * Create the Handler to handle each of the XML tags.
             **/
            XMLHandlerLogin myXMLHandler = new XMLHandlerLogin();
            xmlR.setContentHandler(myXMLHandler);
            // Parsing an empty xmlContent throws, which lands in the catch below. The handler's
            // results arrive only through Globals.
            xmlR.parse(new InputSource(new StringReader(xmlContent)));

            Globals g = Globals.getInstance();

            EditText nameField = (EditText)getActivity().findViewById(R.id.nameTextFieldSetup);
            EditText phoneField = (EditText)getActivity().findViewById(R.id.phoneTextFieldSetup);

            // Only the exact result "SUCCESS" persists anything; any other result leaves earlier
            // stored details untouched.
            if (g.getLoginResult().equals("SUCCESS")) {

                SharedPreferences assistPrefs = getActivity().getSharedPreferences("loginDetails", Activity.MODE_PRIVATE);
                SharedPreferences.Editor assistPrefsEditor = assistPrefs.edit();
                assistPrefsEditor.putString("loginResult", g.getLoginResult());
                assistPrefsEditor.putString("loginClientName", g.getLoginClientName());
                assistPrefsEditor.putString("loginAccountNumber", g.getLoginAccountNumber());
                assistPrefsEditor.putString("loginPhoneDomestic", g.getLoginPhoneDomestic());
                assistPrefsEditor.putString("loginPhoneInternational", g.getLoginPhoneInternational());
                assistPrefsEditor.putString("loginDistance", g.getLoginDistance());
                assistPrefsEditor.putString("loginUnits", g.getLoginUnits());
                assistPrefsEditor.putString("cignaMember", g.getCignaMember());
                assistPrefsEditor.putString("medsureMember", g.getMedsureMember());

                // Name and phone are stored only when non-empty, so clearing a field keeps the
                // previously saved value rather than erasing it.
                if (nameField.getText().length() > 0) {
                    assistPrefsEditor.putString("loginProvidedName", nameField.getText().toString());
                }

                if (phoneField.getText().length() > 0) {
                    assistPrefsEditor.putString("loginPhone", phoneField.getText().toString());
                }

                assistPrefsEditor.commit();

                Map<String, String> loginParams = new HashMap<String, String>();
                loginParams.put("Reference Number", g.getLoginAccountNumber());
                // The name is logged as typed, even when empty.
                loginParams.put("Provided Name", nameField.getText().toString());

                FlurryAgent.logEvent("Successful Login", loginParams);

                Toast.makeText(getActivity(), getString(R.string.companyFound), Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(getActivity(), getString(R.string.companyNotFound), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {

            System.out.println("failure error is " + e);

            // Example: a timeout sets xmlContent to "", so the user sees the connection message;
            // malformed but non-empty text shows the not-found message.
            Toast.makeText(getActivity(), xmlContent.isEmpty() ? "Connection unavailable. Please try again." : getString(R.string.companyNotFound), Toast.LENGTH_LONG).show();
        }

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
