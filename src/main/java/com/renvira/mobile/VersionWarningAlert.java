/*
 * Runnable that, when run, shows an alert built from the renvira_version_warning and renvira
 * strings via Helpers.showAlert.
 */
package com.renvira.mobile;

import com.renvira.mobile.misc.Helpers;

class VersionWarningAlert implements Runnable {
    final MainActivity activity;

    VersionWarningAlert(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        Helpers.showAlert(R.string.renvira_version_warning, R.string.renvira);
    }
}
