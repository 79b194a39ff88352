package net.pelnono.peripheral.genericscale.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;

import org.junit.Test;

public class StandInLinksTest {

	@Test
	public void bizerbaSTOverCom() throws Exception {
		weighTareZeroAndShow("STScale");
	}

	@Test
	public void bizerbaSTOverPipe() throws Exception {
		weighTareZeroAndShow("STPipeScale");
	}

	@Test
	public void bizerbaIS30OverTcpip() throws Exception {
		weighTareZeroAndShow("IS30Scale");
	}

	private void weighTareZeroAndShow(String logicalName) throws Exception {
		try (StandIn standIn = new StandIn(logicalName, 1250)) {
			Scale scale = new Scale();
			scale.open(logicalName);
			try {
				scale.claim(1000);
				scale.setDeviceEnabled(true);
				int[] weight = new int[3];
				scale.readWeight(weight, 2000);
				assertArrayEquals(new int[] { 1250, 1250, 0 }, weight);
				standIn.load(2500);
				scale.readWeight(weight, 2000);
				assertArrayEquals(new int[] { 2500, 2500, 0 }, weight);
				scale.setTareWeight(500);
				scale.readWeight(weight, 2000);
				assertArrayEquals(new int[] { 2000, 2500, 500 }, weight);
				// While a tare is held, the scale refuses zeroing and a new tare.
				assertEquals(JposConst.JPOS_E_FAILURE, assertThrows(JposException.class, scale::zeroScale).getErrorCode());
				assertEquals(JposConst.JPOS_E_FAILURE, assertThrows(JposException.class, () -> scale.setTareWeight(300)).getErrorCode());
				scale.setTareWeight(0);
				scale.zeroScale();
				scale.readWeight(weight, 2000);
				assertArrayEquals(new int[] { 0, 0, 0 }, weight);
				scale.displayText("Apples");
				standIn.expect("display: Apples");
			} finally {
				scale.close();
			}
		}
	}
}
