/*
 * Draws a bar chart of bucketed wind history. setHistory builds the buckets from raw points
 * through WindHistoryBuckets, stores the unit choice and a scale maximum, refreshes the
 * accessibility description and asks for a redraw. onDraw then draws a title, a legend, a
 * three-line grid, one rounded bar per bucket with a gust whisker, and time labels at every second
 * bucket boundary. Values stay in knots and are converted with WindUnits only when drawn. The
 * helpers share labelPaint, so each one sets its own text alignment before drawing.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class WindHistoryView extends View {
  private static final int COLOR_GRID = Color.rgb(215, 229, 232);
  private static final int COLOR_TEXT = Color.rgb(96, 119, 132);
  private static final int COLOR_WIND = Color.rgb(8, 126, 139);
  private static final int COLOR_GUST = Color.rgb(244, 162, 97);
  private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint windPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint gustPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bar = new RectF();
  /**
   * Starts as an empty result, so onDraw shows the placeholder text until setHistory is first
   * called.
   */
  private WindHistoryBuckets.Result history = WindHistoryBuckets.Result.empty();
  private boolean displayKmh;
  /**
   * In knots, and never below this history's own maximum, so the vertical scale always covers this
   * view's data even when the caller passes a smaller maximum.
   */
  private double sharedMaximumKnots;
  /**
   * Uses a fixed 24-hour pattern; times are formatted in the device's default zone.
   */
  private static final DateTimeFormatter HOUR_LABEL = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE);

  public WindHistoryView(Context context) {
    this(context, null);
  }

  public WindHistoryView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WindHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    gridPaint.setColor(COLOR_GRID);
    gridPaint.setStrokeWidth(dp(1));
    labelPaint.setColor(COLOR_TEXT);
    labelPaint.setTextSize(sp(9));
    titlePaint.setColor(COLOR_TEXT);
    titlePaint.setTextSize(sp(10));
    titlePaint.setFakeBoldText(true);
    windPaint.setColor(COLOR_WIND);
    gustPaint.setColor(COLOR_GUST);
    gustPaint.setStrokeWidth(dp(2));
    gustPaint.setStrokeCap(Paint.Cap.ROUND);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  void setHistory(List<WindHistoryPoint> points, boolean displayKmh, double maximumKnots) {
    // A null list is replaced by an empty one, so the bucket builder always receives a list.
    history = WindHistoryBuckets.build(points == null ? Collections.emptyList() : points);
    this.displayKmh = displayKmh;
    sharedMaximumKnots = Math.max(maximumKnots, history.maximumKnots);
    updateContentDescription();
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Asks for 164 dp of height; the width falls back to the suggested minimum unless the parent
    // imposes an exact or at-most size.
    int height = dp(164);
    setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    // If either side is 80 dp or less, nothing is drawn, not even the title.
    if (width <= dp(80) || height <= dp(80)) return;
    canvas.drawText("VENT SUR LES 4 DERNIÈRES HEURES", dp(34), dp(13), titlePaint);
    drawLegend(canvas, width);
    if (history.isEmpty()) {
      labelPaint.setTextAlign(Paint.Align.CENTER);
      // The placeholder is drawn in a larger size, which is set back to 9 sp afterwards because
      // axis and legend labels use the same paint.
      labelPaint.setTextSize(sp(12));
      canvas.drawText("Historique en cours…", width / 2f, height / 2f, labelPaint);
      labelPaint.setTextSize(sp(9));
      return;
    }
    float left = dp(34);
    float right = width - dp(5);
    float top = dp(32);
    float bottom = height - dp(25);
    // Stops when the plot area has no positive width or height.
    if (right <= left || bottom <= top) return;
    double maximum = WindUnits.fromKnots(sharedMaximumKnots, displayKmh);
    // Rounds the scale up to the next multiple of 10 km/h or 5 kt, with one step as the floor. For
    // example, 23 kt gives ceil(23/5)*5 = 25, and a maximum of 0 still gives 5, which keeps
    // valueToY from dividing by zero.
    double ceiling = Math.max(displayKmh ? 10 : 5, Math.ceil(maximum / (displayKmh ? 10 : 5)) * (displayKmh ? 10 : 5));
    drawGrid(canvas, left, right, top, bottom, ceiling);
    // Each bucket gets an equal slot, and its bar takes the centred 52% of that slot.
    float slot = (right - left) / WindHistoryBuckets.BUCKET_COUNT;
    float barWidth = slot * .52f;
    float radius = dp(3);
    int saved = canvas.save();
    // Clips to the plot area, with 1 dp extra below, so no bar or gust cap spills onto the axis or
    // time labels.
    canvas.clipRect(left, top, right, bottom + dp(1));
    for (int i = 0; i < history.buckets.size(); i++) {
      WindHistoryBuckets.Bucket bucket = history.buckets.get(i);
      // A bucket without data leaves its slot empty, so every other bar stays above its own time
      // range.
      if (!bucket.hasData()) continue;
      float center = left + (i + .5f) * slot;
      double averageDisplay = WindUnits.fromKnots(bucket.averageWind, displayKmh);
      // The gust mark is never placed below the average, so the whisker never points down into the
      // bar.
      double gustDisplay = WindUnits.fromKnots(Math.max(bucket.maximumGust, bucket.averageWind), displayKmh);
      float averageY = valueToY(averageDisplay, ceiling, top, bottom);
      float gustY = valueToY(gustDisplay, ceiling, top, bottom);
      bar.set(center - barWidth / 2f, averageY, center + barWidth / 2f, bottom);
      canvas.drawRoundRect(bar, radius, radius, windPaint);
      canvas.drawLine(center, averageY, center, gustY, gustPaint);
      // The tick reaches 48% of the bar width on each side, which makes it about as wide as the
      // bar.
      float tick = barWidth * .48f;
      canvas.drawLine(center - tick, gustY, center + tick, gustY, gustPaint);
    }
    // The clip is undone before drawing the time labels, because they sit below the clipped area.
    canvas.restoreToCount(saved);
    drawTimeLabels(canvas, left, right, bottom);
  }

  private void drawLegend(Canvas canvas, int width) {
    float y = dp(27);
    // Sits about 116 dp from the right edge, but never further left than the plot's left edge at
    // 34 dp.
    float x = Math.max(dp(34), width - dp(116));
    bar.set(x, y - dp(7), x + dp(8), y + dp(1));
    canvas.drawRoundRect(bar, dp(2), dp(2), windPaint);
    labelPaint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText("moy.", x + dp(11), y, labelPaint);
    float gustX = x + dp(50);
    canvas.drawLine(gustX, y - dp(3), gustX + dp(9), y - dp(3), gustPaint);
    canvas.drawText("raf.", gustX + dp(12), y, labelPaint);
  }

  private void drawGrid(Canvas canvas, float left, float right, float top, float bottom, double ceiling) {
    // Draws lines at 0, half and the full ceiling; for example, a 30 km/h ceiling is labelled 0,
    // 15 and 30.
    for (int i = 0; i <= 2; i++) {
      float fraction = i / 2f;
      float y = bottom - (bottom - top) * fraction;
      canvas.drawLine(left, y, right, y, gridPaint);
      labelPaint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(axisValue(ceiling * fraction), left - dp(4), y + dp(3), labelPaint);
    }
    labelPaint.setTextAlign(Paint.Align.LEFT);
    // The unit label sits at the far left, just above the top gridline.
    canvas.drawText(WindUnits.label(displayKmh), dp(1), top - dp(7), labelPaint);
  }

  private void drawTimeLabels(Canvas canvas, float left, float right, float bottom) {
    ZoneId zone = ZoneId.systemDefault();
    float span = right - left;
    // Labels every second bucket boundary, both ends included, and each time is startMillis plus i
    // bucket lengths.
    for (int i = 0; i <= WindHistoryBuckets.BUCKET_COUNT; i += 2) {
      String text = Instant.ofEpochMilli(history.startMillis + i * WindHistoryBuckets.BUCKET_MILLIS)
          .atZone(zone).format(HOUR_LABEL);
      float x = left + span * i / WindHistoryBuckets.BUCKET_COUNT;
      // The first label is left-aligned and the last right-aligned, so neither runs past the plot
      // edges.
      if (i == 0) labelPaint.setTextAlign(Paint.Align.LEFT);
      else if (i == WindHistoryBuckets.BUCKET_COUNT) labelPaint.setTextAlign(Paint.Align.RIGHT);
      else labelPaint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(text, x, bottom + dp(15), labelPaint);
    }
  }

  private static float valueToY(double value, double ceiling, float top, float bottom) {
    // Clamps the value to [0, ceiling], so bars stay between top and bottom.
    double clipped = Math.max(0, Math.min(value, ceiling));
    return (float) (bottom - (clipped / ceiling) * (bottom - top));
  }

  private String axisValue(double value) {
    return String.format(Locale.FRANCE, "%.0f", value);
  }

  private void updateContentDescription() {
    // Runs after displayKmh is updated in setHistory, because the spoken maximum is converted with
    // it; it reports this history's own maximum, not the shared one.
    if (history.isEmpty()) {
      setContentDescription("Historique du vent sur quatre heures en cours de constitution");
      return;
    }
    String latest = Instant.ofEpochMilli(history.latestMillis)
        .atZone(ZoneId.systemDefault()).format(HOUR_LABEL);
    setContentDescription(String.format(Locale.FRANCE,
        "Historique du vent sur quatre heures, maximum %.1f %s, dernière mesure à %s",
        WindUnits.fromKnots(history.maximumKnots, displayKmh), WindUnits.label(displayKmh), latest));
  }

  private int dp(int value) {
    // Converts dp to whole pixels using the display density.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private float sp(float value) {
    // Uses the font-scaled density, so label sizes follow the user's text-size setting.
    return value * getResources().getDisplayMetrics().scaledDensity;
  }
}
