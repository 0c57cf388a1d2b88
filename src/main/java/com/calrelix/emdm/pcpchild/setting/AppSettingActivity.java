/*
 * Lists the apps that Launcher.queryAllowedApps returns, each row showing the app's icon and
 * label, and opens the system application-details page for the tapped app. The list is fetched
 * once in onCreate and held in mApps. Both the adapter and onItemClick index mApps by position, so
 * rows and taps stay aligned only while that list is not replaced.
 */
package com.calrelix.emdm.pcpchild.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrelix.emdm.launcher.Launcher;
import com.calrelix.emdm.launcher.R;

import java.util.List;

/**
 * The app settings screen (pcp.action.LAUNCH_APP_SETTING, opened from SettingActivity2): the apps
 * the child may use now, as the Launcher shows them. A tap opens the system's details page of the
 * app.
 */
public class AppSettingActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Fixed at onCreate; apps allowed or removed later do not appear until the activity is created
     * again.
     */
    private List<ResolveInfo> mApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        mApps = Launcher.queryAllowedApps(this);
        ListView listView = (ListView) findViewById(R.id.setting_list_view);
        listView.setAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.setting_item_row, mApps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView hands one back, and otherwise inflates
                // the shared setting_item_row layout.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.setting_item_row, parent, false);
                PackageManager pm = getPackageManager();
                ResolveInfo info = getItem(position);
                ((ImageView) view.findViewById(R.id.setting_item_icon)).setImageDrawable(info.loadIcon(pm));
                ((TextView) view.findViewById(R.id.setting_item_title)).setText(info.loadLabel(pm));
                // The shared row layout carries a switch; this screen has nothing to toggle, so
                // the switch is hidden.
                view.findViewById(R.id.setting_item_switch).setVisibility(View.GONE);
                return view;
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package scheme together with the package name selects which app's details page
        // opens, for example package:com.example.app.
        intent.setData(Uri.fromParts("package", mApps.get(position).activityInfo.packageName, null));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the action, the exception is only logged and the tap does
            // nothing else.
            e.printStackTrace();
        }
    }
}
