/*
 * Drives the app's network screens on Robolectric against StandInServer, which each test starts
 * first: the sign-in lookup, the embassy and pharmacy locators and the news feed. Each test opens
 * MainActivity through signedInAt and acts on its views. Most then wait for a toast, a map row or
 * a list count before they check the shown text and the stored preferences. Connection failures
 * come from StandInServer.setUnavailable, which is switched off again before the next request.
 * Several tests end by sending a request and leaving the screen before its reply.
 */
package torsaren.android.weblications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static torsaren.android.weblications.Device.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import services.StandInServer;

/** The jobs that call the web services, on the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** Started from a test, not @BeforeClass, so that its TLS comes from the sandbox's security provider as the app's does. */
    @Before
    public void startServices() throws Exception {
        StandInServer.start();
    }

    /**
     * Waits until more toasts have been shown than the count taken before the action, so a toast
     * left from an earlier step is not mistaken for this one's result. The caller must read the
     * count before it acts.
     */
    private String toastAfter(int toasts) {
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private String save(MainActivity main, String reference) {
        ((EditText) main.findViewById(R.id.referenceTextFieldSetup)).setText(reference);
        // The count is read before the click, so toastAfter waits for the toast that this save
        // causes.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.saveButtonSetup).performClick();
        return toastAfter(toasts);
    }

    @Test
    public void signInStoresAKnownMembersDetails() {
        MainActivity main = signedInAt(1);
        ((EditText) main.findViewById(R.id.nameTextFieldSetup)).setText("Ada Traveller");
        ((EditText) main.findViewById(R.id.phoneTextFieldSetup)).setText("5550100");
        // The reference is found, so the reply's member record fills every login preference
        // checked below.
        assertEquals(main.getString(R.string.companyFound), save(main, "410-520-630"));
        assertEquals("SUCCESS", prefs().getString("loginResult", ""));
        assertEquals("410-520-630", prefs().getString("loginAccountNumber", ""));
        assertEquals("Ada Traveller", prefs().getString("loginProvidedName", ""));
        assertEquals("5550100", prefs().getString("loginPhone", ""));
        assertEquals("18005550122", prefs().getString("loginPhoneDomestic", ""));
        assertEquals("+12025550122", prefs().getString("loginPhoneInternational", ""));
        assertEquals("150", prefs().getString("loginDistance", ""));
        assertEquals("Kilometers", prefs().getString("loginUnits", ""));
        assertEquals("Contoso Travel & Tours", prefs().getString("loginClientName", ""));

        // A reference that is not found shows companyNotFound and leaves the stored account as it
        // was.
        assertEquals(main.getString(R.string.companyNotFound), save(main, "123-123-123"));
        assertEquals("410-520-630", prefs().getString("loginAccountNumber", ""));
        assertEquals("Please enter a reference number.", save(main, ""));

        StandInServer.setUnavailable(true);
        // With the server unavailable, the save ends in the connection message and stores nothing.
        assertEquals("Connection unavailable. Please try again.", save(main, "777-888-999"));
        StandInServer.setUnavailable(false);
        // The field still holds 777-888-999, and this save is left before its reply. The check
        // below shows the earlier account is still stored afterwards.
        main.findViewById(R.id.saveButtonSetup).performClick();
        leaveBeforeReply(main);
        assertEquals("410-520-630", prefs().getString("loginAccountNumber", ""));
    }

    /**
     * Picks the dialog item whose text equals the country exactly. If no item matches, it clicks
     * nothing and the dialog stays open.
     */
    private void chooseCountry(MainActivity main, String country) {
        main.findViewById(R.id.countryButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] countries = shadowOf(dialog).getItems();
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals(country)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
    }

    @Test
    public void embassyLocatorShowsTheCountrysEmbassiesInRangeAndOpensTheirDetail() {
        grantLocation();
        setPosition(19.4326, -99.1332);
        MainActivity main = signedInAt(2);
        chooseCountry(main, "Mexico");
        waitFor(() -> findText(main, "US Embassy Mexico City") != null);
        // MapFragment lists each marker as its title, a newline and its snippet, so the row reads
        // the name and then the distance.
        assertEquals("US Embassy Mexico City\n2.3 Miles", findText(main, "US Embassy Mexico City").getText().toString());
        assertNotNull(findText(main, "US Consulate Guadalajara"));
        assertNotNull(findText(main, "US Consulate Monterrey"));
        // This consulate's absence checks that places outside the range are left out.
        assertNull(findText(main, "US Consulate Tijuana"));

        EmbassyDetailActivity detail = openDetail(main, "US Consulate Guadalajara");
        assertEquals("Embassy Details", detail.getTitle().toString());
        assertEquals("US Consulate Guadalajara", text(detail, R.id.embassyTitle));
        assertEquals("Progreso 175 & Calle Libertad", text(detail, R.id.embassyAddress));

        StandInServer.setUnavailable(true);
        // Toast counts are taken before each choice, because both India attempts end in a toast.
        int toasts = ShadowToast.shownToastCount();
        chooseCountry(main, "India");
        assertEquals("Connection unavailable. Please try again.", toastAfter(toasts));
        StandInServer.setUnavailable(false);
        toasts = ShadowToast.shownToastCount();
        chooseCountry(main, "India");
        // With the server back, India's reply is still an error, so this toast is a different
        // message from the connection failure above.
        assertEquals("Error downloading data. Please try again.", toastAfter(toasts));

        chooseCountry(main, "India");
        leaveBeforeReply(main);
    }

    @Test
    public void embassyLocatorSearchesAroundAPositionThatArrivesAfterTheMap() {
        grantLocation();
        MainActivity main = signedInAt(2);
        chooseCountry(main, "Mexico");
        // No position has been set yet, so the choice fails at once. The toast is read without
        // waiting because it is shown during the click.
        assertEquals("Location unavailable. Please try again.", ShadowToast.getTextOfLatestToast());
        setPosition(19.4326, -99.1332);
        // After a position arrives, the same choice succeeds. The position is read when the
        // country is chosen, not when the map opens.
        chooseCountry(main, "Mexico");
        waitFor(() -> findText(main, "US Embassy Mexico City") != null);
    }

    @Test
    public void embassyLocatorNeedsLocationPermission() {
        MainActivity main = signedInAt(2);
        main.findViewById(R.id.countryButton).performClick();
        // Location was never granted here, so the button alone gives this toast, and no dialog is
        // shown.
        assertEquals("Location permissions denied. Please enable location access in your phone's 'Settings' app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pharmacyLocatorShowsPharmaciesWithinTenMiles() {
        grantLocation();
        setPosition(19.4326, -99.1332);
        MainActivity main = signedInAt(3);
        main.findViewById(R.id.pharmButton).performClick();
        waitFor(() -> findText(main, "Farmacia Centro") != null);
        assertNotNull(findText(main, "Farmacia Roma Norte"));
        assertNotNull(findText(main, "Farmacia Coyoacan"));
        assertNull(findText(main, "Farmacia Toluca"));

        EmbassyDetailActivity detail = openDetail(main, "Farmacia Roma Norte");
        assertEquals("Pharmacy Details", detail.getTitle().toString());
        assertEquals("Call Pharmacy: +525555550102", text(detail, R.id.callButton));

        // The request from the new position is left before its reply.
        setPosition(0, 0);
        main.findViewById(R.id.pharmButton).performClick();
        leaveBeforeReply(main);
    }

    /**
     * Taps the row, builds SpotlightDetail from the intent the tap started, and returns the URL
     * its WebView last loaded.
     */
    private String openNewsItem(MainActivity main, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SpotlightDetail detail = Robolectric.buildActivity(SpotlightDetail.class, intent).setup().get();
        return shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void newsSpotlightListsTheFeedAndOpensItsLinks() {
        MainActivity main = signedInAt(4);
        ListView list = ((NewsSpotlightFragment) main.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // A ListView creates no child rows until it is laid out, so without this call getChildAt
        // returns null.
        list.layout(0, 0, 480, 2000);
        TextView date = list.getChildAt(0).findViewById(R.id.textViewDate);
        TextView title = list.getChildAt(0).findViewById(R.id.textViewTitle);
        assertEquals("December 1, 2026", date.getText().toString());
        assertEquals("Travel advisories updated for the holiday season", title.getText().toString());
        assertEquals("New pharmacy partners in Mexico & Central America",
                ((TextView) list.getChildAt(2).findViewById(R.id.textViewTitle)).getText().toString());

        assertEquals("http://www.news-feed.example/articles/holiday-advisories", openNewsItem(main, list, 0));
        assertEquals("http://www.news-feed.example/app/local.aspx?id=2", openNewsItem(main, list, 1));

        shadowOf(main).clickMenuItem(4);
        // Runs any fragment transaction the menu choice queued, so that its feed request is
        // pending when the screen is left.
        main.getFragmentManager().executePendingTransactions();
        leaveBeforeReply(main);
    }
}
