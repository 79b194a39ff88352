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

	@Test
	public void anotherOwnerTakesOverAnOpenSerialPort() throws Exception {
		try (StandIn standIn = new StandIn("STScale", 0)) {
			GenericScaleParams params = new GenericScaleParams();
			// Settings are given by hand because no jpos.xml entry is read by the link here; only
			// the port name comes from the STScale entry.
			params.baudRate = 9600;
			params.dataBits = 7;
			params.parity = 1;
			params.stopBits = 1;
			params.strCOMPort = StandIn.prop("STScale", "port");
			GenericBaseSerialIO link = new GenericBaseSerialIO();
			link.setConnectionParameters(params);
			assertEquals(0, link.openConnection("first", 1000, new DummyScaleImpl("")));
			// A second owner opens the link while the first owner's connection is still open, and
			// this also returns 0.
			assertEquals(0, link.openConnection("second", 1000, new DummyScaleImpl("")));
			assertEquals(0, link.closeConnection());
		}
	}

	@Test
	public void aHostNotFoundIsLookedUpAgainOnTheNextOpen() {
		GenericScaleParams params = new GenericScaleParams();
		// The .invalid top-level domain never resolves, so the lookup fails without depending on
		// the network.
		params.strTCPIPServer = "scale.invalid";
		params.strTCPIPPort = "20499";
		GenericBaseNetworkIO link = new GenericBaseNetworkIO();
		link.setConnectionParameters(params);
		assertEquals(GenericScaleConst.ERR_UNKNOWNHOST, link.openConnection("first", 0, new DummyScaleImpl("")));
		// The same link object is opened again, and it must look the host up again and fail with
		// the same code.
		assertEquals(GenericScaleConst.ERR_UNKNOWNHOST, link.openConnection("first", 0, new DummyScaleImpl("")));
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
				// 2500 g gross minus the 500 g tare gives 2000 net.
				assertArrayEquals(new int[] { 2000, 2500, 500 }, weight);
				// While a tare is held, the scale refuses zeroing and a new tare.
				assertEquals(JposConst.JPOS_E_FAILURE, assertThrows(JposException.class, scale::zeroScale).getErrorCode());
				assertEquals(JposConst.JPOS_E_FAILURE, assertThrows(JposException.class, () -> scale.setTareWeight(300)).getErrorCode());
				// A tare of 0 lifts the held tare, and zeroing is then accepted; zeroing at 2500 g
				// makes the next gross 0.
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
