/*
 * Checks how GeneralHttpService.fromResponse and MessageResponse.parse turn a reply body into a
 * MessageResponse: its status, message, behavior, paging counters and formData rows. fromResponse
 * also decides whether the reply's SessionToken cookie reaches CookieManager. The reply helper
 * builds an in-memory 200 response, so those tests use no network. The execute test sends real
 * requests to one-shot loopback sockets from rawServer that answer with bytes that are not HTTP.
 */
package com.cyrero.wiseface.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.webkit.CookieManager;

import com.cyrero.utils.NetworkDetector;
import com.cyrero.wiseface.Idle;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reply envelope as AbstractHttpService.fromResponse and MessageResponse.parse read it. */
@RunWith(RobolectricTestRunner.class)
public class MessageResponseTest {
	/**
	 * The cookie checks read cookies for this root, under which the login URL given to
	 * fromResponse lies.
	 */
	private static final String ROOT = "http://127.0.0.1:18089/";

	/**
	 * The service is built with a relative path, but fromResponse is given the full URL. That URL
	 * decides where a returned cookie is stored.
	 */
	private static MessageResponse reply(String body, String cookie) throws Exception {
		HttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		resp.setEntity(new StringEntity(body, "utf-8"));
		if (cookie != null) {
			resp.addHeader("Set-Cookie", cookie);
		}
		GeneralHttpService s = new GeneralHttpService(RuntimeEnvironment.getApplication(), "api/login");
		return s.fromResponse(ROOT + "wise/api/login", resp);
	}

	@Test
	public void fromResponseReadsTheSessionEnvelopeAndKeepsItsCookieOnlyOnSuccess() throws Exception {
		// The status arrives as the string "0" and is still read as 0. Paging is read from the
		// keys pageSize, rows, totol, totolPage and current: for example, 5, 3, 12, 3 and 2 come
		// back from the matching getters.
		MessageResponse r = reply("{\"status\":\"0\",\"message\":\"OK\",\"behavior\":\"popup\","
				+ "\"paging\":{\"pageSize\":5,\"rows\":3,\"totol\":12,\"totolPage\":3,\"current\":2},"
				+ "\"formData\":{\"userId\":\"1001\",\"sessionToken\":\"s1\"}}", "SessionToken=s1; Path=/");
		assertEquals(0, r.getStatus());
		assertEquals("popup", r.getBehavior());
		assertEquals(5, r.getPageSize());
		assertEquals(3, r.getRecordCount());
		assertEquals(12, r.getTotalRows());
		assertEquals(3, r.getTotalPage());
		assertEquals(2, r.getCurrent());
		// a formData object becomes the one row
		assertEquals(1, r.getResults().length());
		assertEquals("s1", r.getResultsAsOne().optString("sessionToken"));
		// Only the name and value are kept, without the Path attribute.
		assertEquals("SessionToken=s1", CookieManager.getInstance().getCookie(ROOT));

		// A failure status (1) keeps its message, but its cookie s2 is not stored, so s1 remains.
		r = reply("{\"status\":1,\"message\":\"Wrong user name or password\",\"formData\":{\"sessionToken\":\"s2\"}}",
				"SessionToken=s2; Path=/");
		assertEquals(1, r.getStatus());
		assertEquals("Wrong user name or password", r.getMessage());
		assertEquals("SessionToken=s1", CookieManager.getInstance().getCookie(ROOT));
	}

	@Test
	public void fromResponseWithWrongOrMissingFields() throws Exception {
		// no formData, no behavior, no paging
		MessageResponse r = reply("{\"status\":0,\"message\":\"OK\"}", null);
		assertNull(r.getResults());
		assertNull(r.getResultsAsOne());
		// Absent fields give null rows, an empty behavior and zero totals instead of errors.
		assertEquals("", r.getBehavior());
		assertEquals(0, r.getTotalRows());
		// paging under other names, formData neither object nor array, rows that are not objects
		r = reply("{\"status\":0,\"message\":\"OK\",\"paging\":{\"total\":9,\"totalPage\":2},\"formData\":\"s1\"}", null);
		assertEquals(0, r.getTotalRows());
		assertEquals(0, r.getTotalPage());
		assertNull(r.getResults());
		// An array whose rows are not objects gives no single row.
		assertNull(reply("{\"status\":0,\"message\":\"OK\",\"formData\":[\"s1\"]}", null).getResultsAsOne());
		// status and message are required
		assertThrows(JSONException.class, () -> reply("{\"message\":\"OK\",\"formData\":{}}", null));
		// A missing status or missing message throws JSONException. A non-numeric status string
		// throws NumberFormatException instead.
		assertThrows(JSONException.class, () -> reply("{\"status\":0,\"formData\":{}}", null));
		assertThrows(NumberFormatException.class, () -> reply("{\"status\":\"ok\",\"message\":\"OK\"}", null));
		// a body that is no JSON object gives a response with no status
		assertEquals(-8000000, reply("<html>Not found</html>", null).getStatus());
	}

	/** Answers one request on a local port (127.0.0.1) with these bytes, then ends the connection; returns the port. */
	public static int rawServer(String reply) throws IOException {
		// Port 0 lets the system pick a free port. The socket is bound and listening before the
		// port is returned, so a client may connect at once.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Both sockets close after the one connection, so each server answers exactly one
			// request.
			try (ServerSocket server = ss; Socket s = server.accept()) {
				// One read of up to 64 KiB takes in the request head without parsing it.
				s.getInputStream().read(new byte[65536]);
				// ISO-8859-1 writes each character as one byte.
				s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
				// Shutting down output marks the end of the reply. Reading on until the client
				// closes keeps the connection open while the client reads it.
				s.shutdownOutput();
				while (s.getInputStream().read() >= 0) {
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread cannot keep the JVM alive if no client ever connects.
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	@Test
	public void executeGivesAnEmptyResponseWhenTheReplyIsNoHttp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Idle.asyncTasksDone(); // the start's network probe, which may fail, has ended
		// Clears the status NetworkDetector kept from that probe before these requests run.
		NetworkDetector.resetNetworkConnectStatus();
		String url = "http://127.0.0.1:" + rawServer("hello\r\n") + "/";
		assertEquals(-8000000, new GeneralHttpService(app, url).execute("").getStatus());
		// A fresh server is needed because each one answers only one request.
		url = "http://127.0.0.1:" + rawServer("hello\r\n") + "/";
		// The upload path must give the same empty response as the plain request.
		assertEquals(-8000000, new FileUploadService(app, url).execute("pom.xml", "pom.xml").getStatus());
	}

	@Test
	public void parseWithWrongOrMissingFields() throws Exception {
		MessageResponse r = MessageResponse.parse("{\"status\":\"0\",\"message\":\"OK\",\"behavior\":\"auto-signin\","
				+ "\"paging\":{\"totol\":12,\"totolPage\":3},\"formData\":[{\"token\":\"t1\"},{\"token\":\"t2\"}]}");
		// The status string "0" matches SUCCESS, and the behavior text matches
		// BEHAVIOR_AUTOSIGNIN.
		assertEquals(MessageResponse.SUCCESS, r.getStatus());
		assertEquals(MessageResponse.BEHAVIOR_AUTOSIGNIN, r.getBehavior());
		assertEquals(12, r.getTotalRows());
		assertEquals(3, r.getTotalPage());
		JSONArray rows = r.getResults();
		assertEquals(2, rows.length());
		// With two rows, getResultsAsOne gives the first.
		assertEquals("t1", r.getResultsAsOne().optString("token"));

		r = MessageResponse.parse("{\"status\":1,\"message\":\"Invalid token\"}");
		assertEquals(MessageResponse.FAILURE, r.getStatus());
		assertNull(r.getResults());
		assertEquals("", r.getBehavior());
		assertThrows(JSONException.class, () -> MessageResponse.parse("{\"message\":\"OK\"}"));
		assertThrows(JSONException.class, () -> MessageResponse.parse("{\"status\":0}"));
		// Unlike fromResponse, which gives a status of -8000000 for a body that is not JSON, parse
		// throws JSONException.
		assertThrows(JSONException.class, () -> MessageResponse.parse("Not found"));
	}
}
