/*
 * Runs inclinometer measurement sessions over a Bluetooth connection and stores their results,
 * pausing for user decisions through bus events. An action event picks the job: connect,
 * disconnect, an angle survey or a twisting survey; each survey first loads its borehole into a
 * shared field. The survey methods drive the zond with command packets through the shared
 * connection and put a blocking dialog event to the user at each depth. They then read the answer
 * from a shared field, which the dialog-result handler fills before waking them on uiLock. Angle
 * surveys make a first pass and a 180 pass over the same depths, then check and accumulate shifts
 * in calcDeltas before saving; twisting surveys go out from the lower measurable limit and back,
 * then correct each reading by the starting point's second value. Each survey closes the
 * connection in finally, and a caught failure is shown to the user and posted as a failed
 * measurement.
 */
package org.brironex.usm.deviceInteraction.services;

import android.util.Log;
import android.util.Pair;

import de.halfbit.tinybus.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.commands.GetIncAngle;
import org.brironex.usm.deviceInteraction.commands.GetRotateAngle;
import org.brironex.usm.deviceInteraction.commands.GetSerial;
import org.brironex.usm.deviceInteraction.commands.GetType;
import org.brironex.usm.deviceInteraction.commands.GetZondStatus;
import org.brironex.usm.deviceInteraction.commands.PowerZondOff;
import org.brironex.usm.deviceInteraction.commands.PowerZondOn;
import org.brironex.usm.deviceInteraction.commands.SetIncMeasModeSimple;
import org.brironex.usm.deviceInteraction.commands.SetIncMeasModeStab;
import org.brironex.usm.deviceInteraction.commands.SetIndicator;
import org.brironex.usm.deviceInteraction.commands.SetRotateMeasMode;
import org.brironex.usm.deviceInteraction.commands.StartCalculationOffsetGiro;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.events.ExitEvent;
import org.brironex.usm.events.MeasureActionEvent;
import org.brironex.usm.events.MeasureDialogEvent;
import org.brironex.usm.events.MeasureDialogResultEvent;
import org.brironex.usm.events.MeasureDoneEvent;
import org.brironex.usm.events.MeasureLogEvent;
import org.brironex.usm.exceptions.BluetoothDisabledException;
import org.brironex.usm.exceptions.BluetoothUnavailableException;
import org.brironex.usm.exceptions.CalculationException;
import org.brironex.usm.exceptions.PacketException;
import org.brironex.usm.exceptions.ProtocolException;
import org.brironex.usm.exceptions.TimeoutException;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.DeviceInfoService;
import org.brironex.usm.services.MeasurementsService;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.utils.UsmUtils;

import static java.lang.Math.abs;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;
import static org.brironex.usm.deviceInteraction.Consts.ANGLE_AXIS_DELTA;
import static org.brironex.usm.deviceInteraction.Consts.INC_ANGLE_AVG_DELTA_1;
import static org.brironex.usm.deviceInteraction.Consts.SERVICE_ATTEMPTS;
import static org.brironex.usm.deviceInteraction.Consts.TIMEOUT_SLEEP_3000;
import static org.brironex.usm.deviceInteraction.Consts.TWISTING_ANGLE_ZERO_DELTA_1;
import static org.brironex.usm.deviceInteraction.Consts.TWISTING_ANGLE_ZERO_DELTA_2;

/**
 * Singleton scope gives one shared instance, so the borehole, the last dialog answer and the
 * connection held in its fields are shared by every action it handles.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DeviceInteractionService {
  private final String ACTIONS_QUEUE = "MeasurementsService.UserActions";
  private final String DIALOGS_QUEUE = "MeasurementsService.Dialogs";

  @App
  UsmApp app;

  @Bean
  MeasurementsService measurementsService;
  @Bean
  BoreholesService boreholesService;
  @Bean
  DeviceInfoService deviceInfoService;

  /**
   * Replaced in init once app is injected; anything that reads it earlier sees the instance built
   * without arguments.
   */
  public Connection conn = new Connection();

  /**
   * Last dialog answer, written by onMeasurementDialogResultEvent before it notifies uiLock and
   * read right after each blocking dialog. A progress dialog does not wait, so after one this
   * keeps the previous answer until the user presses a button on it; the zond-status polling loops
   * rely on that to notice EXIT.
   */
  private MeasureDialogResultEvent dialogResultEvent;
  /**
   * Borehole of the current survey, loaded by onMeasureActionEvent before angleMeasurement or
   * twistingMeasurement starts; calcDeltas also reads its step.
   */
  private BoreholeEntity borehole = null;

  /**
   * Monitor shared by measureDialogEvent, which waits on it, and onMeasurementDialogResultEvent,
   * which notifies it.
   */
  private Object uiLock = new Object();

  /**
   * Runs after injection, so app is available for the connection and the bus registration; from
   * here on this bean receives its subscribed events.
   */
  @AfterInject
  public void init() {
    conn = new Connection(app);
    app.getBus().register(this);
  }

  /**
   * Unregisters from the bus when the instance is finalized.
   */
  @Override
  public void finalize() {
    app.getBus().unregister(this);
  }

  void measureUiEvent(MeasureDoneEvent e) {
    app.getBus().post(e);
  }

  /**
   * Posts the text as a MeasureLogEvent; used for timeouts, parse failures, reported exceptions
   * and the connected message.
   */
  void measureLogEvent(String msg) {
    app.getBus().post(new MeasureLogEvent(msg));
  }

  // Non-progress dialogs block until the dialog result event arrives
  public void measureDialogEvent(DialogData dialogData) {
    try {
      // Posted while holding uiLock, so the answer cannot notify before wait releases it.
      synchronized (uiLock) {
        app.getBus().post(new MeasureDialogEvent(dialogData));
        if (!dialogData.getProgress()) {
          uiLock.wait();
        }
      }
    } catch (InterruptedException e) {
      // If interrupted, the wait ends early and dialogResultEvent keeps whatever answer it held
      // before.
      Log.e(getClass().getName(), e.getMessage());
    }
  }

  /**
   * Logs the message, shows it in a warning dialog and blocks until the user answers, then posts
   * MEASUREMENT_FAILED.
   */
  private void onException(Exception e) {
    measureLogEvent(e.getMessage());
    measureDialogEvent(new DialogData().msg(e.getMessage())
      .positive(DialogAction.OK, app.str(R.string.btn_exit))
      .icon(DialogIcon.WARNING));
    measureUiEvent(MeasureDoneEvent.MEASUREMENT_FAILED);
  }

  /**
   * Bluetooth must be available and enabled for every action, DISCONNECT_ALL included; otherwise
   * the matching exception is raised before the switch. Only ProtocolException is caught here and
   * routed to onException.
   */
  @Subscribe(mode = 1, queue = ACTIONS_QUEUE)
  public void onMeasureActionEvent(MeasureActionEvent action) {

    try {
      if (!conn.getBt().isBluetoothAvailable()) {
        throw new BluetoothUnavailableException(app.str(R.string.msg_measure_bluetooth_unavailable));
      }
      if (!conn.getBt().isBluetoothEnabled()) {
        throw new BluetoothDisabledException(app.str(R.string.msg_measure_bluetooth_disabled));
      }

      switch (action.getType()) {
        case CONNECT_INCLINOMETER:
          connectToInclinometer();
          break;
        case DISCONNECT_ALL:
          conn.disconnect();
          break;
        case ANGLE_MEASUREMENT:
          try {
            // A failed lookup is reported and the break skips the survey, so it is not started
            // without its borehole loaded.
            borehole = boreholesService.getById(action.getBoreholeId());
          } catch (SQLException e) {
            onException(e);
            break;
          }
          angleMeasurement();
          break;
        case TWISTING_MEASUREMENT:
          try {
            borehole = boreholesService.getById(action.getBoreholeId());
          } catch (SQLException e) {
            onException(e);
            break;
          }
          twistingMeasurement();
          break;
      }
    } catch (ProtocolException e) {
      onException(e);
    }
  }

  /**
   * Dialog answers arrive on a queue of their own, separate from ACTIONS_QUEUE, while the action
   * handler sits blocked in measureDialogEvent waiting on uiLock.
   */
  @Subscribe(mode = 1, queue = DIALOGS_QUEUE)
  public void onMeasurementDialogResultEvent(MeasureDialogResultEvent event) {
    // Stored before notifyAll, so the waiter that wakes reads this answer.
    dialogResultEvent = event;
    synchronized (uiLock) {
      uiLock.notifyAll();
    }
  }

  /**
   * On app exit the Bluetooth link is dropped directly, whatever survey is in progress.
   */
  @Subscribe(mode = 1)
  public void onExitEvent(ExitEvent event) {
    if (conn != null) {
      conn.getBt().disconnect();
    }
  }

  /**
   * Finds and connects an inclinometer, or reuses the device already connected; the progress
   * dialog here does not block. Each paired device is tried in turn: once connected, its type and
   * serial are read and saved, and it must be an inclinometer. The first device that passes gets
   * the CONNECTED indicator and ends the search. Returns null when none qualifies, which both
   * survey methods treat as not found.
   */
  public Device connectToInclinometer() {
    measureDialogEvent(new DialogData().progress(true)
      .msg(app.str(R.string.msg_measure_device_search)));
    Device result = null;
    if (!conn.isDeviceConnected()) {
      for (Device device : deviceInfoService.getPairedDevices()) {
        try {
          if (conn.connectToDevice(device)) {
            conn.sendAndWait(new GetType(conn));
            // The type arrives as a decimal number in text; a non-numeric reply throws
            // NumberFormatException, caught below like any other failure.
            conn.getDevice().setType(Device.Type.valueOf(Integer.parseInt(conn.getResponse().getData())));

            conn.sendAndWait(new GetSerial(conn));
            conn.getDevice().setSerial(conn.getResponse().getData());
            // Saved before the type check, so a rejected device's type and serial are stored as
            // well.
            deviceInfoService.save(conn.getDevice());

            if (!Device.Type.INCLINOMETER.equals(conn.getDevice().getType())) {
              throw new ProtocolException(
                String.format(app.str(R.string.msg_measure_unsupported_device), conn.getDevice().getType().id));
            }

            deviceInfoService.save(conn.getDevice());

            conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.CONNECTED), SERVICE_ATTEMPTS);

            result = conn.getDevice();
            break;
          }
        } catch (Exception e) {
          // A failure on one device is reported, blocking until the user answers, and the loop
          // moves on to the next paired device.
          onException(e);
        }
      }
    } else {
      result = conn.getDevice();
    }
    // Also reached when the device was already connected, so the connected message is shown on
    // each call.
    if (result != null) {
      String msg = String.format(app.str(R.string.msg_measure_connected_to_inclinometer), conn.getDevice().getSerial());
      measureLogEvent(msg);
      measureDialogEvent(new DialogData().progress(true).msg(msg));
    }
    return result;
  }

  /**
   * Resends the packet until one send succeeds. Only TimeoutException is caught: it is logged, and
   * if the packet implements UserExceptionHandler the user picks retry or exit. Exit calls onExit
   * and raises ProtocolException with the handler's message. A packet without that interface is
   * resent after each timeout without asking, and other exceptions from sendAndWait pass straight
   * out.
   */
  private void sendWithUserHandle(Packet packet) throws ProtocolException {
    boolean complete = false;
    while (!complete) {
      try {
        conn.sendAndWait(packet);
        complete = true;
      } catch (TimeoutException ex) {
        measureLogEvent(ex.getMessage());
        if (packet instanceof UserExceptionHandler) {
          UserExceptionHandler handler = (UserExceptionHandler) packet;
          handler.onException();
          measureDialogEvent(new DialogData().msg(handler.getMessage())
            .positive(DialogAction.RETRY, app.str(R.string.btn_retry_attempt))
            .negative(DialogAction.EXIT, app.str(R.string.btn_exit))
            .icon(DialogIcon.QUESTION));
          // Read right after the blocking dialog; RETRY goes round the loop and sends the same
          // packet again.
          if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
            handler.onExit();
            throw new ProtocolException(handler.getMessage());
          }
        }
      }
    }
  }

  /**
   * Runs a two-pass angle survey and saves it. After connecting, the zond is powered and set to
   * stabilized or simple mode by the user's choice, then polled until ready. The first pass reads
   * X and Y at each depth from the upper limit, decreasing by step, until below the lower
   * measurable limit. The 180 pass repeats the same depths, checks each against the first reading
   * and stores it as the 180 values. The data then goes through calcDeltas and is saved.
   */
  public void angleMeasurement() {
    try {

      if (connectToInclinometer() == null) {
        throw new ProtocolException(app.str(R.string.msg_measure_inclinometer_not_found));
      }

      MeasurementEntity measurement = new MeasurementEntity(borehole);
      measurement.setInclinometerSerial(conn.getDevice().getSerial());

      sendWithUserHandle(new PowerZondOn(conn));
      Thread.sleep(TIMEOUT_SLEEP_3000);
      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_ON), SERVICE_ATTEMPTS);

      measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_wait_for_stabilize))
        .positive(DialogAction.OK, app.str(R.string.btn_yes))
        .negative(DialogAction.CANCEL, app.str(R.string.btn_no)));
      // OK means yes to stabilization, and the choice is recorded on the measurement.
      if (DialogAction.OK.equals(dialogResultEvent.getResult())) {
        sendWithUserHandle(new SetIncMeasModeStab(conn));
        measurement.setStabilizationUsed(true);
      } else {
        sendWithUserHandle(new SetIncMeasModeSimple(conn));
      }
      Thread.sleep(TIMEOUT_SLEEP_3000);

      // The second argument to getDepthMultiplier compares depth with the upper limit, so it is
      // false here and at every point at the upper limit.
      Float depth = borehole.getUpperLimit();

      conn.sendAndWait(
        new SetIndicator(conn, SetIndicator.getDepthMultiplier(depth, !depth.equals(borehole.getUpperLimit())))
          .appendDepthData(depth), SERVICE_ATTEMPTS);

      measureDialogEvent(new DialogData()
        .msg(String.format(app.str(R.string.msg_measure_init_and_set_zond_by_axis), depth))
        .positive(DialogAction.CONTINUE, app.str(R.string.btn_continue))
        .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
      // EXIT aborts with a ProtocolException, which the outer catch reports before finally
      // disconnects.
      if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
        throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
      }

      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ANGLE_MEASUREMENT_STARTED), SERVICE_ATTEMPTS);

      measureDialogEvent(new DialogData().progress(true)
        .msg(app.str(R.string.msg_measure_zond_wait))
        .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
      // Polls status with a TIMEOUT_SLEEP_3000 millisecond pause until isReady. Besides readiness
      // or an exception, the loop ends only when the user presses EXIT on the non-blocking
      // progress dialog above, which updates dialogResultEvent; until then that field still holds
      // CONTINUE from the previous dialog.
      do {
        sendWithUserHandle(new GetZondStatus(conn));
        Thread.sleep(TIMEOUT_SLEEP_3000);

        if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
          throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
        }
      } while (!GetZondStatus.isReady(conn.getResponse()));

      measureDialogEvent(new DialogData().progress(true)
        .msg(app.str(R.string.msg_measure_device_measurement)));
      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_READY), SERVICE_ATTEMPTS);

      // is180Axis marks the second pass; measurementsData is keyed by depth, so the second pass
      // finds the first pass's entry for that depth; lastAngles holds the previous accepted
      // reading for display.
      boolean is180Axis = false;
      Map<Float, AnglesDataEntity> measurementsData = new HashMap<Float, AnglesDataEntity>();
      Pair<Float, Float> lastAngles = null;
      // Runs while depth is at or above the lower measurable limit, or while still on the first
      // pass. E.g. upper 10, lower 8, step 1: first pass 10, 9, 8; then 7 resets depth to 10 and
      // sets is180Axis; second pass 10, 9, 8; then 7 ends the loop.
      while (!(depth < borehole.getLowerMeasurableLimit()) || !is180Axis) {

        conn.sendAndWait(
          new SetIndicator(conn, SetIndicator.getDepthMultiplier(depth, !depth.equals(borehole.getUpperLimit())))
            .appendDepthData(depth), SERVICE_ATTEMPTS);

        // The first point of the first pass gets no prompt, since the init dialog above already
        // asked for the zond to be set there; at the upper limit on the 180 pass the rotate prompt
        // is shown instead.
        if (!depth.equals(borehole.getUpperLimit()) || is180Axis) {
          String data = "";
          if (lastAngles != null) {
            data = String.format("%s X = %7.4f, %s Y = %7.4f", app.str(R.string.str_angle), lastAngles.first,
              app.str(R.string.str_angle).toLowerCase(), lastAngles.second);
          }
          if (depth.equals(borehole.getUpperLimit()) && is180Axis) {
            measureDialogEvent(
              new DialogData().msg(String.format(app.str(R.string.msg_measure_rotate_and_set_zond), depth)).data(data)
                .positive(DialogAction.CONTINUE, app.str(R.string.btn_measure))
                .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
          } else {
            measureDialogEvent(new DialogData().msg(String.format(app.str(R.string.msg_measure_set_zond), depth)).data(data)
              .positive(DialogAction.CONTINUE, app.str(R.string.btn_measure))
              .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
          }

          if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
            throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
          }
        }

        // Repeats one depth until a reading is accepted; each attempt shows a progress dialog and
        // sends GetIncAngle.
        boolean complete = false;
        while (!complete) {

          measureDialogEvent(new DialogData().progress(true).msg(app.str(R.string.msg_measure_device_measurement)));
          sendWithUserHandle(new GetIncAngle(conn));

          GetIncAngle angleResponse;
          try {
            angleResponse = GetIncAngle.parseResponse(conn.getResponse());
          } catch (PacketException ex) {
            measureLogEvent(ex.getMessage());
            // An unparsable reply is logged and the reading is requested again without asking the
            // user.
            continue;
          }

          // Cleared so a rejected attempt leaves no old reading to show; it is set again only when
          // a reading is accepted.
          lastAngles = null;

          if (angleResponse.isSensorError()) {
            conn.sendAndWait(
              new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_SENSOR));
            measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_sensor_error))
              .positive(DialogAction.RETRY, app.str(R.string.btn_retry_attempt))
              .negative(DialogAction.EXIT, app.str(R.string.btn_exit))
              .icon(DialogIcon.WARNING));
            if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
              angleResponse.onExit();
              throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
            }
            continue;
          }

          // Out of range on either axis: CONTINUE keeps the reading, which then still passes
          // through the vibration check and is stored like any other.
          if (angleResponse.isOutOfRangeX() || angleResponse.isOutOfRangeY()) {
            conn.sendAndWait(
              new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_RANGE));
            measureDialogEvent(new DialogData()
              .msg(String.format(app.str(R.string.msg_measure_outofrange_error),
                angleResponse.isOutOfRangeX() ? app.str(R.string.str_X) : app.str(R.string.str_Y)))
              .positive(DialogAction.CONTINUE, app.str(R.string.btn_continue))
              .negative(DialogAction.EXIT, app.str(R.string.btn_exit))
              .icon(DialogIcon.WARNING));
            if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
              angleResponse.onExit();
              throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
            }
            complete = true;
          }

          // RETRY measures this depth again; CONTINUE accepts the reading despite the variation.
          if (angleResponse.isAngleVariationsExcess()) {
            conn.sendAndWait(
              new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_VIBRO));
            measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_vibration_error))
              .positive(DialogAction.RETRY, app.str(R.string.btn_measure_again))
              .negative(DialogAction.CONTINUE, app.str(R.string.btn_continue))
              .icon(DialogIcon.WARNING));

            if (DialogAction.RETRY.equals(dialogResultEvent.getResult())) {
              complete = false;
              continue;
            }
          }

          complete = true;

          // The first visit to a depth creates its entry from this reading; a second visit is the
          // 180 pass.
          AnglesDataEntity data = measurementsData.get(depth);
          if (data == null) {
            measurementsData.put(depth, new AnglesDataEntity(
              angleResponse.getAngleX(),
              angleResponse.getAngleY(),
              angleResponse.getVariationX(),
              angleResponse.getVariationY(),
              angleResponse.getTemperature(),
              depth
            ));
          } else {
            // On the 180 pass the two readings per axis must be near opposites, with their sum
            // strictly between -ANGLE_AXIS_DELTA and ANGLE_AXIS_DELTA. E.g. X0 = 2.5 and a new X
            // of -2.4 sum to 0.1 and pass if the delta exceeds 0.1, while a new X of 2.4 sums to
            // 4.9. An axis with no stored X0 or Y0 is not checked.
            if ((data.getX0() != null && ((data.getX0() + angleResponse.getAngleX()) >= ANGLE_AXIS_DELTA
              || (data.getX0() + angleResponse.getAngleX()) <= -ANGLE_AXIS_DELTA)) ||
              (data.getY0() != null && ((data.getY0() + angleResponse.getAngleY()) >= ANGLE_AXIS_DELTA
                || (data.getY0() + angleResponse.getAngleY()) <= -ANGLE_AXIS_DELTA))) {
              conn.sendAndWait(
                new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_FACE));
              measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_zond_orientation_failed))
                .positive(DialogAction.RETRY, app.str(R.string.btn_retry_attempt))
                .negative(DialogAction.EXIT, app.str(R.string.btn_exit))
                .icon(DialogIcon.WARNING));

              if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
                angleResponse.onExit();
                throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
              } else {
                complete = false;
                continue;
              }
            } else {
              // Passed the check, so this reading becomes the entry's 180 values.
              data.setValues180(
                angleResponse.getAngleX(),
                angleResponse.getAngleY(),
                angleResponse.getVariationX(),
                angleResponse.getVariationY(),
                angleResponse.getTemperature());
            }
          }

          // Shown alongside the next depth's prompt.
          lastAngles = new Pair<Float, Float>(angleResponse.getAngleX(), angleResponse.getAngleY());
        }

        // The next point is one step lower. Dropping below the lower limit on the first pass
        // restarts at the upper limit for the 180° pass. Depths are kept to the millimetre, so a
        // fractional step does not drift past the lower limit.
        depth = UsmUtils.roundDepth(depth - borehole.getStep());
        if (depth < borehole.getLowerMeasurableLimit() && !is180Axis) {
          depth = borehole.getUpperLimit();
          is180Axis = true;
        }
      }

      // HashMap values come in no depth order; calcDeltas sorts its own copy before using them.
      measurement.setData(measurementsData.values());

      // A CalculationException skips saving and is only logged; the flow still goes on to the
      // power-off question and posts MEASUREMENT_SUCCESS.
      try {
        calcDeltas(measurement);
        measurementsService.saveMeasurement(measurement);
      } catch (CalculationException ex) {
        measureLogEvent(ex.getMessage());
      }

      measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_zond_power_off))
        .positive(DialogAction.OK, app.str(R.string.btn_yes))
        .negative(DialogAction.CANCEL, app.str(R.string.btn_no))
        .icon(DialogIcon.QUESTION));

      // Any answer other than OK skips both power-off commands.
      if (DialogAction.OK.equals(dialogResultEvent.getResult())) {
        conn.sendAndWait(new PowerZondOff(conn), SERVICE_ATTEMPTS);
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
      }

      measureUiEvent(MeasureDoneEvent.MEASUREMENT_SUCCESS);

    } catch (Exception e) {
      onException(e);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Checks and completes the angle data before saving. An axis is unusable if any depth lacks its
   * 0 or 180 value. If both axes are unusable the calculation aborts; if one is, the user may
   * continue with the other alone. For each usable axis a running shift is built per depth. Depths
   * whose DX or DY lies more than INC_ANGLE_AVG_DELTA_1 from that axis's mean are listed, and the
   * user may save anyway or abort. Aborting throws CalculationException.
   */
  public void calcDeltas(final MeasurementEntity measurement) throws CalculationException {
    List<AnglesDataEntity> data = new ArrayList<AnglesDataEntity>(measurement.getData());
    // Sorted by AnglesDataEntity's own ordering; the shift sum below runs in this order, each
    // entry building on the one before it.
    Collections.sort(data);

    Collection<AnglesDataEntity> outOfRangeX = CollectionUtils.select(data, new Predicate<AnglesDataEntity>() {
      @Override
      public boolean evaluate(AnglesDataEntity object) {
        return object.getX0() == null || object.getX180() == null;
      }
    });

    Collection<AnglesDataEntity> outOfRangeY = CollectionUtils.select(data, new Predicate<AnglesDataEntity>() {
      @Override
      public boolean evaluate(AnglesDataEntity object) {
        return object.getY0() == null || object.getY180() == null;
      }
    });

    if (!outOfRangeX.isEmpty() && !outOfRangeY.isEmpty()) {
      measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_calculation_impossible))
        .positive(DialogAction.OK, app.str(R.string.btn_exit)));
      // The message is taken from the dialog data carried back with the answer.
      throw new CalculationException(dialogResultEvent.getDialogData().getMessage());
    } else {
      if (!outOfRangeX.isEmpty()) {
        measureDialogEvent(new DialogData()
          .msg(String.format(app.str(R.string.msg_measure_axis_calculation_impossible), app.str(R.string.str_X)))
          .positive(DialogAction.CONTINUE, app.str(R.string.btn_continue))
          .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
        if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
          throw new CalculationException(app.str(R.string.msg_measure_measurement_aborted));
        }
      }

      if (!outOfRangeY.isEmpty()) {
        measureDialogEvent(new DialogData()
          .msg(String.format(app.str(R.string.msg_measure_axis_calculation_impossible), app.str(R.string.str_Y)))
          .positive(DialogAction.CONTINUE, app.str(R.string.btn_continue))
          .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
        if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
          throw new CalculationException(app.str(R.string.msg_measure_measurement_aborted));
        }
      }
    }

    // Each shift is the previous shift minus step × sin(angle). With step 1 and X angles of 2°
    // then 3°: first shift = -sin 2° ≈ -0.0349, second ≈ -0.0349 - 0.0523 = -0.0872. An axis with
    // gaps gets no shifts at all.
    for (int i = 0; i < data.size(); i++) {
      if (outOfRangeX.isEmpty()) {
        data.get(i).setShiftX((float) (-1f * borehole.getStep() * sin(toRadians(data.get(i).getX()))
          + (i == 0 ? 0 : data.get(i - 1).getShiftX())));
      }
      if (outOfRangeY.isEmpty()) {
        data.get(i).setShiftY((float) (-1f * borehole.getStep() * sin(toRadians(data.get(i).getY()))
          + (i == 0 ? 0 : data.get(i - 1).getShiftY())));
      }
    }

    // Means exist only for usable axes, and a null mean leaves that axis out of the check below.
    // With empty data the float division gives NaN, but there are then no entries to flag.
    Float sumDX = 0f, sumDY = 0f;
    for (AnglesDataEntity entity : data) {
      if (outOfRangeX.isEmpty()) {
        sumDX += entity.getDX();
      }
      if (outOfRangeY.isEmpty()) {
        sumDY += entity.getDY();
      }
    }
    final Float meanDX = outOfRangeX.isEmpty() ? (sumDX / data.size()) : null;
    final Float meanDY = outOfRangeY.isEmpty() ? (sumDY / data.size()) : null;

    // E.g. DX values 0.1, 0.2 and 0.6 have mean 0.3; the last deviates by 0.3 and is flagged if
    // that exceeds INC_ANGLE_AVG_DELTA_1.
    Collection<AnglesDataEntity> outOfAverage = CollectionUtils.select(data, new Predicate<AnglesDataEntity>() {
      @Override
      public boolean evaluate(AnglesDataEntity object) {
        return (meanDX != null && abs(object.getDX() - meanDX) > INC_ANGLE_AVG_DELTA_1) ||
          (meanDY != null && abs(object.getDY() - meanDY) > INC_ANGLE_AVG_DELTA_1);
      }
    });
    if (outOfAverage.isEmpty()) {
      measureDialogEvent(new DialogData().msg(app.str(R.string.msg_measure_done))
        .positive(DialogAction.OK, app.str(R.string.btn_save_results)));
    } else {
      // Joining a one-element array yields the collection's own toString text.
      measureDialogEvent(new DialogData().msg(String.format(app.str(R.string.msg_measure_measurements_is_bad),
        StringUtils.join(new Collection[]{outOfAverage})))
        .positive(DialogAction.OK, app.str(R.string.btn_save_results))
        .negative(DialogAction.EXIT, app.str(R.string.btn_exit))
        .icon(DialogIcon.WARNING));
      if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
        throw new CalculationException(app.str(R.string.msg_measure_measurement_aborted));
      }
    }
  }

  /**
   * Runs a twisting survey out and back, then saves corrected angles. After power-on, rotate mode
   * and StartCalculationOffsetGiro, the zond is polled until ready. Depth starts at the lower
   * measurable limit and grows by step. At the upper limit one reading fills both values and the
   * direction turns, and each depth on the way back adds its 180 value. Sensor, range and parse
   * failures become retry-or-exit prompts, and exit powers the zond off.
   */
  public void twistingMeasurement() {
    try {

      if (connectToInclinometer() == null) {
        throw new ProtocolException(app.str(R.string.msg_measure_inclinometer_not_found));
      }

      sendWithUserHandle(new PowerZondOn(conn));
      Thread.sleep(TIMEOUT_SLEEP_3000);
      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_ON), SERVICE_ATTEMPTS);

      sendWithUserHandle(new SetRotateMeasMode(conn));
      Thread.sleep(TIMEOUT_SLEEP_3000);

      Float depth = borehole.getLowerMeasurableLimit();

      conn.sendAndWait(
        new SetIndicator(conn, SetIndicator.getDepthMultiplier(depth, false)).appendDepthData(depth),
        SERVICE_ATTEMPTS);

      measureDialogEvent(new DialogData()
        .msg(String.format(app.str(R.string.msg_measure_init_and_set_zond), depth))
        .positive(DialogAction.CONTINUE, app.str(R.string.btn_continue))
        .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
      if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
        throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
      }

      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.TWISTING_MEASUREMENT_STARTED), SERVICE_ATTEMPTS);

      sendWithUserHandle(new StartCalculationOffsetGiro(conn));

      measureDialogEvent(new DialogData().progress(true)
        .msg(app.str(R.string.msg_measure_zond_wait))
        .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
      do {
        sendWithUserHandle(new GetZondStatus(conn));
        Thread.sleep(TIMEOUT_SLEEP_3000);

        if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
          throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
        }
      } while (!GetZondStatus.isReady(conn.getResponse()));

      measureDialogEvent(new DialogData().progress(true).msg(app.str(R.string.msg_measure_device_measurement)));
      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_READY), SERVICE_ATTEMPTS);

      boolean ascent = false;
      Map<Float, TwistingDataEntity> twistingData = new HashMap<Float, TwistingDataEntity>();
      Float lastAngle = null;
      // E.g. lower 8, upper 10, step 1: out 8, 9, 10; at 10 ascent is set, back 9, 8; then 7 is
      // below the lower limit with ascent set, which ends the loop.
      while (!(depth < borehole.getLowerMeasurableLimit()) || !ascent) {

        conn
          .sendAndWait(new SetIndicator(conn, SetIndicator.getDepthMultiplier(depth, ascent)).appendDepthData(depth),
            SERVICE_ATTEMPTS);

        // The starting point is not prompted for on the way out, since the init dialog above
        // already covered it; it is prompted for on the way back.
        if (!depth.equals(borehole.getLowerMeasurableLimit()) || ascent) {

          String s = (lastAngle != null) ?
            String.format("%s = %7.4f", app.str(R.string.str_angle), lastAngle) : "";
          measureDialogEvent(new DialogData().msg(String.format(app.str(R.string.msg_measure_set_zond), depth)).data(s)
            .positive(DialogAction.CONTINUE, app.str(R.string.btn_measure))
            .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));

          if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
            throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
          }
        }

        boolean complete = false;
        while (!complete) {
          sendWithUserHandle(new GetRotateAngle(conn));

          // The inner try turns a parse failure into ProtocolException. The outer catch handles it
          // together with sensor and range errors and with any ProtocolException from the
          // indicator sends inside.
          try {
            try {
              GetRotateAngle angleResponse = GetRotateAngle.parseResponse(conn.getResponse());

              if (angleResponse.isSensorError()) {
                conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_SENSOR));
                throw new ProtocolException(app.str(R.string.msg_measure_sensor_error));
              }

              if (angleResponse.isOutOfRange()) {
                conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_RANGE));
                throw new ProtocolException(app.str(R.string.msg_measure_measurement_error));
              }

              if (!ascent) {
                twistingData.put(depth, new TwistingDataEntity(angleResponse.getAngle(), depth));
                if (depth.equals(borehole.getUpperLimit())) {
                  twistingData.get(depth).setValueZ180(angleResponse.getAngle());
                  ascent = true;
                }
              } else {
                twistingData.get(depth).setValueZ180(angleResponse.getAngle());
              }

              lastAngle = angleResponse.getAngle();
              // On the way out, depth grows by one step from the lower limit. The turn happens
              // only when depth equals the upper limit, so the span must be a whole number of
              // steps. After the turn, depth shrinks back past the lower limit, which ends the
              // loop. Depths are kept to the millimetre, so a fractional step still meets the upper
              // limit and the way back finds the way out's depths.
              depth = UsmUtils.roundDepth(depth + (ascent ? -1 : 1) * borehole.getStep());
              complete = true;

            } catch (PacketException e) {
              throw new ProtocolException(String.format(app.str(R.string.msg_measure_inclinometer_response_fail), e.getMessage()));
            }
          } catch (ProtocolException e) {
            measureDialogEvent(new DialogData().msg(e.getMessage())
              .positive(DialogAction.RETRY, app.str(R.string.btn_retry_attempt))
              .negative(DialogAction.EXIT, app.str(R.string.btn_exit)));
            // Exit powers the zond off before aborting. RETRY sends a new GetRotateAngle at the
            // same depth, because depth advances only after a reading is stored.
            if (DialogAction.EXIT.equals(dialogResultEvent.getResult())) {
              conn.sendAndWait(new PowerZondOff(conn));
              conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
              throw new ProtocolException(app.str(R.string.msg_measure_measurement_aborted));
            }
          }
        }
      }

      // The lower-limit entry was read first on the way out and last on the way back. Its getDelta
      // value picks the icon: below TWISTING_ANGLE_ZERO_DELTA_1 sunny, below
      // TWISTING_ANGLE_ZERO_DELTA_2 cloudy, otherwise storm. A NaN delta fails every comparison
      // and leaves NONE.
      TwistingDataEntity zeroTwisting = twistingData.get(borehole.getLowerMeasurableLimit());
      float zeroTwistingDelta = zeroTwisting.getDelta();
      DialogIcon icon = DialogIcon.NONE;
      if (zeroTwistingDelta < TWISTING_ANGLE_ZERO_DELTA_1) {
        icon = DialogIcon.WEATHER_SUNNY;
      } else if (zeroTwistingDelta >= TWISTING_ANGLE_ZERO_DELTA_1 && zeroTwistingDelta < TWISTING_ANGLE_ZERO_DELTA_2) {
        icon = DialogIcon.WEATHER_CLOUDY;
      } else if (zeroTwistingDelta >= TWISTING_ANGLE_ZERO_DELTA_2) {
        icon = DialogIcon.WEATHER_STORM;
      }

      measureDialogEvent(new DialogData().icon(icon)
        .msg(String.format(app.str(R.string.msg_measure_twisting_zero_delta), zeroTwistingDelta))
        .positive(DialogAction.OK, app.str(R.string.btn_yes))
        .negative(DialogAction.CANCEL, app.str(R.string.btn_no)));

      // CANCEL powers the zond off without saving; OK stores each depth's corrected angle. Either
      // way, the power-off pair below follows.
      if (DialogAction.CANCEL.equals(dialogResultEvent.getResult())) {
        conn.sendAndWait(new PowerZondOff(conn));
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
      } else {
        for (TwistingDataEntity entity : twistingData.values()) {
          // The corrected value averages the first reading with the second reading offset by the
          // lower-limit point's second value. E.g. Z0 = 10, Z180 = 12 and that point's Z180 = 1
          // give (10 + 11) / 2 = 10.5.
          entity.setValueZ((entity.getValueZ0() + (entity.getValueZ180() - zeroTwisting.getValueZ180()))/2f);
        }
        boreholesService.saveTwisting(borehole.getId(), twistingData.values());
      }

      conn.sendAndWait(new PowerZondOff(conn));
      conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));

      measureUiEvent(MeasureDoneEvent.MEASUREMENT_SUCCESS);

    } catch (Exception e) {
      onException(e);
    } finally {
      conn.disconnect();
    }
  }
}
