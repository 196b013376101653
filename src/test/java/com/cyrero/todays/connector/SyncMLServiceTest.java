/*
 * Runs SyncMLService end to end against the app server, with one app playing device A or device B
 * through use(), which swaps the device id, database and registered providers. Tests store notes,
 * queue their changes with addSyncObjectToQueue, run doSyncProcedure on one device, then switch
 * devices and sync again to check what arrived. Paged cuts pages to two and records each posted
 * body, so page counts and statuses can be checked. The server starts once for the class, and the
 * per-instance run id keeps the device ids of tests sharing it apart.
 */
package com.cyrero.todays.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.cyrero.todays.TodaysTestApplication;
import com.cyrero.todays.beans.AbstractBaseSync;
import com.cyrero.todays.persists.AbstractProvider;
import com.cyrero.todays.persists.DatabaseHelper;
import com.cyrero.todays.persists.SyncObjectQueueProvider;
import com.cyrero.todays.utils.BaseApplication;
import com.cyrero.wiseface.TestServers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Two devices syncing through the stand-in server's api/sync: each is this app under its own device
 * id and database, with a Note entity and provider registered as the framework's caller does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TodaysTestApplication.class)
public class SyncMLServiceTest {
	private BaseApplication app;
	/**
	 * A fresh suffix for each test instance, so every test's devices are new to the shared server.
	 */
	private final String run = UUID.randomUUID().toString();

	@BeforeClass
	public static void startServer() {
		TestServers.startAppServer();
	}

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void queuedChangesGoUpAndReachTheOtherDeviceInPages() {
		// B syncs once, before A has posted anything.
		use("B");
		new SyncMLService(app).doSyncProcedure();

		AbstractProvider<Note> notesA = use("A");
		for (String title : new String[] { "one", "two", "three" }) {
			Note n = new Note();
			n.setTitle(title);
			notesA.store(n);
			SyncMLService.addSyncObjectToQueue(app, "Note", "Add", n);
		}
		SyncObjectQueueProvider queueA = queue();
		// Three Adds are queued and nothing has synced yet, so all three are pending.
		assertEquals(3, queueA.findListByCount(10).size());
		Paged syncA = new Paged(app);
		syncA.doSyncProcedure();
		assertEquals(0, queueA.findListByCount(10).size());
		// With two changes per page, the three queued changes took three posts, after which
		// nothing is pending.
		assertEquals(3, syncA.bodies.size());

		AbstractProvider<Note> notesB = use("B");
		Paged syncB = new Paged(app);
		syncB.doSyncProcedure();
		assertEquals(3, syncB.bodies.size());
		// Sorted by title the three are one, three, two, so index 1 is "three".
		List<Note> got = notesB.findAll("Title");
		assertEquals(3, got.size());
		assertEquals("three", got.get(1).getTitle());
		// B records each object it received in its queue table, keyed by type and global id,
		// linking it to B's local id with rights id 1 and version 1.
		SyncObjectQueueInfo recorded = queue().findSyncObjectQueueInfoByEntityType("Note", got.get(1).getGlobalId());
		assertEquals(got.get(1).getLocalId(), recorded.getLocalId());
		assertEquals(Long.valueOf(1), recorded.getRightsId());
		assertEquals(Integer.valueOf(1), recorded.getEntityVersion());

		// The broadcast's MESSAGE lists the entity types the sync changed, here only Note.
		syncB.sendBroadcast();
		Intent sent = last(shadowOf(app).getBroadcastIntents());
		assertEquals("com.cyrero.todays.broadcast.SYNC", sent.getAction());
		assertEquals("[Note]", sent.getStringExtra("MESSAGE"));
	}

	@Test
	public void editsOfASyncedObjectGoUpOnceAndReachTheOtherDeviceAsOneObject() {
		use("B");
		new SyncMLService(app).doSyncProcedure();
		AbstractProvider<Note> notesA = use("A");
		Note n = new Note();
		n.setTitle("buy milk");
		notesA.store(n);
		SyncMLService.addSyncObjectToQueue(app, "Note", "Add", n);
		// After this sync nothing is pending, so the edits below are edits of an object already on
		// the server.
		new SyncMLService(app).doSyncProcedure();
		assertTrue(queue().findListByCount(10).isEmpty());
		for (String title : new String[] { "buy oat milk", "buy oat milk x2" }) {
			Note edit = notesA.findByLocalId(n.getLocalId());
			edit.setTitle(title);
			notesA.store(edit);
			SyncMLService.addSyncObjectToQueue(app, "Note", "Upd", edit);
		}
		// Both Upd calls fold into the one queued entry; its version went from 1 on the Add to 3
		// after two edits.
		List<SyncObjectQueueInfo> queued = queue().findListByCount(10);
		assertEquals(1, queued.size());
		assertEquals(Integer.valueOf(3), queued.get(0).getEntityVersion());
		new SyncMLService(app).doSyncProcedure();
		assertTrue(queue().findListByCount(10).isEmpty());

		AbstractProvider<Note> notesB = use("B");
		new SyncMLService(app).doSyncProcedure();
		// B receives one Note carrying the last edit, not one object per edit.
		List<Note> got = notesB.findAll(null);
		assertEquals(1, got.size());
		assertEquals("buy oat milk x2", got.get(0).getTitle());
	}

	@Test
	public void resentChangeIsAnsweredExistWithTheStoredGlobalId() throws Exception {
		AbstractProvider<Note> notes = use("A");
		Note n = new Note();
		n.setTitle("twice");
		notes.store(n);
		SyncMLService.addSyncObjectToQueue(app, "Note", "Add", n);

		SyncMLService sync = new SyncMLService(app);
		SyncInfo page = new SyncInfo();
		page.setDeviceId(sync.getDeviceId());
		List<SyncObject> cmds = new ArrayList<SyncObject>();
		// Fills cmds with up to 10 queued changes, here the single Add, so the same page can be
		// posted twice by hand.
		sync.fetchSyncRequest(10, cmds);
		page.setRequest(cmds);
		// the reply to the first post is lost, so the change is sent again
		JSONObject ok = sync.doHttpRequest(page).getJSONArray("formData").getJSONObject(0)
				.getJSONArray("response").getJSONObject(0);
		// The same page, with the same syncId, posted a second time.
		JSONObject again = sync.doHttpRequest(page).getJSONArray("formData").getJSONObject(0);
		assertEquals(SyncStatus.STATUS_EXIST, again.getJSONArray("response").getJSONObject(0).getInt("status"));

		// Applying only the EXIST reply writes the global id from the first, unread reply into
		// both the queue entry and the note, and clears the pending entry.
		sync.doProcessSyncInfo(again, new SyncInfo());
		String globalId = ok.getString("globalId");
		assertEquals(globalId, queue().findBySyncId(ok.getString("syncId")).getGlobalId());
		assertEquals(globalId, notes.findByLocalId(n.getLocalId()).getGlobalId());
		assertTrue("an EXIST answer leaves the queue", queue().findListByCount(10).isEmpty());
	}

	@Test
	public void replyForAnotherDeviceAppliesNothingAndUnknownTypeIsNotExist() throws Exception {
		AbstractProvider<Note> notesB = use("B");
		SyncMLService syncB = new SyncMLService(app);
		JSONObject foreign = new JSONObject().put("deviceId", "someone-else").put("completed", false)
				.put("request", new JSONArray().put(new JSONObject().put("syncId", "x1")
						.put("entityType", "Note").put("operation", "Add").put("version", 1)
						.put("entity", new JSONObject().put("title", "stray"))));
		// A reply addressed to another device id returns true and stores nothing, even though it
		// says completed false.
		assertTrue(syncB.doProcessSyncInfo(foreign, new SyncInfo()));
		assertTrue(notesB.findAll(null).isEmpty());
		syncB.doSyncProcedure();

		// device A carries a type that B has no provider for
		AbstractProvider<Note> notesA = use("A");
		// Gadget is registered on A only; use("B") releases providers, so B has none for that
		// type.
		app.registerProvider("Gadget", notesA);
		Note n = new Note();
		n.setTitle("gadget");
		notesA.store(n);
		SyncMLService.addSyncObjectToQueue(app, "Gadget", "Add", n);
		new SyncMLService(app).doSyncProcedure();

		use("B");
		Paged paged = new Paged(app);
		paged.doSyncProcedure();
		// B's sync took two posts; the second carries B's status for the Gadget change.
		assertEquals(2, paged.bodies.size());
		JSONObject status = new JSONObject(paged.bodies.get(1)).getJSONArray("response").getJSONObject(0);
		// B answers a type it has no provider for with STATUS_NOT_EXIST.
		assertEquals(SyncStatus.STATUS_NOT_EXIST, status.getInt("status"));
		assertTrue(notesB.findAll(null).isEmpty());
		paged.sendBroadcast();
		// Nothing was stored, and sendBroadcast sent nothing.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void pageWithAChangeAfterAnEmptyPageIsNotCompleted() throws Exception {
		use("A");
		SyncMLService sync = new SyncMLService(app);
		SyncInfo page = new SyncInfo();
		JSONObject reply = new JSONObject().put("deviceId", sync.getDeviceId()).put("completed", false);
		// A reply for this device with completed false and no request returns false.
		assertFalse(sync.doProcessSyncInfo(reply, page));
		// Now marked completed, but it carries a change.
		reply.put("completed", true).put("request", new JSONArray().put(new JSONObject().put("syncId", "x2")
				.put("entityType", "Note").put("operation", "Add").put("version", 1)
				.put("entity", new JSONObject().put("title", "late"))));
		// its status still has to go up
		assertFalse(sync.doProcessSyncInfo(reply, page));
	}

	/** Makes the app one device: its id, its own database, and the providers a caller registers. */
	private AbstractProvider<Note> use(String device) {
		// Drops the previous device's providers first, so a test can switch between A and B
		// without their stores mixing.
		app.releaseProviders();
		app.setDeviceId(device + "-" + run);
		// Each device gets its own database file, so B never reads A's notes or queue.
		DatabaseHelper helper = new NoteDatabaseHelper(app, "device-" + device + ".db");
		// Registers the framework's own providers on this helper, including the queue that queue()
		// looks up.
		app.onCreateProviders(helper);
		// Notes are keyed by LocalId.
		AbstractProvider<Note> notes = new AbstractProvider<Note>(helper, Note.class, new String[] { "LocalId" }) {
		};
		app.registerProvider(Note.class, notes);
		return notes;
	}

	private SyncObjectQueueProvider queue() {
		return (SyncObjectQueueProvider) app.lookupProvider(SyncObjectQueueInfo.class);
	}

	private static Intent last(List<Intent> intents) {
		// Fails with an assertion when nothing was broadcast, instead of throwing on index -1.
		assertFalse(intents.isEmpty());
		return intents.get(intents.size() - 1);
	}

	/** The caller's synced entity. */
	public static class Note extends AbstractBaseSync {
		private String title;

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		/**
		 * Exposes the inherited globalId so tests can read what sync assigned.
		 */
		public String getGlobalId() { return globalId; }
		public void setGlobalId(String globalId) { this.globalId = globalId; }
	}

	static class NoteDatabaseHelper extends DatabaseHelper {
		NoteDatabaseHelper(Context context, String name) {
			super(context, name);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Framework tables first, then the Note table the sync writes into.
			super.onCreate(db);
			createTable(Note.class, db);
		}
	}

	/** Syncs in pages of two, keeping each request body it posts. */
	static class Paged extends SyncMLService {
		final List<String> bodies = new ArrayList<String>();

		Paged(Context ctx) {
			super(ctx);
		}

		@Override
		public int getRowCountPerRequest() {
			// Two changes per page, so three changes need more than one post.
			return 2;
		}

		@Override
		protected String toRequestBody(SyncInfo syncinfo) {
			// Records each body exactly as it is sent.
			String body = super.toRequestBody(syncinfo);
			bodies.add(body);
			return body;
		}
	}
}
