/*
 * Shows the contacts behind PcpStore's all-contacts URI in two grids, split by the is_emergency
 * column. The lists are reloaded in onStart and again whenever the content observer reports a
 * change under that URI. The fragment also switches the host activity's window to fullscreen.
 */
package com.calrelix.emdm.pcpchild.keyguard;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcp.bean.ContactBean;
import com.calrelix.emdm.pcpchild.PermissionMonitor;
import com.calrelix.emdm.provider.PcpStore;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment
{

    /**
     * Both lists are cleared and refilled on each query, then handed to their adapters.
     */
    private final List<ContactBean> familyContacts = new ArrayList<>();
    private final List<ContactBean> emergencyContacts = new ArrayList<>();
    private AdapterContact mFamilyContactAdapter;
    private AdapterContact mEmergencyContactAdapter;

    private ContactContentObserver mContactContentObserver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = View.inflate(getActivity(), R.layout.fragment_contacts, null);

        // Sets the flag on the host activity's window, so it outlasts this fragment's view.
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout rellayBackground = (RelativeLayout) view.findViewById(R.id.rellayBackground);
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
        // Only a real display size of exactly 720x1440 gets the alternate background.
        if (point.x == 720 && point.y == 1440)
        {
            rellayBackground.setBackgroundResource(R.drawable.lock_phone_2_full_view_display);
        }

        GridView gvFamily = (GridView) view.findViewById(R.id.gv_family);
        GridView gvEmergency = (GridView) view.findViewById(R.id.gv_emergency);
        mFamilyContactAdapter = new AdapterContact(getActivity());
        mEmergencyContactAdapter = new AdapterContact(getActivity());
        gvFamily.setAdapter(mFamilyContactAdapter);
        gvEmergency.setAdapter(mEmergencyContactAdapter);

        // Registered here and unregistered in onDestroyView, so each view has one observer.
        mContactContentObserver = new ContactContentObserver(getActivity().getBaseContext());
        mContactContentObserver.registerContactDataChange();

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        updateContactAdapter();
    }

    @Override
    public void onDestroyView()
    {
        if (mContactContentObserver != null)
        {
            mContactContentObserver.unregisterContactDataChange();
        }

        super.onDestroyView();
    }

    private void queryAllContacts()
    {
        emergencyContacts.clear();
        familyContacts.clear();
        try
        {
            // A null projection returns every column. If a named column is missing, its index is
            // -1 and reading it throws; the catch then keeps only the rows read so far.
            Cursor cursor = getActivity().getContentResolver().query(PcpStore.CONTENT_URI_ALL_CONTACTS, null, null, null, null);
            if (cursor != null)
            {
                ContactBean bean;
                int i_name = cursor.getColumnIndex("name");
                int i_phone1 = cursor.getColumnIndex("phone_1");
                int i_is_emergency = cursor.getColumnIndex("is_emergency");

                while (cursor.moveToNext())
                {
                    // 建立新的联系人对象
                    bean = new ContactBean(cursor.getString(i_name), cursor.getString(i_phone1));
                    // Only a stored value of exactly 1 marks an emergency contact.
                    bean.isEmergency = cursor.getInt(i_is_emergency) == 1;

                    // 根据属性分为紧急联系人和亲情号码联系人
                    if (bean.isEmergency)
                    {
                        emergencyContacts.add(bean);
                    }
                    else
                    {
                        familyContacts.add(bean);
                    }
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs after the query whether or not the query failed.
        PermissionMonitor.getInstance(getContext()).checkPermission(Manifest.permission.READ_CONTACTS);
    }

    private void updateContactAdapter()
    {
        // The query fills both lists before either adapter is updated.
        queryAllContacts();
        mFamilyContactAdapter.updateAllContacts(familyContacts);
        mEmergencyContactAdapter.updateAllContacts(emergencyContacts);
    }

    public class ContactContentObserver extends ContentObserver
    {
        private ContentResolver mResolver;

        public ContactContentObserver(Context context)
        {
            // The Handler is created on the thread that builds the observer, the main thread in
            // onCreateView. onChange therefore runs there and may touch the adapters.
            super(new Handler());
            mResolver = context.getContentResolver();
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Both callbacks go to the two-argument form, which ignores the uri.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {

            // Any change triggers a full reload of both lists.
            updateContactAdapter();
        }

        public void registerContactDataChange()
        {
            // With notifyForDescendants set to true, changes to URIs under the all-contacts URI
            // also trigger onChange.
            mResolver.registerContentObserver(PcpStore.CONTENT_URI_ALL_CONTACTS, true, this);
        }

        public void unregisterContactDataChange()
        {
            mResolver.unregisterContentObserver(this);
            // The resolver is dropped, so this instance cannot register again; onCreateView builds
            // a fresh observer each time.
            mResolver = null;
        }
    }
}
