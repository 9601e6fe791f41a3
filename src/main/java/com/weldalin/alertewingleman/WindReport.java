/*
 * Holds the latest snapshot for each station id and answers queries over them. It can list the
 * stations enabled in preferences, optionally limited to one spot. It can also list the fresh
 * stations whose 30-minute average reaches a minimum, or pick the strongest fresh one.
 */
package com.weldalin.alertewingleman;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WindReport {
  /**
   * Keyed by station id, so a later put for the same station replaces the earlier snapshot but
   * keeps its original iteration position.
   */
  private final Map<String, WindSnapshot> snapshots = new LinkedHashMap<>();

  public void put(WindSnapshot snapshot) {
    if (snapshot != null) snapshots.put(snapshot.stationId, snapshot);
  }

  public WindSnapshot get(String stationId) {
    return snapshots.get(stationId);
  }

  public List<WindSnapshot> all() {
    // Returns a read-only copy, so later puts do not appear in it.
    return Collections.unmodifiableList(new ArrayList<>(snapshots.values()));
  }

  public List<WindSnapshot> enabled(SharedPreferences prefs) {
    List<WindSnapshot> result = new ArrayList<>();
    for (WindSnapshot snapshot : snapshots.values()) {
      if (Stations.isEnabled(prefs, snapshot.stationId)) result.add(snapshot);
    }
    return result;
  }

  public List<WindSnapshot> enabled(SharedPreferences prefs, String spotId) {
    List<WindSnapshot> result = new ArrayList<>();
    for (WindSnapshot snapshot : snapshots.values()) {
      if (Stations.spotForStation(snapshot.stationId).equals(spotId)
          && Stations.isEnabled(prefs, snapshot.stationId)) result.add(snapshot);
    }
    return result;
  }

  public List<WindSnapshot> ready(SharedPreferences prefs, double minimumAverage) {
    List<WindSnapshot> result = new ArrayList<>();
    for (WindSnapshot snapshot : enabled(prefs)) {
      // Stale snapshots are left out, whatever their average.
      if (!snapshot.stale && snapshot.average30 >= minimumAverage) result.add(snapshot);
    }
    return result;
  }

  public List<WindSnapshot> ready(SharedPreferences prefs, double minimumAverage, String spotId) {
    List<WindSnapshot> result = new ArrayList<>();
    for (WindSnapshot snapshot : enabled(prefs, spotId)) {
      if (!snapshot.stale && snapshot.average30 >= minimumAverage) result.add(snapshot);
    }
    return result;
  }

  public WindSnapshot strongest(SharedPreferences prefs) {
    WindSnapshot best = null;
    for (WindSnapshot snapshot : enabled(prefs)) {
      // The strict comparison keeps the earlier station when averages are equal; the result is
      // null when no enabled fresh snapshot exists.
      if (!snapshot.stale && (best == null || snapshot.average30 > best.average30)) best = snapshot;
    }
    return best;
  }

  public WindSnapshot strongest(SharedPreferences prefs, String spotId) {
    WindSnapshot best = null;
    for (WindSnapshot snapshot : enabled(prefs, spotId)) {
      if (!snapshot.stale && (best == null || snapshot.average30 > best.average30)) best = snapshot;
    }
    return best;
  }

  public boolean isEmpty() {
    return snapshots.isEmpty();
  }

  public int size() {
    return snapshots.size();
  }
}
