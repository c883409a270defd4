/*
 * Client side of service calls: it keeps registered handlers in two maps, one keyed by service
 * name for dispatching received messages and one keyed by interface class for getService. Outgoing
 * calls are wrapped in a type 0 GenericServiceDataObject and sent through the delegate
 * AbstractSession, which also supplies connection state, listeners, broker and user details.
 * setDelegate must therefore run before registering or sending. Each time the connection comes up,
 * and after each registration while connected, a usage message with every registered service name
 * is sent.
 */
package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.client.api.Service;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.SessionListener;
import com.fenvolio.dm.client.api.impl.AbstractSession;
import com.fenvolio.dm.client.api.impl.Config;
import com.fenvolio.dm.client.api.impl.ConnectionBroker;
import com.fenvolio.dm.client.api.impl.SMRConnectionBroker;
import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObject;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObjectEncoderDecoder;
import com.fenvolio.dm.marshaller.MarshallerCache;
import com.fenvolio.dm.marshaller.Unmarshaller;
import com.fenvolio.dm.util.logging.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ServiceSessionImpl implements the ServiceSession API. It keeps the registered
 * client service handlers, sends service messages through the delegate session
 * and dispatches received service messages to the matching handler.
 */
public class ServiceSessionImpl implements ServiceSessionInternal {

	// ~ Static fields/initializers
	// ==============================================

	private static final Logger LOG = Logger
			.getLogger(ServiceSessionImpl.class);

	// ~ Instance fields
	// ========================================================

	protected AbstractSession delegate;
	/**
	 * Keyed by service name. Used to dispatch received messages and to build the usage message.
	 * Synchronized, since handlers of different interfaces are registered under different locks.
	 */
	private Map clientServiceHandlersByName = Collections.synchronizedMap(new HashMap());
	/** key: service interface class, value: client service handler */
	private Map clientServiceHandlersByServiceInterface = Collections.synchronizedMap(new HashMap());
	/**
	 * Used to unmarshal Map payloads of received type 0 messages, and copied into handlers
	 * registered with an existing ClientServiceHandler instance.
	 */
	private MarshallerCache marshallerCache;
	protected Object CONNECT_LOCK = new Object();
	private String application;
	/**
	 * Milliseconds; the full constructor replaces this default with the configured
	 * reliableSendTimeout.
	 */
	private long syncRequestTimeout = 5000;
	/** decoder-encoder */
	protected GenericServiceDataObjectEncoderDecoder encoder = new GenericServiceDataObjectEncoderDecoder();

	public static int COUNT = 1;

	// ~ Constructors
	// ===========================================================

	public ServiceSessionImpl(String application, ConnectionBroker broker) {
		setApplication(application);

		Config config = Config.getInstance(application);
		setSyncRequestTimeout(config.reliableSendTimeout);

		// The broker must be an SMRConnectionBroker, since that type supplies the marshaller
		// cache; any other broker fails this cast.
		final SMRConnectionBroker smrBroker = (SMRConnectionBroker) broker;
		setMarshallerCache(smrBroker.getMarshallerCache());

	}

	/**
	 * Leaves delegate, application and marshallerCache null and keeps the 5000 ms timeout until
	 * the setters are called.
	 */
	public ServiceSessionImpl() {
	}

	// ~ Methods
	// ================================================================

	public MarshallerCache getMarshallerCache() {
		return marshallerCache;
	}

	public void setMarshallerCache(MarshallerCache marshallerCache) {
		this.marshallerCache = marshallerCache;
	}

	public long getSyncRequestTimeout() {
		return syncRequestTimeout;
	}

	public void setSyncRequestTimeout(long syncRequestTimeout) {
		this.syncRequestTimeout = syncRequestTimeout;
	}

	public AbstractSession getDelegate() {
		return delegate;
	}

	public void setDelegate(AbstractSession delegate) {
		this.delegate = delegate;
		// The listener is added to the new delegate through addSessionListener, so each call of
		// setDelegate adds one more listener and one more usage message per connection.
		addSessionListener(new SessionListener() {
			public void onConnectionOK() {
				sendUsageMessage();
			}

			public void onConnectionError(SessionException se) {
			}

			public void onConnectionHeartbeat() {
			}
		});
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	/**
	 * The names are copied while holding the map's own lock, so a concurrent registration cannot
	 * change the size between allocating the array and filling it; with handlers "a" and "b" the
	 * array has length 2. Sending happens after the lock is released.
	 */
	protected void sendUsageMessage() {
		String serviceClassNames[];
		synchronized (clientServiceHandlersByName) {
			int i = 0;
			serviceClassNames = new String[clientServiceHandlersByName
					.keySet().size()];

			for (Iterator iterator = clientServiceHandlersByName.keySet()
					.iterator(); iterator.hasNext();) {
				String serviceName = (String) iterator.next();
				serviceClassNames[i++] = serviceName;
			} //for
		}

		try {
			// type 3: usage message listing the registered services
			GenericServiceDataObject genericServiceDataObject = new GenericServiceDataObject(
					3, Service.class
							.getName(), serviceClassNames);
			delegate.send(genericServiceDataObject);
		} catch (SessionException e) {
			// This exception reaches whoever triggered the usage message: the connection listener
			// or the registering caller.
			throw new DigitalMarketsRuntimeException(
					"Could not send usage message to server", e);

		}
	}

	public ClientServiceHandler registerService(String serviceName,
			Class serviceInterface, Class serviceImpl)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		ClientServiceHandler clientServiceHandler;
		// Locking on the interface Class object is shared with getService, which calls
		// registerService while already holding the same lock; Java monitors are reentrant, so
		// this does not block.
		synchronized (serviceInterface) {
			// serviceImpl needs an accessible no-arg constructor. Unlike the overload below, this
			// path sets no marshaller cache and calls no initMarshallers.
			clientServiceHandler = (ClientServiceHandler) serviceImpl
					.newInstance();
			clientServiceHandler.setServiceSessionInternal(this);
			clientServiceHandler.setServiceClass(serviceInterface);
			clientServiceHandler.setServiceName(serviceName);
			// Registering a name or interface that is already present replaces the earlier
			// handler.
			clientServiceHandlersByName.put(serviceName, clientServiceHandler);
			clientServiceHandlersByServiceInterface.put(serviceInterface,
					clientServiceHandler);
		}

		if (isConnected()) {
			sendUsageMessage();
		}
		return clientServiceHandler;
	}

	public void registerService(ClientServiceHandler service,
			Class serviceInterface) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		synchronized (serviceInterface) {
			// The cache is set before initMarshallers so that the handler can use it while
			// initialising.
			service.setMarshallerCache(getMarshallerCache());
			service.initMarshallers();
			service.setServiceSessionInternal(this);
			service.setServiceClass(serviceInterface);
			// The key is the handler's own service name, so it must be set before this call.
			clientServiceHandlersByName.put(service.getServiceName(), service);
			clientServiceHandlersByServiceInterface.put(serviceInterface,
					service);
		}

		if (isConnected()) {
			sendUsageMessage();
		}
	}

	public void addSessionListener(SessionListener listener) {
		delegate.addSessionListener(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		delegate.removeSessionListener(listener);
	}

	public boolean isConnected() {
		return delegate.isConnected();
	}

	public UserDetails getUserDetails() {
		return delegate.getUserDetails();

	}

	public Service getService(Class serviceClass) {
		ClientServiceHandler clientServiceHandler;
		// A missing handler is created lazily by naming convention, once per interface under this
		// lock. Later calls reuse the stored handler.
		synchronized (serviceClass) {
			clientServiceHandler = (ClientServiceHandler) clientServiceHandlersByServiceInterface
					.get(serviceClass);
			if (clientServiceHandler == null) {
				try {
					// the handler is <package>.impl.<ServiceName>Handler
					int index = serviceClass.getName().lastIndexOf('.');
					// For "a.b.Quote", index is 3 and the name becomes "a.b" + ".impl." + "Quote"
					// + "Handler" = "a.b.impl.QuoteHandler". A class in the default package gives
					// index -1, and substring then throws, which the catch below wraps.
					String handlerClassName = serviceClass.getName().substring(
							0, index)
							+ ".impl."
							+ serviceClass.getName().substring(index + 1,
									serviceClass.getName().length())
							+ "Handler";
					Class handlerImpl = Class.forName(handlerClassName);

					clientServiceHandler = (ClientServiceHandler) handlerImpl
							.newInstance();

					// Without a name of its own, the handler is registered under the interface's
					// fully qualified name.
					if (clientServiceHandler.getServiceName() == null) {
						clientServiceHandler.setServiceName(serviceClass
								.getName());
					}
					if (clientServiceHandler instanceof SessionListener) {
						delegate
								.addSessionListener((SessionListener) clientServiceHandler);
					}
					registerService(clientServiceHandler, serviceClass);
				} catch (Throwable t) {
					// Any failure, including a missing handler class or a failing constructor,
					// surfaces as this runtime exception and leaves nothing registered.
					throw new DigitalMarketsRuntimeException(
							"Error loading service [name=" + serviceClass + "]",
							t);
				}
			}
		}
		// A new proxy is created on every call, while the handler behind it is shared.
		return clientServiceHandler.createServiceImpl();
	}

	public ConnectionBroker getBroker() {
		return delegate.getBroker();
	}

	public void setBroker(ConnectionBroker broker) {
		delegate.setBroker(broker);
	}

	public Object sendServiceMessageSynchronous(String serviceName,
			Object message) {
		return sendServiceMessageSynchronous(serviceName, message,
				getSyncRequestTimeout());
	}

	/**
	 * The request goes out as type 0. A response of type 2 means access denied and type 1 means
	 * the service was not found; any other type returns its payload as is.
	 */
	public Object sendServiceMessageSynchronous(String serviceName,
			Object message, long timeout)
	{
		try {
			GenericServiceDataObject genericServiceDataObject = new GenericServiceDataObject(
					0, serviceName, message);
			GenericServiceDataObject response = (GenericServiceDataObject) delegate
					.sendSynchronous(genericServiceDataObject, timeout);
			// type 2: access denied, type 1: service not found
			if (response.getType() == 2) {
				throw new DigitalMarketsRuntimeException(
						"Service invocation for service failed [name="
								+ serviceName + ", reason=access denied]");
			} else if (response.getType() == 1) {
				throw new DigitalMarketsRuntimeException(
						"Service invocation for service failed [name="
								+ serviceName
								+ ", reason=server could not locate the service]");
			}
			return response.getPayload();
		} catch (SessionException e) {
			// A SessionException, such as a timeout reported by the delegate, is wrapped with the
			// service name and timeout.
			throw new DigitalMarketsRuntimeException(
					"Could not send message to service [name=" + serviceName
							+ ", timeout=" + timeout + "]", e);
		}
	}

	/**
	 * Fire-and-forget: only send errors are reported, and no response is awaited.
	 */
	public void sendServiceMessage(String serviceName, Object message) {
		try {
			GenericServiceDataObject genericServiceDataObject = new GenericServiceDataObject(
					0, serviceName, message);
			delegate.send(genericServiceDataObject);
		} catch (SessionException e) {
			throw new DigitalMarketsRuntimeException(
					"Could not send message to service: [" + serviceName + "]",
					e);
		}
	}

	/**
	 * Returns false only when no handler is registered under the message's service name; otherwise
	 * the message is handed to that handler and true is returned.
	 */
	public boolean processGenericServiceDataObjectMessage(
			GenericServiceDataObject gsdo) {
		String serviceName = gsdo.getServiceClassName();
		ClientServiceHandler clientServiceHandler = (ClientServiceHandler) clientServiceHandlersByName
				.get(serviceName);
		if (clientServiceHandler == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Received a message [service-class="
						+ serviceName
						+ ", message="
						+ gsdo
						+ ", but had no handler, ignoring");
			}
			return false;
		} else {
			if (gsdo.getType() == 0) {
				String service = gsdo.getServiceClassName();
				Object payload = gsdo.getPayload();
				// A Map payload needs marshallerCache to be set, because the unmarshaller is
				// looked up from the map's contents. Other payloads are passed through unchanged.
				if (payload instanceof Map) {
					Unmarshaller m = marshallerCache
							.getUnmarshaller((Map) payload);
					payload = m.unmarshal(payload);
				}
				clientServiceHandler.onServiceMessage(service, payload);
			} else {
				// Type 1 is reported as not found, and every other non-zero type is reported as
				// denied.
				String reason = (gsdo.getType() == 1) ? "Service: ["
						+ gsdo.getServiceClassName() + "] not found on server"
						: "Service: [" + gsdo.getServiceClassName()
								+ "] denied";
				clientServiceHandler.onServiceMessageFailed(gsdo
						.getServiceClassName(), gsdo.getPayload(), reason);
			}
			return true;
		}
	}
}
