/*
 * Tests the Pro forecast page with access granted before each test, so the tab opens instead of
 * showing the lock. Each test serves forecast hours, opens the tab, then reads the banner, the
 * summary and the day, hour and point containers. The outage test serves again and pulls to
 * refresh, showing that a failed fetch leaves a never-loaded forecast empty but keeps one already
 * shown.
 */
package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.pullToRefresh;
import static com.weldalin.alertewingleman.AppTestSupport.settle;
import static com.weldalin.alertewingleman.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Pro forecast page; its lock for free users is in SettingsTest. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    @Before
    public void beginBehindTheLicenceCheck() throws Exception {
        grant("PRO");
    }

    private static MainActivity openForecast() {
        MainActivity activity = launch().get();
        // The tab click starts the forecast fetch, and settle then waits for it.
        activity.findViewById(R.id.forecastTab).performClick();
        settle(activity);
        return activity;
    }

    /**
     * Lists every TextView's text depth first in layout order, whether visible or not.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) result.add(((TextView) group.getChildAt(i)).getText().toString());
            else if (group.getChildAt(i) instanceof ViewGroup) result.addAll(texts((ViewGroup) group.getChildAt(i)));
        }
        return result;
    }

    private static int bannerColor(MainActivity activity) {
        return ((GradientDrawable) activity.findViewById(R.id.forecastStatusCard).getBackground())
                .getColor().getDefaultColor();
    }

    @Test
    public void windyAfternoonGivesFonceWithItsDaysHoursAndPoints() throws Exception {
        AppTestSupport.Input input = new AppTestSupport.Input();
        // Days 0 and 1 get hours 13 to 16 at 15 kt, gusts 21, direction 220; hour 16 lasts until
        // 17 h, hence the 13 h–17 h window.
        for (int day = 0; day <= 1; day++) input.forecast("genthod", day, 13, 16, 15, 21, 220);
        input.serve();
        MainActivity activity = openForecast();

        assertEquals("FONCE 13 h–17 h", text(activity, R.id.forecastStatusTitle));
        assertEquals("Petit-Lac Léman · 15,0 kt de vent moyen · rafales 21,0 kt · SO",
                text(activity, R.id.forecastStatusDetail));
        assertEquals(activity.getColor(R.color.go_green), bannerColor(activity));
        assertEquals("13 h–17 h", text(activity, R.id.forecastWindowValue));
        assertTrue(text(activity, R.id.forecastPeakValue).startsWith("15,0 kt\nà 13h"));
        // Five day rows and thirteen hourly rows appear even though only two days were served.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.forecastDaysContainer)).getChildCount());
        assertEquals(13, ((ViewGroup) activity.findViewById(R.id.forecastHourlyContainer)).getChildCount());
        // The first point card is genthod, marked as the displayed forecast.
        List<String> points = texts(activity.findViewById(R.id.forecastDetailsContainer));
        assertEquals("CREUX-DE-GENTHOD", points.get(0));
        assertEquals("PRÉVISION AFFICHÉE", points.get(1));
        assertTrue(points.contains("VENGERON"));

        // Dividing by 3 relies on each point card contributing three texts, which turns a text
        // index into a card index.
        ViewGroup vengeronCard = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.forecastDetailsContainer))
                .getChildAt(points.indexOf("VENGERON") / 3);
        // Choosing a point moves it to the top and stores it under forecast_point_leman in the
        // wing_alert preferences.
        vengeronCard.performClick();
        assertEquals("VENGERON", texts(activity.findViewById(R.id.forecastDetailsContainer)).get(0));
        assertEquals("vengeron", activity.getSharedPreferences("wing_alert", 0).getString("forecast_point_leman", ""));

        // The zone button swaps the point list for the Passy zone's sources.
        activity.findViewById(R.id.forecastPassyZoneButton).performClick();
        List<String> passy = texts(activity.findViewById(R.id.forecastDetailsContainer));
        assertTrue(passy.contains("SALLANCHES — INFOCLIMAT"));
        assertTrue(passy.contains("WEBCAM DU LAC DE PASSY"));
    }

    @Test
    public void calmForecastGivesNoWindow() throws Exception {
        // calmForecast serves a forecast with no hours, so no two-hour period reaches the 10.5 kt
        // threshold.
        new AppTestSupport.Input().calmForecast().serve();
        MainActivity activity = openForecast();

        assertEquals("PAS DE CRÉNEAU", text(activity, R.id.forecastStatusTitle));
        assertEquals("Aucune période de 2 h au-dessus de 10,5 kt entre 7 h et 19 h.",
                text(activity, R.id.forecastStatusDetail));
        assertEquals(activity.getColor(R.color.calm_blue), bannerColor(activity));
    }

    @Test
    public void serviceDownClearsOrKeepsTheForecast() throws Exception {
        // With nothing served and nothing shown before, the page reports the forecast unavailable
        // and lists no days.
        new AppTestSupport.Input().serve();
        MainActivity activity = openForecast();
        assertEquals("PRÉVISIONS INDISPONIBLES", text(activity, R.id.forecastStatusTitle));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.forecastDaysContainer)).getChildCount());

        new AppTestSupport.Input().calmForecast().serve();
        pullToRefresh(activity, R.id.forecastSwipe);
        assertEquals("PAS DE CRÉNEAU", text(activity, R.id.forecastStatusTitle));

        // A failed refresh after a success keeps the five days and mutes the banner.
        new AppTestSupport.Input().serve();
        pullToRefresh(activity, R.id.forecastSwipe);
        assertEquals("PRÉVISIONS CONSERVÉES", text(activity, R.id.forecastStatusTitle));
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.forecastDaysContainer)).getChildCount());
        assertEquals(activity.getColor(R.color.muted), bannerColor(activity));
    }
}
