/*
 * Downloads an article feed, parses it into news items and shows them as a list of date and title
 * rows. onCreate starts AsyncCallWS, whose background step fetches the raw feed text into
 * xmlContent. Back on the main thread, parseXML runs only if the fragment is still attached and
 * hands the text to XMLHandlerNews. When at least one item comes out, it stores the list in the
 * Globals singleton and calls displayNewsItems. That Globals list is the shared state: rows are
 * built from it and a tapped row's position indexes back into it, so both must keep the same
 * order.
 */
package torsaren.android.weblications;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * List fragment that downloads the news feed and shows its items.
 * Use the {@link NewsSpotlightFragment#newInstance} factory method to create an instance
 * of this fragment.
 */
public class NewsSpotlightFragment extends ListFragment {
    /**
     * Bundle keys for the two values newInstance stores as fragment arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Tag for the lifecycle log lines written by AsyncCallWS.
     */
    private String TAG = "Status";
    public SimpleAdapter adapter;

    private String mParam1;
    private String mParam2;
    /**
     * Holds whatever Globals already had when onCreate runs; a successful parse replaces the list
     * in Globals, not here.
     */
    private ArrayList<NewsSpotlight> newsItems = new ArrayList<NewsSpotlight>();
    /**
     * Raw feed text from the latest successful download. A failed download leaves it unchanged,
     * and text that does not parse ends in parseXML's catch branch.
     */
    private String xmlContent = "";



    private OnFragmentInteractionListener mListener;

    /**
     * One map per news item, keyed by the names the adapter binds; cleared and refilled on every
     * display so rows stay in step with the Globals list.
     */
    private ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment NewsSpotlightFragment.
     */
    public static NewsSpotlightFragment newInstance(String param1, String param2) {
        NewsSpotlightFragment fragment = new NewsSpotlightFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public NewsSpotlightFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("News Spotlight Opened");


        Globals g = Globals.getInstance();
        newsItems = g.getNewsItems();
        // AsyncCallWS is an inner class so its callbacks can reach this fragment's downloadXML,
        // parseXML and getActivity.
        NewsSpotlightFragment.AsyncCallWS task = new NewsSpotlightFragment.AsyncCallWS();
        task.execute();


    }

    /**
     * Rebuilds every row from the Globals news list and installs a fresh adapter; it touches the
     * list view, so it is only called on the main thread, from parseXML.
     */
    public void displayNewsItems() {

        Globals g = Globals.getInstance();
        data.clear();

        for (int x = 0; x < g.getNewsItems().size(); x++) {
            NewsSpotlight thisItem = g.getNewsItems().get(x);


            Map<String, String> m = new HashMap<String, String>();
            m.put("newsTitle", thisItem.newsTitle);
            m.put("newsLink", thisItem.newsLink);
            m.put("localLink", thisItem.localLink);

            String dateString = thisItem.newsDate;
            // The feed date is expected as English day name, day, short month, year, time and
            // zone; Locale.ENGLISH keeps the name fields parseable whatever the device language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);


            try {
                Date myDate = dateFormat.parse(dateString);

                //set the date
                SimpleDateFormat postDateFormat = new SimpleDateFormat("MMMM d, yyyy");

                // Reformatted with a full month name and an unpadded day, so a source day of 05
                // shows as 5.
                m.put("newsDate", postDateFormat.format(myDate));
            } catch (ParseException e) {
                // An unparseable date is shown exactly as received, so the row is still listed.
                m.put("newsDate", thisItem.newsDate);
                e.printStackTrace();
            }




            data.add(m);

        }

        // Only date and title are bound; the link fields ride along in each map but are not
        // displayed.
        String[] from = {"newsDate", "newsTitle"};
        int[] to = {R.id.textViewDate, R.id.textViewTitle};
        this.adapter = new SimpleAdapter(this.getActivity(), data, R.layout.news_item, from, to);

        setListAdapter(adapter);

        adapter.notifyDataSetChanged();
        // Removes the separators between rows.
        getListView().setDivider(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Globals g = Globals.getInstance();

        // The position is used directly on the Globals list, which works because data was built
        // from that list in the same order.
        NewsSpotlight item = g.getNewsItems().get(position);
        System.out.println("About to try");
        // An external link wins; localLink is used only when newsLink is null.
        if (item.newsLink != null) {

            g.setUrlToLoad(item.newsLink);
            System.out.println("Link set to " + item.newsLink);

        } else {
            g.setUrlToLoad(item.localLink);
            System.out.println("Link set to " + item.localLink);


        }
        // The chosen link travels through Globals rather than the intent, so it is set before the
        // activity starts.
        Intent intent = new Intent(getActivity(), SpotlightDetail.class);
        startActivity(intent);

    }





    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    /**
     * Fetches the feed with a GET, giving up after 15 seconds to connect or 10 seconds between
     * reads, and keeps the whole body as text. Each line is re-terminated with a newline because
     * readLine strips line endings. An IOException, timeouts included, goes to the caller.
     */
    private void downloadXML() throws IOException {
        String urlString = "http://www.news-feed.example/app/app-feed.aspx?rss=articles";
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        Log.v("Start Query", "Stream");

        conn.connect();

        Log.v("End Query", "Stream");


        BufferedReader rdr = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        StringBuilder sbr = new StringBuilder();
        String line;

        while ((line = rdr.readLine()) != null) {
            sbr.append(line + "\n");
        }


        this.xmlContent = sbr.toString();


        System.out.println(xmlContent);


    }

    /**
     * Called from onPostExecute on the main thread, since it may show toasts and update the list.
     * An empty result shows a retry message and keeps the old Globals list; any setup or parse
     * exception shows a connection message.
     */
    private void parseXML() {
        try {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();
            XMLReader xmlR = saxP.getXMLReader();
            XMLHandlerNews myXMLHandler = new XMLHandlerNews();
            xmlR.setContentHandler(myXMLHandler);
            xmlR.parse(new InputSource(new StringReader(xmlContent)));
            Globals g = Globals.getInstance();
            if (myXMLHandler.newsItems.size() < 1) {
                Toast.makeText(getActivity(),
                        "Error downloading data. Please try again.", Toast.LENGTH_LONG).show();
            } else {


                g.setNewsItems(myXMLHandler.newsItems);
                System.out.println("Size of News Array is " + g.getNewsItems().size());
                displayNewsItems();


            }


        }
    catch (Exception e) {
        System.out.println("failure error is " + e);

        Toast.makeText(getActivity(),
                "Connection unavailable. Please try again.", Toast.LENGTH_LONG).show();
    }


}

/**
 * Moves the network read off the main thread; parsing and display follow in onPostExecute on the
 * main thread.
 */
public class AsyncCallWS extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        Log.i(TAG, "doInBackground");
        try {
            // A failed download is only logged; onPostExecute still runs and parses whatever
            // xmlContent holds.
            downloadXML();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Triggers onProgressUpdate, which only logs.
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
