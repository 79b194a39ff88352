/*
 * Callback for receivers that handle serial events only, without pipe events.
 */
package net.pelnono.peripheral.genericscale.jpos;

public interface BaseSerialEventCallback {
	  void fireBaseSerialEvent(BaseSerialEvent e);
}
