/*
 * Base for preference holders; each instance takes the app's SharedPreferences at construction.
 */
package org.brironex.usm.ui.prefs;

import android.content.SharedPreferences;

import org.brironex.usm.UsmApp;

abstract public class AppPrefs {
  SharedPreferences prefs = UsmApp.getInstance().getPrefs();

  public SharedPreferences getPrefs() {
    return prefs;
  }
}
