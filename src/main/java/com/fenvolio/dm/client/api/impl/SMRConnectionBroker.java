/*
 * Sends application payloads to server groups through a message-router client and turns incoming
 * router messages and connection events into callbacks on registered listeners. Configuration goes
 * from configure() through init() to init(MessageRouterClient), which hooks one callback handler
 * onto the router and builds the marshaller cache that send() and the handler use. Outgoing
 * messages are addressed by getDestination from an application-to-server-group map plus a node id
 * learned from each login response. connect() clears those learned node ids, so a node id learned
 * in one connection is not reused in the next.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.DigitalMarketsException;
import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.client.api.DestinationUnavailableException;
import com.fenvolio.dm.client.api.SendTimeoutException;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.marshallers.LoginResponseUnmarshaller;
import com.fenvolio.dm.client.marshallers.ServerHeartbeatUnmarshaller;
import com.fenvolio.dm.client.model.ClientHeartbeat;
import com.fenvolio.dm.client.model.LoginRequest;
import com.fenvolio.dm.client.model.LoginResponse;
import com.fenvolio.dm.client.model.ReloginRequest;
import com.fenvolio.dm.client.model.ServerHeartbeat;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObject;
import com.fenvolio.dm.common.dataobject.XMLObject;
import com.fenvolio.dm.marshaller.Marshaller;
import com.fenvolio.dm.marshaller.MarshallerCache;
import com.fenvolio.dm.marshaller.Unmarshaller;
import com.fenvolio.dm.marshaller.impl.java.JavaMarshaller;
import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageAckTimeoutException;
import com.fenvolio.dm.router.api.MessageProtocol;
import com.fenvolio.dm.router.api.MessageRouterClient;
import com.fenvolio.dm.router.api.MessageSendException;
import com.fenvolio.dm.router.impl.smr.SMRMessageRouterClient;
import com.fenvolio.dm.util.logging.Logger;

import java.io.Serializable;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SMRConnectionBroker implements ConnectionBroker {
	private static final Logger LOG = Logger.getLogger( SMRConnectionBroker.class );
	private Map listeners = new HashMap();
	/**
	 * Receives every published object and connection event; being copy-on-write, it can be
	 * iterated by the notify loops while listeners are added or removed, without a
	 * ConcurrentModificationException.
	 */
	private Set allListeners = new CopyOnWriteArraySet();
	protected Object SEND_LOCK = new Object();
	protected MessageRouterClient routerClient;
	protected MarshallerCache marshallerCache;
	/**
	 * Application name to server group name, filled from each Config instance in init and by
	 * addApplicationToEntityMapping; send() falls back to the application name itself when there
	 * is no entry.
	 */
	private Map applicationToServerNames = new HashMap();
	/**
	 * Ack timeout put on ackable messages; init replaces the 25 with the router's ack timeout and
	 * then raises it to the largest per-application value.
	 */
	private long ackInterval = 25;
	/**
	 * Server group to node id, written by processLogin on a login response, dropped by
	 * getDestination for a LoginRequest and cleared by connect(); synchronized since these run
	 * from sender and router-callback code.
	 */
	protected Map applicationNodeIds = Collections.synchronizedMap( new HashMap() );
	private volatile boolean disconnectRequested = false;
	private volatile boolean configured = false;

	/**
	 * Goes through the Properties constructor, so the returned broker is already configured or the
	 * call throws.
	 */
	public static SMRConnectionBroker create(final Properties properties) {
		return (new SMRConnectionBroker(properties));
	}

	/**
	 * Leaves the broker unconfigured with no router client; configure() or init must run before
	 * sending.
	 */
	public SMRConnectionBroker() {

	}

	public SMRConnectionBroker( MessageRouterClient messageRouterClient ) {
		init( messageRouterClient );
	}

	protected SMRConnectionBroker( Properties configuration ) {
		configure( configuration );
	}

	/**
	 * Only stores the client: unlike the constructor that takes a client, it registers no
	 * callbacks and builds no marshaller cache.
	 */
	public void setRouterClient( MessageRouterClient routerClient ) {
		this.routerClient = routerClient;
	}

	public MessageRouterClient getRouterClient() {
		return routerClient;
	}

	public void setMarshallerCache( MarshallerCache marshallerCache ) {
		this.marshallerCache = marshallerCache;
	}

	public MarshallerCache getMarshallerCache() {
		return marshallerCache;
	}

	/**
	 * Builds the router client from the configured class name when one is set, otherwise uses
	 * SMRMessageRouterClient; any failure, including a bad class name, becomes a
	 * DigitalMarketsRuntimeException.
	 */
	protected void init() {
		try {
			MessageRouterClient mrc;
			String mrcClass = Config.MESSAGE_ROUTER_CLIENT_CLASS;
			if (mrcClass != null && mrcClass.trim().length() > 0 ) {
				LOG.info("Creating message-router impl [class="+mrcClass+"]");
				mrc = (MessageRouterClient)Class.forName(mrcClass).newInstance();
			} else {
				LOG.info("After creating message-router impl [class="+mrcClass+"]");
				mrc = new SMRMessageRouterClient();
			}
			init( mrc );
		} catch (Exception e) {
			throw new DigitalMarketsRuntimeException( "Error initialising connection broker", e );
		}
	}

	/**
	 * Order matters: the router must be configured before its configuration is read for the ack
	 * timeout, and that timeout must be set before initApplicationToServerNames compares
	 * per-application values against it.
	 */
	protected void init( MessageRouterClient routerClient ) {
		this.routerClient = routerClient;
		// One handler serves both as message listener and connection listener, so inbound messages
		// and connection state changes reach this broker through the same inner object.
		MessageRouterCallbackHandler cbh = new MessageRouterCallbackHandler();
		routerClient.addMessageListener( cbh );
		routerClient.addConnectionListener( cbh );
		routerClient.configure( Config.routerConfig );

		ackInterval = routerClient.getConfiguration().getAckTimeout();
		initApplicationToServerNames();
		MarshallerCache mc = new MarshallerCache();
		// Ensure login-request, relogin-request and client-heartbeat end up in the default marshaller
		Map defaultMappings = new HashMap();
		defaultMappings.put("login-request", LoginRequest.class);
		defaultMappings.put("relogin-request", ReloginRequest.class);
		defaultMappings.put("client-heartbeat", ClientHeartbeat.class);
		JavaMarshaller marshaller = new JavaMarshaller(defaultMappings);
		mc.registerDefaultMarshaller(marshaller);
		// These keys match the first key of an incoming Map payload, which onMessage uses to pick
		// the unmarshaller; other keys fall to the default JavaMarshaller.
		mc.registerUnmarshaller(new LoginResponseUnmarshaller(), "login-response");
		mc.registerUnmarshaller(new ServerHeartbeatUnmarshaller(), "server-heartbeat");
		mc.registerDefaultUnmarshaller(marshaller);
		mc.setRetrieveHierarchically(true);
		setMarshallerCache(mc);

		// Set last, so isConfigured stays false if any earlier step throws.
		configured = true;
	}

	/**
	 * Overrides any mapping loaded from Config for the same application.
	 */
	public void addApplicationToEntityMapping( String application, String gdsId) {
		applicationToServerNames.put( application, gdsId );
	}

	public String getEntityId( String application ) {
		return (String)applicationToServerNames.get( application );
	}

	/**
	 * Keeps the largest ack interval seen: with a router ack timeout of 100 and applications
	 * configured with 50 and 200, ackInterval ends at 200.
	 */
	private void initApplicationToServerNames() {
		Map configs = Config.getInstances();
		Iterator it = configs.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String application = (String) entry.getKey();
			Config cfg = (Config)entry.getValue();
			applicationToServerNames.put( application, cfg.serverGroupName );

			// Now see if we have larger configured ack-interval than that originally set in
			// the router config or by an earlier application
			if (cfg.ackinterval > ackInterval) {
				ackInterval = cfg.ackinterval;
			}
			LOG.info("Have configured ack-interval [ack-interval="+ackInterval+"]");
		}
	}

	/**
	 * Clearing node ids first means messages after a reconnect go to the protocol's single
	 * destination until a new login response names a node.
	 */
	public synchronized void connect() {
		disconnectRequested=false;
		applicationNodeIds.clear();
		try {
			routerClient.connect();
		} catch (KeyStoreException e) {
			throw new DigitalMarketsRuntimeException(e);
		}

	}

	/**
	 * The flag is set before the router disconnects so isDisconnecting already reports true while
	 * it shuts down; listeners get onConnectionClosed afterwards.
	 */
	public void disconnect() {
		disconnectRequested = true;
		routerClient.disconnect();
		notifyListenersClosed();
	}

	public boolean isDisconnecting() {
		return disconnectRequested;
	}

	/**
	 * The message types are not consulted; the listener is added to the set that receives every
	 * published object, as in the single-argument form.
	 */
	public void addListener(ConnectionBrokerListener listener, String[] msgTypes) {
		addListener(listener);
	}

	public void addListener( ConnectionBrokerListener listener ) {
		if (LOG.isDebugEnabled())
			LOG.debug("Adding listener [listener="+listener+"]");
		allListeners.add( listener );
	}

	public void removeListener( ConnectionBrokerListener listener ) {
        synchronized (listeners) {
            Iterator i = listeners.values().iterator();
            while (i.hasNext()) {
                Set doListeners = (Set) i.next();
                doListeners.remove( listener );
            }
        }
		allListeners.remove( listener );
	}

	/**
	 * Replies to a received message by reusing its correlation id and sending back to its sender;
	 * no ack timeout is set, and a send failure is only logged, never thrown.
	 */
	public void sendAck( String originalSender, String correlationId ) throws Exception {
    	Message response = routerClient.create();
    	response.setCorrelationId( correlationId );
    	response.setDestinations( originalSender );
    	response.setObjectPayload( "ack-response" ); // arbitrary
    	LOG.info("Sending ACK for message [correlationId="+correlationId+", destination="+originalSender+"]");
    	try {
			routerClient.send( response );
		} catch( Exception e ) {
			if(LOG.isInfoEnabled())
				LOG.info("Received NACK from destination [origin="+originalSender+", payload="+response+"]");
		}
	}

	public void send( String application, Object payload ) throws Exception {
		send( application, payload, null );
	}

	public void send( String application, Object payload, String correlationId  ) throws Exception {
		send( application, payload, correlationId, true );
	}

	/**
	 * An application with no mapped server group is used as the server name itself. Non-XMLObject
	 * payloads go through the marshaller cache; on a marshalling failure, which is logged, the
	 * payload itself is sent, and one that is not Serializable fails the send.
	 */
	public void send( String application, Object payload, String correlationId, boolean ackable ) throws Exception {
		// Resolution example: an application mapped to group "grp" becomes "grp" plus the protocol
		// delimiter plus the learned node id, or plus the single destination if none is known.
		String serverGDS  = (String) applicationToServerNames.get(application);
		if (serverGDS == null) serverGDS = application;

		String destination = getDestination(serverGDS, payload);

		if (routerClient == null) throw new Exception("Failed to find an active message router connection");
		Message msg = routerClient.create();
		msg.setDestinations( destination );

		String clazz = payload.getClass().getName();
		try {
			if (!( payload instanceof XMLObject )) {
				Marshaller m = marshallerCache.getMarshaller( payload );
				msg.setObjectPayload( (Serializable)m.marshal( payload ) );
			} else {
				msg.setObjectPayload( (Serializable)payload );
			}
		} catch( Exception e ) {
			LOG.info("Failed to marshalArgs class [class="+clazz+", reason="+e.getMessage()+", action=going to use actual object]");
			msg.setObjectPayload( (Serializable)payload );
		}

		// A null correlation id leaves the message's own value unchanged.
		if (correlationId != null) msg.setCorrelationId( correlationId );

		// Non-ackable sends skip the ack timeout, so MessageAckTimeoutException is only expected
		// for ackable ones.
		if (ackable) msg.setAck( ackInterval );
		// Router failures are mapped to API exceptions: a send failure becomes
		// DestinationUnavailableException and an ack timeout becomes SendTimeoutException; any
		// other exception passes through unchanged.
		try {
			routerClient.send( msg );
		} catch( MessageSendException mse ) {
			if (LOG.isDebugEnabled())
				LOG.info("Received NACK [destination="+destination+"]");
			throw new DestinationUnavailableException("message not received [destination="+destination+", payload="+payload+"]", mse );
		} catch( MessageAckTimeoutException mat ) {
			if (LOG.isDebugEnabled())
				LOG.debug("Got timeout from message router sending to [destination="+destination+"]");
			throw new SendTimeoutException("Message not acknowledged by message router [destination="+destination+", payload="+payload+"]", mat );
		}
	}

	/**
	 * Unlike send(), the object is not marshalled but cast straight to Serializable, and the call
	 * blocks in sendAndReceive for up to timeout, returning the reply's payload.
	 */
	public Object sendSynchronous( String application, Object object, long timeout ) throws Exception {
		String serverGDS = (String) applicationToServerNames.get(application);
		if (serverGDS == null) serverGDS = application;
		String destination = getDestination(serverGDS, object);

		if (routerClient == null) throw new Exception("Failed to find an active message router connection");

		Message msg = routerClient.create();
		msg.setDestinations( destination );
		msg.setObjectPayload( (Serializable)object );
		// The correlation id is the numeric sum of the current time and the object's identity
		// hash, e.g. 1000 + 42 gives "1042".
		String corrId = String.valueOf( System.currentTimeMillis() + System.identityHashCode( object ) );
		msg.setCorrelationId(corrId);

		try {
			Message rcvMsg = routerClient.sendAndReceive(msg, timeout);
			return rcvMsg.getPayload();
		} catch( MessageSendException mse ) {
			if (LOG.isInfoEnabled())  {
				LOG.info("Received NACK for message [destination="+destination+
                          ", msg-ack-timeout="+msg.getAckTimeout()+
                          ", msg-correlation-id="+msg.getCorrelationId()+
                          ", timeout="+timeout+"ms"+
                          ", payload="+object+"]");
            }
			throw new DestinationUnavailableException("Synchronous message not received [destination="+destination+
                          ", msg-ack-timeout="+msg.getAckTimeout()+
                          ", msg-correlation-id="+msg.getCorrelationId()+
                          ", timeout="+timeout+"ms"+
                          ", payload="+object+"]", mse );
		} catch( MessageAckTimeoutException mat ) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Message not acknowledged by message router [destination="+destination+
				         ", msg-ack-timeout="+msg.getAckTimeout()+
				         ", msg-correlation-id="+msg.getCorrelationId()+
				         ", timeout="+timeout+"ms"+
				         ", payload="+object+"]");
            }
			throw new SendTimeoutException("Message not acknowledged by message router [destination="+destination+
			         ", msg-ack-timeout="+msg.getAckTimeout()+
			         ", msg-correlation-id="+msg.getCorrelationId()+
			         ", timeout="+timeout+"ms"+
			         ", payload="+object+"]", mat );
		}
	}

	/**
	 * Called from the router callback for each inbound message; every listener in allListeners
	 * gets the same object.
	 */
	public void publishObjectMessage(Object object) {
		Iterator i = allListeners.iterator();
        while (i.hasNext()) {
			ConnectionBrokerListener cbl = (ConnectionBrokerListener)i.next();
			cbl.onObject(object);
		}
	}

	/**
	 * Only the message text of the layer exception is carried into the SessionException.
	 */
	public void onConnectionError(final DigitalMarketsException layerException) {
		SessionException se = new SessionException( layerException.getMessage() );
		notifyListeners( se );
	}

    /**
     * The router is asked again, so a success callback is passed on only if the router still
     * reports a connection.
     */
    public void onConnectionOK() {
		if (routerClient.isConnected()) {
			LOG.info("Router connnection acquired OK - Notifying listeners");
			notifyListenersOK();
		}
    }

	/**
	 * An exception thrown by one listener ends the loop and reaches the caller, so later listeners
	 * are not told.
	 */
	private void notifyListeners( SessionException se ) {
		if( LOG.isDebugEnabled() )
			LOG.debug("Notifying all listeners of error status " +
			          " [listenerCount="+allListeners.size()+
			          ", reason=" + se.getMessage() + "]");
        Iterator i = allListeners.iterator();
        while (i.hasNext()) {
			ConnectionBrokerListener l = (ConnectionBrokerListener)i.next();
            l.onConnectionError( se );
        }
    }

	/**
	 * Each listener call is guarded, so one failing listener is logged and the rest are still
	 * notified.
	 */
	private void notifyListenersOK() {
		if( LOG.isDebugEnabled() )
			LOG.debug("Notifying all listeners of OK status " +
			          " [listenerCount="+allListeners.size()+"]");
        Iterator i = allListeners.iterator();
        while (i.hasNext()) {
			ConnectionBrokerListener l = (ConnectionBrokerListener)i.next();
			try {
				l.onConnectionOK();
			} catch( Exception e ) {
				LOG.error("Unexpected error received whilst calling listener will continue",e );
			}
        }
    }

	private void notifyListenersClosed() {
		if( LOG.isDebugEnabled() )
			LOG.debug("Notifying all listeners of disconnected status " +
			          " [listenerCount="+allListeners.size()+"]");
        Iterator i = allListeners.iterator();
        while (i.hasNext()) {
			ConnectionBrokerListener l = (ConnectionBrokerListener)i.next();
            l.onConnectionClosed();
        }
    }

	public boolean isConnected() {
		if( LOG.isDebugEnabled() )
			LOG.debug("[router-connected="+routerClient.isConnected()+"]");
		return routerClient.isConnected();
	}

    /**
     * A name that already contains the protocol's delimiter is taken as a full address and
     * returned as is.
     */
    private String getDestination( String serverName, Object object ) {
		MessageProtocol protocol = routerClient.getConfiguration().getMessageProtocol();

		// Server name already carries a node identity
		if (serverName.indexOf( protocol.getUidIdentityDelimiter() ) != -1) {
			return serverName;
		} else {
			StringBuffer rtn = new StringBuffer( serverName+protocol.getUidIdentityDelimiter() );
			// A login request drops the cached node id so it goes to the single destination; the
			// sender of the login response then supplies the new node id through processLogin.
			if (object instanceof LoginRequest) applicationNodeIds.remove( serverName );
			String nodeID = (String)applicationNodeIds.get( serverName );
			if (nodeID != null) {
				rtn.append( nodeID );
			} else {
				rtn.append( protocol.getSingleDestination() );
			}
			return rtn.toString();
		}
    }

	/**
	 * Only Properties are accepted; they are loaded into Config and init() then builds and
	 * configures the router client from them.
	 */
	public void configure( Object configuration ) {

		if (!(configuration instanceof Properties))
			throw new IllegalArgumentException( "Cannot configure SMRConnectionBroker with object [type="+configuration.getClass()+"]");

		Config.configure( (Properties)configuration );
		init();
	}

	public boolean isConfigured() {
		return configured;
	}

	private class MessageRouterCallbackHandler implements com.fenvolio.dm.router.api.MessageListener, com.fenvolio.dm.router.api.ConnectionListener {

   		 	/**
   		 	 * Generic service objects are published as received, wrapped with their correlation id
   		 	 * and sender when a correlation id is present; Map payloads are unmarshalled first,
   		 	 * and anything else is published unchanged.
   		 	 */
   		 	public void onMessage(final Message message) {
				Object payload = message.getPayload();
				if (LOG.isDebugEnabled()) LOG.debug("Have received a message [message="+message+"]");
				String sender = message.getSender();
				if (payload instanceof GenericServiceDataObject) {

					// Wrap the payload so the correlation id and sender are kept
					String correlationId = message.getCorrelationId();
					if (null != correlationId)
						payload = new OriginWrapper(correlationId, sender, payload);

					publishObjectMessage(payload);
					return;
				} else if (payload instanceof Map) {
					// The Map's first key names the message type; an empty map makes next() throw
					// NoSuchElementException.
					String key = (String)((Map)payload).keySet().iterator().next();
					Unmarshaller marshaller = marshallerCache.getUnmarshaller( key );
					payload = marshaller.unmarshal(payload);
					if (payload instanceof LoginResponse) {
						processLogin(sender);
					} else if (payload instanceof ServerHeartbeat) {
						((ServerHeartbeat)payload).setServerId(sender);
					}
				}
				publishObjectMessage(payload);

		  	}

		  	/**
		  	 * Splits at the last colon, so sender "grp:a:7" records node "7" for group "grp:a"; a
		  	 * sender with no colon changes nothing.
		  	 */
		  	private void processLogin( String serverId ) {
				int delimPos = serverId.lastIndexOf(":");
				if( delimPos != -1 ) {
					String serverGroup = serverId.substring( 0, delimPos );
					String nodeID = serverId.substring( delimPos + 1 );
					applicationNodeIds.put( serverGroup, nodeID );
					LOG.info("Updated application node id. Will send all further messages to ["+serverGroup+":"+nodeID+"]");
				}
		  	}

		  	public void onConnectionSuccess() {
				LOG.info( "Got a connection to the message routers" );
				SMRConnectionBroker.this.onConnectionOK();
		  	}

		  	/**
		  	 * A null cause still reaches listeners, as a generic lost-connection exception.
		  	 */
		  	public void onConnectionFailure( Throwable cause ) {
				LOG.info( "Lost connection to all the message routers" + (cause == null ? "" : (" "+cause.getMessage())) );
				if (cause == null)
					SMRConnectionBroker.this.onConnectionError( new DigitalMarketsException( "Lost message routers connection" ) );
				else
					SMRConnectionBroker.this.onConnectionError( new DigitalMarketsException( cause ) );
            }
	 }

}
