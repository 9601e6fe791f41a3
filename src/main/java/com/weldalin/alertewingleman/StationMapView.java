/*
 * Draws one of three zone map images, scaled to fit and centred, with a card for each station
 * joined by a leader line to its dot and coloured from the current WindReport. Inline, a tap asks
 * the listener to open fullscreen. In fullscreen, a pinch zooms between 1x and 4x about the
 * fingers, one finger pans while zoomed, and a tap selects the marker under it; an external marker
 * also calls the external listener. Marker positions are fractions of imageBounds, which onDraw
 * recomputes and selectAt and clampTranslation read, so hit tests and pan limits use the bounds
 * from the last draw. A zone change resets zoom, pan and selection, and the new bitmap loads on
 * the next measure or draw.
 */
package com.weldalin.alertewingleman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Locale;

public final class StationMapView extends View {
    /**
     * Zone codes are consecutive, so setZone range-checks them between ZONE_LEMAN and
     * ZONE_MARTIGNY; mapBitmap shows the Léman image for any code other than Passy or Martigny.
     */
    static final int ZONE_LEMAN = 0;
    static final int ZONE_PASSY = 1;
    static final int ZONE_MARTIGNY = 2;

    private static final int TEAL = Color.rgb(8, 126, 139);
    private static final int GREEN = Color.rgb(34, 160, 107);
    private static final int GRAY = Color.rgb(128, 145, 154);

    interface OpenFullscreenListener { void onOpenFullscreen(); }
    interface ExternalStationListener { void onOpenExternalStation(String stationId); }

    /**
     * pointX/pointY place the station dot and cardX/cardY the card's top-left corner, each as a
     * 0..1 fraction of the displayed image width or height, so they follow the image at any view
     * size.
     */
    private static final class Marker {
        final String stationId;
        final String title;
        final float pointX, pointY, cardX, cardY;
        final boolean external;

        Marker(String stationId, String title, float pointX, float pointY, float cardX, float cardY) {
            this(stationId, title, pointX, pointY, cardX, cardY, false);
        }

        private Marker(String stationId, String title, float pointX, float pointY, float cardX, float cardY, boolean external) {
            this.stationId = stationId;
            this.title = title;
            this.pointX = pointX;
            this.pointY = pointY;
            this.cardX = cardX;
            this.cardY = cardY;
            this.external = external;
        }

        static Marker external(String stationId, String title, float pointX, float pointY, float cardX, float cardY) {
            return new Marker(stationId, title, pointX, pointY, cardX, cardY, true);
        }
    }

    /**
     * One Paint is shared by every shape and text drawn in drawMarkerCard, so each step there sets
     * its own style, colour, stroke width or text settings before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageBounds = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private WindReport report = new WindReport();
    private OpenFullscreenListener openFullscreenListener;
    private ExternalStationListener externalStationListener;
    private boolean fullscreen;
    private boolean kmh;
    /**
     * Compared in markerColor with snapshot.average30; replaced on each setReport call.
     */
    private double thresholdKnots = 10.5;
    private int zone = ZONE_LEMAN;
    /**
     * -1 matches no zone, so the first mapBitmap call always decodes.
     */
    private int bitmapZone = -1;
    private float scale = 1f;
    /**
     * translateX/Y are view pixels applied before the scale; lastX/Y hold the previous pointer
     * position for pan deltas; downX/Y hold where the gesture began, for the 5dp tap slop.
     */
    private float translateX, translateY, lastX, lastY, downX, downY;
    /**
     * Set once a move passes the slop or a pinch scales; ACTION_UP ignores the gesture as a tap
     * while it is set.
     */
    private boolean dragging;
    private String selectedStation;

    public StationMapView(Context context) { this(context, null); }
    public StationMapView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public StationMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                if (!fullscreen) return false;
                // A pinch is never a tap, even when the scale gesture ends before the last finger lifts.
                dragging = true;
                float old = scale;
                // The factor is applied to the clamped scale, so change is the zoom actually
                // applied; at 4x it is 1 and the translation stays put.
                scale = clamp(scale * detector.getScaleFactor(), 1f, 4f);
                float change = scale / old;
                // Keeps the content under the focus fixed: at scale 1→2, focus 100, translateX 0,
                // the result is 100 - 100*2 = -100, and content point 100 is drawn at -100 + 100*2
                // = 100.
                translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * change;
                translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * change;
                clampTranslation();
                invalidate();
                return true;
            }
        });
    }

    /**
     * A null report becomes an empty one, so drawMarkerCard can call report.get without a check.
     * Only a redraw is requested, because the measured size does not depend on the report.
     */
    void setReport(WindReport value, boolean useKmh, double threshold) {
        report = value == null ? new WindReport() : value;
        kmh = useKmh;
        thresholdKnots = threshold;
        invalidate();
    }

    void setOpenFullscreenListener(OpenFullscreenListener listener) { openFullscreenListener = listener; }
    void setExternalStationListener(ExternalStationListener listener) { externalStationListener = listener; }

    /**
     * Relayout is needed because onMeasure sizes the view differently inline (map aspect ratio)
     * and in fullscreen (all offered space).
     */
    void setFullscreen(boolean value) {
        fullscreen = value;
        resetTransform();
        requestLayout();
        invalidate();
    }

    int getZone() { return zone; }

    void setZone(int value) {
        // Reselecting the current zone is ignored, so it keeps zoom, pan and selection.
        if (value < ZONE_LEMAN || value > ZONE_MARTIGNY || value == zone) return;
        zone = value;
        selectedStation = null;
        resetTransform();
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap map = mapBitmap();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width 0 or a bitmap that failed to decode (decodeResource returns null) falls back to
        // the default measurement.
        if (width == 0 || map == null) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return; }
        if (fullscreen) {
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(MeasureSpec.getSize(heightMeasureSpec), heightMeasureSpec));
            return;
        }
        // Inline height follows the map's aspect ratio: width 1080 with a 2000x1500 map gives 1080
        // * 0.75 = 810.
        int height = Math.round(width * ((float) map.getHeight() / map.getWidth()));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap map = mapBitmap();
        if (map == null) return;
        // Fit scale: the smaller ratio keeps the whole image visible, letterboxed and centred. A
        // 1080x1920 view and a 2000x1500 map give ratios 0.54 and 1.28, so the image is 1080x810
        // with its top at 555.
        float base = Math.min((float) getWidth() / map.getWidth(), (float) getHeight() / map.getHeight());
        float displayWidth = map.getWidth() * base;
        float displayHeight = map.getHeight() * base;
        imageBounds.set((getWidth() - displayWidth) / 2f, (getHeight() - displayHeight) / 2f,
                (getWidth() + displayWidth) / 2f, (getHeight() + displayHeight) / 2f);
        // Translate then scale, so a content point p is drawn at translate + p*scale; selectAt
        // inverts this mapping.
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(map, null, imageBounds, paint);
        for (Marker marker : markersForZone()) drawMarkerCard(canvas, marker);
        canvas.restore();
    }

    private Bitmap mapBitmap() {
        // Decodes only when the zone changed since the last decode; RGB_565 uses 2 bytes per pixel
        // instead of 4 and has no alpha.
        if (bitmap != null && bitmapZone == zone) return bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int resource = zone == ZONE_PASSY ? R.drawable.passy_ilettes
                : zone == ZONE_MARTIGNY ? R.drawable.evionnaz_vernayaz
                : R.drawable.petit_lac_leman;
        bitmap = BitmapFactory.decodeResource(getResources(), resource, options);
        bitmapZone = zone;
        return bitmap;
    }

    /**
     * A new array on each call; selectAt takes the first marker that matches, so order decides
     * which one wins where hit areas overlap.
     */
    private Marker[] markersForZone() {
        if (zone == ZONE_PASSY) {
            return new Marker[]{
                    new Marker(Stations.LEPIGNY, "LEPIGNY — Pioupiou 213", 0.229f, 0.798f, 0.035f, 0.485f),
                    new Marker(Stations.PASSY, "BATISTOCK", 0.635f, 0.842f, 0.680f, 0.748f),
                    Marker.external(Stations.FORECAST_SALLANCHES, "Sallanches — Infoclimat", 0.1143f, 0.378f, 0.025f, 0.105f)
            };
        }
        if (zone == ZONE_MARTIGNY) {
            return new Marker[]{
                    new Marker(Stations.EVIONNAZ, "EVI — Evionnaz", 0.144f, 0.296f, 0.230f, 0.140f)
            };
        }
        return new Marker[]{
                new Marker(Stations.NERNIER, "NERNIER", 0.557f, 0.322f, 0.650f, 0.235f),
                new Marker(Stations.GENTHOD, "CREUX-DE-GENTHOD", 0.309f, 0.649f, 0.170f, 0.090f),
                new Marker(Stations.VENGERON, "VENGERON", 0.296f, 0.720f, 0.035f, 0.430f),
                new Marker(Stations.TROPICAL, "TROPICAL / SNG", 0.303f, 0.822f, 0.700f, 0.780f)
        };
    }

    /**
     * Card width is the smaller of 142dp and 30.5% of the image width. The card is clamped inside
     * the image with a 5dp margin, so a card near an edge can sit away from cardX/cardY.
     */
    private void drawMarkerCard(Canvas canvas, Marker marker) {
        WindSnapshot snapshot = report.get(marker.stationId);
        int color = marker.external ? Color.rgb(72, 151, 178) : markerColor(snapshot);
        float width = Math.min(dp(142), imageBounds.width() * 0.305f);
        float height = dp(43);
        float margin = dp(5);
        float left = clamp(imageBounds.left + marker.cardX * imageBounds.width(), imageBounds.left + margin, imageBounds.right - width - margin);
        float top = clamp(imageBounds.top + marker.cardY * imageBounds.height(), imageBounds.top + margin, imageBounds.bottom - height - margin);
        RectF card = new RectF(left, top, left + width, top + height);
        float pointX = imageBounds.left + marker.pointX * imageBounds.width();
        float pointY = imageBounds.top + marker.pointY * imageBounds.height();
        // The leader line ends at the card point nearest the dot; a dot inside the card gives a
        // line of zero length.
        float lineX = clamp(pointX, card.left, card.right);
        float lineY = clamp(pointY, card.top, card.bottom);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.9f));
        paint.setColor(Color.argb(220, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawLine(pointX, pointY, lineX, lineY, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(236, 4, 35, 51));
        canvas.drawRoundRect(card, dp(7), dp(7), paint);
        paint.setStyle(Paint.Style.STROKE);
        // The selected station's card gets a 1.8dp border instead of 1dp.
        paint.setStrokeWidth(dp(selectedStation != null && selectedStation.equals(marker.stationId) ? 1.8f : 1f));
        paint.setColor(color);
        canvas.drawRoundRect(card, dp(7), dp(7), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(220, 3, 34, 50));
        canvas.drawCircle(pointX, pointY, dp(5), paint);
        paint.setColor(color);
        canvas.drawCircle(pointX, pointY, dp(3.1f), paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(sp(8.1f));
        paint.setColor(Color.WHITE);
        canvas.drawText(marker.title, card.left + dp(7), card.top + dp(14), paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(sp(7.4f));
        paint.setColor(color);
        // External markers show a link prompt and no wind; a station missing from the report shows
        // an unavailable message; otherwise average, gust and direction appear in km/h or knots,
        // depending on the kmh flag.
        String summary = marker.external ? "Consulter la balise ↗"
                : snapshot == null ? "Donnée indisponible"
                : String.format(Locale.FRANCE, "%s · raf. %s · %s", WindUnits.format(snapshot.average30, kmh),
                        WindUnits.format(snapshot.gust30, kmh), snapshot.compass());
        canvas.drawText(summary, card.left + dp(7), card.top + dp(30), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, so isInProgress below reflects the current
        // event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (fullscreen && !scaleDetector.isInProgress()) {
                    float deltaX = event.getX() - lastX;
                    float deltaY = event.getY() - lastY;
                    // Slop is measured from the down point, not the last move, so many small moves
                    // still count as a drag.
                    if (Math.abs(event.getX() - downX) > dp(5) || Math.abs(event.getY() - downY) > dp(5)) dragging = true;
                    // Pan only while zoomed; at scale 1 clampTranslation would reset the offset to
                    // zero anyway.
                    if (scale > 1f) {
                        translateX += deltaX;
                        translateY += deltaY;
                        clampTranslation();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left down pans on from where it is now, not from before the pinch.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            // performClick runs on every lift, drag or not, so accessibility click handling sees
            // each touch.
            case MotionEvent.ACTION_UP:
                if (!fullscreen) {
                    if (!dragging && openFullscreenListener != null) openFullscreenListener.onOpenFullscreen();
                } else if (!dragging && !scaleDetector.isInProgress()) {
                    selectAt(event.getX(), event.getY());
                }
                performClick();
                break;
        }
        // Returning true on every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Inverts the canvas mapping: with translateX -100 and scale 2, a tap at x 100 gives local x
     * 100. The hit area is a 14dp radius around the dot or a box from 8dp before the unclamped
     * card corner to 150dp right and 52dp down. A tap on no marker clears the selection; an
     * external marker is selected and also opened.
     */
    private void selectAt(float x, float y) {
        float localX = (x - translateX) / scale;
        float localY = (y - translateY) / scale;
        String newSelection = null;
        for (Marker marker : markersForZone()) {
            float left = imageBounds.left + marker.cardX * imageBounds.width();
            float top = imageBounds.top + marker.cardY * imageBounds.height();
            float pointX = imageBounds.left + marker.pointX * imageBounds.width();
            float pointY = imageBounds.top + marker.pointY * imageBounds.height();
            boolean insideCard = localX >= left - dp(8) && localX <= left + dp(150)
                    && localY >= top - dp(8) && localY <= top + dp(52);
            if (insideCard || distance(localX, localY, pointX, pointY) <= dp(14)) {
                newSelection = marker.stationId;
                if (marker.external && externalStationListener != null) {
                    externalStationListener.onOpenExternalStation(marker.stationId);
                }
                break;
            }
        }
        selectedStation = newSelection;
        invalidate();
    }

    private void resetTransform() {
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
    }

    /**
     * Keeps the zoomed image covering the view. Width 1080, bounds 0..1080 and scale 2 allow
     * translateX from -1080 to 0. An axis smaller than the view after zooming swaps the limits:
     * bounds 555..1365, height 1920 and scale 2 give -1110..-810, which keeps that edge inside the
     * view.
     */
    private void clampTranslation() {
        if (!fullscreen || scale <= 1f) {
            translateX = 0f;
            translateY = 0f;
            return;
        }
        float minX = getWidth() - imageBounds.right * scale;
        float maxX = -imageBounds.left * scale;
        float minY = getHeight() - imageBounds.bottom * scale;
        float maxY = -imageBounds.top * scale;
        translateX = clamp(translateX, Math.min(minX, maxX), Math.max(minX, maxX));
        translateY = clamp(translateY, Math.min(minY, maxY), Math.max(minY, maxY));
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    private int markerColor(WindSnapshot snapshot) {
        // Gray for missing or stale data, green at or above the threshold, teal below.
        return snapshot == null || snapshot.stale ? GRAY : snapshot.average30 >= thresholdKnots ? GREEN : TEAL;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(value, high));
    }

    private int dp(float value) {
        // Rounded to whole pixels; sp below is not rounded and uses scaledDensity, so text follows
        // the system font size.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
