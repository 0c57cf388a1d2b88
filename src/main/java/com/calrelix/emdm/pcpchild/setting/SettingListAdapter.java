/*
 * Renders a list of SettingItems as header or row views and reports switch taps to a subclass.
 * initItems copies the given list and refreshes the ListView. getView picks the layout by type and
 * rebinds recycled views, attaching a new switch listener each time so that it refers to the row
 * now shown. release clears the rows and the inflater, after which getView would fail on a null
 * inflater, so release belongs at the end of the screen.
 */
package com.calrelix.emdm.pcpchild.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.calrelix.emdm.launcher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows SettingItems: headers (type 0), rows with a switch (type 1) and plain rows (type 2). A tap
 * on a switch is handed to onSwitchButtonCheckedChanged with the row's title.
 */
public abstract class SettingListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The adapter keeps its own copy of the rows, so later changes to the list passed to initItems
     * do not change what is shown.
     */
    private final List<SettingItem> mItems = new ArrayList<SettingItem>();

    public SettingListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public abstract void onSwitchButtonCheckedChanged(Switch switchButton, int title, boolean checked);

    public void initItems(List<SettingItem> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Drops the rows; the adapter is not used afterwards.
     */
    public void release() {
        mItems.clear();
        mInflater = null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SettingItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value returned by getItemViewType to lie in 0 to count minus 1;
        // since type is returned directly, it must stay 0, 1 or 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SettingItem item = getItem(position);
        // A header reuses convertView as a TextView; recycling by view type makes sure the
        // convertView came from a header.
        if (item.type == 0) {
            TextView header = (TextView) (convertView != null ? convertView
                    : mInflater.inflate(R.layout.setting_item_header, parent, false));
            header.setText(item.title);
            return header;
        }

        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.setting_item_row, parent, false);
        ImageView icon = (ImageView) view.findViewById(R.id.setting_item_icon);
        // A recycled row may still show the icon of an earlier item, so an icon of 0 clears it
        // explicitly.
        if (item.icon != 0) {
            icon.setImageResource(item.icon);
        } else {
            icon.setImageDrawable(null);
        }
        ((TextView) view.findViewById(R.id.setting_item_title)).setText(item.title);
        view.findViewById(R.id.setting_item_divider)
                .setVisibility(item.showDivider ? View.VISIBLE : View.GONE);

        Switch switchButton = (Switch) view.findViewById(R.id.setting_item_switch);
        // The listener is dropped while the stored state is shown, so only taps reach it.
        switchButton.setOnCheckedChangeListener(null);
        if (item.type == 1) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(item.checked);
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // item is the row captured at bind time; a rebind replaces this listener, so a
                    // tap always reports the title of the row currently shown.
                    onSwitchButtonCheckedChanged((Switch) buttonView, item.title, isChecked);
                }
            });
        } else {
            // Type 2 and any other type hide the switch, which keeps no listener.
            switchButton.setVisibility(View.GONE);
        }
        return view;
    }
}
