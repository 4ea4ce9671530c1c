/*
 * Icons a dialog can show; NONE leaves the image transparent.
 */
package org.brironex.usm.ui.dialog;

public enum DialogIcon {
  INFO,
  WARNING,
  ERROR,
  DELETE,
  SUCCESS,
  QUESTION,
  NONE,
  WEATHER_SUNNY,
  WEATHER_CLOUDY, WEATHER_STORM,
}
