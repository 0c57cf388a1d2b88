/*
 * Shows a grid of entries and rebuilds it on every resume. It takes apps from queryAllowedApps,
 * sorts them by label for the current locale, appends two fixed entries and refreshes the adapter.
 * A tap starts the entry's stored intent. queryAllowedApps is static and public, so other classes
 * can call it without this activity; it filters the system's launcher activities through
 * WhiteAppListManager at STAGE_NORMAL.
 */
package com.calrelix.emdm.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.pcpchild.WhiteAppListManager;
import com.calrelix.emdm.pcpchild.activity.ActivityAbout;
import com.calrelix.emdm.pcpchild.setting.SettingActivity2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The child's home screen at stage 20: the launchable apps the whitelist allows, each opening on a
 * tap, followed by the entries to the settings and the about screen.
 */
public class Launcher extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Shared by loadEntries and EntryAdapter: a grid position is an index into this list. The list
     * should change only on the main thread and must be followed by notifyDataSetChanged.
     */
    private final List<Entry> mEntries = new ArrayList<Entry>();
    private EntryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        GridView grid = (GridView) findViewById(R.id.launcher_app_grid);
        // The adapter is set before onResume fills the list, so the first layout sees zero
        // entries.
        mAdapter = new EntryAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so installs and whitelist changes show up.
        loadEntries();
    }

    /**
     * The home screen stays put on back.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mEntries directly, so it matches what the grid showed as long as
        // every change to the list was followed by notify.
        try {
            startActivity(mEntries.get(position).intent);
        } catch (ActivityNotFoundException e) {
            // Reached, for example, when an app was removed after the last reload; the tap is then
            // ignored.
            e.printStackTrace();
        }
    }

    private void loadEntries() {
        // Cleared first so repeated resumes do not duplicate entries.
        mEntries.clear();

        PackageManager pm = getPackageManager();
        for (ResolveInfo info : queryAllowedApps(this)) {
            // An explicit component, so the tap opens that exact activity. NEW_TASK with
            // RESET_TASK_IF_NEEDED starts the app in its own task, or brings its existing task
            // forward, as home screens do.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Labels and icons load synchronously on the main thread; String.valueOf turns a null
            // label into "null" rather than failing.
            mEntries.add(new Entry(String.valueOf(info.loadLabel(pm)), info.loadIcon(pm), intent));
        }

        // The Collator orders by the default locale, e.g. "apple" sorts before "Banana", while
        // String.compareTo would put "Banana" first because uppercase comes before lowercase.
        final Collator collator = Collator.getInstance();
        Collections.sort(mEntries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return collator.compare(a.label, b.label);
            }
        });

        // Added after the sort, so the settings and about entries always come last, settings
        // first.
        mEntries.add(new Entry(getString(R.string.launcher_settings),
                getResources().getDrawable(R.drawable.icon_launcher_settings),
                new Intent(this, SettingActivity2.class)));
        mEntries.add(new Entry(getString(R.string.launcher_about),
                getResources().getDrawable(R.drawable.icon_launcher_about),
                new Intent(this, ActivityAbout.class)));

        // Without this call the grid keeps drawing the old count and rows.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The launchable activities of other apps that the whitelist allows at the launcher's stage.
     */
    public static List<ResolveInfo> queryAllowedApps(Context context) {
        List<ResolveInfo> allowed = new ArrayList<ResolveInfo>();
        // The same MAIN/LAUNCHER query home screens use to list apps; flags 0 adds no extra match
        // restrictions.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(mainIntent, 0)) {
            ActivityInfo ai = info.activityInfo;
            // This app's own entry point leads back here.
            if (context.getPackageName().equals(ai.packageName)) {
                continue;
            }
            // The component names one activity, so the whitelist is checked per activity, not per
            // package.
            ComponentName component = new ComponentName(ai.packageName, ai.name);
            if (WhiteAppListManager.getInstance().isCurrentAcitivtyInWhiteAppList(StageUtil.STAGE_NORMAL, component)) {
                allowed.add(info);
            }
        }
        return allowed;
    }

    /**
     * Immutable row: the label, used for both sorting and display, the icon, and the intent a tap
     * starts.
     */
    private static class Entry {
        final String label;
        final Drawable icon;
        final Intent intent;

        Entry(String label, Drawable icon, Intent intent) {
            this.label = label;
            this.icon = icon;
            this.intent = intent;
        }
    }

    /**
     * Reads mEntries directly, so it stays in step with the list only through
     * notifyDataSetChanged.
     */
    private class EntryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Entry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; both icon and label are set every time, so no stale
            // content remains.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.launcher_app_item, parent, false);
            Entry entry = getItem(position);
            ((ImageView) view.findViewById(R.id.launcher_item_icon)).setImageDrawable(entry.icon);
            ((TextView) view.findViewById(R.id.launcher_item_label)).setText(entry.label);
            return view;
        }
    }
}
