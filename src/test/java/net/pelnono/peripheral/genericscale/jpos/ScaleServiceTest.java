package net.pelnono.peripheral.genericscale.jpos;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ScaleServiceTest implements JposConst, ScaleConst {

	private final List<Scale> opened = new ArrayList<>();

	@After
	public void closeScales() {
		for (Scale scale : opened) {
			try {
				scale.close();
			} catch (JposException alreadyClosed) {
			}
		}
	}

	@Test
	public void openReadsTheEntryAndDefaultsMaximumWeightTo15Kg() throws Exception {
		Scale scale = open("DummyScale");
		assertEquals("Generic Scale Service, DUMMY scale", scale.getDeviceServiceDescription());
		assertEquals("Dummy scale", scale.getPhysicalDeviceName());
		assertEquals("Scale without a device", scale.getPhysicalDeviceDescription());
		assertEquals(1008000, scale.getDeviceServiceVersion());
		assertTrue(scale.getCapDisplayText() && scale.getCapTareWeight() && scale.getCapZeroScale());
		assertFalse(scale.getCapPriceCalculating());
		assertEquals(SCAL_WU_KILOGRAM, scale.getWeightUnit());
		assertEquals(6000, open(variant("DummyScale", "Max6Kg", "maximumWeight", "6000")).getMaximumWeight());
		assertEquals(15000, open(variant("DummyScale", "MaxDefaultGrams", "maximumWeight", null)).getMaximumWeight());
		Scale pounds = open(variant("DummyScale", "MaxDefaultPounds", "maximumWeight", null, "metricUnit", null));
		assertEquals(33069, pounds.getMaximumWeight());
		assertEquals(SCAL_WU_POUND, pounds.getWeightUnit());
	}

	@Test
	public void openRefusesInconsistentEntries() throws Exception {
		for (String name : new String[] { variant("DummyScale", "NoModel", "scaleModel", null),
				variant("DummyScale", "UsbLink", "communicationType", "USB"),
				variant("DummyScale", "STOnDummyLink", "scaleModel", "BIZERBA ST") }) {
			refused(JPOS_E_NOEXIST, () -> open(name));
		}
		refused(JPOS_E_NOSERVICE, () -> open(variant("DummyScale", "NoServiceClass", "serviceClass", null)));
	}

	@Test
	public void claimEnableDisableReleaseClose() throws Exception {
		Scale scale = open("DummyScale");
		scale.claim(1000);
		assertTrue(scale.getClaimed());
		refused(JPOS_E_DISABLED, () -> scale.readWeight(new int[3], 1000));
		scale.setDeviceEnabled(true);
		assertTrue(scale.getDeviceEnabled());
		scale.setDeviceEnabled(false);
		assertFalse(scale.getDeviceEnabled());
		scale.release();
		assertFalse(scale.getClaimed());
		refused(JPOS_E_NOTCLAIMED, () -> scale.readWeight(new int[3], 1000));
		scale.close();
		assertEquals(JPOS_S_CLOSED, scale.getState());
		// An application that keeps the service instance can open it again after close.
		GenericScaleSerialScaleService service = new GenericScaleSerialScaleService();
		service.open("DummyScale", null);
		service.close();
		service.open("DummyScale", null);
		service.close();
	}

	@Test
	public void asyncReadDeliversTheNetWeightOnceUnfrozenThenAutoDisables() throws Exception {
		Scale scale = enabledDummy(1250);
		scale.setTareWeight(50);
		BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
		scale.addDataListener(events::add);
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		scale.setFreezeEvents(true);
		scale.readWeight(new int[3], 1000);
		waitFor(() -> scale.getDataCount() == 1);
		assertTrue(events.isEmpty());
		scale.setFreezeEvents(false);
		assertEquals(1200, events.poll(5, SECONDS).getStatus());
		assertFalse(scale.getDataEventEnabled());
		assertEquals(0, scale.getDataCount());
		scale.setAutoDisable(true);
		scale.setDataEventEnabled(true);
		scale.readWeight(new int[3], 1000);
		assertEquals(1200, events.poll(5, SECONDS).getStatus());
		waitFor(() -> !scale.getDeviceEnabled());
	}

	@Test
	public void clearInputEmptiesTheEventQueue() throws Exception {
		Scale scale = enabledDummy(1250);
		BlockingQueue<DataEvent> events = new LinkedBlockingQueue<>();
		scale.addDataListener(events::add);
		scale.setAsyncMode(true);
		scale.readWeight(new int[3], 1000);
		waitFor(() -> scale.getDataCount() == 1);
		scale.clearInput();
		assertEquals(0, scale.getDataCount());
		assertEquals(JPOS_S_IDLE, scale.getState());
		scale.setDataEventEnabled(true);
		assertTrue(events.isEmpty());
	}

	@Test
	public void aScaleThatDoesNotAnswerGivesTimeoutErrorEventsAndRetryReadsAgain() throws Exception {
		try (StandIn standIn = new StandIn("STPipeScale", 1250)) {
			Scale scale = open("STPipeScale");
			scale.claim(1000);
			scale.setDeviceEnabled(true);
			BlockingQueue<ErrorEvent> errors = new LinkedBlockingQueue<>();
			AtomicBoolean retried = new AtomicBoolean();
			scale.addErrorListener(event -> {
				if (!retried.getAndSet(true)) {
					event.setErrorResponse(JPOS_ER_RETRY);
				}
				errors.add(event);
			});
			scale.setAsyncMode(true);
			scale.setDataEventEnabled(true);
			standIn.pause();
			scale.readWeight(new int[3], 1500);
			assertEquals(JPOS_E_TIMEOUT, errors.poll(10, SECONDS).getErrorCode());
			ErrorEvent afterRetry = errors.poll(10, SECONDS);
			assertEquals(JPOS_E_TIMEOUT, afterRetry.getErrorCode());
			assertEquals(JPOS_ER_CLEAR, afterRetry.getErrorResponse());
			waitFor(() -> scale.getState() == JPOS_S_IDLE);
			assertEquals(0, scale.getDataCount());
			scale.close();
		}
	}

	@Test
	public void anIS30ThatDoesNotAnswerTimesOutAfterTheReceiveTimeout() throws Exception {
		try (StandIn standIn = new StandIn("IS30Scale", 1250)) {
			Scale scale = open(variant("IS30Scale", "QuickIS30", "receiveTimeout", "300"));
			scale.claim(1000);
			scale.setDeviceEnabled(true);
			standIn.pause();
			long start = System.currentTimeMillis();
			refused(JPOS_E_TIMEOUT, () -> scale.readWeight(new int[3], 2000));
			assertTrue(System.currentTimeMillis() - start < 3000);
			scale.close();
		}
	}

	@Test
	public void directIOCommandOneWeighs() throws Exception {
		Scale scale = enabledDummy(1250);
		scale.setTareWeight(50);
		int[] data = { 1000 };
		scale.directIO(1, data, null);
		assertEquals(1200, data[0]);
		scale.directIO(4, data, null);
		scale.directIO(5, data, null);
		refused(JPOS_E_ILLEGAL, () -> scale.directIO(9, new int[] { 1000 }, null));
	}

	@Test
	public void retrieveStatisticsReportsTheDriverVersionAndTheLastWeighing() throws Exception {
		Scale scale = enabledDummy(1250);
		scale.readWeight(new int[3], 1000);
		String[] statistics = new String[13];
		scale.retrieveStatistics(statistics);
		Process git = new ProcessBuilder("git", "rev-parse", "HEAD").start();
		String commit = new BufferedReader(new InputStreamReader(git.getInputStream())).readLine();
		assertEquals("CONF_DRIVER_VERSION=" + commit, statistics[4]);
		assertEquals("DEVICE_CALIBRATION_NUMBER=1234567-1", statistics[11]);
		assertTrue(statistics[12], statistics[12].startsWith("DEVICE_LAST_RESPONSE=00815\u0003+1250\u0003,1250"));
		assertFalse(Arrays.asList(statistics).contains(null));
		refused(JPOS_ESTATS_ERROR, () -> scale.retrieveStatistics(new String[12]));
	}

	@Test
	public void checkHealthInternalSucceeds() throws Exception {
		Scale scale = open("DummyScale");
		scale.checkHealth(JPOS_CH_INTERNAL);
		assertEquals("Internal Health Check: Successful", scale.getCheckHealthText());
	}

	@Test
	public void tracingWritesDebugLinesOnlyAtLevelDebug() throws Exception {
		try (StandIn standIn = new StandIn("IS30Scale", 1250)) {
			for (String level : new String[] { "INFO", "DEBUG" }) {
				Path trace = Paths.get("target/trace-" + level + ".log");
				Files.deleteIfExists(trace);
				Scale scale = open(variant("IS30Scale", "Traced" + level, "tracing", "true",
						"tracingOutputFile", trace.toString(), "tracingLevel", level));
				scale.claim(1000);
				scale.setDeviceEnabled(true);
				scale.readWeight(new int[3], 2000);
				scale.close();
				List<String> lines = Files.readAllLines(trace);
				assertTrue(lines.stream().anyMatch(line -> line.contains("][I] [")));
				assertEquals(level.equals("DEBUG"), lines.stream().anyMatch(line -> line.contains("][D] [")));
			}
		}
	}

	@Test
	public void refusesWhatTheServiceDoesNotOffer() throws Exception {
		Scale scale = enabledDummy(1250);
		refused(JPOS_E_ILLEGAL, () -> scale.setTareWeight(-1));
		refused(JPOS_E_ILLEGAL, () -> scale.setTareWeight(10000));
		refused(JPOS_E_ILLEGAL, () -> scale.setUnitPrice(100));
		refused(JPOS_E_ILLEGAL, () -> scale.setPowerNotify(JPOS_PN_ENABLED));
		refused(JPOS_E_ILLEGAL, () -> scale.resetStatistics(""));
		refused(JPOS_E_ILLEGAL, () -> scale.updateStatistics(""));
		Scale serial = open(variant("STScale", "NoSuchPort", "port", "/tmp/noSuchScalePort"));
		refused(JPOS_E_ILLEGAL, () -> serial.claim(1000));
	}

	private Scale open(String logicalName) throws JposException {
		Scale scale = new Scale();
		scale.open(logicalName);
		opened.add(scale);
		return scale;
	}

	private Scale enabledDummy(int grams) throws Exception {
		Files.write(Paths.get(StandIn.prop("DummyScale", "InputFile")), (grams + "\n").getBytes());
		Scale scale = open("DummyScale");
		scale.claim(1000);
		scale.setDeviceEnabled(true);
		return scale;
	}

	/** Registers a copy of a jpos.xml entry under a new name, with props changed (null removes). */
	private static String variant(String logicalName, String newName, String... props) {
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		JposEntry entry = ((SimpleEntry) registry.getJposEntry(logicalName)).copy();
		entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, newName);
		for (int i = 0; i < props.length; i += 2) {
			entry.removeProperty(props[i]);
			if (props[i + 1] != null) {
				entry.addProperty(props[i], props[i + 1]);
			}
		}
		registry.addJposEntry(newName, entry);
		return newName;
	}

	private static void refused(int errorCode, ThrowingRunnable call) {
		assertEquals(errorCode, assertThrows(JposException.class, call).getErrorCode());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("not reached in time", System.currentTimeMillis() < end);
		}
	}
}
