package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.Session;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.service.ServiceSessionImpl;
import com.fenvolio.dm.util.logging.Logger;

import java.lang.reflect.Constructor;

/**
 * A factory to produce instances of <code>Session</code> implementations. The actual implementation to use is taken
 * from the named configuration.
 */
public class SessionFactory {  
    private static final Logger LOG = Logger.getLogger(SessionFactory.class);

    /**
     * @param name - The name of the configuration to use when creating this session
     * @throws SessionException if there is an exception creating the session
     */
    static Session create(ConnectionBroker connectionBroker, String name) throws SessionException {   	
        // Instantiate the appropriate implementation class
        Config config = Config.getInstance(name);
        
        // A missing config is reported as a SessionException naming the config, not a
        // NullPointerException further down.
        if (config == null)
        	throw new SessionException("Config is null [name=" + name + "]");

        // Null or blank config values fall back to ServiceSessionImpl, so a config need not name
        // an implementation class.
        String clazz = config.sessionImplClass;

        if ((clazz == null) || (clazz.trim().length() == 0)) {
            clazz = ServiceSessionImpl.class.getName();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("About to dynamically construct a session using [name=" + name + ", class=" + clazz + "]");
        }

        try {
            // The class is loaded and initialized through this class's own class loader, so the
            // implementation must be visible to it.
            Class c = Class.forName(clazz, true, SessionFactory.class.getClassLoader());
            Session session = null;
            Constructor cons = null;

            /*
             * We attempt to first construct an instance of the Session class with a first argument of type String. This
             * indicates that the named constructor has been provided access to the name of the config used to construct
             * the class (i.e.: the "name" attribute of this Session object). If this constructor doesn't exist, we
             * assume that it is not required and instead do a simple call to a constructor with one argument that's a
             * ConnectionBroker.
             */
            try {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Trying to find (String, ConnectionBroker) constructor");
                }

                // The (String, ConnectionBroker) constructor takes precedence; the String it
                // receives is the config name passed to this method.
                final Class[] args = { String.class, ConnectionBroker.class };
                cons = c.getConstructor(args);
                session = (Session) cons.newInstance(name, connectionBroker);
            } catch (NoSuchMethodException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Can't find (String, ConnectionBroker) constructor, using default (ConnectionBroker) constructor");
                }

                // Only reached when the two-argument constructor is absent; if this one is missing
                // too, its NoSuchMethodException goes to the outer catch.
                final Class[] args = { ConnectionBroker.class };
                cons = c.getConstructor(args);
                session = (Session) cons.newInstance(connectionBroker);
            }

            return session;
        } catch (Exception e) {
            // Any reflection failure, a constructor exception or a class that does not implement
            // Session ends up here, wrapped with the name and class.
            throw new SessionException("Failed to properly construct Session [name=" + name + ", class=" + clazz + "]",
                                       e);
        }
    }
}
