/*
 * A plain holder of weight results: the fields are package-private, so classes in this package
 * fill them directly, and callers read them through the getters.
 */
package net.pelnono.peripheral.genericscale.jpos;

public class GenericScaleDataAnswer {

// Weight data container
	int measureUnit;
	long netWeightValue;
	long grossWeightValue;
	long tareWeightValue;
	String calibrationNumber;
	
	
	
	public int getMeasureUnit() {
		return this.measureUnit;
	}
	
	public long getNetWeightValue() {
		return this.netWeightValue;
	}
	
	public long getGrossWeightValue() {
		return this.grossWeightValue;
	}
	
	public long getTareWeightValue() {
		return this.tareWeightValue;
	}
	
	public String getCalibrationNumber() {
		return this.calibrationNumber;
	}

}
