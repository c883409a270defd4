/*
 * Checks two marshalling rules. JavaMarshaller wraps an object in a one-entry map keyed by its
 * mapping name, or by its class name when unmapped, and marshals null to null. It unwraps such a
 * map back to the same instance and passes a non-map value through unchanged. MarshallerCache
 * returns the unmarshaller registered for a message's key. It falls back to the default
 * unmarshaller for an unregistered key only after setRetrieveHierarchically(true).
 */
package com.fenvolio.dm.marshaller;

import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.client.marshallers.LoginResponseUnmarshaller;
import com.fenvolio.dm.client.model.LoginRequest;
import com.fenvolio.dm.marshaller.impl.java.JavaMarshaller;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * The names JavaMarshaller gives, and how MarshallerCache picks an unmarshaller.
 */
public class MarshallerCacheTest {

    @Test
    public void javaMarshallerNamesByMappingElseByClassAndUnwrapsMaps() throws Exception {
        Map mappings = new HashMap();
        mappings.put("login-request", LoginRequest.class);
        JavaMarshaller marshaller = new JavaMarshaller(mappings);
        LoginRequest request = new LoginRequest();

        assertEquals(Collections.singletonMap("login-request", request), marshaller.marshal(request));
        // Integer has no mapping, so its fully qualified class name becomes the key.
        assertEquals(Collections.singletonMap("java.lang.Integer", new Integer(2)), marshaller.marshal(new Integer(2)));
        assertNull(marshaller.marshal(null));
        // assertSame requires the original instance back, not an equal object.
        assertSame(request, marshaller.unmarshal(marshaller.marshal(request)));
        assertEquals("plain", marshaller.unmarshal("plain"));
    }

    @Test
    public void unmarshallerIsTheKeysElseTheDefaultOnlyWhenHierarchical() {
        JavaMarshaller fallback = new JavaMarshaller(new HashMap());
        LoginResponseUnmarshaller login = new LoginResponseUnmarshaller();
        MarshallerCache cache = new MarshallerCache();
        cache.registerDefaultUnmarshaller(fallback);
        cache.registerUnmarshaller(login, "login-response");

        // Both message forms are looked up by key: a one-entry map by its single key, and a bare
        // string such as "relogin-request" by the string itself.
        assertSame(login, cache.getUnmarshaller(Collections.singletonMap("login-response", "x")));
        try {
            cache.getUnmarshaller("relogin-request");
            fail("unregistered key answered without hierarchical retrieval");
        } catch (DigitalMarketsRuntimeException expected) {
        }
        cache.setRetrieveHierarchically(true);
        assertSame(fallback, cache.getUnmarshaller("relogin-request"));
    }
}
