/*
 * A translucent activity with no title bar that starts a maintenance-platform check as soon as it
 * is created. The theme is set before super.onCreate so that the window is built with it.
 */
package com.calrelix.emdm.pcpchild.version;

import android.os.Bundle;

/**
 * Opened by UpdateAgentReceiver on ROMs (MIUI V8, dido OS) where the update dialogs need an
 * activity: it runs the check, hosts the resulting dialog and closes when the dialog does.
 */
public class VersionDialogActivity extends VersionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        VersionUpdateManager2.getInstance().updateAgent();
    }
}
