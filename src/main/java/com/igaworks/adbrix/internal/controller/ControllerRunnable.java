/*
 * Runnable that, when run, asks the controller's event manager to flush the events it postponed
 * earlier.
 */
package com.igaworks.adbrix.internal.controller;

public final class ControllerRunnable implements Runnable {
    public final DefaultController controller;

    public ControllerRunnable(final DefaultController controller) { this.controller = controller; }
    @Override
    public void run() {
        controller.eventManager.flushPostponedEvents();
    }
}
