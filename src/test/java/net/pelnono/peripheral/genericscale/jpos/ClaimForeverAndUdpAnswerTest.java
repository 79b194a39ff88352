package net.pelnono.peripheral.genericscale.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;

import org.junit.Test;

public class ClaimForeverAndUdpAnswerTest {

	@Test(timeout = 30000)
	public void claimForeverOpensALinkThatCanOpen() throws Exception {
		try (StandIn standIn = new StandIn("STScale", 1250)) {
			Scale scale = new Scale();
			scale.open("STScale");
			try {
				scale.claim(JposConst.JPOS_FOREVER);
				scale.setDeviceEnabled(true);
				int[] weight = new int[3];
				scale.readWeight(weight, 2000);
				assertArrayEquals(new int[] { 1250, 1250, 0 }, weight);
			} finally {
				scale.close();
			}
		}
	}

	@Test
	public void udpAnswersCarryOnlyTheBytesReceived() throws Exception {
		try (StandIn standIn = new StandIn("IS30Scale", 1001)) {
			Scale scale = new Scale();
			scale.open("IS30Scale");
			try {
				scale.claim(1000);
				scale.setDeviceEnabled(true);
				int[] weight = new int[3];
				scale.readWeight(weight, 2000);
				assertArrayEquals("1,001 kg is 1001 g, not 1000", new int[] { 1001, 1001, 0 }, weight);
				String[] statistics = new String[13];
				scale.retrieveStatistics(statistics);
				assertEquals("DEVICE_CALIBRATION_NUMBER=4711-0815", statistics[11]);
				assertTrue(statistics[12], statistics[12].matches("DEVICE_LAST_RESPONSE=\\d{3}\u0003\\+0[^\u0000]*Z4711-0815"));
				standIn.load(20000);
				JposException overload = assertThrows(JposException.class, () -> scale.readWeight(weight, 2000));
				assertEquals("a weight field without kg is an invalid weight", GenericScaleConst.SCALE_INVALID_WEIGHT, overload.getErrorCodeExtended());
			} finally {
				scale.close();
			}
		}
	}
}
