package cn.ralvitor.ecalendar.net;

import android.content.Context;

/**
 * Base of the network loaders: keeps the application context the requests run with.
 */
public class BaseLoader {
    protected Context appContext;

    public BaseLoader(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
