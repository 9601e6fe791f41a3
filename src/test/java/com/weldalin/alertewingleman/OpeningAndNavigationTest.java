/*
 * Robolectric tests of launch and page navigation: the one-time welcome and code dialogs, the free
 * status page, tab choice kept across recreation, the back key, and pages chosen by an intent
 * extra. Each test serves its inputs through AppTestSupport.Input first, then launches
 * MainActivity and reads its views and dialogs directly.
 */
package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static com.weldalin.alertewingleman.AppTestSupport.latestDialog;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.settle;
import static com.weldalin.alertewingleman.AppTestSupport.text;
import static com.weldalin.alertewingleman.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpeningAndNavigationTest {
    /**
     * True only when the view's own flag is VISIBLE; INVISIBLE and GONE both count as hidden, and
     * a visible view inside a hidden parent still counts as shown.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openingWelcomesOnceAndShowsTheFreePage() throws Exception {
        new AppTestSupport.Input().steady("vengeron", 12, 18, 225).serve();
        MainActivity activity = launch().get();

        AlertDialog welcome = latestDialog();
        assertEquals("Bienvenue sur Alerte Wing", title(welcome));
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Code individuel", title(latestDialog()));
        assertEquals("VENT ACTUEL • GRATUIT", text(activity, R.id.statusTitle));
        assertEquals(activity.getString(R.string.app_credit, "1.30"), text(activity, R.id.creditText));
        assertEquals("Version installée : v1.30", text(activity, R.id.installedVersionValue));
        assertTrue(shown(activity, R.id.currentSwipe));

        // Clearing the recorded dialogs means the null below can only reflect the second launch,
        // where the welcome must not appear again.
        ShadowAlertDialog.reset();
        launch();
        assertNull(latestDialog());
    }

    @Test
    public void tabsBackKeyAndRecreationKeepThePage() throws Exception {
        new AppTestSupport.Input().serve();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.mapTab).performClick();
        assertTrue(shown(activity, R.id.mapPage));
        assertFalse(shown(activity, R.id.currentSwipe));
        activity.findViewById(R.id.settingsTab).performClick();
        assertTrue(shown(activity, R.id.settingsPage));

        // Recreation swaps in a new MainActivity, so the reference is refreshed from the
        // controller before settling and checking that the settings page came back.
        controller.recreate();
        activity = controller.get();
        settle(activity);
        assertTrue(shown(activity, R.id.settingsPage));
        assertFalse(shown(activity, R.id.currentSwipe));

        // Back first returns any other page to the current-wind page, and only a second press,
        // from that page, finishes the activity.
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.currentSwipe));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationIntentOpensItsPage() throws Exception {
        // A Pro grant is taken first since, for a free user, the forecast tab opens the Pro
        // explanation instead of the page (see SettingsTest).
        grant("PRO");
        new AppTestSupport.Input().calmForecast().serve();
        ActivityController<MainActivity> controller = launch(new Intent(AppTestSupport.app(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_PAGE, MainActivity.PAGE_FORECAST));
        MainActivity activity = controller.get();
        assertTrue(shown(activity, R.id.forecastSwipe));

        // newIntent reaches the same activity instance, so the held reference stays valid; the raw
        // page numbers 0 and 2 are expected to select the current and forecast pages.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_PAGE, 0));
        assertTrue(shown(activity, R.id.currentSwipe));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_PAGE, 2));
        assertTrue(shown(activity, R.id.forecastSwipe));
        assertFalse(shown(activity, R.id.currentSwipe));
    }
}
