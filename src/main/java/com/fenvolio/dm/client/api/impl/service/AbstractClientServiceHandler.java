package com.fenvolio.dm.client.api.impl.service;

/**
 * <code>AbstractClientServiceHandler</code> - holds what a client service handler is given: its
 * service session, its service interface and the name of its service.
 */
public abstract class AbstractClientServiceHandler implements ClientServiceHandler {

	protected Class serviceClass;

	protected ServiceSessionInternal serviceSessionInternal;

	private String serviceName;

	public void setServiceSessionInternal(ServiceSessionInternal serviceSession) {
		this.serviceSessionInternal = serviceSession;
	}

	public void setServiceClass(Class serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
