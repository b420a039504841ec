/*
 * Runs a drug-name search screen backed by a web service that needs a token kept in the
 * "loginDetails" preferences. Each edit to the text field starts an AsyncCallWS task. In the
 * background, the task either fetches and stores a new token or queries the drug-name endpoint and
 * parses the JSON array into the parallel nameList and ndcList. On the main thread, updateList
 * then rebinds the ListView to the names. Tapping a row puts that row's ndc into the Globals
 * singleton and opens PriceDetailActivity. A task that fetches a token does not search, so results
 * appear only after a later edit.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RxDiscountActivity extends Activity {
    /**
     * Log tag for the task's lifecycle messages.
     */
    private String TAG = "Status";
    /**
     * Raw body of the most recent response, either a token or search results; each download
     * overwrites it.
     */
    private String jsonContent = "";
    /**
     * nameList and ndcList are parallel: index i in each comes from the same JSON object.
     * downloadResults replaces them as whole lists, and updateList reads them on the main thread.
     */
    private ArrayList<String> nameList = new ArrayList<String>();
    private ArrayList<String> ndcList = new ArrayList<String>();

    EditText drugInput;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rx_discount);
        setTitle("Drug Pricing Tool");

        drugInput = (EditText) findViewById(R.id.drugInput);
        // afterTextChanged fires after every change, including deletions and an emptied field, so
        // each keystroke starts its own task.
        drugInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                performSearch();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        listView = (ListView) findViewById(R.id.list_view);
        // An empty array, so the list shows nothing until the first updateList builds an adapter
        // over nameList.
        String[] values = new String[]{};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.drug_item,R.id.drugName, values);
        listView.setAdapter(adapter);
        // Rows do nothing until updateList installs a listener that knows the ndcs.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {

            }

        });

        // RxPharmacyActivity reads and writes the same "rxToken" and "rxTokenDate" keys, so both
        // screens share one token. A missing date reads as 0, the epoch.
        SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        Date tokenDate = new Date(assistPrefs.getLong("rxTokenDate", 0));
        Date now = new Date();
        // An empty stored token means none has been fetched yet. The task that getToken starts
        // reads the same preferences again in the background.
        if(assistPrefs.getString("rxToken", "").equals("")){
            getToken();
            System.out.println("Getting token");
        }
        else{
            // For example, a token stored 30 hours ago gives 30, which is more than 24, so a new
            // one is fetched. At exactly 24 hours nothing is fetched until hour 25. This branch
            // starts no search; the first search waits for typing.
            int hoursSinceToken = getElapsedTimeInHours(tokenDate, now);
            System.out.println("Number of hours since token is "+hoursSinceToken);
            System.out.println("TOKEN DATE IS " + tokenDate);
            System.out.println("NOW DATE IS " + now);
            if(getElapsedTimeInHours(tokenDate, now)>24){
                getToken();
            }
            System.out.println("Loading pharmacies");
        }
    }

    /**
     * Whole hours from date to date2, truncated toward zero; for example, a difference of
     * 7,200,000 ms gives 2.
     */
    public int getElapsedTimeInHours(Date date,Date date2) {
        // If date is later than date2, for example after a clock change, the result is negative
        // and callers treat the token as fresh.
        return (int)((date2.getTime() - date.getTime()) / 3600000);
    }

    private void parseXML() {
        System.out.println("Parse");
    }


    /**
     * getToken and performSearch both only start AsyncCallWS. The task chooses between fetching a
     * token and searching from the stored preferences, not from which method started it.
     */
    public void getToken(){
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void performSearch(){
        System.out.println(drugInput.getText().toString());
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    /**
     * Called from doInBackground, so the network work stays off the main thread. It reads the
     * field's text when the task runs, which can already differ from the edit that started it.
     */
    private void downloadResults() throws IOException {
        System.out.println("Downloading Pharmacies");

        SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        // URLEncoder turns spaces into '+', so "aspirin 81" is sent as "aspirin+81". The stored
        // token is appended unencoded.
        String urlString = "https://rx-api.example/svc/v2/drugNames?drugName="+URLEncoder.encode(drugInput.getText().toString(), "UTF-8")+"&token="+assistPrefs.getString("rxToken","");



        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // If the 10-second read or 15-second connect timeout passes, a SocketTimeoutException,
        // which is an IOException, reaches the task, and the task clears both lists.
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        Log.v("Start Query","Stream");
        conn.connect();
        Log.v("End Query","Stream");
        // readLine drops line terminators, so the loop appends "\n" to keep line breaks in
        // jsonContent.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        StringBuilder sbr = new StringBuilder();
        String line;
        while ((line = rdr.readLine())!= null)
        {
            sbr.append(line + "\n");
        }
        Log.v(sbr.toString(),"Stream");

        jsonContent = sbr.toString();
        System.out.println(jsonContent);


        try {
            // A body that is not a JSON array, or any element without "name" or "ndc", throws
            // JSONException and drops the whole response.
            JSONArray jArray = new JSONArray(jsonContent);
            System.out.println("Array size is "+jArray.length());
            // Fresh lists replace the old ones once filled, so results from an earlier search never
            // mix with this one. On a JSON error the lists keep the earlier results.
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> ndcs = new ArrayList<String>();
            // For example, [{"name":"A","ndc":"1"},{"name":"B","ndc":"2"}] gives names [A, B] and
            // ndcs [1, 2].
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject thisObject = jArray.getJSONObject(i);
                names.add(thisObject.getString("name"));
                ndcs.add(thisObject.getString("ndc"));
            }
            nameList = names;
            ndcList = ndcs;
        } catch (JSONException e) {
            System.out.println("JSON ERROR");
        }


    }

    /**
     * Runs on the main thread from onPostExecute. It rebuilds the adapter from whatever nameList
     * holds, so after a token fetch or a JSON error it shows the same names as before.
     */
    public void updateList() {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.drug_item,R.id.drugName, nameList);
        // The ndcs of the names shown, kept even if a newer search replaces ndcList meanwhile
        final ArrayList<String> ndcs = ndcList;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {

                // The ndc reaches PriceDetailActivity through the Globals singleton; the intent
                // carries no extras.
                Globals g = Globals.getInstance();
                // The list position indexes ndcs, which stays aligned with the names shown.
                g.setNdc(ndcs.get(position));
                Intent intent = new Intent(getApplicationContext(),
                        PriceDetailActivity.class);
                startActivity(intent);
            }

        });

    }


    /**
     * Uses the device ID as the username. When the response has a token, it stores the token
     * together with the current time in milliseconds, which later checks compare against.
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
            // A response without "token" throws JSONException and leaves the stored token and date
            // unchanged, so the next task tries to fetch a token again.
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
            // commit writes synchronously, so any task that starts after this one sees the new
            // token.
            assistPrefsEditor.commit();

        } catch (JSONException e) {
            System.out.println("JSON ERROR");
        }

    }

    /**
     * Shared task for token fetch and search. A missing token, or one more than 24 hours old, leads
     * to downloadToken; otherwise it runs the search.
     */
    public class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on a worker thread. Every path catches its IOException, so the task always goes on
         * to publishProgress and onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            SharedPreferences assistPrefs = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
            Date tokenDate = new Date(assistPrefs.getLong("rxTokenDate", 0));
            Date now = new Date();
            // Same decision as in onCreate, made again here because the stored token may have
            // changed since the task was started.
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
                        downloadResults();

                    } catch (IOException e) {
                        // No results for this search, rather than an earlier search's
                        nameList = new ArrayList<String>();
                        ndcList = new ArrayList<String>();
                        e.printStackTrace();
                    }
                }



            }
            // Sends no values; onProgressUpdate only logs.
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // onPostExecute runs on the main thread, so the ListView can be changed here. It runs
            // after every task, including one that only fetched a token.
            updateList();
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
