/*
 * Draws one spot's hourly wind forecast as a scrollable chart on the canvas and lets the user tap
 * an hour to see its details. setForecast stores the hour list, recommended window, unit choice
 * and scale, then asks for a new layout and a redraw. onDraw works out a rounded vertical maximum
 * and paints the layers in order: shading, grid, threshold, filled mean-wind area and curves,
 * labels, legend and, last, the selected-hour tooltip. onTouchEvent maps a tap to an hour bucket
 * using the same margins as onDraw, toggles selectedHour and redraws. The shared label paint and
 * the path are reused, so each helper sets its own text attributes and resets the path before use.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Hourly wind diagram rendered directly on the Android canvas. */
public final class ForecastChartView extends View {
    private static final int GRID = Color.rgb(215, 229, 232);
    private static final int TEXT = Color.rgb(83, 108, 123);
    private static final int WIND = Color.rgb(8, 126, 139);
    private static final int GUST = Color.rgb(236, 139, 76);
    private static final int NIGHT = Color.rgb(242, 247, 248);
    private static final int WINDOW = Color.rgb(218, 244, 229);
    private static final int THRESHOLD = Color.rgb(34, 160, 107);
    private static final int TOOLTIP = Color.rgb(7, 47, 61);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH'h'", Locale.FRANCE);
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("EEE dd MMM", Locale.FRANCE);

    /**
     * Paints are built once per view; stroke widths here are raw pixels, while dashes and caps are
     * added in the constructor.
     */
    private final Paint grid = paint(GRID, 1, Paint.Style.STROKE);
    private final Paint label = paint(TEXT, 1, Paint.Style.FILL);
    private final Paint wind = paint(WIND, 2.6f, Paint.Style.STROKE);
    private final Paint gust = paint(GUST, 2.2f, Paint.Style.STROKE);
    private final Paint night = paint(NIGHT, 1, Paint.Style.FILL);
    private final Paint window = paint(WINDOW, 1, Paint.Style.FILL);
    private final Paint threshold = paint(THRESHOLD, 1.3f, Paint.Style.STROKE);
    private final Paint selected = paint(TOOLTIP, 1.1f, Paint.Style.STROKE);
    private final Paint tooltip = paint(TOOLTIP, 1, Paint.Style.FILL);
    private final Paint tooltipText = paint(Color.WHITE, 1, Paint.Style.FILL);
    private final Paint area = paint(Color.argb(44, 8, 126, 139), 1, Paint.Style.FILL);
    private final RectF rect = new RectF();
    /**
     * Shared by drawCurves and drawCurve, each of which resets it before building its own shape.
     */
    private final Path path = new Path();

    private List<ForecastHour> hours = Collections.emptyList();
    private ForecastWindow recommendedWindow;
    private boolean displayKmh;
    /**
     * Peak in knots that fixes the vertical scale; setForecast raises it to at least this series'
     * own peak.
     */
    private double sharedMaximumKnots;
    private double thresholdKnots;
    /**
     * Index into hours of the tapped bucket, or -1 when nothing is selected.
     */
    private int selectedHour = -1;

    public ForecastChartView(Context context) {
        this(context, null);
    }

    public ForecastChartView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public ForecastChartView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        wind.setStrokeCap(Paint.Cap.ROUND);
        wind.setStrokeJoin(Paint.Join.ROUND);
        gust.setStrokeCap(Paint.Cap.ROUND);
        gust.setStrokeJoin(Paint.Join.ROUND);
        threshold.setPathEffect(new DashPathEffect(new float[] {dp(5), dp(4)}, 0));
        selected.setPathEffect(new DashPathEffect(new float[] {dp(3), dp(3)}, 0));
        // Makes the chart reachable by screen readers, which read the summary written by
        // updateContentDescription.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setClickable(true);
    }

    private static Paint paint(int color, float width, Paint.Style style) {
        Paint value = new Paint(Paint.ANTI_ALIAS_FLAG);
        value.setColor(color);
        value.setStrokeWidth(width);
        value.setStyle(style);
        return value;
    }

    void setForecast(ForecastSeries series, boolean displayKmh,
            double sharedMaximumKnots, double thresholdKnots) {
        // A null series clears the chart, and onDraw then shows the unavailable message instead of
        // plotting.
        this.hours = series == null ? Collections.emptyList() : series.hours;
        this.recommendedWindow = series == null ? null : series.recommendedWindow;
        this.displayKmh = displayKmh;
        this.sharedMaximumKnots = Math.max(sharedMaximumKnots,
                series == null ? 0 : series.maximumKnots());
        this.thresholdKnots = thresholdKnots;
        // A selection past the end of a shorter new series is dropped, so drawSelection never
        // indexes outside hours.
        if (selectedHour >= hours.size()) selectedHour = -1;
        updateContentDescription();
        // A new layout is needed because the measured width depends on the number of hours.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Reserves 34dp per hour, counting at least 30 hours, plus a 56dp margin. For example, 13
        // hours still asks for 56 + 30 × 34 = 1076dp; resolveSize then fits this to the parent's
        // measure spec.
        int fullCalendarWidth = dp(56) + Math.max(30, hours.size()) * dp(34);
        int minimumHeight = dp(246);
        setMeasuredDimension(resolveSize(fullCalendarWidth, width),
                resolveSize(minimumHeight, height));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hours.isEmpty()) {
            label.setTextAlign(Paint.Align.CENTER);
            label.setTextSize(sp(13));
            canvas.drawText("Prévisions momentanément indisponibles",
                    getWidth() / 2f, getHeight() / 2f, label);
            return;
        }
        // The plot margins must match those in onTouchEvent, or taps land on the wrong hour.
        float left = dp(42), right = getWidth() - dp(10);
        float top = dp(52), bottom = getHeight() - dp(54);
        float bucket = (right - left) / hours.size();
        // The scale covers the threshold too, so its dashed line stays inside the plot.
        double largest = Math.max(sharedMaximumKnots, thresholdKnots);
        // Rounds the axis top up to a multiple of 5 (knots) or 10 (km/h), never below that step.
        // For example, a converted peak of 23 in knots mode gives ceil(23 / 5) × 5 = 25. Because
        // the result is never zero, valueToY never divides by zero.
        double displayMaximum = displayKmh ? 10 : 5;
        displayMaximum = Math.max(displayMaximum,
                Math.ceil(WindUnits.fromKnots(largest, displayKmh) / displayMaximum)
                        * displayMaximum);

        // The layer order matters: shading sits under the grid and curves, and the tooltip is
        // drawn last so it covers everything else.
        drawBackgrounds(canvas, left, top, bottom, bucket);
        drawGrid(canvas, left, right, top, bottom, displayMaximum);
        drawThreshold(canvas, left, right, top, bottom, displayMaximum);
        drawCurves(canvas, left, top, bottom, bucket, displayMaximum);
        drawLabels(canvas, left, top, bottom, bucket);
        drawLegend(canvas, left);
        if (selectedHour >= 0) drawSelection(canvas, left, top, bottom, bucket, displayMaximum);
    }

    private void drawBackgrounds(Canvas canvas, float left, float top,
            float bottom, float bucket) {
        for (int index = 0; index < hours.size(); index++) {
            ForecastHour hour = hours.get(index);
            float start = left + index * bucket;
            // Hours before 8h or from 20h on get a night tint.
            if (hour.time.getHour() < 8 || hour.time.getHour() >= 20) {
                canvas.drawRect(start, top, start + bucket, bottom, night);
            }
            // The window is half-open, covering hours from its start up to but not including its
            // end. Its tint is drawn after the night tint, so it wins where the two overlap.
            if (recommendedWindow != null
                    && !hour.time.isBefore(recommendedWindow.start)
                    && hour.time.isBefore(recommendedWindow.end)) {
                canvas.drawRect(start, top, start + bucket, bottom, window);
            }
        }
    }

    private void drawGrid(Canvas canvas, float left, float right, float top,
            float bottom, double maximum) {
        label.setTextSize(sp(9));
        label.setTextAlign(Paint.Align.RIGHT);
        // Four gridlines at 0, 1/3, 2/3 and the full maximum. With a maximum of 25, the labels
        // round to 0, 8, 17 and 25.
        for (int tick = 0; tick <= 3; tick++) {
            float y = bottom - tick / 3f * (bottom - top);
            canvas.drawLine(left, y, right, y, grid);
            String value = String.format(Locale.FRANCE, "%.0f", tick * maximum / 3);
            canvas.drawText(value, left - dp(5), y + dp(3), label);
        }
        label.setTextAlign(Paint.Align.LEFT);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(WindUnits.label(displayKmh), dp(3), top - dp(5), label);
        // The typeface is restored because the label paint is shared with the later text helpers.
        label.setTypeface(Typeface.DEFAULT);
    }

    private void drawThreshold(Canvas canvas, float left, float right,
            float top, float bottom, double maximum) {
        // A threshold above the axis maximum is clamped to the top edge by valueToY.
        float y = valueToY(WindUnits.fromKnots(thresholdKnots, displayKmh), maximum, top, bottom);
        canvas.drawLine(left, y, right, y, threshold);
        label.setColor(THRESHOLD);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("FONCE", left + dp(4), y - dp(5), label);
        label.setTypeface(Typeface.DEFAULT);
        // The colour is put back so later labels are not drawn in the threshold green.
        label.setColor(TEXT);
    }

    private void drawCurves(Canvas canvas, float left, float top, float bottom,
            float bucket, double maximum) {
        // The clip keeps thick strokes and the filled area inside the plot. restoreToCount removes
        // it before the labels outside the plot are drawn.
        int checkpoint = canvas.save();
        canvas.clipRect(left, top, getWidth() - dp(8), bottom + dp(2));
        path.reset();
        boolean open = false;
        for (int index = 0; index < hours.size(); index++) {
            ForecastHour hour = hours.get(index);
            // Hours without wind are skipped but not broken out of, so the filled outline joins
            // straight across gaps.
            if (!hour.hasWind()) continue;
            float x = left + bucket * (index + .5f);
            float y = valueToY(WindUnits.fromKnots(hour.wind, displayKmh),
                    maximum, top, bottom);
            if (!open) {
                // The area starts on the baseline under the first valid hour, then rises to its
                // value.
                path.moveTo(x, bottom);
                path.lineTo(x, y);
                open = true;
            } else {
                path.lineTo(x, y);
            }
        }
        if (open) {
            // The area closes down to the baseline under the centre of the last bucket, whether or
            // not that hour had wind.
            path.lineTo(left + bucket * (hours.size() - .5f), bottom);
            path.close();
            canvas.drawPath(path, area);
        }
        // The mean curve is drawn before the gust curve, so gusts appear on top where the two
        // cross.
        drawCurve(canvas, left, top, bottom, bucket, maximum, false);
        drawCurve(canvas, left, top, bottom, bucket, maximum, true);
        canvas.restoreToCount(checkpoint);
    }

    private void drawCurve(Canvas canvas, float left, float top, float bottom,
            float bucket, double maximum, boolean useGust) {
        path.reset();
        boolean open = false;
        for (int index = 0; index < hours.size(); index++) {
            ForecastHour hour = hours.get(index);
            double knots = useGust ? hour.gust : hour.wind;
            // Applies the same validity rule as ForecastHour.hasWind and hasGust. Missing values
            // are bridged rather than leaving breaks in the line.
            if (!Double.isFinite(knots) || knots < 0) continue;
            float x = left + bucket * (index + .5f);
            float y = valueToY(WindUnits.fromKnots(knots, displayKmh), maximum, top, bottom);
            if (!open) {
                path.moveTo(x, y);
                open = true;
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, useGust ? gust : wind);
    }

    private void drawLabels(Canvas canvas, float left, float top,
            float bottom, float bucket) {
        // Relies on hours being non-empty, which onDraw ensures before calling this.
        drawDayHeading(canvas, hours.get(0).time.toLocalDate(), left, top);
        for (int index = 0; index < hours.size(); index++) {
            ForecastHour hour = hours.get(index);
            float center = left + bucket * (index + .5f);
            label.setTextAlign(Paint.Align.CENTER);
            label.setTextSize(sp(8));
            // Hour labels appear on every second bucket to avoid crowding. Compass labels appear
            // on all of them.
            if (index % 2 == 0) {
                canvas.drawText(hour.time.format(HOUR), center, bottom + dp(19), label);
            }
            canvas.drawText(hour.compass(), center, bottom + dp(34), label);
            // When the date changes between two neighbouring hours, a divider is drawn at the
            // bucket boundary and the new day's heading starts there.
            if (index > 0
                    && !hour.time.toLocalDate().equals(
                    hours.get(index - 1).time.toLocalDate())) {
                float divider = left + index * bucket;
                Paint accent = paint(THRESHOLD, dp(1.6f), Paint.Style.STROKE);
                canvas.drawLine(divider, top - dp(24), divider, bottom + dp(38), accent);
                drawDayHeading(canvas, hour.time.toLocalDate(), divider + dp(4), top);
            }
        }
    }

    private void drawDayHeading(Canvas canvas, LocalDate day, float x, float top) {
        // Compares against the device's current date, so the "today" and "tomorrow" prefixes
        // change as days pass without new data.
        String relative = day.equals(LocalDate.now()) ? "AUJOURD’HUI"
                : day.equals(LocalDate.now().plusDays(1)) ? "DEMAIN" : "";
        String heading = relative.isEmpty() ? "" : relative + " · ";
        label.setTextAlign(Paint.Align.LEFT);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(sp(10));
        label.setColor(TEXT);
        canvas.drawText(heading + day.format(DAY).toUpperCase(Locale.FRANCE), x + dp(2), top - dp(27), label);
        label.setTypeface(Typeface.DEFAULT);
        // Leaves the paint at 8sp with the normal typeface, ready for the hour and compass labels
        // that follow.
        label.setTextSize(sp(8));
    }

    private void drawLegend(Canvas canvas, float left) {
        float y = dp(15);
        label.setTextSize(sp(9));
        label.setTextAlign(Paint.Align.LEFT);
        canvas.drawCircle(left + dp(4), y - dp(3), dp(3), wind);
        canvas.drawText("moyenne", left + dp(11), y, label);
        // The local left is moved along for each legend entry, placing the three swatches side by
        // side.
        left += dp(76);
        canvas.drawCircle(left + dp(4), y - dp(3), dp(3), gust);
        canvas.drawText("rafale", left + dp(11), y, label);
        left += dp(62);
        rect.set(left, y - dp(8), left + dp(9), y + dp(1));
        canvas.drawRoundRect(rect, dp(2), dp(2), window);
        canvas.drawText("créneau", left + dp(13), y, label);
    }

    private void drawSelection(Canvas canvas, float left, float top,
            float bottom, float bucket, double maximum) {
        // A second bounds check in case hours changed without going through setForecast's reset.
        if (selectedHour < 0 || selectedHour >= hours.size()) return;
        ForecastHour hour = hours.get(selectedHour);
        float x = left + bucket * (selectedHour + .5f);
        canvas.drawLine(x, top, x, bottom, selected);
        if (hour.hasWind()) {
            canvas.drawCircle(x, valueToY(WindUnits.fromKnots(hour.wind, displayKmh),
                    maximum, top, bottom), dp(5), wind);
        }
        float width = dp(155), height = dp(78);
        // Centres the tooltip on the tapped hour, then keeps it right of the plot margin and 6dp
        // inside the right edge. When the two limits conflict, the right-edge limit wins because
        // min is applied last.
        float boxLeft = Math.min(Math.max(left, x - width / 2), getWidth() - width - dp(6));
        float boxTop = top + dp(7);
        rect.set(boxLeft, boxTop, boxLeft + width, boxTop + height);
        canvas.drawRoundRect(rect, dp(10), dp(10), tooltip);
        tooltipText.setTypeface(Typeface.DEFAULT_BOLD);
        tooltipText.setTextSize(sp(10));
        canvas.drawText(hour.time.format(HOUR) + " · " + hour.compass(), boxLeft + dp(10), boxTop + dp(19), tooltipText);
        tooltipText.setTypeface(Typeface.DEFAULT);
        // Missing values are shown as a dash instead of a number.
        canvas.drawText("Vent " + (hour.hasWind() ? WindUnits.format(hour.wind, displayKmh) : "—")
                + " · raf. " + (hour.hasGust() ? WindUnits.format(hour.gust, displayKmh) : "—"),
                boxLeft + dp(10), boxTop + dp(40), tooltipText);
        canvas.drawText("Temp. " + (hour.hasTemperature()
                ? String.format(Locale.FRANCE, "%.0f °C", hour.temperatureC) : "—")
                + " · pluie " + (hour.hasPrecipitation()
                ? String.format(Locale.FRANCE, "%.1f mm", hour.precipitationMm) : "—"),
                boxLeft + dp(10), boxTop + dp(60), tooltipText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no data, taps fall through to the default View handling.
        if (hours.isEmpty()) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float left = dp(42), right = getWidth() - dp(10);
            // Taps outside the plot's horizontal range are ignored, but the event is still
            // consumed.
            if (event.getX() >= left && event.getX() <= right) {
                // Converts x into a bucket index, clamped to the valid range. For example, with
                // left 42px, right 1042px and 20 hours, each bucket is 50px, so a tap at x = 180
                // gives (180 − 42) / 50 = 2.76, which becomes hour 2. Tapping the already selected
                // hour clears the selection.
                int target = Math.max(0, Math.min(hours.size() - 1,
                        (int) ((event.getX() - left) / ((right - left) / hours.size()))));
                selectedHour = target == selectedHour ? -1 : target;
                performClick();
                invalidate();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Calls the superclass for its click handling and accessibility event, then always reports
        // the click as handled.
        super.performClick();
        return true;
    }

    private static float valueToY(double value, double maximum, float top, float bottom) {
        // Clamps the value to the range 0 to maximum, then maps it linearly from bottom to top.
        // For example, a value of 12.5 on a maximum of 25, with top at 100px and bottom at 400px,
        // gives y = 400 − 0.5 × 300 = 250.
        return (float) (bottom - Math.max(0, Math.min(value, maximum)) / maximum * (bottom - top));
    }

    private void updateContentDescription() {
        if (hours.isEmpty()) {
            setContentDescription("Prévisions de vent momentanément indisponibles");
            return;
        }
        // The spoken maximum includes gusts, which matches the peak used by
        // ForecastSeries.maximumKnots.
        double maximum = 0;
        for (ForecastHour hour : hours) {
            if (hour.hasWind()) maximum = Math.max(maximum, hour.wind);
            if (hour.hasGust()) maximum = Math.max(maximum, hour.gust);
        }
        setContentDescription(String.format(Locale.FRANCE,
                "Prévisions de vent visibles de 7 h à 19 h, maximum %.1f %s. "
                        + "Touchez une heure pour son détail.",
                WindUnits.fromKnots(maximum, displayKmh), WindUnits.label(displayKmh)));
    }

    private int dp(float value) {
        // Rounds to whole pixels, so small dp values can land on slightly uneven pixel sizes.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
