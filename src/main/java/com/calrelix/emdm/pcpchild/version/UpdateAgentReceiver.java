/*
 * Handles one broadcast action that starts a check for a newer agent version, using one of two
 * update managers depending on VersionUpdateUtil.getUpdatePlate. In either branch, a check already
 * in progress only produces a toast against repeating it; otherwise a start toast is shown and the
 * check begins. On the second branch, when getMiuiVersion returns "V8" or isDidoOs is true,
 * VersionDialogActivity is started instead of calling updateAgent directly.
 */
package com.calrelix.emdm.pcpchild.version;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calrelix.emdm.launcher.R;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;

/**
 * This receiver is used for check update the Agent
 */
public class UpdateAgentReceiver extends BroadcastReceiver {

    private static final String ACTION_UPDATE_CHILD_AGENT = "com.calrelix.mdm.action.ACTION_UPDATE_CHILD_AGENT";
    /**
     * Both fields keep only the last manager fetched; each broadcast fetches it again.
     */
    private VersionUpdateManager2 mVersionUpdateManager;
    private VersionUpdateManagerForBaidu mBaiduVersionUpdateManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_UPDATE_CHILD_AGENT.equals(action)) {
                if (VersionUpdateUtil.getUpdatePlate() == VersionUpdateUtil.PLATE_BAIDU) {
                    mBaiduVersionUpdateManager = VersionUpdateManagerForBaidu.getInstance(context);
                    // ischeckNewVersionNow is checked first, so a second broadcast during a
                    // running check only shows the repeat toast.
                    if (!mBaiduVersionUpdateManager.ischeckNewVersionNow()) {
                        Toast.makeText(context, R.string.start_check_update, Toast.LENGTH_SHORT).show();
                        mBaiduVersionUpdateManager.updateAgentFromBaidu();
                    } else {
                        Toast.makeText(context, R.string.do_no_check_update_repeat, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mVersionUpdateManager = VersionUpdateManager2.getInstance();
                    if (!mVersionUpdateManager.ischeckNewVersionNow()) {
                        Toast.makeText(context, R.string.start_check_update, Toast.LENGTH_SHORT).show();
                        if ("V8".equals(RomTypeUtil.getMiuiVersion()) || RomTypeUtil.isDidoOs()) {
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                            // non-activity context such as the one a receiver gets.
                            context.startActivity(new Intent(context, VersionDialogActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }else{
                            mVersionUpdateManager.updateAgent();
                        }
                    } else {
                        Toast.makeText(context, R.string.do_no_check_update_repeat, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
