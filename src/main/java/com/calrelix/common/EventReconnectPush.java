package com.calrelix.common;

/**
 * EventBus event: asks the push connection to reconnect (posted when the user unlocks the screen).
 */
public class EventReconnectPush {
}
