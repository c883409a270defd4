package com.fenvolio.dm.client.marshallers;

import com.fenvolio.dm.marshaller.Unmarshaller;

import java.util.Map;

/**
 * Gives the LoginResponse found in a received map under "login-response".
 */
public class LoginResponseUnmarshaller implements Unmarshaller {

    public Object unmarshal(Object object) {
        return ((Map) object).get("login-response");
    }
}
