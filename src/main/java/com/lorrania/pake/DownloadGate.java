/*
 * Answers from static state whether external storage is MEDIA_MOUNTED; a read-only mount and every
 * other state give false.
 */
package com.lorrania.pake;

import android.os.Environment;

/**
 * Downloads go to external storage, so they are possible only while it is mounted.
 */
final class DownloadGate {
    private DownloadGate() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
