package net.pelnono.peripheral.genericscale.jpos;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizerbaSTScaleSerialImpl implements GenericScaleConst, GenericScaleSerial, BaseCommunicationEventCallback {

	protected static final Logger LOGGER = LoggerFactory.getLogger(BizerbaSTScaleSerialImpl.class);

	private String communicationType;
	private GenericBaseCommunicationFactory communicationFactory;
	private GenericBaseCommunication communicationInstance;

	private BaseCommunicationEventCallback eventCallback = this;
	private String delimiters = "\r\n";

	private boolean deviceEnabled = false;

	private Tracer tracer = null;
	private boolean waitForData=false;

	private boolean isDataAvailable = false;
	private String calibrationNumber = "";
	private String lastScaleResponse = "";
	/** What a read brought beyond the line that readResponse returned: the next line, or part of it. */
	private String unreadData = "";

	public BizerbaSTScaleSerialImpl(String type) {
		communicationType = type;
		debug(">>BizerbaSTScaleSerialImpl::communicationType", communicationType);
		communicationFactory = new GenericBaseCommunicationFactory(communicationType);
		communicationInstance = communicationFactory.createInstance();
	}

	/**
	 * Close the serial port and disable the device.<br>
	 * The device is disabled, the wait-for-data flag is cleared and then the
	 * connection is closed.<br>
	 * 
	 * @return result code of closing the connection
	 */
	@Override
	public int close() {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->close]";
		int returnValue = 0;

		setDeviceEnabled(false);
		trace(tracePrefix, "Disabled device");
		setWaitForData(false);
		trace(tracePrefix, "Set waitForData to FALSE");

		trace(tracePrefix, "Close port");

		returnValue =communicationInstance.closeConnection();
		return returnValue;

	}

	/**
	 * Custom method for firing a serial event
	 * 
	 * @param e
	 *            the serial event
	 */
	@Override
	public synchronized void fireBaseSerialEvent(BaseSerialEvent e) {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->fireBaseSerialEvent]";
		// event type 1: new data received
		if (e.getEventType() == BaseSerialEvent.DATA_AVAILABLE) {
			long lValue = System.currentTimeMillis();
			trace(tracePrefix, "New data is available at timestamp = " + lValue + "- " + DateFormat.getTimeInstance().format(lValue));
			setWaitForData(false);
			setIsDataAvailable(true);
		}
	}

	/**
	 * Open and set the comm. port.<br>
	 * The connection parameters are set and the connection is opened.<br>
	 * If setting the parameters or opening the connection fails, the method
	 * waits 100 milliseconds; with a timeout of -1 it retries, each try
	 * without a wait, until it succeeds or the thread is interrupted,
	 * otherwise it returns the error code.<br>
	 * 
	 * @param name
	 * @param timeout
	 * @param configParams
	 */
	@Override
	public int open(String name, int timeout, GenericScaleParams configParams) {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->open]";
		int returnValue = 0;

		// Null call to open
		if (communicationInstance == null) {
			trace(tracePrefix, "null communicationInstance - shouldn't get here !!!");	
			communicationInstance = communicationFactory.createInstance();
		}

		do {

			// setConnectionParameters
			trace(tracePrefix, "Try to set connection parameters");

			returnValue = communicationInstance.setConnectionParameters(configParams);
			if (returnValue != 0) {
				communicationInstance.closeConnection();
			}

			if (returnValue != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException eTh) {
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				trace(tracePrefix, "Connection Parameters set with success");
				// open connection
				trace(tracePrefix, "Try to open connection " + configParams.strCOMPort);
				returnValue = communicationInstance.openConnection(Thread.currentThread().getName(), Math.max(timeout, 0), eventCallback);

				if (returnValue != 0) {
					trace(tracePrefix, "Return code " + returnValue);
				}

				// open communication channel
				if (returnValue != 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException eTh) {
						Thread.currentThread().interrupt();
						break;
					}
				} else {
					trace(tracePrefix, "Communication channel opened with success");
					
					try {
						communicationInstance.readContent();
					} catch (Exception e) {
						// Error in reading port content is only traced
						trace(tracePrefix, "Exception occured: ReadContent Error:" + e.getMessage());
					}
				}
			}

		} while (returnValue != 0 && timeout == -1);

		return returnValue;
	}

	@Override
	public int processWeightRecord(GenericScaleDataAnswer dataOut) {

		return 0;
	}

	/**
	 * readResponse
	 * 
	 * @param timeout
	 * @return String
	 */
	private String readResponse(long timeout) 

	{

		String tracePrefix = "[BizerbaSTScaleSerialImpl->readResponse]";
		int endOfResponse = 0;
		String buffer = unreadData;
		unreadData = "";
		boolean receiveComplete = false;
		boolean timeoutOccurred = false;

		while (!receiveComplete) {
			// Before reading from com port, check if the device is enabled.

			if (!deviceEnabled) {
				trace(tracePrefix, "Device is disabled, therefore return null at timestamp = " + System.currentTimeMillis());
				return null;
			}

			trace(tracePrefix, "Device is enabled");
			long startTime = System.currentTimeMillis();

			// ==============WAIT FOR DATA ARIVAL IN THE COM PORT BUFFER=======

			trace(tracePrefix, "Start waiting for data at timestamp = " + startTime);

			// A whole line already kept from an earlier read is not waited for.
			while (timeoutOccurred == false && getWaitForData() && buffer.indexOf('\r') < 0 && buffer.indexOf('\n') < 0) {

				// Check if timeout occured
				if (System.currentTimeMillis() - startTime > timeout) {
					trace(tracePrefix, "Time out occurred at timestamp = " + System.currentTimeMillis());
					timeoutOccurred = true;
					break;
				}

			}

			long lValue = System.currentTimeMillis();

			if (timeoutOccurred) {
				trace(tracePrefix, "Time out signaled, therefore return null at timestamp = " + lValue + "- " + DateFormat.getTimeInstance()
						.format(lValue));

				trace(tracePrefix, "Received but ignored due timeout: " + Arrays.toString(buffer.getBytes()));

				return null;
			}

			// Before reading from com port, check again if the device is enabled.

			if (deviceEnabled == false) {
				trace(tracePrefix, "Device is disabled, therefore return null at timestamp = " + lValue + "- " + DateFormat.getTimeInstance()
						.format(lValue));
				return null;
			}

			byte[] tempBuff = null;
			try {
				setIsDataAvailable(false);
				
				tempBuff=communicationInstance.readContent();
				if(tempBuff!=null){
					buffer += new String(tempBuff);
					trace(tracePrefix, "Read from serial port and current buffer content lenght = " + buffer.length());
					debug(tracePrefix, "Data : " + Arrays.toString(tempBuff));
				}
			} catch (IOException ioEx) {
				trace(tracePrefix, "IOException occured: " + ioEx.getMessage());
			  
			} catch (Exception gen) {
				trace(tracePrefix, "Generic Exception occured: " + gen.getMessage());
			}

			if (!getIsDataAvailable()) {
				setWaitForData(true);
			}

			// Search received data for an expected delimiter
			for (int i = 0; i < delimiters.length(); i++) {

				debug(tracePrefix, "Search for expected delimiter: " + Integer.toHexString(delimiters.charAt(i)
						& 0xFF));
				endOfResponse = buffer.indexOf(delimiters.charAt(i)); // >=0
				// :
				// ok

				if (endOfResponse != -1) {

					// Both receipts of a weighing can come in one read: the rest is kept for the next call.
					unreadData = buffer.substring(endOfResponse).replaceFirst("^[\r\n]+", "");
					buffer = buffer.subSequence(0, endOfResponse).toString();

					// Write buffer content into LOG
					trace(tracePrefix, "Response is " + buffer);
					receiveComplete = true;
					break;
				}

			}// Search for delimiter

		}// while !receiveComplete

		trace(tracePrefix, "Response is " + buffer);

		return buffer;
	}

	// ================= Interface implementation
	// ===================================================
	/**
	 * readWeight<br>
	 * <br>
	 * If the device is disabled then do nothing and return a error code.<br>
	 * 
	 * 
	 * @param timeout
	 *            the time limit in milliseconds to wait for the weight value
	 * @param dataOut
	 * @return result code
	 */
	@Override
	public int readWeight(long timeout, GenericScaleDataAnswer dataOut) {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->readWeight]";

		// Clear previous state
		lastScaleResponse = "";
		calibrationNumber = "";

		if (!deviceEnabled) {
			return SCALE_DISABLE;
		}

		long localReadTimeout = timeout;

		String sendScaleBuffer = "";
		String receiveScaleBuffer = null;

		int returnValue = 0;

		if (timeout < -1) {
			return SCALE_ILLEGAL_PARAM;
		}

		if (dataOut == null) {
			return SCALE_ERROR;
		} else

		if (timeout == -1) {
			localReadTimeout = MAX_TIME_OUT;
		} else if (timeout == 0 || timeout < MIN_TIME_OUT) {
			localReadTimeout = MIN_TIME_OUT;
		} else {
			localReadTimeout = timeout;
		}

		// Start getWeight sequence
		trace(tracePrefix, "Start getWeight sequence");

		// Prepare the read command

		if (!deviceEnabled) {
			return SCALE_DISABLE;
		}
		returnValue = 0;

		consumeUnwantedData();
		
		long startTime = System.currentTimeMillis();
		sendScaleBuffer = "";
		sendScaleBuffer += 'q';
		sendScaleBuffer += 'Z';
		sendScaleBuffer += '\r';
		sendScaleBuffer += '\n';
		
		//TODO: kill repetition
		consumeUnwantedData();

		if (writeCommand(sendScaleBuffer) != 0) {
			return SCALE_XMIT;
		}

		///TOOD: find a way to avoid the second repetition
		for (int numReceipts = 0; numReceipts < 2;  numReceipts++) {
			// ========Read from Scale
			receiveScaleBuffer = readResponse(localReadTimeout);
	
			if (receiveScaleBuffer == null) {
				long currentTime = System.currentTimeMillis();
				trace(tracePrefix, "Received NULL response after number of milliseconds: " + (currentTime - startTime));
	
				// Scale is turned off or some other error occurs.
				return SCALE_NODATA;
			}
	
			// check if everything is ok
			if (numReceipts == 0 && !isReceiptOk(receiveScaleBuffer)) {
				//return error
				return SCALE_RESPONSE_ERROR;
			}
			// process data
			if (numReceipts == 1) {

				// extract individual parts (records) of the weight message

				//TODO: process in a stream mode (check if an end-char is received and process incommnig stream) ! 
				String[] dataFields=receiveScaleBuffer.split("\u0003");
				boolean grossWeightIsSet=false;

				
				dataOut.measureUnit = KG; // bizerba
				// standard
				

				for(int i=1; i<dataFields.length; i++){
					if(dataFields[i].isEmpty())
						continue;
					
					switch (dataFields[i].charAt(0)) {
					//Str
					case '=':	case '>':
						dataOut.netWeightValue = Long.parseLong(dataFields[i].substring(2,
								11).replace(",", "").trim());
						break;

						//Str
					case '?':	case '`':
						dataOut.tareWeightValue = Long.parseLong(dataFields[i].substring(1,
								9).replace(",", "").trim());
						// set is set by setTare !
						
						break;

					case 'Z':
						dataOut.calibrationNumber = dataFields[i].substring(1);
						calibrationNumber = dataFields[i].substring(1);
						
						lastScaleResponse=receiveScaleBuffer;
						break;

					// first '+' record is the gross weight, a further one the net weight
					case '+':
						if(!grossWeightIsSet){
							dataOut.grossWeightValue = Long.parseLong(dataFields[i].substring(2,
									11).replace(",", "").trim())*10;
									grossWeightIsSet=true;
							break;
						}
						
					case '-':case ',':
						dataOut.netWeightValue = Long.parseLong(dataFields[i].substring(2,
								11).replace(",", "").trim())*10;
						
						break;

	
					case '/': case '.':
						dataOut.tareWeightValue = Long.parseLong(dataFields[i].substring(1,
								9).replace(",", "").trim())*10;
						break;
						//x4
					case '7':case '0':
						dataOut.netWeightValue = Long.parseLong(dataFields[i].substring(2, 
								11).replace(",", "").trim())/10;
						break;
						//x 4
					case ':': case '9':
						dataOut.tareWeightValue = Long.parseLong(dataFields[i].substring(1,
								9).replace(",", "").trim())/10;
						break;
	
					default:
						//unknown -> ignore it !
						break;
					}
				}//for
			}
			
			// check if everything is ok
			if (numReceipts == 2 && !isReceiptEnd(receiveScaleBuffer)) {
				// return error
				return SCALE_RESPONSE_ERROR;
			}
			
		}//for(numReceipts)

		return returnValue;
	}

	/**
	 * isReceiptOk
	 * 
	 * @param buffer
	 * @return boolean
	 */
	private boolean isReceiptOk(String buffer) 
	{
		String[] parts=buffer.split("\u0003");
		if(parts.length!=2){
			return false;
		}
		if ('w'==parts[1].charAt(0) && ('0'==parts[1].charAt(1) || '5'==parts[1].charAt(1))) {
			return true;
		}

		return false;
	}

	/**
	 * isReceiptEnd
	 * 
	 * @param buffer
	 * @return boolean
	 */
	private boolean isReceiptEnd(String buffer) 
	{
		String[] parts=buffer.split("\u0003");
		if(parts.length!=2){
			return false;
		}
		if ('w'==parts[1].charAt(0) && '1'==parts[1].charAt(1) ) {
			return true;
		}

		return false;
	}

	/**
	 * Enable or disable the device
	 * 
	 * @param state
	 */
	@Override
	public void setDeviceEnabled(boolean state) {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->setDeviceEnabled]";

		if (state == true) {
			trace(tracePrefix, "Set device enable");
			deviceEnabled = true;

		} else {
			trace(tracePrefix, "Set device disable");
			deviceEnabled = false;

		}
	}

	/**
	 * Bring the scale in zero state.<br>
	 * <br>
	 * If the command cannot be written or no response is received then an
	 * appropriate error code is sent back
	 * 
	 */
	@Override
	public int zeroScale() {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->zeroScale]";

		if (!this.deviceEnabled) {
			return SCALE_DISABLE;
		}

		int returnValue = 0;
		long localReadTimeout = MIN_TIME_OUT;

		String sendBuffer = "";
		String receiveBuffer = null;

		sendBuffer += 'q';
		sendBuffer += ' '; // send zero
		sendBuffer += '\r';
		sendBuffer += '\n';

	
		returnValue = 0;
		consumeUnwantedData();

		
		long startTime = System.currentTimeMillis();

		trace(tracePrefix, "Start zeroScale sequence at timestamp: " + startTime);

		// Write to Scale
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// Read from Scale
		receiveBuffer = readResponse(localReadTimeout);

		if (receiveBuffer != null) {
			long currentTime = System.currentTimeMillis();
			trace(tracePrefix, "Received response after number of milliseconds: " + (currentTime - startTime));

			
			String[] receipts = receiveBuffer.split("\r?\n");
			if (isReceiptOk(receipts[0])) {
				  return 0;
		    }
			// The scale refused the command.
			returnValue = SCALE_RESPONSE_ERROR;
			
		} else {
			long currentTime = System.currentTimeMillis();
			trace(tracePrefix, "Received NULL response after number of milliseconds: " + (currentTime - startTime));

			// Scale is turned off or some other error occurs.
			returnValue = SCALE_NODATA;
		}

		return returnValue;
	}

	/**
	 * Initialize the tracer instance
	 * 
	 * @param pointer
	 *            the instance
	 */
	@Override
	public void setTracerInstance(Tracer pointer) {

		tracer = pointer;
		communicationInstance.setTracer(pointer);

	}

	/**
	 * Trace
	 * 
	 * @param tracePrefix
	 *            the attribute to log
	 * @param text
	 *            the attribute to log
	 */
	private void trace(String tracePrefix, String text) {
		LOGGER.trace("{}{}", tracePrefix, text);

		if (tracer == null) {
			return;
		}

		tracer.write(tracePrefix, text);
	}

	private void debug(String tracePrefix, String text) {
		LOGGER.debug("{}{}", tracePrefix, text);

		if (tracer == null) {
			return;
		}
		tracer.debug(tracePrefix, text);
	}

	/**
	 * writeCommand
	 * 
	 * @param command
	 *            the string to send to the scale
	 * @return int
	 */
	private int writeCommand(String command) 

	{
		String tracePrefix = "[BizerbaSTScaleSerialImpl->writeCommnad]";
		// Local variables

		String buf = "[";
		String tmp = "";

		for (int i = 0; i < command.length(); i++) {
			tmp = Integer.toHexString(command.charAt(i) & 0xFF);
			debug(tracePrefix, " Command [ " + i + " ] = " + tmp);
			buf += tmp + ", ";

		}

		trace(tracePrefix, "Command hex: " + buf.substring(0, buf.length() - 2) + "]");
		trace(tracePrefix, "Command dec: " + Arrays.toString(command.getBytes()));
		trace(tracePrefix, "Command : " + ScaleMessageFormatter.format(command.getBytes()));
		

		try {
			setWaitForData(true);
			if (communicationInstance.writeContent(command.getBytes()) != 0) {
				trace(tracePrefix, "Send with error");
				return SCALE_XMIT;
			}
		} catch (IOException ioEx) {
			trace(tracePrefix, "Send with error (" + ioEx + ")");
			
			return SCALE_XMIT;
		}

		trace(tracePrefix, "Send with success");

		return 0;
	}

	/**
	 * Writes a text to the scale display.
	 * 
	 * @param text
	 * @return result code
	 */
	@Override
	public int writeToScaleDisplay(String text) 
	// Write text to the scale display
	{

		if (!deviceEnabled) {
			return SCALE_DISABLE;
		}

		// Local variables
		String sendScaleBuffer = "";
		String receiveScaleBuffer = null;

		int returnValue = 0;
		int txtLen = 0;

		if ((text == null) || (text.length() == 0)) {
			sendScaleBuffer += 'q';
			sendScaleBuffer += 'd';
			sendScaleBuffer += '5';

		} else {
			sendScaleBuffer += 'z';
			sendScaleBuffer += ' ';
			txtLen = text.length();
			for (int i = 0; i < MAX_TEXT_LEN && i < txtLen; i++) {
				sendScaleBuffer += text.charAt(i);
			}
		}

		sendScaleBuffer += '\r';
		sendScaleBuffer += '\n';

		consumeUnwantedData();
		// Write to scale
		if (writeCommand(sendScaleBuffer) != 0) {
			return SCALE_XMIT;
		}

		// Read from scale

		
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < DEFAULT_TIME_OUT) {

			receiveScaleBuffer = readResponse(MIN_TIME_OUT);

			if (receiveScaleBuffer == null) {
				// Scale is turned off or some other error occurs.
				returnValue = SCALE_NODATA;
			} else {
				returnValue = 0;
				break;
			}

		}
		return returnValue;
	}

	private void consumeUnwantedData() 

	{
		String tracePrefix = "[BizerbaSTScaleSerialImpl->consumeUnwantedData]";
		unreadData = "";

		if (getIsDataAvailable() && communicationInstance!=null) {
			byte[] tempBuff = null;
			try {
				tempBuff=communicationInstance.readContent();
				debug(tracePrefix, "Data : " + Arrays.toString(tempBuff));
			} catch (IOException ioEx) {
				trace(tracePrefix, "IOException occured: " + ioEx.getMessage());

			}

			trace(tracePrefix, "Consumed unwanted data from port");

			setIsDataAvailable(false);
		}
		
	}

	private synchronized boolean getWaitForData()

	{
		return waitForData;
	}

	private synchronized void setWaitForData(boolean flag) {
		waitForData = flag;
	}

	private synchronized void setIsDataAvailable(boolean flag)

	{
		isDataAvailable = flag;
	}

	private synchronized boolean getIsDataAvailable()

	{
		return isDataAvailable;
	}

	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent e) {
		String tracePrefix = "[BizerbaSTScaleSerialImpl->fireBasePipeEvent]";

		long lValue = System.currentTimeMillis();

		// event type 1: new data received
		if (e.getEventType() == BasePipeEvent.DATA_AVAILABLE) {
			trace(tracePrefix, "New data is available at timestamp = " + lValue + "-" + DateFormat.getTimeInstance().format(lValue));
			setWaitForData(false);
			setIsDataAvailable(true);
		}

	}

	/**
	 * Tare weight method.<br>
	 * <br>
	 * If the device is disabled then do nothing and return a error code.<br>
	 * A tare of 0 resets the tare, any other value is sent as tare in grams.
	 * 
	 * 
	 * @param tare
	 * @return result code
	 */
	@Override
	public int setTareWeight(int tare)

	{
		String tracePrefix = "[BizerbaSTScaleSerialImpl->tareWeight]";

		if (!this.deviceEnabled) {
			return SCALE_DISABLE;
		}

		int returnValue = 0;
		long localReadTimeout = MIN_TIME_OUT;

		String sendBuffer = "";
		String receiveBuffer = null;


		if(tare==0){
			sendBuffer += 'q';
			sendBuffer += '#'; //reset tare

		}else{

			sendBuffer += 'q';
			sendBuffer += 'S'; //Enter tare

			//convert to kg with 2 decimals, e.g. qS   12,66kg<CR><LF>
			String taraStr = String.format("% 8.2fkg", tare / 1000.0);
			sendBuffer += taraStr.replace(".", ","); //for some reasons the tara has to have a ',' instead of a '.'
			
		}
		sendBuffer += '\r';
		sendBuffer += '\n';
		

		returnValue = 0;
		consumeUnwantedData();

		
		long startTime = System.currentTimeMillis();

		trace(tracePrefix, "Start tareWeight sequence at timestamp: " + startTime);

		// Write to Scale
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// Read from Scale
		receiveBuffer = readResponse(localReadTimeout);

		if (receiveBuffer != null) {
			long currentTime = System.currentTimeMillis();
			trace(tracePrefix, "Received response after number of milliseconds: " + (currentTime - startTime));

			
			String[] receipts = receiveBuffer.split("\r?\n");
			if (isReceiptOk(receipts[0])) {
				  return 0;
		    }
			// The scale refused the command.
			returnValue = SCALE_RESPONSE_ERROR;
			
		} else {
			long currentTime = System.currentTimeMillis();
			trace(tracePrefix, "Received NULL response after number of milliseconds: " + (currentTime - startTime));

			// Scale is turned off or some other error occurs.
			returnValue = SCALE_NODATA;
		}

		return returnValue;
	}

	@Override
	public void retrieveStatistics(String[] statisticsBuffer)

	{

		if(statisticsBuffer.length<13){
			return;
		}

		//@ 07   S_STAT_info0
		statisticsBuffer[7] = "DEVICE_FIRMWARE_DATE=unknown";
		//@08 S_STAT_info1
		statisticsBuffer[8] = "DEVICE_FIRMWARE_VERSION=unknown";
		//@09 S_STAT_info2
		statisticsBuffer[9] = "DEVICE_SERIAL_NUMBER=unknown";
		//@10 S_STAT_info3
		statisticsBuffer[10] = "DEVICE_PRODUCTION_DATE=";
		//@11 S_STAT_info4
		statisticsBuffer[11] = "DEVICE_CALIBRATION_NUMBER="+calibrationNumber   ;
		//@12 S_STAT_info5
		statisticsBuffer[12] =  "DEVICE_LAST_RESPONSE="+lastScaleResponse;

	}
}
