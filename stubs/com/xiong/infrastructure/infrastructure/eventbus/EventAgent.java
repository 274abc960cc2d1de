// Stands in for com.xiong.infrastructure's EventAgent (not served by any registry): a small working
// replacement over EventBus.getDefault().
package com.xiong.infrastructure.infrastructure.eventbus;

import org.greenrobot.eventbus.EventBus;

public class EventAgent {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
