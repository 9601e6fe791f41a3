package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.app;
import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static com.weldalin.alertewingleman.AppTestSupport.latestDialog;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.settle;
import static com.weldalin.alertewingleman.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

/** Access and licence: the licence stand-in refuses every exchange, so access stays as it was. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    /**
     * Reaches into the settings page's first child: the tests below use index 1 as the access
     * badge and index 2 as the row that opens the access dialog.
     */
    private static View settingsChild(MainActivity activity, int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.settingsPage)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Returns null when no job with that id is pending.
     */
    private static JobInfo pending(int id) {
        return app().getSystemService(JobScheduler.class).getPendingJob(id);
    }

    @Test
    public void activationReachesTheLicenceServerAndShowsItsRefusal() throws Exception {
        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();
        TextView badge = (TextView) settingsChild(activity, 1);
        assertEquals("Alerte Wing — Gratuit • toutes les balises", badge.getText().toString());

        settingsChild(activity, 2).performClick();
        AlertDialog access = latestDialog();
        assertEquals("Alerte Wing — Gratuit • toutes les balises", title(access));
        access.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog codeDialog = latestDialog();
        EditText code = (EditText) shadowOf(codeDialog).getView();

        // An empty code is rejected inside the dialog itself: an error is set on the field and the
        // dialog stays open instead of being dismissed.
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Entre ton code", String.valueOf(code.getError()));
        assertTrue(codeDialog.isShowing());

        code.setText("fuselage-wing-test");
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("Code refusé : aucun accès Pro pour ce code", String.valueOf(code.getError()));
        assertTrue(codeDialog.isShowing());
        assertTrue(codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The refusal leaves both the free badge and the locked forecast tab unchanged, and the
        // confirm button stays enabled so another code can be tried.
        assertEquals("Alerte Wing — Gratuit • toutes les balises", badge.getText().toString());
        assertEquals("🔒 PRO", AppTestSupport.text(activity, R.id.forecastTab));
    }

    @Test
    public void onlineCheckToastsTheFailure() throws Exception {
        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();
        settingsChild(activity, 2).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(activity);
        assertTrue(ShadowToast.showedToast("Vérification impossible. Connexion Internet nécessaire ; "
                + "l’accès enregistré reste valable jusqu’à sa limite."));
    }

    @Test
    public void bootSchedulesTheAccessRefreshWhichRetriesAndReappliesTheSchedule() throws Exception {
        new AppTestSupport.Input().serve();
        // setPackage limits the broadcast to this app's receivers; idling the main looper then
        // lets them run and schedule the job.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccessRefreshJobService.class.getName(), pending(1988).getService().getClassName());

        AccessRefreshJobService service = Robolectric.setupService(AccessRefreshJobService.class);
        ShadowJobService job = shadowOf(service);
        // onStartJob returning true means the job goes on in the background, so the test polls
        // until the job reports itself finished.
        assertTrue(service.onStartJob(null));
        AppTestSupport.waitFor(job::getIsJobFinished);
        assertTrue(job.getIsRescheduleNeeded());
        assertNull(pending(WindMonitor.JOB_ID));
    }

    @Test
    public void feedbackOpensAFilledMailForBetaAndIsHiddenForFree() throws Exception {
        new AppTestSupport.Input().serve();
        assertEquals(View.GONE, launch().get().findViewById(R.id.feedbackButton).getVisibility());

        // The first launch has no granted access, so the button is hidden. grant then sets a Beta
        // payload expiring 28 days out, which the badge shows.
        grant("BETA");
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedbackButton).getVisibility());
        assertTrue(((TextView) settingsChild(activity, 1)).getText().toString().startsWith("Alerte Wing Pro — Bêta : 28"));
        activity.findViewById(R.id.feedbackButton).performClick();
        // The click starts a chooser that wraps a prefilled mail intent whose body names the
        // profile.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:retours@mail.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Profil : BETA\n"));
    }
}
