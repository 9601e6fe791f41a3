package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static com.weldalin.alertewingleman.AppTestSupport.latestDialog;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.text;
import static com.weldalin.alertewingleman.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static void save(MainActivity activity, String threshold) {
        ((EditText) activity.findViewById(R.id.thresholdInput)).setText(threshold);
        activity.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void unitToggleConvertsTheThresholdAndEveryValue() throws Exception {
        new AppTestSupport.Input().steady("vengeron", 12, 18, 225).serve();
        MainActivity activity = launch().get();
        assertEquals("10,5", text(activity, R.id.thresholdInput));

        activity.findViewById(R.id.unitButton).performClick();
        assertEquals("UNITÉ : KM/H", text(activity, R.id.unitButton));
        assertEquals("19,4", text(activity, R.id.thresholdInput));
        assertEquals(" km/h", text(activity, R.id.thresholdUnitLabel));
        assertEquals("moyenne km/h", text(activity, R.id.vengeronWindUnitLabel));
        assertEquals("rafale km/h", text(activity, R.id.lepignyGustUnitLabel));
        assertEquals("22,2", text(activity, R.id.windValue));
        assertEquals("33,3", text(activity, R.id.gustValue));

        activity.findViewById(R.id.unitButton).performClick();
        assertEquals("UNITÉ : KT", text(activity, R.id.unitButton));
        assertEquals("10,5", text(activity, R.id.thresholdInput));
        assertEquals("12,0", text(activity, R.id.windValue));
    }

    @Test
    public void freeUserSaveAndForecastTabOpenTheProExplanation() throws Exception {
        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();

        save(activity, "12");
        assertEquals("🔒 Alerte Wing Pro", title(latestDialog()));
        assertEquals(Double.doubleToRawLongBits(10.5), activity.getSharedPreferences("wing_alert",
                Context.MODE_PRIVATE).getLong("threshold", Double.doubleToRawLongBits(10.5)));

        assertEquals("🔒 PRO", text(activity, R.id.forecastTab));
        latestDialog().dismiss();
        activity.findViewById(R.id.forecastTab).performClick();
        assertEquals("🔒 Alerte Wing Pro", title(latestDialog()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.currentSwipe).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.forecastSwipe).getVisibility());
    }

    @Test
    public void proSaveRefusesBadSettingsAndHidesUncheckedStations() throws Exception {
        grant("PRO");
        new AppTestSupport.Input().steady("vengeron", 12, 18, 225).serve();
        MainActivity activity = launch().get();

        save(activity, "beaucoup");
        assertTrue(ShadowToast.showedToast("Entre un seuil valide en kt"));
        save(activity, "31");
        assertTrue(ShadowToast.showedToast("Choisis un seuil entre 5,0 et 30,0 kt"));
        int[] switches = {R.id.vengeronSwitch, R.id.genthodSwitch, R.id.tropicalSwitch, R.id.nernierSwitch,
                R.id.evionnazSwitch, R.id.passySwitch, R.id.lepignySwitch};
        for (int id : switches) ((Switch) activity.findViewById(id)).setChecked(false);
        save(activity, "12,5");
        assertTrue(ShadowToast.showedToast("Garde au moins une balise cochée"));

        ((Switch) activity.findViewById(R.id.vengeronSwitch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.passySwitch)).setChecked(true);
        save(activity, "12,5");
        assertTrue(ShadowToast.showedToast("Surveillance enregistrée"));
        assertEquals(12.5, Double.longBitsToDouble(activity.getSharedPreferences("wing_alert",
                Context.MODE_PRIVATE).getLong("threshold", 0)), 1e-9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vengeronCard).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passyCard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nernierCard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.genthodCard).getVisibility());
    }
}
