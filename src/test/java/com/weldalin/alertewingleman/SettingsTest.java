/*
 * Tests the settings page: threshold saving and its checks, the kt/km/h unit toggle, the Pro gate
 * for free users, and a pixel-level readability check of every text on the page. save types a
 * threshold and presses the save button, so each call meets the same validation a user would;
 * results are read from toasts, dialogs, view texts and the "wing_alert" preferences. The
 * readability test draws the whole window into a bitmap and walks the page's view tree, measuring
 * each text against the colour filling most of its box.
 */
package com.weldalin.alertewingleman;

import static com.weldalin.alertewingleman.AppTestSupport.grant;
import static com.weldalin.alertewingleman.AppTestSupport.latestDialog;
import static com.weldalin.alertewingleman.AppTestSupport.launch;
import static com.weldalin.alertewingleman.AppTestSupport.text;
import static com.weldalin.alertewingleman.AppTestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static void save(MainActivity activity, String threshold) {
        ((EditText) activity.findViewById(R.id.thresholdInput)).setText(threshold);
        activity.findViewById(R.id.saveButton).performClick();
    }

    /** Relative luminance, as the WCAG contrast ratio takes it. */
    private static double luminance(int color) {
        // Each sRGB channel is linearised, by a plain division below 0.03928 and the 2.4 power
        // curve above, then weighted; white gives 1 and black 0, so their contrast ratio is (1 +
        // 0.05) / (0 + 0.05) = 21.
        double sum = 0;
        int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double value = channels[i] / 255.0;
            sum += weights[i] * (value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /** Checks, on the drawn screen, each enabled text's strongest pixel against the commonest pixel of its text box, its ground. */
    private static void assertReadable(View view, Bitmap screen) {
        // A hidden view hides its whole subtree, so nothing under it is checked.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertReadable(((ViewGroup) view).getChildAt(i), screen);
        } else if (view instanceof TextView && view.isEnabled() && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            Layout layout = text.getLayout();
            int[] at = new int[2];
            text.getLocationInWindow(at);
            // Window coordinates match bitmap pixels because the bitmap is drawn from the decor
            // view at its own origin; the paddings move the origin onto the text itself.
            int left = at[0] + text.getCompoundPaddingLeft(), top = at[1] + text.getTotalPaddingTop();
            Map<Integer, Integer> counts = new HashMap<>();
            // The box spans from the first line's top to the last line's bottom, but horizontally
            // only the first line's left to right edge, so other lines are sampled only where they
            // overlap the first.
            for (int y = top + layout.getLineTop(0); y < top + layout.getLineBottom(layout.getLineCount() - 1); y++) {
                for (int x = left + (int) layout.getLineLeft(0); x < left + layout.getLineRight(0); x++) {
                    counts.merge(screen.getPixel(x, y), 1, Integer::sum);
                }
            }
            double ground = luminance(counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey());
            // Starting at 1 means a box of a single colour fails; the loop keeps the best ratio of
            // any pixel against the ground, and 4.5 is the WCAG minimum for normal text.
            double contrast = 1;
            for (int pixel : counts.keySet()) {
                double lighter = Math.max(ground, luminance(pixel)), darker = Math.min(ground, luminance(pixel));
                contrast = Math.max(contrast, (lighter + 0.05) / (darker + 0.05));
            }
            assertTrue(text.getText() + " contrast " + contrast, contrast >= 4.5);
        }
    }

    /**
     * Native graphics are needed for draw to produce real pixels, and the tall screen keeps more
     * of the page inside the bitmap, since getPixel throws for any point outside it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h1400dp")
    public void everySettingsTextBadgeIncludedStandsOutFromItsGround() throws Exception {
        // A Beta grant shows the page in its granted state, whose badge is among the texts
        // checked.
        grant("BETA");
        new AppTestSupport.Input().serve();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.settingsTab).performClick();
        AppTestSupport.settle(activity);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        assertReadable(activity.findViewById(R.id.settingsPage), bitmap);
    }

    @Test
    public void unitToggleConvertsTheThresholdAndEveryValue() throws Exception {
        new AppTestSupport.Input().steady("vengeron", 12, 18, 225).serve();
        MainActivity activity = launch().get();
        assertEquals("10,5", text(activity, R.id.thresholdInput));

        // Switching to km/h multiplies by 1.852: threshold 10.5 gives 19.446, shown 19,4; wind 12
        // gives 22.224, shown 22,2, and 18 gives 33.336, shown 33,3.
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
        // The threshold is kept as the raw long bits of a double. The default passed to getLong is
        // 10.5's bits too, so this holds both when nothing was written and when 10.5 was; it fails
        // only if the refused 12 was stored.
        assertEquals(Double.doubleToRawLongBits(10.5), activity.getSharedPreferences("wing_alert",
                Context.MODE_PRIVATE).getLong("threshold", Double.doubleToRawLongBits(10.5)));

        assertEquals("🔒 PRO", text(activity, R.id.forecastTab));
        latestDialog().dismiss();
        // For a free user the forecast tab opens the same Pro dialog, and the current page stays
        // in place.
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
        // Text that is not a number and 31, above the 5,0 to 30,0 kt range, are both refused with
        // a toast.
        assertTrue(ShadowToast.showedToast("Entre un seuil valide en kt"));
        save(activity, "31");
        assertTrue(ShadowToast.showedToast("Choisis un seuil entre 5,0 et 30,0 kt"));
        int[] switches = {R.id.vengeronSwitch, R.id.genthodSwitch, R.id.tropicalSwitch, R.id.nernierSwitch,
                R.id.evionnazSwitch, R.id.passySwitch, R.id.lepignySwitch};
        // With every station unchecked the save is refused even though 12,5 is a valid threshold.
        for (int id : switches) ((Switch) activity.findViewById(id)).setChecked(false);
        save(activity, "12,5");
        assertTrue(ShadowToast.showedToast("Garde au moins une balise cochée"));

        ((Switch) activity.findViewById(R.id.vengeronSwitch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.passySwitch)).setChecked(true);
        // 12,5 with a decimal comma is expected to be stored as 12.5, and only the checked
        // stations keep their cards visible.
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
