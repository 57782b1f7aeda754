package com.renvira.mobile;

import com.renvira.mobile.misc.Helpers;

/**
 * Runnable that shows the version warning alert when it runs.
 */
class MainActivity$35 implements Runnable {
    final /* synthetic */ MainActivity this$0;

    MainActivity$35(final MainActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        Helpers.showAlert(R.string.renvira_version_warning, R.string.renvira);
    }
}
