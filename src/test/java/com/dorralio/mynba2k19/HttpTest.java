/*
 * Tests StaticLibLoader's HTTP calls against a JDK HttpServer on loopback. Each outcome arrives as
 * a deliverHTTPResults call recorded by the shadow: args[0] is the request id, args[1] the data
 * and args[2] a status. A status of 199 marks an intermediate chunk, and exactly one later call
 * carries the real status. The requests run off the main thread, so await polls, idling the main
 * looper between sleeps. setHTTPProcessInstance records the task handle that cancelHTTPProcess
 * takes.
 */
package com.dorralio.mynba2k19;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls;
import com.dorralio.mynba2k19.engine.ShadowCDAndroidNativeCalls.Call;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The engine's HTTP GET and POST on the running activity, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
	private HttpServer server;
	private int port;
	private StaticLibLoader activity;
	/**
	 * A concurrent map, because the server handler writes to it on the server's threads while the
	 * test thread reads it.
	 */
	private final Map<String, String> got = new ConcurrentHashMap<>();
	/**
	 * Holds the /slow handler in the middle of its response until the test or tearDown counts it
	 * down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * 3000 bytes is longer than the 1024-byte range size, so at least three chunks are needed
	 * (3000 / 1024 rounds up to 3).
	 */
	private final byte[] body = new byte[3000];

	@Before
	public void setUp() throws Exception
	{
		// The byte cast wraps i at 256, so the content varies and chunks delivered out of order
		// would fail the array comparison.
		for (int i = 0; i < body.length; i++)
			body[i] = (byte) i;
		// Port 0 lets the system pick a free port, which is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", x -> { x.getResponseHeaders().add("Content-Type", "text/plain"); answer(x, 200, body); });
		server.createContext("/slow", x -> {
			// A length of 0 makes the JDK server send the body chunked with no length given, so
			// the client cannot know the size in advance.
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			out.write(new byte[100]);
			out.flush();
			// The handler blocks here after the first 100 bytes; an interrupt just ends the wait.
			try { release.await(); } catch (InterruptedException e) { }
			out.write(new byte[100]);
			out.close();
		});
		server.createContext("/post", x -> {
			got.put("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The JDK server gives header names with only the first letter upper case, which is
			// why the asserts use keys such as "X-game".
			x.getRequestHeaders().forEach((k, v) -> got.put(k, v.get(0).trim()));
			// A body of exactly "fail" selects the 500 answer.
			boolean fail = got.get("body").equals("fail");
			answer(x, fail ? 500 : 200, (fail ? "broken" : "ok").getBytes());
		});
		server.start();
		port = server.getAddress().getPort();
		ShadowCDAndroidNativeCalls.presentArm64Device();
		activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	@After
	public void tearDown()
	{
		// Releasing the latch first lets a /slow handler that is still blocked finish, so stopping
		// the server does not wait on it.
		release.countDown();
		server.stop(0);
	}

	private static void answer(HttpExchange x, int code, byte[] data) throws java.io.IOException
	{
		x.sendResponseHeaders(code, data.length);
		x.getResponseBody().write(data);
		x.close();
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about ten seconds, before the condition is asserted.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static List<Call> results()
	{
		return ShadowCDAndroidNativeCalls.calls("deliverHTTPResults");
	}

	/** Waits for the final delivery of the request (the one that is not a 199 chunk) and returns it. */
	private static Call last(long request) throws InterruptedException
	{
		// The final delivery is the first one for this request id whose status is not 199.
		await(() -> results().stream().anyMatch(c -> c.args[0].equals(request) && !c.args[2].equals(199)));
		return results().stream().filter(c -> c.args[0].equals(request) && !c.args[2].equals(199)).findFirst().get();
	}

	private void get(String file, String headers)
	{
		// Every GET in these tests uses request id 7, and headers are passed as newline-separated
		// text.
		activity.getHTTPContent(7L, "127.0.0.1", file, port, false, headers, "GET", 0);
	}

	@Test
	public void getDeliversRangeSizedChunksThenTheStatus() throws Exception
	{
		get("data", "Range: bytes=0-1023\n");
		Call done = last(7L);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Every call but the last is a 199 chunk of at most 1024 bytes, and the chunks joined in
		// order equal the body.
		for (Call c : results().subList(0, results().size() - 1))
		{
			assertEquals(199, c.args[2]);
			byte[] chunk = (byte[]) c.args[1];
			assertTrue(chunk.length <= 1024);
			received.write(chunk);
		}
		assertArrayEquals(body, received.toByteArray());
		assertEquals(7L, done.args[0]);
		// The final GET delivery has no data; arg 4 holds text that contains the content type, and
		// arg 5 holds the bare type.
		assertNull(done.args[1]);
		assertEquals(200, done.args[2]);
		assertTrue(((String) done.args[4]).contains("text/plain"));
		assertEquals("text/plain", done.args[5]);
	}

	@Test
	public void cancelStopsTheDelivery() throws Exception
	{
		get("slow", "");
		// Waits for the first 100-byte chunk, while the handler is held on the latch.
		await(() -> results().size() == 1);
		Object task = ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").get(0).args[1];
		// The task is cancelled before the server is released, so the second 100 bytes arrive
		// after the cancel.
		activity.cancelHTTPProcess(task, false);
		release.countDown();
		// A second setHTTPProcessInstance call, with a null handle, marks the task's end.
		await(() -> ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").size() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the chunk from before the cancel was delivered, and there was no final status.
		assertEquals(1, results().size());
		assertNull(ShadowCDAndroidNativeCalls.calls("setHTTPProcessInstance").get(1).args[1]);
	}

	@Test
	public void errorsDeliverTheirCode() throws Exception
	{
		get("missing", "");
		assertEquals(404, last(7L).args[2]);
		// A label over 63 characters fails in the resolver itself, before any query leaves.
		activity.getHTTPContent(8L, "a".repeat(70) + ".invalid", "x", port, false, "", "GET", 0);
		// A resolver failure is delivered with its own code, 1019, rather than an HTTP status.
		assertEquals(1019, last(8L).args[2]);
	}

	@Test
	public void postSendsBodyAndHeadersAndDeliversTheAnswer() throws Exception
	{
		// The header text is split on newlines; the request also carries an octet-stream
		// Content-Type and no-cache, which are not in that text.
		activity.postHTTPContent(9L, "127.0.0.1", "post", port, false, "hello".getBytes(), "X-Game: nba\nUser-Agent: court\n", "POST", 0);
		Call done = last(9L);
		assertEquals("hello", got.get("body"));
		assertEquals("nba", got.get("X-game"));
		assertEquals("court", got.get("User-agent"));
		assertEquals("application/octet-stream", got.get("Content-type"));
		assertEquals("no-cache", got.get("Cache-control"));
		// Unlike GET, the final POST delivery holds the response body in args[1].
		assertEquals("ok", new String((byte[]) done.args[1]));
		assertEquals(200, done.args[2]);

		activity.postHTTPContent(10L, "127.0.0.1", "post", port, false, "fail".getBytes(), "", "POST", 0);
		done = last(10L);
		// An error response still delivers its body along with the 500 status.
		assertEquals("broken", new String((byte[]) done.args[1]));
		assertEquals(500, done.args[2]);
	}
}
