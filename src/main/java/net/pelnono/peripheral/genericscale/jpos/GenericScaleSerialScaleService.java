/*
 * Implements a JavaPOS scale service. It reads its setup from the JavaPOS entry registry in open,
 * builds a protocol-layer object for the configured scale model, and turns that layer's integer
 * return codes into JposException codes or error events. The expected call order is open, then
 * claim (which opens the connection and, on return code 0, starts a background reader thread),
 * then setDeviceEnabled(true), then readWeight, displayText, setTareWeight or zeroScale; release
 * and close undo these steps. In synchronous mode doRead calls the protocol layer directly and
 * fills the caller's array, while in asynchronous mode it only wakes the reader thread, which
 * posts data or error events to a shared queue. Events leave that queue one at a time through
 * sendEvent, and only while DataEventEnabled is true and FreezeEvents is false; each delivered
 * data event turns DataEventEnabled off again. The queue, the data count and the state field are
 * shared between the application thread and the reader thread.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService18;

import net.pelnono.peripheral.genericscale.jpos.utils.Semaphore;
import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;
import net.pelnono.peripheral.genericscale.jpos.utils.WeightConvert;

/** 
  * Main implementation of generic Scale service that exposes all the methods required
  * by the scale service interface according to UPOS specifications v1.8.
  */

public class GenericScaleSerialScaleService implements ScaleService18, JposConst, ScaleConst, GenericScaleConst
{
	/**
	 * Constants that defined common error messages
	 */
	private static final String DEVICE_IS_DISABLED = "Device is disabled";
	
	private static final String INVALID_TIMEOUT_PARAMETER = "Invalid timeout parameter";
	
	private static final String DEVICE_IS_CLOSED = "Device is closed";
	
	private static final String DEVICE_CONFIGURATION_INCONSISTENT = "Device configuration incorrect or inconsistent";
	
	/**
	 * When no productDescription is configured, open replaces the {?} placeholder in this text
	 * with VERSION_NUMBER and uses the result as the service description.
	 */
	private static final String GENERIC_SCALE_INFO = "Generic Scale Service, version {?}, (c) 2019 Example Vendor Ltd";
			
	/**
	 * Encodes version 1.8.0 in the JavaPOS form major*1000000 + minor*1000 + build, matching the
	 * 1.8 service interface this class implements.
	 */
	private final int VERSION_NUMBER = 1008000;
	
	/**
	 * Device specific JavaPOS properties
	 */
	private boolean blnAutoDisable = false;
	
	/**
	 * Holds the text set by the last checkHealth call; open resets it to empty.
	 */
	private String strCheckHealth = "";
	
	private boolean blnClaimed = false;
	
	/**
	 * open sets this to JPOS_PR_NONE and nothing in this class changes it, so setPowerNotify ends
	 * in its "not supported" exception on an open, disabled device.
	 */
	private int iCapPowerReporting = JPOS_PR_NONE;
	
	/**
	 * Counts the data events waiting in eventsQueue; error events are not counted. It is changed
	 * under the eventsQueue lock in postDataEvent, sendEvent and clearInput.
	 */
	private int iDataCount = 0;
	
	private boolean blnDataEventEnabled = false;
	
	private boolean blnDeviceEnabled = false;
	
	private int iDeviceServiceVersion = VERSION_NUMBER;
	
	/**
	 * Filled by open, either from productDescription or from the default text with the version
	 * number inserted.
	 */
	private String strDeviceServiceDescr = "";

	private final String strDefaultDeviceServiceDescr = GENERIC_SCALE_INFO;
	
	private boolean blnFreezeEvents = false;
	
	private String strPhysicalDeviceDescription = "";
	
	private String strPhysicalDeviceName = "";

	/**
	 * Used for the physical name and description when those properties exist in the configuration
	 * but hold a null value.
	 */
	private final String strDefaultPhysicalDescription = "GenericScale RS232";
	
	private String strCommunicationType = "";
	
	private String strPipeInputFile = "";
	
	private String strPipeOutputFile = "";
	
	private int iPowerState = JPOS_PS_UNKNOWN;
	
	private int iPowerNotify = JPOS_PN_DISABLED;
	
	/**
	 * open and close assign this field directly, and every other write goes through the
	 * synchronized setState. Most methods refuse to work in JPOS_S_CLOSED, and readWeight,
	 * directIO and the device commands also refuse JPOS_S_ERROR.
	 */
	private int iState = JPOS_S_CLOSED;
	
	/**
	 * Chooses the doRead path: false reads on the calling thread, and true hands the read to the
	 * reader thread and reports the result as an event.
	 */
	private boolean blnAsyncMode = false;
	
	private boolean blnCapDisplay = true;
	
	private boolean blnCapDisplayText = true;
	
	private boolean blnCapPriceCalculating = false;
	
	private boolean blnCapTareWeight = true;
	
	private boolean blnCapZeroScale = true;
	
	/**
	 * Set to MAX_TEXT_LEN by open.
	 */
	private int iMaxDisplayTextChars = 0;
	
	/**
	 * Read from maximumWeight in open; zero is replaced there by a 15000 default expressed in the
	 * configured unit.
	 */
	private int iMaximumWeight = 0;
	
	private long lSalesPrice = 0;
	
	/**
	 * Updated both by setTareWeight and by each successful synchronous read, which stores the tare
	 * the scale reports.
	 */
	private int iTareWeight = 0;
	
	private long lUnitPrice = 0;
	
	/**
	 * open derives it from metricUnit, and a successful synchronous read overwrites it with the
	 * unit the scale reports.
	 */
	private int iWeightUnit = 0;
	
	private boolean blnCapStatisticReporting = true;

	private boolean blnCapUpdateStatistics = false;
	
	/**
	 * Device control properties
	 */
	private boolean blnIsOpen = false;
	
	/**
	 * Set from metricUnit in open; it decides both the WeightUnit property and how the default
	 * maximum weight is computed.
	 */
	private boolean blnIsMetric = false;
	
	/**
	 * True only when tracing is requested and a Tracer could be created from tracingOutputFile; it
	 * controls whether the tracer is handed to the protocol layer.
	 */
	private boolean blnIsTracing = false;
	
	private String strTracingOutput = "";
	
	/**
	 * Rebuilt on every open from defaults plus the communication-type settings, and passed to the
	 * protocol layer's open during claim.
	 */
	private GenericScaleParams commParams = null;
	
	/**
	 * Events queue
	 */
	private Vector eventsQueue = new Vector();
	
	/**
	 * Callbacks object for firing events
	 * Callbacks object is obtained in the open method
	 */
	EventCallbacks eventCallbacks = null;
	
	/**
	 * Scale protocol layer object
	 */
	private GenericScaleSerial protocolLayer = null;
	
	
	/**
	 * New thread for asynchronous reading
	 */
	private AsyncReaderThread asyncReader = null;
	
	/**
	 * Tracer object used for tracing runtime operations
	 */
	private Tracer tracer = null;
	
	/**
	 *Property that indicates if current request will be retry
	 */
	private boolean blnAsyncRetry = false;
	
	/**
	 * Last timeout value 
	 */
	private int lastTimeout = 0;
	
	/**
	 * Last gross weight value
	 */
	private int iGrossWeight = 0;
	
	/**
	 * Property used to avoid sending multiple commands of 'clear the display'
	 */
	private boolean isCleared = false;
	
	/**
	 * Indicates if the type of communication link is serial connection
	 */
	private boolean isSerialConnection = false;
	
	/**
	 * Indicates if the type of communication link is network connection
	 */
	private boolean isNetworkConnection = false;
	
	/**
	 * Indicates if the type of communication link is named pipe connection
	 */
	private boolean isPipeConnection = false;
	
	/**
	 * Scale model string
	 */
	private String strScaleModel = "";
	
	/**
	 * Last calibration number
	 */
	private Object strCalibrationNumber = "UNKNOWN";
	
	/**
	 *Check Health method for HealthChecker
	 */
	public void checkHealth(int pLevel)
	throws JposException
	{
	    // Only records a result string for getCheckHealthText; no command is sent to the scale,
	    // and an unknown level leaves the previous text unchanged.
	    switch (pLevel) {
		case JPOS_CH_INTERNAL:
		    strCheckHealth = "Internal Health Check: Successful";
		    break;
		case JPOS_CH_EXTERNAL:
		    strCheckHealth = "External Health Check: Not Supported";
		    break;
		case JPOS_CH_INTERACTIVE:	
		    strCheckHealth = "Interactive Health Check: Not Supported";
		    break;
		default:
			break;
	    }
		
	}
	
	/**
	 * Claim method for exclusive access
	 * @param pTimeout
	 * @throws JposException
	 */
	public void claim(int pTimeout)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->claim]";
		int returnCode = 0;
		
		// The closed check comes before the timeout check, so a closed service reports
		// JPOS_E_CLOSED even when the timeout is also invalid.
		if (iState == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		// JPOS_FOREVER (-1) is the only negative value accepted: -1 passes, while -5 throws
		// JPOS_E_ILLEGAL. Zero and positive values are passed on unchanged.
		if(pTimeout < 0 && pTimeout !=JPOS_FOREVER){
			throw new JposException(JPOS_E_ILLEGAL, INVALID_TIMEOUT_PARAMETER);
		}
		
		// A second claim while already claimed returns at once without reopening the connection or
		// starting another reader thread.
		if(blnClaimed) return;
		
		// open normally builds the protocol layer already; this block builds it from the same
		// scaleModel string when it is missing. At most one of the three checks matches, because
		// strScaleModel holds one exact string.
		if(protocolLayer == null)
		{
			writeTrace(prefix, "Created new instance of GenericScaleSerial");
			if(strScaleModel.equals("BIZERBA ST"))
			{
				protocolLayer = new BizerbaSTScaleSerialImpl(strCommunicationType);
			}
			
			if(strScaleModel.equals("BIZERBA iS30"))
			{
			    protocolLayer = new BizerbaIS30ScaleImpl(strCommunicationType);
			}
			
			if(strScaleModel.equals("DUMMY"))
                        {
                            protocolLayer = new DummyScaleImpl(strCommunicationType);
                        }
	
		}
		
		// The tracer is handed over again on every claim, so the protocol layer writes to the same
		// trace file as the service.
		if(blnIsTracing==true && tracer!=null)
		{
			//Set tracer instance for the protocol layer
			protocolLayer.setTracerInstance(tracer);
		}
		
		// The calling thread's name, the claim timeout and the connection parameters gathered in
		// open go to the protocol layer, and the returned code picks one of the outcomes below.
		returnCode = protocolLayer.open(Thread.currentThread().getName(), pTimeout, commParams);
		writeTrace(prefix, "Executed open on instance implementing Dialogue06 protocol. Return code (0 meaning Succes) = " + returnCode);
		switch(returnCode)
		{
		    // Return code 1 claims the device without creating a reader thread, so asynchronous
		    // reads after such a claim fail in doRead with "Unable to start asynchronous read".
		    case 1:
				blnClaimed = true; 
				break;
		    // Only return code 0 creates the reader thread. Its constructor starts it, and it then
		    // waits until doRead calls startRead.
		    case 0:
				blnClaimed = true;
				//Start asynchronous reading thread
				asyncReader = new AsyncReaderThread();	
				writeTrace(prefix, "Created and Started thread for asynchronous reading from scale device.");
				break;
		    // Each failure code leaves blnClaimed false and throws, so the application can call
		    // claim again later.
		    case ERR_PORT_IN_USE:
		    	blnClaimed = false;
		    	throw new JposException(JPOS_E_TIMEOUT, "Port in use. Probably, the device is claimed by another application");
		    case ERR_INVALID_PORT:
			    blnClaimed = false;
			    throw new JposException(JPOS_E_ILLEGAL, "Invalid communication port: " + commParams.strCOMPort + commParams.strTCPIPPort);
			case ERR_INVALID_PARAMETER:
		    	blnClaimed = false;
		    	throw new JposException(JPOS_E_ILLEGAL, "Invalid configuration or parameter value");	
		    case ERR_UNKNOWNHOST:
		    	blnClaimed = false;
		    	throw new JposException(JPOS_E_TIMEOUT, "Unknown host: " + commParams.strTCPIPServer);
		    case ERR_IOEXCEPTION:
		    	blnClaimed = false;
		    	throw new JposException(JPOS_E_TIMEOUT, "IO Exception during communication with: " + commParams.strTCPIPServer);
		    default:
			    blnClaimed = false;
			    throw new JposException(JPOS_E_FAILURE, "Could not establish a connection to the service. rc:" + returnCode);
		}
		
		
	}

	/**
	 * Clear input and event queue.
	 * @throws JposException
	 */
	public void clearInput() throws JposException 
	{
		String prefix = "[GenericScaleSerialScaleService->clearInput]";
		
		//Stop asynchronous reading
		if(asyncReader!=null)
		{
			// Stopping only clears the reader's request flag and wakes it. A protocol read that is
			// already running is not interrupted, and its result can still be posted after this
			// method returns.
			if( asyncReader.isRunning()) 
			{
				asyncReader.stopRead();	
				writeTrace(prefix, "Stop asynchrounous reading");
			}	
		}
		
		//Clear internal events queue
		synchronized(eventsQueue)
		{
		    // The clear and the count reset run under the queue lock, so the reader thread cannot
		    // add an event between them; iDataCount ends at 0.
		    this.eventsQueue.clear();
		    this.iDataCount = eventsQueue.size();
		}
		writeTrace(prefix, "Cleared events queue");
		
		//Clear also internal buffer of asynchronous reading
		if(this.blnIsOpen) 
		{
			// Resetting to JPOS_S_IDLE is what lets readWeight, directIO and the device commands
			// work again after the reader thread moved the state to JPOS_S_ERROR. Clearing
			// blnAsyncRetry makes the next read a fresh request.
			setState(JPOS_S_IDLE);
			this.blnAsyncRetry = false;
		}	
	}
	
	/**
	 * Undoes enable and claim in that order, then marks the service closed. Because getClaimed
	 * throws JPOS_E_CLOSED on a closed service, a second close throws. The protocol-layer object
	 * is kept, so a later open reuses it.
	 */
	public void close()
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->close]";
		
		if(getClaimed())
		{
			if(getDeviceEnabled()) 
			{
				writeTrace(prefix, "Disable device");
				setDeviceEnabled(false);
			}
			writeTrace(prefix, "Release device and the connection to serial port");
			release();
		}
		
		iState = JPOS_S_CLOSED;
		blnIsOpen = false;
		
	}
	
	/**
	 * Send a direct IO command to the device synchronously.
	 * @param pCommand
	 * @param pData
	 * @param pAuxData
	 * @throws JposException
	 */
	public void directIO(int pCommand, int[] pData, Object pAuxData)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->directIO]";
		int timeout = 0;
		
		// directIO needs an open, claimed device that is not in error state and has no
		// asynchronous read running. The checks run in that order, and the first failing one
		// decides the exception.
		if(blnIsOpen && iState != JPOS_S_CLOSED)
		{
			if(blnClaimed == false)
			{
				throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
			}
			
			if(iState == JPOS_S_ERROR)
			{
				throw new JposException(JPOS_E_FAILURE, "Device is in error state");
			}
			
			if(this.asyncReader != null && this.asyncReader.isRunning() == true)
			{
				throw new JposException(JPOS_E_ILLEGAL, "Asynchronous read in progress");
			}
			
			switch(pCommand)
			{
				case 1: 
				{
					writeTrace(prefix, "Command to get weight for an item and to display its description");
					// pData[0] carries the timeout in, and in synchronous mode doRead writes the
					// weights back into the same array. For pData = {500, 0, 0}, 500 is used as
					// the timeout and afterwards pData holds net, gross and tare. A null pData is
					// rejected.
					if(pData!=null && (pData[0]>=0 || pData[0] == JPOS_FOREVER))
					{
						timeout = pData[0];
					}
					else
					{
						throw new JposException(JPOS_E_ILLEGAL,INVALID_TIMEOUT_PARAMETER);
					}
					
					// A direct read is always a fresh request, never a retry of the last
					// asynchronous one.
					blnAsyncRetry = false;
					doRead(timeout, pData);
					break;
				}
				
				case 4:
				{
					writeTrace(prefix, "Command to show scale's protocol version");
					// Commands 4 and 5 only check that a protocol layer exists and write a trace;
					// nothing is sent to the scale.
					if(this.protocolLayer ==null)
					{
						throw new JposException(JPOS_E_FAILURE, "Communication error");
					}
					break;
				}
				
				case 5:
				{
					writeTrace(prefix, "Command to stop showing scale's protocol");
					if(this.protocolLayer ==null)
					{
						throw new JposException(JPOS_E_FAILURE, "Communication error");
					}
					
					break;
				}
				
				default:
					throw new JposException(JPOS_E_ILLEGAL, "Unrecognized DirectIO command");
					
			}
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}

	}

	/**
	 * Displays a text message to the Scale display
	 * @param text
	 * @throws JposException
	 */
	public void displayText(java.lang.String text)
	throws JposException
	{
		//Check if device supports programmatic display messaging
		if(!this.blnCapDisplayText)
		{
		    // The capability check runs before the state checks, so on a closed service with the
		    // capability off the caller would get JPOS_E_ILLEGAL. open always sets the capability
		    // to true.
		    throw new JposException(JPOS_E_ILLEGAL, "Programmatic display text not supported");	
		}
		
		String prefix = "[GenericScaleSerialScaleService->displayText]";
		int returnCode = 0;
		
		if(iState == JPOS_S_CLOSED)
		{
		    throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		if(iState == JPOS_S_ERROR)
		{
		    throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		
		// No claim or enable check is made here; a disabled scale is reported through the
		// SCALE_DISABLE code from the protocol layer.
		if(protocolLayer != null)
		{
			writeTrace(prefix, "Forwarding command <displayText> to scale using protocol");
			returnCode = 0;
			//First clear the display if it wasn't already cleared 
			if(this.isCleared==false)
			{
				// Writing null asks the protocol layer to clear the display, and isCleared keeps
				// the clear from being sent again until a non-empty text has been shown. For calls
				// "A", "", "": the first sends a clear and then "A", the second sends a clear and
				// then "", and the third sends only "". Only the return code of the text write
				// below decides the outcome.
				returnCode = protocolLayer.writeToScaleDisplay(null);
				this.isCleared = true;
			}
			returnCode = protocolLayer.writeToScaleDisplay(text);
			// Each protocol code maps to a fixed exception. SCALE_NOT_CENTER_ZERO,
			// SCALE_OUTSIDE_ZERO_RANGE and SCALE_NET_WEIGHT_PRESENT go out as the extended code
			// with JPOS_E_EXTENDED, and SCALE_IN_MOTION is passed as the extended code of a
			// JPOS_E_FAILURE.
			switch(returnCode)
			{
			   case SUCCESS : 
			   {
				   //Reset the flag only if the string was not empty
				   if(text!=null && !text.isEmpty())
				   {
					 this.isCleared = false;  
				   }
				   break;
			   }
			   
			   case SCALE_DISABLE : 
			   {
				   throw new JposException(JPOS_E_DISABLED, DEVICE_IS_DISABLED);
			   }
			   
			   case SCALE_XMIT: 
			   { 
				   throw new JposException(JPOS_E_FAILURE, "Communication error"); 
			   }
			   
			   case SCALE_NODATA: 
			   { 
				   throw new JposException(JPOS_E_TIMEOUT, "No response from scale"); 
			   }
			   
			   case SCALE_IN_MOTION: 
			   { 
				   throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is still in motion  ");
			   }
			   
			   case SCALE_PROTOCOL_ERROR: 
			   { 
				   throw new JposException(JPOS_E_FAILURE, "Scale protocol error"); 
			   }
			   
			   case SCALE_NOT_CENTER_ZERO: 
			   {
				   throw new JposException(JPOS_E_EXTENDED, SCALE_NOT_CENTER_ZERO, "Scale not at center of zero");
			   }
			   
			   case SCALE_OUTSIDE_ZERO_RANGE: 
			   {
				   throw new JposException(JPOS_E_EXTENDED, SCALE_OUTSIDE_ZERO_RANGE, "Scale outside zero capture range");
			   }
				
			   case SCALE_NET_WEIGHT_PRESENT: 
			   {
				   throw new JposException(JPOS_E_EXTENDED, SCALE_NET_WEIGHT_PRESENT, "Tare Weight is set on scale");
			   }
			   
			   default:
			   {
				   throw new JposException(JPOS_E_FAILURE, "Generic error"); 
			   }	
				
			}
		}
		else
		{
			throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
		}
	}

	/**
	 * Gets the value of AsyncMode property that specifies if this instance of service is in 
	 * Synchronous or Asynchronous I/O mode.
	 */
	public boolean getAsyncMode() throws JposException {
		// Like most getters below, this answers JPOS_E_CLOSED on a closed service and otherwise
		// returns the stored field as it is.
		if(iState != JPOS_S_CLOSED)
		{
			return blnAsyncMode;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		} 
	}

	public boolean getAutoDisable() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return blnAutoDisable;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}
	
	public boolean getCapDisplay() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return blnCapDisplay;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public boolean getCapDisplayText() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return blnCapDisplayText;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		} 
	}

	public int getCapPowerReporting() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return iCapPowerReporting;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		} 
	}

	/**
	 * Defines the functionality that can automatically calculate the properties, such as the net weight, unit price, and sales 
	 * price, based on parameter inputs into the weight-reading method
	 */
	public boolean getCapPriceCalculating() throws JposException {
		
		// open always sets this to false, so setUnitPrice rejects every in-range price once the
		// service is open.
		if(iState != JPOS_S_CLOSED)
		{
			return blnCapPriceCalculating;
		}
		else
		{	
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public boolean getCapTareWeight() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return blnCapTareWeight;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public boolean getCapZeroScale() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return blnCapZeroScale;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public String getCheckHealthText() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return strCheckHealth;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	/**
	 * close calls this, so close on a service that is not open throws JPOS_E_CLOSED instead of
	 * doing nothing.
	 */
	public boolean getClaimed() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
		    return blnClaimed;
		}
		else
		{
		    throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
	}

	/**
	 * The reader thread calls this to choose the error locus: any queued data event gives an
	 * INPUT_DATA error, and none gives an INPUT error.
	 */
	public int getDataCount() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return iDataCount;
		}
		else
		{	
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public boolean getDataEventEnabled() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return blnDataEventEnabled;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public boolean getDeviceEnabled() throws JposException {
		// Needs a claim as well as an open service. postDataEvent and postErrorEvent rely on the
		// exception to drop events arriving after release or close.
		if((iState != JPOS_S_CLOSED) && blnClaimed)
		{
			return blnDeviceEnabled;	
		}
		else
		{
			if(iState == JPOS_S_CLOSED)
			{
				throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
			}
			else
			{
				throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
			}
		}
	}

	public String getDeviceServiceDescription() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return strDeviceServiceDescr;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public int getDeviceServiceVersion() throws JposException {
		// Answers even on a closed service, as getState does.
		return this.iDeviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return blnFreezeEvents;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);	
		}
	}

	public int getMaxDisplayTextChars() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return iMaxDisplayTextChars;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	/**
	 * Returns the maximum weight that can be handled by the electronic scale
	 */
	public int getMaximumWeight() throws JposException {
		
		if(iState != JPOS_S_CLOSED)
		{
			return iMaximumWeight;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	/**
	 * Get service's physical description from the configuration file
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return strPhysicalDeviceDescription;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	/**
	 * Get service's physical device name from the configuration file
	 */
	public String getPhysicalDeviceName() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return strPhysicalDeviceName;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	/**
	 * Returns the current notification state for Automatic Power Reporting. 
	 */
	public int getPowerNotify() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return iPowerNotify;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public int getPowerState() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return iPowerState;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public long getSalesPrice() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return lSalesPrice;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public synchronized int getState() throws JposException {
		// Synchronized like setState, so a state written by the reader thread through setState is
		// seen by the caller.
		return iState;
	}

	public int getTareWeight() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return iTareWeight;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public long getUnitPrice() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return lUnitPrice;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	public int getWeightUnit() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return iWeightUnit;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	/**
	 * Opens a connection to the Scale service
	 * @param logicalName
	 * @param pEventCallbacks
	 * @throws JposException
	 */
	public void open(String logicalName, EventCallbacks pEventCallbacks)
	throws JposException
	{
		String stringValue = "";
		Object val = null; 
		
		String prefix = "[GenericScaleSerialScaleService->open]";
		
		// A second open without close is refused. blnIsOpen becomes true only as the last step of
		// a successful open, so a failed open can be tried again.
		if(blnIsOpen)
		{
			writeTrace(prefix, "Detected that Device Service is already apen");
			throw new JposException(JPOS_E_ILLEGAL,"Scale Device already open");
		}
			
		// The configuration comes from the JavaPOS service manager's entry registry and is looked
		// up by the logical name the application opened.
		JposEntryRegistry entryRegistry = JposServiceLoader.getManager().getEntryRegistry();
		if (entryRegistry == null) 
		{
			writeTrace(prefix, "Not found configuration registry");
			throw new JposException(JPOS_E_NOSERVICE,"Configuration information not found");
		}
		
		JposEntry jposEntry = entryRegistry.getJposEntry(logicalName);
		blnIsOpen = false;
		// The service counts as closed while the configuration is read, so if any check below
		// throws, the getters keep reporting JPOS_E_CLOSED.
		setState(JPOS_S_CLOSED);
		
		// A missing entry means the logical name is not configured. Past this check, the
		// description is taken from productDescription, or, when that property is absent or null,
		// from the default text with {?} replaced by 1008000.
		if(jposEntry == null) 
		{
			throw new JposException(JPOS_E_NOEXIST, "Device configuration not found");
		}
		
		//Set PRODUCT DESCRIPTION
		this.strDeviceServiceDescr = jposEntry.hasPropertyWithName("productDescription")==true?
		((val = jposEntry.getPropertyValue("productDescription"))!=null?(String) val:strDefaultDeviceServiceDescr.replace("{?}", String.valueOf(this.VERSION_NUMBER))):strDefaultDeviceServiceDescr.replace("{?}", String.valueOf(this.VERSION_NUMBER));
		
		//Check the tracing mode
		if(jposEntry.hasPropertyWithName("tracing")==true && ((val = jposEntry.getPropertyValue("tracing"))!=null
				&& ((String)val).equalsIgnoreCase("true") == true))
		{
			// Tracing needs tracing=true in any letter case and a tracingOutputFile. The next
			// block turns the flag off again when the file property is missing or null.
			this.blnIsTracing = true;
		}
		
		//Configure tracing settings
		if(jposEntry.hasPropertyWithName("tracingOutputFile")==true && blnIsTracing == true)
		{
			if((val = jposEntry.getPropertyValue("tracingOutputFile"))!=null)
			{
				strTracingOutput = ((String) val).trim();
				// Any exception from the Tracer constructor disables tracing instead of failing
				// open.
				try
				{
					//Create Tracer object only if configuration is correct for tracing
					tracer = new Tracer(strTracingOutput);
				}
				catch(Exception ex)
				{
					tracer = null;
					this.blnIsTracing = false;
				}
			}
			else
			{
				this.blnIsTracing = false;
			}
		}
		else
		{
			this.blnIsTracing = false;
		}
		
		//Configure tracing level
		if(tracer!=null && jposEntry.hasPropertyWithName("tracingLevel")==true)
		{
			// Only the exact upper-case strings DEBUG and INFO change the level; any other value
			// keeps the level the Tracer already has and is written to the trace.
			if((val = jposEntry.getPropertyValue("tracingLevel"))!=null)
			{
				String strTracingLevel = (String) val;
				if(strTracingLevel.equals("DEBUG"))
				{
					this.tracer.setTraceLevel(Tracer.LEVEL_DEBUG);
				}
				else if(strTracingLevel.equals("INFO"))
				{
					this.tracer.setTraceLevel(Tracer.LEVEL_INFO);
				}
				else
				{
					writeTrace(prefix, "Invalid tracing level :" + strTracingLevel + "; Accepted values INFO/DEBUG");
				}
			}
		}
		
		// Get the Physical device name.
		if(jposEntry.hasPropertyWithName("physicalDeviceName")==true)
		{
			// A property that is present but null falls back to the built-in description text. An
			// absent property leaves the field as it was, which is empty on a first open. The
			// description block below follows the same rule.
			if((val = jposEntry.getPropertyValue("physicalDeviceName"))!=null)
			{	
				this.strPhysicalDeviceName = (String) val;
			}
			else
			{
				this.strPhysicalDeviceName = strDefaultPhysicalDescription;
			}
		}
	
	
		// Get the Physical device description.
		if(jposEntry.hasPropertyWithName("physicalDeviceDescription")==true)
		{
			if((val = jposEntry.getPropertyValue("physicalDeviceDescription"))!=null)
			{	
				this.strPhysicalDeviceDescription = (String) val;
			}
			else
			{
				this.strPhysicalDeviceDescription = strDefaultPhysicalDescription;
			}
		}	
		
		/*Initiate all the other properties*/
		this.blnAutoDisable = false;
		// Each open resets these runtime properties, so values set during an earlier open-close
		// cycle do not carry over into the new session.
		this.strCheckHealth = "";
		this.blnClaimed = false;
		this.iCapPowerReporting = JPOS_PR_NONE;
		this.eventsQueue.clear();
		this.iDataCount = 0;
		this.blnDataEventEnabled = false;
		this.blnDeviceEnabled = false;
		this.iDeviceServiceVersion = VERSION_NUMBER;
		this.blnFreezeEvents = false;
		this.iPowerNotify = JPOS_PN_DISABLED;
		this.iPowerState = JPOS_PS_UNKNOWN; 				
		this.blnCapStatisticReporting = true;
		this.blnCapUpdateStatistics = false;
		this.blnAsyncMode = false;
		this.blnCapDisplay = true;
		this.blnCapDisplayText = true;
		this.blnCapPriceCalculating = false;
		this.blnCapTareWeight = true;
		this.blnCapZeroScale = true;
		// MAX_TEXT_LEN is the limit reported to the application; displayText itself does not check
		// text length.
		this.iMaxDisplayTextChars = MAX_TEXT_LEN;
		this.lSalesPrice = 0;
		this.iTareWeight = 0;
		this.lUnitPrice = 0;
		
		
		//Check if the unit is metric or pounds
		this.blnIsMetric = false;
		// metricUnit=true in any letter case selects kilograms; any other value, or no property at
		// all, selects pounds.
		if(jposEntry.hasPropertyWithName("metricUnit")==true)
		{
			 if((val = jposEntry.getPropertyValue("metricUnit"))!=null && ((String)val).equalsIgnoreCase("true") == true)
			 {
				 this.blnIsMetric = true;
			 }
		}
		
		//Set also the WeightUnit property
		this.iWeightUnit = this.blnIsMetric==true?SCAL_WU_KILOGRAM:SCAL_WU_POUND;
	
		// Get maximumWeight
		if(jposEntry.hasPropertyWithName("maximumWeight")==true)
		{
		  	if((val = jposEntry.getPropertyValue("maximumWeight"))!=null)
		  	{
		  	   try
		  	   {	
		  	       // A value that is not an integer sets 0, which the check below then replaces
		  	       // with the default.
		  	       this.iMaximumWeight = Integer.parseInt((String) val);
		  	   }
		  	   catch(Exception ex)
		  	   {
		  		   this.iMaximumWeight = 0;
		  	   } 
		  	}
		}
		// A zero maximum (on a first open, one that is missing, unparsable or configured as 0)
		// becomes 15000 in metric mode. Otherwise it becomes the pound equivalent of 15000 grams
		// times 1000, truncated to int. A negative configured value is kept.
		if(this.iMaximumWeight == 0)
		{
			//Force maximum weight to default value of 15 kilos
			this.iMaximumWeight = this.blnIsMetric == true?  15000: (int)(WeightConvert.fromGramsToPounds(15000) * 1000);
		}
		
		writeTrace(prefix, "Final maximumWeight value = " + iMaximumWeight);
		
		
		// scaleModel
		if(jposEntry.hasPropertyWithName("scaleModel")==false)
		{
			throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT + ": property scaleModell not set to 'BIZERBA ST' or 'BIZERBA iS30' or 'DUMMY'!"); 
		}
		val = jposEntry.getPropertyValue("scaleModel");
		if(val == null)
		{
			throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT + ": property scaleModell not set to 'BIZERBA ST' or 'BIZERBA iS30' or 'DUMMY'!"); 
		}
		
		// scaleModel must be present, non-null and, after trimming, exactly one of the three
		// strings checked below, with letter case significant. The value later picks the
		// protocol-layer class in open and in claim.
		this.strScaleModel = ((String) val).trim();
		if(!this.strScaleModel.equals("BIZERBA ST") && !this.strScaleModel.equals("BIZERBA iS30") && !this.strScaleModel.equals("DUMMY"))
		{
		    	throw new JposException(JPOS_E_NOEXIST,DEVICE_CONFIGURATION_INCONSISTENT + ": property scaleModell not set to 'BIZERBA ST' or 'BIZERBA iS30' or 'DUMMY'!");  
		}
		
		// communicationType
		if(jposEntry.hasPropertyWithName("communicationType")==false)
		{
			throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT + ": property communicationType not set properly!");
		}
		val = jposEntry.getPropertyValue("communicationType");
		if(val == null)
		{
			throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT + ": property communicationType not set properly!"); 
		}
		
		// communicationType is trimmed and must match COM, TCPIP, PIPE or DUMMY exactly. It is
		// also passed to the protocol-layer constructor.
		this.strCommunicationType = ((String) val).trim();
		if(!(strCommunicationType.equals("COM") || this.strCommunicationType.equals("TCPIP") || this.strCommunicationType.equals("PIPE") || this.strCommunicationType.equals("DUMMY")))
		{
			throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT + ": property communicationType not set properly!");
		}
		writeTrace(prefix, "Found in configuration: communication type = " + strCommunicationType);
		
		//Create instance of GenericScaleParams
		commParams = new GenericScaleParams();
		
		//Set default values for parameters
		setDefaultScaleParams(commParams);
		
		
		// commParams starts from the DEFAULT_* serial settings set just above, and the branch for
		// the chosen type overrides them. COM needs a non-blank port; the serial settings after it
		// are optional.
		if(this.strCommunicationType.equals("COM"))
		{
			isSerialConnection = true;
			// port
			if(jposEntry.hasPropertyWithName("port")==false)
			   throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);
			val = jposEntry.getPropertyValue("port");
			if(val == null) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			stringValue = ((String) val).trim();
			if(stringValue.equals("")) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			commParams.setComPort(stringValue);
			
			writeTrace(prefix, "Found in configuration: serial port = " + stringValue);
			
			// baudrate
			if(jposEntry.hasPropertyWithName("baudrate")==true)
			{
				if((val = jposEntry.getPropertyValue("baudrate"))!=null)
				{
					try
					{
						// Each optional serial setting replaces the default only when it parses to
						// a positive integer. Non-numbers, zero and negative values are ignored
						// without a message, so baudrate=abc or baudrate=0 keeps DEFAULT_BAUDRATE.
						int localVal = Integer.parseInt((String) val);
					    if(localVal > 0)
				        {
				    	    commParams.setBaudrate(localVal);
				        }
					}
					catch(Exception ex)
					{}
				}
			}
	
			// databits
			if(jposEntry.hasPropertyWithName("databits")==true)
			{
				if((val = jposEntry.getPropertyValue("databits"))!=null)
				{
					try
					{
						int localVal = Integer.parseInt((String) val);
						if(localVal > 0)
						{
							commParams.setDataBits(localVal);
						}
					}
					catch(Exception ex)
					{}
				}
			}		

			// parity
			if(jposEntry.hasPropertyWithName("parity")==true)
			{
				if((val = jposEntry.getPropertyValue("parity"))!=null)
				{
					try
					{
						int localVal = Integer.parseInt((String) val);
						if(localVal > 0)
						{
							commParams.setParity(localVal);
						} 
					}
					catch(Exception ex)
					{}
				}
			}
	
			// stopbits
			if(jposEntry.hasPropertyWithName("stopbits")==true)
			{
				if((val = jposEntry.getPropertyValue("stopbits"))!=null)
				{	
					try
					{
						int localVal = Integer.parseInt((String) val);
						if(localVal > 0)
				        {
							commParams.setStopBits(localVal);
				        } 
					}
					catch(Exception ex)
					{}
			   }
			}
			
			// refreshSerialConnection
			if(jposEntry.hasPropertyWithName("refreshSerialConnection")==true)
			{
				if((val = jposEntry.getPropertyValue("refreshSerialConnection"))!=null)
				{	
					try
					{
						int localVal = Integer.parseInt((String) val);
						// The same rule applies here: only a positive integer reaches
						// setRefreshInterval, and any other value sets no interval in this method.
						if(localVal > 0)
				        {
						  commParams.setRefreshInterval(localVal);
				        } 
					}
					catch(Exception ex)
					{}
			   }
			}	
		}
			
		else if(this.strCommunicationType.equals("TCPIP"))
		{
			//Set network connection flag and configure comm parameters for network connection
			isNetworkConnection = true;
			
			// server
			if(jposEntry.hasPropertyWithName("server")==false)
			   throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);
			// TCPIP needs both a non-blank server and a non-blank port; the port is passed on as a
			// string.
			val = jposEntry.getPropertyValue("server");
			if(val == null) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			stringValue =  ((String) val).trim();
			if(stringValue.equals("")) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);
			commParams.setTCPIPServer(stringValue);
	
			// port
			if(jposEntry.hasPropertyWithName("port")==false)
			   throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);
			val = jposEntry.getPropertyValue("port");
			if(val == null) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			stringValue =  ((String) val).trim();
			if(stringValue.equals("")) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			commParams.setTCPIPPort(stringValue);
			
			// receiveTimeout
			if(jposEntry.hasPropertyWithName("receiveTimeout")==true)
			{
				if((val = jposEntry.getPropertyValue("receiveTimeout"))!=null)
				{	
					try
					{
						// Only a positive receiveTimeout is passed on; otherwise commParams keeps
						// whatever timeout it already has.
						int localVal = Integer.parseInt((String) val);
						if(localVal > 0)
						{
							commParams.setreceiveTimeout(localVal);
						} 
					}
					catch(Exception ex)
					{}
				}
			}	
		}
		
		else
		{
			// DUMMY communication is accepted only together with the DUMMY scale model. InputFile
			// is optional, but when the property exists its value must be non-null and non-blank.
			if(this.strCommunicationType.equals("DUMMY"))
			{
			    //Check if Scale model is DUMMY
			    if(!this.strScaleModel.equals("DUMMY"))
			    {
			    	throw new JposException(JPOS_E_NOEXIST,DEVICE_CONFIGURATION_INCONSISTENT + ". Communication dummy only allowed with scaleModel DUMMY!"); 
			    }
			    
			    // inputFile
			    if(jposEntry.hasPropertyWithName("InputFile")==true)
			    {
			    	if((val = jposEntry.getPropertyValue("InputFile"))==null)
				    	throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
				    // The dummy input file is stored in the same commParams field that the PIPE
				    // branch uses for its input path.
				    commParams.strPipeInputFile = ((String) val).trim();
				    if(commParams.strPipeInputFile.equals("")) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
				    
				    writeTrace(prefix, "Found in configuration: InputFile = " + commParams.strPipeInputFile);
			    }
			}
			else if(this.strCommunicationType.equals("PIPE"))
			{
			    //Set named pipe connection flag and configure comm parameters for pipe connection
			    isPipeConnection = true;
			    
			    //Force capZeroScale to true
			    blnCapZeroScale = true;
			    
			    
			    // strPipeInputFile
			    if(jposEntry.hasPropertyWithName("pipeInputFile")==false)
				   throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);
				// PIPE needs non-null, non-blank values for both pipeInputFile and pipeOutputFile;
				// the trimmed paths go into commParams for the protocol layer.
				if((val = jposEntry.getPropertyValue("pipeInputFile"))==null) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
				commParams.strPipeInputFile = ((String) val).trim();
				if(commParams.strPipeInputFile.equals("")) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
				
			    writeTrace(prefix, "Found in configuration: strPipeInputFile = " + commParams.strPipeInputFile);
			    
			    // strPipeOutputFile
			    if(jposEntry.hasPropertyWithName("pipeOutputFile")==false)
			    {
			    	throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);
			    }
			    
			    if((val = jposEntry.getPropertyValue("pipeOutputFile"))==null)
			    {
			    	throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			    }
			    
			    commParams.strPipeOutputFile = ((String) val).trim();
			    if(commParams.strPipeOutputFile.equals("")) throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT);      
			    
			    writeTrace(prefix, "Found in configuration: strPipeOutputFile = " + commParams.strPipeOutputFile);
			}
			else
			{    
				throw new JposException(JPOS_E_NOEXIST, DEVICE_CONFIGURATION_INCONSISTENT  + ". Unknown communication type:" + strCommunicationType);
			}
		}
		
		//Create instance of GenericScaleSerial only if not already created
		if(protocolLayer == null)
		{
			// Built only when no protocol layer exists yet; an instance left from an earlier open
			// is reused as it is.
			if(this.strScaleModel.equals("BIZERBA ST"))
			{
				protocolLayer = new BizerbaSTScaleSerialImpl(strCommunicationType);
			}
			
			if(this.strScaleModel.equals("BIZERBA iS30"))
			{
				protocolLayer = new BizerbaIS30ScaleImpl(strCommunicationType);
			}
			
			if(this.strScaleModel.equals("DUMMY"))
	                {
	                   protocolLayer = new DummyScaleImpl(strCommunicationType);
	                }
			
			writeTrace(prefix, "Created new instance of GenericScaleSerial");
		}	
		
		if(this.blnIsTracing== true && tracer!=null)
		{
			//Set tracer instance for the protocol layer
			protocolLayer.setTracerInstance(tracer);
		}
		
		if(jposEntry.hasPropertyWithName("CalibrationNumber")==true)
		{
			// Stored as the raw configured value, without conversion.
			strCalibrationNumber = jposEntry.getPropertyValue("CalibrationNumber");
		}
		
		//Initialize the events callback object
		eventCallbacks = pEventCallbacks;
		// The state becomes JPOS_S_IDLE only after all configuration has been accepted, so the
		// getters start answering only from here on.
		iState = JPOS_S_IDLE;
		
		blnIsOpen = true;	
		
	}
		
	/**
	 * Provides an initialized array of integers reflecting the net weight, gross weight and tare
	 * weight available before the weight-reading method is called. 
	 * These values are to be reported in the scale's unit of measure before the weight-reading method is called.
	 * @param pWeight
	 * @param pTimeout
	 * @throws jpos.JposException
	 */
	public void readWeight(int[] pWeight, int pTimeout)
	throws JposException
	{
		
		// The checks run in this order: closed, not claimed, disabled, error state, null array,
		// bad timeout, asynchronous read in progress. The first failing one decides the exception.
		if(iState == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		if(blnClaimed ==false)
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		
		if(blnDeviceEnabled == false)
		{
			throw new JposException(JPOS_E_DISABLED, DEVICE_IS_DISABLED);
		}
		
		if(iState == JPOS_S_ERROR)
		{
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		
		if(pWeight == null)
		{	
			throw new JposException(JPOS_E_ILLEGAL, "Array parameter for weight value is null");
		}
		
		// Values below JPOS_FOREVER (-1) are refused, so -1 and any value from 0 up reach the
		// protocol layer unchanged.
		if(pTimeout < JPOS_FOREVER)
		{
			throw new JposException(JPOS_E_ILLEGAL, INVALID_TIMEOUT_PARAMETER);
		}
		
		if(this.asyncReader != null && this.asyncReader.isRunning() == true)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Asynchronous read in progress");
		}
		
		// A read started here is always a new request, never a retry of the last asynchronous
		// request.
		blnAsyncRetry = false;
		
		try
		{
			doRead(pTimeout, pWeight);
		}
		catch(JposException ex)
		{
			// The text match depends on doRead's exact message for SCALE_RESPONSE_ERROR. One retry
			// follows after a 200 ms pause, and a second failure of any kind goes to the caller.
			// Changing that message in doRead removes this retry.
			if("Unexpected response from scale".equals(ex.getMessage()))
			{	
				//Try to read again again without returning an error
				try
				{
					// An interrupted sleep is ignored and the retry runs at once.
					Thread.sleep(200);
				}
				catch (InterruptedException e) 
				{
					
				}
				doRead(pTimeout, pWeight);
			}
			else
			{
				//For every other exception except "Unexpected response from scale" throw the exception
				throw ex;
			}	
		}	
		
	}

	
	/**
	 * Release the exclusive access
	 * @throws JposException
	 */
	public void release() throws JposException {
		String prefix = "[GenericScaleSerialScaleService->release]";
		
		// Release on an unclaimed device throws JPOS_E_ILLEGAL, which is why close calls it only
		// after checking getClaimed.
		if(blnClaimed==false)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");	 
		}
		
		//Stop asynchronous reading
		if(this.asyncReader!=null)
		{
			writeTrace(prefix, "Stop eventual asynchronous reading and stop the thread-reader too");
			// The reader is asked to stop, interrupted, told to leave its loop and then dropped;
			// the next claim that gets return code 0 creates a new one. Exceptions here are
			// ignored so the release goes on.
			this.asyncReader.stopRead();
			//Kill thread if is still running
			try
			{
				this.asyncReader.interrupt();
				this.asyncReader.kill();
				this.asyncReader = null;
				writeTrace(prefix, "Asynchronous reader set to NULL");
			}
			catch(Exception ex)
			{}	
		}	
			
		writeTrace(prefix, "Command for releasing Device");
		this.blnClaimed = false; 
			
		//Set device enable to false as well
		if(this.blnDeviceEnabled != false)
		{
			this.blnDeviceEnabled = false; 
		}
		
		//Closing connection to scale
		if(protocolLayer !=null)
		{
			writeTrace(prefix, "Close communication connecton to the serial port");
			// Closing the connection keeps the protocol-layer object, so the next claim opens it
			// again on the same instance.
			protocolLayer.close();
		}
		
		//Clear Input
		writeTrace(prefix, "Clear events queue");
		// clearInput runs after the reader has been set to null, so here it only empties the
		// queue, resets the count and sets the state back to idle.
		this.clearInput();
		blnAsyncRetry = false;
		setState(JPOS_S_IDLE);
	}
	
	public void setAsyncMode(boolean pMode)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->setAsyncMode]";
		
		if(iState != JPOS_S_CLOSED)
		{
			blnAsyncMode = pMode;
			writeTrace(prefix, "Set AsyncMode to: " + pMode);
			// Turning asynchronous mode off drops any pending retry flag.
			if(blnAsyncMode  == false)
			{
				 blnAsyncRetry = false;
			}
			return;
		}
		throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
	}

	public void setAutoDisable(boolean flag) throws JposException {
		String prefix = "[GenericScaleSerialScaleService->setAutoDisable]";
		
		if(iState != JPOS_S_CLOSED)
		{
			blnAutoDisable = flag;	
			writeTrace(prefix, "Set AutoDisable to: " + flag);
			return;
		}
		throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
	}

	public void setDataEventEnabled(boolean flag)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->setDataEventEnabled]";
		
		// The flag is stored before any state check, and getFreezeEvents then throws JPOS_E_CLOSED
		// on a closed service. Enabling delivers at most one queued event here, because sendEvent
		// sends a single event and a data event switches the flag off again.
		blnDataEventEnabled = flag;
		writeTrace(prefix, "Set DataEventEnabled to: " + flag);
		
		if((blnDataEventEnabled == true) && (getFreezeEvents() == false))
		{
			if(eventsQueue.isEmpty()==false)
			{	
				writeTrace(prefix, "Try to send events");
				sendEvent();
			}	
		}
		
	}

	/**
	 * Sets the value of the DeviceEnabled property.
	 */
	public void setDeviceEnabled(boolean flag) throws JposException {
		String prefix = "[GenericScaleSerialScaleService->setDeviceEnabled]";
		
		if(iState == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		if(blnClaimed == false)
		{
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		
		// The local flag is set before forwarding, and the protocol layer's reaction is not
		// checked. Disabling makes postDataEvent and postErrorEvent drop new events, while events
		// already queued stay.
		blnDeviceEnabled = flag;
		if(protocolLayer!=null)
		{
			protocolLayer.setDeviceEnabled(flag);
			writeTrace(prefix, "Forwarded the command to setDeviceEnable to: " + flag);
		}
		
	}

	public void setFreezeEvents(boolean flag)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->setFreezeEvents]";
		
		// Unfreezing with data events enabled delivers one queued event. Freezing only stops
		// further deliveries from postDataEvent and postErrorEvent.
		blnFreezeEvents = flag;
		if((blnFreezeEvents == false) && (getDataEventEnabled() == true))
		{
			if(eventsQueue.isEmpty()==false)
			{	
				writeTrace(prefix, "Try to send events");
				sendEvent();
			}  
		}
		
	}

	/**
	 * Sets the state of the Automatic Power Notification. As Automatic Power Notification is not used, this property cannot be used (the return code is rejected). 
	 */
	public void setPowerNotify(int param) throws JposException {
		if(iState == JPOS_S_CLOSED)
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		// An enabled device is refused before the capability is checked, so an enabled device gets
		// "Device is already enabled" even though power reporting is unsupported.
		if(blnDeviceEnabled == true)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
		}
		
		if(this.iCapPowerReporting == JPOS_PR_NONE)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Power Notification not supported");
		}
		
		this.iPowerNotify = JPOS_PN_DISABLED; 	
		
	}

	public void setTareWeight(int pTareWeight)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->setTareWeight]";
		int returnCode = 0;
		
		if(iState == JPOS_S_CLOSED)
		{
		   throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		// The valid range is 0 to MAX_TARE_WEIGHT inclusive. This check runs before the capability
		// and error-state checks.
		if(pTareWeight < 0 || pTareWeight > MAX_TARE_WEIGHT)
		{
		    throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
		}
		
		if(blnCapTareWeight == false)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Setting Tare value functionality not supported");
		}
		
		if(iState == JPOS_S_ERROR)
		{
		    throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		
		// The property is updated before the scale is asked, so it keeps the new value even when
		// the protocol layer then reports an error.
		this.iTareWeight = pTareWeight;
		
		writeTrace(prefix, "Received TareWeight value = " + pTareWeight);
		
		if(protocolLayer != null)
		{
			writeTrace(prefix, "Forwarding command <setTareWeight> to scale using protocol");
			// The return codes map to the same exceptions as in displayText and zeroScale.
			returnCode = protocolLayer.setTareWeight(pTareWeight);
			switch(returnCode)
			{
			   case SUCCESS : { return; }
			   case SCALE_DISABLE :{throw new JposException(JPOS_E_DISABLED, DEVICE_IS_DISABLED);}
			   case SCALE_XMIT: { throw new JposException(JPOS_E_FAILURE, "Communication error"); }
			   case SCALE_NODATA: { throw new JposException(JPOS_E_TIMEOUT, "No response from scale"); }
			   case SCALE_IN_MOTION: { throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is still in motion  ");}
			   case SCALE_PROTOCOL_ERROR: { throw new JposException(JPOS_E_FAILURE, "Scale protocol error"); }
			   case SCALE_NOT_CENTER_ZERO: {throw new JposException(JPOS_E_EXTENDED, SCALE_NOT_CENTER_ZERO, "Scale not at center of zero");}
			   case SCALE_OUTSIDE_ZERO_RANGE: {throw new JposException(JPOS_E_EXTENDED, SCALE_OUTSIDE_ZERO_RANGE, "Scale outside zero capture range");}
			   case SCALE_NET_WEIGHT_PRESENT: {throw new JposException(JPOS_E_EXTENDED, SCALE_NET_WEIGHT_PRESENT, "Tare Weight is set on scale");}
			   default: {	throw new JposException(JPOS_E_FAILURE, "Generic error"); }	
				
			}
		}
		else
		{
			throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
		}	
		
	}

	public void setUnitPrice(long pUnitPrice)
	throws JposException
	{
		String prefix = "[GenericScaleSerialScaleService->setUnitPrice]";
		
		if(iState == JPOS_S_CLOSED)
		{
		   throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		// The range check runs before the capability check, so an out-of-range price reports
		// "Invalid Unit Price value", not "not supported".
		if(pUnitPrice < 0 || pUnitPrice > MAX_UNIT_PRICE)
		{
		  throw new JposException(JPOS_E_ILLEGAL, "Invalid Unit Price value");
		}

		if(blnCapPriceCalculating == false)
		{
			throw new JposException(JPOS_E_ILLEGAL,"Price Calculating functionality not supported");
		}
		
		if(iState == JPOS_S_ERROR)
		{
		    throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}

	    // The price is only stored on the service; it is not sent to the protocol layer.
	    this.lUnitPrice = pUnitPrice;
	    writeTrace(prefix, "Received UnitPrice value = " + pUnitPrice);
	}
	
	/**
	* Nothing to release here.
	*/
	public void deleteInstance() throws JposException {
	}


	/**
	* Sets the scale zero. reference weight programmatically without the operator pressing the zero/tare button. 
	*/
	public void zeroScale() 
	throws JposException
	{
		// The capability check comes first. open sets it to true, and the PIPE branch sets it to
		// true again, so on an open service this check passes.
		if(!blnCapZeroScale)
		{
		    throw new JposException(JPOS_E_ILLEGAL, "Programmatic zeroing not supported");	
		}
		
		String prefix = "[GenericScaleSerialScaleService->zeroScale]";
		int returnCode = 0;
		
		if(iState == JPOS_S_CLOSED)
		{
		   throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
		
		if(iState == JPOS_S_ERROR)
		{
		   throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		
		if(protocolLayer != null)
		{
			writeTrace(prefix, "Forwarding command <zeroScale> to scale using protocol");
			// No claim or enable check is made here; a disabled scale is reported by the protocol
			// layer as SCALE_DISABLE.
			returnCode = protocolLayer.zeroScale();
			switch(returnCode)
			{
			   case SUCCESS : { return; }
			   case SCALE_DISABLE :{throw new JposException(JPOS_E_DISABLED, DEVICE_IS_DISABLED);}
			   case SCALE_XMIT: { throw new JposException(JPOS_E_FAILURE, "Communication error"); }
			   case SCALE_NODATA: { throw new JposException(JPOS_E_TIMEOUT, "No response from scale"); }
			   case SCALE_IN_MOTION: { throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is still in motion  ");}
			   case SCALE_PROTOCOL_ERROR: { throw new JposException(JPOS_E_FAILURE, "Scale protocol error"); }
			   case SCALE_NOT_CENTER_ZERO: {throw new JposException(JPOS_E_EXTENDED, SCALE_NOT_CENTER_ZERO, "Scale not at center of zero");}
			   case SCALE_OUTSIDE_ZERO_RANGE: {throw new JposException(JPOS_E_EXTENDED, SCALE_OUTSIDE_ZERO_RANGE, "Scale outside zero capture range");}
			   case SCALE_NET_WEIGHT_PRESENT: {throw new JposException(JPOS_E_EXTENDED, SCALE_NET_WEIGHT_PRESENT, "Tare Weight is set on scale");}
			   default: {	throw new JposException(JPOS_E_FAILURE, "Generic error"); }	
				
			}
		}
		else
		{
			throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
		}	
	}

	
	public boolean getCapStatisticsReporting() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			//Statistics reporting is supported
			return this.blnCapStatisticReporting;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}

	
	public boolean getCapUpdateStatistics() throws JposException {
		if(iState != JPOS_S_CLOSED)
		{
			return this.blnCapUpdateStatistics;
		}
		else
		{
			throw new JposException(JPOS_E_CLOSED, DEVICE_IS_CLOSED);
		}
	}
	
	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Reset Statistics operation not supported");
	}

	
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    // The driver version comes from git.commit.id in a git.properties resource on the class path.
    // When that resource is missing or fails to load, getProperty returns null and the entry reads
    // CONF_DRIVER_VERSION=null.
    ClassLoader cl = GenericScaleSerialScaleService.class.getClassLoader();
    InputStream input = cl.getResourceAsStream("git.properties");
    
    // load a properties file
    Properties prop = new Properties();
    if (input != null) {
      try (InputStream resource = input) {
        prop.load(resource);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // The length is checked only after the resource has been read. The buffer needs at least 13
    // slots: this method fills indexes 0 to 6 and then passes the same array to the protocol
    // layer, which writes its own entries.
    if(statisticsBuffer.length < 13) {
      throw new JposException(JPOS_ESTATS_ERROR, "statisticsBuffer to short! At least 13 elements have to fit!");
    }
    statisticsBuffer[0] = "CONF_OPENNAME=" + strPhysicalDeviceName;
    statisticsBuffer[1] = "CONF_SERVICECLASS=" + GenericScaleSerialScaleService.class.getName();
    statisticsBuffer[2] = "CONF_CATEGORY=Scale";
    statisticsBuffer[3] = "CONF_DESCRIPTION=" + strPhysicalDeviceDescription;
    statisticsBuffer[4] = "CONF_DRIVER_VERSION=" + prop.getProperty("git.commit.id");
    statisticsBuffer[5] = "CONF_DRIVER_DESCRIPTION=" + strDeviceServiceDescr;
    statisticsBuffer[6] = "CONF_CONNECTION=" + strCommunicationType;
    // After a successful open, protocolLayer exists, because open builds it for every accepted
    // scaleModel.
    protocolLayer.retrieveStatistics(statisticsBuffer);
	}

	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Update Statistics operation not supported");
	}
	
	/**
	 * Runs when the garbage collector reclaims the service and repeats the cleanup of release: the
	 * reader is interrupted if alive and told to stop, the connection is closed and the queue is
	 * emptied.
	 */
	protected void finalize() throws Throwable 
	{
		//Kill thread if is still running
		if(asyncReader !=null)
		{
		  try
		  {
			//Try killing it only if it's still alive
			if(this.asyncReader.isAlive() ==true)
			{
				this.asyncReader.interrupt();
			}	
			this.asyncReader.kill();
			this.asyncReader = null;
		  }
		  catch(Exception ex)
		  {}
		}	
			
		//Closing connection to scale
		if(protocolLayer !=null)
		{
			protocolLayer.close();
		}
		
		eventsQueue.clear();
		super.finalize();
	}

   /**
	 * Inner class that implements the Runnable interface. 
	 * This asynchronous thread will take care of posting events to the eventsQueue Vector
	 */
	protected class AsyncReaderThread extends Thread
	{
	    
		int[] weight = new int[1];
		/**
		 * Set by startRead and read by run when the thread wakes up.
		 */
		long timeout;
		/**
		 * True only while a requested read is being handled. clearInput, directIO and readWeight
		 * check it to stop or refuse overlapping reads.
		 */
		volatile boolean blnRunning = false;
		/**
		 * Created with 0, so run blocks in acquire until startRead, stopRead or kill releases it.
		 */
		Semaphore objLocalSemaphore = new Semaphore(0);
		boolean blnQueue;
		/**
		 * Volatile because the application thread sets these flags and the reader thread reads
		 * them.
		 */
		volatile boolean blnMustRead = false;
		volatile boolean blnMustKillIt = false;    
	
		/**
		 * The constructor starts the thread, so creating the object in claim is enough to have it
		 * waiting.
		 */
		AsyncReaderThread(){ start(); }
		
		void startRead(long pTimeout)
	    {
	    	// The timeout is written before the volatile flag and the release, so the woken thread
	    	// sees the new value.
	    	timeout = pTimeout;
	    	blnMustRead = true;
	    	objLocalSemaphore.release();
	    }
		
		void stopRead()
		{
			// Wakes the thread with the read flag off, so that wake-up performs no read.
			blnMustRead = false;
			objLocalSemaphore.release();
		}
	    
	    public boolean isRunning(){	return blnRunning; }
	    
	    public void kill()
	    {
		// The release wakes a thread blocked in acquire so it can see the kill flag and leave the
		// loop.
		blnMustKillIt = true;
		objLocalSemaphore.release();
	    }
	    
	    public void run()
	    {
		while(!blnMustKillIt)
		{
		    try
		    {
		    	objLocalSemaphore.acquire();
		    	// blnMustRead is not reset after a read, so each further read still needs another
		    	// release from startRead; a wake-up from stopRead finds it false and skips the
		    	// read.
		    	if(blnMustRead)
		    	{
		    		blnRunning = true;
		    		GenericScaleDataAnswer dataAnswer = new GenericScaleDataAnswer();
		    		// The read uses the timeout given to startRead and reports through
		    		// postDataEvent or postErrorEvent, so those run on this thread.
		    		int returnCode = protocolLayer.readWeight(timeout, dataAnswer);
		    		ErrorEvent errorEvent = null;
		    		switch(returnCode)
		    		{ 
		    		   // Success queues the answer, and sendEvent takes the weight from it when it
		    		   // builds the DataEvent.
		    		   case 0 : 
		    		   {  
		    			   //Post Data Event
		    			    postDataEvent(dataAnswer);
		    			    break;
		    		   }
		    		   // Every failure puts the service into JPOS_S_ERROR, which blocks readWeight
		    		   // and directIO until clearInput or release sets JPOS_S_IDLE. With data
		    		   // events still queued the error uses locus INPUT_DATA and response
		    		   // CONTINUEINPUT, otherwise locus INPUT and response CLEAR. All five codes
		    		   // grouped here are reported as SCALE_PROTOCOL_ERROR.
		    		   case SCALE_ERROR:
		    		   case SCALE_XMIT:
		    		   case SCALE_RESPONSE_ERROR:
		    		   case SCALE_NO_ACK:
		    		   case SCALE_BAD_CHECKSUM:
		    		   {
		    			   //Protocol or communication error
		    			   setState(JPOS_S_ERROR);
		    			   errorEvent = (getDataCount()>0) ?
			    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT) : 
			    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT, JPOS_ER_CLEAR);					    					  
			    		   postErrorEvent(errorEvent);	  
		    			   
		    			   break;
		    		   }
		    		   case SCALE_DISABLE:
		    		   {
		    			   //Scale disabled 
		    			   setState(JPOS_S_ERROR);
		    			   // A disabled scale is reported as JPOS_E_DISABLED with extended code 0.
		    			   errorEvent = (getDataCount()>0) ?
			    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_DISABLED, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT) : 
			    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_DISABLED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);					    					  
			    		   postErrorEvent(errorEvent);	
		    			   break;
		    		   }
		    		   case SCALE_NODATA: 
		            	   {
		            		   //No weight data available
		    				   setState(JPOS_S_ERROR);
		    				   // Missing weight data is reported as JPOS_E_TIMEOUT with extended
		    				   // code 0.
		    				   errorEvent = (getDataCount()>0) ?
	    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT) : 
	    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);					    					  
		    			       postErrorEvent(errorEvent);	
		            		   
		    				   break;
		            	   }
		    			   case SCALE_OVER_WEIGHT: 
		    			   {
		    				  //Weight is over Scale's Maximum Weight 
		    				   setState(JPOS_S_ERROR);
		    				   // Overweight is reported with the standard JPOS_ESCAL_OVERWEIGHT
		    				   // extended code rather than the protocol code.
		    				   errorEvent = (getDataCount()>0) ?
	    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT) : 
	    				         new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT, JPOS_ER_CLEAR);					    					  
				             postErrorEvent(errorEvent);
	    					 break;
		    			   }
		    			   
		    			   case SCALE_REMOVE_WEIGHT:
		    			   case SCALE_IN_MOTION:
		    			   case SCALE_WEIGHT_LOW:
		    			   case SCALE_PRICE_HIGH:
		    			   case SCALE_INVALID_WEIGHT:
		    			   case SCALE_ERROR_LOAD_CELL:
		    			   case SCALE_MEASUREMENT_NOT_FINISHED:
		    			   {
		    				  //Weight could not be taken (motion, minimum weight, price, invalid weight, load cell, measurement)
		    				   setState(JPOS_S_ERROR);
		    			       // These codes pass the protocol layer's own return code as the
		    			       // extended code; for example, SCALE_IN_MOTION reaches the
		    			       // application as JPOS_E_EXTENDED with that code.
		    			       errorEvent = (getDataCount()>0) ?
		    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT) : 
		    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);					    					  
		    			       postErrorEvent(errorEvent);
		    				   break;
		    			   }
		    			   
		    			   default:
		    			   {
		    				    //Uknown cause => GENERIC ERROR
		    				   setState(JPOS_S_ERROR);
		    				   // Unknown codes are passed through in the same way, with the raw
		    				   // return code as the extended code.
		    				   errorEvent = (getDataCount()>0) ?
	    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT) : 
	    					     new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);					    					  
		    			       postErrorEvent(errorEvent);
		    				   break;
		    			   } 
		    			    	
		    		}			    		
		    	}
		    }
		    catch(Exception e){}
		    
		    // Any exception, such as getDataCount throwing on a closed service, ends only the
		    // current pass. blnRunning is cleared and the loop waits again unless it has been
		    // killed.
		    blnRunning = false;
		}
	    }
	}
	
	/**
	 * Change device state into the service
	 * @param pState
	 */
	private synchronized void setState(int pState) 
	{
		// Accepts only values from JPOS_S_CLOSED to JPOS_S_ERROR, the four JavaPOS states; any
		// other value is ignored without an error. Synchronized so the reader and application
		// threads do not interleave state writes.
		if(pState >= JPOS_S_CLOSED && pState <= JPOS_S_ERROR)
			iState = pState;
	}
	
	/**
	 * Set default scale params properties
	 * @param params
	 */
	private void setDefaultScaleParams(GenericScaleParams params)
	{
		// A null argument is ignored. Only the serial settings and flow control get defaults here;
		// COM values from the configuration replace them afterwards.
		if(params!= null)
		{
			params.setBaudrate(DEFAULT_BAUDRATE);
			params.setDataBits(DEFAULT_DATABITS);
			params.setParity(DEFAULT_PARITY);
			params.setStopBits(DEFAULT_STOPBITS);
			
			//Set flow control mode
			params.setFlowControlMode(DEFAULT_FLOWCONTROL);
		}
	}
	
	/**
	 * General method used to post the event on the events queue
	 * @param pData
	 */
	public void postDataEvent(GenericScaleDataAnswer pData)
	{	
		String prefix = "[GenericScaleSerialScaleService->postDataEvent]";
		
		// Events are dropped when the device is disabled. getDeviceEnabled also throws when the
		// service is closed or unclaimed, and that exception is caught below, so those events are
		// dropped as well.
		if(eventsQueue == null || pData == null) return;

			//Preparing internal event
			try
			{
				if(getDeviceEnabled() == false)
				{
					writeTrace(prefix, "Device is disabled, so discard event");
					return;
				}	
				
				// Type 1 marks a data event for sendEvent. The answer object is queued and turned
				// into a DataEvent only on delivery.
				GenericScaleInternalEvent internalEvent = new GenericScaleInternalEvent(1, pData);
				writeTrace(prefix, "Prepared internal event using information from GenericScaleDataAnswer");
				
				// The add and the increment share the lock that sendEvent and clearInput use, so
				// concurrent posts cannot lose counts.
				synchronized(eventsQueue)
				{	
				    //Add the event to the vector
				    eventsQueue.add(internalEvent);
				    this.iDataCount++;
				}   
				writeTrace(prefix, "Added internal event to the queue");
				// sendEvent delivers the head of the queue, which is this event only if nothing
				// older is waiting. With AutoDisable set, the device is disabled right after one
				// delivery, so later read results are dropped until the application enables it
				// again.
				if(!getFreezeEvents() && getDataEventEnabled())
				{
					writeTrace(prefix, "Try to send event");
					sendEvent();  
					if(getAutoDisable() == true)
					{
						//Disable device if AutoDisable mode is set
						writeTrace(prefix, "Disable device");
						setDeviceEnabled(false);	
					}
				}
			}
			catch(JposException ex)
			{
				writeTrace(prefix, "Exception occured: " + ex.getMessage());
			}
	}
	
	/**
	 * General method used to post the error event on the events queue
	 * @param pEvent
	 */
	public void postErrorEvent(ErrorEvent pEvent)
	{
		String prefix = "[GenericScaleSerialScaleService->postErrorEvent]";
		
		if(eventsQueue == null || pEvent == null) return;
		
		
		try
		{
			// As for data events, errors are dropped for a disabled device, and the exception from
			// a closed or unclaimed service leads to the same discard.
			if(getDeviceEnabled() == false)
			{
				writeTrace(prefix, "Device disabled, event discarded");
				return; 
			}
		}
		catch(JposException ex)
		{
			writeTrace(prefix, "Device closed or not claimed, event discarded");
			return; 
		}
		
		//Preparing internal event
	    GenericScaleInternalEvent internalEvent = new GenericScaleInternalEvent(2, pEvent);
		writeTrace(prefix, "Prepared internal event corresponding to the error event");
				
		// An INPUT_DATA error goes to the front so it arrives before the queued data, and a copy
		// with locus INPUT and response CLEAR goes to the end. A queue [D1, D2] becomes
		// [E(INPUT_DATA), D1, D2, E(INPUT, CLEAR)], and the trailing copy clears the input once
		// the data has gone out. Error events do not change iDataCount.
		synchronized(eventsQueue)
		{	
		    //Add the event to the vector
			if(pEvent.getErrorLocus() == JPOS_EL_INPUT_DATA)
			{
				writeTrace(prefix, "Error Event with locus INPUT_DATA added first in queue");
				eventsQueue.add(0, internalEvent);
			
				//Add locus INPUT error event for the queues consistency; 
			    ErrorEvent auxErrEvent = new ErrorEvent(pEvent.getSource(), pEvent.getErrorCode(), pEvent.getErrorCodeExtended(), JPOS_EL_INPUT, JPOS_ER_CLEAR);
				GenericScaleInternalEvent auxInternEvent = new GenericScaleInternalEvent(2, auxErrEvent);
				eventsQueue.add(auxInternEvent);
				writeTrace(prefix, "Aux Error Event with locus INPUT_DATA added");	
			}
			else
			{
				eventsQueue.add(internalEvent);
			}	    
		}
		
		writeTrace(prefix, "(" +System.currentTimeMillis()+")("+Thread.currentThread().getName()+": "+Thread.currentThread().hashCode()+")Added event to the queue");
		try
		{
			// Delivery and AutoDisable follow the same rule as in postDataEvent, and exceptions
			// from a closed service are ignored.
			if(!getFreezeEvents() && getDataEventEnabled())
			{
				writeTrace(prefix, "Try to send event");
				sendEvent();
				if(getAutoDisable() == true)
				{
					writeTrace(prefix, "Auto Disable device");
					setDeviceEnabled(false);	
				}
			}
		}
		catch(JposException ex)
		{} 
	}
	
	/**
	 * Fire the event that is on the first position in the vector events
	 * The assumption is that the calling of this method is secured by either
	 * blnFreezeEvent or blnDataEventEnabled properties
	 */
	private void sendEvent()
	{
		String prefix = "[GenericScaleSerialScaleService->sendEvent]";
		
		GenericScaleInternalEvent internalEvent = null;
		
		// The size is checked under the lock that removes the head element, since the reader
		// thread and the application may both get here for the last event.
		synchronized(eventsQueue)
		{
		    if(eventsQueue.size()<=0) return;
		    writeTrace(prefix, "There are events in the queue");
		    writeTrace(prefix, "(" +eventsQueue.size() + ") events in the queue");
			//Get the first event from the vector
		    internalEvent = (GenericScaleInternalEvent) eventsQueue.remove(0);
		}   
		
		// The head is removed under the lock, and the lock is released before any callback runs,
		// so listeners are never called while the queue is locked.
		Object info = internalEvent.getInfo();
		
		switch(internalEvent.getType())
		{
		    case 1 :
		    {
		    	if(info == null) return;
		    	
		    	writeTrace(prefix, "Prepare DataEvent to send");
		   	    
		    	//Prepare and fire the event to the external callback 
		    	GenericScaleDataAnswer data = (GenericScaleDataAnswer) info;
		    	// The DataEvent status carries only the net weight, cast to int, so a net of 1234
		    	// arrives as status 1234. Gross and tare are not part of the event.
		    	int weight = (int) data.getNetWeightValue();
		    	DataEvent dataEvent = new DataEvent(eventCallbacks.getEventSource(), weight);
		    	eventCallbacks.fireDataEvent(dataEvent);
	    	
		    	writeTrace(prefix, "DataEvent sent");
		    	//Disable Data Events
		    	try
		    	{
		    		writeTrace(prefix, "Disable Data Event");
			    	// Each delivered data event switches DataEventEnabled off, so the application
			    	// must set it true again to receive the next queued event.
			    	setDataEventEnabled(false);
		    	}
		    	catch(Exception ex){}	
		    	
		    	//Decrease the DataCount if the DataEvent was sent
		    	synchronized(eventsQueue)
		    	{
		    		// The count drops only after the event has been fired.
		    		this.iDataCount--;
		    	}
		    	
		    	break;
		    }
		    
		    case 2 :
		    {
		    	if(info == null) return;
			    
		    	ErrorEvent event = (ErrorEvent) info;
			    // The listener may change the response with setErrorResponse during this call, so
			    // the checks below read it only afterwards.
			    eventCallbacks.fireErrorEvent(event);
	    	
		    	writeTrace(prefix, "ErrorEvent sent");
		    	
		    	//If the response is CLEAR, clear the input and disable data events
		    	if(event.getErrorResponse() == JPOS_ER_CLEAR)
	    		{
		    		// CLEAR empties the whole queue, resets the count, sets the state back to
		    		// JPOS_S_IDLE and disables data events.
		    		try
			        {
		    			this.clearInput();
			    	
			    	    //We also have to disable DataEvent
			    	    this.setDataEventEnabled(false);
			    	
			    	    return;
		    		}
		    		catch(Exception ex)
		    		{
		    			return;
		    		} 
	    		}
		    	
		    	// CONTINUEINPUT on INPUT_DATA keeps the queued data events for later delivery; the
		    	// CLEAR copy at the end of the queue does the clean-up.
		    	if(event.getErrorResponse() == JPOS_ER_CONTINUEINPUT &&
		    	   event.getErrorLocus() == JPOS_EL_INPUT_DATA)
		    	{
		    		//this.clearInput is not going to be called and can't disable the dataevent either;
		    		return;
		    	}
		    	
		    	// Only RETRY on locus INPUT goes further. The events built in this class use CLEAR
		    	// or CONTINUEINPUT, so RETRY shows up here only when a listener has changed the
		    	// response.
		    	if(event.getErrorResponse() != JPOS_ER_RETRY)
		    	{
		    		//nothing more to do in order to keep the consistency of the queues
		    		return;
		    	}
		    	
		    	if(event.getErrorLocus() != JPOS_EL_INPUT)
		    	{
		    		//Nothing else to do
		    		return;
		    	}
		    	
		    	//Here we are in the case RESPONSE = RETRY + LOCUS = INPUT
		    	
		    	//If the device is disabled, then no automatic retry is allowed
		    	try
		    	{
		    	    // The retry is skipped when the device is disabled, or when it is unclaimed or
		    	    // closed, which makes getDeviceEnabled throw.
		    	    if(getDeviceEnabled() == false)
				    {
				    	writeTrace(prefix, "Found device disabled");
				    	return;
				    }
		    	}
		    	catch(Exception ex)
		    	{
		    		writeTrace(prefix, "Found device disabled (with exception)");
		    		return;
		    	}
		    	
	    	    //Set the state back to JPOS_S_IDLE so that the ongoing request could be retried
	    	    this.setState(JPOS_S_IDLE);
	    	    //Make sure that the blnAsyncRetry is true
	    	    this.blnAsyncRetry = true;
	    	    // With the state back at idle and blnAsyncRetry set, doRead starts a new read
	    	    // using the timeout of the last asynchronous request. No weight array is passed,
	    	    // and any exception from the retry is ignored.
	    	    try
			    {
	    	    	writeTrace(prefix, ">>> Try to retry async read");
	    		    if(getDeviceEnabled() == false)
				    {
				    	return;
				    }
	    	    	doRead(lastTimeout, null);
			    }
			    catch(Exception ex){}
	    	    
		    	break;
		    }
		}
	}
	
	/**
	 * Method used to read weight from scale
	 * @throws JposException
	 */
	private void doRead(int pTimeout, int[] pWeight)
	throws JposException
	{	
		GenericScaleDataAnswer dataAnswer =null;
		
		String prefix = "[GenericScaleSerialScaleService->doRead]";
		
		// blnAsyncRetry only changes the trace text; both cases start the same kind of read.
		if(this.blnAsyncMode == true && blnAsyncRetry ==true)
		{
			writeTrace(prefix, "Retry last weighing request");
		}
		else
		{
			writeTrace(prefix, "Prepare GenericScaleDataRequest instance");	
		}
		
		// In asynchronous mode doRead returns as soon as the reader is woken. The result arrives
		// later as an event, and pWeight is not touched.
		if(blnAsyncMode==true)
		{
			
			if(asyncReader!=null)
			{
				writeTrace(prefix, "Start asynchronous reading");
				asyncReader.startRead(pTimeout);
				// lastTimeout is kept for a later RETRY from sendEvent, and blnAsyncRetry is
				// cleared so that retry counts once.
				lastTimeout = pTimeout;
				//Reset also the property blnAsyncRetry to false
				this.blnAsyncRetry = false;
			}
			else
			{
			    throw new JposException(JPOS_E_FAILURE, "Unable to start asynchronous read");
			}
			
		}
		else
		{	
		    if(protocolLayer !=null)
		    {
		    		//Instantiate the answer object first
		    		dataAnswer = new GenericScaleDataAnswer();
		    		
		    		writeTrace(prefix, "Start synchronous reading");
			    	// On the synchronous path the protocol layer fills dataAnswer on the calling
			    	// thread, and the returned code picks the result.
			    	int returnCode = protocolLayer.readWeight(pTimeout, dataAnswer);
			    	writeTrace(prefix, "Weight reading operation completed with the result code (0 meaning SUCCES) = " + returnCode);
			    	switch(returnCode)
			    	{
			    		case 0 : 
			            {  
			        	   //Retrieve scale's unit of measure first
			        	   this.iWeightUnit = dataAnswer.getMeasureUnit();
			        	   //All kind of weights (net, gross,tare) are reported in the unit obtained from the scale
			        	   this.iTareWeight = (int) dataAnswer.getTareWeightValue();
			        	   // Unit, tare and gross are stored on the service exactly as the scale
			        	   // reports them, with no unit conversion.
			        	   this.iGrossWeight = (int) dataAnswer.getGrossWeightValue();
			        	   // The caller's array receives up to three values in the order net,
			        	   // gross, tare. With net 850, gross 1000 and tare 150, a length-3 array
			        	   // becomes [850, 1000, 150], while a length-1 array gets only 850.
			        	   // Elements after the third are left alone.
			        	   if(pWeight !=null)
			        	   {
			        		   if(pWeight.length > 0)
			        		   {
			        			   pWeight[0] = (int) dataAnswer.getNetWeightValue();
			        		   }
			        		   
			        		   if(pWeight.length > 1)
			        		   {
			        			   pWeight[1] = (int) dataAnswer.getGrossWeightValue();
			        		   }
			        		   
			        		   if(pWeight.length > 2)
			        		   {
			        			   pWeight[2] = (int) dataAnswer.getTareWeightValue();
			        		   }
			        	   }	
			        	   
			        	   return;
			    	    }
			    	   
			    	   // Each failure code becomes a JposException; most weighing conditions pass
			    	   // the protocol return code as the extended code of a JPOS_E_FAILURE.
			    	   case SCALE_ERROR:
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
			    	   }
			    	   case SCALE_DISABLE:
			    	   {
			    		   //Scale disabled; no communication attempted
			    		   throw new JposException(JPOS_E_DISABLED, "Device is disabled");
			    	   }
			    	   case SCALE_XMIT:
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, "Communication error");
			    	   }
			    	   case SCALE_NODATA: 
			           {
			            	//No weight data available
			    		   throw new JposException(JPOS_E_TIMEOUT, returnCode, "No weight data available");
			           }
			    	   case SCALE_RESPONSE_ERROR:
			    	   {
			    		   // readWeight compares against this exact message to decide on its
			    		   // single retry.
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Unexpected response from scale");
			    	   }
			    	   case SCALE_NO_ACK:
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "NAK response from scale");
			    	   }
			    	   case SCALE_OVER_WEIGHT: 
			    	   {
			    		   //Weight is over Scale's Maximum Weight 
			    		   throw new JposException(JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, "Weight is over Scale's Maximum Weight");
			    	   }
			    	   
			    	   case SCALE_REMOVE_WEIGHT: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Scale wasn’t in motion since last operation");
			    	   }
			    	   
			    	   case SCALE_BAD_CHECKSUM: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "BAD CHECKSUM error reported by scale's protocol");
			    	   }
			    	   
			    	   case SCALE_IN_MOTION: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is still in motion  ");
			    	   }
			    	   
			    	   case SCALE_WEIGHT_LOW: 
			    	   {
			    		   //Weight is less than minimum weight 
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Weight is less than minimum weight");
			    	   }
			    	   
			    	   case SCALE_INVALID_UNITPRICE: 
			    	   {
			    		   throw new JposException(JPOS_E_ILLEGAL, "Invalid value for unit price");
			    	   }
			    	   
			    	   case SCALE_ILLEGAL_PARAM: 
			    	   {
			    		   throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
			    	   }
			    	   
			    	   case SCALE_INVALID_TARE: 
			    	   {
			    		   throw new JposException(JPOS_E_ILLEGAL, "Invalid value for tare");
			    	   }
			    	   
			    	   case SCALE_INVALID_TEXT: 
			    	   {
			    		   throw new JposException(JPOS_E_ILLEGAL, "Invalid text for item description");
			    	   }
			    	   
			    	   case SCALE_PRICE_HIGH: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Computed sale price is too high");
			    	   }
			    	   
			    	   case SCALE_INVALID_WEIGHT: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Invalid weight");
			    	   }
			    	   
			    	   case SCALE_ERROR_LOAD_CELL: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Error on communication with load cell");
			    	   }
			    	   
			    	   case SCALE_MEASUREMENT_NOT_FINISHED: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Measurement is not yet finished");
			    	   }
			    	   
			    	   case SCALE_LESS_ZERO: 
			    	   {
			    		   throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is less than 0");
			    	   }
			    	   
			           default:
			           {
			        	   throw new JposException(JPOS_E_FAILURE, "Generic error"); 
			           }
			    		
			    	}
		    }
		    else
		    {
		    	throw new JposException(JPOS_E_FAILURE, "Unable to start reading from device");
		    }
		}
	}
	
	/**
	 * Method used to write a trace in the log file
	 * @param pPrefix
	 * @param pMessage
	 */
	private void writeTrace(String pPrefix, String pMessage)
	{
		// Without a Tracer every trace call does nothing, so messages written in a first open
		// before the Tracer is created are lost.
		if(tracer == null) return;
		
		tracer.write(pPrefix, pMessage);	
	}
	
	
}
