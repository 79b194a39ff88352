package net.pelnono.peripheral.genericscale.jpos;

import jpos.JposConst;
import jpos.JposException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the communication channel for a configured communication type.
 */
public class GenericBaseCommunicationFactory {
	private final static Logger LOGGER = LoggerFactory.getLogger(GenericBaseCommunicationFactory.class);
	
	private String communicationType = null;
	/**
	 * Constructor of the class.
	 */
	public GenericBaseCommunicationFactory(String communicationType) {
		this.communicationType = communicationType;
	}
	
	/**
	 * Creates the communication instance for the configured type.
	 *
	 * @return the instance, or null if the type is unknown or creation failed
	 * 
	 */
	public GenericBaseCommunication createInstance() {
		GenericBaseCommunication communicationInstance = null;
		
		try {	
			// Matching is case-sensitive. A null type throws NullPointerException, which the catch
			// below turns into a null result.
			if (communicationType.equals("COM")) {
				communicationInstance = new GenericBaseSerialIO();
			} else if (communicationType.equals("TCPIP")) {
				communicationInstance = new GenericBaseNetworkIO();
			} else if (communicationType.equals("PIPE")) {
				communicationInstance = new GenericBasePipeIO();
			} else if (communicationType.equals("DUMMY")) {
				communicationInstance = new GenericBaseDummyIO();
			} else {
				LOGGER.error("GenericBaseCommunication instantiation failed");	
				// Thrown only to reach the catch below, so callers never see it and get null
				// instead.
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "Unknown communication mode");
			}
		} catch(Exception e) {
			LOGGER.error("create instance failed {}", e);
		}
		return communicationInstance;
	}
}
