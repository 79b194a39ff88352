/*
 * Channel contract the factory hands out for serial, network, pipe and dummy links; connection
 * parameters are set before openConnection, then content and ACK bytes flow until closeConnection.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.io.IOException;

import net.pelnono.peripheral.genericscale.jpos.utils.Tracer;

/**
 * Common interface of the scale communication channels.
 */
public interface GenericBaseCommunication
{
	public int closeConnection();
	public int openConnection(String portName, int timeout, BaseCommunicationEventCallback callbackLink);
	public byte[] readContent() throws IOException;
	public int writeContent(byte[] content) throws IOException;
	public int setConnectionParameters(GenericScaleParams genesisParams);
	public void setTracer(Tracer tracer);
	
	/**
	 * Network and dummy channels close and reopen with the saved owner and callback; pipes return
	 * 0.
	 */
	public int refreshConnection();
	public int readACK() throws IOException;
	public int sendACK() throws IOException;
}
