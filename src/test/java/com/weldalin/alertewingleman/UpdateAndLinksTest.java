/*
 * Tests update offers and downloads, outside links, and touch handling on the full-screen station
 * map. Update tests serve a version and download address through AppTestSupport.Input, then follow
 * the offer dialog, the install permission, DownloadManager and its completion broadcast; link
 * tests read the intents MainActivity starts. tap, touch and findMap build and deliver raw touch
 * events and find the map inside a dialog's view tree, so the map test can hit exact points of its
 * image.
 */
package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.app;
import static com.weldalin.alertewingleman.AppTestSupport.latestDialog;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.settle;
import static com.weldalin.alertewingleman.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndLinksTest {
    private static final String APK = "https://updates.example/Alerte-Wing-Leman-v1.31.apk";

    /**
     * A down and an up at the same point 50 ms apart; idling the main looper then runs any click
     * work the view posted.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One touch event with a finger at each of xs, all at height y. */
    private static void touch(View view, int action, float y, float... xs) {
        // Pointer i gets id i, so fingers keep their identity across calls that pass the same
        // number of xs; the pointer count is xs.length.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Depth-first search that returns the first StationMapView met, or null.
     */
    private static StationMapView findMap(View view) {
        if (view instanceof StationMapView) return (StationMapView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            StationMapView found = findMap(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void newerVersionOffersTheUpdateWhichAsksPermissionThenDownloadsAndChecksTheSignature() throws Exception {
        new AppTestSupport.Input().update("1.31", 39, APK).serve();
        MainActivity activity = launch().get();
        AlertDialog offer = latestDialog();
        assertEquals("Nouvelle version disponible — v1.31", title(offer));

        // Robolectric reports no permission to install packages by default, so accepting the offer
        // is expected to open the unknown-sources settings screen first.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission granted, a second check and a second acceptance start the download;
        // its id is read from a private field to find the request.
        activity.findViewById(R.id.checkUpdateButton).performClick();
        settle(activity);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Téléchargement lancé"));
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = AppTestSupport.<Long>field(activity, "pendingUpdateDownloadId");
        assertEquals(APK, shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The download provider sends the completion from its own process: only an exported receiver hears it.
        ShadowApplication.Wrapper completion = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                .findFirst().get();
        // Masking keeps only the exported bit, so other registration flags do not matter to the
        // check.
        assertEquals(Context.RECEIVER_EXPORTED, completion.flags & Context.RECEIVER_EXPORTED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The completed download is expected to fail the signature check, and no installer
        // activity may start.
        assertTrue(ShadowToast.showedToast("Mise à jour refusée : signature différente de l’application installée"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionOrRefusedSourceOpensNothing() throws Exception {
        // An offer of the installed version 1.30 shows no update dialog, so the only dialog left
        // is the welcome.
        new AppTestSupport.Input().update("1.30", 38, APK).serve();
        launch();
        assertEquals("Bienvenue sur Alerte Wing", title(latestDialog()));
        ShadowAlertDialog.reset();

        // A newer version from another address is ignored too; the welcome was already shown once,
        // so any dialog now would be an offer.
        new AppTestSupport.Input().update("1.31", 39, "https://elsewhere.example/app.apk").serve();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.checkUpdateButton).performClick();
        settle(activity);
        assertNull(latestDialog());
    }

    @Test
    public void sourceLinksOpenTheirPagesOrSayThereIsNoBrowser() throws Exception {
        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.vengeronSourceButton).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.vengeron.net/", page.getDataString());
        activity.findViewById(R.id.passyWebcamLink).performClick();
        assertEquals("https://app.webcam-hd.com/passy/base-de-loisirs-de-passy",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // From here startActivity throws ActivityNotFoundException when no activity resolves the
        // intent, which is how a missing browser is simulated.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.lepignySourceButton).performClick();
        assertTrue(ShadowToast.showedToast("Aucun navigateur disponible"));
    }

    @Test
    public void sallanchesCardOfTheFullScreenMapOpensInfoclimat() throws Exception {
        new AppTestSupport.Input().steady("passy", 6.5, 11, 330).serve();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.mapTab).performClick();
        activity.findViewById(R.id.mapPassyButton).performClick();
        // Cleared so the latest dialog can only be the one the tap opens.
        ShadowAlertDialog.reset();
        tap(activity.findViewById(R.id.stationMap), 10, 10);

        Dialog fullscreen = ShadowDialog.getLatestDialog();
        assertTrue(fullscreen.isShowing());
        StationMapView map = findMap(fullscreen.getWindow().getDecorView());
        // The map gets a fixed 1000 × 650 size and is drawn once before imageBounds is read, so
        // the tap below can be placed by fractions of the image.
        map.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(650, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 1000, 650);
        map.draw(new Canvas(Bitmap.createBitmap(1000, 650, Bitmap.Config.ARGB_8888)));
        RectF bounds = AppTestSupport.field(map, "imageBounds");
        // The point lies 4 px inside the corner at 2.5 % of the image width and 10.5 % of its
        // height, where the Sallanches card is expected.
        tap(map, bounds.left + 0.025f * bounds.width() + 4, bounds.top + 0.105f * bounds.height() + 4);

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.infoclimat.fr/observations-meteo/temps-reel/sallanches/000MY.html",
                page.getDataString());

        // A pinch away from the cards, ended by lifting both fingers, is no tap: the selection stays.
        touch(map, MotionEvent.ACTION_DOWN, 150, 550);
        // The second finger comes down as pointer index 1, shifted into the action's index bits.
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 550, 850);
        // Each step moves the fingers 20 px further apart: after three steps they sit at 490 and
        // 910, a gap of 420 against 300 at the start, which is why scale must end above 1.
        for (int step = 1; step <= 3; step++) touch(map, MotionEvent.ACTION_MOVE, 150, 550 - 20 * step, 850 + 20 * step);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 490, 910);
        touch(map, MotionEvent.ACTION_UP, 150, 490);
        assertTrue(AppTestSupport.<Float>field(map, "scale") > 1f);
        assertEquals(Stations.FORECAST_SALLANCHES, AppTestSupport.field(map, "selectedStation"));
        // getNextStartedActivity already consumed the earlier page, so null here means the pinch
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
