/*
 * Stand-in for a Bizerba ST or iS30 scale, the device that the service's protocol layers talk to
 * and that no machine here has. It is no scale firmware: it holds a load, a zero offset and a tare
 * in grams and computes every answer from them (gross = load - zero, net = gross - tare), in the
 * form that BizerbaSTScaleSerialImpl and BizerbaIS30ScaleImpl parse.
 *
 *   java stubs/ScaleSimulator.java serial <the pty end the service does not open> [load]
 *   java stubs/ScaleSimulator.java pipe <pipeInputFile> <pipeOutputFile> [load]
 *   java stubs/ScaleSimulator.java udp <port> [load]
 *
 * Each number typed on standard input puts a new load in grams on the platter. While a tare is held,
 * the scale refuses zeroing and a new tare until "q#" clears it. An iS30 shows a gross weight above
 * its 15 kg capacity as dashes without a unit.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ScaleSimulator {

	private static final char ETX = 3;
	private static final String CALIBRATION_NUMBER = "4711-0815";
	private static final long CAPACITY = 15000;

	private static long load;
	private static long zero;
	private static long tare;
	private static int recordNumber;

	public static void main(String[] args) throws Exception {
		int loadArgument = args[0].equals("pipe") ? 3 : 2;
		if (args.length > loadArgument) {
			load = Long.parseLong(args[loadArgument]);
		}
		Thread loads = new Thread(ScaleSimulator::readLoads);
		loads.setDaemon(true);
		loads.start();
		switch (args[0]) {
		case "udp":
			serveUdp(Integer.parseInt(args[1]));
			break;
		case "pipe":
			// The service opens its input first; each claim opens both files anew.
			System.out.println("ready");
			while (true) {
				OutputStream toService = new FileOutputStream(args[1]);
				serveLines(new FileInputStream(args[2]), toService);
			}
		default:
			InputStream fromService = new FileInputStream(args[1]);
			System.out.println("ready");
			serveLines(fromService, new FileOutputStream(args[1]));
		}
	}

	private static void readLoads() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				if (!line.trim().isEmpty()) {
					setLoad(Long.parseLong(line.trim()));
				}
			}
		} catch (Exception e) {
			System.err.println("load input: " + e);
		}
	}

	private static synchronized void setLoad(long grams) {
		load = grams;
		System.out.println("load " + grams + " g");
	}

	/**
	 * Carries out a command on the held state. Returns the messages that answer it: a receipt, then
	 * for "qZ" the weight record; null for an unknown command.
	 */
	private static synchronized List<String> execute(String command, boolean is30) {
		if (command.equals("qZ")) {
			long gross = load - zero;
			return Arrays.asList(receipt(true), receiptNumber() + ETX + "+0" + kilograms(gross, is30) + ETX + ",0" + kilograms(gross - tare, is30)
					+ ETX + (is30 ? ".0" + kilograms(tare, true) : "." + String.format(Locale.ROOT, "%8.2f", tare / 1000.0).replace('.', ','))
					+ ETX + "Z" + CALIBRATION_NUMBER);
		}
		if ((command.equals("q ") || command.startsWith("qS")) && tare != 0) {
			return Arrays.asList(receipt(false));
		}
		if (command.equals("q ")) {
			zero = load;
		} else if (command.equals("q#")) {
			tare = 0;
		} else if (command.startsWith("qS") && command.endsWith("kg")) {
			tare = Math.round(1000 * Double.parseDouble(command.substring(2, command.length() - 2).trim().replace(',', '.')));
		} else if (command.startsWith("z ")) {
			System.out.println("display: " + command.substring(2));
		} else if (command.equals("qd5")) {
			System.out.println("display cleared");
		} else {
			System.err.println("unknown command: " + command);
			return null;
		}
		return Arrays.asList(receipt(true));
	}

	/** ST: 9 chars with 2 decimals; iS30: 3 decimals followed by "kg". Both with a comma. */
	private static String kilograms(long grams, boolean is30) {
		if (is30 && grams > CAPACITY) {
			return "------";
		}
		String text = String.format(Locale.ROOT, is30 ? "%.3fkg" : "%9.2f", grams / 1000.0);
		return text.replace('.', ',');
	}

	private static String receiptNumber() {
		recordNumber = (recordNumber + 1) % 1000;
		return String.format("%03d", recordNumber);
	}

	/** "w0" when the command was carried out, "w2" when the scale refused it. */
	private static String receipt(boolean done) {
		return receiptNumber() + ETX + (done ? "w0" : "w2");
	}

	/** ST over a serial line or pipe: commands and answers are lines ending in CR LF. */
	private static void serveLines(InputStream in, OutputStream out) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) >= 0;) {
			if (b != '\n') {
				line.append((char) b);
				continue;
			}
			String command = line.toString().replaceAll("\r$", "");
			line.setLength(0);
			List<String> answer = execute(command, false);
			if (answer != null) {
				// At once, so that the receipt and the weight record come in one read.
				write(out, String.join("\r\n", answer) + "\r\n");
			}
		}
		out.close();
	}

	private static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** iS30 over UDP: one command or answer a datagram; every command is first acknowledged. */
	private static void serveUdp(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("localhost"));
		System.out.println("ready");
		byte[] buffer = new byte[512];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			String command = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1).replaceAll("\r?\n$", "");
			if (command.equals("\u0006")) {
				continue; // the service's acknowledgement of an answer
			}
			SocketAddress service = packet.getSocketAddress();
			send(socket, service, "\u0006");
			List<String> answer = execute(command, true);
			if (answer == null || command.startsWith("z ") || command.equals("qd5")) {
				continue;
			}
			for (String message : answer) {
				send(socket, service, message);
			}
		}
	}

	private static void send(DatagramSocket socket, SocketAddress to, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		socket.send(new DatagramPacket(data, data.length, to));
	}
}
