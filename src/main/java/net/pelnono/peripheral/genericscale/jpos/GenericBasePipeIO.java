package net.pelnono.peripheral.genericscale.jpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

/**
 * This class manages communication over an input and an output pipe file.
 */
public class GenericBasePipeIO implements GenericBaseCommunication, GenericScaleConst {
	/*------------------*
	 * PRIVATE FIELDS   *
	 *------------------*/
	private BaseCommunicationEventCallback callbackLink = null;
	/**
	 * Created on open. closeConnection stops it and waits for it to end.
	 */
	private PipeEventThread pipeEventThread = null;
	private boolean communicationState = true;
	private boolean isOpen = false;
	private String  ownerName = null;
	private String strPipeInputFile = null;
	private String strPipeOutputFile = null;
	private InputStream inStream = null;
	private OutputStream outStream = null;

	private Tracer tracer = null;

	
	/*-------------------*
	 * PUBLIC METHODS    *   
	 *-------------------*/
	
	/**
	 * Method used to close the pipes.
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
			isOpen = false;
			// Stop the watcher thread.
			if (pipeEventThread != null) {
				// kill ends the loop after the current pass. interrupt cuts short a pending sleep
				// so join returns quickly.
				pipeEventThread.kill();
	
				if (pipeEventThread.isAlive())
					pipeEventThread.interrupt();
	
				pipeEventThread.join();
				pipeEventThread = null;
			}
			
			// Streams are closed only after the watcher has exited, so it never reads a closed
			// stream.
			inStream.close();
			outStream.close();
			inStream = null;
			outStream = null;
			return 0;
		}catch(Exception e){
			  return ERR_GENERIC;
		}
	}

	/**
	 * Finalize method, use to ensure that the pipes will be closed.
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
	 * Method used to open the pipes.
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
	 *         - 4 if a pipe file is not found
	 *         - -5 on other errors
	 */
	public int openConnection(String portName, int timeout, BaseCommunicationEventCallback cb) {
		
		if (portName == null ||
			timeout < 0 ||
			cb == null)
			return ERR_INVALID_PARAMETER;
			
		if (this.isOpen == true &&
			this.ownerName != null &&
			this.ownerName.equals(portName) == true)
	  		return ERR_CONN_ALREADY_OPEN;

		// Another owner takes the pipes over: the streams and the watcher of the earlier one are
		// closed first.
		if (this.isOpen)
			closeConnection();

		this.isOpen = false;

		// Save the callback link
		callbackLink = cb;

		try
		{
			// Save the owner name.
			ownerName = portName;
			// A null file name throws NullPointerException, giving -5. A file that cannot be found
			// or opened gives 4. Opening the output file creates or truncates it.
			inStream = new FileInputStream(new File(strPipeInputFile));
			outStream = new FileOutputStream(new File(strPipeOutputFile));
		}	catch(FileNotFoundException fnfe){
			// An input pipe opened without its output pipe is closed again.
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException ioe) {
			}
			return ERR_INVALID_FILE;		
		}catch(Exception e){
		  return ERR_GENERIC;
		}
		
		// Set attributes.
		this.isOpen = true;
		this.communicationState = true;
		
		// Start management thread.
		pipeEventThread = new PipeEventThread();

		return 0;
	}

	/**
	 * Method used to read data from the input pipe.
	 * 
	 * @return byte[]
	 *         null if not open, communication is disabled or no data is available
	 * @throws IOException
	 */
	public synchronized byte[] readContent() throws IOException {
		byte[] receiveBuffer = null;
		int receiveLength = 0;
		if (this.isOpen == false) {
			return receiveBuffer;
		}
		if (this.communicationState == false)
			return receiveBuffer;
			
		// Reads only the bytes already available, so the call does not wait for data. It returns
		// null when there are none.
		receiveLength = inStream.available();
		if (receiveLength > 0) {
			receiveBuffer = new byte[receiveLength];
			inStream.read(receiveBuffer);
		}
		
		// Resumes the watcher, which suspended itself before firing the callback, so the next data
		// raises another event.
		pipeEventThread.startThread();

		return receiveBuffer;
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
	public void setCommunicationState(boolean state)
	{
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
	 * Method used to take over the pipe file names from the parameters.
	 * 
	 * @param genesisParams
	 * 			  Connection parameters
	 * 
	 * @return int
	 *         - 0
	 */
	public int setConnectionParameters(GenericScaleParams genesisParams) {
		strPipeInputFile = genesisParams.strPipeInputFile;
		strPipeOutputFile = genesisParams.strPipeOutputFile;
		return 0;
	}
	
	/**
	 * Method used to write data to the output pipe.
	 * 
	 * @param content
	 *            The array of bytes which will be written.
	 * @return int
	 *         - 0 on success
	 *         - 1 if not open
	 *         - 3 if communication is disabled
	 */
	public synchronized int writeContent(byte[] content) throws IOException {
		if (this.isOpen == false)
			return ERR_CONN_CLOSED;

		if (this.communicationState == false)
			return ERR_CONN_DISABLED;

		outStream.write(content);

		return 0;
	}

	/**
	 * Nothing to be done.
	 * 
	 * @return	int
	 */
	@Override
	public int refreshConnection() {
		// A pipe has no link to refresh.
		return 0;
	}
	
	@Override
	public int readACK() throws IOException {
		// Pipes use no acknowledgement handshake, so both ACK methods always report success.
		return 0;
	}
	
	@Override
	public int sendACK() throws IOException {
		return 0;
	}
	
	@Override
	public void setTracer(Tracer tracer) {
		this.tracer = tracer;
	}

	/*----------------------------------*
	 * PRIVATE CLASS - PipeEventThread  *   
	 *----------------------------------*/

	/**
	 * Watches the input pipe and notifies the callback when data arrives.
	 */
	protected class PipeEventThread extends Thread
	{
		// Posibilities of waiting or running
		boolean bIsSuspended = false;
		/**
		 * Cleared only by kill, which ends run.
		 */
		boolean bIsAlive     = true;
		boolean bIsRunning   = true;
		
		// Period for waiting in main loop, in millisecconds.
		long waitingtime =  100;

		PipeEventThread()
		{
			start();
		}

		// Start the thread.
		synchronized void startThread()
		{
			bIsSuspended = false;
		}

		// Stop the thread by suspending its execution.
		synchronized void stopThread()
		{
			bIsSuspended = true;
		}

		// Kill the thread.
		public synchronized void kill()
		{
			bIsRunning = false;
		}

		// Watching the input pipe for new data.  
		public void run()
		{
			int received  = 0;
			while(bIsRunning)
			{
				// All exceptions, including the interrupt from closeConnection, are swallowed.
				// Only bIsRunning ends the loop.
				try
				{
					// While suspended the loop just sleeps waitingtime.
					if (!bIsSuspended)
					{
						if (inStream == null)
						{
							// Sleep for a period of time.
							sleep(1000);
						}
						else
						{
							received = inStream.available();
		
							// Data is discarded while communication is disabled.
							if (communicationState == false &&
								received > 0)
							{
								byte[] array = new byte[received];
								inStream.read(array,0,received);
							}
							else if (received > 0 &&
									 callbackLink != null) {
								// Suspends before notifying, so one batch of data gives one event
								// until readContent resumes polling.
								stopThread();
								callbackLink.fireBasePipeEvent(new BasePipeEvent(this, BasePipeEvent.DATA_AVAILABLE));
		 						// Relinquish the CPU
		                        Thread.yield();
							}
						}
					}
					// Polls every 100 ms.
					Thread.sleep(waitingtime);
				}catch(IOException exc)
				{
					// A failing pipe is polled again only after the waiting time.
					try {
						sleep(waitingtime);
					} catch (InterruptedException ie) {
					}
				}catch(Exception exc)
				{
					
				}
			}
		}
	}
}
