package net.pelnono.peripheral.genericscale.jpos.example;

import jpos.JposException;
import jpos.Scale;

/**
 * The POS application's part: opens the logical name given on the command line, reads the weight
 * once synchronously and prints net, gross and tare.
 */
public class ReadWeightExample {

	public static void main(String[] args) throws JposException {
		Scale scale = new Scale();
		scale.open(args.length > 0 ? args[0] : "DummyScale");
		try {
			scale.claim(3000);
			scale.setDeviceEnabled(true);
			int[] weight = new int[3];
			scale.readWeight(weight, 3000);
			System.out.println("net=" + weight[0] + " gross=" + weight[1] + " tare=" + weight[2]);
		} finally {
			scale.close();
		}
	}
}
