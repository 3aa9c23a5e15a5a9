package cn.ralvitor.ecalendar.night;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric hands a bound service's connection a null binder unless a test gives it one. As on a
 * device, the first bind of NightPlayService (the calendar's play scene, the radio screen) creates
 * the service, and every bind reaches that one.
 */
public final class RadioServiceBinding {
    private RadioServiceBinding() {
    }

    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == null) {
            return; // a plain JUnit test: no app
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NightPlayService.class),
                new NightPlayService().new LocalBinder() {
                    private NightPlayService service;

                    @Override
                    public NightPlayService getService() {
                        if (service == null) {
                            service = Robolectric.buildService(NightPlayService.class).create().bind().get();
                        }
                        return service;
                    }
                });
    }
}
