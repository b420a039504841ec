/*
 * Shows discount prices for the drug code held in Globals, for a 30-day or 60-day supply picked by
 * a switch. onCreate and every switch change call fetchPrices, which shows a loading text and
 * starts AsyncCallWS. Its background step, downloadPrices, requests the JSON price record and
 * turns it into three display strings: drugTitle, drugDetails and drugGeneric. onPostExecute then
 * copies those strings into the labels on the main thread. These fields are the only link between
 * the steps, so a failed step leaves earlier values in place, apart from the error text put in
 * drugDetails.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceDetailActivity extends Activity {

    /**
     * Raw body of the latest response.
     */
    private String jsonContent = "";
    /**
     * Shown until a successful parse replaces it; an error keeps the last value.
     */
    private String drugTitle = "Loading prices...";
    private String drugDetails = "Loading prices...";
    private String drugGeneric = "Generic: N/A";
    private String TAG = "Status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_detail);
        setTitle("Drug Price Details");


        Globals g = Globals.getInstance();
        System.out.println("Found that NDC is " + g.getNdc());

        Switch daySwitch = (Switch) findViewById(R.id.daySwitch);
        daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Either switch state starts a new download; downloadPrices reads the switch
                    // itself to choose the day count.
                    fetchPrices();
            }

        });
        fetchPrices();

    }

    /**
     * Each call starts a new task; the labels end up showing whichever task finishes last.
     */
    private void fetchPrices() {
        TextView priceText = (TextView) findViewById(R.id.drugPriceLabel);
        priceText.setText("Loading prices...");
        AsyncCallWS task = new AsyncCallWS();
        task.execute();
    }

    public void downloadPrices() throws IOException {
        Globals g = Globals.getInstance();
        SharedPreferences assistPrefs = this.getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = tManager.getDeviceId();
        Switch daySwitch = (Switch) findViewById(R.id.daySwitch);
        // Unchecked means 30 days, checked means 60.
        String days = "30";
        if (daySwitch.isChecked()) {
            days = "60";
        } else {
            days = "30";
        }
        // Doses per day are always one, and the token comes from the saved login details.
        String urlString = "https://drug-prices.example/svc/v2/discountDrug?ndc=" + g.getNdc() + "&dosesPerDay=1&numberOfDays=" + days + "&token=" + assistPrefs.getString("rxToken", "");
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Gives up after 15 seconds to connect or 10 seconds between reads; a timeout arrives as
        // an IOException.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        Log.v("Start Query", "Stream");

        conn.connect();

        Log.v("End Query", "Stream");


        BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        StringBuilder sbr = new StringBuilder();
        String line;

        while ((line = rdr.readLine()) != null) {
            sbr.append(line + '\n');
        }


        Log.v(sbr.toString(), "Stream");

        this.jsonContent = sbr.toString();


        System.out.println(jsonContent);

        try {
            // A missing key or a non-JSON body throws JSONException and replaces the price text
            // with an error, while drugTitle and drugGeneric may already hold new values.
            JSONObject jObject = new JSONObject(this.jsonContent);

            String supplyBrandRetailCost = "N/A";
            String supplyGenericMailOrderCost = "N/A";
            String supplyBrandMailOrderCost = "N/A";
            String supplyGenericRetailCost = "N/A";

            // Brand drugs also show their generic name; otherwise the generic line reads N/A. Both
            // branches read the same four cost fields.
            if(jObject.getBoolean("brandNameDrug")) {
                this.drugTitle = jObject.getString("brandName");

                this.drugGeneric = "Generic: " + jObject.getString("genericName");
                // A cost of 0.00 means no price and shows as N/A; any other value gets a dollar
                // sign, so 12.50 shows as $12.50.
                if (!jObject.getString("supplyBrandRetailCost").equals("0.00")) {
                    supplyBrandRetailCost = "$" + jObject.getString("supplyBrandRetailCost");
                }
                if (!jObject.getString("supplyBrandMailOrderCost").equals("0.00")) {
                    supplyBrandMailOrderCost = "$" + jObject.getString("supplyBrandMailOrderCost");
                }
                if (!jObject.getString("supplyGenericRetailCost").equals("0.00")) {
                    supplyGenericRetailCost = "$" + jObject.getString("supplyGenericRetailCost");
                }
                if (!jObject.getString("supplyGenericMailOrderCost").equals("0.00")) {
                    supplyGenericMailOrderCost = "$" + jObject.getString("supplyGenericMailOrderCost");
                }
            } else {
                this.drugTitle = jObject.getString("brandName");
                this.drugGeneric = "Generic: N/A";
                if (!jObject.getString("supplyBrandRetailCost").equals("0.00")) {
                    supplyBrandRetailCost = "$" + jObject.getString("supplyBrandRetailCost");
                }
                if (!jObject.getString("supplyBrandMailOrderCost").equals("0.00")) {
                    supplyBrandMailOrderCost = "$" + jObject.getString("supplyBrandMailOrderCost");
                }
                if (!jObject.getString("supplyGenericRetailCost").equals("0.00")) {
                    supplyGenericRetailCost = "$" + jObject.getString("supplyGenericRetailCost");
                }
                if (!jObject.getString("supplyGenericMailOrderCost").equals("0.00")) {
                    supplyGenericMailOrderCost = "$" + jObject.getString("supplyGenericMailOrderCost");
                }
            }
            // Four labelled lines separated by CRLF, in the order retail, mail order, generic
            // retail, generic mail order.
            this.drugDetails = "Retail: " + supplyBrandRetailCost + "\r\nMail Order: " + supplyBrandMailOrderCost + "\r\nGeneric Retail: " + supplyGenericRetailCost + "\r\nGeneric Mail Order: " + supplyGenericMailOrderCost;
        } catch (JSONException e) {
            this.drugDetails = "Error downloading data. Please try again.";
            System.out.println("JSON ERROR: " + e);
        }




    }



    /**
     * Touches views, so it is only called from onPostExecute on the main thread.
     */
    private void updateText() {
        // Shows the downloaded price details in the labels

        TextView priceLabel = (TextView) findViewById(R.id.drugPriceLabel);
        priceLabel.setText(drugDetails);

        TextView genericLabel = (TextView) findViewById(R.id.genericLabel);
        genericLabel.setText(drugGeneric);

        TextView titleLabel = (TextView) findViewById(R.id.largeDrugTitle);
        titleLabel.setText(drugTitle);





    }

    public class AsyncCallWS extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            try {
                downloadPrices();
            } catch (IOException e) {
                // On a network failure only the price text changes; title and generic keep their
                // previous text, which on first load is the loading text.
                drugDetails = "Connection unavailable. Please try again.";
                e.printStackTrace();
            }



            publishProgress();


            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            updateText();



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
