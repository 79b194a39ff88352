/*
 * Renders a byte array as a bracketed, comma-separated list, naming eight control bytes and
 * printing every other byte as a character; {0x02, 'A', 0x03} becomes "[STX, A, ETX]".
 */
package net.pelnono.peripheral.genericscale.jpos;

public class ScaleMessageFormatter implements GenericScaleConst {

	public static String format(final byte[] message) {
		if (message.length == 0) {
			return "[]";
		}
		String res = "[";
		for (byte b : message) {
			res += (formatChar(b) + ", ");
		}
		return res.substring(0, res.length() - 2) + "]";
	}
	
	private static String formatChar(final byte b) {
		switch (b) {
		case STX : return "STX";
		case ETX : return "ETX";
		case EOT : return "EOT";
		case ENQ : return "ENQ";
		case ACK : return "ACK";
		case NAK : return "NAK";
		case ESC : return "ESC";
		case CR : return "CR";
		default : return "" + (char)b;
		}
	}
	
}
