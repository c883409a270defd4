package com.fenvolio.dm.marshaller.impl.java;

import com.fenvolio.dm.marshaller.Marshaller;
import com.fenvolio.dm.marshaller.Unmarshaller;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Marshals an object into a one-entry map from its name to the object itself, which then travels
 * by Java serialization. The name is the one mapped to the object's class, else the class name.
 */
public class JavaMarshaller implements Marshaller, Unmarshaller {

    /** key: name, value: class */
    private final Map mappings;

    public JavaMarshaller(Map mappings) {
        this.mappings = mappings;
    }

    public Object marshal(Object object) {
        if (object == null) {
            return null;
        }
        Map marshalled = new HashMap();
        marshalled.put(nameOf(object.getClass()), object);
        return marshalled;
    }

    /**
     * A map gives its first entry's value; anything else is returned as it is.
     */
    public Object unmarshal(Object object) {
        if (object instanceof Map) {
            return ((Map) object).values().iterator().next();
        }
        return object;
    }

    private String nameOf(Class clazz) {
        for (Iterator i = mappings.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (clazz.equals(entry.getValue())) {
                return (String) entry.getKey();
            }
        }
        return clazz.getName();
    }
}
