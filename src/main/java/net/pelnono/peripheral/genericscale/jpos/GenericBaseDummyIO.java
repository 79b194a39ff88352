package net.pelnono.peripheral.genericscale.jpos;

import java.io.IOException;
import java.text.DateFormat;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

/**
 * Dummy communication channel that performs no real input or output.
 */
public class GenericBaseDummyIO implements GenericBaseCommunication, GenericScaleConst {
	/*------------------*
	 * PRIVATE FIELDS   *
	 *------------------*/
	private BaseCommunicationEventCallback callbackLink = null;
	/**
	 * Starts true, so the channel can be used as soon as it is open.
	 */
	private boolean communicationState = true;
	private boolean isOpen = false;
	private String  ownerName = null;
	/**
	 * The constructor overrides this with 5000. It is only passed on when refreshConnection
	 * reopens.
	 */
	private int receiveTimeout = 1000;  

	/**
	 * Never assigned in this class, so it stays 0 and writeContent never triggers a refresh.
	 */
	private long refreshInterval;
	private long lastCommTimestamp;
	
	private Tracer tracer = null;
	
	/*-------------------*
	 *  CONSTRUCTOR      *
	 *-------------------*/
	
	public GenericBaseDummyIO() {
		setDefaultConnectionParameters();
	}
	
	/*-------------------*
	 * PUBLIC METHODS    *   
	 *-------------------*/
	
	/**
	 * Method used to close the connection.
	 * 
	 * @return int
	 *         - 0 on success
	 *         - 1 if not open
	 *         - -5 on error
	 */
	public int closeConnection() {
		// Closing an already closed channel reports 1, not an error.
		if( isOpen == false ){
			return ERR_CONN_CLOSED;
		}
		try{
			isOpen = false;
			return 0;
		}catch(Exception e){
			traceDebug("closeConnection","Error colsing connection:" + e.getMessage());
			return ERR_GENERIC;
		}
	}

	/**
	 * Finalize method, use to ensure that the connection will be closed.
	 * 
	 * @return void
	 */
	public void finalize() {
		closeConnection();
	}

	/**
	 * Method used to obtain the communication state.
	 * 
	 * @return boolean
	 *         - true - communication is possible
	 *         - false - communication is not possible
	 */
	public boolean getCommunicationState() {
		return communicationState;
	}

	/**
	 * Method used to open the connection.
	 * 
	 * @param portName
	 *            Name of the owner
	 * @param timeout
	 *            Timeout
	 * @param cb
	 * 			  Link with the callback class
	 * 
	 * @return int
	 *         - 0 on success
	 *         - -1 if already opened by the same owner
	 *         - -4 on invalid parameters
	 */
	public int openConnection(String portName, int timeout, BaseCommunicationEventCallback cb) {
		if (portName == null || timeout < 0 || cb == null) {
			return ERR_INVALID_PARAMETER;
		}
		// The channel counts as already open only when the same owner name asks again.
		if (this.isOpen == true && this.ownerName != null &&
			this.ownerName.equals(portName) == true) {
			return ERR_CONN_ALREADY_OPEN;
		}
		{
			// Set attributes.
			this.ownerName = portName;
			this.callbackLink = cb;
			this.isOpen = true;
			this.communicationState = true;
			this.lastCommTimestamp = System.currentTimeMillis();
		}	
		return 0;
	}

	/**
	 * Method used to read data.
	 * 
	 * @return byte[]
	 *         null if not open or communication is disabled
	 * @throws IOException
	 */
	public synchronized byte[] readContent() throws IOException {
		byte[] receiveBuffer = null;
		if (this.isOpen == false) {
			return receiveBuffer;
		}
		if (this.communicationState == false) {
			return receiveBuffer;
		}

		{
			// The same fixed payload is returned on every read, independent of anything written.
			receiveBuffer = "dummy data".getBytes();
		}	
		return receiveBuffer;
	}

	/**
	 * Method used to read an ACK.
	 * 
	 * @return int
	 *         - 0 on success
	 *         - 1 if not open
	 *         - 3 if communication is disabled
	 * @throws IOException
	 */
	public synchronized int readACK() throws IOException {
		if (this.isOpen == false) {
			return ERR_CONN_CLOSED;
		}
		if (this.communicationState == false) {
			return ERR_CONN_DISABLED;
		}
		return 0;
	}
	
	/**
	 * Method used to send an ACK.
	 * 
	 * @return int
	 *         - 0 on success
	 *         - 1 if not open
	 *         - 3 if communication is disabled
	 * @throws IOException
	 */
	public synchronized int sendACK() throws IOException {
		if (this.isOpen == false) {
			return ERR_CONN_CLOSED;
		}
		if (this.communicationState == false) {
			return ERR_CONN_DISABLED;
		}
		return 0;
	}
	
	/**
	 * Method used to write data.
	 * 
	 * @param content
	 *            The array of bytes to write.
	 * @return int
	 *         - 0 on success
	 *         - 1 if not open
	 *         - 3 if communication is disabled
	 * @throws IOException
	 */
	public synchronized int writeContent(byte[] content) throws IOException {
		if (this.isOpen == false) {
			return ERR_CONN_CLOSED;
		}
		if (this.communicationState == false) {
			return ERR_CONN_DISABLED;
		}

		long crtTimestamp = System.currentTimeMillis();
		if (refreshInterval > 0) {
			// A refresh is due once more than refreshInterval ms have passed since the last open
			// or refresh. Example: interval 60000, last at 0, a write at 60001 refreshes.
			if (crtTimestamp > lastCommTimestamp + refreshInterval){
				// TODO: test if must issue a 'clear' instruction towards scale
				refreshConnection();
				lastCommTimestamp = crtTimestamp;
			}
		}

		return 0;
	}

	/**
	 * Method used to set the communication state.
	 * @param state
	 *            State of communication.
	 *            - true - communication is possible
	 *            - false - communication is not possible
	 * 
	 * @return void
	 */
	public void setCommunicationState(boolean state) {
		// Setting true when already true returns early. Otherwise the flag is simply assigned.
		if( state == true )
		{
			if (this.communicationState == true)
				return;
			communicationState = true;
		}
		else
		{
			communicationState = false;
		}
	}

	/**
	 * Connection parameters are not used by the dummy channel.
	 * 
	 * @param genesisParams
	 * 			  Connection parameters
	 * 
	 * @return int
	 *         - 0
	 */
	public int setConnectionParameters(GenericScaleParams genesisParams) {
		// Parameters are ignored, and the channel keeps its defaults.
		return 0;
	}
	
	private void setDefaultConnectionParameters() {
		this.receiveTimeout = 5000;
	}

	public int setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
		return 0;
	}
	
	/** <p>Closes and reopens the connection.</p>
	 *  
	 * @return	0 on success, error code otherwise.
	 */
	@Override
	public int refreshConnection() {
		traceInfo("[GenericBaseNetworkIO->refreshConnection]", 
				  "RefreshConnection at " + DateFormat.getTimeInstance().format(System.currentTimeMillis()));
		// Reopens only if the close succeeded. A channel that was not open returns 1 and stays
		// closed.
		int ret = closeConnection();
		if (ret == 0) {
			ret = openConnection(ownerName, receiveTimeout, callbackLink);
		}
		return ret;
	}

	@Override
	public void  setTracer(Tracer tracer) {
		this.tracer = tracer;
	}
	
	private void traceInfo(String method, String message) {
		if (tracer == null) return;
		tracer.info(method, message);
	}

	private void traceDebug(String method, String message) {
		if (tracer == null) return;
		tracer.debug(method, message);
	}
}
