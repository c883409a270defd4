package com.fenvolio.dm.util;

import java.util.Timer;

/**
 * A daemon timer whose thread is named after its owner's class and the given name.
 */
public class DmTimer extends Timer {

    public DmTimer(Object owner, String name) {
        super("DM:" + owner.getClass().getName() + ":" + name, true);
    }
}
