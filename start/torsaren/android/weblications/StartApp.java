/*
 * Runs the app once on Robolectric against StandInServer and prints what each screen shows. The
 * run goes through launch, the data disclosure, sign-in, the news feed, a drug search and the drug
 * prices. Each step builds the next activity from the intent the last one started, then waits for
 * its data before printing. show walks the window's view tree through print, writing each visible
 * non-empty text as a field, button or text line.
 */
package torsaren.android.weblications;

import static org.robolectric.Shadows.shadowOf;
import static torsaren.android.weblications.Device.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import services.StandInServer;

/**
 * The README's start command: the app from its launcher on Robolectric, its host, with the
 * stand-in services of stubs/, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("Home", main);
        // getNextStartedActivity hands out intents in the order they were started. The first is
        // sign-in and the second is the disclosure; swapping these lines would build each activity
        // from the other's intent.
        Intent login = shadowOf(main).getNextStartedActivity();
        Activity disclosure = Robolectric.buildActivity(DataDisclosureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        show("Data disclosure, first slide", disclosure);

        Activity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) signIn.findViewById(R.id.referenceTextFieldSetup)).setText("100-200-300");
        ((EditText) signIn.findViewById(R.id.nameTextFieldSetup)).setText("Ada Traveller");
        signIn.findViewById(R.id.saveButtonSetup).performClick();
        // No toast has been shown before this point, so any toast marks the reply.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        show("Sign in: reference 100-200-300, Save", signIn);
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());

        shadowOf(main).clickMenuItem(4);
        idle();
        ListView news = main.findViewById(android.R.id.list);
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0);
        // The ListView needs a layout before its rows exist to be printed.
        news.layout(0, 0, 480, 2000);
        show("News Spotlight", main);

        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Activity search = Robolectric.buildActivity(RxDiscountActivity.class).setup().get();
        // Typing waits until a non-empty rxToken is stored, which follows building the activity
        // with the phone-state permission granted.
        waitFor(() -> !prefs().getString("rxToken", "").isEmpty());
        ((EditText) search.findViewById(R.id.drugInput)).setText("lip");
        ListView names = search.findViewById(R.id.list_view);
        waitFor(() -> names.getAdapter().getCount() > 0);
        names.layout(0, 0, 480, 2000);
        show("Drug search: lip", search);

        names.performItemClick(names.getChildAt(0), 0, 0);
        Activity prices = Robolectric.buildActivity(PriceDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        // The price label starts with "Loading" until the prices arrive.
        waitFor(() -> !text(prices, R.id.drugPriceLabel).startsWith("Loading"));
        show("Drug prices", prices);
    }

    private static void show(String screen, Activity activity) {
        System.out.println("== " + screen + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so a hidden subtree is
     * skipped whole.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // EditText is tested first, since a field can also be clickable and would otherwise
            // print as a button.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            // "\r\n" is replaced before '\n', so "a\r\nb" prints as "a | b" and "a\nb" as "a b".
            // In the other order, the '\r' would be left behind.
            System.out.println("  " + kind + ": " + ((TextView) view).getText().toString().replace("\r\n", " | ").replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
