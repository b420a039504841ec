/*
 * Robolectric tests that build MainActivity and the activities it opens, tap their views, and
 * check what is shown, stored in the loginDetails preferences or started as an intent. State
 * passes through Device: each test seeds preferences, permissions and the last known position
 * before it builds an activity, then reads the preferences back. The GeocoderAnswers shadow
 * returns whatever list its static field holds, so the location tests set that field before
 * entering an address.
 */
package torsaren.android.weblications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torsaren.android.weblications.Device.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no web service, each from the launcher or the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * setup() takes the activity through create, start and resume, so Home's views and any
     * activity started while it opens are ready to check.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns and removes one intent started from the activity, or null when none is left; tests
     * clear the record before an action so that what they read comes from that action.
     */
    private Intent startedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private <T extends Activity> T follow(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void launcherShowsHomeAndOpensSignInUntilSignedIn() {
        MainActivity main = start();
        assertNotNull(main.findViewById(R.id.callButton));
        LoginActivity login = follow(startedActivity(main), LoginActivity.class);
        assertNotNull(login.findViewById(R.id.referenceTextFieldSetup));

        // Once signed in with the disclosure accepted as the exact string "TRUE", a new launcher
        // starts nothing; the intents left from the first launch are cleared first so that the
        // null refers to the second one.
        prefs().edit().putString("loginResult", "SUCCESS").putString("dataDisclosureAccepted", "TRUE").commit();
        shadowOf(main).clearNextStartedActivities();
        assertNull(startedActivity(start()));
    }

    @Test
    public void dataDisclosureStepsThroughEightSlidesAndRecordsAcceptance() {
        prefs().edit().putString("loginResult", "SUCCESS").commit();
        MainActivity main = start();
        DataDisclosureActivity disclosure = follow(startedActivity(main), DataDisclosureActivity.class);
        String first = disclosure.getString(R.string.protectingDataIntro);
        assertNotNull(findText(disclosure, first));
        assertNull(findText(disclosure, "Back"));
        assertNull(findText(disclosure, "Accept"));

        findText(disclosure, "Next").performClick();
        assertNotNull(findText(disclosure, disclosure.getString(R.string.geolocationText)));
        findText(disclosure, "Back").performClick();
        assertNotNull(findText(disclosure, first));
        // Seven taps go from the first slide to the eighth, the outro, where Next is gone and
        // Accept shows.
        for (int slide = 1; slide < 8; slide++) {
            findText(disclosure, "Next").performClick();
        }
        assertNotNull(findText(disclosure, disclosure.getString(R.string.protectingDataOutro)));
        assertNull(findText(disclosure, "Next"));
        findText(disclosure, "Accept").performClick();
        // Accepting finishes the disclosure and stores "TRUE", the value MainActivity compares, so
        // a later launch starts nothing.
        assertTrue(disclosure.isFinishing());
        assertEquals("TRUE", prefs().getString("dataDisclosureAccepted", ""));
        shadowOf(main).clearNextStartedActivities();
        assertNull(startedActivity(start()));
    }

    @Test
    public void coverageSwitchStoresSettingAndGatesTheAddressButton() {
        // Menu index 1 opens Setup; with coverageEnabled unset, the address button is dimmed to
        // 0.3 alpha and a tap starts nothing.
        MainActivity main = signedInAt(1);
        Switch coverage = main.findViewById(R.id.coverageSwitch);
        Button address = main.findViewById(R.id.addressButton);
        assertEquals(0.3f, address.getAlpha(), 0.001);
        shadowOf(main).clearNextStartedActivities();
        address.performClick();
        assertNull(startedActivity(main));

        // Each switch change is written at once as "TRUE" or "FALSE" and toggles both the button's
        // alpha and whether it opens LocationActivity.
        coverage.setChecked(true);
        assertEquals("TRUE", prefs().getString("coverageEnabled", ""));
        assertEquals(1.0f, address.getAlpha(), 0.001);
        address.performClick();
        assertEquals(LocationActivity.class.getName(), startedActivity(main).getComponent().getClassName());

        coverage.setChecked(false);
        assertEquals("FALSE", prefs().getString("coverageEnabled", ""));
        assertEquals(0.3f, address.getAlpha(), 0.001);
        address.performClick();
        assertNull(startedActivity(main));
    }

    /** The device's Geocoder: on SDK 35 Robolectric's own shadow leaves the synchronous look-up unanswered. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswers {
        /**
         * The field is static so that a test can set the answer before the screen looks an address
         * up; it is not reset between tests, and each test that enters an address sets it first.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = GeocoderAnswers.class)
    public void homeLocationFollowsTheAddressAndSavesTheMapCentre() {
        grantLocation();
        setPosition(40.0, -75.0);
        prefs().edit().putString("homeLatitude", "39.5").putString("homeLongitude", "-74.5").commit();
        // Built only through create, the screen is not yet ready, and saving at that point leaves
        // it open.
        LocationActivity loading = Robolectric.buildActivity(LocationActivity.class).create().get();
        loading.findViewById(R.id.saveLocationButton).performClick();
        assertFalse(loading.isFinishing());
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        idle();
        assertNotNull(findText(location, location.getString(R.string.current_home_location)));

        // The geocoder answers Paris at 48.85, 2.35; once the address is entered, saving stores
        // that centre as the strings "48.85" and "2.35" and closes the screen.
        Address paris = new Address(Locale.US);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        GeocoderAnswers.addresses = Collections.singletonList(paris);
        enterAddress(location, "Paris");
        location.saveLocation();
        assertEquals("48.85", prefs().getString("homeLatitude", ""));
        assertEquals("2.35", prefs().getString("homeLongitude", ""));
        assertTrue(location.isFinishing());
    }

    @Test
    @Config(shadows = GeocoderAnswers.class)
    public void anAddressTheGeocoderCannotFindLeavesTheMapWhereItWas() {
        grantLocation();
        setPosition(40.0, -75.0);
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        idle();
        // An empty answer leaves the map centred on the device at 40, -75, so saving stores "40.0"
        // and "-75.0".
        GeocoderAnswers.addresses = Collections.emptyList();
        enterAddress(location, "Nowhere at all");
        location.saveLocation();
        assertEquals("40.0", prefs().getString("homeLatitude", ""));
        assertEquals("-75.0", prefs().getString("homeLongitude", ""));
    }

    /**
     * Opens the address dialog from the menu, types into the dialog's view as an EditText, presses
     * the positive button, then idles so the work that button posted runs before the caller saves.
     */
    private void enterAddress(LocationActivity location, String text) {
        shadowOf(location).clickMenuItem(R.id.action_address);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each call builds a fresh launcher; the positive button dials the United States number and
     * the negative one the international number, and the result is the ACTION_CALL intent's tel:
     * URI.
     */
    private String call(boolean unitedStates) {
        MainActivity main = start();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.callButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(unitedStates ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent intent = startedActivity(main);
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent.getData().toString();
    }

    @Test
    public void emergencyCallDialsTheSignedInNumbersOrTheBuiltInOnes() {
        // With no numbers stored, the built-in ones are dialled; once loginPhoneDomestic and
        // loginPhoneInternational are stored, each button dials its stored number instead.
        assertEquals("tel:18005550199", call(true));
        assertEquals("tel:+12025550123", call(false));
        prefs().edit().putString("loginPhoneDomestic", "18005550111").putString("loginPhoneInternational", "+12025550111").commit();
        assertEquals("tel:18005550111", call(true));
        assertEquals("tel:+12025550111", call(false));
    }

    /** Home's coverage text with home at 0,0 and the device the given degrees of latitude north. */
    private String coverage(double degreesNorth, String units, String distance) {
        // Home is at 0, 0 with coverage on, and an empty distance leaves the threshold to the
        // app's default; a new launcher is built for each case so that each case starts from the
        // values just stored.
        prefs().edit().putString("coverageEnabled", "TRUE").putString("homeLatitude", "0").putString("homeLongitude", "0")
                .putString("loginUnits", units).putString("loginDistance", distance).commit();
        setPosition(degreesNorth, 0);
        TextView text = start().findViewById(R.id.coverageTextview);
        return text.getAlpha() == 0 ? null : text.getText().toString();
    }

    @Test
    public void coverageIndicatorComparesTheDistanceFromHomeWithTheThreshold() {
        grantLocation();
        // near the equator a degree of latitude is about 68.7 miles, or 110.6 kilometers
        assertEquals("You are 137 miles from home - coverage active", coverage(2, "Miles", ""));
        assertEquals("You are 69 miles from home - coverage inactive", coverage(1, "Miles", ""));
        assertEquals("You are 111 kilometers from home - coverage active", coverage(1, "Kilometers", "100"));
        assertEquals("You are 111 kilometers from home - coverage inactive", coverage(1, "Kilometers", "150"));
        assertEquals("You are 69 miles from home - coverage active", coverage(1, "Miles", "50"));

        // With location denied, the text stays hidden and a toast points the user to Settings.
        denyLocation();
        assertNull(coverage(2, "Miles", ""));
        assertEquals("Location permissions denied. Please enable location access in your phone's 'Settings' app.", ShadowToast.getTextOfLatestToast());

        prefs().edit().putString("coverageEnabled", "FALSE").commit();
        assertEquals(0f, ((TextView) start().findViewById(R.id.coverageTextview)).getAlpha(), 0);
    }

    @Test
    public void rxMenuOpensPharmaciesDiscountsAndCard() {
        // Menu index 5 opens Rx; the buttons and the expected activities are paired by index.
        MainActivity main = signedInAt(5);
        shadowOf(main).clearNextStartedActivities();
        int[] buttons = {R.id.pharmaciesButton, R.id.discountsButton, R.id.rxCardButton};
        Class<?>[] screens = {RxPharmacyActivity.class, RxDiscountActivity.class, RxCardActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), startedActivity(main).getComponent().getClassName());
        }
    }

    @Test
    public void rxCardShowsMemberAndGroupIds() {
        RxCardActivity card = Robolectric.buildActivity(RxCardActivity.class).setup().get();
        assertEquals("Member ID: N/A", text(card, R.id.rxMemberLabel));
        assertEquals("Group ID: ", text(card, R.id.rxGroupLabel));

        prefs().edit().putString("loginPhone", "5550100").putString("loginAccountNumber", "100-200-300").commit();
        card = Robolectric.buildActivity(RxCardActivity.class).setup().get();
        assertEquals("Member ID: 5550100", text(card, R.id.rxMemberLabel));
        // "100-200-300" shows as "100200300", while "ABC123" shows unchanged.
        assertEquals("Group ID: 100200300", text(card, R.id.rxGroupLabel));

        prefs().edit().putString("loginAccountNumber", "ABC123").commit();
        card = Robolectric.buildActivity(RxCardActivity.class).setup().get();
        assertEquals("Group ID: ABC123", text(card, R.id.rxGroupLabel));
    }

    @Test
    public void placeDetailShowsThePlaceAndCallsOrNavigates() {
        Embassy place = new Embassy();
        place.embassyName = "US Embassy Mexico City";
        place.embassyAddress = "Paseo de la Reforma 305";
        place.embassyDistance = "2.3";
        place.embassyPhone = "+525550802000";
        place.embassyLat = "19.4270";
        place.embassyLong = "-99.1677";
        // The detail screen takes its place and its type from Globals, so both are set before it
        // is built; the type "Embassy" or "Pharmacy" picks the title and the button labels.
        Globals.getInstance().setEmbassyToLoad(place);
        Globals.getInstance().setCurrentLocationType("Embassy");
        EmbassyDetailActivity detail = Robolectric.buildActivity(EmbassyDetailActivity.class).setup().get();
        assertEquals("Embassy Details", detail.getTitle().toString());
        assertEquals("US Embassy Mexico City", text(detail, R.id.embassyTitle));
        assertEquals("Paseo de la Reforma 305", text(detail, R.id.embassyAddress));
        assertEquals("Distance: 2.3 Miles", text(detail, R.id.embassyDistance));
        assertEquals("Call Embassy: +525550802000", text(detail, R.id.callButton));
        assertEquals("Directions to Embassy", text(detail, R.id.directionsButton));
        detail.findViewById(R.id.callButton).performClick();
        Intent call = startedActivity(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+525550802000", call.getData().toString());
        detail.findViewById(R.id.directionsButton).performClick();
        // Directions start a google.navigation intent with the latitude and longitude joined by a
        // comma and a space.
        assertEquals("google.navigation:q=19.4270, -99.1677", startedActivity(detail).getData().toString());
        // With activity checks on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, and no navigation app is installed here, so the second tap passes
        // only if the detail screen does not let that exception escape.
        shadowOf(app()).checkActivities(true);
        detail.findViewById(R.id.directionsButton).performClick();

        Globals.getInstance().setCurrentLocationType("Pharmacy");
        detail = Robolectric.buildActivity(EmbassyDetailActivity.class).setup().get();
        assertEquals("Pharmacy Details", detail.getTitle().toString());
        assertEquals("Call Pharmacy: +525550802000", text(detail, R.id.callButton));
        assertEquals("Directions to Pharmacy", text(detail, R.id.directionsButton));
    }
}
