/*
 * Lists the menu entries as plain constants, with no data attached.
 */
package org.brironex.usm.ui.menu;

public enum MenuItem {
  HOME,
  EDIT,
  MEASUREMENT,
  VIEW, SYNC, EXIT, HELP, CURRENT_USER
}
