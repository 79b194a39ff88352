/*
 * Event that carries one of three type IDs, 0 to 2, for a serial channel; the constructor rejects
 * any other ID.
 */
package net.pelnono.peripheral.genericscale.jpos;

import java.util.EventObject;

public class BaseSerialEvent extends EventObject {

	/** Event ID, < {@value} > */
	public static final int UNKNOWN = 0;

	/** Event ID, < {@value} > */
	public static final int DATA_AVAILABLE = 1;

	/** Event ID, < {@value} > */
	public static final int SERIAL_STATUS_CHANGE = 2;

	/** Event ID */
	private int eventType;

	/**
	 * Transient like EventObject's own source, so the source is not serialized with the event;
	 * getSource returns this field.
	 */
	protected transient Object src;

	public BaseSerialEvent(Object src, int type) {
		super(src);

		// For example, type 3 or -1 throws IllegalArgumentException before any field is set.
		if ((type < UNKNOWN) || (type > SERIAL_STATUS_CHANGE))
			throw new IllegalArgumentException("invalid type");

		this.src = src;
		eventType = type;
	}

	/**
	 * @return the eventType
	 */
	public int getEventType() {
		return eventType;
	}

	public Object getSource() {
		return src;
	}
}
