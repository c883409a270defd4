package com.fenvolio.dm.common.dataobject;

import java.io.Serializable;

/**
 * Marks a data object that is sent as it is, without a marshaller.
 */
public interface XMLObject extends Serializable {
}
