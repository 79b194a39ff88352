package net.pelnono.peripheral.genericscale.jpos;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.loader.JposServiceLoader;

/**
 * Runs the scale stand-in of stubs/ for the link of a jpos.xml entry, with the socat pty pair or
 * the FIFOs that the link needs.
 */
class StandIn implements AutoCloseable {

	/** Not the build's own output: a process left over would hold that open. */
	private static final Redirect LOG = Redirect.appendTo(new File("target/stand-in.log"));

	private final List<Process> processes = new ArrayList<>();
	private final Process scale;
	private final BufferedReader output;
	private final Writer input;

	StandIn(String logicalName, long load) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "stubs/ScaleSimulator.java"));
		switch (prop(logicalName, "communicationType")) {
		case "COM":
			String simulatorEnd = prop(logicalName, "port") + "Sim";
			processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + prop(logicalName, "port"),
					"pty,raw,echo=0,link=" + simulatorEnd).redirectErrorStream(true).redirectOutput(LOG).start());
			while (!new File(simulatorEnd).exists()) {
				Thread.sleep(50);
			}
			command.addAll(Arrays.asList("serial", simulatorEnd));
			break;
		case "PIPE":
			String in = prop(logicalName, "pipeInputFile");
			String out = prop(logicalName, "pipeOutputFile");
			Files.deleteIfExists(Paths.get(in));
			Files.deleteIfExists(Paths.get(out));
			new ProcessBuilder("mkfifo", in, out).inheritIO().start().waitFor();
			command.addAll(Arrays.asList("pipe", in, out));
			break;
		default:
			command.addAll(Arrays.asList("udp", prop(logicalName, "port")));
		}
		command.add(String.valueOf(load));
		scale = new ProcessBuilder(command).redirectError(LOG).start();
		processes.add(0, scale);
		output = new BufferedReader(new InputStreamReader(scale.getInputStream()));
		input = new OutputStreamWriter(scale.getOutputStream());
		expect("ready");
	}

	static String prop(String logicalName, String name) {
		return (String) JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName)
				.getPropertyValue(name);
	}

	/** Puts a new load on the platter. */
	void load(long grams) throws Exception {
		input.write(grams + "\n");
		input.flush();
		expect("load " + grams + " g");
	}

	/** Waits until the stand-in prints the line. */
	void expect(String line) throws Exception {
		for (String read; (read = output.readLine()) != null;) {
			if (read.equals(line)) {
				return;
			}
		}
		fail("the stand-in ended before printing: " + line);
	}

	/** Stops the stand-in, which then answers nothing. */
	void pause() throws Exception {
		new ProcessBuilder("kill", "-STOP", String.valueOf(scale.pid())).start().waitFor();
	}

	@Override
	public void close() throws Exception {
		for (Process process : processes) {
			process.destroyForcibly();
			process.waitFor();
		}
	}
}
