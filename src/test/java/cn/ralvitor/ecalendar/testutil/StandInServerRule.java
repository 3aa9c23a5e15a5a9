package cn.ralvitor.ecalendar.testutil;

import cn.ralvitor.ecalendar.night.RadioServiceBinding;
import cn.ralvitor.standin.WebStandIn;

import org.junit.rules.ExternalResource;

/**
 * Runs the local web stand-in (cn.ralvitor.standin.WebStandIn) around each test: before the
 * test it starts on a free 127.0.0.1 port and becomes the JVM's http proxy, so the app's own
 * .example URLs reach it; after the test it stops and the previous proxy settings come back.
 * Use it as {@code @Rule public StandInServerRule server = new StandInServerRule();} and reach
 * the server (its routes, users, request log) through {@link #server()}. The app's night radio
 * service is bound as on a device (RadioServiceBinding), since the stand-in's programme is on air.
 */
public class StandInServerRule extends ExternalResource {

    private WebStandIn server;

    @Override
    protected void before() {
        server = WebStandIn.startAndProxy();
        RadioServiceBinding.register();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            server = null;
        }
        WebStandIn.clearProxy();
    }

    public WebStandIn server() {
        return server;
    }

    public int port() {
        return server.port();
    }
}
