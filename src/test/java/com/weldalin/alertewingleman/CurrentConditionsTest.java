package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.pullToRefresh;
import static com.weldalin.alertewingleman.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CurrentConditionsTest {
    /**
     * Seven stations, all steady except nernier, whose newest reading is 90 minutes old; vengeron
     * also has a water temperature.
     */
    private static AppTestSupport.Input allStations() throws Exception {
        return new AppTestSupport.Input()
                .steady("vengeron", 12, 18, 225).water("vengeron", 11.5)
                .steady("genthod", 14, 20, 220)
                .steady("tropical", 10, 15, 210)
                .readings("nernier", 90, 8, 12, 40)
                .steady("evionnaz", 16, 24, 90)
                .steady("passy", 6.5, 11, 330)
                .steady("lepigny", 5, 8.5, 300);
    }

    @Test
    public void cardsShowTheServedReadingsStrongestFirstWithStaleMarked() throws Exception {
        allStations().serve();
        MainActivity activity = launch().get();

        // Values show one decimal with a decimal comma, so 12 shows as 12,0; direction 225 shows
        // as ↙ SO and 90 as → E.
        assertEquals("12,0", text(activity, R.id.windValue));
        assertEquals("18,0", text(activity, R.id.gustValue));
        assertEquals("↙ SO", text(activity, R.id.directionValue));
        assertEquals("Tendance → stable  •  Eau 11,5 °C", text(activity, R.id.detailValue));
        assertTrue(text(activity, R.id.updateValue).matches("Dernière mesure : \\d\\d/\\d\\d à \\d\\d:\\d\\d"));
        assertEquals("14,0", text(activity, R.id.genthodWindValue));
        assertEquals("16,0", text(activity, R.id.evionnazWindValue));
        assertEquals("24,0", text(activity, R.id.evionnazGustValue));
        assertEquals("→ E", text(activity, R.id.evionnazDirectionValue));
        assertEquals("Tendance → stable  •  MétéoSuisse • Evionnaz", text(activity, R.id.evionnazDetailValue));
        assertEquals("6,5", text(activity, R.id.passyWindValue));
        assertEquals("Tendance → stable  •  FFVL • relevé actuel", text(activity, R.id.passyDetailValue));
        assertEquals("5,0", text(activity, R.id.lepignyWindValue));
        // Nernier's 90-minute-old readings mark its card as stale.
        assertTrue(text(activity, R.id.nernierDetailValue).startsWith("⚠ mesure ancienne  •  "));

        // The cards share the footer's parent; the status card and the footer are left out so only
        // station cards are compared.
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.currentFooterNotice).getParent();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            int id = cards.getChildAt(i).getId();
            if (id != R.id.statusCard && id != R.id.currentFooterNotice) order.add(id);
        }
        // Fresh cards sort by mean wind: evionnaz 16, genthod 14, vengeron 12, tropical 10, passy
        // 6.5, lepigny 5. Nernier comes last even though its 8 beats passy, because its readings
        // are stale.
        assertEquals(Arrays.asList(R.id.evionnazCard, R.id.genthodCard, R.id.vengeronCard, R.id.tropicalCard,
                R.id.passyCard, R.id.lepignyCard, R.id.nernierCard), order);
    }

    @Test
    public void oneSourceDownLeavesOnlyItsCardUnavailable() throws Exception {
        // Only two stations answer; lepigny, one of the unanswered, shows dashes and the
        // unavailable text while the free status title stays.
        new AppTestSupport.Input().steady("vengeron", 12, 18, 225).steady("genthod", 14, 20, 220).serve();
        MainActivity activity = launch().get();

        assertEquals("14,0", text(activity, R.id.genthodWindValue));
        assertEquals("—", text(activity, R.id.lepignyWindValue));
        assertEquals("Mesures momentanément indisponibles", text(activity, R.id.lepignyDetailValue));
        assertEquals("Dernière mesure : —", text(activity, R.id.lepignyUpdateValue));
        assertEquals("VENT ACTUEL • GRATUIT", text(activity, R.id.statusTitle));
    }

    @Test
    public void everySourceDownWithNothingCachedShowsStationUnavailable() throws Exception {
        // An empty input with no earlier launch leaves nothing cached, so the status reports every
        // station down.
        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();

        assertEquals("STATION INDISPONIBLE", text(activity, R.id.statusTitle));
        assertEquals("Toutes les balises sont momentanément indisponibles", text(activity, R.id.statusSubtitle));
    }

    @Test
    public void pullToRefreshToastsTheCountOrTheFailure() throws Exception {
        allStations().serve();
        MainActivity activity = launch().get();

        // A pull first toasts that the refresh has started, then the count: seven, for the seven
        // stations served.
        pullToRefresh(activity, R.id.currentSwipe);
        assertTrue(ShadowToast.showedToast("Actualisation lancée…"));
        assertTrue(ShadowToast.showedToast("7 balises actualisées"));

        // With nothing served the refresh fails and says so, yet the card keeps the value from the
        // previous fetch.
        new AppTestSupport.Input().serve();
        pullToRefresh(activity, R.id.currentSwipe);
        assertTrue(ShadowToast.showedToast("Mesures momentanément indisponibles"));
        assertEquals("12,0", text(activity, R.id.windValue));
    }

    @Test
    public void historyBuildsUpAcrossRefreshes() throws Exception {
        // One set of readings ten minutes old gives passy a single history entry; genthod was not
        // served, so its chart is still building.
        new AppTestSupport.Input().readings("passy", 10, 6, 10, 330).serve();
        MainActivity activity = launch().get();
        assertEquals(1, WindHistoryStore.load(activity, "passy").size());
        assertTrue(activity.findViewById(R.id.passyHistory).getContentDescription().toString()
                .startsWith("Historique du vent sur quatre heures, maximum"));
        assertEquals("Historique du vent sur quatre heures en cours de constitution",
                activity.findViewById(R.id.genthodHistory).getContentDescription().toString());

        // A second refresh adds a second entry, and passy's detail then reports a moving average
        // instead of the current reading.
        new AppTestSupport.Input().steady("passy", 8, 12, 330).serve();
        pullToRefresh(activity, R.id.currentSwipe);
        assertEquals(2, WindHistoryStore.load(activity, "passy").size());
        assertEquals("Tendance → stable  •  FFVL • moyenne glissante", text(activity, R.id.passyDetailValue));
    }

    @Test
    public void relaunchShowsEveryStationsLastValuesBeforeTheNetwork() throws Exception {
        allStations().serve();
        // The first launch runs through to destroy, so the next one is a new activity; with
        // nothing served, every value it shows comes from what the first launch stored.
        launch().pause().stop().destroy();

        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();

        assertEquals("12,0", text(activity, R.id.windValue));
        assertEquals("14,0", text(activity, R.id.genthodWindValue));
        assertEquals("16,0", text(activity, R.id.evionnazWindValue));
        assertEquals("6,5", text(activity, R.id.passyWindValue));
        assertEquals("5,0", text(activity, R.id.lepignyWindValue));
        assertEquals("8,5", text(activity, R.id.lepignyGustValue));
    }

    @Test
    public void proAlertBannerFollowsTheBestSpot() throws Exception {
        // grant runs before launch, so the page shows the Pro banner.
        grant("PRO");
        // Genthod at 14 with tropical at 13 counts as confirmed: the banner is green and names
        // both.
        new AppTestSupport.Input().steady("genthod", 14, 20, 220).steady("tropical", 13, 18, 210)
                .steady("evionnaz", 6, 9, 90).serve();
        MainActivity activity = launch().get();
        assertEquals("VENT CONFIRMÉ — FONCE !", text(activity, R.id.statusTitle));
        assertEquals("Petit-Lac Léman : CREUX-DE-GENTHOD + TROPICAL / SNG", text(activity, R.id.statusSubtitle));
        assertEquals(activity.getColor(R.color.go_green), statusColor(activity));

        // Genthod alone at 9 turns the banner amber.
        new AppTestSupport.Input().steady("genthod", 9, 12, 220).steady("evionnaz", 6, 9, 90).serve();
        pullToRefresh(activity, R.id.currentSwipe);
        assertEquals("PRÉPARE LE MATOS", text(activity, R.id.statusTitle));
        assertEquals(activity.getColor(R.color.amber), statusColor(activity));

        // At 5 the banner is calm blue and names evionnaz, whose 6 is now the best spot.
        new AppTestSupport.Input().steady("genthod", 5, 8, 220).steady("evionnaz", 6, 9, 90).serve();
        pullToRefresh(activity, R.id.currentSwipe);
        assertEquals("PAS ENCORE…", text(activity, R.id.statusTitle));
        assertEquals("Martigny / vallée du Rhône : 6,0 kt à EVI — Evionnaz", text(activity, R.id.statusSubtitle));
        assertEquals(activity.getColor(R.color.calm_blue), statusColor(activity));

        // With only 90-minute-old genthod readings, the banner is muted.
        new AppTestSupport.Input().readings("genthod", 90, 14, 20, 220).serve();
        pullToRefresh(activity, R.id.currentSwipe);
        assertEquals(activity.getColor(R.color.muted), statusColor(activity));
    }

    /**
     * The card's background is a GradientDrawable whose fill is a ColorStateList; its default
     * colour is compared with the colour resources.
     */
    private static int statusColor(MainActivity activity) {
        View card = activity.findViewById(R.id.statusCard);
        return ((GradientDrawable) card.getBackground()).getColor().getDefaultColor();
    }
}
