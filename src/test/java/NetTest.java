/*
 * Starts a loopback HTTP server that answers /r/30001.dat and /r/30002.dat with small records and
 * 404 otherwise, and points the game's resource loader at it for the whole class. The tests then
 * drive HttpClient through success and failure, SmsSender against the scripted sms Connection, and
 * ResourceCache2 over a SocketClient talking to a ServerSocket the test accepts. The server and
 * the loader set up by start are shared by the tests; stop resets the loader with a null base
 * before stopping the server.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

/** Resources over HTTP and over the socket channel, with loopback servers in the test. */
public class NetTest {
	static HttpServer http;
	static String base;

	/** An animation set record with no groups. */
	static byte[] rec(int id) {
		// Only the low 16 bits of id are kept, high byte first: 30001 is 0x7531, giving 0x75,
		// 0x31, then type 3 and three zero bytes.
		return new byte[] { (byte) (id >> 8), (byte) id, 3, 0, 0, 0 };
	}

	@BeforeClass
	public static void start() throws Exception {
		Host.init();
		HttpClient.useProxy = false;
		// Port 0 asks for any free port, and a backlog of 0 leaves the queue length to the system.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/r/", x -> {
			String p = x.getRequestURI().getPath();
			// The five digits after "/r/" become the id, so "/r/30002.dat" serves rec(30002); any
			// other path, such as "/r/1.dat", gets null.
			byte[] r = p.matches("/r/3000[12].dat") ? rec(Integer.parseInt(p.substring(3, 8))) : null;
			// A length of -1 sends no body, so a 404 has headers only.
			x.sendResponseHeaders(r == null ? 404 : 200, r == null ? -1 : r.length);
			if (r != null) x.getResponseBody().write(r);
			x.close();
		});
		http.start();
		// The port is read back from the bound address because port 0 was requested.
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/r/";
	}

	@AfterClass
	public static void stop() {
		// Keeps the current pixelBudget and passes a null base with 0.
		ResourceCache.startLoader(null, 0, ResourceCache.pixelBudget);
		http.stop(0);
	}

	@Test(timeout = 10000)
	public void httpDownload() {
		ResourceCache.startLoader(base, 1024, ResourceCache.pixelBudget);
		// Each id must come back as an AnimationSet whose resId matches, so the two id bytes
		// written by rec survive the loader.
		for (int id = 30001; id <= 30002; id++)
			assertEquals(id, ((AnimationSet) ResourceCache.getResource(id, true)).resId);
	}

	static byte[] get(HttpClient c, String url) {
		// Polls every 10 ms until the client is idle, then returns its response, which is null
		// after a failed request.
		assertTrue(c.request(url));
		while (c.isBusy()) GameUtil.sleep(10);
		return c.response;
	}

	@Test(timeout = 10000)
	public void httpClientErrors() throws Exception {
		HttpClient c = new HttpClient(1024);
		assertNotNull(get(c, base + "30001.dat"));
		// a 404 drops the unread response; a refused connection also frees the client; both close it
		assertNull(get(c, base + "1.dat"));
		assertNull(c.connection.getURL());
		// Binding then closing a ServerSocket leaves a port with nothing listening, so the next
		// request is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertNull(get(c, "http://127.0.0.1:" + closed.getLocalPort() + "/r/30001.dat"));
		assertNull(c.connection.getURL());
		// The same client still works after both failures and returns exactly the served bytes.
		assertArrayEquals(rec(30002), get(c, base + "30002.dat"));
	}

	@Test(timeout = 10000)
	public void smsCopies() {
		// three copies: the first is sent, the next two fail, so the purchase is not reported as sent
		org.microemu.cldc.sms.Connection.sends = "sff";
		SmsSender s = new SmsSender("text", "1234", 3);
		s.start2();
		while (s.sending) GameUtil.sleep(10);
		assertEquals(2, s.result);
		// The empty string shows all three letters were taken, so every copy tried a send even
		// after a failure.
		assertEquals("", org.microemu.cldc.sms.Connection.sends);
	}

	static Packet packet(int id, byte[] data) {
		return new Packet((short) id, data);
	}

	/** Reply 4352: the id as a string, an int, the record. */
	static Packet reply(int id) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		GameUtil.writeString("" + id, d);
		d.writeInt(0);
		d.write(rec(id));
		return packet(4352, b.toByteArray());
	}

	static String name(Packet p) {
		assertEquals(256, p.id);
		// Request packets have id 256 and carry the file name as a string.
		return GameUtil.readString(new DataInputStream(new ByteArrayInputStream(p.data)));
	}

	@Test(timeout = 10000)
	public void socketChannel() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketClient c = ResourceCache2.channel = new SocketClient();
			c.url = "socket://127.0.0.1:" + ss.getLocalPort();
			ResourceCache2 rc = new ResourceCache2();
			rc.requestResource(30010);
			// The repeated request for 30010 adds no second request packet: only two names arrive
			// below.
			rc.requestResource(30010);
			rc.requestResource(30011);
			Socket s = ss.accept();
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals("30010.dat", name(Packet.read(in, true)));
			assertEquals("30011.dat", name(Packet.read(in, true)));
			// 7a, combined 16640 [8b, reply 30011], reply 30010, 7c, 9d
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			// The combined packet's data: a leading byte 2, then two inner packets written with
			// false rather than true.
			d.write(2);
			Packet.write(d, packet(8, new byte[] { 'b' }), false);
			Packet.write(d, reply(30011), false);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			for (Packet p : new Packet[] { packet(7, new byte[] { 'a' }), packet(16640, b.toByteArray()), reply(30010),
					packet(7, new byte[] { 'c' }), packet(9, new byte[] { 'd' }) })
				Packet.write(out, p, true);
			out.flush();
			while (c.removePacket((short) 9, true) == null) GameUtil.sleep(10);
			assertEquals('b', c.removePacket((short) 7, false).data[0]);
			assertNull(c.removePacket((short) 8, true));
			assertEquals('a', c.pollPacket().data[0]);
			// Each resource is handed out once, including 30011, which arrived inside the combined
			// packet; a second take gives null.
			assertEquals(30010, rc.takeResource(30010).resId);
			assertNull(rc.takeResource(30010));
			assertEquals(30011, rc.takeResource(30011).resId);
			assertNull(rc.takeResource(30011));
			s.close();
		}
	}
}
