package com.calrelix.emdm.pcpchild;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Maps POLICY_DEPLOY local broadcasts to service intents by their "Type" extra. Any other type, or
 * a missing one, is ignored.
 */
public class PolicyDeployReceiver extends BroadcastReceiver {
    private final static String TAG = "PolicyDeployReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        log("onReceive(): " + action);
        if ("com.calrelix.emdm.pcpchild.POLICY_DEPLOY".equals(action)){
            String type = intent.getStringExtra("Type");
            if ("TimeTable".equals(type)){
                // Only an action and this app's package; unlike the STOP request, it names no
                // action of PcpService. Android 5+ rejects service intents with neither package
                // nor component.
                Intent newIntent = new Intent("com.calrelix.pcpchild.NEW_TIMETABLE").setPackage(ctx.getPackageName());
                ctx.startService(newIntent);
            } else if("Admin".equals(type)){
                Intent newIntent = new Intent(PcpService.ACTION_SERVICE_STOP).setPackage(ctx.getPackageName());
                ctx.startService(newIntent);

            }
        }
    }

    static void log(String str) {
        Log.d(TAG, str);
    }
}
