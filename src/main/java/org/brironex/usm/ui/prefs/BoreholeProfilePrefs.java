/*
 * Keeps one borehole's profile chart settings in SharedPreferences: axis visibility, chart type
 * and chosen measurement ids. Each setting is stored under a key built from the borehole id. read
 * loads the values, using defaults for missing keys, write saves all four in one commit, and clear
 * removes those four keys. Measurement ids are stored as a string set, so Long values become
 * strings on write and are parsed back on read, which drops duplicates and ordering.
 */
package org.brironex.usm.ui.prefs;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class BoreholeProfilePrefs extends AppPrefs {

  @Setter
  @Getter
  @EqualsAndHashCode.Exclude
  Transformer TRANSFORM_LONG_TO_STRING =
      new Transformer<Long, String>() {
        @Override
        public String transform(Long input) {
          return String.valueOf(input);
        }
      };

  @Setter
  @Getter
  @EqualsAndHashCode.Exclude
  Transformer TRANSFORM_STRING_TO_LONG =
      new Transformer<String, Long>() {
        @Override
        public Long transform(String input) {
          return Long.valueOf(input);
        }
      };
  @Setter
  @Getter
  boolean showX          = true;
  @Setter
  @Getter
  boolean showY          = true;
  @Setter
  @Getter
  ArrayList<Long> measurementIds = new ArrayList<>();
  @Setter
  @Getter
  ChartType chartType    = ChartType.CUMULATIVE;

  /**
   * %d takes boreholeId: id 7 gives Borehole_7_ProfileShowAxisX. A null id formats as "null",
   * giving one shared key rather than an error.
   */
  static final String PREFS_SHOW_X            = "Borehole_%d_ProfileShowAxisX";
  static final String PREFS_SHOW_Y            = "Borehole_%d_ProfileShowAxisY";
  static final String PREFS_CHART_TYPE        = "Borehole_%d_ProfileChartType";
  static final String PREFS_PROFILE_MEASUREMENT_IDS = "Borehole_%d_ProfileMeasurementIds";


  void BoreholeProfilePrefs(Long boreholeId) {
    read(boreholeId);
  }

  public void read(Long boreholeId) {
    // valueOf throws IllegalArgumentException if the stored text is not a ChartType name. A
    // missing key falls back to CUMULATIVE.
    chartType = ChartType.valueOf(prefs.getString(String.format(PREFS_CHART_TYPE, boreholeId), ChartType.CUMULATIVE.toString()));
    showX = prefs.getBoolean(String.format(PREFS_SHOW_X, boreholeId), true);
    showY = prefs.getBoolean(String.format(PREFS_SHOW_Y, boreholeId), true);
    // A missing set gives an empty list. Each string goes through Long.valueOf, so {"7","12"}
    // becomes 7 and 12 in no fixed order, and a non-numeric entry throws NumberFormatException.
    measurementIds = new ArrayList<>(CollectionUtils.collect(prefs.getStringSet(String.format(PREFS_PROFILE_MEASUREMENT_IDS, boreholeId), new HashSet<String>()), TRANSFORM_STRING_TO_LONG));
  }

  public void write(Long boreholeId) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(String.format(PREFS_SHOW_X, boreholeId), showX);
    editor.putBoolean(String.format(PREFS_SHOW_Y, boreholeId), showY);
    editor.putString(String.format(PREFS_CHART_TYPE, boreholeId), chartType.toString());
    // The list is copied into a new HashSet for storage, so a list such as [3, 3] is saved as the
    // single entry "3".
    editor.putStringSet(String.format(PREFS_PROFILE_MEASUREMENT_IDS, boreholeId), new HashSet(CollectionUtils.collect(measurementIds, TRANSFORM_LONG_TO_STRING)));
    // commit writes synchronously before it returns.
    editor.commit();
  }

  public void clear(Long boreholeId) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(String.format(PREFS_SHOW_X, boreholeId));
    editor.remove(String.format(PREFS_SHOW_Y, boreholeId));
    editor.remove(String.format(PREFS_CHART_TYPE, boreholeId));
    editor.remove(String.format(PREFS_PROFILE_MEASUREMENT_IDS, boreholeId));
    editor.commit();
  }

  public enum ChartType {CUMULATIVE, INCREMENTAL, PLAN}
}
