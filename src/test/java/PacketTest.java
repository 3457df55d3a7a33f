/*
 * Round-trips a 300-byte packet with id -2 and seed 5 through Packet.write and Packet.read,
 * checking the header layout and that the data is changed on the wire yet restored on reading.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class PacketTest {
	@Test
	public void writtenEncodedAndReadBack() throws Exception {
		byte[] data = new byte[300];
		new Random(1).nextBytes(data);
		Packet p = new Packet((short) -2, data.clone());
		p.seed = 5;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Packet.write(new DataOutputStream(b), p, true);
		byte[] w = b.toByteArray();
		// seed, stamp, complemented length and id (low byte first), then the encoded data
		assertEquals(320, w.length);
		// 300 is 0x012C, so ~300 & 0xFFFF is 0xFED3 (65235); the 20 bytes before the data include
		// these two and the id.
		assertEquals(~300 & 0xFFFF, (w[16] & 255) | (w[17] & 255) << 8);
		assertEquals(-2, (short) ((w[18] & 255) | w[19] << 8));
		assertFalse(Arrays.equals(data, Arrays.copyOfRange(w, 20, 320)));
		Packet r = Packet.read(new DataInputStream(new ByteArrayInputStream(w)), true);
		assertEquals(-2, r.id);
		assertEquals(5, r.seed);
		assertEquals(p.stamp, r.stamp);
		assertArrayEquals(data, r.data);
	}
}
