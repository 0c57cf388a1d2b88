/*
 * Each test registers a handler for one event type, triggers the event, then unregisters and
 * triggers it again. The count must stay at one, which proves unregistration works. idleMainLooper
 * is needed between steps because observers and receivers run their callbacks on the main looper.
 */
package com.calrelix.emdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Register, notify and unregister, for a settings key and for a broadcast action. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventObserverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<SystemEventObserver.Event> events = new ArrayList<>();
    /**
     * Each event is appended in order, so events.size() counts deliveries.
     */
    private final SystemEventObserver.EventHandler handler = events::add;

    @Test
    public void settingsKeyEvent() {
        ContentResolver cr = app.getContentResolver();
        String type = SystemEventObserver.EVENT_SETTING_CHANGED_DATA_ROAMING;
        SystemEventObserver.registerEvent(type, handler);

        // Robolectric's settings provider notifies content observers; the callback runs only once
        // the main looper is idled.
        Settings.Global.putInt(cr, Settings.Global.DATA_ROAMING, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
        assertEquals(type, events.get(0).eventType);
        // Settings-key events carry no data, only their type.
        assertNull(events.get(0).eventData);

        SystemEventObserver.unregisterEvent(type, handler);
        // The second write must not add an event, which shows the observer was removed.
        Settings.Global.putInt(cr, Settings.Global.DATA_ROAMING, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
    }

    @Test
    public void broadcastActionEvent() {
        String type = SystemEventObserver.EVENT_OOC_STATE_CHANGED;
        SystemEventObserver.registerEvent(type, handler);

        app.sendBroadcast(new Intent(type));
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
        // Broadcast-based events carry the received Intent as eventData.
        assertEquals(type, ((Intent) events.get(0).eventData).getAction());

        SystemEventObserver.unregisterEvent(type, handler);
        app.sendBroadcast(new Intent(type));
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
    }
}
