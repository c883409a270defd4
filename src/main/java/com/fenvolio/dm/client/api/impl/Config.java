/*
 * Loads client settings from a Properties object into shared static state and into one Config
 * object per application. configure must run before getInstance returns anything. It first reads
 * the router client class and builds a new ClientConfiguration for the message router. It then
 * splits the application property on commas and builds one Config for each name, storing each in a
 * static map keyed by that name. Per-application values come from getOverloadableProperty, which
 * prefers an application-specific key, then the plain key, then the field's default. The service
 * names, service broker id and service request timeout are static, so each application's pass
 * rewrites them.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.Version;
import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.util.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Contains static Configuration Data for the client API.
 */
public final class Config {
    private static final Logger LOG = Logger.getLogger(Config.class);

    /** Marker property for specifying the application name */
    public static final String APPLICATION_PROPERTY = "com.fenvolio.dm.application";

    /** Contains the names of supported applications */
    private static Set applications = new HashSet();

    /**
     * Marker property for marking the class of the message router client to
     * use during startup.
     */
    public static String MESSAGE_ROUTER_CLIENT_CLASS_PROPERTY =
            "com.fenvolio.router.client-class";
    /**
     * configureStaticData overwrites this with the raw property value, so it becomes null when the
     * property is absent.
     */
    public static String MESSAGE_ROUTER_CLIENT_CLASS = "";

    /** Sets the Deal message timeout */
    private static final String DEAL_TIMEOUT_PROPERTY =
        "com.fenvolio.dm.deal-timeout-millis";
    /**
     * Defaults on these instance fields are in milliseconds unless the name says otherwise.
     * configureApplicationData passes each default in as the fallback, so an unset property keeps
     * it.
     */
    public long dealTimeout = 30000;

    /** Determines how many deals are requested in a single batch */
    public static final String DEAL_STATUS_REQUEST_BATCH_SIZE_PROPERTY =
        "com.fenvolio.dm.deal-query-batch-size";
    public long dealStatusRequestBatchSize = 5;

    /** Determines the interval between deal status requests */
    public static final String DEAL_STATUS_REQUEST_INTERVAL_PROPERTY =
        "com.fenvolio.dm.deal-query-interval-millis";
    public long dealStatusRequestInterval = 10000;

    /** Sets the transaction resolution timeout */
    private static final String RESPONSE_TIMEOUT_PROPERTY =
        "com.fenvolio.dm.response-timeout-millis";
    public long initialResponseTimeout = 5000;

    /** Sets the interval between heartbeats. */
    private static final String CLIENT_HEARTBEAT_INTERVAL_PROPERTY =
        "com.fenvolio.dm.client-heartbeat-interval-millis";
    /**
     * The only volatile instance field, so a new interval written by one thread is visible to
     * threads reading it without locking.
     */
    public volatile long clientHeartbeatInterval = 20000;

    /** Sets the login timeout */
    private static final String LOGIN_TIMEOUT_PROPERTY =
        "com.fenvolio.dm.login-timeout-millis";
    public long loginTimeout = 30000;

    /** Sets the length of time to wait before trying to reconnect */
    private static final String RECONNECT_INTERVAL_PROPERTY =
        "com.fenvolio.dm.reconnect-interval-millis";
    public long reconnectInterval = 30000;

    /** Set how long the Server/Local DB will wait for an acknowledgment */
    private static final String ACK_INTERVAL_PROPERTY =
        "com.fenvolio.dm.server-ack-interval-millis";
    public long ackinterval = 1000;

    /** Marker for setting the name of the server cluster */
    private static final String SERVER_NAME_PROPERTY =
        "com.fenvolio.dm.server-name";
    public String serverGroupName = "";

    /** Current application's service names */
    private static final String SERVICE_NAMES_PROPERTY =
        "com.fenvolio.dm.service-broker.services";
    /**
     * Static and shared by all applications: each application's configureApplicationData call
     * replaces the set. After configure it holds the set from whichever application the HashSet
     * iteration visited last.
     */
    public static Set services = new HashSet();
    /** Service broker connection id (base URL) */
    private static String serviceBrokerId;
    /** Request timeout for service requests */
    public static long serviceRequestTimeout = 5000;

    /**
     * Sets the number of processor threads for
     * processing messages received from the message broker.
     */
    private static final String RECEIVED_PROCESSOR_THREADS_PROPERTY =
        "com.fenvolio.dm.received-message-processor-threads";
    /**
     * Parsed as a long and narrowed with an int cast, so values outside the int range wrap instead
     * of failing.
     */
    public int receivedProcessorThreads = 1;

    /** Determines if the heartbeat string being sent is modified */
    private static final String HEARTBEAT_DATA_OBJECT =
            "com.fenvolio.dm.heartbeat-data-object";
    public String heartbeatDataObject = "";
    /** Determines if the login string being sent is modified */
    private static final String LOGIN_DATA_OBJECT =
            "com.fenvolio.dm.login-data-object";
    public String loginDataObject = "";

    /** Timeout in milliseconds for reliable sends */
    public long reliableSendTimeout = 120000;

    /** Reliable sends message router property */
    private static final String RELIABLE_SEND_TIMEOUT =
            "com.fenvolio.router.reliable-send-timeout-ms";

    /** Determines which session implementation to use */
    public static String DM_SESSION_PROPERTY = "com.fenvolio.dm.session";
    /**
     * Empty unless DM_SESSION_PROPERTY or its per-application form is set.
     */
    public String sessionImplClass = "";

    /** Encapsulates configurable data */
    String urlBase;
    public String application;
    public String apiVersion;
    public String buildVersion;
    /**
     * Taken from the package's manifest in the static initialiser; the JDK returns null when no
     * specification version is recorded.
     */
    public static String BUILD_VERSION_DETAILS = null;

    /** Maps application names to a config */
    private static Map configs;

    /**
     * StringTokenizer treats each of the three characters as a separate delimiter, and runs of
     * delimiters yield no empty tokens. For example, "a, b;c" gives [a, b, c].
     */
    private static final String URL_LIST_DELIM = ",; ";
    /**
     * Rebuilt from scratch on every configure call, so router settings not present in the latest
     * Properties revert to ClientConfiguration's own defaults.
     */
    public static ClientConfiguration routerConfig;

    static {
        BUILD_VERSION_DETAILS = Config.class.getPackage().
                getSpecificationVersion();

        Package p = Config.class.getPackage();
        LOG.info(
                "Client Details ["
                + "title=" + p.getSpecificationTitle()
                + ", vendor=" + p.getSpecificationVendor()
                + ", version=" + p.getSpecificationVersion() + "]");

        // Created here rather than at the field declaration so it exists before any configure or
        // getInstance call.
        configs = new HashMap();
    }

    /** Avoid instantiation */
    private Config() {}

    /**
     * Returns null for a name that was never configured, including any call made before configure.
     */
    public static Config getInstance(String application) {
        return (Config) configs.get(application);
    }

    /**
     * Hands out the live static map itself, so callers see later configure calls and can modify
     * the map.
     */
    public static Map getInstances() {
        return configs;
    }

    /**
     * Configures the static data and a Config object for each application
     * named in <i>context</i>. Defaults are used for missing values.
     */
    public static synchronized void configure(Properties context) {
        if (LOG.isDebugEnabled())
            LOG.debug("configuring client [context=" + context.keySet() + "]");

        // Static router data is built before the application list is checked. When the check below
        // throws, routerConfig and MESSAGE_ROUTER_CLIENT_CLASS have already been replaced.
        configureStaticData(context);
        // Only a missing property gives an empty set here. getSet turns an empty value into a set
        // holding one empty name.
        applications = getSet(context.getProperty(APPLICATION_PROPERTY));
        if (applications.isEmpty()) {
            throw new IllegalArgumentException(
                "The property:" + APPLICATION_PROPERTY
                + " must be set to indicate the actual application(s) "
                + "running, it is empty");
        }

        // Each named application gets its own Config. An existing entry for the same name is
        // replaced.
        for (final Iterator i = applications.iterator(); i.hasNext(); ) {
            final String name = (String) i.next();
            final Config config = configureApplicationData(context, name);
            configs.put(name, config);
        }
    }

    /** Configures static class variables */
    private static synchronized void configureStaticData(Properties context) {
        MESSAGE_ROUTER_CLIENT_CLASS =
            context.getProperty(MESSAGE_ROUTER_CLIENT_CLASS_PROPERTY);
        LOG.info(MESSAGE_ROUTER_CLIENT_CLASS_PROPERTY +
            "=" + MESSAGE_ROUTER_CLIENT_CLASS);

        initMessageRouterConfig(context);
    }

    private static void initMessageRouterConfig(Properties context) {
        // Each block below copies a property only when it is present. Most also require a
        // non-blank value, so absent keys leave ClientConfiguration's defaults in place.
        routerConfig = new ClientConfiguration();

        String location = context.getProperty("com.fenvolio.router.location");
        if (location != null && location.trim().length() > 0) {
            // Blankness is tested on the trimmed value, but the untrimmed string is what gets
            // stored.
            routerConfig.setLocation(location);
        }

        String urls = context.getProperty("com.fenvolio.router.urls");
        if (urls != null && urls.trim().length() > 0) {
            List list = new ArrayList();

            StringTokenizer st = new StringTokenizer(urls, URL_LIST_DELIM);
            while (st.hasMoreElements()) list.add(st.nextToken());

            routerConfig.setUrls(list);
        }

        String namingHost = context.getProperty("com.fenvolio.router.naming-host");
        if (namingHost != null && namingHost.trim().length() > 0) {
            routerConfig.setNamingHost(namingHost.trim());
        }

        // These four are copied even when absent, so null may be passed to the setters.
        routerConfig.setKeyStorePath(
            context.getProperty("com.fenvolio.router.keystore-path"));
        routerConfig.setKeyStorePassword(
            context.getProperty("com.fenvolio.router.keystore-passwd"));
        routerConfig.setTrustStorePath(
            context.getProperty("com.fenvolio.router.truststore-path"));
        routerConfig.setTrustStorePassword(
            context.getProperty("com.fenvolio.router.truststore-passwd"));

        String socketFactory = context.getProperty("com.fenvolio.router.socket-factory-class");
        // Only null is filtered for these class names; an empty string is passed through.
        if (null != socketFactory) {
            routerConfig.setSocketFactory(socketFactory);
        }

        String certificateSelector = context.getProperty("com.fenvolio.router.certificate-selector-class");
        if (null != certificateSelector) {
            routerConfig.setCertificateSelector(certificateSelector);
        }

        String securityProvider = context.getProperty("com.fenvolio.router.security-provider-class");
        if (null != securityProvider) {
            routerConfig.setSecurityProvider(securityProvider);
        }

        String identity = context.getProperty("com.fenvolio.router.identity");
        if (identity != null && identity.trim().length() > 0) {
            routerConfig.setIdentity(identity.trim());
        }

        String receiverThreads =
            context.getProperty("com.fenvolio.router.receiver-threads");
        if (receiverThreads != null && receiverThreads.length() > 0) {
            // The numeric values are not trimmed, and Integer.parseInt or Long.parseLong throw
            // NumberFormatException on " 4" or "x". Nothing here catches that, so the exception
            // escapes configure.
            routerConfig.setReceiverThreads(Integer.parseInt(receiverThreads));
        }

        String senderThreads =
            context.getProperty("com.fenvolio.router.sender-threads");
        if (senderThreads != null && senderThreads.length() > 0) {
            routerConfig.setSenderThreads(Integer.parseInt(senderThreads));
        }

        String port = context.getProperty("com.fenvolio.router.proxy-port");
        if (port != null && port.length() > 0) {
            routerConfig.setProxyPort(Integer.parseInt(port));
            // The proxy host is read only when a proxy port is given; a host without a port is
            // ignored.
            routerConfig.setProxyHost(
                context.getProperty("com.fenvolio.router.proxy-host"));
        }

        // Both credentials are read up front and each is stored trimmed, independently of the
        // other.
        String proxyUser = context.getProperty("com.fenvolio.router.proxy-user");
        String proxyPass = context.getProperty("com.fenvolio.router.proxy-passwd");
        if (proxyUser != null && proxyUser.trim().length() > 0) {
            routerConfig.setProxyLogin(proxyUser.trim());
        }

        if (proxyPass != null && proxyPass.trim().length() > 0) {
            routerConfig.setProxyPassword(proxyPass.trim());
        }

        String chunkAckTimeout =
            context.getProperty("com.fenvolio.router.chunk-ack-timeout-ms");
        if (chunkAckTimeout != null && chunkAckTimeout.length() > 0) {
            routerConfig.setChunkAckTimeout(
                Long.parseLong(chunkAckTimeout));
        }

        String chunkDelayInterval =
            context.getProperty("com.fenvolio.router.chunk-delay-interval-ms");
        if (chunkDelayInterval != null && chunkDelayInterval.length() > 0) {
            routerConfig.setChunkDelayInterval(
                Long.parseLong(chunkDelayInterval));
        }

        String chunkRetryCount =
            context.getProperty("com.fenvolio.router.chunk-retry-count");
        if (chunkRetryCount != null && chunkRetryCount.length() > 0) {
            routerConfig.setChunkRetryCount(
                Long.parseLong(chunkRetryCount));
        }

        String chunkSize =
            context.getProperty("com.fenvolio.router.chunk-size-bytes");
        if (chunkSize != null && chunkSize.length() > 0) {
            routerConfig.setChunkSize(Integer.parseInt(chunkSize));
        }

        String largeMessageTimeout =
                context.getProperty(RELIABLE_SEND_TIMEOUT);
        if (largeMessageTimeout != null && largeMessageTimeout.length() > 0) {
            routerConfig.setReliableSendTimeout(
                    Long.parseLong(largeMessageTimeout));
        }
    }

    /**
     * Configures the specified application's configuration data using
     * <i>context</i>.
     */
    private static synchronized Config configureApplicationData(
            Properties context, String application) {
        // The private constructor runs the field initialisers, so every field starts at its
        // declared default before the lookups below.
        final Config config = new Config();

        config.application = application;

        config.sessionImplClass =
            getOverloadableProperty(context, application,
                DM_SESSION_PROPERTY,
                config.sessionImplClass);

        // These come from Version constants, not from the Properties.
        config.apiVersion = Version.CURRENT_VERSION;
        config.buildVersion = Version.BUILD_TAG;

        config.initialResponseTimeout =
            getOverloadableLongProperty(context, application,
                RESPONSE_TIMEOUT_PROPERTY,
                config.initialResponseTimeout);

        config.clientHeartbeatInterval =
            getOverloadableLongProperty(context, application,
                CLIENT_HEARTBEAT_INTERVAL_PROPERTY,
                config.clientHeartbeatInterval);

        config.loginTimeout =
            getOverloadableLongProperty(context, application,
                LOGIN_TIMEOUT_PROPERTY,
                config.loginTimeout);

        config.reconnectInterval =
            getOverloadableLongProperty(context, application,
                RECONNECT_INTERVAL_PROPERTY,
                config.reconnectInterval);

        config.ackinterval =
            getOverloadableLongProperty(context, application,
                ACK_INTERVAL_PROPERTY,
                config.ackinterval);

        // Routed through the long lookup and narrowed; see the field note on int wrap-around.
        config.receivedProcessorThreads = (int)
            getOverloadableLongProperty(context, application,
                RECEIVED_PROCESSOR_THREADS_PROPERTY,
                config.receivedProcessorThreads);

        // With neither key set, the default "" reaches getSet and yields a set containing one
        // empty string.
        String servicesString =
                getOverloadableProperty(context, application,
                    SERVICE_NAMES_PROPERTY, "");

        services = getSet(servicesString);
        // Connection id (base url) used to create a service broker connection
        final String brokerProperty =
                "com.fenvolio.dm.service-broker.broker-provider";
        final String requestTimeout =
                "com.fenvolio.dm.service-broker.request-timeout";

        // Reads only the generic key, not a per-application one. From the second application
        // onward this logs a reconfiguration even when the value is unchanged.
        Config.setServiceBrokerId(
                context.getProperty(brokerProperty));

        // The current static value is the fallback, which carries one application's result into
        // the next.
        Config.serviceRequestTimeout = getOverloadableLongProperty(
                context, application, requestTimeout,
                Config.serviceRequestTimeout);

        config.serverGroupName =
            getOverloadableProperty(context, application,
                SERVER_NAME_PROPERTY,
                config.serverGroupName);

        config.heartbeatDataObject =
            getOverloadableProperty(context, application,
                HEARTBEAT_DATA_OBJECT,
                config.heartbeatDataObject);

        config.loginDataObject =
            getOverloadableProperty(context, application,
                LOGIN_DATA_OBJECT,
                config.loginDataObject);

        // Per-application copy of the timeout also used by the router configuration.
        config.reliableSendTimeout =
                getOverloadableLongProperty(context, application,
                    RELIABLE_SEND_TIMEOUT,
                    config.reliableSendTimeout);

        config.dealTimeout =
            getOverloadableLongProperty(context, application,
                    DEAL_TIMEOUT_PROPERTY,
                    config.dealTimeout);

        config.dealStatusRequestBatchSize =
            getOverloadableLongProperty(context, application,
                    DEAL_STATUS_REQUEST_BATCH_SIZE_PROPERTY,
                    config.dealStatusRequestBatchSize);

        config.dealStatusRequestInterval =
            getOverloadableLongProperty(context, application,
                    DEAL_STATUS_REQUEST_INTERVAL_PROPERTY,
                    config.dealStatusRequestInterval);

        // Guards the summary log so that a failure while building or writing it does not stop the
        // Config from being returned.
        try {
            LOG.info("Client config initialised ["
                + "application=" + config.application
                + ", api-version=" + config.apiVersion
                + ", build-version=" + config.buildVersion
                + ", initial-response-time=" + config.initialResponseTimeout
                + ", login-timeout=" + config.loginTimeout
                + ", reconnect-interval=" + config.reconnectInterval
                + ", reliable-send-timeout=" + config.reliableSendTimeout
                + ", ack-interval=" +  config.ackinterval
                + ", received-processor-threads=" +
                    config.receivedProcessorThreads
                + ", broker-services-string=" + servicesString
                + ", broker-id=" + serviceBrokerId
                + ", broker-request-timeout=" + serviceRequestTimeout
                + ", service-session-object=" + config.sessionImplClass
                + ", deal-timeout=" + config.dealTimeout
                + ", deal-status-request-batch-size=" +
                    config.dealStatusRequestBatchSize
                + ", deal-status-request-batch-interval=" +
                    config.dealStatusRequestInterval + "]");
        } catch (Exception e) {
            LOG.warn("Failed to display config details", e);
        }

        return config;
    }

    /** Returns a Set containing all the comma-separated items in <i>name</i>*/
    private static Set getSet(String name) {
        Set applications = new HashSet();

        // A null input yields an empty set. This is the only way getSet returns an empty set.
        if (null == name) return applications;

        // String.split drops trailing empty pieces but keeps inner ones. "a,,b" gives ["a", "",
        // "b"], and "" gives [""].
        String [] apps = name.split(",");

        for (int i = 0; i < apps.length; i++) {
            // Trimming lets "fx, eq" and "fx,eq" produce the same names. Duplicates collapse in
            // the HashSet.
            String applicationName = apps[i].trim();

            if (LOG.isDebugEnabled())
                LOG.debug("Adding set entry [name=" +
                    applicationName + "]");

            applications.add(applicationName);
        }

        return applications;
    }

    /**
     * Get a long property that is overloadable by an application.
     * Returns <i>defaultValue</i> if the value cannot be parsed.
     */
    private static long getOverloadableLongProperty(Properties context,
            String application,
            String name, long defaultValue) {
        // Declared outside the try so the error log can show the raw text that failed to parse.
        String value = null;

        try {
            // The default is turned into a string so that, when neither key exists, the lookup
            // returns it and it parses back to the same number.
            value =
                getOverloadableProperty(context, application, name,
                        String.valueOf(defaultValue));
            // An unparseable application-specific value does not fall back to the generic key.
            // With generic "45000" and application-specific "abc", the result is the hard default,
            // not 45000.
            return Long.parseLong(value);
        } catch (Exception e) {
            LOG.error("Failed to get a long value from property [" +
                        "name=" + name +
                        ", application=" + application +
                        ", value=" + value +
                        "], returning default value [value=" +
                        defaultValue + "]");
            // Any exception from lookup or parsing ends here, so callers never see a failure from
            // this method.
            return defaultValue;
        }
    }

    /**
     * Get a boolean property that is overloadable by an application.
     * Only the value "true" is treated as true.
     */
    private static boolean getOverloadableBooleanProperty(
            Properties context,
            String application, String name, boolean defaultValue) {
        String value = null;

        try {
            value =
                getOverloadableProperty(
                    context, application, name,
                    String.valueOf(defaultValue));
            // Comparison is exact and case-sensitive: "TRUE" or " true" give false, not the
            // default.
            return "true".equals(value);
        } catch (Exception e) {
            LOG.error("Failed to get a long value from property [" +
                        "name=" + name +
                        ", application=" + application +
                        ", value=" + value +
                        "], returning default value [value=" +
                        defaultValue + "]");
            return defaultValue;
        }
    }

    /**
     * Get a property that is overloadable by an application.
     * First checks the property named with the application inserted
     * before the last dot-separated segment of <i>name</i>,
     * otherwise it checks simply <code>(name)</code>.
     */
    private static String getOverloadableProperty(Properties context,
            String application,
            String name, String defaultValue) {
        // The plain key is read first, already merged with the caller's default, so it is ready if
        // no application-specific key exists.
        final String genericValue = context.getProperty(name, defaultValue);
        final int dot = name.lastIndexOf('.');
        // Builds the per-application key by inserting the application before the last segment,
        // e.g. "com.fenvolio.dm.login-timeout-millis" with application "fx" becomes
        // "com.fenvolio.dm.fx.login-timeout-millis". The name must contain a dot; with none,
        // substring(-1) throws.
        final String newName =
            name.substring(0, dot + 1) + application + name.substring(dot);
        // A present but empty application-specific value still counts as set and wins over the
        // generic one.
        final String value = context.getProperty(newName);

        if (value != null) {
            LOG.info(newName + "=" + value);
            return value;
        }

        // Logs whichever of the generic value or the default was chosen, so every looked-up
        // setting appears in the log at info level.
        LOG.info(name + "=" + genericValue);
        return genericValue;
    }

    /**
     * Package-private. configureApplicationData calls it once per application with the same
     * generic property.
     */
    static void setServiceBrokerId(String brokerId) {
        // Only logs the replacement; the new id is stored regardless, including null.
        if (serviceBrokerId != null) {
            LOG.info("Reconfiguring service broker id [old=" +
                serviceBrokerId + ", new=" + brokerId + "]");
        }

        if (LOG.isDebugEnabled())
            LOG.debug("Setting service-broker id [id=" + brokerId + "]");
        Config.serviceBrokerId = brokerId;
    }

    /**
     * Returns whatever the most recent configure pass set, or null if configure has not run or the
     * property was absent.
     */
    public static String getServiceBrokerId() {
        if (LOG.isDebugEnabled())
            LOG.debug("Returning service-broker id [id=" + serviceBrokerId +
                    "]");
        return serviceBrokerId;
    }

    /** Return a comma-separated list of values contained in this object */
    public String toString() {
        // The buildVersion entry prints the static package specification version, not this
        // object's buildVersion field. Fields such as the deal status batch settings and thread
        // count are not included.
        return "Config ["
            + "dealTimeout=" + dealTimeout
            + ", initialResponseTimeout=" + initialResponseTimeout
            + ", clientHeartbeatInterval=" + clientHeartbeatInterval
            + ", loginTimeout=" + loginTimeout
            + ", reconnectInterval=" + reconnectInterval
            + ", serverName='" + serverGroupName + "'"
            + ", urlBase='" + urlBase + "'"
            + ", application='" + application + "'"
            + ", apiVersion='" + apiVersion + "'"
            + ", buildVersion='" + BUILD_VERSION_DETAILS + "'"
            + "]";
    }
}
