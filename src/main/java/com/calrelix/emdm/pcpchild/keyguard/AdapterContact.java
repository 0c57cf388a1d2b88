/*
 * Backs a grid of contacts with the adapter's own list: updateAllContacts replaces the content and
 * notifies the view, and getView fills a new or recycled contact_item cell with a name and phone.
 */
package com.calrelix.emdm.pcpchild.keyguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcp.bean.ContactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of the keyguard's contacts: each cell shows a contact's name and number.
 */
public class AdapterContact extends BaseAdapter {

    private final Context mContext;
    /**
     * A private copy; callers never hold a reference to it.
     */
    private final List<ContactBean> mContacts = new ArrayList<>();

    public AdapterContact(Context context) {
        mContext = context;
    }

    /**
     * Copies the given contacts, so the caller may reuse its list.
     */
    public void updateAllContacts(List<ContactBean> contacts) {
        // contacts must not be null; an empty list clears the grid.
        mContacts.clear();
        mContacts.addAll(contacts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public ContactBean getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching it, so the cell takes the grid's
            // layout params; a recycled view is reused as it is and only gets new text.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item, parent, false);
        }
        ContactBean contact = getItem(position);
        ((TextView) convertView.findViewById(R.id.contact_name)).setText(contact.name);
        ((TextView) convertView.findViewById(R.id.contact_phone)).setText(contact.phone);
        return convertView;
    }
}
