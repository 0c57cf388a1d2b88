/*
 * Shows a grid of the apps that may be opened. The allowed entries come from the database. An
 * entry for this app's own browser activity is added, plus one fixed package when it is installed.
 * Every entry whose package is not installed is then dropped. Tapping an item launches it. A
 * global RERESH_ALLOW_APPS broadcast reloads the list; its receiver is registered on the
 * application context in onCreateView and unregistered in onDestroyView.
 */
package com.calrelix.emdm.pcpchild.keyguard;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.launcher.R;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.util.ArrayList;
import java.util.List;

public class AppFragment extends Fragment
{

    /**
     * 刷新允许打开的应用列表
     */
    public static final String RERESH_ALLOW_APPS = "RERESJ_ALLOW_APPS";
    private GridView appList;
    /**
     * Must be declared before allowAppAdapter. Field initialisers run in order, and the adapter's
     * constructor already calls loadApps, which uses this manager.
     */
    private PackageManager packageManager = UtilApplication.getUtilApplication().getPackageManager();
    /**
     * Set in loadApps. The browser entry carries this package name, and getView and
     * startApplication recognise that entry by comparing against it.
     */
    private String mPackageName;
    /**
     * Building the adapter loads the list from the database immediately, when the fragment is
     * constructed.
     */
    private AllowAppAdapter allowAppAdapter = new AllowAppAdapter();
    private AllowAppRefreshBrodcastRecevier allowAppRefreshBrodcastRecevier = new AllowAppRefreshBrodcastRecevier();
    private View no_useable_app_tips;
    /**
     * Activity inside this app's own package. It supplies the browser entry's icon and launch
     * target.
     */
    private static final String SAFE_BROWSER_ACTIVITY = "com.calrelix.emdm.browser.BrowserActivity";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = View.inflate(getActivity(), R.layout.fragment_app, null);

        // Registered on the application context, so it must be unregistered from that same
        // context. Each onCreateView registers once, matched by onDestroyView.
        UtilApplication.getUtilApplication().registerReceiver(allowAppRefreshBrodcastRecevier, new IntentFilter(RERESH_ALLOW_APPS));

        RelativeLayout rellayBackground = (RelativeLayout) view.findViewById(R.id.rellayBackground);
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
        // Only a real display size of exactly 720x1440 gets the alternate background; every other
        // size keeps the layout's default.
        if (point.x == 720 && point.y == 1440)
        {
            rellayBackground.setBackgroundResource(R.drawable.lock_phone_3_full_view_display);
        }

        no_useable_app_tips = view.findViewById(R.id.no_useable_app_tips);
        appList = (GridView) view.findViewById(R.id.app_list);
        // The empty-list tip depends on the list loaded at construction; refresh repeats this
        // check after each reload.
        if (allowAppAdapter.allowApps.size() == 0)
        {
            no_useable_app_tips.setVisibility(View.VISIBLE);
        }
        else
        {
            no_useable_app_tips.setVisibility(View.INVISIBLE);
        }

        appList.setAdapter(allowAppAdapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reads from the adapter's current list, so the position matches what the grid
                // shows.
                String name = allowAppAdapter.getItem(position).getPackageName();
                startApplication(name);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        UtilApplication.getUtilApplication().unregisterReceiver(allowAppRefreshBrodcastRecevier);
    }


    private class AllowAppAdapter extends BaseAdapter
    {
        /**
         * Replaced on every load with the database result plus the added entries.
         */
        List<AllowApps> allowApps;

        /**
         * Reused across loads and cleared first, so it holds only the entries removed in the
         * latest load.
         */
        List<AllowApps> uninstalledApps = new ArrayList<>();

        public AllowAppAdapter()
        {
            this.loadApps();
        }

        /**
         * Reached only from the receiver registered in onCreateView, so the tip view has already
         * been found when this runs.
         */
        public void refresh()
        {
            loadApps();
            if (allowAppAdapter.allowApps.size() == 0)
            {
                no_useable_app_tips.setVisibility(View.VISIBLE);
            }
            else
            {
                no_useable_app_tips.setVisibility(View.INVISIBLE);
            }
            notifyDataSetChanged();
        }


        private void loadApps()
        {
            // Entries are appended to this result below, so this relies on loadAll returning a
            // mutable list.
            allowApps = DataBaseOpenHelper.getInstances(UtilApplication.getUtilApplication()).getSession().getAllowAppsDao().loadAll();
            mPackageName = UtilApplication.getUtilApplication().getPackageName();

            // A synthetic entry under this app's own package. It always passes the install check
            // below.
            AllowApps allowApps_Browser = new AllowApps();
            allowApps_Browser.setAppName("安全浏览器");
            allowApps_Browser.setPackageName(mPackageName);

            allowApps.add(allowApps_Browser);

            // The fixed package is added only when the database lacks it and the package manager
            // finds it installed. In that case its label comes from the installed app.
            // NameNotFoundException means it is absent, so it is skipped.
            boolean hasHejiaoyu = false;
            for (AllowApps tApp : allowApps)
            {
                if ("com.linkage.mobile72.js".equals(tApp.getPackageName()))
                {
                    hasHejiaoyu = true;
                }
            }

            if (!hasHejiaoyu)
            {
                try
                {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.linkage.mobile72.js", 0);
                    AllowApps mHejiaoyu = new AllowApps();
                    mHejiaoyu.setPackageName("com.linkage.mobile72.js");
                    mHejiaoyu.setAppName(applicationInfo.loadLabel(packageManager).toString());

                    allowApps.add(mHejiaoyu);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            uninstalledApps.clear();

            // Entries are collected first and removed afterwards, which avoids changing the list
            // while iterating over it.
            for (AllowApps tApp : allowApps)
            {
                if (!checkApkExist(tApp))
                {
                    uninstalledApps.add(tApp);
                }
            }

            allowApps.removeAll(uninstalledApps);
        }

        public boolean checkApkExist(AllowApps appInfo)
        {
            // A null entry or an empty package name counts as not installed.
            if (appInfo == null || TextUtils.isEmpty(appInfo.getPackageName()))
                return false;
            try
            {
                PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.getPackageName(), 0);
                return packageInfo != null;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }

        @Override
        public int getCount()
        {
            return allowApps.size();
        }

        @Override
        public AllowApps getItem(int position)
        {
            return allowApps.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, so ids are not stable across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            AllowApps appInfo = this.getItem(position);

            // A new row view is inflated only when none is recycled. Its views are cached in a
            // holder stored as the tag.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.allow_app_item, null);
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.appName.setText(appInfo.getAppName());

            try
            {
                // The own-package entry uses the browser activity's icon, and all others use the
                // application icon. If the lookup fails, the icon view keeps whatever drawable a
                // recycled row already had.
                if (appInfo.getPackageName().equals(mPackageName))
                {
                    ComponentName safeBrower;
                    safeBrower = new ComponentName(mPackageName, SAFE_BROWSER_ACTIVITY);

                    viewHolder.appIcon.setImageDrawable(packageManager.getActivityIcon(safeBrower));
                }
                else
                {
                    viewHolder.appIcon.setImageDrawable(packageManager.getApplicationIcon(appInfo.getPackageName()));
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }

            return convertView;
        }

        class ViewHolder
        {
            ImageView appIcon;
            TextView appName;
        }
    }

    private class AllowAppRefreshBrodcastRecevier extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads from the database and refreshes the grid on each broadcast.
            if (allowAppAdapter != null)
                allowAppAdapter.refresh();
        }
    }

    private void startApplication(String packageName)
    {

        try
        {
            Intent intent;
            if (packageName.equals(mPackageName))
            {
                intent = new Intent();
                intent.setComponent(new ComponentName(mPackageName, SAFE_BROWSER_ACTIVITY));
            }
            else
            {
                // Can be null for a package with no launcher activity. startActivity then throws,
                // and the catch shows the error toast.
                intent = packageManager.getLaunchIntentForPackage(packageName);
            }
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(UtilApplication.getUtilApplication(), "应用打开错误!", Toast.LENGTH_SHORT).show();
        }
    }
}
