/*
 * Callback through which a communication channel hands its serial and pipe events back to the
 * object that opened it.
 */
package net.pelnono.peripheral.genericscale.jpos;

public interface BaseCommunicationEventCallback {	
    void fireBaseSerialEvent(BaseSerialEvent e);
    void fireBasePipeEvent(BasePipeEvent basePipeEvent);
}
