/*
 * Contract of a serial scale driver: opening and closing, enabling the device, reading a weight
 * and processing it into a GenericScaleDataAnswer, writing the display, zeroing, setting tare,
 * collecting statistics and setting a tracer.
 */
package net.pelnono.peripheral.genericscale.jpos;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

public interface GenericScaleSerial {
	
	public int open(String pDeviceName, int pSleep, GenericScaleParams pServiceParams);
	
    public int close();
    
	public void setDeviceEnabled(boolean pDeviceEnable);
	
	public int readWeight(long clarios_timeout_ms, GenericScaleDataAnswer theAnswerData);
	
	public int writeToScaleDisplay(String pDataToDisplay);
	
	public int processWeightRecord(GenericScaleDataAnswer theAnswerData);
	
	public int zeroScale();
	
	public void setTracerInstance(Tracer pTracer);
	
	public int setTareWeight(int pTare);
	
	public void retrieveStatistics(String[] pStatistics);
	
}
