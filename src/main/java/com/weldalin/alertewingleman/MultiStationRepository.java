/*
 * Refreshes every station the user has enabled in parallel and gathers the results into one
 * WindReport, or rebuilds that report from stored snapshots without the network. fetch queues one
 * Callable per enabled station and runs them together. It keeps each snapshot that arrives,
 * tolerates individual failures, and fails only when none succeeds. cached checks the same station
 * ids in the same order and loads each station's last saved snapshot instead.
 */
package com.weldalin.alertewingleman;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MultiStationRepository {
    /**
     * Throws IOException when no station is enabled, when the wait is interrupted, or when every
     * reader failed; in that last case the latest failure is attached as the cause.
     */
    public WindReport fetch(Context context) throws IOException {
        WindReport report = new WindReport();
        List<Callable<WindSnapshot>> readers = new ArrayList<>();
        if (AccessManager.stationEnabled(context, "vengeron")) {
            readers.add(() -> new VengeronRepository().fetch(context));
        }
        if (AccessManager.stationEnabled(context, "genthod")) {
            readers.add(() -> new WindspotsRepository("CHGE08", "genthod", "CREUX-DE-GENTHOD").fetch(context));
        }
        if (AccessManager.stationEnabled(context, "tropical")) {
            readers.add(() -> new WindspotsRepository("CHGE03", "tropical", "TROPICAL / SNG").fetch(context));
        }
        if (AccessManager.stationEnabled(context, "nernier")) {
            readers.add(() -> new WindspotsRepository("CHVD16", "nernier", "NERNIER").fetch(context));
        }
        if (AccessManager.stationEnabled(context, "evionnaz")) {
            readers.add(() -> new MeteoSwissRepository().fetch(context));
        }
        if (AccessManager.stationEnabled(context, "passy")) {
            readers.add(() -> new FfvlPassyRepository().fetch(context));
        }
        if (AccessManager.stationEnabled(context, "lepigny")) {
            readers.add(() -> new PioupiouLepignyRepository().fetch(context));
        }
        if (readers.isEmpty()) {
            throw new IOException("Aucune balise n'est activée");
        }
        // One thread per reader, capped at 6; with all seven stations enabled, one reader waits
        // for a free thread.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(6, readers.size()));
        ExecutionException lastError = null;
        try {
            // invokeAll blocks until every reader has finished and returns futures in queue order,
            // so get below does not wait any further.
            for (Future<WindSnapshot> future : executor.invokeAll(readers)) {
                try {
                    report.put(future.get());
                } catch (ExecutionException error) {
                    // A reader's exception arrives wrapped; only the most recent one is kept, and
                    // the other stations' results are still added.
                    lastError = error;
                }
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag before converting to IOException so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Actualisation interrompue", error);
        } finally {
            // Runs on every path so pool threads do not outlive the call.
            executor.shutdownNow();
        }
        if (report.isEmpty()) {
            throw new IOException("Toutes les balises sont momentanément indisponibles", lastError);
        }
        return report;
    }

    /**
     * Reads stored snapshots only and makes no network call; with no station enabled it returns an
     * empty report.
     */
    public static WindReport cached(Context context) {
        WindReport report = new WindReport();
        // Vengeron uses its own cache accessor; the others load from SnapshotStore by id and
        // display name, which for Evionnaz match what MeteoSwissRepository saves.
        if (AccessManager.stationEnabled(context, "vengeron")) {
            report.put(VengeronRepository.cachedSnapshot(context));
        }
        if (AccessManager.stationEnabled(context, "genthod")) {
            report.put(SnapshotStore.load(context, "genthod", "CREUX-DE-GENTHOD"));
        }
        if (AccessManager.stationEnabled(context, "tropical")) {
            report.put(SnapshotStore.load(context, "tropical", "TROPICAL / SNG"));
        }
        if (AccessManager.stationEnabled(context, "nernier")) {
            report.put(SnapshotStore.load(context, "nernier", "NERNIER"));
        }
        if (AccessManager.stationEnabled(context, "evionnaz")) {
            report.put(SnapshotStore.load(context, "evionnaz", "EVI — Evionnaz"));
        }
        if (AccessManager.stationEnabled(context, "passy")) {
            report.put(SnapshotStore.load(context, "passy", "BATISTOCK"));
        }
        if (AccessManager.stationEnabled(context, "lepigny")) {
            report.put(SnapshotStore.load(context, "lepigny", "LEPIGNY — Pioupiou 213"));
        }
        return report;
    }
}
