/*
 * Checks DigitalMarketsServiceBrokerImpl's configure and connect without a running server. It
 * covers how file values are trimmed and resolved for each application, which configurations are
 * refused, and how a failed connect is reported. Property files are written into JUnit's temporary
 * folder, which is removed after each test. Settings are read back through Config, and the private
 * ack interval of SMRConnectionBroker is read by reflection.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.SessionListener;
import com.fenvolio.dm.router.impl.smr.SMRMessageRouterClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Configuring DigitalMarketsServiceBrokerImpl, and connecting it when no router listens or the router
 * client fails.
 */
public class ConfigureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * ISO-8859-1 writes each character of the property text as a single byte. The path returned is
     * the form that configure(String) takes.
     */
    private String write(String text) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("ISO-8859-1"));
        }
        return file.getPath();
    }

    @Test
    public void fileValuesAreTrimmedAndAnApplicationKeyWinsForThatApplicationOnly() throws Exception {
        // Each line ends in two spaces, which the assertions show are trimmed. alpha has its own
        // login timeout of 7000 and beta does not. The ack intervals are 9000 for alpha and 10 for
        // beta.
        String file = write("com.fenvolio.dm.application = alpha, beta  \n"
                + "com.fenvolio.dm.service-broker.broker-provider = service-broker  \n"
                + "com.fenvolio.dm.login-timeout-millis = 4000  \n"
                + "com.fenvolio.dm.alpha.login-timeout-millis = 7000  \n"
                + "com.fenvolio.dm.server-name = alpha-server  \n"
                + "com.fenvolio.dm.alpha.server-ack-interval-millis = 9000  \n"
                + "com.fenvolio.dm.beta.server-ack-interval-millis = 10  \n");
        DigitalMarketsServiceBrokerImpl dm = new DigitalMarketsServiceBrokerImpl();
        dm.configure(file);

        // alpha's own key gives 7000. beta has no key of its own and falls back to the shared
        // value, 4000.
        assertEquals(7000, Config.getInstance("alpha").loginTimeout);
        assertEquals(4000, Config.getInstance("beta").loginTimeout);
        assertEquals("service-broker", Config.getServiceBrokerId());
        // Unset data objects keep their own empty default, not the server name
        assertEquals("", Config.getInstance("alpha").heartbeatDataObject);
        assertEquals("", Config.getInstance("alpha").loginDataObject);
        // The largest ack interval of the applications is used, whatever their order
        Field ackInterval = SMRConnectionBroker.class.getDeclaredField("ackInterval");
        ackInterval.setAccessible(true);
        // max(9000, 10) = 9000, with alpha listed before beta. The field is private, hence
        // setAccessible.
        assertEquals(9000, ackInterval.getLong(dm.getConnectionBroker()));
    }

    @Test
    public void harmlessMistakesAreRefused() throws Exception {
        // A configuration without the application list is refused with IllegalArgumentException.
        Properties noApplication = new Properties();
        noApplication.setProperty("com.fenvolio.dm.service-broker.broker-provider", "service-broker");
        try {
            new DigitalMarketsServiceBrokerImpl().configure(noApplication);
            fail("no application accepted");
        } catch (IllegalArgumentException expected) {
        }

        // A configuration without the broker provider id is refused in the same way.
        Properties noBroker = new Properties();
        noBroker.setProperty("com.fenvolio.dm.application", "alpha");
        try {
            new DigitalMarketsServiceBrokerImpl().configure(noBroker);
            fail("no service broker id accepted");
        } catch (IllegalArgumentException expected) {
        }

        String file = write("com.fenvolio.dm.application=alpha\n"
                + "com.fenvolio.dm.service-broker.broker-provider=service-broker\n");
        DigitalMarketsServiceBrokerImpl dm = new DigitalMarketsServiceBrokerImpl();
        dm.configure(file);
        try {
            // A second configure on the same instance is refused with IllegalStateException, even
            // when the file is the same.
            dm.configure(file);
            fail("second configure accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void failedConnectsAreToldToTheListenerOrTheCaller() throws Exception {
        // Binding port 0 picks a free port, and closing the socket frees it again, so nothing is
        // expected to listen there when connect tries it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("com.fenvolio.dm.application", "alpha");
        properties.setProperty("com.fenvolio.dm.service-broker.broker-provider", "service-broker");
        properties.setProperty("com.fenvolio.router.urls", "tcp://localhost:" + port);
        DigitalMarketsServiceBrokerImpl dm = new DigitalMarketsServiceBrokerImpl();
        dm.configure(properties);
        ServiceSession session = dm.getServiceSession("alpha");
        final CountDownLatch error = new CountDownLatch(1);
        session.addSessionListener(new SessionListener() {
            public void onConnectionError(SessionException ex) {
                error.countDown();
            }

            public void onConnectionOK() {
            }

            public void onConnectionHeartbeat() {
            }
        });

        // connect is not expected to throw here. The failure reaches the session listener, and the
        // latch waits up to ten seconds for it.
        dm.connect();

        assertTrue(error.await(10, TimeUnit.SECONDS));
        assertFalse(session.isConnected());

        // The same properties with a router client whose connect throws at once. This time connect
        // must throw DigitalMarketsRuntimeException to the caller.
        properties.setProperty("com.fenvolio.router.client-class", FailingRouterClient.class.getName());
        DigitalMarketsServiceBrokerImpl failing = new DigitalMarketsServiceBrokerImpl();
        failing.configure(properties);
        try {
            failing.connect();
            fail("connect that failed at once returned");
        } catch (DigitalMarketsRuntimeException expected) {
        }
    }

    /** A router client whose connect fails at once, as with a key store that cannot be read. */
    public static class FailingRouterClient extends SMRMessageRouterClient {
        /**
         * Fails at once, before any connection is tried.
         */
        public void connect() {
            throw new DigitalMarketsRuntimeException("Cannot read the key store");
        }
    }
}
