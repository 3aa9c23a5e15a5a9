/*
 * Stand-in for EventBus 2.4 under the obfuscated name a.a.a.c that the first commit uses.
 * Every call hands on to de.greenrobot.event.EventBus.getDefault(), so code that names
 * a.a.a.c and code that names EventBus share one bus. Subscribers use EventBus 2.4's
 * onEvent / onEventMainThread / onEventBackgroundThread / onEventAsync methods.
 */
package a.a.a;

import de.greenrobot.event.EventBus;

public class c {

    private static final c DEFAULT = new c(EventBus.getDefault());

    private final EventBus bus;

    private c(EventBus bus) {
        this.bus = bus;
    }

    /** EventBus.getDefault() */
    public static c a() {
        return DEFAULT;
    }

    /** EventBus.register(subscriber) */
    public void a(Object subscriber) {
        bus.register(subscriber);
    }

    /** EventBus.isRegistered(subscriber) */
    public boolean c(Object subscriber) {
        return bus.isRegistered(subscriber);
    }

    /** EventBus.unregister(subscriber) */
    public void d(Object subscriber) {
        bus.unregister(subscriber);
    }

    /** EventBus.post(event) */
    public void e(Object event) {
        bus.post(event);
    }

    /** EventBus.postSticky(event): delivered now and kept for subscribers that register later. */
    public void f(Object event) {
        bus.postSticky(event);
    }
}
