/*
 * Hosts a two-page ViewPager whose adapter creates AppFragment for page 0 and ContactsFragment for
 * page 1.
 */
package com.calrelix.emdm.pcpchild;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.keyguard.AppFragment;
import com.calrelix.emdm.pcpchild.keyguard.ContactsFragment;

/**
 * The class-time lock screen (stage 10): the allowed apps on one page, the allowed contacts on
 * the next.
 */
public class PcpKeyguardActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcp_keyguard);

        ViewPager pager = (ViewPager) findViewById(R.id.keyguard_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when it has no fragment stored for that
                // position, so returning a new instance each time is expected.
                return position == 0 ? new AppFragment() : new ContactsFragment();
            }

            @Override
            public int getCount() {
                // Must match the positions getItem handles; any position other than 0 gives the
                // contacts page.
                return 2;
            }
        });
    }
}
