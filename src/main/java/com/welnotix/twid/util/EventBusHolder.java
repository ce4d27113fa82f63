/*
 * Shares one EventBus for posting events; registration is skipped when already registered, since
 * EventBus rejects a second registration of the same subscriber.
 */
package com.welnotix.twid.util;

import de.greenrobot.event.EventBus;

/**
 * Holds an {@link EventBus} instance for internal use.
 */
public final class EventBusHolder {

  /**
   * Events with no subscriber pass silently, and subscriber exceptions are not rethrown to the
   * poster.
   */
  public static final EventBus BUS = EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(false).build();

  public static void registerSubscriber(final Object subscriber) {
    if (!BUS.isRegistered(subscriber)) {
      BUS.register(subscriber);
    }
  }

  public static void unregisterSubscriber(final Object subscriber) {
    BUS.unregister(subscriber);
  }

  public static void postEvent(final Object event) {
    BUS.post(event);
  }

}
