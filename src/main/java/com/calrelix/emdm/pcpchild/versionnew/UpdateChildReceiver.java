/*
 * Receives ACTION_UPDATE_CHILD_AGENT and starts a check in the shared UpdateChildManager unless
 * one is already running. The update_from_who extra marks a self-check, which silences the
 * manager's toasts and also the duplicate-request toast here.
 */
package com.calrelix.emdm.pcpchild.versionnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calrelix.emdm.launcher.R;

public class UpdateChildReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_CHILD_AGENT = "com.calrelix.mdm.action.ACTION_UPDATE_CHILD_AGENT";

    public static final String IS_SELF_CHECK_UPDATE = "update_from_who";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            boolean isSelfCheck = intent.getBooleanExtra(IS_SELF_CHECK_UPDATE, false);

            if (ACTION_UPDATE_CHILD_AGENT.equals(action)) {
                UpdateChildManager updateChildManager = UpdateChildManager.getInstance();
                // A request that arrives while a check is busy is dropped, not queued.
                if (!updateChildManager.isUpdateNow()) {
                    updateChildManager.setUpdateFromWho(isSelfCheck);
                    updateChildManager.updateChild();
                } else {
                    if (!isSelfCheck) {
                        Toast.makeText(context, R.string.do_no_check_update_repeat, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
