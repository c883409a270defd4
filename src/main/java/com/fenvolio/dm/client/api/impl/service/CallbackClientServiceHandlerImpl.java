package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.common.dataobject.InvokeMethodRequestDataObject;
import com.fenvolio.dm.util.logging.Logger;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>CallbackClientServiceHandlerImpl</code> - a service handler that keeps listeners and dispatches incoming
 * callbacks to them.
 */
public abstract class CallbackClientServiceHandlerImpl extends DynamicProxyClientServiceHandlerImpl {
    private static final Logger LOG = Logger.getLogger(CallbackClientServiceHandlerImpl.class);
    private Method addListenerMethod;
    private Method removeListenerMethod;
    /**
     * Adding the same listener twice keeps one entry; the delivery order is unspecified.
     */
    protected HashSet listeners = new HashSet();
    private Map methodLookup = Collections.synchronizedMap(new HashMap());

    /**
     * Construct a CallbackClientServiceHandlerImpl
     */
    public CallbackClientServiceHandlerImpl() {
        // Abstract methods are called during construction, so getServiceClass and getListenerClass
        // must not rely on subclass fields set later.
        try {
            Class clazz = getServiceClass();
            Class[] clazzArgs = new Class[] { getListenerClass() };
            addListenerMethod = clazz.getMethod("addListener", clazzArgs);
            removeListenerMethod = clazz.getMethod("removeListener", clazzArgs);
        } catch (Throwable t) {
            throw new DigitalMarketsRuntimeException("Error loading service handler", t);
        }
    }

    protected abstract Class getServiceClass();

    protected abstract Class getListenerClass();

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // addListener and removeListener calls never reach super.invoke; they only change the
        // local listener set, under its monitor, and return null.
        if (method.equals(addListenerMethod)) {
            synchronized (listeners) {
                listeners.add(args[0]);
            }
            return null;
        } else if (method.equals(removeListenerMethod)) {
            synchronized (listeners) {
                listeners.remove(args[0]);
            }
            return null;
        } else {
            return super.invoke(proxy, method, args);
        }
    }

    public void onServiceMessage(String serviceClassName, Object payload) {
        // Only messages for this handler's service class go to listeners; all others are passed on
        // to the superclass.
        if (getServiceClass().getName().equals(serviceClassName)) {
            InvokeMethodRequestDataObject request = (InvokeMethodRequestDataObject) payload;
            // A request with null args is treated as a call with no arguments.
            Class[] argClasses = new Class[request.getArgs() != null ? request.getArgs().length : 0];
            Object[] args = new Object[argClasses.length];

            for (int i = 0; i < argClasses.length; i++) {
                args[i] = request.getArgs()[i];
                argClasses[i] = args[i] != null ? args[i].getClass() : null;
            }

            try {
                // The method is resolved by name and argument count only; argClasses is used just
                // for its length.
                Method method = findMethod(getListenerClass().getMethods(), request.getMethodName(), argClasses);
                Iterator iterator;
                // A copy taken under the set's monitor, so a listener may add or remove listeners
                synchronized (listeners) {
                    iterator = new HashSet(listeners).iterator();
                }

                while (iterator.hasNext()) {
                    Object listener = iterator.next();
                    // A failure of one listener is logged and the others are still called
                    try {
                        method.invoke(listener, args);
                    } catch (Throwable t) {
                        LOG.error("Listener failed on incoming callback [listener=" + listener + ", payload=" + payload
                                + "]", t);
                    }
                }
            } catch (Throwable t) {
                // Any other failure is logged; the caller sees nothing.
                LOG.info("Failed to deal with incoming callback [payload=" + payload + "]", t);
            }
        } else {
            super.onServiceMessage(serviceClassName, payload);
        }
    }

    private Method findMethod(Method[] methods, String methodName, Object[] args) {
        if (args == null) {
            args = new Object[0];
        }

        Method ret = null;

        // Go and check cache for the lookup
        String lookupKey = methodName + args.length;
        
        // The key is the name followed by the count, e.g. "onUpdate" with 2 arguments gives
        // "onUpdate2". A cached null also counts as a hit.
        if(methodLookup.containsKey(lookupKey)) {
        	return (Method) methodLookup.get(lookupKey);
        }
        
        
        // If several methods match, the last one found is kept.
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];

            if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                // TODO: improve this so go through and find the best match...
                if (ret != null) {
                    LOG.error("Found duplicate methods with same name and arg lengths, please now fix the todo in CallbackClientServiceHandlerImpl::findMethod.");
                }

                ret = method;
            }
        }
        
        // Now put into the cache
        methodLookup.put(methodName + args.length, ret);

        return ret;
    }
}
