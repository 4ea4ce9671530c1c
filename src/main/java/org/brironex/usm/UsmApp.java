/*
 * Application singleton that gives app-wide access to the database DAOs, the device service, an
 * event bus, shared preferences, string lookup, toasts and dialogs. The annotated DAO and service
 * fields are filled by the UsmApp_ subclass before this onCreate runs. onCreate then records the
 * static instance and calls init, which UsmApp_ overrides to run on a background thread. The bus
 * and preferences are created lazily on first request. Dialog contents are parked in a field while
 * the dialog activity is launched. Lombok @Data adds accessors for the instance fields.
 */
package org.brironex.usm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bettervectordrawable.Convention;
import com.bettervectordrawable.VectorDrawableCompat;
import com.j256.ormlite.dao.Dao;

import de.halfbit.tinybus.Bus;
import de.halfbit.tinybus.TinyBus;

import lombok.Data;
import lombok.ToString;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.brironex.usm.dao.DatabaseHelper;
import org.brironex.usm.deviceInteraction.services.DeviceInteractionService;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.DeviceEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.models.UserEntity;
import org.brironex.usm.ui.DialogActivity_;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;

@EApplication
@Data
@ToString
public class UsmApp extends Application {

  /**
   * The UI format has a two-digit year and no seconds; the file format uses only dashes and
   * underscores between its fields.
   */
  public static final String DATEFORMAT_UI = "dd.MM.yy HH:mm";
  public static final String TIMEFORMAT_UI = "HH:mm:ss";
  public static final String DATEFORMAT_FILE = "yyyy-MM-dd_HH-mm";

  /**
   * Each DAO is looked up in UsmApp_.init_; if that lookup throws, the error is logged and the
   * field stays null.
   */
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<BoreholeEntity, Long> boreholeDao;
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<ProjectEntity, Long> projectDao;
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<UserEntity, Long> userDao;
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<DeviceEntity, Long> deviceDao;
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<MeasurementEntity, Long> measurementDao;
  /**
   * Serves AnglesDataEntity rows despite the field's name.
   */
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<AnglesDataEntity, Long> measurementDataDao;
  @OrmLiteDao(helper = DatabaseHelper.class)
  Dao<TwistingDataEntity, Long> twistingDataDao;

  /**
   * Assigned from DeviceInteractionService_.getInstance_ in UsmApp_.init_.
   */
  @Bean
  DeviceInteractionService bluetoothService;
  TinyBus bus = null;

  AppMode mode = AppMode.NONE;
  DialogData dialogData;

  SharedPreferences prefs = null;

  /**
   * Null until onCreate runs; UsmApp_ keeps its own separate INSTANCE_.
   */
  private static UsmApp instance;

  public static UsmApp getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before init() so code running from init can already reach the instance.
    instance = this;

    init();
  }

  public Bus getBus() {
    // Built from the application context on first call; later calls return the same bus.
    if (bus == null) {
      bus = TinyBus.from(getApplicationContext());
    }
    return bus;
  }

  public SharedPreferences getPrefs() {
    // Uses the default preferences file; the first call creates it and later calls reuse it.
    if (prefs == null) {
      prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    return prefs;
  }

  public String str(int id) {
    return getApplicationContext().getResources().getString(id);
  }

  public void toast(String str) {
    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
  }

  /**
   * Shows a warning-icon dialog with the localized error title and a single OK action.
   */
  public void errorDialog(Context context, String msg) {
    dialog(context, new DialogData().icon(DialogIcon.WARNING).msg(msg).title(str(R.string.title_error)).positive(DialogAction.OK));
  }

  public void dialog(Context context, DialogData dialogData) {
    // Stored before the activity starts, so a second call replaces data the first dialog has not
    // yet shown.
    this.dialogData = dialogData;
    DialogActivity_.intent(context).start();
  }

  // enables vector drawable support for drawables named with the vector suffix
  @Background
  void init() {
    // Scans the fields of R.drawable and keeps the ids whose resource names carry the vector
    // suffix.
    int [] vectorDrawablesIds = VectorDrawableCompat.findVectorResourceIdsByConvention(getResources(), R.drawable.class, Convention.RESOURCE_NAME_HAS_VECTOR_SUFFIX);
    VectorDrawableCompat.enableResourceInterceptionFor(getResources(), vectorDrawablesIds);
  }
}
