package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.impl.service.ServiceSessionImpl;
import com.fenvolio.dm.util.logging.Logger;

/**
 * Creates new service session instances.
 */
public class ServiceSessionFactory  {


	private static final Logger LOG = Logger.getLogger(ServiceSessionFactory.class);


	/** version id */
	public final static String VERSION_ID = "$Id: ServiceSessionFactory.java 36879 2006-06-19 11:15:23Z devuser $";

	private static final long serialVersionUID = 1L;

	/**
	 * Create a new service session.
	 *
	 * @return a new ServiceSessionImpl
	 */
	public ServiceSessionImpl createNew() {
		// Each call builds a fresh session; no instance is cached or shared between callers.
		return( new ServiceSessionImpl() );
	}

}
