/*
 * Holds a settable NetworkRequestListener next to the SDK logger, which is taken from the Adbrix
 * singleton when an instance is created.
 */
package com.igaworks.adbrix.internal.listener;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.support.logger.Logger;

public final class ListenerHolder implements Component {
    
    public NetworkRequestListener listener;
    public final Logger logger = Adbrix.getInstance().getLogger();

}
