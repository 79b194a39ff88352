/*
 * Drives the DummyScale entry through the JavaPOS Scale control: each load written to the file
 * named by its InputFile property comes back as equal net and gross with zero tare, and a tare
 * then lowers only the net.
 */
package net.pelnono.peripheral.genericscale.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import jpos.JposConst;
import jpos.Scale;

import org.junit.Test;

public class DummyScaleTest {

	@Test
	public void readsTheInputFileWeightsThenATareAndShowsAText() throws Exception {
		String inputFile = StandIn.prop("DummyScale", "InputFile");
		Scale scale = new Scale();
		scale.open("DummyScale");
		scale.claim(1000);
		scale.setDeviceEnabled(true);
		int[] weight = new int[3];
		for (int load : new int[] { 1250, 730 }) {
			Files.write(Paths.get(inputFile), (load + "\n").getBytes());
			scale.readWeight(weight, 1000);
			assertArrayEquals(new int[] { load, load, 0 }, weight);
		}
		scale.setTareWeight(50);
		scale.readWeight(weight, 1000);
		// The last load written, 730 g, minus the 50 g tare gives 680 net.
		assertArrayEquals(new int[] { 680, 730, 50 }, weight);
		scale.displayText("Apples");
		scale.close();
		assertEquals(JposConst.JPOS_S_CLOSED, scale.getState());
	}
}
