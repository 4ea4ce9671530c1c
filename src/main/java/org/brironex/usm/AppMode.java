/*
 * Enumerates the app's operating modes; UsmApp starts in NONE until another is set.
 */
package org.brironex.usm;

public enum AppMode {
    EDIT_CREATE,
    EDIT,
    MEASUREMENT,
    VIEW,

    SYNC,
    SYNC_FILE_EXPORT,
    SYNC_FTP_EXPORT,

    NONE
}
