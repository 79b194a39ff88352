package net.pelnono.peripheral.genericscale.jpos;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.TooManyListenersException;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

/**
 * This class provides the services of a bidirectional View on the
 * underlying physical serial port. It has no knowledge of the higher level
 * bussiness logic.
 */
public class GenericBaseSerialIO implements GenericBaseCommunication, SerialPortEventListener, GenericScaleConst {

	/**
	 * The line settings below are set by setDefaultConnectionParameters. They are replaced only
	 * when setConnectionParameters accepts a whole parameter set.
	 */
	private int baudrate; // Baudrate

    private BaseCommunicationEventCallback callbackLink = null;

    /**
     * While this is false, readContent returns null and writeContent returns ERR_CONN_DISABLED.
     * Data-available events then drain the input without reaching the callback.
     */
    private boolean communicationState = true; // if data is received it is sent to the upper device service

    private int dataBits; // Databits
    
    private int flowControlMode; // Handshake on incoming data

    private InputStream inputStream = null; // Inputstream to read from (read
						    // only)

    private boolean isOpen = false; // Indicates a successfull open of the serial

						    // port

    private OutputStream outputStream = null; // Output stream to write to (write
						  // only)

    private String ownerName = null; // FormValue passed as first parameter to

						   // every open Port Call - necessary by owner
						   // distinction for exclusive access

    private int parity; // Parity
    
    private CommPortIdentifier portIdentifier = null;
    
    private String portName = null; // FormValue of COM Port - pass the

						   // correct form string in the first
						   // parameter of openPort Call

    private int receiveTimeout = 1000; // Timeout in Miliseconds

    private RXTXPort rxtxPort = null; // Serial port object

    private int stopBits; // Stopbits
    
    private String strCOMPort; // COM Port for Windows, e.g. "COM1" or the ttyport for

						// Linux systems

    private long refreshInterval;
    /**
     * Holds the time of the last open or refresh, not of the last write. writeContent compares it
     * against refreshInterval.
     */
    private long lastCommTimestamp;
    private Tracer tracer = null;
	
    /**
     * Constructor
     */
    public GenericBaseSerialIO() {
	setDefaultConnectionParameters();
    }

    /*
     * -----------------------------------------------------------------------------
     * --- public methods of GenericBaseSerialIO
     * -----------------------------------------------------------------------------
     * ---
     */
    
    public int closeConnection() {
    	
		// A second close, or a close before any open, returns ERR_CONN_CLOSED without touching the
		// port.
		if (!isOpen) {
		    return ERR_CONN_CLOSED;
		}
	
		try {
		    // The flag is cleared first. If any step below throws, the remaining steps are skipped
		    // and ERR_GENERIC is returned, but the object still counts as closed.
		    isOpen = false;
		    portIdentifier = null;
		    this.inputStream.close();
		    this.outputStream.close();
		    rxtxPort.notifyOnDataAvailable(false);
		    rxtxPort.notifyOnDSR(false);
		    rxtxPort.removeEventListener();
		    rxtxPort.close();
		    rxtxPort = null;
		} catch (Exception e) {
		    traceDebug("closeConnection", "Error colsing connection:" + e.getMessage());
		    return ERR_GENERIC;
		}
	
		return SUCCESS;
    }

    @Override
    public void finalize() {
	// Runs on garbage collection. An already closed connection just yields ERR_CONN_CLOSED.
	closeConnection();
    }

    public boolean getCommunicationState() {
    	return communicationState;
    }

    /**
     * pReceiveTimeout is only the wait in milliseconds for port ownership. Reads use the
     * receiveTimeout field set by setReceiveTimeout.
     */
    public int openConnection(final String pOwnerName, int pReceiveTimeout, BaseCommunicationEventCallback pCallbackLink) {
    	
    	try {
			// input checks
			if (pOwnerName == null || strCOMPort == null || pReceiveTimeout < 0 || pCallbackLink == null) {
			    return ERR_INVALID_PARAMETER;
			}
			//
			// First check if there was a previous call and second if the owner name has not changed.
			//
			if (isOpen && ownerName!=null && ownerName.equals(pOwnerName)) {
				return ERR_CONN_ALREADY_OPEN;
			}
			// Another owner takes the port over: the port opened for the earlier one is closed first.
			if (isOpen) {
				closeConnection();
			}
	
	
			isOpen = false;
			this.callbackLink = pCallbackLink;
			this.ownerName = pOwnerName;
	
	
			// **********************************************************
			// open port, set parameters and listeners
			// **********************************************************
			
			portName = strCOMPort;
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			rxtxPort = (RXTXPort) portIdentifier.open(ownerName, pReceiveTimeout);
		    // If a listener is already attached, addEventListener throws
		    // TooManyListenersException, which is reported as ERR_GENERIC.
		    rxtxPort.addEventListener(this);
		    rxtxPort.setSerialPortParams(this.baudrate, this.dataBits, this.stopBits, this.parity);
	        rxtxPort.setFlowControlMode(this.flowControlMode);
			rxtxPort.enableReceiveTimeout(receiveTimeout);
			
			// **********************************************************
			// enable data available and DataSetReady events
			// **********************************************************
			rxtxPort.notifyOnDataAvailable(true);
			rxtxPort.notifyOnDSR(true);
			
			// Get Streams for read and write access
			this.inputStream = rxtxPort.getInputStream();
			this.outputStream = rxtxPort.getOutputStream();
    	} catch (NoSuchPortException e) {
    		portIdentifier = null;
    		return ERR_INVALID_PORT;
    	} catch (PortInUseException e) {
    		portIdentifier = null;
    		return ERR_PORT_IN_USE;
    	} catch (TooManyListenersException e) {
			rxtxPort.close();
			portIdentifier = null;
			return ERR_GENERIC;
		} catch (UnsupportedCommOperationException e) {
			rxtxPort.close();
			portIdentifier = null;
			return ERR_GENERIC;
		} catch (Exception e) {
			rxtxPort.close();
			portIdentifier = null;
			return ERR_GENERIC;
		}

		// Reached only when every step above succeeded. The refresh clock restarts here.
		isOpen = true;
		communicationState = true;
		this.lastCommTimestamp = System.currentTimeMillis();

		return SUCCESS;
    }
    
    /**
     * Returns null, never an empty array, when closed, disabled or nothing is pending. Only the
     * bytes available at call time are read.
     */
    public synchronized byte[] readContent() throws IOException {
    	
    	byte[] receiveBuffer = null;
    	
		if (!isOpen) {
		    return receiveBuffer;
		}

		if (!communicationState) {
		    return receiveBuffer;
		}

		int receiveLength = inputStream.available();
		if (receiveLength > 0) {
		    
			receiveBuffer = new byte[receiveLength];
		    for (int i = 0; i < receiveLength; i++) {
		    	receiveBuffer[i] = (byte) inputStream.read();
		    }
		}

		return receiveBuffer;
    }

    /**
     * <p>
     * serialEvent
     * </p>
     * A SerialPortEvent was received.
     * <p>
     * The BProcessing of the event depends on the actual communication state
     * a) if receive is enabled the callback to upper layers is initialized
     * b) if receive is disabled the pending data is read, traced and discarded.
     * </p>
     */
    public void serialEvent(SerialPortEvent ev) {

		// If we are in disabled receive state but the eventType is DATA_AVAILABLE
		// the pending data is discarded.
		// If we are in enabled state we want to signal the data available event to the 
		// upper layers 
	
    	String TRACE_PREFIX = "[GenericBaseSerialIO->fireBaseSerialEvent]";
    	
	    // Codes passed to BaseSerialEvent: 1 means data available, 2 means a DSR change.
	    int evType = ev.getEventType();
	    traceInfo(TRACE_PREFIX,"Received serial event of type "+ evType);
	    	    
	    switch (ev.getEventType()) {
	    
		case SerialPortEvent.DATA_AVAILABLE:
		    if (!this.communicationState) {
		    	
				// Reading the pending bytes here discards them, so they are not delivered after
				// communication is enabled again.
				logEvent(TRACE_PREFIX,"CommunicationState=false Data available but ignored : ", this.inputStream);
				
		    } else if (callbackLink != null) {
		    	
				// 1: data available
				callbackLink.fireBaseSerialEvent(new BaseSerialEvent(this, BaseSerialEvent.DATA_AVAILABLE));
				
		    } 
		    break;
	
		case SerialPortEvent.DSR:
			
		    if (this.callbackLink != null) {
		    	
		    	// 2: device state change
		    	this.callbackLink.fireBaseSerialEvent(new BaseSerialEvent(this, BaseSerialEvent.SERIAL_STATUS_CHANGE));	
		    	
		    }
		    System.out.println("DSR is " + this.rxtxPort.isDSR());
		    break;
	
		case SerialPortEvent.BI:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.OE:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
		case SerialPortEvent.PE:
		case SerialPortEvent.FE:
		case SerialPortEvent.RI:
		    // These events also drain and trace whatever input is pending, so unread received
		    // bytes are lost when one of them arrives.
		    logEvent(TRACE_PREFIX, "Event [" + evType + "] ignored : ", this.inputStream);
		    break;
	
		default:
		    System.out.println("undefined event type " + ev.getEventType());
		    break;
	    }
	}

    

    /**
     * <p>
     * setCommuicationState
     * </p>
     * The next caller will have its first received data enabled or disabled
     * for transfer to upper layers. The flag must be set, whenever entering
     * any overrun state (not xmit states) and must be cleard, when leaving
     * any non xmit state. 
     * @param state
     *            the state to set
     */
    public void setCommunicationState(boolean state) {
    	
    	// Both branches only assign the flag. The early return changes nothing.
    	if (state) {
    		
		    if (this.communicationState) {
		    	// don't re-enable twice
		    	return;
		    }
		    this.communicationState = true;
		
		} else {
	
		    this.communicationState = false;
		
		}
    }

    
    
	/**
	 * Every field is checked before any is stored, so a rejected set leaves the previous settings
	 * intact. The port name and refresh interval are not checked.
	 */
	public int setConnectionParameters(GenericScaleParams pConfigParams) {

		// baudrate
		switch (pConfigParams.baudRate) {
		    case 110:
		    case 300:
		    case 600:
		    case 1200:
		    case 2400:
		    case 4800:
		    case 9600:
		    case 14400:
		    case 19200:
		    case 38400:
		    case 56000:
		    case 57600:
		    case 115200:
		    case 128000:
		    case 256000:
		    	break;
		    default:
		    	return ERR_UNSUPORTED_PARAM;
		    }
	
		// databits
		switch (pConfigParams.dataBits) {
		    case SerialPort.DATABITS_5:
		    case SerialPort.DATABITS_6:
		    case SerialPort.DATABITS_7:
		    case SerialPort.DATABITS_8:
		    	break;
		    default:
		    	return ERR_UNSUPORTED_PARAM;
		}
	
		// Parity
		switch (pConfigParams.parity) {
		    case SerialPort.PARITY_NONE:
		    case SerialPort.PARITY_EVEN:
		    case SerialPort.PARITY_ODD:
		    case SerialPort.PARITY_SPACE:
		    case SerialPort.PARITY_MARK:
		    	break;
		    default:
		    	return ERR_UNSUPORTED_PARAM;
		}
	
		// stopbits (local constants start with 1 )
		switch (pConfigParams.stopBits) {
		    case SerialPort.STOPBITS_1:
		    case SerialPort.STOPBITS_2:
		    case SerialPort.STOPBITS_1_5:
		    	break;
		    default:
		    	return ERR_UNSUPORTED_PARAM;
		}
	
		// flowControlMode
		int rxtxValidModes = 0;
		// The allowed bits in gnu.io are 0, 1, 2, 4 and 8, so any bit outside 15 is rejected. For
		// example 12 passes, while 16 or any negative value fails.
		rxtxValidModes |= SerialPort.FLOWCONTROL_NONE;
		rxtxValidModes |= SerialPort.FLOWCONTROL_RTSCTS_IN;
		rxtxValidModes |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
		rxtxValidModes |= SerialPort.FLOWCONTROL_XONXOFF_IN;
		rxtxValidModes |= SerialPort.FLOWCONTROL_XONXOFF_OUT;
		int invalidModes = ~rxtxValidModes;
		if ((pConfigParams.flowControlMode & invalidModes) != 0) {
		    return ERR_UNSUPORTED_PARAM;
		}
	
	
		// save the parameters in global variables
		this.baudrate = pConfigParams.baudRate;
		this.dataBits = pConfigParams.dataBits;
		this.stopBits = pConfigParams.stopBits;
		this.parity = pConfigParams.parity;
		this.flowControlMode = pConfigParams.flowControlMode;
		this.strCOMPort = pConfigParams.strCOMPort;
		// refreshInterval is given in minutes: 5 becomes 5 * 60 * 1000 = 300000 ms. A value of 0
		// turns refreshing off.
		this.refreshInterval = pConfigParams.refreshInterval * 60 * 1000;

		// if connection is already open reset the changed serial params
		if (isOpen) {
		    try {
				this.rxtxPort.setSerialPortParams(pConfigParams.baudRate, pConfigParams.dataBits, pConfigParams.stopBits, pConfigParams.parity);
				this.rxtxPort.setFlowControlMode(pConfigParams.flowControlMode);
		    } catch (UnsupportedCommOperationException e) {
				return ERR_GENERIC;
		    }
		}
	
		return SUCCESS;
	}
    

    /**
     * <p>
     * setDefaultConnectionParameters
     * </p>
     * Sets the default Connction Parameters
     */
    private void setDefaultConnectionParameters() {
	// Only baud rate and stop bits come from GenericScaleConst. The 8 data bits, no parity and flow
	// control 3 are not DEFAULT_DATABITS, DEFAULT_PARITY or DEFAULT_FLOWCONTROL.
	this.baudrate = DEFAULT_BAUDRATE;
	this.dataBits = SerialPort.DATABITS_8;
	this.stopBits = DEFAULT_STOPBITS;
	this.parity = SerialPort.PARITY_NONE;
	this.flowControlMode = 3;
	this.strCOMPort = "COM1";
	this.refreshInterval = 0;
	this.lastCommTimestamp = 0L;
    }

    /**
     * @param pReceiveTimeout
     *            The receiveTimeout to set.
     */
    public int setReceiveTimeout(final int pReceiveTimeout) {

    	// Stored even while closed, so the next open and every refresh use it.
    	this.receiveTimeout = pReceiveTimeout;
	
		try {
		    if (this.isOpen) {
		    	traceDebug("[GenericBaseSerialIO->setReceiveTimeout]","Receive Timeout set to " + pReceiveTimeout);
				// timeout in milliseconds
				rxtxPort.enableReceiveTimeout(pReceiveTimeout);
		    }
		} catch (Exception e) {
		    return ERR_GENERIC;
		} 
		return SUCCESS;
    }

    public synchronized int writeContent(byte[] pContent) throws IOException {
	
		if (!isOpen) {
		    return ERR_CONN_CLOSED;
		}
	
		if (!communicationState) {
		    return ERR_CONN_DISABLED;
		}
	
		long crtTimestamp = System.currentTimeMillis();
		// The refresh runs before the write, at most once per interval counted from the last open
		// or refresh. For example, with 300000 ms, a write six minutes after opening first closes
		// and reopens the port. A failed reopen is returned instead of writing.
		if (refreshInterval > 0 && crtTimestamp > lastCommTimestamp + refreshInterval) {
			int ret = this.refreshConnection();
			if (ret != SUCCESS) {
				return ret;
			}
			lastCommTimestamp = crtTimestamp;
		}

		this.outputStream.write(pContent);
	
		return SUCCESS;
    }

    
	/*
	 * -----------------------------------------------------------------------------
	 * --- private methods
	 * -----------------------------------------------------------------------------
	 * ---
	 */

    /**
	 * @param pInputStream
	 *            stream whose pending data is read and traced
	 * @param pTextToLog
	 */
	private void logEvent(final String pPrefix, final String pTextToLog, final InputStream pInputStream) {
	
		// Reading the available bytes removes them from the stream. An IOException is dropped so
		// event handling goes on.
		try {
		    int receiveLength = pInputStream.available();
		    byte[] array = new byte[receiveLength];
		    pInputStream.read(array, 0, receiveLength);
		    traceDebug(pPrefix,pTextToLog + Arrays.toString(array));
		} catch (IOException e) {
		    ;
		}
    }

	/**
	 * A failed close, including ERR_CONN_CLOSED when not open, is returned without reopening. The
	 * reopen reuses the owner, the callback and the receiveTimeout field as the ownership wait.
	 */
	public int refreshConnection() {
		traceInfo("[GenericBaseSerialIO->refreshConnection]","RefreshConnection at " + DateFormat.getTimeInstance().format(System.currentTimeMillis()));
		int ret = this.closeConnection(); 
		if (ret == SUCCESS) {
			// try to reopen
			ret = this.openConnection(this.ownerName, this.receiveTimeout, this.callbackLink); 
		}
		return ret;
	}

	public void setTracer(Tracer pTracer) {
		this.tracer = pTracer;
	}
	
	/**
	 * @param pMessage
	 */
	private void traceInfo(final String pPrefix, final String pMessage) {
		if (this.tracer == null) {
			return;
		}
		this.tracer.info(pPrefix, pMessage);
	}

	/**
	 * @param pMessage
	 */
	private void traceDebug(final String pPrefix, final String pMessage) {
		if (this.tracer == null) {
			return;
		}
		this.tracer.debug(pPrefix, pMessage);
	}

	// Stubs not needed for this service
	public int readACK() throws IOException {
		return SUCCESS;		
	}

	public int sendACK() throws IOException {
		return SUCCESS;		
	}

}
