/*
 * Default serial settings held as package-private instance fields, not static constants.
 */
package net.pelnono.peripheral.genericscale.jpos;

public class GenericScaleSerialConst {
	
	int DEF_BAUDRATE = 9600;
	int DEF_DATABITS = 8;
	int DEF_STOPBITS = 1;
	int DEF_PARITY = 1;
	int DEF_FLOW_CONTROL_MODE = 1;


}
