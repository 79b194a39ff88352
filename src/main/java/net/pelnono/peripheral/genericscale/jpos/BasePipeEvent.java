/*
 * Event that carries one of three type IDs, 0 to 2, for a pipe-style channel; the constructor
 * rejects any other ID.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.util.EventObject;

public class BasePipeEvent extends EventObject {

	/** Event ID, < {@value} > */
	public static final int UNKNOWN = 0;

	/** Event ID, < {@value} > */
	public static final int DATA_AVAILABLE = 1;

	/** Event ID, < {@value} > */
	public static final int PIPE_STATUS_CHANGED = 2;
	
	/** Event ID */
	private int eventType;

	/**
	 * Kept alongside EventObject's own source; getSource returns this copy.
	 */
	protected Object source;

	public BasePipeEvent(Object source, int type) {
		super(source);

		// For example, type 3 or -1 throws IllegalArgumentException before any field is set.
		if ((type < UNKNOWN) || (type > PIPE_STATUS_CHANGED))
			throw new IllegalArgumentException("invalid type");

		this.source = source;
		eventType = type;
	}

	public int getEventType() {
		return eventType;
	}

	public Object getSource() {
		return source;
	}
	
}
