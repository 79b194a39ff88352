package net.pelnono.peripheral.genericscale.jpos;

/**
 * Entry of the service's events queue: type 1 carries a GenericScaleDataAnswer, type 2 a
 * jpos.events.ErrorEvent.
 */
public class GenericScaleInternalEvent {

	private int type;
	private Object info;

	public GenericScaleInternalEvent(int type, Object info) {
		this.type = type;
		this.info = info;
	}

	public int getType() {
		return this.type;
	}

	public Object getInfo() {
		return this.info;
	}

}
