package net.pelnono.peripheral.genericscale.jpos;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Arrays;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

/**
 * This class manages the network communication port.
 */
public class GenericBaseNetworkIO implements GenericBaseCommunication, GenericScaleConst {
	/*------------------*
	 * PRIVATE FIELDS   *
	 *------------------*/
	
	private final static int MAX_PACKET_SIZE = 512; // bytes
	
	private BaseCommunicationEventCallback callbackLink = null;
	private boolean communicationState = true;
	private boolean isOpen = false;
	private String  ownerName = null;
	private String server = null;
	private String port = null;
	/**
	 * The constructor sets 5000 ms. It is applied as the socket receive timeout on open.
	 */
	private int receiveTimeout = 1000;  

	private long refreshInterval;
	private long lastCommTimestamp;
	
	private Tracer tracer = null;

	private DatagramSocket socket = null;
	private DatagramPacket out = null;
	private DatagramPacket in = null;
	
	
	/*-------------------*
	 *  CONSTRUCTOR      *
	 *-------------------*/
	
	public GenericBaseNetworkIO() {
		setDefaultConnectionParameters();
	}
	
	/*-------------------*
	 * PUBLIC METHODS    *   
	 *-------------------*/
	
	/**
	 * Method used to close the socket.
	 * 
	 * @return int
	 *         - 0 on success
	 *         - 1 if not open
	 *         - -5 on error
	 */
	public int closeConnection() {
		if( isOpen == false ){
			return ERR_CONN_CLOSED;
		}
		try{
			this.isOpen = false;
			// isOpen is cleared before closing, so even a failing close leaves the channel marked
			// closed.
			this.socket.close();
			return 0;
		}catch(Exception e){
			traceDebug("closeConnection","Error colsing connection:" + e.getMessage());
			return ERR_GENERIC;
		}
	}

	/**
	 * Finalize method, use to ensure that the socket will be closed.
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
	 * Method used to open the UDP connection to the scale.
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
	 *         - -5 on other errors
	 *         - -6 if the host is unknown
	 *         - -7 on socket errors
	 */
	public int openConnection(String portName, int timeout, BaseCommunicationEventCallback cb) {
		  try {		
			  // port defaults to "20499" but can become null through setConnectionParameters.
			  if (portName == null || port == null || timeout < 0 || cb == null){
				return ERR_INVALID_PARAMETER;
			  }

			  if (isOpen == true && ownerName != null &&
					this.ownerName.equals(portName) == true) {
				return ERR_CONN_ALREADY_OPEN;
			  }
			  // Another owner takes the channel over: the socket opened for the earlier one is closed first.
			  if (isOpen) {
				  closeConnection();
			  }

			  // Cleared first so that any failure below leaves the channel reported as closed.
			  this.isOpen = false;
			  this.callbackLink = cb;
			  this.ownerName  = portName;
			  InetAddress scaleAddr = InetAddress.getByName(server);
			  // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal. Example:
			  // "20499" and "0x5013" both give 20499. A non-numeric value throws
			  // NumberFormatException, which returns -5.
			  int prt = Integer.decode(port);
			  // Bound to any free local port. The scale address travels in the out packet instead.
			  this.socket = new DatagramSocket();
			  // avoid waiting indefinitely for data from scale 
			  if (receiveTimeout > 0) socket.setSoTimeout(receiveTimeout);
			  // One receive packet reused for every read. Datagrams longer than MAX_PACKET_SIZE
			  // are truncated.
			  this.in = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
			  this.out = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE, scaleAddr, prt);
		  } catch (UnknownHostException ue) {
			  // A host name that cannot be resolved returns -6; the name is kept for the next open.
			  return ERR_UNKNOWNHOST;
		  } catch (IOException ie) {
			  this.socket = null;
			  this.out = null;
			  this.in = null;
			  return ERR_IOEXCEPTION;
		  } catch (Exception e) {
			return ERR_GENERIC;
		  }

		// Set attributes.
		this.isOpen = true;
		this.communicationState = true;  
		this.lastCommTimestamp = System.currentTimeMillis();

		return 0;
	}

	/**
	 * Method used to read data from the socket.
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

		// Blocks up to the receive timeout. On expiry SocketTimeoutException, an IOException,
		// reaches the caller.
		this.socket.receive(this.in);
		// Only the bytes received, not the rest of the packet's reused backing array.
		receiveBuffer = Arrays.copyOf(in.getData(), in.getLength());
		
		return receiveBuffer;
	}

	/**
	 * Method used to read an ACK from the socket.
	 * 
	 * @return int
	 *         - 0 if an ACK was received
	 *         - 1 if not open
	 *         - 3 if communication is disabled
	 *         - -1 if other data was received
	 * @throws IOException
	 */
	public synchronized int readACK() throws IOException {
		if (this.isOpen == false) {
			return ERR_CONN_CLOSED;
		}
		if (this.communicationState == false) {
			return ERR_CONN_DISABLED;
		}
		
		this.socket.receive(this.in);
		byte[] receiveBuffer = in.getData();
		// Only the first byte is checked. The value 6 is the ASCII ACK control code.
		if (receiveBuffer[0] == ACK) {		
			return 0;
		} else {
			// Not ACK data
			return -1;
		}
	}
	
	/**
	 * Method used to send an ACK over the socket.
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
		
		byte[] content = new byte[1];
		content[0] = ACK;
		// setData replaces buffer and length, while the destination set at open stays.
		this.out.setData(content);
		this.socket.send(this.out);
		
		return 0;
	}
	
	/**
	 * Method used to write data to the socket.
	 * 
	 * @param content
	 *            The array of bytes which will be sent.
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
			// The refresh closes and reopens the socket before this send, so the send goes out on
			// the new socket.
			if (crtTimestamp > lastCommTimestamp + refreshInterval){
				// TODO: test if must issue a 'clear' instruction towards scale
				refreshConnection();
				lastCommTimestamp = crtTimestamp;
			}
		}

		// Write out the wire
		out.setData(content);
		this.socket.send(this.out);
	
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
	 * Method used to take over server, port and receive timeout from the parameters.
	 * 
	 * @param genesisParams
	 * 			  Connection parameters
	 * 
	 * @return int
	 *         - 0
	 */
	public int setConnectionParameters(GenericScaleParams genesisParams) {
		// Values are not checked here. Bad ones surface on the next open as -4, -5 or -6.
		this.server = genesisParams.strTCPIPServer;
		this.port = genesisParams.strTCPIPPort;
		// The configured receiveTimeout, when set, replaces the default of 5000 ms.
		if (genesisParams.receiveTimeout > 0) this.receiveTimeout = genesisParams.receiveTimeout;
		return 0;
	}
	
	private void setDefaultConnectionParameters() {
		this.server = "localhost";
		this.port = "20499";
		this.receiveTimeout = 5000;
	}

	public int setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
		return 0;
	}
	
	/** <p>Closes and reopens the connection to server:port.</p>
	 *  
	 * @return	0 on success, error code otherwise.
	 */
	@Override
	public int refreshConnection() {
		traceInfo("[GenericBaseNetworkIO->refreshConnection]", 
				  "RefreshConnection at " + DateFormat.getTimeInstance().format(System.currentTimeMillis()));
		int ret = closeConnection();
		if (ret == 0) {
			ret = openConnection(this.ownerName, this.receiveTimeout, this.callbackLink);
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
