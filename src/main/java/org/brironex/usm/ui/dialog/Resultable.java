/*
 * Callback that receives the action of the tapped dialog button.
 */
package org.brironex.usm.ui.dialog;

public interface Resultable {

  void onResult(DialogAction result);
}
