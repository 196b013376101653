/*
 * Exercises TodayService through the calls Android makes: create() builds it, onStartCommand with
 * a login intent or a stored token connects it, and bind() returns the MessageService interface
 * used to send messages and check running(). The test plays the remote side over the memcached
 * text protocol: append() writes a frame into this device's item for the service to receive, and
 * get() reads what the service wrote to a peer's item. What the service did is checked through the
 * app's recorded broadcasts and the providers it writes: tokens, outgoing queue, sessions and chat
 * messages. Memcached and the app server start once for the class, keys carry the run suffix so
 * tests sharing them don't read each other's items, and every created service is destroyed after
 * each test.
 */
package com.cyrero.todays.connector;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.util.Base64;

import com.cyrero.todays.TodaysTestApplication;
import com.cyrero.todays.beans.ChatMessageInfo;
import com.cyrero.todays.beans.OverallInfo;
import com.cyrero.todays.beans.TodayQueueInfo;
import com.cyrero.todays.persists.AbstractProvider;
import com.cyrero.todays.persists.ChatMessageProvider;
import com.cyrero.todays.persists.OverallProvider;
import com.cyrero.todays.persists.TokenInfo;
import com.cyrero.todays.persists.TokenProvider;
import com.cyrero.todays.utils.BaseApplication;
import com.cyrero.wiseface.Idle;
import com.cyrero.wiseface.TestServers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * TodayService as the framework's caller starts and binds it, talking to memcached on 127.0.0.1 at
 * server_port through the native connector; the test is the other side, a memcached client of its
 * own. All TodayService tests stay in this class: libToday loads into one class loader per JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TodaysTestApplication.class)
public class TodayServiceTest {
	private static final String UPGRADE = TodayService.TODAY_UPGRADE_BROADCAST;
	private static final String NOTIFICATION = TodayService.TODAY_NOTIFICATION_BROADCAST;
	private static final String MESSAGE = TodayService.TODAY_MESSAGE_BROADCAST;
	private static final String APPDEFINE = TodayService.TODAY_APPDEFINE_BROADCAST;
	private static final String SYNC = TodayService.TODAY_SYNC_BROADCAST;

	/**
	 * Eight characters of a random UUID, taken per test instance, so the device and peer item keys
	 * are new in each test.
	 */
	private final String run = UUID.randomUUID().toString().substring(0, 8);
	private final String device = "dev-" + run;
	private final String peer = "peer-" + run;
	/**
	 * Holds every service create() builds, so stopServices can destroy them even after a failed
	 * assertion.
	 */
	private final List<ServiceController<TodayService>> services = new ArrayList<ServiceController<TodayService>>();
	private BaseApplication app;

	@BeforeClass
	public static void startServers() {
		TestServers.startMemcached();
		TestServers.startAppServer();
	}

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServices() {
		for (ServiceController<TodayService> s : services) {
			s.destroy();
		}
	}

	@Test
	public void startStoresCredentialsKeepingTheFullNameAndSendsTheStoredQueue() throws Exception {
		// A token saved by an earlier login, carrying a full name that the login intent does not
		// have.
		TokenInfo old = new TokenInfo();
		old.setToken("old");
		old.setDeviceId("old-device");
		old.setFullName("Demo User");
		tokens().store(old);
		// A message left unsent by an earlier run: flags 500, addressed to the peer.
		TodayQueueInfo queued = new TodayQueueInfo();
		queued.setSendTo(peer);
		queued.setFlags(500);
		queued.setBody("{\"n\":\"queued\"}");
		queue().store(queued);

		TodayService service = create();
		// Starting with full credentials returns START_STICKY and overwrites the stored token's
		// fields.
		assertEquals(Service.START_STICKY, service.onStartCommand(login(), 0, 1));

		TokenInfo stored = tokens().findById(null);
		assertEquals("tok-" + run, stored.getToken());
		assertEquals(device, stored.getDeviceId());
		assertEquals("1001", stored.getUserId());
		// The full name survives from the old row because the login intent carries none.
		assertEquals("Demo User", stored.getFullName());
		// The stored queue row went out to the peer as one frame and was then deleted.
		assertArrayEquals(new String[] { "500", "{\"n\":\"queued\"}" }, get(peer));
		assertTrue(queue().findAll(null).isEmpty());
		assertTrue(bind(service).running());
	}

	@Test
	public void startWithoutCredentialsConnectsNothingAndFallsBackToTheStoredToken() throws Exception {
		TodayService service = create();
		MessageService binder = bind(service);
		// While no token is stored, both a null intent and an intent without extras return
		// START_STICKY_COMPATIBILITY and connect nothing.
		assertEquals(Service.START_STICKY_COMPATIBILITY, service.onStartCommand(null, 0, 1));
		assertEquals(Service.START_STICKY_COMPATIBILITY, service.onStartCommand(new Intent(), 0, 2));
		assertFalse(binder.running());
		try {
			// A token without a device id throws instead of returning a start code.
			service.onStartCommand(new Intent().putExtra(TodayService.TODAY_TOKEN, "t"), 0, 3);
			fail("a token without a device must not start");
		} catch (RuntimeException e) {
			assertEquals("Token or Device was not pass to server. Please login first", e.getMessage());
		}

		TokenInfo saved = new TokenInfo();
		saved.setToken("tok");
		saved.setDeviceId(device);
		tokens().store(saved);
		// With a token now stored, an empty intent connects using that token's device id, so
		// messages sent to device arrive.
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 4));
		assertTrue(binder.running());
		deliver(500, "{\"n\":\"for the stored device\"}");
		assertEquals(Arrays.asList("{\"n\":\"for the stored device\"}"), broadcasts(NOTIFICATION));
	}

	@Test
	public void receivedItemsAreBroadcastByFlagRangeAndApplyEntityChanges() throws Exception {
		startConnected();
		// Each flag is paired by index with the action it must produce, probing range edges: 1 and
		// 499 give upgrade, 500 and 999 notification, 2999 and 0 message, 3000 and 9999 appdefine,
		// 10000 sync.
		int[] flags = { 1, 499, 500, 999, 2999, 3000, 9999, 10000, 0 };
		String[] actions = { UPGRADE, UPGRADE, NOTIFICATION, NOTIFICATION, MESSAGE, APPDEFINE, APPDEFINE, SYNC, MESSAGE };
		for (int i = 0; i < flags.length; i++) {
			Intent got = deliver(flags[i], "{\"n\":" + i + "}");
			assertEquals("flag " + flags[i], actions[i], got.getAction());
			// The body comes through unchanged in the MESSAGE extra.
			assertEquals("{\"n\":" + i + "}", got.getStringExtra("MESSAGE"));
		}

		OverallInfo key = new OverallInfo();
		key.setOverallId(77);
		// A flag-3000 body with type, operate and formData is also applied to the matching
		// provider: Add stores session 77, and the Del below removes it.
		deliver(3000, "{\"type\":\"OverallInfo\",\"operate\":\"Add\",\"formData\":{\"overallId\":77,\"lastMessage\":\"hello\"}}");
		assertEquals("hello", sessions().findById(key).getLastMessage());
		deliver(3000, "{\"type\":\"OverallInfo\",\"operate\":\"Del\",\"formData\":{\"overallId\":77}}");
		assertNull(sessions().findById(key));
	}

	@Test
	public void publishNotifyRunsAFullSync() throws Exception {
		// A device id for the sync side of this test, separate from the service's login device.
		app.setDeviceId("D-" + run);
		// D syncs once, before anything is published.
		new SyncMLService(app).doSyncProcedure();
		// another device of the user publishes a change
		ChatMessageInfo published = new ChatMessageInfo();
		published.setTitle("published-" + run);
		SyncObject change = new SyncObject();
		change.setEntityType("ChatMessageInfo");
		change.setOperation("Add");
		change.setSyncId(UUID.randomUUID().toString());
		change.setVersion(1);
		change.setEntity(published);
		SyncInfo other = new SyncInfo();
		other.setDeviceId("E-" + run);
		other.setRequest(Arrays.asList(change));
		other.setResponse(new ArrayList<SyncStatus>());
		// Posts the change as device E straight to the server, without going through the service.
		new SyncMLService(app).doHttpRequest(other);

		startConnected();
		// A flag-10000 PublishNotifyInfo item makes the service run a full sync that fetches E's
		// change; the wait ends when a SYNC broadcast lists ChatMessageInfo.
		append(device, 10000, "{\"type\":\"PublishNotifyInfo\"}");
		assertTrue(Idle.until(() -> broadcasts(SYNC).contains("[ChatMessageInfo]")));
		assertEquals("published-" + run, chats().findAll(null).get(0).getTitle());
	}

	@Test
	public void chatMessagesAreCountedInTheirSessionAndMediaGoToFiles() throws Exception {
		startConnected();
		// A type-0 chat with flag 1000 from the peer to this device opens one session keyed by the
		// sender.
		deliver(1000, chat(peer, device, 0, "t", "hi there"));
		OverallInfo sess = onlySession();
		assertEquals(peer, sess.getFromKey());
		assertEquals("hi there", sess.getLastMessage());

		byte[] picture = { 1, 2, 3, (byte) 0xff };
		// Type 1 carries a picture as Base64 in body, which the service decodes into a file.
		Intent got = deliver(1000, chat(peer, device, 1, "photo.jpg", Base64.encodeToString(picture, Base64.NO_WRAP)));
		assertEquals(MESSAGE, got.getAction());
		sess = onlySession();
		// Both received messages count as unread, and the picture shows as [Picture] in the
		// session summary.
		assertEquals(2, sess.getUnreadCount());
		assertEquals(2, sess.getCount());
		assertEquals("[Picture]", sess.getLastMessage());

		List<ChatMessageInfo> msgs = chats().findBySession(sess.getOverallId());
		assertEquals(2, msgs.size());
		// Newest first: index 0 is the picture and index 1 the earlier text.
		ChatMessageInfo text = msgs.get(1);
		assertEquals("hi there", text.getBody());
		// A received text is stored with flags 2 and status 4, not processed and not external.
		assertEquals(2, text.getFlags());
		assertEquals(4, text.getStatus());
		assertFalse(text.getProcessed());
		assertFalse(text.getExternal());
		// The picture's body becomes the path of a .jpg under received/pictures that holds the
		// decoded bytes.
		assertStoredFile(msgs.get(0), "/received/pictures/", ".jpg", picture);
	}

	@Test
	public void sendDeliversStoresSentChatsAndBroadcastsTheRest() throws Exception {
		MessageService binder = startConnected();
		byte[] clip = { 9, 8, 7 };
		// Type 4 is a video, sent from this device to the peer.
		String video = chat(device, peer, 4, "clip.mp4", Base64.encodeToString(clip, Base64.NO_WRAP));
		binder.send(peer, video.getBytes(UTF_8), 1000);
		// The peer's item holds the message exactly as sent, Base64 body included; only the local
		// copy is decoded.
		assertArrayEquals(new String[] { "1000", video }, get(peer));
		OverallInfo sess = onlySession();
		assertEquals("[Video]", sess.getLastMessage());
		// A sent message adds nothing to the unread count.
		assertEquals(0, sess.getUnreadCount());
		ChatMessageInfo sent = chats().findBySession(sess.getOverallId()).get(0);
		assertTrue(sent.getProcessed());
		// A sent chat is stored as processed, with flags 1 and status 2, and its video is written
		// under sendout/videos.
		assertEquals(1, sent.getFlags());
		assertEquals(2, sent.getStatus());
		assertStoredFile(sent, "/sendout/videos/", ".mp4", clip);
		// Sending a chat broadcasts nothing.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// A non-chat send with flags 3000 is delivered and also broadcast locally as APPDEFINE.
		binder.send("app-" + run, "{\"n\":\"app\"}".getBytes(UTF_8), 3000);
		assertArrayEquals(new String[] { "3000", "{\"n\":\"app\"}" }, get("app-" + run));
		assertEquals(Arrays.asList("{\"n\":\"app\"}"), broadcasts(APPDEFINE));

		// the peer's reply lands in the same session
		deliver(1000, chat(peer, device, 0, "t", "reply"));
		sess = onlySession();
		// The peer's reply joins the existing session, which now holds two messages.
		assertEquals(2, sess.getCount());
		assertEquals("reply", sess.getLastMessage());
		binder.send(peer, chat(device, peer, 0, "t", "ok").getBytes(UTF_8), 1000);
		// Waits for the sent chat to be counted; the count becomes 3 while unread stays at the
		// reply's 1.
		assertTrue(Idle.until(() -> onlySession().getCount() == 3));
		assertEquals(1, onlySession().getUnreadCount());
	}

	@Test
	public void messagesSentBackToBackAllArriveInOrder() throws Exception {
		MessageService binder = startConnected();
		for (int i = 1; i <= 3; i++) {
			// Three sends in a row with no wait between them.
			binder.send(peer, ("{\"n\":" + i + "}").getBytes(UTF_8), 500);
		}
		// All three frames are in the peer's item, in send order.
		assertArrayEquals(new String[] { "500", "{\"n\":1}", "500", "{\"n\":2}", "500", "{\"n\":3}" }, get(peer));

		for (int i = 1; i <= 3; i++) {
			// Three frames are appended to this device's item before any of them is read.
			append(device, 3000, "{\"m\":" + i + "}");
		}
		// Each frame becomes its own APPDEFINE broadcast, in the order it was appended.
		assertTrue(Idle.until(() -> broadcasts(APPDEFINE).size() == 3));
		assertEquals(Arrays.asList("{\"m\":1}", "{\"m\":2}", "{\"m\":3}"), broadcasts(APPDEFINE));
	}

	@Test
	public void releaseKeepsUnsentMessagesForTheNextStartWhichSendsThemOnce() throws Exception {
		TodayService service = create();
		MessageService binder = bind(service);
		service.onStartCommand(login(), 0, 1);
		// After release the service is disconnected, so the send below is held back.
		binder.release();
		String body = "{\"n\":\"later\"}";
		binder.send(peer, body.getBytes(UTF_8), 500);
		// Nothing has reached the peer yet; get returns null when the key has no item.
		assertNull(get(peer));
		// Starting again sends the held message once and broadcasts it, leaving the queue table
		// empty.
		service.onStartCommand(login(), 0, 2);
		assertArrayEquals(new String[] { "500", body }, get(peer));
		assertEquals(Arrays.asList(body), broadcasts(NOTIFICATION));
		assertTrue(queue().findAll(null).isEmpty());

		// stopping the service stores what is unsent; a new one started on the stored token sends it
		binder.release();
		binder.send("other-" + run, body.getBytes(UTF_8), 500);
		// Destroying the service writes the unsent message to the queue table with its key, flags
		// and body.
		services.get(0).destroy();
		List<TodayQueueInfo> rows = queue().findAll(null);
		assertEquals(1, rows.size());
		assertEquals("other-" + run, rows.get(0).getSendTo());
		assertEquals(500, rows.get(0).getFlags());
		assertEquals(body, rows.get(0).getBody());
		// A new service started with an empty intent uses the stored token and sends the row.
		create().onStartCommand(new Intent(), 0, 1);
		assertArrayEquals(new String[] { "500", body }, get("other-" + run));
		// Two NOTIFICATION broadcasts in all, one for each message actually sent.
		assertEquals(2, broadcasts(NOTIFICATION).size());
		assertTrue(queue().findAll(null).isEmpty());
	}

	private TodayService create() {
		// create() runs only the service's onCreate; each test calls onStartCommand itself.
		ServiceController<TodayService> controller = Robolectric.buildService(TodayService.class).create();
		services.add(controller);
		return controller.get();
	}

	private static MessageService bind(TodayService service) {
		// Wraps the binder returned by onBind as the AIDL interface.
		return MessageService.Stub.asInterface(service.onBind(new Intent()));
	}

	private Intent login() {
		// Token, device and user id together; 1001 is the user id the first test expects to find
		// stored.
		return new Intent(app, TodayService.class).putExtra(TodayService.TODAY_TOKEN, "tok-" + run)
				.putExtra(TodayService.TODAY_DEVICE, device).putExtra(TodayService.TODAY_USERID, "1001");
	}

	private MessageService startConnected() {
		TodayService service = create();
		service.onStartCommand(login(), 0, 1);
		return bind(service);
	}

	/** The other side sends a message to this device; returns the broadcast it becomes. */
	private Intent deliver(int flags, String body) throws IOException {
		// Counts the broadcasts made before the frame is sent, so the one returned is the first
		// the frame caused.
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		final int before = sent.size();
		append(device, flags, body);
		// Delivery is awaited with Idle.until rather than assumed to be immediate.
		assertTrue(Idle.until(() -> sent.size() > before));
		return sent.get(before);
	}

	private List<String> broadcasts(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		List<String> got = new ArrayList<String>();
		// Keeps send order, so callers can assert on it.
		for (int i = 0; i < sent.size(); i++) {
			if (action.equals(sent.get(i).getAction())) {
				got.add(sent.get(i).getStringExtra("MESSAGE"));
			}
		}
		return got;
	}

	private static String chat(String from, String to, int type, String title, String body) throws Exception {
		// Chat JSON in the shape the service parses; these tests use type 0 for text, 1 for a
		// picture and 4 for a video.
		return new JSONObject().put("fromKey", from).put("sendKey", to).put("type", type).put("title", title)
				.put("body", body).toString();
	}

	private OverallInfo onlySession() {
		List<OverallInfo> all = sessions().findAll(null);
		// Fails unless exactly one session exists.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private void assertStoredFile(ChatMessageInfo msg, String folder, String ext, byte[] content) throws IOException {
		assertTrue(msg.getExternal());
		// The body must start with the external store path followed by the folder.
		assertTrue(msg.getBody(), msg.getBody().startsWith(app.getExteranlStorePath() + folder));
		assertTrue(msg.getBody().endsWith(ext));
		// The file must hold exactly the decoded bytes.
		assertArrayEquals(content, Files.readAllBytes(new File(msg.getBody()).toPath()));
	}

	private TokenProvider tokens() {
		return (TokenProvider) app.lookupProvider(TokenInfo.class);
	}

	@SuppressWarnings("unchecked")
	private AbstractProvider<TodayQueueInfo> queue() {
		return (AbstractProvider<TodayQueueInfo>) app.lookupProvider(TodayQueueInfo.class);
	}

	private OverallProvider sessions() {
		return (OverallProvider) app.lookupProvider(OverallInfo.class);
	}

	private ChatMessageProvider chats() {
		return (ChatMessageProvider) app.lookupProvider(ChatMessageInfo.class);
	}

	/** The other side sends to key as the app does: a frame "<flags> <length>\r\n<body>" appended to key's item. */
	private static void append(String key, int flags, String body) throws IOException {
		// The length in the frame counts bytes, not chars.
		byte[] data = body.getBytes(UTF_8);
		// For flags 500 and body {"n":1}, the head is "500 7\r\n", 7 bytes, so the command below
		// states 14.
		byte[] head = (flags + " " + data.length + "\r\n").getBytes(UTF_8);
		try (Socket s = new Socket("127.0.0.1", TestServers.MEMCACHED_PORT)) {
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// append succeeds only when the key already has an item; on any other reply the loop
			// retries with add, which creates the item.
			for (String cmd : new String[] { "append", "add" }) {
				// Storage command with the key, item flags 0, no expiry, then the byte count of
				// head plus body; message flags live in the frame head, not in the item flags.
				out.write((cmd + " " + key + " 0 0 " + (head.length + data.length) + "\r\n").getBytes(UTF_8));
				out.write(head);
				out.write(data);
				out.write("\r\n".getBytes(UTF_8));
				// If add is refused as well, the loop ends and the test fails.
				if ("STORED".equals(line(in))) {
					return;
				}
			}
			fail("not stored");
		}
	}

	/** What the app sent to key and is unread: the flags and body of each message in order, or null. */
	private static String[] get(String key) throws IOException {
		try (Socket s = new Socket("127.0.0.1", TestServers.MEMCACHED_PORT)) {
			s.getOutputStream().write(("get " + key + "\r\n").getBytes(UTF_8));
			DataInputStream in = new DataInputStream(s.getInputStream());
			// Memcached answers VALUE <key> <flags> <bytes>, or END when the key has no item.
			String[] head = line(in).split(" ");
			if (!"VALUE".equals(head[0])) {
				return null;
			}
			// head[3] is the item's byte count.
			byte[] data = new byte[Integer.parseInt(head[3])];
			in.readFully(data);
			List<String> got = new ArrayList<String>();
			for (int pos = 0; pos < data.length;) {
				// The frame head before the first newline is ASCII, so the char index found in the
				// decoded rest equals the byte offset.
				int nl = new String(data, pos, data.length - pos, UTF_8).indexOf('\n') + pos;
				// Stops one byte short of the newline to drop the \r; frame[0] is the flags and
				// frame[1] the body length.
				String[] frame = new String(data, pos, nl - pos - 1, UTF_8).split(" ");
				int len = Integer.parseInt(frame[1]);
				got.add(frame[0]);
				got.add(new String(data, nl + 1, len, UTF_8));
				// For "500 7\r\n{"n":1}" at pos 0, nl is 6, the body is bytes 7 to 13, and the
				// next pos is 14.
				pos = nl + 1 + len;
			}
			return got.toArray(new String[0]);
		}
	}

	@SuppressWarnings("deprecation")
	private static String line(DataInputStream in) throws IOException {
		// Returns the line without its \r\n; used only for memcached's ASCII reply lines.
		return in.readLine();
	}
}
