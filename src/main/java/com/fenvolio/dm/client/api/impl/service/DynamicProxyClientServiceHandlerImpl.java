package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.client.api.Service;
import com.fenvolio.dm.common.dataobject.InvokeMethodRequestDataObject;
import com.fenvolio.dm.common.dataobject.InvokeMethodResponseDataObject;
import com.fenvolio.dm.marshaller.MarshalException;
import com.fenvolio.dm.marshaller.Marshaller;
import com.fenvolio.dm.marshaller.MarshallerCache;
import com.fenvolio.dm.marshaller.Unmarshaller;
import com.fenvolio.dm.util.logging.Logger;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Client service handler that uses java dynamic proxies as the Service
 * implementation. Service methods with a void return type are sent
 * asynchronously, all other methods are invoked synchronously and return the
 * unmarshalled result. Without a marshaller cache the arguments must be
 * java.io.Serializable.
 */
public class DynamicProxyClientServiceHandlerImpl extends
		AbstractClientServiceHandler implements InvocationHandler {

	// ~ Static fields/initializers
	// =====================================================

	private static final Logger LOG = Logger
			.getLogger(DynamicProxyClientServiceHandlerImpl.class);

	// ~ Instance fields
	// ========================================================

	protected MarshallerCache marshallerCache;

	// ~ Methods
	// ================================================================

	/**
	 * Returns the DynamicProxy implementation of the service
	 */
	public Service createServiceImpl() {
		// The proxy is defined in this class's class loader, so serviceClass must be visible from
		// it. Every call on the proxy goes to invoke below.
		return (Service) Proxy.newProxyInstance(
				DynamicProxyClientServiceHandlerImpl.class.getClassLoader(),
				new Class[] { serviceClass }, this);
	}

	/**
	 * Implements the invocation handler invoke method for the
	 * DynamicProxyClientService handler.
	 * 
	 * @param method
	 *            assumed to be in the service interface
	 * @param args
	 *            arguments of the service method, should be serializable
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Object methods such as equals, hashCode and toString run on this handler and never reach
		// the server. equals is given a proxy's handler in place of the proxy, so proxies compare
		// equal when they share a handler.
		if (method.getDeclaringClass().equals(Object.class)) {
			if (method.getName().equals("equals") && args[0] != null
					&& Proxy.isProxyClass(args[0].getClass())) {
				args = new Object[] { Proxy.getInvocationHandler(args[0]) };
			}
			return method.invoke(this, args);
		} else if (method.getDeclaringClass().equals(Service.class)
				&& method.getName().equals("getSession")) {
			// getSession is answered locally with the session the handler was registered with.
			return serviceSessionInternal;
		} else {
			return doInvoke(args, method);
		}
	}

	protected Object doInvoke(Object[] args, Method method) throws Throwable {
		InvokeMethodRequestDataObject request = marshallRequest(args, method);
		// Void methods are sent without waiting, so no server error can reach the caller. Every
		// other method blocks until the response arrives.
		if (method.getReturnType() == Void.TYPE) {
			doAsyncCall(request);
			return null;
		} else {
			return doSyncCall(request);
		}
	}

	protected InvokeMethodRequestDataObject marshallRequest(Object[] args,
			Method method) throws NotSerializableException {
		Serializable[] serializableArray = marshalArgs(args);
		InvokeMethodRequestDataObject request = new InvokeMethodRequestDataObject(
				method.getName(), serializableArray);
		return request;
	}

	protected void doAsyncCall(InvokeMethodRequestDataObject request) {
		serviceSessionInternal.sendServiceMessage(getServiceName(), request);
	}

	protected Object doSyncCall(InvokeMethodRequestDataObject request)
			throws Throwable {

		// This needs the session to be a ServiceSessionImpl, because only that class exposes the
		// configured timeout. Any other ServiceSessionInternal fails with ClassCastException.
		long timeout = ((ServiceSessionImpl) serviceSessionInternal)
				.getSyncRequestTimeout();
		return doSyncCall(request, timeout);
	}

	protected Object doSyncCall(InvokeMethodRequestDataObject request,
			long timeout) throws Throwable {
		InvokeMethodResponseDataObject response = (InvokeMethodResponseDataObject) serviceSessionInternal
				.sendServiceMessageSynchronous(getServiceName(), request,
						timeout);
		// A server-side error is rethrown unchanged to the caller of the proxy method.
		if (response.getError() != null) {
			throw response.getError();
		} else {
			Object rtn = response.getResult();
			// When a marshaller cache is set, a non-null result must be a Map, because the cache
			// picks the unmarshaller from it. Without a cache the result is returned as received.
			if (marshallerCache != null && rtn != null) {
				Unmarshaller unmarshaller = marshallerCache
						.getUnmarshaller((Map) rtn);
				rtn = unmarshaller.unmarshal(rtn);
			}
			return rtn;
		}
	}

	/**
	 * Marshals the args with the marshaller cache, or checks that they are
	 * serializable when there is none. A null array stays null.
	 */
	protected Serializable[] marshalArgs(Object[] args) {
		// A proxy passes null args for methods with no parameters.
		if (args == null) {
			return null;
		}
		Object arg = null;
		int i = 0;
		try {
			Serializable[] ret = new Serializable[args.length];
			for (; i < args.length; i++) {
				arg = args[i];
				if (marshallerCache == null) {
					LOG.info("No marshaller specified, not marshalling arg");
					if (checkArg(arg)) {
						ret[i] = (Serializable) arg;
					} else {
						// arg cannot be null here, because checkArg accepts null.
						throw new MarshalException(
								"The argument is not serializable [type="
										+ arg.getClass().getName() + ", arg="
										+ arg + "]");
					}
				} else {
					Marshaller m = marshallerCache.getMarshaller(arg);
					ret[i] = (Serializable) m.marshal(arg);
				}
			}
			return ret;
		} catch (Exception e) {
			// Any failure, including the MarshalException above, becomes unchecked. The message
			// reports the failing argument and its index.
			throw new RuntimeException("Failing to marshal args [current="
					+ arg + ", index=" + i + ", total=" + args.length + "]", e);
		}
	}

	/**
	 * Collections pass when every element passes, whatever the collection's own class. Other
	 * values pass on their class, after unwrapping array dimensions. For example, int[][] reduces
	 * to int and passes. Object[] always fails, because Object is not Serializable, even when its
	 * elements are. Maps are not Collections, so only the map's own class is checked.
	 */
	protected boolean checkArg(Object arg) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Checking object arg: [" + arg + "]");
		}
		if (arg == null) {
			return true;
		} else {
			Class clazz = arg.getClass();
			if (Collection.class.isAssignableFrom(clazz)) {
				Collection collection = (Collection) arg;
				Iterator iterator = collection.iterator();
				while (iterator.hasNext()) {
					Object o = iterator.next();
					if (!checkArg(o)) {
						return false;
					}
				}
				return true;
			} else {
				while (clazz.isArray()) {
					clazz = clazz.getComponentType();
				}
				return clazz.isPrimitive()
						|| Serializable.class.isAssignableFrom(clazz);
			}
		}
	}

	/**
	 * Implementation of the ClientServiceHandler interface
	 */
	public void onServiceMessage(String serviceClassName, Object payload) {
		// The new Exception only records the stack trace of the call site.
		LOG
				.warn(
						"Received general service message cannot handle "
								+ getMessage(serviceClassName, payload),
						new Exception());
	}

	/**
	 * payload must be non-null. For a response whose result is a Map, each Object[] value is
	 * listed as well, e.g. "<key-0 k=(array type=java.lang.String [0]=a, [1]=b)>". The array type
	 * is taken from the first element only.
	 */
	protected final String getMessage(String serviceClassName, Object payload) {
		StringBuffer buff = new StringBuffer();
		buff.append("[");
		buff.append("service-given=").append(serviceClassName);
		buff.append(", service-expected=").append(getServiceName());
		buff.append(", type=").append(payload.getClass().getName());
		buff.append(", message=").append(payload);
		if (payload instanceof InvokeMethodResponseDataObject) {
			InvokeMethodResponseDataObject response = (InvokeMethodResponseDataObject) payload;
			Object result = response.getResult();
			if (result instanceof Map) {
				Map map = (Map) result;
				buff.append(", inner-contents=");
				int j = 0;
				for (Iterator i = map.keySet().iterator(); i.hasNext();) {
					Object key = i.next();
					Object value = map.get(key);
					buff.append("<key-").append(j++).append(" ").append(key)
							.append("=");
					if (value instanceof Object[]) {
						Object[] array = (Object[]) value;
						buff.append("(array ");
						if (array.length > 0) {
							buff.append("type=").append(
									array[0] != null ? array[0].getClass().getName() : null).append(" ");
						}
						for (int k = 0; k < array.length; k++) {
							buff.append("[").append(k).append("]=").append(
									array[k]).append(", ");
						}
						// strip the trailing ", " of the last element
						if (array.length > 0) {
							buff.delete(buff.length() - 2, buff.length());
						}
						buff.append(")");
					}
					buff.append(">");
				}
			}
		}
		buff.append("]");
		return buff.toString();
	}

	public void onServiceMessageFailed(String serviceClassName, Object payload,
			String reason) {
		LOG.error("Failed to send message to service "
				+ getMessage(serviceClassName, payload) + ", reason="
				+ reason, new Exception());
	}

	public MarshallerCache getMarshallerCache() {
		return marshallerCache;
	}

	public void setMarshallerCache(MarshallerCache marshallerCache) {
		this.marshallerCache = marshallerCache;
	}

	/**
	 * Called by ServiceSessionImpl.registerService after the marshaller cache is set. Here it does
	 * nothing.
	 */
	public void initMarshallers() {
	}

}
