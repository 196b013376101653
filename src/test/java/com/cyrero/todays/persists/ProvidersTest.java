/*
 * Exercises the persistence providers under Robolectric against the app's database helper. It
 * covers chat messages, overall sessions, tokens, the today queue, the sync queue and a bean
 * defined in the test itself. Each test gets a provider either from the application or by building
 * an anonymous AbstractProvider with its key-column array. It stores beans, then checks what
 * finders, raw queries and deletes return. Stores are expected to write generated keys back into
 * the bean, so later steps read ids from the same objects they stored. Within a test the rows
 * build up step by step, so every count depends on the stores before it.
 */
package com.cyrero.todays.persists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrero.todays.TodaysTestApplication;
import com.cyrero.todays.beans.ChatMessageInfo;
import com.cyrero.todays.beans.OverallInfo;
import com.cyrero.todays.beans.TodayQueueInfo;
import com.cyrero.todays.connector.SyncObjectQueueInfo;
import com.cyrero.todays.utils.BaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TodaysTestApplication.class)
public class ProvidersTest {
	/**
	 * Set before each test; it hands out the registered providers and the shared DatabaseHelper.
	 */
	private BaseApplication app;

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void storeInsertsThenUpdatesByKeyAndFinds() {
		// Cast to reach the chat-specific finders used below.
		ChatMessageProvider p = (ChatMessageProvider) app.lookupProvider(ChatMessageInfo.class);
		ChatMessageInfo first = message(1, 0, "hello", false);
		p.store(first);
		// the long key left at 0 and the String LocalId left null are assigned and written back
		assertTrue(first.getMessageId() > 0);
		assertNotNull(first.getLocalId());

		// Same MessageId as the first row but a different LocalId, so this store must update that
		// row rather than insert one.
		ChatMessageInfo edit = message(1, 0, "hello again", true);
		edit.setMessageId(first.getMessageId());
		edit.setLocalId("other");
		p.store(edit);
		// The row's existing LocalId wins over "other" and is written back into the edited bean.
		assertEquals(first.getLocalId(), edit.getLocalId());
		ChatMessageInfo stored = p.findById(edit);
		assertEquals("hello again", stored.getBody());
		assertEquals(first.getLocalId(), stored.getLocalId());

		// Three rows in session 2, plus the edited row in session 1, make the four rows counted
		// next.
		for (String body : new String[] { "b", "c", "d" }) {
			p.store(message(2, 0, body, false));
		}
		assertEquals(4, p.findAll(null).size());
		assertEquals(3, p.findListById("SessionId", "2").size());
		// Ordered by MessageId, session 2 holds b, c, d; the arguments 1 and 2 give the two rows
		// after the first, which are c and d.
		assertEquals(Arrays.asList("c", "d"),
				bodies(p.findListByCondition("SessionId = ?", new String[] { "2" }, "MessageId ASC", 1, 2)));
		// Only the edited message was stored with processed true, and the query expects it back
		// for the value "1".
		assertEquals(Arrays.asList("hello again"),
				bodies(p.query("SELECT * FROM ChatMessageInfo WHERE Processed = ?", new String[] { "1" })));
		// Delete goes by the key, so the row is gone and three of the four remain.
		p.delete(stored);
		assertNull(p.findById(stored));
		assertEquals(3, p.findAll(null).size());
	}

	@Test
	public void storeReportsAFailedInsert() {
		// An empty anonymous subclass builds a provider keyed on LocalId instead of the chat
		// provider's own key.
		AbstractProvider<ChatMessageInfo> byLocalId = new AbstractProvider<ChatMessageInfo>(app.getDatabaseHelper(),
				ChatMessageInfo.class, new String[] { "LocalId" }) {
		};
		ChatMessageInfo first = message(1, 0, "a", false);
		// A successful store returns "OK".
		assertEquals("OK", byLocalId.store(first));
		// a new LocalId with a MessageId already taken: the insert breaks the primary key
		ChatMessageInfo clash = message(1, 0, "b", false);
		clash.setMessageId(first.getMessageId());
		// A failed insert makes store return null and leaves no extra row.
		assertNull(byLocalId.store(clash));
		assertEquals(1, byLocalId.findAll(null).size());
	}

	/** The lock's holder opens the database again while another thread waits for it. */
	@Test
	public void reopenWhileAnotherThreadWaitsDoesNotHang() throws Exception {
		// The holder takes the writable database and starts the waiter, whose open must block. The
		// holder then opens the database a second time and closes both handles. The waiter should
		// get through once the holder's last close releases it.
		DatabaseHelper helper = app.getDatabaseHelper();
		Thread waiter = new Thread(() -> DatabaseHelper.closeDatabase(helper.getWritableDatabase()));
		Thread holder = new Thread(() -> {
			SQLiteDatabase db = helper.getWritableDatabase();
			waiter.start();
			// Spin until the waiter is parked inside getWritableDatabase, so the reopen really
			// happens while another thread waits.
			while (waiter.getState() != Thread.State.WAITING) {
				Thread.yield();
			}
			// The second open comes from the thread that already holds the database and must not
			// block.
			DatabaseHelper.closeDatabase(helper.getReadableDatabase());
			DatabaseHelper.closeDatabase(db);
		});
		// Daemon threads keep a deadlock from holding the JVM open after the test fails.
		holder.setDaemon(true);
		waiter.setDaemon(true);
		holder.start();
		// Timed joins turn a hang into a failed assertion instead of a stuck run.
		holder.join(5000);
		waiter.join(5000);
		assertFalse(holder.isAlive() || waiter.isAlive());
	}

	@Test
	public void columnsRoundTripPerTypeAndUnpersistedGetterHasNone() {
		DatabaseHelper helper = app.getDatabaseHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Builds a table for Sample from its getters; closing in finally releases the helper
			// even if creation throws.
			helper.createTable(Sample.class, db);
		} finally {
			DatabaseHelper.closeDatabase(db);
		}
		// Rows are keyed by Name, so findById below locates the row by "s1".
		AbstractProvider<Sample> p = new AbstractProvider<Sample>(helper, Sample.class, new String[] { "Name" }) {
		};
		Sample s = new Sample();
		s.setName("s1");
		// The trailing 123 milliseconds check that the date keeps millisecond precision.
		s.setMoment(new Date(1400000000123L));
		s.setEnabled(true);
		s.setCount(-7);
		// 2 to the 40th lies outside int range, so a column narrowed to int would fail the check.
		s.setTotal(1L << 40);
		// 2.75 and 1234567.125 are exact in binary, which is why the checks below allow a delta of
		// zero.
		s.setRatio(2.75f);
		s.setAmount(1234567.125);
		p.store(s);

		Sample r = p.findById(s);
		assertEquals(s.getMoment(), r.getMoment());
		assertTrue(r.getEnabled());
		assertEquals(-7, r.getCount());
		assertEquals(1L << 40, r.getTotal());
		assertEquals(2.75f, r.getRatio(), 0f);
		assertEquals(1234567.125, r.getAmount(), 0d);

		db = helper.getWritableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT * FROM Sample", null);
			// Seven columns for the seven getter and setter pairs; the getter marked
			// @PersistField(false) gets no column.
			assertEquals(7, c.getColumnCount());
			assertEquals(-1, c.getColumnIndex("Label"));
			c.close();
		} finally {
			DatabaseHelper.closeDatabase(db);
		}
	}

	@Test
	public void chatSessionQueriesAndOverallSession() {
		ChatMessageProvider p = (ChatMessageProvider) app.lookupProvider(ChatMessageInfo.class);
		long[] ids = new long[4];
		for (int i = 0; i < 4; i++) {
			// Session 5 gets m0 to m3; only m1 has type 1 and only m0 is processed.
			ChatMessageInfo m = message(5, i == 1 ? 1 : 0, "m" + i, i == 0);
			p.store(m);
			ids[i] = m.getMessageId();
		}
		// A second session shows that each query filters by session.
		p.store(message(6, 0, "other", false));
		// Newest first, by descending MessageId.
		assertEquals(Arrays.asList("m3", "m2", "m1", "m0"), bodies(p.findBySession(5)));
		assertEquals(Arrays.asList("m1"), bodies(p.findBySession(5, 1)));
		// Start -1 with count 2 gives the two newest messages; a real id as the start gives the
		// two messages older than it.
		assertEquals(Arrays.asList("m3", "m2"), bodies(p.findBySession(5, -1, 2)));
		assertEquals(Arrays.asList("m2", "m1"), bodies(p.findBySession(5, ids[3], 2)));
		// Unread means unprocessed, listed oldest first, so m0 is absent.
		assertEquals(Arrays.asList("m1", "m2", "m3"), bodies(p.findUnreadMessageBySession(5)));
		// Marks only session 5, so the one message in session 6 stays unread.
		p.updateUnreadMessageToRead(5);
		assertTrue(p.findUnreadMessageBySession(5).isEmpty());
		assertEquals(1, p.findUnreadMessageBySession(6).size());

		OverallProvider o = (OverallProvider) app.lookupProvider(OverallInfo.class);
		OverallInfo session = new OverallInfo();
		session.setFromKey("1001");
		session.setSendKey("1002");
		o.store(session);
		// The from and send keys are matched in that order, so the swapped pair finds nothing.
		assertEquals(session.getOverallId(), o.findBySession("1001", "1002").getOverallId());
		assertNull(o.findBySession("1002", "1001"));
	}

	@Test
	public void tokenKeepsOneRowAndTodayQueueEmpties() {
		TokenProvider t = (TokenProvider) app.lookupProvider(TokenInfo.class);
		// Store returns the device id, and a second store replaces the first row, leaving only one
		// row.
		assertEquals("dev-1", t.store(token("dev-1", "tok-1")));
		t.store(token("dev-2", "tok-2"));
		assertEquals(1, t.findListById("", "").size());
		// With a single row, findById ignores its argument, and null is accepted.
		assertEquals("tok-2", t.findById(null).getToken());

		TodayQueueProvider q = (TodayQueueProvider) app.lookupProvider(TodayQueueInfo.class);
		TodayQueueInfo m = new TodayQueueInfo();
		m.setSendTo("dev-9");
		m.setBody("hi");
		q.store(m);
		// Store assigns the queue id.
		assertTrue(m.getQueueId() > 0);
		q.deleteAllRecords();
		assertTrue(q.findAll(null).isEmpty());
	}

	@Test
	public void syncQueuePendingRowsSoftDeleteAndVersion() {
		SyncObjectQueueProvider p = (SyncObjectQueueProvider) app.lookupProvider(SyncObjectQueueInfo.class);
		// Rights id 0 marks a row as pending; s3 starts with 1 and so is never listed.
		SyncObjectQueueInfo first = queued("s1", "g1", 0L);
		p.store(first);
		assertNotNull(first.getSyncSequenceId());
		p.store(queued("s2", "g2", 0L));
		p.store(queued("s3", "g3", 1L));
		assertEquals(2, p.findListByCount(10).size());
		// The count caps the number of pending rows returned.
		assertEquals(1, p.findListByCount(1).size());

		// Delete is soft: the row stays but its rights id becomes 1, which takes it out of the
		// pending list.
		p.deleteBySyncId("s1");
		List<SyncObjectQueueInfo> pending = p.findListByCount(10);
		assertEquals(1, pending.size());
		assertEquals("s2", pending.get(0).getSyncId());
		assertEquals(Long.valueOf(1), p.findBySyncId("s1").getRightsId());
		assertNull(p.findBySyncId("none"));

		// Matches both entity type and global id; the helper stores every row as "Note".
		assertEquals("s2", p.findSyncObjectQueueInfoByEntityType("Note", "g2").getSyncId());
		assertNull(p.findSyncObjectQueueInfoByEntityType("Task", "g2"));
		p.updateToNewVersion("s2", 5);
		assertEquals(Integer.valueOf(5), p.findBySyncId("s2").getEntityVersion());
	}

	@Test
	public void nextSequenceCountsUpPerSyncType() {
		// Any provider will do: the sequence is counted per type name on the given database,
		// starting at 1.
		AbstractProvider<?> p = (AbstractProvider<?>) app.lookupProvider(OverallInfo.class);
		SQLiteDatabase db = app.getDatabaseHelper().getWritableDatabase();
		try {
			assertEquals(1, p.getNextSequence("Note", db));
			assertEquals(2, p.getNextSequence("Note", db));
			assertEquals(1, p.getNextSequence("Task", db));
			assertEquals(3, p.getNextSequence("Note", db));
		} finally {
			DatabaseHelper.closeDatabase(db);
		}
	}

	/**
	 * Leaves the key and LocalId unset, so store assigns them.
	 */
	private static ChatMessageInfo message(long session, int type, String body, boolean processed) {
		ChatMessageInfo m = new ChatMessageInfo();
		m.setSessionId(session);
		m.setType(type);
		m.setBody(body);
		m.setProcessed(processed);
		return m;
	}

	/**
	 * Reduces messages to their bodies so that order can be compared with a plain list.
	 */
	private static List<String> bodies(List<ChatMessageInfo> messages) {
		List<String> out = new ArrayList<String>();
		for (ChatMessageInfo m : messages) {
			out.add(m.getBody());
		}
		return out;
	}

	private static TokenInfo token(String device, String token) {
		TokenInfo t = new TokenInfo();
		t.setDeviceId(device);
		t.setToken(token);
		return t;
	}

	/**
	 * Every queued row is a "Note" at version 1, stamped with the current time.
	 */
	private static SyncObjectQueueInfo queued(String syncId, String globalId, long rightsId) {
		SyncObjectQueueInfo q = new SyncObjectQueueInfo();
		q.setSyncId(syncId);
		q.setGlobalId(globalId);
		q.setEntityType("Note");
		q.setEntityVersion(1);
		q.setRightsId(rightsId);
		q.setUpdateTime(new Date());
		return q;
	}

	/** A caller's bean with a column of each type, and a getter kept out of the table. */
	public static class Sample {
		private String name;
		private Date moment;
		private boolean enabled;
		private int count;
		private long total;
		private float ratio;
		private double amount;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getMoment() { return moment; }
		public void setMoment(Date moment) { this.moment = moment; }
		public boolean getEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public long getTotal() { return total; }
		public void setTotal(long total) { this.total = total; }
		public float getRatio() { return ratio; }
		public void setRatio(float ratio) { this.ratio = ratio; }
		public double getAmount() { return amount; }
		public void setAmount(double amount) { this.amount = amount; }

		@PersistField(false)
		public String getLabel() { return name + "!"; }
	}
}
