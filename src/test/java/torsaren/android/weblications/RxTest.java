/*
 * Robolectric tests that open the Rx screens from the launcher and run them against StandInServer,
 * which starts before each test along with phone-state access and a fixed device id. The screens
 * fetch on background tasks. Tests either poll with waitFor, which keeps running the main looper,
 * or use awaitBackground, which lets the tasks finish without running their posted results. The
 * token under rxToken and rxTokenDate links the tests: they check that one is stored and that one
 * dated over a day back is replaced.
 */
package torsaren.android.weblications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torsaren.android.weblications.Device.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.StandInServer;

/** The Rx jobs from the launcher's Rx screen, on the stand-in Rx services of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RxTest {

    /** Started from a test, not @BeforeClass, so that its TLS comes from the sandbox's security provider as the app's does. */
    @Before
    public void startServices() throws Exception {
        StandInServer.start();
    }

    @Before
    public void device() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355458061234567");
    }

    /**
     * Signs in at menu index 5, taps the given Rx button, checks the started intent's target, and
     * builds that activity with the intent.
     */
    private <T extends Activity> T openFromRx(int button, Class<T> type) {
        MainActivity main = signedInAt(5);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void pharmacyMapFetchesATokenThenShowsTheNearestPharmacies() {
        grantLocation();
        // A position in Mexico City; each row shows the pharmacy's name, a newline and its
        // distance, as in "Farmacia Centro\n0.45 Miles".
        setPosition(19.4326, -99.1332);
        RxPharmacyActivity map = openFromRx(R.id.pharmaciesButton, RxPharmacyActivity.class);
        waitFor(() -> findText(map, "Farmacia Centro") != null);
        assertFalse(prefs().getString("rxToken", "").isEmpty());
        assertEquals("Farmacia Centro\n0.45 Miles", findText(map, "Farmacia Centro").getText().toString());
        assertNotNull(findText(map, "Farmacia Toluca"));

        EmbassyDetailActivity detail = openDetail(map, "Farmacia Coyoacan");
        assertEquals("Farmacia Coyoacan", text(detail, R.id.embassyTitle));
        assertEquals("Pharmacy Details", detail.getTitle().toString());
    }

    @Test
    public void pharmacyMapStopsAfterAFailedDownload() {
        grantLocation();
        setPosition(19.4326, -99.1332);
        // The server refuses the first download; one idle and wait lets that task fail before the
        // server is restored.
        StandInServer.setUnavailable(true);
        RxPharmacyActivity map = openFromRx(R.id.pharmaciesButton, RxPharmacyActivity.class);
        idle();
        awaitBackground();
        StandInServer.setUnavailable(false);
        // Three more rounds give any task chained after the failure a chance to run and post; an
        // idle looper with no pharmacy rows shows that nothing was fetched after the restore.
        for (int task = 0; task < 3; task++) {
            idle();
            awaitBackground();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(findText(map, "Farmacia Centro"));
    }

    @Test
    public void pharmacyMapWithoutAPositionGetsATokenAndStops() throws InterruptedException {
        // Collects exceptions that escape background threads; the handler is reset before the
        // assertion so that a failure here does not leave it installed for later tests.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        grantLocation();
        // No position is set, so after the token request nothing further is fetched, and no task
        // may crash.
        openFromRx(R.id.pharmaciesButton, RxPharmacyActivity.class);
        for (int task = 0; task < 3; task++) {
            idle();
            awaitBackground();
        }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(prefs().getString("rxToken", "").isEmpty());
        // a task that failed reaches the handler just after the next task has started
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.emptyList(), crashes);
    }

    private static final String STALE_TOKEN = "never-issued";

    /** A returning user's token, stored two days ago; the server never issued it, as it no longer knows an expired one. */
    private void storeTokenTwoDaysOld() {
        // Two days are 2 × 24 × 3,600,000 = 172,800,000 ms before now.
        prefs().edit().putString("rxToken", STALE_TOKEN).putLong("rxTokenDate", System.currentTimeMillis() - 2 * 24 * 3600000L).commit();
    }

    @Test
    public void pharmacyMapReplacesATokenOverADayOld() {
        storeTokenTwoDaysOld();
        grantLocation();
        setPosition(19.4326, -99.1332);
        RxPharmacyActivity map = openFromRx(R.id.pharmaciesButton, RxPharmacyActivity.class);
        // The server does not know the stale token, so the pharmacies appearing and the stored
        // value changing together show that it was replaced.
        waitFor(() -> findText(map, "Farmacia Centro") != null);
        assertNotEquals(STALE_TOKEN, prefs().getString("rxToken", STALE_TOKEN));
    }

    /**
     * Types the text, polls until the adapter holds the expected count, then lays the list out at
     * 480 by 2000 so its rows exist as child views for getChildAt and item clicks.
     */
    private ListView search(RxDiscountActivity search, String typed, int expected) {
        ((EditText) search.findViewById(R.id.drugInput)).setText(typed);
        ListView names = search.findViewById(R.id.list_view);
        waitFor(() -> names.getAdapter().getCount() == expected);
        names.layout(0, 0, 480, 2000);
        return names;
    }

    @Test
    public void drugSearchListsMatchingNamesAndOpensTheirPrices() {
        RxDiscountActivity drugs = openFromRx(R.id.discountsButton, RxDiscountActivity.class);
        waitFor(() -> !prefs().getString("rxToken", "").isEmpty());
        // "LIP" here and "lip" later both give Lipitor then Lipofen, and "zzz" gives none.
        ListView names = search(drugs, "LIP", 2);
        assertEquals("Lipitor", names.getItemAtPosition(0));
        assertEquals("Lipofen", names.getItemAtPosition(1));
        search(drugs, "zzz", 0);

        names = search(drugs, "zol", 1);
        ((EditText) drugs.findViewById(R.id.drugInput)).setText("lip");
        // awaitBackground lets the "lip" search finish without running its posted result, so the
        // list still shows the single "zol" row, and the click picks Zoloft, NDC 00049490041.
        awaitBackground();
        names.performItemClick(names.getChildAt(0), 0, 0);
        assertEquals("00049490041", Globals.getInstance().getNdc());
        assertEquals(PriceDetailActivity.class.getName(), shadowOf(drugs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drugSearchReplacesATokenOverADayOld() {
        storeTokenTwoDaysOld();
        RxDiscountActivity drugs = openFromRx(R.id.discountsButton, RxDiscountActivity.class);
        waitFor(() -> !prefs().getString("rxToken", STALE_TOKEN).equals(STALE_TOKEN));
        assertEquals("Lipitor", search(drugs, "lip", 2).getItemAtPosition(0));
    }

    private PriceDetailActivity prices(String ndc) {
        Globals.getInstance().setNdc(ndc);
        // Built directly from the NDC in Globals; the poll waits until the price label no longer
        // starts with "Loading".
        PriceDetailActivity prices = Robolectric.buildActivity(PriceDetailActivity.class).setup().get();
        waitFor(() -> !text(prices, R.id.drugPriceLabel).startsWith("Loading"));
        return prices;
    }

    @Test
    public void drugPricesShowThirtyOrSixtyDaysAndNaForMissingPrices() {
        openFromRx(R.id.discountsButton, RxDiscountActivity.class);
        waitFor(() -> !prefs().getString("rxToken", "").isEmpty());
        PriceDetailActivity zoloft = prices("00049490041");
        assertEquals("Zoloft", text(zoloft, R.id.largeDrugTitle));
        assertEquals("Generic: sertraline", text(zoloft, R.id.genericLabel));
        assertEquals("Retail: $153.00\r\nMail Order: $133.50\r\nGeneric Retail: $9.00\r\nGeneric Mail Order: N/A", text(zoloft, R.id.drugPriceLabel));
        ((Switch) zoloft.findViewById(R.id.daySwitch)).setChecked(true);
        // Checking the switch selects sixty days and doubles each price: 153.00 to 306.00, 133.50
        // to 267.00 and 9.00 to 18.00, while a missing price stays N/A.
        waitFor(() -> text(zoloft, R.id.drugPriceLabel).startsWith("Retail: $306.00"));
        assertEquals("Retail: $306.00\r\nMail Order: $267.00\r\nGeneric Retail: $18.00\r\nGeneric Mail Order: N/A", text(zoloft, R.id.drugPriceLabel));

        PriceDetailActivity lisinopril = prices("00172375860");
        // Lisinopril has no generic, so the generic name and both generic prices read N/A.
        assertEquals("Generic: N/A", text(lisinopril, R.id.genericLabel));
        assertEquals("Retail: $7.50\r\nMail Order: $6.00\r\nGeneric Retail: N/A\r\nGeneric Mail Order: N/A", text(lisinopril, R.id.drugPriceLabel));

        // With the server down, the switch's fetch fails, and the label shows the connection
        // message in place of prices.
        StandInServer.setUnavailable(true);
        ((Switch) lisinopril.findViewById(R.id.daySwitch)).setChecked(true);
        waitFor(() -> !text(lisinopril, R.id.drugPriceLabel).startsWith("Loading"));
        assertEquals("Connection unavailable. Please try again.", text(lisinopril, R.id.drugPriceLabel));
    }
}
