package com.fenvolio.dm.marshaller;

import com.fenvolio.dm.DigitalMarketsRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the default marshaller and the unmarshallers registered under the keys of the maps they
 * read. With hierarchical retrieval, a key with no unmarshaller of its own gets the default one.
 */
public class MarshallerCache {

    private Marshaller defaultMarshaller;
    private Unmarshaller defaultUnmarshaller;
    private final Map unmarshallers = new HashMap();
    private boolean retrieveHierarchically = false;

    public void registerDefaultMarshaller(Marshaller marshaller) {
        this.defaultMarshaller = marshaller;
    }

    public void registerDefaultUnmarshaller(Unmarshaller unmarshaller) {
        this.defaultUnmarshaller = unmarshaller;
    }

    public void registerUnmarshaller(Unmarshaller unmarshaller, String key) {
        synchronized (unmarshallers) {
            unmarshallers.put(key, unmarshaller);
        }
    }

    public void setRetrieveHierarchically(boolean retrieveHierarchically) {
        this.retrieveHierarchically = retrieveHierarchically;
    }

    /**
     * @return the default marshaller, whatever the object
     */
    public Marshaller getMarshaller(Object object) {
        return defaultMarshaller;
    }

    public Unmarshaller getUnmarshaller(String key) {
        Unmarshaller unmarshaller;
        synchronized (unmarshallers) {
            unmarshaller = (Unmarshaller) unmarshallers.get(key);
        }
        if (unmarshaller != null) {
            return unmarshaller;
        }
        if (retrieveHierarchically && defaultUnmarshaller != null) {
            return defaultUnmarshaller;
        }
        throw new DigitalMarketsRuntimeException("No unmarshaller registered [key=" + key + "]");
    }

    /**
     * @return the unmarshaller for the map's first key
     */
    public Unmarshaller getUnmarshaller(Map map) {
        return getUnmarshaller((String) map.keySet().iterator().next());
    }
}
