/*
 * Actions a dialog button can report; NONE hides that button.
 */
package org.brironex.usm.ui.dialog;

public enum DialogAction {
  NONE,
  CONTINUE,
  RETRY,
  CANCEL,
  OK,
  EXIT
}
