/*
 * Shared integer, character and string constants, taken in by classes that implement this
 * interface, such as the serial layer and the message formatter. Return codes are small integers
 * around SUCCESS at 0. Control bytes name framing characters. Extended scale states start at
 * 10000, so they never overlap the return codes. The rest are limits, unit codes, property keys,
 * defaults and record identifiers.
 */
package net.pelnono.peripheral.genericscale.jpos;

public interface GenericScaleConst {
	
	// define what the API is returning in case of success or failup
	public static final int ERR_IOEXCEPTION = -7;
	public static final int ERR_UNKNOWNHOST = -6;
	public static final int ERR_GENERIC = -5;
	public static final int ERR_INVALID_PARAMETER = -4;
	public static final int ERR_INVALID_PORT = -3;
	public static final int ERR_PORT_IN_USE = -2;
	public static final int ERR_CONN_ALREADY_OPEN = -1;
	/**
	 * Failures while opening or doing I/O are negative, while refusals for a closed connection, an
	 * unsupported parameter, a disabled connection or a bad file are positive, so a test such as
	 * ret < 0 misses half the failures and only a comparison with SUCCESS is complete.
	 */
	public static final int SUCCESS = 0;
	public static final int ERR_CONN_CLOSED = 1;
	public static final int ERR_UNSUPORTED_PARAM = 2;
	public static final int ERR_CONN_DISABLED = 3;
	public static final int ERR_INVALID_FILE = 4;
	
	/**
	 * Each control character is a char whose value fits in a byte, which lets
	 * ScaleMessageFormatter use these constants as case labels when it switches on a byte.
	 */
	public static final char STX = 0x02;
	public static final char ETX = 0x03;
	public static final char EOT = 0x04;
	public static final char ENQ = 0x05;
	public static final char ACK = 0x06;
	public static final char NAK = 0x15;
	public static final char ESC = 0x1B;
	public static final char CR = 0x0D;
	public static final char LF = 0x0A;

	public static final char LOGICAL_RECEIPT = 'w';
	public static final char LOGICAL_RECEIPT_POSITIVE = '0';
	public static final char LOGICAL_RECEIPT_POSITIVE_CALMED = '5';
	public static final char LOGICAL_RECEIPT_NEGATIVE = '1';

	public static final int PRICEDIGITS = 6;
	public static final int TAREDIGITS = 4;
	/**
	 * 9999 is the largest value that fits in TAREDIGITS, which is 4 decimal digits.
	 */
	public static final int MAX_TARE_WEIGHT = 9999;

	public static final int CMD_WEIGHT = 1;
	public static final int CMD_CHECKSUM = 2;
	public static final int CMD_GETSTATUS = 3;
	
	// Extended scale states (JPOS_SCAL_EXCEPTION)
	public static final int SCALE_ERROR = 10000;						// 10000 Generic scale error
	public static final int SCALE_DISABLE = 10001;						// 10001 Communication with scale is disabled (deviceEnabled=false)
	public static final int SCALE_XMIT = 10002;							// 10002 XMIT command was received
	public static final int SCALE_NODATA = 10003;						// 10003 No data received
	public static final int SCALE_RESPONSE_ERROR = 10004;				// 10004 Response Error
	public static final int SCALE_NO_ACK = 10005;						// 10005 No ACK
	public static final int SCALE_OVER_WEIGHT = 10006;					// 10006 Over weight
	public static final int SCALE_REMOVE_WEIGHT = 10007;				// 10007 Remove weight
	public static final int SCALE_BAD_CHECKSUM = 10008;					// 10008 Bad checksum received
	public static final int SCALE_IN_MOTION = 10009;					// 10009 Weight is in motion
	public static final int SCALE_WEIGHT_LOW = 10010;					// 10010 Tare weight entered was less than current scale weight
	public static final int SCALE_PROTOCOL_ERROR = 10011;				// 10011 Protocol error
	public static final int SCALE_INVALID_UNITPRICE = 10012;			// 10012 Invalid unit price
	public static final int SCALE_ILLEGAL_PARAM = 10013;				// 10013 Illegal parameter in command
	public static final int SCALE_INVALID_TARE = 10014;					// 10014 Invalid tare value
	public static final int SCALE_INVALID_TEXT = 10015;					// 10015 Invalid UpdateTextLine text
	public static final int SCALE_PRICE_HIGH = 10016;					// 10016 Total price is too high
	public static final int SCALE_INVALID_WEIGHT = 10017;				// 10017 Net weight is zero or negative
	public static final int SCALE_ERROR_LOAD_CELL = 10018;				// 10018 Unstable load cell
	public static final int SCALE_MEASUREMENT_NOT_FINISHED = 10019;		// 10019 Measurement not finished
	public static final int SCALE_LESS_ZERO = 10020;					// 10020 Net weight is less than zero
	public static final int SCALE_NOT_CENTER_ZERO = 10021;				// 10021 Not at center-of-zero
	public static final int SCALE_OUTSIDE_ZERO_RANGE = 10022;			// 10022 Not within zero-setting range
	public static final int SCALE_NET_WEIGHT_PRESENT = 10023;	    	// 10023 The net-weight field of response is not 0
	
	
	/**
	 * Both values are cast to short: 0xF336 is 62262, which is above Short.MAX_VALUE, so
	 * CORRECT_VAL holds -3274, and an int compared with it must be narrowed to short first.
	 */
	public static final short CHECK_SUM = (short) 0x4711;
	public static final short CORRECT_VAL = (short) 0xF336;

	/**
	 * DEFAULT_TIME_OUT of 2000 lies between MIN_TIME_OUT (1500) and MAX_TIME_OUT (10000), while
	 * MIN_SLEEP (350) and MAX_SLEEP (500) form a separate, smaller range.
	 */
	public static final long DEFAULT_TIME_OUT = 2000L;
	
	public static final long MIN_TIME_OUT = 1500;
	public static final long MAX_TIME_OUT = 10000;
	public static final long MAX_SLEEP = 500;
	public static final long MIN_SLEEP = 350;

	public static final int MAX_COUNTER_REPEAT_CMD = 2;

	/**
	 * Six unit codes, numbered 0 to 5 with no gaps.
	 */
	public static final int POUND_1_8 = 0;
	public static final int POUND_1_10 = 1;
	public static final int POUND_1_500 = 2;
	public static final int KG = 3;
	public static final int POUND = 4;
	public static final int OZ = 5;

	public static final long MAX_UNIT_PRICE = 99999999;
	
	
	// Connection parameters property names
	public final static String PHYSICAL_DEVICE_NAME = "physicalDeviceName";
	/**
	 * Keys under which each connection setting is looked up; this interface holds only the key
	 * strings, not the values.
	 */
	public final static String PHYSICAL_DEVICE_DESCRIPTION = "physicalDeviceDescription";
	public final static String METRIC_UNIT = "metricUnit";
	public final static String TRACING = "tracing";	
	public final static String TRACING_OUTPUT_FILE = "tracingOutputFile";	
	public final static String TRACING_LEVEL = "tracingLevel";	
	public final static String PORT = "port";
	public final static String BAUDRATE = "baudrate";
	public final static String STOPBITS = "stopbits";
	public final static String DATABITS = "databits";
	public final static String PARITY = "parity";
	public final static String MAXWEIGHT = "maximumWeight";
	public final static String DEVICE_SERVICE_CRC32 = "deviceServiceChecksum";
	public final static String REFRESH_SERIAL_CONNECTION = "refreshSerialConnection";

	public final static int DEFAULT_BAUDRATE = 9600;    
	/**
	 * 7 and 1 equal the RXTX values of SerialPort.DATABITS_7 and PARITY_ODD, so both pass the
	 * data-bit and parity checks in GenericBaseSerialIO.setConnectionParameters.
	 */
	public final static int DEFAULT_DATABITS = 7;      
	public final static int DEFAULT_PARITY = 1;        
	public final static int DEFAULT_STOPBITS = 1;  
	/**
	 * 12 is the OR of the RXTX XON/XOFF input flag (4) and output flag (8); the valid mask in
	 * setConnectionParameters is 15, and 12 & ~15 is 0, so the value is accepted.
	 */
	public final static int DEFAULT_FLOWCONTROL = 12;    // XON/XOFF in and out
	
	// Device service checksum states
	public final static int DS_INVALID_CHECKSUM = 1001;
	/**
	 * Checksum states use 1001 and 1002, apart from both the return codes and the 10000 range.
	 */
	public final static int DS_MISSING_DECLARED_CHECKSUM = 1002;
	
	public static final String COMMUNICATION_TYPE = "communicationType";
	public static final String PIPE_INPUT_FILE = "pipeInputFile";
	public static final String PIPE_OUTPUT_FILE = "pipeOutputFile";
	
	public static final int MAX_TEXT_LEN = 20;
	
	// Weight record type identifiers
	public static final char CALIBRATION_NUMBER = 'Z';
	/**
	 * All thirteen record identifiers are distinct characters, so each can be a case label in one
	 * switch on a record's type character.
	 */
	public static final char GROSSWEIGHT = '+';
	public static final char NETWEIGHT = ',';
	public static final char NETWEIGHT_10 = '=';
	public static final char NETWEIGHT_INT = '0';
	public static final char NETWEIGHT_TARE = '-';
	public static final char NETWEIGHT_TARE_10 = '>';
	public static final char NETWEIGHT_TARE_INT = '7';
	public static final char TAREWEIGHT = '.';
	public static final char TAREWEIGHT_10 = '?';
	public static final char TAREWEIGHT_INT = '9';
	public static final char TAREWEIGHT_MAN = '/';
	public static final char TAREWEIGHT_MAN_10 = '`';
	public static final char TAREWEIGHT_MAN_INT = ':';
	
	public final static String SCALEMODEL_ST = "BIZERBA ST";
	public final static String SCALEMODEL_IS30 = "BIZERBA iS30";
	public final static String SCALEMODEL_DUMMY = "DUMMY";
		
}
