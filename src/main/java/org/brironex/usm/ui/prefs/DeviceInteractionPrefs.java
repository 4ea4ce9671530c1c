package org.brironex.usm.ui.prefs;

import android.content.SharedPreferences;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class DeviceInteractionPrefs extends AppPrefs {
  @Setter
  @Getter
  boolean showLog = true;

  static final String PREFS_SHOW_LOG = "DeviceInteractionShowLog";

  {
    // Runs after AppPrefs has set prefs and after the field default, so the stored value wins; a
    // missing key keeps the default, true.
    read();
  }

  public void read() {
    showLog = prefs.getBoolean(PREFS_SHOW_LOG, true);
  }

  /**
   * commit blocks until the value is stored.
   */
  public void write() {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(PREFS_SHOW_LOG, showLog);
    editor.commit();
  }
}
