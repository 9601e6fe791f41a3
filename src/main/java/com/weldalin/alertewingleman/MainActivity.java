/*
 * Runs the app's single screen, which has four pages: live station readings, a station map, a
 * 30-hour wind forecast and settings. Background work goes to one single-thread executor, and
 * results come back through runOnUiThread, which first checks isDestroyed where the task can
 * outlive the activity. AccessManager state decides what is shown: free users see every station
 * card and the map, while forecasts, monitoring, the custom threshold and notifications need Pro.
 * The last WindReport and ForecastOverview are kept in fields, so a unit change, a day or spot
 * choice or an access change can redraw without a new download. An optional update check downloads
 * an APK and opens the installer only when its signature matches the installed app.
 */
package com.weldalin.alertewingleman;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions for the notification permission; no result handler
     * in this class reads it.
     */
    private static final int NOTIFICATION_PERMISSION = 77;
    /**
     * Pages opened in the browser by the source buttons and by the external forecast cards;
     * setSourceLinks maps each button id to one of these.
     */
    private static final String SOURCE_VENGERON =
        "https://www.vengeron.net/";
    private static final String SOURCE_GENTHOD =
        "https://www.windspots.org/?station=CHGE08";
    private static final String SOURCE_TROPICAL =
        "https://www.windspots.org/?station=CHGE03";
    private static final String SOURCE_NERNIER =
        "https://www.windspots.org/?station=CHVD16";
    private static final String SOURCE_EVI =
        "https://www.meteoswiss.admin.ch/services-and-publications/applications/measurement-values-and-measuring-networks.html#param=messnetz-automatisch&station=EVI";
    private static final String SOURCE_FORECAST =
        "https://www.meteosuisse.admin.ch/services-et-publications/applications/vent.html#tab=animation-wind-10m";
    private static final String SOURCE_PASSY =
        "https://www.balisemeteo.com/balise.php?idBalise=3710";
    private static final String SOURCE_LEPIGNY =
        "https://api.pioupiou.fr/v1/live/213";
    private static final String SOURCE_INFOCLIMAT_SALLANCHES =
        "https://www.infoclimat.fr/observations-meteo/temps-reel/sallanches/000MY.html";
    private static final String SOURCE_WEBCAM_PASSY =
        "https://app.webcam-hd.com/passy/base-de-loisirs-de-passy";
    private static final String SOURCE_OPEN_METEO = "https://open-meteo.com/";
    /**
     * Bundle key holding selectedPage across recreation, so rotation or process restore returns to
     * the same tab.
     */
    private static final String STATE_PAGE = "selected_page";
    /**
     * Preference key prefix for the forecast point picked per spot; the spot id is appended, and
     * selectedForecastSeries reads the result back.
     */
    private static final String PREF_FORECAST_POINT_PREFIX =
        "forecast_point_";

    /**
     * Page indexes, shared with other components through EXTRA_OPEN_PAGE; pageFromIntent and
     * showPage turn any value outside PAGE_MAP, PAGE_FORECAST and PAGE_SETTINGS into PAGE_CURRENT.
     */
    static final int PAGE_CURRENT = 0;
    static final int PAGE_MAP = 1;
    static final int PAGE_FORECAST = 2;
    static final int PAGE_SETTINGS = 3;
    static final String EXTRA_OPEN_PAGE = "open_page";

    /**
     * One worker thread, so access checks, update checks and both fetches run one at a time in
     * submission order; a slow update check delays a following refresh.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private StationViews vengeronViews;
    private StationViews genthodViews;
    private StationViews tropicalViews;
    private StationViews nernierViews;
    private StationViews evionnazViews;
    private StationViews passyViews;
    private StationViews lepignyViews;
    private EditText thresholdInput;
    private TextView thresholdUnitLabel;
    private Button unitButton;
    private TextView[] windUnitLabels;
    private TextView[] gustUnitLabels;
    /**
     * True when speeds are shown in km/h; loaded from preferences, flipped by toggleWindUnit and
     * passed to every WindUnits formatting call.
     */
    private boolean displayKmh;
    private SwipeRefreshLayout currentSwipe;
    private SwipeRefreshLayout forecastSwipe;
    private View mapPage;
    private View settingsPage;
    private Button mapLemanButton;
    private Button mapPassyButton;
    private Button mapMartignyButton;
    private StationMapView stationMap;

    /**
     * Dernier rapport de mesures connu ; il reste affiché si une actualisation échoue.
     */
    private WindReport currentReport;
    /**
     * Pro state seen by the previous updateAccessUi call; comparing it with the current state
     * detects gaining or losing Pro and sets off the matching side effects only once.
     */
    private boolean lastPro;
    private TextView accessBadge;
    private Button activationButton;
    private Button feedbackButton;
    private Button checkUpdateButton;
    private Switch updateAutoSwitch;
    private TextView installedVersionValue;
    private Switch monitorSwitch;
    private Switch forecastSwitch;
    private Switch vengeronSwitch;
    private Switch genthodSwitch;
    private Switch tropicalSwitch;
    private Switch nernierSwitch;
    private Switch evionnazSwitch;
    private Switch passySwitch;
    private Switch lepignySwitch;
    private TextView statusEmoji;
    private TextView statusTitle;
    private TextView statusSubtitle;
    private LinearLayout statusCard;
    private TextView currentTab;
    private TextView mapTab;
    private TextView forecastTab;
    private TextView settingsTab;
    private LinearLayout forecastStatusCard;
    private TextView forecastStatusTitle;
    private TextView forecastStatusDetail;
    private TextView forecastUpdatedValue;
    private ForecastViews forecastLemanViews;
    private ForecastViews forecastMartignyViews;
    private ForecastViews forecastPassyViews;
    /**
     * Set while an update check is in flight, so a second manual or automatic check is ignored
     * until the first one reports back.
     */
    private boolean updateChecking;
    /**
     * DownloadManager id of the APK being downloaded, or -1 when there is none;
     * installDownloadedUpdate resets it to -1 after each attempt.
     */
    private long pendingUpdateDownloadId = -1L;
    // Lance l'installation quand le téléchargement de la mise à jour en attente se termine.
    private final BroadcastReceiver updateDownloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Completion broadcasts for other downloads carry a different id and are ignored, as
            // is a completion that arrives after the id was reset to -1.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == pendingUpdateDownloadId) {
                installDownloadedUpdate();
            }
        }
    };
    private LinearLayout forecastDetailsContainer;
    private LinearLayout forecastHourlyContainer;
    private LinearLayout forecastDaysContainer;
    private TextView forecastDetailsTitle;
    private TextView forecastWindowValue;
    private TextView forecastPeakValue;
    private TextView forecastDirectionValue;
    private Button forecastLemanZoneButton;
    private Button forecastPassyZoneButton;
    private Button forecastMartignyZoneButton;
    private ForecastOverview currentForecast;
    /**
     * Day shown on the forecast dashboard; renderForecast replaces it with the default day unless
     * the user picked it and it is still within the five shown days.
     */
    private LocalDate selectedForecastDay;
    private boolean selectedForecastDayManually;
    /**
     * Spot key for the forecast dashboard; "leman", "passy_ilettes" and "martigny" are the values
     * the zone buttons set and viewsForSpot recognises.
     */
    private String selectedForecastSpot = "leman";
    /**
     * Guards refreshForecast against overlapping loads; it is cleared on the UI thread in the
     * fetch's finally block.
     */
    private boolean forecastLoading;
    private int selectedPage = PAGE_CURRENT;
    /**
     * Threshold in knots used by the forecast currently displayed; it is set only when a fetch
     * succeeds, so the labels and chart line match the threshold the data was computed with.
     */
    private double currentForecastThresholdKnots = 10.5;

    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    // Réévalue l'état d'accès toutes les 30 s tant que l'activité est au premier plan.
    private final Runnable accessTick = new Runnable() {
        @Override public void run() {
            updateAccessUi();
            // Re-posting itself keeps the 30-second loop going; onPause removes the pending run,
            // and onResume posts it again at once.
            accessHandler.postDelayed(this, 30_000L);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The steps depend on one another: bindViews must fill every view field before later calls
        // use them, and loadPreferences must set the switches before setupAccessUi, whose
        // updateAccessUi may clear them for non-Pro users.
        applySystemBarInsets();
        bindViews();
        ((TextView) findViewById(R.id.creditText)).setText(getString(R.string.app_credit, BuildConfig.VERSION_NAME));
        setSourceLinks();
        NotificationHelper.createChannel(this);
        requestNotificationPermission();
        loadPreferences();
        setupAccessUi();
        unitButton.setOnClickListener(view -> toggleWindUnit());
        updateStationVisibility();
        setStationVisibilityListeners();
        WindMonitor.applySchedule(this);

        // The cached report is drawn first so the screen has data at once; refresh(false) then
        // fetches fresh readings and redraws when they arrive.
        currentReport = MultiStationRepository.cached(this);
        if (!currentReport.isEmpty()) render(currentReport);
        refresh(false);

        currentSwipe.setColorSchemeResources(R.color.lake_blue_dark, R.color.calm_blue);
        forecastSwipe.setColorSchemeResources(R.color.lake_blue_dark, R.color.calm_blue);
        currentSwipe.setOnRefreshListener(() -> refresh(true));
        forecastSwipe.setOnRefreshListener(() -> refreshForecast(true));
        findViewById(R.id.saveButton).setOnClickListener(view -> savePreferences());
        feedbackButton.setOnClickListener(view -> composeFeedback());
        checkUpdateButton.setOnClickListener(view -> checkForUpdate(true));
        // Only the automatic-check flag is saved here; checkForUpdate reads it and skips
        // background checks while it is off.
        updateAutoSwitch.setOnCheckedChangeListener((view, isChecked) ->
            getSharedPreferences("wing_updates", MODE_PRIVATE).edit().putBoolean("auto_check", isChecked).apply());
        IntentFilter updateFilter =
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver is registered as exported: the download provider sends the
        // completion from its own process. Older platforms lack that overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateDownloadReceiver, updateFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(updateDownloadReceiver, updateFilter);
        }
        // Passing false makes this the automatic check, so it does nothing when auto_check is off
        // or the last automatic check was less than 24 h ago.
        checkForUpdate(false);
        setupNavigation();
        // A saved page wins over the launch intent, so recreation keeps the page the user was on
        // instead of going back to the page the intent requested.
        showPage(savedInstanceState == null
            ? pageFromIntent(getIntent())
            : savedInstanceState.getInt(STATE_PAGE, PAGE_CURRENT));

        // The flag is written before the dialog is shown, so the welcome appears once per install
        // even if the user leaves without answering.
        if (!getPreferences(MODE_PRIVATE).getBoolean("access_intro", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("access_intro", true).apply();
            new AlertDialog.Builder(this)
                .setTitle("Bienvenue sur Alerte Wing")
                .setMessage("Profite gratuitement de toutes les balises et de la carte.\n\nTu as reçu un code individuel ? Active ici ton accès Pro ou Bêta pour les prévisions, la surveillance et les alertes.")
                .setPositiveButton("J’ai un code", (dialog, which) -> activateDialog())
                .setNegativeButton("Continuer gratuitement", null)
                .show();
        }
    }

    /**
     * Builds the access badge and activation button in code and inserts them as the second and
     * third children of the settings page's scroll content. It sets lastPro before the first
     * updateAccessUi call, so that call does not count as a change of access and does not start a
     * refresh or schedule.
     */
    private void setupAccessUi() {
        LinearLayout root = (LinearLayout) ((ScrollView) settingsPage).getChildAt(0);
        accessBadge = new TextView(this);
        accessBadge.setTextColor(getColor(R.color.white));
        accessBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        accessBadge.setGravity(Gravity.CENTER);
        accessBadge.setPadding(12, 24, 12, 16);
        activationButton = new Button(this);
        activationButton.setText("ACTIVER / VÉRIFIER MON ACCÈS");
        activationButton.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle(AccessManager.state(this).label())
            .setMessage("Gratuit : consultation de toutes les balises et de la carte.\n\nPro : prévisions 30 h, créneaux de demain, surveillance, notifications et seuil personnalisé.\n\nBêta : 28 jours dès la première activation, puis retour au gratuit. Vérification en ligne ; jusqu’à 48 h hors ligne sans dépasser la fin d’accès. Après redémarrage, reconnecte l’app. Owner : permanent.\n\nUn code est associé à un téléphone. Pour changer de téléphone, contacte Julien.")
            .setPositiveButton("Saisir un code", (d, w) -> activateDialog())
            .setNeutralButton("Vérifier en ligne", (d, w) -> refreshAccess(true))
            .setNegativeButton("Fermer", null)
            .show());
        root.addView(accessBadge, 1);
        root.addView(activationButton, 2);
        lastPro = AccessManager.isPro(this);
        updateAccessUi();
    }

    /**
     * Asks for an access code and activates it on the executor. The positive button's listener is
     * replaced in the show listener so a click does not close the dialog: an empty code shows a
     * field error, and the button stays disabled during the request. On success the dialog closes
     * and access, schedule, permission and readings are refreshed; on failure the button is
     * enabled again and the exception message shows on the field.
     */
    private void activateDialog() {
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("FUSELAGE-WING-…");
        code.setInputType(InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Code individuel")
            .setMessage("Connexion Internet requise. Ne partage pas ton code.")
            .setView(code)
            .setPositiveButton("Activer", null)
            .setNegativeButton("Annuler", null)
            .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = code.getText().toString().trim();
            if (value.isEmpty()) { code.setError("Entre ton code"); return; }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            executor.submit(() -> {
                try {
                    AccessManager.activate(this, value);
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        dialog.dismiss();
                        updateAccessUi();
                        WindMonitor.applySchedule(this);
                        requestNotificationPermission();
                        refresh(false);
                        Toast.makeText(this, AccessManager.state(this).label(), Toast.LENGTH_LONG).show();
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        code.setError(exception.getMessage());
                    });
                }
            });
        }));
        dialog.show();
    }

    /**
     * Asks AccessManager to re-check access on the executor, then redraws the access UI and
     * reapplies the monitor schedule on the UI thread. A failure only produces a message; the
     * toast with the state label or the error is shown only when explicit is true, so the silent
     * check from onResume never shows a toast.
     */
    private void refreshAccess(boolean explicit) {
        executor.submit(() -> {
            String error = null;
            try { AccessManager.refresh(this, explicit); } catch (Exception exception) {
                error = "Vérification impossible. Connexion Internet nécessaire ; l’accès enregistré reste valable jusqu’à sa limite.";
            }
            String finalError = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                updateAccessUi();
                WindMonitor.applySchedule(this);
                if (explicit) Toast.makeText(this,
                    finalError == null ? AccessManager.state(this).label() : finalError,
                    Toast.LENGTH_LONG).show();
            });
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The tick runs at once and then every 30 s, alongside a silent online access check each
        // time the activity comes to the foreground.
        accessHandler.post(accessTick);
        refreshAccess(false);
    }

    @Override protected void onPause() {
        accessHandler.removeCallbacks(accessTick);
        super.onPause();
    }

    /**
     * Applies the current access state to the UI. Losing Pro unchecks the monitor and forecast
     * switches, clears the forecast views, cancels the monitor job and removes posted
     * notifications. Gaining Pro reloads saved preferences to undo those unchecked switches. Both
     * cases redraw visibility and the current report, and leave the forecast page if it is no
     * longer allowed; a new Pro state also reschedules monitoring, asks for notification
     * permission and refetches readings.
     */
    private void updateAccessUi() {
        // The access tick and access checks can call this before setupAccessUi has created the
        // badge; until then there is nothing to update.
        if (accessBadge == null) return;
        AccessManager.State state = AccessManager.state(this);
        boolean pro = state.pro();
        accessBadge.setText(state.label());
        // The feedback button is shown only for the BETA and OWNER types, the same two types
        // composeFeedback accepts.
        feedbackButton.setVisibility("BETA".equals(state.type) || "OWNER".equals(state.type)
            ? View.VISIBLE : View.GONE);
        forecastTab.setText(pro ? "PRÉVISIONS" : "🔒 PRO");
        Switch[] proSwitches = {monitorSwitch, forecastSwitch, vengeronSwitch, genthodSwitch,
            tropicalSwitch, nernierSwitch, evionnazSwitch, passySwitch, lepignySwitch};
        for (Switch value : proSwitches) { value.setEnabled(pro); value.setAlpha(pro ? 1f : .45f); }
        thresholdInput.setEnabled(pro); thresholdInput.setAlpha(pro ? 1f : .45f);
        findViewById(R.id.saveButton).setEnabled(pro);
        findViewById(R.id.saveButton).setAlpha(pro ? 1f : .45f);

        // The switches are only unchecked on screen, not saved, which is why the branch below
        // reloads preferences when Pro returns.
        if (!pro) {
            monitorSwitch.setChecked(false);
            forecastSwitch.setChecked(false);
            currentForecast = null;
            forecastLemanViews.card.setVisibility(View.GONE);
            forecastMartignyViews.card.setVisibility(View.GONE);
            forecastPassyViews.card.setVisibility(View.GONE);
            forecastDetailsContainer.removeAllViews();
            forecastHourlyContainer.removeAllViews();
            forecastDaysContainer.removeAllViews();
            // Losing access also stops the monitoring job and clears every notification this app
            // has posted.
            getSystemService(JobScheduler.class).cancel(WindMonitor.JOB_ID);
            getSystemService(NotificationManager.class).cancelAll();
        } else if (!lastPro) {
            loadPreferences();
        }
        // lastPro must be read for this comparison before it is overwritten on the next line;
        // otherwise the change would never be seen.
        boolean changed = pro != lastPro;
        lastPro = pro;
        updateStationVisibility();
        if (!pro && selectedPage == PAGE_FORECAST) showPage(PAGE_CURRENT);
        if (currentReport != null && !currentReport.isEmpty()) render(currentReport);
        if (changed && pro) {
            WindMonitor.applySchedule(this);
            requestNotificationPermission();
            refresh(false);
        }
    }

    private void explainPro() {
        new AlertDialog.Builder(this)
            .setTitle("🔒 Alerte Wing Pro")
            .setMessage("Toutes les balises et la carte restent gratuites.\n\nPro ajoute les prévisions 30 h, les créneaux de demain, le seuil personnalisé, la surveillance automatique et les notifications.")
            .setPositiveButton("J’ai un code", (d, w) -> activateDialog())
            .setNegativeButton("Fermer", null)
            .show();
    }

    /**
     * Adds the system bar and display cutout insets to the root's padding from the layout. The
     * original padding is captured once outside the listener, so repeated inset dispatches replace
     * the extra space instead of adding to it again.
     */
    private void applySystemBarInsets() {
        View root = findViewById(R.id.appRoot);
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int systemLeft;
            int systemTop;
            int systemRight;
            int systemBottom;
            // From API 30 the insets are read by type so that cutouts are included; older releases
            // fall back to the system window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets systemInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                systemLeft = systemInsets.left;
                systemTop = systemInsets.top;
                systemRight = systemInsets.right;
                systemBottom = systemInsets.bottom;
            } else {
                systemLeft = insets.getSystemWindowInsetLeft();
                systemTop = insets.getSystemWindowInsetTop();
                systemRight = insets.getSystemWindowInsetRight();
                systemBottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left + systemLeft, top + systemTop,
                right + systemRight, bottom + systemBottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the one that just arrived,
        // not the launch intent.
        setIntent(intent);
        showPage(pageFromIntent(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_PAGE, selectedPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the current-readings page from any other page; only from that page
        // does it leave the activity.
        if (selectedPage != PAGE_CURRENT) showPage(PAGE_CURRENT);
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        accessHandler.removeCallbacks(accessTick);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is why it is ignored here.
        try { unregisterReceiver(updateDownloadReceiver); } catch (IllegalArgumentException ignored) {}
        // shutdownNow interrupts running work and drops queued tasks; callbacks that still reach
        // runOnUiThread check isDestroyed before touching the UI.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Looks up every view, wraps each station's card, values and history chart in a StationViews
     * tagged with the station id that report lookups use, and wires the map and forecast zone
     * buttons. It also fills the version label and the auto-update switch from the wing_updates
     * preferences.
     */
    private void bindViews() {
        statusCard = findViewById(R.id.statusCard);
        statusEmoji = findViewById(R.id.statusEmoji);
        statusTitle = findViewById(R.id.statusTitle);
        statusSubtitle = findViewById(R.id.statusSubtitle);

        vengeronViews = new StationViews(
            "vengeron",
            findViewById(R.id.vengeronCard),
            findViewById(R.id.windValue),
            findViewById(R.id.gustValue),
            findViewById(R.id.directionValue),
            findViewById(R.id.detailValue),
            findViewById(R.id.updateValue),
            findViewById(R.id.vengeronHistory));
        genthodViews = new StationViews(
            "genthod",
            findViewById(R.id.genthodCard),
            findViewById(R.id.genthodWindValue),
            findViewById(R.id.genthodGustValue),
            findViewById(R.id.genthodDirectionValue),
            findViewById(R.id.genthodDetailValue),
            findViewById(R.id.genthodUpdateValue),
            findViewById(R.id.genthodHistory));
        tropicalViews = new StationViews(
            "tropical",
            findViewById(R.id.tropicalCard),
            findViewById(R.id.tropicalWindValue),
            findViewById(R.id.tropicalGustValue),
            findViewById(R.id.tropicalDirectionValue),
            findViewById(R.id.tropicalDetailValue),
            findViewById(R.id.tropicalUpdateValue),
            findViewById(R.id.tropicalHistory));
        nernierViews = new StationViews(
            "nernier",
            findViewById(R.id.nernierCard),
            findViewById(R.id.nernierWindValue),
            findViewById(R.id.nernierGustValue),
            findViewById(R.id.nernierDirectionValue),
            findViewById(R.id.nernierDetailValue),
            findViewById(R.id.nernierUpdateValue),
            findViewById(R.id.nernierHistory));
        evionnazViews = new StationViews(
            "evionnaz",
            findViewById(R.id.evionnazCard),
            findViewById(R.id.evionnazWindValue),
            findViewById(R.id.evionnazGustValue),
            findViewById(R.id.evionnazDirectionValue),
            findViewById(R.id.evionnazDetailValue),
            findViewById(R.id.evionnazUpdateValue),
            findViewById(R.id.evionnazHistory));
        passyViews = new StationViews(
            "passy", findViewById(R.id.passyCard),
            findViewById(R.id.passyWindValue), findViewById(R.id.passyGustValue),
            findViewById(R.id.passyDirectionValue), findViewById(R.id.passyDetailValue),
            findViewById(R.id.passyUpdateValue), findViewById(R.id.passyHistory));
        lepignyViews = new StationViews(
            "lepigny", findViewById(R.id.lepignyCard),
            findViewById(R.id.lepignyWindValue), findViewById(R.id.lepignyGustValue),
            findViewById(R.id.lepignyDirectionValue), findViewById(R.id.lepignyDetailValue),
            findViewById(R.id.lepignyUpdateValue), findViewById(R.id.lepignyHistory));
        stationMap = findViewById(R.id.stationMap);
        mapLemanButton = findViewById(R.id.mapLemanButton);
        mapPassyButton = findViewById(R.id.mapPassyButton);
        mapMartignyButton = findViewById(R.id.mapMartignyButton);
        mapLemanButton.setOnClickListener(view -> selectMapZone(StationMapView.ZONE_LEMAN));
        mapPassyButton.setOnClickListener(view -> selectMapZone(StationMapView.ZONE_PASSY));
        mapMartignyButton.setOnClickListener(view -> selectMapZone(StationMapView.ZONE_MARTIGNY));
        stationMap.setOpenFullscreenListener(this::openFullscreenMap);
        stationMap.setExternalStationListener(this::openExternalStation);
        thresholdInput = findViewById(R.id.thresholdInput);
        thresholdUnitLabel = findViewById(R.id.thresholdUnitLabel);
        unitButton = findViewById(R.id.unitButton);
        // Both label arrays hold one label per station card; updateUnitUi rewrites all of them
        // when the unit changes.
        windUnitLabels = new TextView[] {
            findViewById(R.id.vengeronWindUnitLabel), findViewById(R.id.genthodWindUnitLabel),
            findViewById(R.id.tropicalWindUnitLabel), findViewById(R.id.nernierWindUnitLabel),
            findViewById(R.id.evionnazWindUnitLabel), findViewById(R.id.passyWindUnitLabel),
            findViewById(R.id.lepignyWindUnitLabel)
        };
        gustUnitLabels = new TextView[] {
            findViewById(R.id.vengeronGustUnitLabel), findViewById(R.id.genthodGustUnitLabel),
            findViewById(R.id.tropicalGustUnitLabel), findViewById(R.id.nernierGustUnitLabel),
            findViewById(R.id.evionnazGustUnitLabel), findViewById(R.id.passyGustUnitLabel),
            findViewById(R.id.lepignyGustUnitLabel)
        };
        monitorSwitch = findViewById(R.id.monitorSwitch);
        forecastSwitch = findViewById(R.id.forecastSwitch);
        vengeronSwitch = findViewById(R.id.vengeronSwitch);
        genthodSwitch = findViewById(R.id.genthodSwitch);
        tropicalSwitch = findViewById(R.id.tropicalSwitch);
        nernierSwitch = findViewById(R.id.nernierSwitch);
        evionnazSwitch = findViewById(R.id.evionnazSwitch);
        passySwitch = findViewById(R.id.passySwitch);
        lepignySwitch = findViewById(R.id.lepignySwitch);
        feedbackButton = findViewById(R.id.feedbackButton);
        updateAutoSwitch = findViewById(R.id.updateAutoSwitch);
        installedVersionValue = findViewById(R.id.installedVersionValue);
        checkUpdateButton = findViewById(R.id.checkUpdateButton);
        installedVersionValue.setText("Version installée : v" + BuildConfig.VERSION_NAME);
        updateAutoSwitch.setChecked(getSharedPreferences("wing_updates", MODE_PRIVATE)
            .getBoolean("auto_check", true));
        currentSwipe = findViewById(R.id.currentSwipe);
        forecastSwipe = findViewById(R.id.forecastSwipe);
        mapPage = findViewById(R.id.mapPage);
        settingsPage = findViewById(R.id.settingsPage);
        currentTab = findViewById(R.id.currentTab);
        mapTab = findViewById(R.id.mapTab);
        forecastTab = findViewById(R.id.forecastTab);
        settingsTab = findViewById(R.id.settingsTab);
        forecastStatusCard = findViewById(R.id.forecastStatusCard);
        forecastStatusTitle = findViewById(R.id.forecastStatusTitle);
        forecastStatusDetail = findViewById(R.id.forecastStatusDetail);
        forecastUpdatedValue = findViewById(R.id.forecastUpdatedValue);
        forecastLemanViews = new ForecastViews(findViewById(R.id.forecastLemanCard),
            findViewById(R.id.forecastLemanLocation), findViewById(R.id.forecastLemanRecommendation),
            findViewById(R.id.forecastLemanChart), findViewById(R.id.forecastLemanScroll));
        forecastMartignyViews = new ForecastViews(findViewById(R.id.forecastMartignyCard),
            findViewById(R.id.forecastMartignyLocation), findViewById(R.id.forecastMartignyRecommendation),
            findViewById(R.id.forecastMartignyChart), findViewById(R.id.forecastMartignyScroll));
        forecastPassyViews = new ForecastViews(findViewById(R.id.forecastPassyCard),
            findViewById(R.id.forecastPassyLocation), findViewById(R.id.forecastPassyRecommendation),
            findViewById(R.id.forecastPassyChart), findViewById(R.id.forecastPassyScroll));
        forecastDetailsContainer = findViewById(R.id.forecastDetailsContainer);
        forecastHourlyContainer = findViewById(R.id.forecastHourlyContainer);
        forecastDaysContainer = findViewById(R.id.forecastDaysContainer);
        forecastDetailsTitle = findViewById(R.id.forecastDetailsTitle);
        forecastWindowValue = findViewById(R.id.forecastWindowValue);
        forecastPeakValue = findViewById(R.id.forecastPeakValue);
        forecastDirectionValue = findViewById(R.id.forecastDirectionValue);
        forecastLemanZoneButton = findViewById(R.id.forecastLemanZoneButton);
        forecastPassyZoneButton = findViewById(R.id.forecastPassyZoneButton);
        forecastMartignyZoneButton = findViewById(R.id.forecastMartignyZoneButton);
        forecastLemanZoneButton.setOnClickListener(view -> selectForecastSpot("leman"));
        forecastPassyZoneButton.setOnClickListener(view -> selectForecastSpot("passy_ilettes"));
        forecastMartignyZoneButton.setOnClickListener(view -> selectForecastSpot("martigny"));
    }

    private void setSourceLinks() {
        setSourceLink(R.id.vengeronSourceButton, SOURCE_VENGERON);
        setSourceLink(R.id.genthodSourceButton, SOURCE_GENTHOD);
        setSourceLink(R.id.tropicalSourceButton, SOURCE_TROPICAL);
        setSourceLink(R.id.nernierSourceButton, SOURCE_NERNIER);
        setSourceLink(R.id.evionnazSourceButton, SOURCE_EVI);
        setSourceLink(R.id.passySourceButton, SOURCE_PASSY);
        setSourceLink(R.id.lepignySourceButton, SOURCE_LEPIGNY);
        setSourceLink(R.id.passyWebcamLink, SOURCE_WEBCAM_PASSY);
        setSourceLink(R.id.passySallanchesLink, SOURCE_INFOCLIMAT_SALLANCHES);
        setSourceLink(R.id.forecastSourceButton, SOURCE_FORECAST);
        setSourceLink(R.id.openMeteoSourceButton, SOURCE_OPEN_METEO);
    }

    private void setSourceLink(int viewId, String url) {
        findViewById(viewId).setOnClickListener(view -> openSource(url));
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, and shows a toast instead of crashing
     * when no such app exists.
     */
    private void openSource(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "Aucun navigateur disponible", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the station matching Stations.FORECAST_SALLANCHES has an external page; taps on other
     * stations do nothing.
     */
    private void openExternalStation(String stationId) {
        if (Stations.FORECAST_SALLANCHES.equals(stationId)) openSource(SOURCE_INFOCLIMAT_SALLANCHES);
    }

    /**
     * Builds a feedback mail for BETA and OWNER users only; other types return without any
     * message. The body has blank fields for the user and ends with the app version, access type,
     * device maker and model, and the platform release. A chooser is used, and a toast is shown
     * when no app can take the mail.
     */
    private void composeFeedback() {
        AccessManager.State state = AccessManager.state(this);
        if (!"BETA".equals(state.type) && !"OWNER".equals(state.type)) return;
        String body = "Bonjour,\n\nVoici mon retour sur Alerte Wing Léman :\n\n"
            + "Prénom / pseudo : \n\n"
            + "Remarque / bug : \n\n"
            + "Étapes pour reproduire le problème : \n\n"
            + "Spot / balise concerné(e) : \n\n"
            + "Merci !\n\n"
            + "— Informations techniques —\n"
            + "Version de l’application : " + BuildConfig.VERSION_NAME + "\n"
            + "Profil : " + state.type + "\n"
            + "Téléphone : " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
            + "Android : " + Build.VERSION.RELEASE + "\n";
        Intent mail = new Intent(Intent.ACTION_SENDTO)
            .setData(Uri.parse("mailto:retours@mail.example"))
            .putExtra(Intent.EXTRA_SUBJECT, "[Alerte Wing Léman] Retour bêta")
            .putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(Intent.createChooser(mail, "Envoyer un retour"));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "Aucune application mail disponible", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks for a newer release on the executor and shows a dialog only when the fetched
     * versionCode is greater than the installed one. An automatic check runs only with auto_check
     * on and at least 24 h (24 × 60 × 60 000 = 86 400 000 ms) after the previous one; checked at
     * 09:00 and again at 08:00 the next day, the second is skipped.
     */
    private void checkForUpdate(boolean manual) {
        if (updateChecking) return;
        SharedPreferences prefs = getSharedPreferences("wing_updates", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!manual && (!prefs.getBoolean("auto_check", true)
            || now - prefs.getLong("last_auto_check", 0L) < 24L * 60L * 60_000L)) return;
        // The timestamp is saved before the fetch, so a failed automatic check also waits a full
        // day before the next try.
        if (!manual) prefs.edit().putLong("last_auto_check", now).apply();
        updateChecking = true;
        String label = checkUpdateButton.getText().toString();
        if (manual) checkUpdateButton.setText("VÉRIFICATION…");
        executor.submit(() -> {
            UpdateChecker.Info info = null;
            // Fetch errors are ignored and leave the result null, so a failed check shows no
            // dialog and, when manual, just restores the button label.
            try { info = UpdateChecker.fetch(); } catch (Exception ignored) {}
            UpdateChecker.Info result = info;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                updateChecking = false;
                if (manual) checkUpdateButton.setText(label);
                if (result != null && result.versionCode > BuildConfig.VERSION_CODE) showUpdateDialog(result);
            });
        });
    }

    private void showUpdateDialog(UpdateChecker.Info info) {
        // An empty release note is replaced with a default sentence so the dialog always has a
        // message.
        String notes = info.notes.isEmpty() ? "Une nouvelle version officielle est prête." : info.notes;
        new AlertDialog.Builder(this)
            .setTitle("Nouvelle version disponible — v" + info.version)
            .setMessage(notes)
            .setPositiveButton("Mettre à jour", (dialog, which) -> downloadOfficialUpdate(info))
            .setNegativeButton("Plus tard", null)
            .show();
    }

    /**
     * Asks the DownloadManager to save the APK to this app's external Downloads folder and stores
     * the download id for the completion receiver. Without permission to install packages it opens
     * the matching settings screen and stops, so the user has to start the update again after
     * granting it.
     */
    private void downloadOfficialUpdate(UpdateChecker.Info info) {
        if (!getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this, "Autorise l’installation depuis Alerte Wing, puis relance la mise à jour.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.apkUrl))
            .setTitle("Alerte Wing Léman v" + info.version)
            .setDescription("Téléchargement de la mise à jour officielle")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                "Alerte-Wing-Leman-v" + info.version + ".apk");
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        pendingUpdateDownloadId = manager.enqueue(request);
        Toast.makeText(this, "Téléchargement lancé", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs when the pending download completes. It goes on only for a successful download whose
     * local file passes the signature check; a mismatch deletes the download. Otherwise it opens
     * the package installer with read access to the file's content URI. The finally block closes
     * the cursor and resets the pending id even after an early return, so each download is handled
     * at most once.
     */
    private void installDownloadedUpdate() {
        if (pendingUpdateDownloadId < 0) return;
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(pendingUpdateDownloadId));
        try {
            if (cursor == null || !cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;
            String localUri = cursor.getString(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            String localPath = localUri == null ? null : Uri.parse(localUri).getPath();
            if (localPath == null || !isSignedLikeInstalledApp(localPath)) {
                manager.remove(pendingUpdateDownloadId);
                Toast.makeText(this, "Mise à jour refusée : signature différente de l’application installée",
                    Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = manager.getUriForDownloadedFile(pendingUpdateDownloadId);
            if (uri != null) {
                startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception exception) {
            Toast.makeText(this, "Impossible de préparer l’installation", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) cursor.close();
            pendingUpdateDownloadId = -1L;
        }
    }

    /**
     * Checks that the downloaded APK has this app's package name and a signature the installed app
     * holds. From API 28: with several signers, every APK signer must be held by the installed
     * package. With one signer, its certificate history is scanned and one held certificate is
     * enough. Before API 28 the two signature arrays must form equal sets. Any failure to read
     * either package gives false.
     */
    private boolean isSignedLikeInstalledApp(String apkPath) {
        PackageManager pm = getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || !getPackageName().equals(archive.packageName)) return false;
                SigningInfo signing = archive.signingInfo;
                if (signing == null) return false;
                boolean multiple = signing.hasMultipleSigners();
                Signature[] signers = multiple
                    ? signing.getApkContentsSigners() : signing.getSigningCertificateHistory();
                if (signers == null || signers.length == 0) return false;
                for (Signature signer : signers) {
                    boolean held = pm.hasSigningCertificate(getPackageName(),
                        signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509);
                    if (multiple && !held) return false;
                    if (!multiple && held) return true;
                }
                // After the loop, several signers mean each one was held, so true; a single signer
                // whose history had no held certificate gives false.
                return multiple;
            }
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                && new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    private void setupNavigation() {
        currentTab.setOnClickListener(view -> showPage(PAGE_CURRENT));
        mapTab.setOnClickListener(view -> showPage(PAGE_MAP));
        forecastTab.setOnClickListener(view -> showPage(PAGE_FORECAST));
        settingsTab.setOnClickListener(view -> showPage(PAGE_SETTINGS));
    }

    /**
     * Sets the map zone and highlights the button whose array index equals the zone value, so the
     * button array order must match the StationMapView zone constants.
     */
    private void selectMapZone(int zone) {
        stationMap.setZone(zone);
        Button[] buttons = {mapLemanButton, mapPassyButton, mapMartignyButton};
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = i == zone;
            buttons[i].setBackgroundResource(selected
                ? R.drawable.bg_nav_selected : R.drawable.bg_source_link);
            buttons[i].setTextColor(getColor(R.color.lake_blue_dark));
            buttons[i].setAlpha(selected ? 1f : .72f);
        }
    }

    /**
     * Opens a fullscreen dialog with a new StationMapView that copies the embedded map's zone plus
     * the current report, unit and threshold. The copy is not updated by later refreshes. The
     * window is resized to match parent after show, and the back button only dismisses the dialog.
     */
    private void openFullscreenMap() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        StationMapView fullscreenMap = new StationMapView(this);
        fullscreenMap.setFullscreen(true);
        fullscreenMap.setZone(stationMap.getZone());
        fullscreenMap.setReport(currentReport, displayKmh, threshold());
        fullscreenMap.setExternalStationListener(this::openExternalStation);
        root.addView(fullscreenMap, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Button back = new Button(this);
        back.setText("← RETOUR");
        back.setContentDescription("Fermer la carte agrandie");
        back.setOnClickListener(view -> dialog.dismiss());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.START);
        backParams.setMargins(dp(10), dp(12), dp(10), dp(10));
        root.addView(back, backParams);
        dialog.setContentView(root);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setStatusBarColor(Color.BLACK);
            dialog.getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * Reads the page from EXTRA_OPEN_PAGE; a null intent, a missing extra or any unknown value
     * gives PAGE_CURRENT.
     */
    private static int pageFromIntent(Intent intent) {
        if (intent == null) return PAGE_CURRENT;
        int page = intent.getIntExtra(EXTRA_OPEN_PAGE, PAGE_CURRENT);
        return page == PAGE_MAP || page == PAGE_FORECAST || page == PAGE_SETTINGS
            ? page : PAGE_CURRENT;
    }

    /**
     * Shows one of the four pages and styles its tab. A request for the forecast page without Pro
     * shows the Pro explanation and falls back to the current page. Opening the forecast page with
     * no forecast loaded and no load in progress starts a fetch, so after savePreferences clears
     * the forecast, the next visit loads it again.
     */
    private void showPage(int pageIndex) {
        if (pageIndex == PAGE_FORECAST && !AccessManager.isPro(this)) {
            explainPro();
            pageIndex = PAGE_CURRENT;
        }
        selectedPage = pageIndex == PAGE_MAP || pageIndex == PAGE_FORECAST || pageIndex == PAGE_SETTINGS
            ? pageIndex : PAGE_CURRENT;
        currentSwipe.setVisibility(selectedPage == PAGE_CURRENT ? View.VISIBLE : View.GONE);
        mapPage.setVisibility(selectedPage == PAGE_MAP ? View.VISIBLE : View.GONE);
        forecastSwipe.setVisibility(selectedPage == PAGE_FORECAST ? View.VISIBLE : View.GONE);
        settingsPage.setVisibility(selectedPage == PAGE_SETTINGS ? View.VISIBLE : View.GONE);
        styleTab(currentTab, selectedPage == PAGE_CURRENT);
        styleTab(mapTab, selectedPage == PAGE_MAP);
        styleTab(forecastTab, selectedPage == PAGE_FORECAST);
        styleTab(settingsTab, selectedPage == PAGE_SETTINGS);
        if (selectedPage == PAGE_FORECAST && currentForecast == null && !forecastLoading) {
            refreshForecast(false);
        }
    }

    private void styleTab(TextView tab, boolean selected) {
        int color = getColor(selected ? R.color.lake_blue_dark : R.color.muted);
        tab.setTextColor(color);
        tab.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        tab.setBackgroundResource(selected
            ? R.drawable.bg_nav_selected : android.R.color.transparent);
        tab.setSelected(selected);
    }

    /**
     * Copies the wing_alert preferences into the settings controls, with every switch on by
     * default. The threshold is stored as the raw bits of a double in a long because
     * SharedPreferences has no double type; the default is 10.5 knots, shown in the current unit
     * with a French decimal comma.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("wing_alert", MODE_PRIVATE);
        monitorSwitch.setChecked(prefs.getBoolean("monitoring", true));
        forecastSwitch.setChecked(prefs.getBoolean("forecast_enabled", true));
        vengeronSwitch.setChecked(prefs.getBoolean("station_vengeron_enabled", true));
        genthodSwitch.setChecked(prefs.getBoolean("station_genthod_enabled", true));
        tropicalSwitch.setChecked(prefs.getBoolean("station_tropical_enabled", true));
        nernierSwitch.setChecked(prefs.getBoolean("station_nernier_enabled", true));
        evionnazSwitch.setChecked(prefs.getBoolean("station_evionnaz_enabled", true));
        passySwitch.setChecked(prefs.getBoolean("station_passy_enabled", true));
        lepignySwitch.setChecked(prefs.getBoolean("station_lepigny_enabled", true));
        displayKmh = WindUnits.isKmh(prefs);
        double thresholdKnots = Double.longBitsToDouble(prefs.getLong(
            "threshold", Double.doubleToRawLongBits(10.5)));
        thresholdInput.setText(String.format(Locale.FRANCE, "%.1f",
            WindUnits.fromKnots(thresholdKnots, displayKmh)));
        updateUnitUi();
    }

    /**
     * Switches between knots and km/h. The threshold is read before displayKmh flips, since
     * threshold() converts from the unit currently shown; reading it afterwards would treat the
     * old number as the new unit. The text is then rewritten in the new unit, the cursor is moved
     * to its end, and any loaded report and forecast are redrawn.
     */
    private void toggleWindUnit() {
        double threshold = threshold();
        displayKmh = !displayKmh;
        getSharedPreferences("wing_alert", MODE_PRIVATE).edit()
            .putBoolean("display_kmh", displayKmh).apply();
        thresholdInput.setText(String.format(Locale.FRANCE, "%.1f",
            WindUnits.fromKnots(threshold, displayKmh)));
        thresholdInput.setSelection(thresholdInput.getText().length());
        updateUnitUi();
        if (currentReport != null && !currentReport.isEmpty()) render(currentReport);
        if (currentForecast != null) renderForecast(currentForecast);
    }

    private void updateUnitUi() {
        String unit = WindUnits.label(displayKmh);
        unitButton.setText(displayKmh ? "UNITÉ : KM/H" : "UNITÉ : KT");
        thresholdUnitLabel.setText(" " + unit);
        for (TextView label : windUnitLabels) label.setText("moyenne " + unit);
        for (TextView label : gustUnitLabels) label.setText("rafale " + unit);
    }

    private void setStationVisibilityListeners() {
        vengeronSwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
        genthodSwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
        tropicalSwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
        nernierSwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
        evionnazSwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
        passySwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
        lepignySwitch.setOnCheckedChangeListener((view, isChecked) -> updateStationVisibility());
    }

    /**
     * Without Pro every station card is shown whatever the switches say; with Pro each card
     * follows its switch. renderStation can still hide a card whose station AccessManager does not
     * allow.
     */
    private void updateStationVisibility() {
        if (!AccessManager.isPro(this)) {
            vengeronViews.card.setVisibility(View.VISIBLE);
            genthodViews.card.setVisibility(View.VISIBLE);
            tropicalViews.card.setVisibility(View.VISIBLE);
            nernierViews.card.setVisibility(View.VISIBLE);
            evionnazViews.card.setVisibility(View.VISIBLE);
            passyViews.card.setVisibility(View.VISIBLE);
            lepignyViews.card.setVisibility(View.VISIBLE);
            return;
        }
        vengeronViews.card.setVisibility(vengeronSwitch.isChecked() ? View.VISIBLE : View.GONE);
        genthodViews.card.setVisibility(genthodSwitch.isChecked() ? View.VISIBLE : View.GONE);
        tropicalViews.card.setVisibility(tropicalSwitch.isChecked() ? View.VISIBLE : View.GONE);
        nernierViews.card.setVisibility(nernierSwitch.isChecked() ? View.VISIBLE : View.GONE);
        evionnazViews.card.setVisibility(evionnazSwitch.isChecked() ? View.VISIBLE : View.GONE);
        passyViews.card.setVisibility(passySwitch.isChecked() ? View.VISIBLE : View.GONE);
        lepignyViews.card.setVisibility(lepignySwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Validates and saves the settings, which only Pro users may do. The threshold accepts a comma
     * or a dot, is converted to knots and must lie between 5 and 30 knots, and at least one
     * station must stay enabled. The save also resets the three was_ready flags to false. It then
     * reapplies the monitor schedule, redraws the readings and drops the loaded forecast so the
     * next forecast page visit refetches it with the new threshold.
     */
    private void savePreferences() {
        if (!AccessManager.isPro(this)) { explainPro(); return; }
        String value = thresholdInput.getText().toString().trim().replace(',', '.');
        final double thresholdInDisplayedUnit;
        try {
            thresholdInDisplayedUnit = Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            Toast.makeText(this, "Entre un seuil valide en " + WindUnits.label(displayKmh),
                Toast.LENGTH_SHORT).show();
            return;
        }

        double thresholdKnots = WindUnits.toKnots(thresholdInDisplayedUnit, displayKmh);
        // The bounds are checked in knots, while the error message converts 5 and 30 to the unit
        // the user is typing in.
        if (thresholdKnots < 5 || thresholdKnots > 30) {
            Toast.makeText(this,
                String.format(Locale.FRANCE, "Choisis un seuil entre %.1f et %.1f %s",
                    WindUnits.fromKnots(5, displayKmh), WindUnits.fromKnots(30, displayKmh),
                    WindUnits.label(displayKmh)),
                Toast.LENGTH_SHORT).show();
            return;
        }
        if (!vengeronSwitch.isChecked()
            && !genthodSwitch.isChecked()
            && !tropicalSwitch.isChecked()
            && !nernierSwitch.isChecked()
            && !evionnazSwitch.isChecked()
            && !passySwitch.isChecked()
            && !lepignySwitch.isChecked()) {
            Toast.makeText(this, "Garde au moins une balise cochée", Toast.LENGTH_SHORT).show();
            return;
        }

        getSharedPreferences("wing_alert", MODE_PRIVATE).edit()
            .putBoolean("monitoring", monitorSwitch.isChecked())
            .putBoolean("forecast_enabled", forecastSwitch.isChecked())
            .putBoolean("station_vengeron_enabled", vengeronSwitch.isChecked())
            .putBoolean("station_genthod_enabled", genthodSwitch.isChecked())
            .putBoolean("station_tropical_enabled", tropicalSwitch.isChecked())
            .putBoolean("station_nernier_enabled", nernierSwitch.isChecked())
            .putBoolean("station_evionnaz_enabled", evionnazSwitch.isChecked())
            .putBoolean("station_passy_enabled", passySwitch.isChecked())
            .putBoolean("station_lepigny_enabled", lepignySwitch.isChecked())
            .putBoolean("display_kmh", displayKmh)
            .putLong("threshold", Double.doubleToRawLongBits(thresholdKnots))
            .putBoolean("was_ready_leman", false)
            .putBoolean("was_ready_martigny", false)
            .putBoolean("was_ready_passy_ilettes", false)
            .apply();
        WindMonitor.applySchedule(this);
        if (currentReport != null && !currentReport.isEmpty()) render(currentReport);
        currentForecast = null;
        Toast.makeText(this,
            monitorSwitch.isChecked() ? "Surveillance enregistrée" : "Surveillance arrêtée",
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Threshold in knots from the input field, read live as typed rather than saved; a comma
     * becomes a dot, and unparsable text gives 10.5.
     */
    private double threshold() {
        try {
            double displayed = Double.parseDouble(thresholdInput.getText().toString().replace(',', '.'));
            return WindUnits.toKnots(displayed, displayKmh);
        } catch (NumberFormatException exception) { return 10.5; }
    }

    /**
     * Fetches all stations on the executor and draws the result. On failure the last good report
     * stays on screen; the unavailable card appears only when there is none. A manual refresh also
     * shows the swipe spinner and start and result toasts, and the finally block stops the spinner
     * in every case.
     */
    private void refresh(boolean manual) {
        if (manual) currentSwipe.setRefreshing(true);
        if (manual) Toast.makeText(this, "Actualisation lancée…", Toast.LENGTH_SHORT).show();
        executor.submit(() -> {
            try {
                WindReport report = new MultiStationRepository().fetch(this);
                currentReport = report;
                runOnUiThread(() -> {
                    render(report);
                    if (manual) Toast.makeText(this,
                        report.size() + (report.size() > 1 ? " balises actualisées" : " balise actualisée"),
                        Toast.LENGTH_SHORT).show();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (currentReport == null || currentReport.isEmpty()) renderUnavailable(exception.getMessage());
                    if (manual) Toast.makeText(this, "Mesures momentanément indisponibles",
                        Toast.LENGTH_SHORT).show();
                });
            } finally {
                runOnUiThread(() -> currentSwipe.setRefreshing(false));
            }
        });
    }

    /**
     * Loads the forecast overview on the executor for Pro users; without Pro a manual swipe shows
     * the explanation instead. The threshold is read on the UI thread before submitting, so the
     * fetched windows and currentForecastThresholdKnots use the same value. Pro is checked again
     * before the fetch and before storing the result, so access lost meanwhile discards it. The
     * loading text appears only when no forecast is shown yet.
     */
    private void refreshForecast(boolean manual) {
        if (!AccessManager.isPro(this)) {
            if (manual) explainPro();
            return;
        }
        if (forecastLoading) return;
        double thresholdKnots = threshold();
        forecastLoading = true;
        if (manual) forecastSwipe.setRefreshing(true);
        if (currentForecast == null) {
            forecastStatusTitle.setText("LECTURE DES PRÉVISIONS…");
            forecastStatusDetail.setText("Préparation des 30 prochaines heures");
            setForecastStatusColor(R.color.calm_blue);
        }
        executor.submit(() -> {
            try {
                if (!AccessManager.isPro(this)) return;
                ForecastOverview overview = new MeteoSwissForecastRepository()
                    .fetchOverview(getSharedPreferences("wing_alert", MODE_PRIVATE), thresholdKnots);
                runOnUiThread(() -> {
                    if (!AccessManager.isPro(this)) return;
                    currentForecast = overview;
                    currentForecastThresholdKnots = thresholdKnots;
                    renderForecast(overview);
                    if (manual) Toast.makeText(this, "Prévisions actualisées", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception exception) {
                // currentForecast != null tells the failure view whether there is an earlier
                // forecast to keep on screen.
                runOnUiThread(() -> renderForecastUnavailable(currentForecast != null));
            } finally {
                runOnUiThread(() -> {
                    forecastLoading = false;
                    forecastSwipe.setRefreshing(false);
                });
            }
        });
    }

    /**
     * Draws the whole forecast page for the loaded overview. The selected day is kept only if the
     * user picked it and it is between the fetch day and four days later, matching the five day
     * cards; otherwise defaultForecastDay applies. One vertical scale is shared by all three
     * charts and starts at the threshold: a threshold of 10.5 with series peaks of 8 and 14 gives
     * 14, while peaks of 6 and 8 give 10.5.
     */
    private void renderForecast(ForecastOverview overview) {
        if (!AccessManager.isPro(this)) return;
        LocalDate today = overview.fetchedAt.toLocalDate();
        LocalDate lastDay = today.plusDays(4L);
        if (!selectedForecastDayManually
            || selectedForecastDay == null
            || selectedForecastDay.isBefore(today)
            || selectedForecastDay.isAfter(lastDay)) {
            selectedForecastDay = defaultForecastDay(overview);
        }

        double maximumCurveKnots = currentForecastThresholdKnots;
        for (ForecastSeries series : overview.series) {
            maximumCurveKnots = Math.max(maximumCurveKnots, series.maximumKnots());
        }

        renderForecastSeries(forecastLemanViews,
            overview.seriesFor("leman"),
            maximumCurveKnots);
        renderForecastSeries(forecastMartignyViews,
            overview.seriesFor("martigny"),
            maximumCurveKnots);
        renderForecastSeries(forecastPassyViews,
            overview.seriesFor("passy_ilettes"),
            maximumCurveKnots);
        renderSelectedForecastDashboard(overview, maximumCurveKnots);

        forecastUpdatedValue.setText("Dernière lecture : "
            + overview.fetchedAt.format(DateTimeFormatter.ofPattern("dd/MM à HH:mm", Locale.FRANCE)));
    }


    /**
     * Draws the day cards, then the dashboard for the selected spot and day. The spot's chosen
     * series is narrowed with forDate to that day and its daily window, and only that spot's chart
     * card stays visible. The status follows a fixed order: a window gives the green go text,
     * otherwise a peak at or above the threshold gives amber LIMITE, otherwise calm blue for no
     * window. Without a series or known spot the hourly and detail rows are cleared.
     */
    private void renderSelectedForecastDashboard(
        ForecastOverview overview,
        double maximumCurveKnots) {
        renderForecastDayCards(overview);
        ForecastSeries baseSeries = selectedForecastSeries(overview, selectedForecastSpot);
        ForecastWindow window = baseSeries == null
            ? null
            : baseSeries.dailyWindows.get(selectedForecastDay);
        ForecastSeries series = baseSeries == null
            ? null
            : baseSeries.forDate(selectedForecastDay, window);
        ForecastViews views = viewsForSpot(selectedForecastSpot);
        forecastLemanViews.card.setVisibility(
            views == forecastLemanViews ? View.VISIBLE : View.GONE);
        forecastPassyViews.card.setVisibility(
            views == forecastPassyViews ? View.VISIBLE : View.GONE);
        forecastMartignyViews.card.setVisibility(
            views == forecastMartignyViews ? View.VISIBLE : View.GONE);
        updateForecastZoneButtons();
        if (series == null || views == null) {
            forecastHourlyContainer.removeAllViews();
            forecastDetailsContainer.removeAllViews();
            return;
        }
        renderForecastSeries(views, series, maximumCurveKnots);
        ForecastHour peak = maximumWindHour(series);
        forecastWindowValue.setText(window == null
            ? "Pas de créneau" : forecastTimeRange(window));
        forecastPeakValue.setText(peak == null ? "—"
            : WindUnits.format(peak.wind, displayKmh) + "\nà "
                + peak.time.format(DateTimeFormatter.ofPattern("HH'h'", Locale.FRANCE)));
        forecastDirectionValue.setText(directionSummary(series, window, peak));

        if (window != null) {
            forecastStatusTitle.setText("FONCE " + forecastTimeRange(window));
            forecastStatusDetail.setText(String.format(Locale.FRANCE,
                "%s · %s de vent moyen · rafales %s · %s",
                series.spotName,
                WindUnits.format(window.averageWind, displayKmh),
                WindUnits.format(window.peakGust, displayKmh),
                window.compass()));
            setForecastStatusColor(R.color.go_green);
        } else if (peak != null && peak.wind >= currentForecastThresholdKnots) {
            forecastStatusTitle.setText("LIMITE");
            forecastStatusDetail.setText(
                "Le seuil est atteint ponctuellement, sans créneau continu de 2 h.");
            setForecastStatusColor(R.color.amber);
        } else {
            forecastStatusTitle.setText("PAS DE CRÉNEAU");
            forecastStatusDetail.setText(String.format(Locale.FRANCE,
                "Aucune période de 2 h au-dessus de %s entre 7 h et 19 h.",
                WindUnits.format(currentForecastThresholdKnots, displayKmh)));
            setForecastStatusColor(R.color.calm_blue);
        }
        renderHourlyCells(series);
        renderForecastDetails(overview, series);
    }

    /**
     * Builds five tappable day cards starting on the fetch day for the selected spot. Each one
     * uses the same status order as the dashboard: a daily window shows its time range in green, a
     * peak at or above the threshold shows LIMITE with the peak speed, and anything else shows
     * FAIBLE. A tap marks the day as chosen by hand and redraws the whole forecast.
     */
    private void renderForecastDayCards(ForecastOverview overview) {
        forecastDaysContainer.removeAllViews();
        LocalDate firstDay = overview.fetchedAt.toLocalDate();
        ForecastSeries selectedBase = selectedForecastSeries(overview, selectedForecastSpot);
        for (int offset = 0; offset < 5; offset++) {
            LocalDate date = firstDay.plusDays(offset);
            ForecastWindow window = selectedBase == null
                ? null : selectedBase.dailyWindows.get(date);
            ForecastHour peak = selectedBase == null
                ? null : maximumWindHour(selectedBase.forDate(date, window));
            boolean selected = date.equals(selectedForecastDay);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setClickable(true);
            card.setFocusable(true);
            card.setPadding(dp(9), dp(9), dp(9), dp(9));
            card.setBackgroundResource(selected
                ? R.drawable.bg_hour_cell_fonce : R.drawable.bg_hour_cell);
            card.setOnClickListener(view -> {
                selectedForecastDay = date;
                selectedForecastDayManually = true;
                if (currentForecast != null) renderForecast(currentForecast);
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(88),
                LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only cards after the first get a left margin, so the row starts flush with the
            // container.
            if (offset > 0) params.leftMargin = dp(7);
            forecastDaysContainer.addView(card, params);

            TextView day = forecastText(forecastDayLabel(date, offset), 10,
                R.color.lake_blue_dark, true);
            card.addView(day);
            int statusColor = window != null ? R.color.go_green
                : peak != null && peak.wind >= currentForecastThresholdKnots
                    ? R.color.amber : R.color.muted;
            TextView status = forecastText(window != null ? "● FONCE"
                : peak != null && peak.wind >= currentForecastThresholdKnots
                    ? "● LIMITE" : "● FAIBLE", 11, statusColor, true);
            card.addView(status);
            TextView value = forecastText(window != null ? forecastTimeRange(window)
                : peak == null ? "—" : WindUnits.format(peak.wind, displayKmh),
                10, R.color.navy, true);
            card.addView(value);
        }
    }

    /**
     * The first two offsets get fixed labels; later days use the upper-case French weekday
     * abbreviation of the date.
     */
    private static String forecastDayLabel(LocalDate date, int offset) {
        if (offset == 0) return "AUJ.";
        if (offset == 1) return "DEMAIN";
        return date.format(DateTimeFormatter.ofPattern("EEE", Locale.FRANCE))
            .toUpperCase(Locale.FRANCE);
    }

    private static LocalDate defaultForecastDay(ForecastOverview overview) {
        LocalDate today = overview.fetchedAt.toLocalDate();
        // À partir de 20 h, le jour affiché par défaut est le lendemain.
        return overview.fetchedAt.getHour() >= 20 ? today.plusDays(1) : today;
    }

    /**
     * One cell per forecast hour with time, wind, gust and compass, using a dash when wind or gust
     * is missing. Cells are highlighted when their hour falls in the recommended window, start
     * included and end excluded: a window from 13 h to 16 h highlights 13 h, 14 h and 15 h.
     */
    private void renderHourlyCells(ForecastSeries series) {
        forecastHourlyContainer.removeAllViews();
        for (ForecastHour hour : series.hours) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            boolean greenWindow = series.recommendedWindow != null
                && !hour.time.isBefore(series.recommendedWindow.start)
                && hour.time.isBefore(series.recommendedWindow.end);
            cell.setBackgroundResource(greenWindow
                ? R.drawable.bg_hour_cell_fonce : R.drawable.bg_hour_cell);
            cell.setPadding(dp(8), dp(8), dp(8), dp(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(76),
                LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(7);
            forecastHourlyContainer.addView(cell, params);
            cell.addView(forecastText(hour.time.format(
                DateTimeFormatter.ofPattern("HH'h'", Locale.FRANCE)),
                12, R.color.lake_blue_dark, true));
            cell.addView(forecastText(hour.hasWind()
                ? WindUnits.format(hour.wind, displayKmh) : "—", 15, R.color.navy, true));
            cell.addView(forecastText(hour.hasGust()
                ? "raf. " + WindUnits.format(hour.gust, displayKmh) : "raf. —",
                10, R.color.warning_orange, false));
            cell.addView(forecastText(hour.compass(), 11, R.color.muted, true));
        }
    }

    /**
     * Lists cards for the selected spot: the displayed series first and highlighted, then every
     * other series of that spot whose station is allowed. For passy_ilettes it adds two cards that
     * open external pages. Tapping a series card makes it the displayed forecast point.
     */
    private void renderForecastDetails(ForecastOverview overview, ForecastSeries selectedSeries) {
        forecastDetailsContainer.removeAllViews();
        forecastDetailsTitle.setText("BALISES & ACCÈS UTILES · "
            + Stations.spotName(selectedForecastSpot).toUpperCase(Locale.FRANCE));
        if (selectedSeries != null) {
            addRelatedForecastCard(selectedSeries, true);
        }
        for (ForecastSeries series : overview.series) {
            if (series.spotId.equals(selectedForecastSpot)
                && AccessManager.stationAllowed(this, series.stationId)
                && (selectedSeries == null || !series.stationId.equals(selectedSeries.stationId))) {
                addRelatedForecastCard(series, false);
            }
        }
        if ("passy_ilettes".equals(selectedForecastSpot)) {
            addExternalForecastCard("SALLANCHES — INFOCLIMAT",
                "Voir la station officielle ↗", SOURCE_INFOCLIMAT_SALLANCHES);
            addExternalForecastCard("WEBCAM DU LAC DE PASSY",
                "Voir les conditions en direct ↗", SOURCE_WEBCAM_PASSY);
        }
    }

    private void addRelatedForecastCard(ForecastSeries series, boolean selected) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        card.setBackgroundResource(selected
            ? R.drawable.bg_hour_cell_fonce : R.drawable.bg_card);
        card.setElevation(dp(2));
        card.setPadding(dp(16), dp(13), dp(16), dp(13));
        card.setOnClickListener(view -> selectForecastPoint(series.stationId));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(8);
        forecastDetailsContainer.addView(card, cardParams);
        TextView location = forecastText(series.locationName, 13,
            R.color.lake_blue_dark, true);
        location.setLetterSpacing(.04f);
        card.addView(location);
        TextView state = forecastText(selected
            ? "PRÉVISION AFFICHÉE"
            : series.liveStationId == null
                ? "POINT MODÈLE · toucher pour afficher"
                : "RELEVÉ LIVE LOCAL · toucher pour afficher la prévision",
            10, R.color.muted, false);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        stateParams.topMargin = dp(2);
        card.addView(state, stateParams);
        // The live reading comes from the last current report, keyed by the series' liveStationId;
        // a missing or stale snapshot shows that no current reading is available.
        WindSnapshot snapshot = currentReport != null && series.liveStationId != null
            ? currentReport.get(series.liveStationId) : null;
        TextView live = forecastText(series.liveStationId == null
                ? "Prévision modèle à la position de Sallanches"
                : snapshot == null || snapshot.stale
                    ? "Relevé actuel indisponible"
                    : "Relevé actuel : "
                        + WindUnits.format(snapshot.average30, displayKmh)
                        + " · raf. " + WindUnits.format(snapshot.gust30, displayKmh)
                        + " · " + snapshot.compass(),
            13, R.color.lake_blue_dark, true);
        LinearLayout.LayoutParams liveParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        liveParams.topMargin = dp(4);
        card.addView(live, liveParams);
    }

    /**
     * Returns the series of the spot whose station id was saved by selectForecastPoint; when no
     * series matches the saved id, it falls back to the overview's default series for the spot.
     */
    private ForecastSeries selectedForecastSeries(
        ForecastOverview overview, String spotId) {
        SharedPreferences preferences = getSharedPreferences("wing_alert", MODE_PRIVATE);
        String selectedStation = preferences.getString(
            PREF_FORECAST_POINT_PREFIX + spotId, "");
        for (ForecastSeries series : overview.series) {
            if (series.spotId.equals(spotId) && series.stationId.equals(selectedStation)) {
                return series;
            }
        }
        return overview.seriesFor(spotId);
    }

    /**
     * The choice is stored per spot, so each zone remembers its own forecast point across
     * launches.
     */
    private void selectForecastPoint(String stationId) {
        getSharedPreferences("wing_alert", MODE_PRIVATE).edit()
            .putString(PREF_FORECAST_POINT_PREFIX + selectedForecastSpot, stationId)
            .apply();
        if (currentForecast != null) renderForecast(currentForecast);
    }

    private void addExternalForecastCard(String title, String subtitle, String url) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setElevation(dp(2));
        card.setPadding(dp(16), dp(13), dp(16), dp(13));
        card.setOnClickListener(view -> openSource(url));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        forecastDetailsContainer.addView(card, params);
        card.addView(forecastText(title, 11, R.color.muted, true));
        TextView link = forecastText(subtitle, 13, R.color.lake_blue_dark, true);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        linkParams.topMargin = dp(4);
        card.addView(link, linkParams);
    }

    /**
     * Hour with the strongest wind among hours that have a wind value; ties keep the earliest hour
     * because the comparison is strict, and null means no hour had wind.
     */
    private ForecastHour maximumWindHour(ForecastSeries series) {
        ForecastHour result = null;
        for (ForecastHour hour : series.hours) {
            if (hour.hasWind() && (result == null || hour.wind > result.wind)) result = hour;
        }
        return result;
    }

    /**
     * Without a window, or with no hours, the peak hour's direction is shown, or a dash when there
     * is no peak. Otherwise it shows the arrow and compass of the first hour in the window and the
     * compass of the last, as in "↗ SW → W". If no hour falls inside the window, the window's own
     * compass is used.
     */
    private String directionSummary(
        ForecastSeries series, ForecastWindow window, ForecastHour peak) {
        if (window == null || series.hours.isEmpty()) {
            return peak == null ? "—"
                : directionArrow(peak.directionDegrees) + " " + peak.compass();
        }
        ForecastHour first = null;
        ForecastHour last = null;
        for (ForecastHour hour : series.hours) {
            if (!hour.time.isBefore(window.start) && hour.time.isBefore(window.end)) {
                if (first == null) first = hour;
                last = hour;
            }
        }
        if (first == null || last == null) return window.compass();
        return directionArrow(first.directionDegrees) + " " + first.compass()
            + " → " + last.compass();
    }

    /**
     * Unknown spot ids give null, which makes the dashboard clear its rows instead of drawing.
     */
    private ForecastViews viewsForSpot(String spotId) {
        if ("leman".equals(spotId)) return forecastLemanViews;
        if ("passy_ilettes".equals(spotId)) return forecastPassyViews;
        if ("martigny".equals(spotId)) return forecastMartignyViews;
        return null;
    }

    private void selectForecastSpot(String spotId) {
        selectedForecastSpot = spotId;
        updateForecastZoneButtons();
        if (currentForecast != null) renderForecast(currentForecast);
    }

    private void updateForecastZoneButtons() {
        updateForecastZoneButton(forecastLemanZoneButton,
            "leman".equals(selectedForecastSpot));
        updateForecastZoneButton(forecastPassyZoneButton,
            "passy_ilettes".equals(selectedForecastSpot));
        updateForecastZoneButton(forecastMartignyZoneButton,
            "martigny".equals(selectedForecastSpot));
    }

    private void updateForecastZoneButton(Button button, boolean selected) {
        button.setBackgroundResource(selected
            ? R.drawable.bg_nav_selected : R.drawable.bg_source_link);
        button.setTextColor(getColor(R.color.lake_blue_dark));
    }

    private TextView forecastText(String value, int sp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(getColor(color));
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }

    /**
     * Converts dp to pixels with the screen density, rounded: at density 2.75, 9 dp gives 24.75,
     * which rounds to 25 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Summarises recent trends over fresh snapshots only, skipping stale ones. A trend of at least
     * 1.2 counts as rising and at most −1.2 as falling. With 3 fresh stations, 2 rising and 1
     * falling, the result says the stations are rising; 1 rising and 1 falling counts as stable.
     */
    private String localTrendNote() {
        if (currentReport == null || currentReport.isEmpty()) {
            return "Tendance locale : en attente de relevés";
        }
        int rising = 0;
        int falling = 0;
        int fresh = 0;
        for (WindSnapshot snapshot : currentReport.all()) {
            if (snapshot.stale) continue;
            fresh++;
            if (snapshot.trend >= 1.2) rising++;
            if (snapshot.trend <= -1.2) falling++;
        }
        if (fresh == 0) return "Tendance locale : relevés trop anciens";
        if (rising > falling && rising > 0) return "Tendance locale récente : les balises montent ↗";
        if (falling > rising && falling > 0) return "Tendance locale récente : les balises baissent ↘";
        return "Tendance locale récente : plutôt stable →";
    }

    private void renderForecastSeries(
        ForecastViews views,
        ForecastSeries series,
        double maximumCurveKnots) {
        // A spot with no series in the overview has its card hidden and its chart left as it was.
        if (series == null) {
            views.card.setVisibility(View.GONE);
            return;
        }
        views.card.setVisibility(View.VISIBLE);
        views.location.setText("Prévision modèle à la position de : " + series.locationName);
        ForecastWindow window = series.recommendedWindow;
        if (window == null) {
            views.recommendation.setText(String.format(Locale.FRANCE,
                "Seuil FONCE : %s · pas de créneau continu de 2 h entre 7 h et 19 h.",
                WindUnits.format(currentForecastThresholdKnots, displayKmh)));
        } else {
            views.recommendation.setText(String.format(Locale.FRANCE,
                "FONCE %s · seuil %s · vent %s · rafale %s · %s",
                forecastDateTimeRange(window),
                WindUnits.format(currentForecastThresholdKnots, displayKmh),
                WindUnits.format(window.averageWind, displayKmh),
                WindUnits.format(window.peakGust, displayKmh),
                window.compass()));
        }
        views.chart.setForecast(series, displayKmh, maximumCurveKnots, currentForecastThresholdKnots);
    }

    /**
     * With an earlier forecast the old data stays visible and only the status text says it could
     * not be updated; without one, all forecast cards and rows are cleared. The status card turns
     * muted in both cases.
     */
    private void renderForecastUnavailable(boolean keepPrevious) {
        if (keepPrevious) {
            forecastStatusTitle.setText("PRÉVISIONS CONSERVÉES");
            forecastStatusDetail.setText(
                "Actualisation impossible pour le moment • dernière lecture affichée");
        } else {
            forecastStatusTitle.setText("PRÉVISIONS INDISPONIBLES");
            forecastStatusDetail.setText("Vérifie la connexion puis réessaie");
            forecastLemanViews.card.setVisibility(View.GONE);
            forecastMartignyViews.card.setVisibility(View.GONE);
            forecastPassyViews.card.setVisibility(View.GONE);
            forecastDetailsContainer.removeAllViews();
            forecastHourlyContainer.removeAllViews();
            forecastDaysContainer.removeAllViews();
        }
        setForecastStatusColor(R.color.muted);
    }

    /**
     * mutate() gives this view its own copy of the background drawable, so changing its colour
     * does not recolour other views that share the resource.
     */
    private void setForecastStatusColor(int colorId) {
        ((GradientDrawable) forecastStatusCard.getBackground().mutate()).setColor(getColor(colorId));
    }

    /**
     * Formats whole hours only, for example a window from 13:00 to 16:00 becomes "13 h–16 h";
     * minutes are dropped.
     */
    private static String forecastTimeRange(ForecastWindow window) {
        return String.format(Locale.FRANCE, "%d h–%d h",
            window.start.getHour(), window.end.getHour());
    }

    private static String forecastDateTimeRange(ForecastWindow window) {
        return window.start.format(DateTimeFormatter.ofPattern("EEE dd MMM", Locale.FRANCE))
            .toUpperCase(Locale.FRANCE) + " · " + forecastTimeRange(window);
    }

    /**
     * Returns the allowed, non-stale snapshot with the highest 30-minute average that is at or
     * above the forecast threshold, or null when none qualifies or no report is loaded.
     */
    private WindSnapshot strongestLiveSnapshot() {
        if (currentReport == null) return null;
        WindSnapshot best = null;
        for (WindSnapshot snapshot : currentReport.all()) {
            if (!AccessManager.stationAllowed(this, snapshot.stationId)) continue;
            if (snapshot.stale || snapshot.average30 < currentForecastThresholdKnots) continue;
            if (best == null || snapshot.average30 > best.average30) best = snapshot;
        }
        return best;
    }

    /**
     * Draws the current-readings page from a copy of the report that holds only allowed stations.
     * AlertDecision picks the status card from that copy and the live threshold; without Pro its
     * text and colour are replaced by the free banner after the decision runs. All history charts
     * share one scale, the highest bucketed history among enabled stations, or among all stations
     * without Pro, so their heights can be compared. The map is updated and the cards are
     * reordered by wind.
     */
    private void render(WindReport report) {
        WindReport visibleReport = new WindReport();
        for (WindSnapshot snapshot : report.all()) {
            if (AccessManager.stationAllowed(this, snapshot.stationId)) visibleReport.put(snapshot);
        }
        AlertDecision decision = AlertDecision.evaluate(
            visibleReport,
            getSharedPreferences("wing_alert", MODE_PRIVATE),
            threshold());
        statusEmoji.setText(decision.emoji);
        statusTitle.setText(decision.title);
        statusSubtitle.setText(decision.subtitle);

        final int color;
        switch (decision.level) {
            case READY: color = getColor(R.color.go_green); break;
            case WATCH: color = getColor(R.color.amber); break;
            case UNAVAILABLE: color = getColor(R.color.muted); break;
            default:
                color = getColor(R.color.calm_blue); break;
        }
        GradientDrawable card = (GradientDrawable) statusCard.getBackground().mutate();
        card.setColor(color);
        if (!AccessManager.isPro(this)) {
            statusEmoji.setText("🌊");
            statusTitle.setText("VENT ACTUEL • GRATUIT");
            statusSubtitle.setText("Toutes les balises sont consultables\n🔒 Prévisions, surveillance et alertes : Pro");
            card.setColor(getColor(R.color.calm_blue));
        }

        List<WindHistoryPoint> vengeronHistory = WindHistoryStore.load(this, "vengeron");
        List<WindHistoryPoint> genthodHistory = WindHistoryStore.load(this, "genthod");
        List<WindHistoryPoint> tropicalHistory = WindHistoryStore.load(this, "tropical");
        List<WindHistoryPoint> nernierHistory = WindHistoryStore.load(this, "nernier");
        List<WindHistoryPoint> evionnazHistory = WindHistoryStore.load(this, "evionnaz");
        List<WindHistoryPoint> passyHistory = WindHistoryStore.load(this, "passy");
        List<WindHistoryPoint> lepignyHistory = WindHistoryStore.load(this, "lepigny");
        boolean freeAccess = !AccessManager.isPro(this);
        double historyScale = 0;
        if (freeAccess || vengeronSwitch.isChecked()) historyScale = Math.max(historyScale, historyMaximum(vengeronHistory));
        if (freeAccess || genthodSwitch.isChecked()) historyScale = Math.max(historyScale, historyMaximum(genthodHistory));
        if (freeAccess || tropicalSwitch.isChecked()) historyScale = Math.max(historyScale, historyMaximum(tropicalHistory));
        if (freeAccess || nernierSwitch.isChecked()) historyScale = Math.max(historyScale, historyMaximum(nernierHistory));
        if (freeAccess || evionnazSwitch.isChecked()) historyScale = Math.max(historyScale, historyMaximum(evionnazHistory));
        if (freeAccess || passySwitch.isChecked()) historyScale = Math.max(historyScale, historyMaximum(passyHistory));
        if (freeAccess || lepignySwitch.isChecked())
            historyScale = Math.max(historyScale, historyMaximum(lepignyHistory));

        renderStation(vengeronViews, visibleReport.get("vengeron"), vengeronHistory, historyScale);
        renderStation(genthodViews, visibleReport.get("genthod"), genthodHistory, historyScale);
        renderStation(tropicalViews, visibleReport.get("tropical"), tropicalHistory, historyScale);
        renderStation(nernierViews, visibleReport.get("nernier"), nernierHistory, historyScale);
        renderStation(evionnazViews, visibleReport.get("evionnaz"), evionnazHistory, historyScale);
        renderStation(passyViews, visibleReport.get("passy"), passyHistory, historyScale);
        renderStation(lepignyViews, visibleReport.get("lepigny"), lepignyHistory, historyScale);
        stationMap.setReport(visibleReport, displayKmh, threshold());
        sortStationCards(visibleReport);
    }

    private static double historyMaximum(List<WindHistoryPoint> history) {
        return WindHistoryBuckets.build(history).maximumKnots;
    }

    /**
     * Orders the station cards by descending 30-minute average wind. Stale, missing or NaN
     * readings sort last, and ties keep the listed order because List.sort is stable. The cards
     * are removed, then inserted one after another just before the footer notice, so the footer
     * and cards must share one LinearLayout parent.
     */
    private void sortStationCards(WindReport report) {
        List<StationViews> stations = new ArrayList<>();
        stations.add(vengeronViews);
        stations.add(genthodViews);
        stations.add(tropicalViews);
        stations.add(nernierViews);
        stations.add(evionnazViews);
        stations.add(passyViews);
        stations.add(lepignyViews);
        stations.sort((first, second) -> Double.compare(
            sortableWind(report.get(second.stationId)),
            sortableWind(report.get(first.stationId))));

        View footer = findViewById(R.id.currentFooterNotice);
        LinearLayout root = (LinearLayout) footer.getParent();
        for (StationViews station : stations) root.removeView(station.card);
        int footerIndex = root.indexOfChild(footer);
        for (StationViews station : stations) {
            root.addView(station.card, footerIndex++);
        }
    }

    private static double sortableWind(WindSnapshot snapshot) {
        if (snapshot == null || snapshot.stale || Double.isNaN(snapshot.average30)) {
            return Double.NEGATIVE_INFINITY;
        }
        return snapshot.average30;
    }

    /**
     * Fills one station card. A station AccessManager does not allow is hidden and gets no
     * history. A missing snapshot shows dashes and an unavailable note. The secondary text prefers
     * water temperature when it is a number, then a source label picked by station id. For passy
     * and lepigny a sampleCount of 0 or 1 reads as a single current reading, and more reads as a
     * rolling average.
     */
    private void renderStation(StationViews views, WindSnapshot snapshot,
                               List<WindHistoryPoint> history, double historyScale) {
        if (!AccessManager.stationAllowed(this, views.stationId)) {
            views.card.setVisibility(View.GONE);
            return;
        }
        views.history.setHistory(history, displayKmh, historyScale);
        if (snapshot == null) {
            views.wind.setText("—");
            views.gust.setText("—");
            views.direction.setText("—");
            views.detail.setText("Mesures momentanément indisponibles");
            views.update.setText("Dernière mesure : —");
            return;
        }

        views.wind.setText(String.format(Locale.FRANCE, "%.1f",
            WindUnits.fromKnots(snapshot.average30, displayKmh)));
        views.gust.setText(String.format(Locale.FRANCE, "%.1f",
            WindUnits.fromKnots(snapshot.gust30, displayKmh)));
        views.direction.setText(
            directionArrow(snapshot.directionDegrees) + " " + snapshot.compass());

        String secondary;
        if (!Double.isNaN(snapshot.waterTemperature)) {
            secondary = String.format(Locale.FRANCE, "Eau %.1f °C", snapshot.waterTemperature);
        } else if ("evionnaz".equals(snapshot.stationId)) {
            secondary = "MétéoSuisse • Evionnaz";
        } else if ("passy".equals(snapshot.stationId)) {
            secondary = snapshot.sampleCount <= 1
                ? "FFVL • relevé actuel" : "FFVL • moyenne glissante";
        } else if ("lepigny".equals(snapshot.stationId)) {
            secondary = snapshot.sampleCount <= 1
                ? "Pioupiou / OpenWindMap • relevé actuel"
                : "Pioupiou / OpenWindMap • moyenne glissante";
        } else {
            secondary = "Eau —";
        }
        String warning = snapshot.stale ? "⚠ mesure ancienne  •  " : "";
        views.detail.setText(String.format(Locale.FRANCE, "%sTendance %s  •  %s",
            warning, snapshot.trendLabel(), secondary));
        views.update.setText("Dernière mesure : " + snapshot.latestTime.format(
            DateTimeFormatter.ofPattern("dd/MM à HH:mm")));
    }

    /**
     * Maps a bearing to one of eight arrows in 45° sectors centred on each arrow, with "•" for NaN
     * or infinite input. 100° gives floor(122.5 / 45) = 2, so "→"; 350° gives 8, which wraps with
     * % 8 to 0, "↑". A negative bearing such as −30° gives floor(−0.17) = −1, and −1 % 8 = −1, so
     * 8 is added to reach 7, "↖".
     */
    private static String directionArrow(double degrees) {
        if (!Double.isFinite(degrees)) return "•";
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        int index = (int) Math.floor((degrees + 22.5) / 45.0) % arrows.length;
        return arrows[index < 0 ? index + arrows.length : index];
    }

    /**
     * Shows the unavailable status card with the error message, or a retry hint when the message
     * is null.
     */
    private void renderUnavailable(String message) {
        statusEmoji.setText("📡");
        statusTitle.setText("STATION INDISPONIBLE");
        statusSubtitle.setText(message == null ? "Réessaie dans quelques minutes" : message);
        ((GradientDrawable) statusCard.getBackground().mutate()).setColor(getColor(R.color.muted));
    }

    /**
     * Asks for POST_NOTIFICATIONS only for Pro users on API 33 or later when it is not yet
     * granted; earlier releases need no runtime request.
     */
    private void requestNotificationPermission() {
        if (!AccessManager.isPro(this)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION);
        }
    }


    /**
     * Groups one station card's views with the station id used to look up its snapshot, check
     * AccessManager.stationAllowed and sort the cards.
     */
    private static final class StationViews {
        final String stationId;
        final View card;
        final TextView wind;
        final TextView gust;
        final TextView direction;
        final TextView detail;
        final TextView update;
        final WindHistoryView history;

        StationViews(String stationId, View card, TextView wind, TextView gust,
                     TextView direction, TextView detail, TextView update,
                     WindHistoryView history) {
            this.stationId = stationId;
            this.card = card;
            this.wind = wind;
            this.gust = gust;
            this.direction = direction;
            this.detail = detail;
            this.update = update;
            this.history = history;
        }
    }

    /**
     * Groups one forecast spot's card, location and recommendation labels, chart and its
     * horizontal scroll container; viewsForSpot picks one by spot id.
     */
    private static final class ForecastViews {
        final View card;
        final TextView location;
        final TextView recommendation;
        final ForecastChartView chart;
        final HorizontalScrollView scroll;

        ForecastViews(View card, TextView location, TextView recommendation,
                      ForecastChartView chart, HorizontalScrollView scroll) {
            this.card = card;
            this.location = location;
            this.recommendation = recommendation;
            this.chart = chart;
            this.scroll = scroll;
        }
    }
}
