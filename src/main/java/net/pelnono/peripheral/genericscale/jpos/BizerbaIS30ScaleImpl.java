/*
 * Drives a weighing scale over a generic communication channel by writing text command lines and
 * reading back replies. The constructor builds the channel through
 * GenericBaseCommunicationFactory, and open configures it and registers this object as its event
 * callback, so the fire...Event methods clear waitForData and raise isDataAvailable when data
 * arrives. writeCommand sends each command, waits for an ACK and sets waitForData; readResponse
 * reads each reply and ACKs it. readWeight, zeroScale, setTareWeight and writeToScaleDisplay
 * return SCALE_DISABLE unless setDeviceEnabled(true) was called first. readWeight also keeps the
 * calibration number and last reply for retrieveStatistics.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class contains the device service implementation for the Bizerba IS 30 device  
 * series .<br>
 *
 */
public class BizerbaIS30ScaleImpl implements GenericScaleConst,
GenericScaleSerial, BaseCommunicationEventCallback {
	protected static final Logger LOGGER = LoggerFactory.getLogger(BizerbaIS30ScaleImpl.class);	
	private String communicationType;
	private GenericBaseCommunicationFactory communicationFactory;
	private GenericBaseCommunication communicationInstance;
	/**
	 * Passed to openConnection so that the channel reports its events to this object's
	 * fire...Event methods.
	 */
	private BaseCommunicationEventCallback eventCallback = this;
	private String delimiters = "\r\n";
	private boolean deviceEnabled = false;
	private Tracer tracer = null;
	/**
	 * Set by writeCommand after a successful write and cleared by the data events or by close;
	 * both flags go through synchronized accessors, which use the same lock as the fire...Event
	 * methods.
	 */
	private boolean waitForData = false;
	private boolean isDataAvailable = false;
	private String scaleModel;
	/**
	 * Both are cleared at the start of each readWeight call, filled only when a 'Z' field is
	 * parsed, and reported by retrieveStatistics.
	 */
	private String calibrationNumber = "";
	private String lastScaleResponse= "";
	
	/**
	 * Scale constructor.
	 */
	public BizerbaIS30ScaleImpl(String communicationType) {
		this.communicationType = communicationType;
		debug(">>BizerbaIS30ScaleImpl::communicationType",communicationType);
		// The factory chooses the channel implementation from communicationType; open uses the
		// same factory again if the instance is ever null.
		this.communicationFactory = new GenericBaseCommunicationFactory(communicationType);
		this.communicationInstance = communicationFactory.createInstance();
	}
	
	@Override
	public int close() {
		String tracePrefix = "[BizerbaIS30ScaleImpl->close]";
		
		// The device is disabled first so that the command methods refuse to send once closing has
		// begun; the result is the channel's closeConnection code.
		setDeviceEnabled(false);			
		trace(tracePrefix, "Disabled device");
	
		setWaitForData(false);			
		trace(tracePrefix, "Set waitForData to FALSE");
	
		trace(tracePrefix, "Close port");		
		return this.communicationInstance.closeConnection();
	}

	
	@Override
	public synchronized void fireBaseSerialEvent(BaseSerialEvent e) {
		/*************************************
		 * Handling serial port events here
		 ************************************/
		String tracePrefix = "[BizerbaIS30ScaleImpl->fireBaseSerialEvent]";
		// Only DATA_AVAILABLE changes state; UNKNOWN and SERIAL_STATUS_CHANGE events are ignored.
		if (e.getEventType() == BaseSerialEvent.DATA_AVAILABLE) {
			long lValue = System.currentTimeMillis();
			trace(tracePrefix, "New data is available at timestamp = "
					+ lValue + "- " + DateFormat.getTimeInstance().format(lValue));
			setWaitForData(false);
			setIsDataAvailable(true);
		}
	}

	@Override
	public int open(String deviceName, int timeout, GenericScaleParams scaleParams) {
		String tracePrefix = "[BizerbaIS30ScaleImpl->open]";
		int returnValue = 0;
		if (this.communicationInstance == null){
			 trace(tracePrefix, "null communicationInstance - shouldn't get here !!!");			
			this.communicationInstance = this.communicationFactory.createInstance();
		}
		// with timeout -1 keep retrying until the connection is open or the thread is interrupted,
		// each try without a wait
		do{
		trace(tracePrefix, "Try to set connection parameters");				
		// If setting the parameters fails, the channel is closed before the 100 ms pause, so the
		// next attempt starts from a closed connection.
		returnValue = this.communicationInstance.setConnectionParameters(scaleParams);
		if (returnValue != 0){		
			this.communicationInstance.closeConnection();	
		}
		if (returnValue != 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt during the pause restores the thread's interrupt flag and leaves
				// the loop, which returns the last nonzero code.
				Thread.currentThread().interrupt();
				break;
			}
		} else {		
			trace(tracePrefix, "Connection Parameters set with success");
			trace(tracePrefix, "Try to open connection " + scaleParams.strCOMPort);			
			// Open port 
			returnValue = this.communicationInstance.openConnection(Thread.currentThread().getName(),
					Math.max(timeout, 0), this.eventCallback);		
			if (returnValue != 0) {
				trace(tracePrefix,  "Return code " + returnValue);
			}
			if (returnValue != 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} else {				
				trace(tracePrefix, "Communication channel opened with success");				
				// read content and flush() port resources
				try {				
					// Any data already waiting is read and discarded; a read failure is only
					// traced and leaves the success code at 0.
					this.communicationInstance.readContent();					
				} catch (Exception ex) {
					trace(tracePrefix, "Exception occured: ReadContent Error:" + ex.getMessage());
				}
			}
		}
		} while ((returnValue != 0) && (timeout == -1));
		return returnValue;
	}

	
	@Override
	public int processWeightRecord(GenericScaleDataAnswer dataOut) {
		// Returns 0 without touching dataOut or the channel.
		return 0;
	}
	
	
	private String readResponse(long timeout) {
		/*
		 * Read the next message; an empty string is returned on error
		 */
		String tracePrefix = "[BizerbaIS30ScaleImpl->readResponse]";
		String buffer = "";
		try {			
			// The reply is decoded with the platform default charset; if readContent throws,
			// sendACK is skipped and the empty string is returned.
			buffer = new String(this.communicationInstance.readContent());			
			/* send ACK for next message*/
			sendACK(tracePrefix);
		} catch (IOException e) {
			trace(tracePrefix, "IOException occured: " + e.getMessage());
		}catch (Exception gen) {
			trace(tracePrefix, "Generic Exception occured: " + gen.getMessage());		
		}
		
		return buffer;
	}

	@Override
	public int readWeight(long timeout, GenericScaleDataAnswer dataOut) {
		String tracePrefix = "[BizerbaIS30ScaleImpl->readWeight]";
		this.lastScaleResponse = "";
		this.calibrationNumber ="";
		String sendScaleBuffer = "";
		String receiveScaleBuffer = null;
		int returnValue = 0;
		int numReceipts =0;
		long startTime=0; 	
		// The checks run in this order: disabled, timeout below -1, null dataOut; each returns
		// before anything is sent.
		if(!this.deviceEnabled)
		{
			return SCALE_DISABLE;
		}
		if (timeout < -1){
			return SCALE_ILLEGAL_PARAM;
		}		
		if (dataOut == null){
			return SCALE_ERROR;
		}	
		// -1 becomes MAX_TIME_OUT, and 0 or any value below MIN_TIME_OUT is raised to
		// MIN_TIME_OUT.
		if(timeout == -1){
			timeout = MAX_TIME_OUT;
		}else if(timeout == 0 || timeout<MIN_TIME_OUT){
			timeout= MIN_TIME_OUT;
		} 
		trace(tracePrefix, "Start getWeight sequence");
				
		if(!this.deviceEnabled)
		{
			return SCALE_DISABLE;
		}	
		
		returnValue = 0;
		startTime = System.currentTimeMillis(); 
		
		sendScaleBuffer = "qZ\r\n";
	
		if(0!= writeCommand(sendScaleBuffer)){
			trace(tracePrefix, "writeCommand failed!");
			returnValue = SCALE_XMIT;
			return returnValue;
		}
		// Loops until two receipts are counted or returnValue turns nonzero. If the first reply
		// starts with "w5", numReceipts goes 0 to 1 at the skip and 1 to 2 at the end of the pass,
		// so only one reply is parsed.
		do  {
			receiveScaleBuffer= readResponse(timeout);  // receive weight receipt
			
			// a "w5" receipt is skipped
			if (receiveScaleBuffer.startsWith("w5")) {
				receiveScaleBuffer = readResponse(timeout);// override response with the next one
				numReceipts = numReceipts + 1;
				
			}
			// readResponse gives an empty string when nothing arrived in time
			if (!receiveScaleBuffer.isEmpty()){   
				// Fields are split on ETX, and index 0, the text before the first ETX, is never
				// parsed. Fields from both receipts write into the same dataOut, so a later value
				// overwrites an earlier one.
				String[] responses = receiveScaleBuffer.split("" + ETX);

				// Declared inside the loop, so the first '+' field of the second receipt is again
				// taken as gross weight.
				boolean grossWeightIsSet = false; // find gross and net weight
				dataOut.measureUnit = KG;

				for (int i = 1; i < responses.length; i++) {

					// check for 0 size response!

					if (!responses[i].isEmpty()) {

						// Weight fields run from index 2 up to "kg". Spaces become zeros, and the
						// comma becomes the decimal point. A weight field without "kg", such as an
						// overload or error field, holds no weight: the reading is an invalid weight.
						int endIdx = responses[i].indexOf("kg");
						// This break leaves the for loop, not just the if, and the nonzero
						// returnValue then ends the do loop as well. Fields starting with 'Z' or
						// any other character skip this check.
						if (endIdx < 0 && "+-,=>70/9?`.:".indexOf(responses[i].charAt(0)) >= 0) {
							returnValue = SCALE_INVALID_WEIGHT;
							break;
						}
						// The first character selects the kind of field; characters not listed
						// fall to default and are ignored.
						switch (responses[i].charAt(0)) {

						case '+': // first one is the gross weight, a further one the net weight
							if (!grossWeightIsSet) {
								// Kilograms to the nearest gram. For example, "+0 1,250kg" gives " 1,250",
								// then "01.250", then 1250.
								dataOut.grossWeightValue = Math.round(1000 * Double
										.parseDouble(responses[i].substring(2, endIdx).replace(" ", "0")
												.replace(",", ".")));
								grossWeightIsSet = true;
								// This break leaves only the switch, so the for loop goes on with
								// the next field.
								break;
							} else {
								dataOut.netWeightValue = Math.round(1000 * Double
										.parseDouble(responses[i].substring(2, endIdx).replace(" ", "0")
												.replace(",", ".")));
							}
							break;

						case '-':
						case ',':
						case '=':
						case '>':
						case '7':
						case '0':// Net Weight
							dataOut.netWeightValue = Math.round(1000 * Double
									.parseDouble(responses[i].substring(2, endIdx).replace(" ", "0")
											.replace(",", ".")));
							break;

						case '/':
						case '9':
						case '?':
						case '`':
						case '.':
						case ':': // Tare weight
							dataOut.tareWeightValue = Math.round(1000 * Double
									.parseDouble(responses[i].substring(2, endIdx).replace(" ", "0")
											.replace(",", ".")));
							break;

						case 'Z': // Calibration
							// Everything after 'Z' is taken as the calibration number, both for
							// the caller and for retrieveStatistics.
							dataOut.calibrationNumber = responses[i].substring(1);
							this.calibrationNumber = responses[i].substring(1);

							// The whole reply up to the first CR LF is kept, or else up to the
							// first NUL character. If neither is found, or the match is at
							// position 0, the whole reply is kept.
							int endResponse = receiveScaleBuffer.indexOf("\r\n");
							if (endResponse < 0)
								endResponse = receiveScaleBuffer.indexOf(0);
							if (endResponse > 0)
								this.lastScaleResponse = receiveScaleBuffer.substring(0, endResponse);
							else
								this.lastScaleResponse = receiveScaleBuffer;
							break;
						default:
							break;
						}// end switch
					}

				} // end for
			}else{
				trace(tracePrefix, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
				// An empty read ends the loop even after one receipt was parsed; the fields
				// already set stay in dataOut.
				returnValue = SCALE_NODATA;
			}
			numReceipts =numReceipts+1;
		} while (numReceipts < 2 && returnValue == 0); 
		
		return returnValue;
	}
	
	
	private boolean waitforACK(String tracePrefix) {
		try {
			// Returns true only when readACK returns 0; any exception is traced and counts as
			// false.
			int ackstatus=this.communicationInstance.readACK();
			if(ackstatus == 0)
				return true;
			else 
				return false;
		} catch (Exception e) {
			trace(tracePrefix, "readACK exception: " + e.toString());
			return false;
		}
	}

	private void sendACK(String tracePrefix) {
		try {
			// A failed ACK is traced and swallowed, so readResponse still returns the reply it
			// read.
			this.communicationInstance.sendACK();
		} catch (Exception e) {
			trace(tracePrefix, "sendACK exception: " + e.toString());
		}
	}

	private boolean isReceiptOk(String buffer) {
		// A reply passes only if it has exactly two ETX-separated parts and the second starts with
		// "w0" or "w5". For example, text ETX "w0" passes, but text ETX "w1" does not.
		String [] parts = buffer.split("" + ETX);
		if(parts.length !=2)
			return false;
		if ( ('w' == parts[1].charAt(0)) && ('0' == parts[1].charAt(1) || '5' == parts[1].charAt(1) ) )
			return true;
		else
			return false;
	}
	
	private boolean isReceiptEnd(String buffer) {
		// Uses the same two-part check as isReceiptOk, but the second part must start with "w1".
		String [] parts = buffer.split("" + ETX);
		if(parts.length !=2)
			return false;
		if ( ('w' == parts[1].charAt(0)) && ('1' == parts[1].charAt(1) ) )
			return true;
		else
			return false;
	}
	
	@Override
	public void setDeviceEnabled(boolean state) {
		String tracePrefix = "[BizerbaIS30ScaleImpl->setDeviceEnabled]";
		if (state){
			trace(tracePrefix, "Set device enable");
			this.deviceEnabled = true;
		}
		else{
			trace(tracePrefix, "Set device disable");
			this.deviceEnabled = false;
		}	
	}
		
	@Override
	public int zeroScale() {
		String tracePrefix = "[BizerbaIS30ScaleImpl->zeroScale]";
		if(!this.deviceEnabled)
		{
			return SCALE_DISABLE;
		}
		int returnValue = 0;
		// The fixed MIN_TIME_OUT is used, as in setTareWeight; zeroScale takes no timeout
		// argument.
		long localReadTimeout = MIN_TIME_OUT;
		String sendBuffer = "";
		String receiveBuffer= null;
		sendBuffer = "q \r\n";
		long startTime;
		returnValue = 0;
		
		startTime = System.currentTimeMillis();
		trace(tracePrefix, "Start zeroScale sequence at timestamp: "+ (startTime));
		
		
		if(0!= writeCommand(sendBuffer)){
			returnValue = SCALE_XMIT;				
			return returnValue;
		}
		
		receiveBuffer= readResponse(localReadTimeout); 
		if (!receiveBuffer.isEmpty()){    // if we actually received something not just timed out
			trace(tracePrefix, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
		
		
			// Only the first line is checked with isReceiptOk; any further lines are ignored.
			String [] recvParts = receiveBuffer.split("\r?\n"); // break response into parts if response has several parts inside
		
			if (isReceiptOk(recvParts[0])){
				returnValue = 0;	
			} else {
				// The scale refused the command.
				returnValue = SCALE_RESPONSE_ERROR;
			}
		}else{   // empty response - timeout 
			trace(tracePrefix, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
		}
			
		return returnValue;	
	}

	

	@Override
	public void setTracerInstance(Tracer tracer) {
		this.tracer = tracer;
		// The tracer is also handed to the channel. With a null tracer, trace and debug here write
		// to LOGGER only.
		this.communicationInstance.setTracer(tracer);
	}

	private void trace (String tracePrefix, String text){
		// Each message goes to SLF4J at trace level and, when a Tracer is set, to it as well.
		LOGGER.trace("{}{}", tracePrefix, text);
		
		if (this.tracer == null)
			return;
		
		 this.tracer.write(tracePrefix, text);
	}
	
	private void debug (String tracePrefix, String text){
		 // Same as trace, but at debug level on both outputs.
		 LOGGER.debug("{}{}", tracePrefix, text);
		 if (this.tracer == null)
		 	return;
		
		 this.tracer.debug(tracePrefix, text);
	}
	
	private int writeCommand(String command){
		String tracePrefix = "[BizerbaIS30ScaleImpl->writeCommnad]";
		int returnValue = 0;
		String buf = "[";
		String tmp = "";
		// The low 8 bits of each character are logged in hex; for example 'q' gives 71 and '\r'
		// gives d.
		for (int i=0; i < command.length(); i++){
			tmp = Integer.toHexString(command.charAt(i)&0xFF);
			debug(tracePrefix, " Command [ " + i +" ] = " + tmp); 
			buf = buf + tmp + ", ";
		}
		trace(tracePrefix, "Command hex: "+buf.substring(0, (buf.length()-2))+"]");
		trace(tracePrefix, "Command dec: " + Arrays.toString(command.getBytes())); 
		trace(tracePrefix, "Command : " + ScaleMessageFormatter.format(command.getBytes())); 
		try {
			boolean sentOK = false;
			
			// Success depends on writeContent returning 0. The ACK is then awaited and waitForData
			// is set, but the ACK result does not change the 0 returned.
			if(this.communicationInstance.writeContent(command.getBytes()) == 0){
				waitforACK(tracePrefix);
					setWaitForData(true);
					returnValue = 0;
					sentOK = true;
			}
			
			if(!sentOK){
				trace(tracePrefix, "Send with error");
				returnValue = SCALE_XMIT;		
				return returnValue;
			}
		} catch (IOException e) {
			// An IOException from the write also gives SCALE_XMIT; other exceptions are not caught
			// here.
			trace(tracePrefix, "Send with error ("+ e +")");
			returnValue = SCALE_XMIT;				
			return returnValue;
		}
		trace(tracePrefix, "Send with success");
		return returnValue;
	}
	
	@Override
	public int writeToScaleDisplay(String str) {
				
		if(!this.deviceEnabled)
		{
			return SCALE_DISABLE;
		}
		String sendScaleBuffer = "";				
		int returnValue = 0;
		
		// null or empty text sends "qd5" instead of a display text
		if (!(str == null || str.isEmpty() ))
			sendScaleBuffer = "z " + str + '\r' + '\n';
		else
			sendScaleBuffer = "qd5\r\n";
		
		// Only the write result is checked; no reply is read here.
		if(0!= writeCommand(sendScaleBuffer)){
			returnValue = SCALE_XMIT;				
			return returnValue;
		}
		
		return returnValue;
	}
	
	
	/**
	 * 
	 * @return waitForData
	 */
	private synchronized boolean getWaitForData() {	
		return this.waitForData;
	}

	/**
	 * 
	 * @param aWaitForData
	 */
	private synchronized void setWaitForData(boolean aWaitForData) {
		this.waitForData = aWaitForData;
	}
	
	

	/**
	 * 
	 * @param aIsDataAvailable
	 */
	private synchronized void setIsDataAvailable(boolean aIsDataAvailable) {
		this.isDataAvailable = aIsDataAvailable;
	}
		
	/**
	 * 
	 * @return isDataAvailable
	 */
	private synchronized boolean getIsDataAvailable() {
		return this.isDataAvailable;
	}


	
	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent basePipeEvent) {
		/*************************************
		 * Handling pipe events here
		 ************************************/
		String tracePrefix = "[BizerbaIS30ScaleImpl->fireBasePipeEvent]";	
		long lValue = System.currentTimeMillis();
		// Handles BasePipeEvent the same way fireBaseSerialEvent handles serial events: only
		// DATA_AVAILABLE clears waitForData and sets isDataAvailable.
		if (basePipeEvent.getEventType() == BasePipeEvent.DATA_AVAILABLE) {
			trace(tracePrefix, "New data is available at timestamp = " + lValue +"-"+DateFormat.getTimeInstance().format(lValue));
			setWaitForData(false);
			setIsDataAvailable(true);
		}
	}

	@Override
	public int setTareWeight(int tareWeight) {
		String tracePrefix = "[BizerbaIS30ScaleImpl->tareWeight]";
		if(!this.deviceEnabled)
		{
			return SCALE_DISABLE;
		}
		int returnValue = 0;
		long localReadTimeout = MIN_TIME_OUT;
		String sendBuffer = "";
		String receiveBuffer= null;
		// The tare is given in grams. 0 sends "q#"; any other value sends "qS" followed by
		// kilograms with two decimals, so grams below 10 are rounded.
		if (tareWeight == 0) { // no more tara; send command "q#"
			sendBuffer+='q';
			sendBuffer+='#';
		} else {
			sendBuffer+='q';
			sendBuffer+='S';
			// For example, 1250 becomes 1.25, is formatted to width 8 as "    1.25kg" and is sent
			// as "    1,25kg". In a locale that already writes a comma, the replace changes
			// nothing.
			String taraStr = String.format("% 8.2fkg", tareWeight/1000.0);
			sendBuffer+=taraStr.replace(".", ",");
		}
		sendBuffer+='\r';
		sendBuffer+='\n';
		
		long startTime;
		returnValue = 0;
		
		startTime = System.currentTimeMillis();
		trace(tracePrefix, "Start tareWeight sequence at timestamp: "+ (startTime));
		
		
		if(0!= writeCommand(sendBuffer)){
			returnValue = SCALE_XMIT;				
			return returnValue;
		}
		
		// The reply is handled as in zeroScale: an empty read gives SCALE_NODATA, and otherwise
		// the first line must be an accepted receipt.
		receiveBuffer= readResponse(localReadTimeout); 
		if (receiveBuffer!=null && !receiveBuffer.isEmpty()){    // if we actually received something not just timed out
			trace(tracePrefix, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
		
		
			String [] recvParts = receiveBuffer.split("\r?\n"); // break response into parts if response has several parts inside
		
			if (isReceiptOk(recvParts[0])){
				returnValue = 0;	
			} else {
				// The scale refused the command.
				returnValue = SCALE_RESPONSE_ERROR;
			}
		}else{   // if NULL or empty - timeout 
			trace(tracePrefix, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
		}
			
		return returnValue;	
	}

	@Override
	public void retrieveStatistics(String[] statisticsBuffer) {
		// Arrays shorter than 13 entries are left unchanged. Only indices 7 to 12 are written; the
		// rest are left to the caller.
		if(statisticsBuffer.length < 13)
			return;
		statisticsBuffer[7] = "DEVICE_FIRMWARE_DATE=" +"unknown";
		statisticsBuffer[8] = "DEVICE_FIRMWARE_VERSION=" + "unknown";
		statisticsBuffer[9] = "DEVICE_SERIAL_NUMBER=" + "unknown";
		statisticsBuffer[10] = "DEVICE_PRODUCTION_DATE=" ;
		// Both values come from the latest readWeight and are empty if that call found no 'Z'
		// field.
		statisticsBuffer[11] = "DEVICE_CALIBRATION_NUMBER="+ this.calibrationNumber;
		statisticsBuffer[12] = "DEVICE_LAST_RESPONSE="+this.lastScaleResponse;
	}

}
