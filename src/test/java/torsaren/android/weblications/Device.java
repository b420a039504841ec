package torsaren.android.weblications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests do to the Robolectric device: permissions, position, prefs, waiting and tapping. */
final class Device {
    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
    }

    private static final List<String> LOCATION = Arrays.asList(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);

    static void grantLocation() {
        shadowOf(app()).grantPermissions(LOCATION.toArray(new String[0]));
    }

    /** Location is denied to the app's own checks until granted; the package manager grants all that the manifest asks. */
    static void denyLocation() {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        requested.removeAll(LOCATION);
        info.requestedPermissions = requested.toArray(new String[0]);
    }

    static void setPosition(double latitude, double longitude) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    /** Runs the main looper until the condition holds, as background tasks finish. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits until the background tasks started so far have finished and posted their results, without running those. */
    static void awaitBackground() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Goes back Home while the shown screen's reply is still on its way, then lets the reply arrive. */
    static void leaveBeforeReply(MainActivity main) {
        shadowOf(main).clickMenuItem(0);
        main.getFragmentManager().executePendingTransactions();
        awaitBackground();
        idle();
    }

    /** Signed in and past the disclosure, opens one of the launcher menu's screens: 0 Home, 1 Setup, ... 5 Rx. */
    static MainActivity signedInAt(int screen) {
        prefs().edit().putString("loginResult", "SUCCESS").putString("dataDisclosureAccepted", "TRUE").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(screen);
        idle();
        return main;
    }

    /** Taps a marker's row on a map screen, which opens the place's detail. */
    static EmbassyDetailActivity openDetail(Activity map, String marker) {
        shadowOf(map).clearNextStartedActivities();
        findText(map, marker).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(EmbassyDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EmbassyDetailActivity.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text starts with the given text, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
