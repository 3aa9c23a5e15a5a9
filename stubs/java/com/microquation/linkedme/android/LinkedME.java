/*
 * Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android.LinkedME). There
 * is no deep-link service here: no link is ever opened, so a session never holds parameters.
 */
package com.microquation.linkedme.android;

public class LinkedME {

    private static final LinkedME INSTANCE = new LinkedME();

    private LinkedME() {
    }

    public static LinkedME getInstance() {
        return INSTANCE;
    }

    /** Forgets the parameters of the deep link that opened the app (there are none here). */
    public void clearSessionParams() {
    }
}
