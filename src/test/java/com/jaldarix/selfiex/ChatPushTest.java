/*
 * Robolectric tests that drive the app's chat list, chat room, push handling and notification list
 * against one backend that Host starts in-process for the whole class. Each test signs up fresh
 * members over HTTP and acts for the other side with direct POSTs. It then works the app's own
 * views and checks the outcome both on screen and by reading the server or the local channels
 * table. The backend's push sender is swapped for a queue of (device id, message) pairs, and
 * deliverPushes replays them through the GCM receiver and intent service as the system would.
 * startBackend runs once before all tests, and setUp runs before each one to rebind the store and
 * empty the queue.
 */
package com.jaldarix.selfiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

	/**
	 * The single backend shared by every test in the class, from startBackend until stopBackend.
	 */
	private static Backend backend;
	/**
	 * Counter behind member's e-mail addresses, so each sign-up on the shared backend gets an
	 * address no earlier test has used.
	 */
	private static int sSeq;
	/**
	 * Pushes the backend sent, as {device id, message}, in send order. It is filled by the
	 * backend's push hook and drained by deliverPushes, which can run on different threads without
	 * locking.
	 */
	private static final ConcurrentLinkedQueue<String[]> sPushes = new ConcurrentLinkedQueue<String[]>();

	/** The device's geocoder: every place it is asked about is "12 Harbour Road". */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Reporting a geocoder as present lets the app look up the picked place's address instead
		 * of skipping the lookup.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "12 Harbour Road");
			a.setLatitude(latitude);
			a.setLongitude(longitude);
			return new ArrayList<Address>(Arrays.asList(a));
		}
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		// The backend must be running before any helper posts to it; each test's members and chats
		// live on it.
		backend = Host.startBackend();
		// Replaces the real push sender: nothing leaves the process, and each push waits in
		// sPushes until a test delivers it.
		backend.push = new Backend.Push() {
			public void send(String deviceId, String msg) {
				sPushes.add(new String[] { deviceId, msg });
			}
		};
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void setUp() {
		// Pushes left over from an earlier test are dropped here, so a test's deliverPushes count
		// covers only its own sends.
		Host.bindStore();
		sPushes.clear();
	}

	// ---- helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A member signed up over HTTP: {id, access key, e-mail}. */
	private static String[] member(String name) throws Exception {
		String email = "chat" + (++sSeq) + "@example.com";
		JSONObject m = Host.member(backend, email, name);
		return new String[] { m.getString("user_id"), m.getString("access_key"), email };
	}

	/** A POST as that member's device. */
	private static JSONObject as(String[] m, String path, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		all[0] = "user_id";
		all[1] = m[0];
		all[2] = "access_key";
		all[3] = m[1];
		// Copies the caller's pairs after the four credential slots, keeping their order.
		System.arraycopy(kv, 0, all, 4, kv.length);
		return Host.post(backend, path, all);
	}

	/** The member posts a selfie (a multipart upload as the camera screen sends it); its photo id. */
	private static String selfie(String[] m) throws Exception {
		// Sends an empty extra-field list and a tiny fixed image body; the server's photo_id is
		// what likes and notifications refer to.
		return Host.upload(backend, "photo/selfie_regist", m[0], m[1], new String[0], "photo", "me.jpg",
				new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 }).getString("photo_id");
	}

	/** The member buys a swap ticket (the store's receipt handed to the server). */
	private static void ticket(String[] m) throws Exception {
		// Two steps in order: parity returns a code that the charge call must send back along with
		// the same item and a receipt unique to the member.
		String code = as(m, "user/pay/parity", "pay_item", "item_01").getString("codeParity");
		as(m, "user/pay/charge", "pay_item", "item_01", "codeParity", code, "receipt_code", "r-" + m[0]);
	}

	/** The chat the other member opens with me, with a message of theirs in it; its id. */
	private static String chatFrom(String[] other, String[] me, String text) throws Exception {
		// The other member creates the chat, so it appears in my list as theirs and their message
		// counts as new for me.
		String cid = as(other, "chat/create", "mem_id", me[0]).getString("chat_id");
		send(other, cid, text);
		return cid;
	}

	private static void send(String[] m, String cid, String text) throws Exception {
		// m_type 0 is the plain-text type; reads reports it back as the "0:" prefix.
		as(m, "chat/send", "chat_id", cid, "m_type", "0", "msg", text);
	}

	/** What the member reads of a chat from the server, one line per message: "type:contents". */
	private static List<String> reads(String[] m, String cid) throws Exception {
		// start_id 0 asks for the whole history as this member sees it; after a clear or a local
		// delete, the two members' reads can differ.
		JSONArray msgs = as(m, "chat/recv", "chat_id", cid, "start_id", "0").getJSONArray("msg_list");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < msgs.length(); i++) {
			// Contents come URL-encoded and are decoded as UTF-8, so a message reads back exactly
			// as typed, e.g. "0:hi Ben".
			out.add(msgs.getJSONObject(i).getString("type") + ":" + URLDecoder.decode(msgs.getJSONObject(i).getString("contents"), "UTF-8"));
		}
		return out;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	private static ListView waitRows(final Activity a, final int id, final int n) throws Exception {
		assertTrue("rows shown", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(id);
				// The count must match both in the adapter and in laid-out children, so the rows
				// can be found with getChildAt and read.
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() == n;
			}
		}));
		// Looked up again after the wait, so the caller gets the list as it stands once the rows
		// are laid out.
		return (ListView) a.findViewById(id);
	}

	private static void waitText(final Activity a, final String text) throws Exception {
		assertTrue(text + " shown", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.screen(a).contains(text);
			}
		}));
	}

	private static void waitUntil(String what, Callable<Boolean> c) throws Exception {
		assertTrue(what, Host.waitFor(c));
	}

	/** The row of a list whose view id shows the text. */
	private static View row(ListView list, int id, String text) {
		// Only laid-out children are searched. A hidden TextView is skipped even if it holds the
		// text, so a row type that hides this view never matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (shown(t) && t.getText().toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		// Null when no visible row holds the text; callers that chain findViewById on it expect a
		// match.
		return null;
	}

	/** From the talk tab, taps the chat row at the position and opens its room; waits until it shows n messages. */
	private static SelfieTalk openRoom(Activity main, int position, int n) throws Exception {
		// Tab 3 is the talk tab with the chat list, the same one the list tests open.
		Host.touchTab(main, 3);
		ListView chats = (ListView) main.findViewById(R.id.lstBoard);
		waitUntil("chats listed", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the row at that position is laid out, because clicking needs an
				// actual child view.
				return chats.getChildCount() > position;
			}
		});
		chats.performItemClick(chats.getChildAt(position), position, chats.getItemIdAtPosition(position));
		// The tap only asks to start the room; Host.start builds the activity from that intent so
		// the test can work it.
		SelfieTalk room = (SelfieTalk) Host.start(Host.nextStarted());
		waitRows(room, R.id.lstBoard, n);
		return room;
	}

	private static void type(SelfieTalk room, String text) {
		((EditText) room.findViewById(R.id.edtPost)).setText(text);
		room.findViewById(R.id.btnPost).performClick();
		// A short idle lets the send go out and the row appear before the caller checks.
		Host.idle(100);
	}

	/** Opens the room's attach menu and picks an entry. */
	private static void attach(SelfieTalk room, int item) {
		room.findViewById(R.id.btnAttach).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle(100);
	}

	private static void pickItem(int item) {
		// Clicks an entry of the newest list dialog: in a message's long-press menu 0 copies and 1
		// deletes, and in a not-sent mark's menu 0 resends and 1 deletes.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle(100);
	}

	private static Dialog customDialog() {
		// The newest dialog of any kind; the app's confirm dialogs carry dialog_message,
		// dialog_positive and dialog_negative views.
		return ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog d, int button) {
		d.findViewById(button).performClick();
		Host.idle(100);
	}

	private static String str(int id, Object... args) {
		// Formats the app's own string resource, so assertions follow whatever text the resources
		// hold.
		return app().getString(id, args);
	}

	/** Runs the GCM intents the app's components handed to GCMIntentService, as the system would. */
	private static void runGcmService() {
		// Drains every service start the shadow recorded. Only the app's GCM intent service is
		// run, synchronously through onHandleIntent, and other starts are dropped.
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				// A service is built and created for each intent and handles it on the test
				// thread, so its effects are done when this returns.
				Robolectric.buildService(GCMIntentService.class, i).create().get().onHandleIntent(i);
			}
		}
	}

	/** Hands each push the backend sent to the device to the app through the GCM receiver; returns how many. */
	private static int deliverPushes(String deviceId) {
		// Every queued push is taken off the queue; pushes for other devices are dropped
		// uncounted, so the queue is empty afterwards.
		int n = 0;
		String[] p;
		while ((p = sPushes.poll()) != null) {
			if (p[0].equals(deviceId)) {
				// The payload rides in the "msg" extra of a RECEIVE intent. The receiver only
				// hands it to the intent service, which runGcmService then runs.
				new GCMBroadcastReceiver().onReceive(app(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", p[1]));
				runGcmService();
				n++;
			}
		}
		return n;
	}

	/** The device's notification sound, a media file the player can open. */
	private static void deviceSound() {
		// The media URI is set as the default notification sound so the app has a sound to play
		// when it notifies.
		Uri sound = Uri.parse("content://media/internal/audio/media/1");
		RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION, sound);
		// ShadowMediaPlayer only accepts data sources registered with addMediaInfo; 500 is the
		// duration in milliseconds and 0 the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** What the device reports as the top of its running task. */
	private static void onTop(Activity a) {
		// A single-task list whose top is the given activity. The push tests switch this between
		// MainActivity and the room to get a notification or a read into the open room.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), a.getClass());
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Logs in through the app and lets its GCM registration reach the server (user/device). */
	private static Activity loginWithDevice(final String[] me) throws Exception {
		// All test members share this password.
		Activity main = Host.login(me[2], "secret1");
		waitUntil("device registered", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll runs whatever GCM service starts are pending, so the app's
				// registration can post user/device. The wait ends when the server stores a device
				// id.
				runGcmService();
				return backend.db.user(me[0]).deviceId != null;
			}
		});
		return main;
	}

	// ---- the chat list

	// The talk tab lists the member's chats from the server, keeps them in the channels table, and a row
	// opens its own chat.
	@Test
	public void chatListShowsChatsAndOpensTheTappedOne() throws Exception {
		String[] me = member("Mia");
		String[] bob = member("Bob");
		String[] cat = member("Cat");
		String bobChat = chatFrom(bob, me, "hi from Bob");
		// Waiting more than a second gives the two chats clearly different times; the assertions
		// below expect the later chat, Cat's, in row 0.
		Thread.sleep(1100);
		String catChat = chatFrom(cat, me, "hi from Cat");

		Activity main = Host.login(me[2], "secret1");
		Host.touchTab(main, 3);
		ListView list = waitRows(main, R.id.lstBoard, 2);

		assertEquals("Cat ", text(list.getChildAt(0), R.id.txtNick));
		assertEquals("hi from Cat", text(list.getChildAt(0), R.id.txtLMsg));
		assertEquals("Bob ", text(list.getChildAt(1), R.id.txtNick));
		assertEquals("hi from Bob", text(list.getChildAt(1), R.id.txtLMsg));
		assertEquals("1", text(list.getChildAt(1), R.id.txtNew));
		ChannelsDbAdapter db = new ChannelsDbAdapter(app()).open();
		// Opening the list also stored each chat's partner in the local channels table, keyed by
		// chat id.
		assertEquals("Bob", db.getChannelInfor(bobChat).getString("user_first_name"));
		assertEquals(Integer.parseInt(bob[0]), db.getChannelInfor(bobChat).getInt("user_mem_id"));
		db.close();

		// The tap on row 1 must start the room for that row's chat, not the first one, so both
		// rows are checked.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent room = Host.nextStarted();
		assertEquals(SelfieTalk.class.getName(), room.getComponent().getClassName());
		assertEquals(bobChat, room.getStringExtra("chat_id"));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(catChat, Host.nextStarted().getStringExtra("chat_id"));
	}

	// A member with no chats sees the list's guide text.
	@Test
	public void chatListWithoutChatsShowsTheGuide() throws Exception {
		String[] me = member("Nia");
		Activity main = Host.login(me[2], "secret1");
		Host.touchTab(main, 3);
		final View guide = main.findViewById(R.id.txtGuide);
		waitUntil("guide shown", new Callable<Boolean>() {
			public Boolean call() {
				return shown(guide);
			}
		});
		// The guide appears only with an empty list, checked here by the adapter count of 0.
		assertEquals(0, ((ListView) main.findViewById(R.id.lstBoard)).getCount());
	}

	// ---- the chat room

	// The room shows the server's history; a typed message is sent and the other member reads it; an empty
	// one is not sent.
	@Test
	public void roomShowsHistoryAndSendsText() throws Exception {
		String[] me = member("Mona");
		String[] bob = member("Ben");
		String cid = chatFrom(bob, me, "hello Mona");
		Activity main = Host.login(me[2], "secret1");
		final SelfieTalk room = openRoom(main, 0, 1);
		assertEquals("Ben", ((TextView) room.findViewById(R.id.title)).getText().toString());
		assertTrue(Host.screen(room).contains("hello Mona"));

		// An empty post must add no row and send nothing; after the idle, the list and Bob's reads
		// are unchanged.
		type(room, "");
		Host.idle(500);
		assertEquals(1, ((ListView) room.findViewById(R.id.lstBoard)).getCount());
		assertEquals(Arrays.asList("0:hello Mona"), reads(bob, cid));

		type(room, "hi Ben");
		waitText(room, "hi Ben");
		assertEquals(Arrays.asList("0:hello Mona", "0:hi Ben"), reads(bob, cid));

		// two messages sent before the first reply; Ben leaves: the room opened again keeps both, and shows the notice
		((EditText) room.findViewById(R.id.edtPost)).setText("one");
		room.findViewById(R.id.btnPost).performClick();
		type(room, "two");
		// Bob's reads reach 4 only after both arrive: hello Mona, hi Ben, one, two.
		waitUntil("both sent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return reads(bob, cid).size() == 4;
			}
		});
		Host.idle(500);
		as(bob, "chat/leave", "chat_id", cid);
		room.onBackPressed();
		// Five rows: the four messages plus the notice that Ben left, which the room adds when it
		// is opened again.
		SelfieTalk again = openRoom(main, 0, 5);
		// The newlines on both sides require each word as a whole line of the screen text, not as
		// part of a longer text.
		assertTrue(Host.screen(again).contains("\none\n") && Host.screen(again).contains("\ntwo\n"));
		waitText(again, str(R.string.chat_noti_quit, "Ben"));
	}

	// Copy and delete a message from its menu; the deleted one stays gone when the room is opened again, since
	// the room's history comes from the local store.
	@Test
	public void copyAndDeleteMessageKeptInLocalHistory() throws Exception {
		String[] me = member("Olga");
		String[] bob = member("Bert");
		String cid = chatFrom(bob, me, "first");
		send(bob, cid, "second");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 2);
		ListView list = (ListView) room.findViewById(R.id.lstBoard);

		// My partner's messages show in txtMsg, and a long press on it opens the copy/delete menu.
		row(list, R.id.txtMsg, "first").findViewById(R.id.txtMsg).performLongClick();
		pickItem(0);
		assertEquals("first", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(str(R.string.global_clipboard_copy_done), ShadowToast.getTextOfLatestToast());

		row(list, R.id.txtMsg, "first").findViewById(R.id.txtMsg).performLongClick();
		pickItem(1);
		Dialog confirm = customDialog();
		assertEquals(str(R.string.global_delete_question), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
		// dialog_negative is the button that goes on with the delete here; the list then shrinks
		// to the one remaining row.
		press(confirm, R.id.dialog_negative);
		waitRows(room, R.id.lstBoard, 1);
		assertFalse(Host.screen(room).contains("first"));

		room.onBackPressed();
		room = openRoom(main, 0, 1);
		// The idle gives the room time to load from the server as well, so the count of 1 shows
		// that the deleted message does not come back.
		Host.idle(1000);
		assertEquals(1, ((ListView) room.findViewById(R.id.lstBoard)).getCount());
		assertTrue(Host.screen(room).contains("second"));
		// The delete was local only; on the server, Bob still reads both messages.
		assertEquals(Arrays.asList("0:first", "0:second"), reads(bob, cid));
	}

	// A message the server refuses is marked as not sent; from its mark it can be resent, or deleted.
	@Test
	public void failedMessageCanBeResentOrDeleted() throws Exception {
		String[] me = member("Pia");
		String[] bob = member("Bill");
		String cid = chatFrom(bob, me, "hey");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 1);
		final ListView list = (ListView) room.findViewById(R.id.lstBoard);

		// Bob blocking me makes the server refuse my next send, which the room then marks with
		// imgNotSent.
		as(bob, "blocking/regist", "mem_id", me[0]);
		type(room, "try one");
		waitUntil("marked not sent", new Callable<Boolean>() {
			public Boolean call() {
				View r = row(list, R.id.txtMyMsg, "try one");
				return r != null && shown(r.findViewById(R.id.imgNotSent));
			}
		});
		// The refused message never reached the server.
		assertEquals(Arrays.asList("0:hey"), reads(bob, cid));

		as(bob, "blocking/unregist", "mem_id", me[0]);
		// With the block lifted, the mark's menu entry 0 resends the same row.
		row(list, R.id.txtMyMsg, "try one").findViewById(R.id.imgNotSent).performClick();
		pickItem(0);
		waitUntil("resent", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return reads(bob, cid).contains("0:try one");
			}
		});
		Host.idle(300);
		// Two rows, not three: the resent message reuses its row, and the mark is cleared rather
		// than a copy added.
		assertEquals(2, list.getCount());
		assertFalse(shown(row(list, R.id.txtMyMsg, "try one").findViewById(R.id.imgNotSent)));

		as(bob, "blocking/regist", "mem_id", me[0]);
		type(room, "try two");
		waitUntil("marked not sent", new Callable<Boolean>() {
			public Boolean call() {
				View r = row(list, R.id.txtMyMsg, "try two");
				return r != null && shown(r.findViewById(R.id.imgNotSent));
			}
		});
		row(list, R.id.txtMyMsg, "try two").findViewById(R.id.imgNotSent).performClick();
		// Entry 1 deletes the failed message; it was never on the server, so Bob still reads only
		// the two sent ones.
		pickItem(1);
		waitRows(room, R.id.lstBoard, 2);
		assertFalse(Host.screen(room).contains("try two"));
		assertEquals(Arrays.asList("0:hey", "0:try one"), reads(bob, cid));
	}

	// Without a connection, a failed message is not resent (it stays marked) and no place is sent.
	@Test
	public void offlineRoomNeitherResendsNorSendsPlace() throws Exception {
		String[] me = member("Zoe");
		final String[] bob = member("Zak");
		String cid = chatFrom(bob, me, "hi");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 1);
		final ListView list = (ListView) room.findViewById(R.id.lstBoard);
		as(bob, "blocking/regist", "mem_id", me[0]);
		type(room, "lost");
		waitUntil("marked not sent", new Callable<Boolean>() {
			public Boolean call() {
				View r = row(list, R.id.txtMyMsg, "lost");
				return r != null && shown(r.findViewById(R.id.imgNotSent));
			}
		});
		as(bob, "blocking/unregist", "mem_id", me[0]);
		// With no active network the app treats the device as offline; the block is already
		// lifted, so only connectivity stops the resend.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		row(list, R.id.txtMyMsg, "lost").findViewById(R.id.imgNotSent).performClick();
		pickItem(0);
		assertEquals(str(R.string.err_internet_no_connection), ShadowToast.getTextOfLatestToast());
		Host.idle(500);
		assertEquals(2, list.getCount());
		// The message keeps its mark and its single row, and nothing reached Bob.
		assertTrue(shown(row(list, R.id.txtMyMsg, "lost").findViewById(R.id.imgNotSent)));
		assertEquals(Arrays.asList("0:hi"), reads(bob, cid));

		int toasts = ShadowToast.shownToastCount();
		attach(room, 2);
		// Picking the place entry offline shows exactly one no-connection toast and starts no map.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(str(R.string.err_internet_no_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	// Send one's place: the room opens the map, the place picked there is sent, shown, and read by the other member.
	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void roomSendsPlacePickedOnTheMap() throws Exception {
		String[] me = member("Rita");
		String[] bob = member("Ron");
		String cid = chatFrom(bob, me, "where are you?");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 1);

		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(37.5);
		here.setLongitude(127.25);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network provider reports this fix; the map returns these coordinates, and the
		// geocoder shadow turns them into the address checked below.
		shadowOf(lm).simulateLocation(here);

		attach(room, 2);
		Dialog confirm = customDialog();
		assertEquals(str(R.string.global_location_send_confirm), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
		// dialog_negative goes on with sending the place and starts the map screen.
		press(confirm, R.id.dialog_negative);
		Intent toMap = Host.nextStarted();
		assertEquals(Map.class.getName(), toMap.getComponent().getClassName());
		Activity map = Host.start(toMap);
		map.findViewById(R.id.map).performClick();
		map.findViewById(R.id.btnOk).performClick();
		assertTrue(map.isFinishing());
		// The map's result is handed to the room by hand, as the system would when the map
		// finishes.
		shadowOf(room).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

		waitText(room, "12 Harbour Road");
		JSONArray msgs = as(bob, "chat/recv", "chat_id", cid, "start_id", "0").getJSONArray("msg_list");
		// Message 1 follows Bob's question; type 2 carries a location object whose latitude and
		// longitude come back as strings.
		JSONObject loc = msgs.getJSONObject(1).getJSONObject("location");
		assertEquals("2", msgs.getJSONObject(1).getString("type"));
		assertEquals("12 Harbour Road", URLDecoder.decode(loc.getString("address"), "UTF-8"));
		assertEquals(37.5, Double.parseDouble(loc.getString("latit")), 1e-9);
		assertEquals(127.25, Double.parseDouble(loc.getString("longit")), 1e-9);
	}

	// Clear empties the room and the member's history on the server; leave takes the member out of the chat.
	@Test
	public void clearThenLeaveTheChat() throws Exception {
		String[] me = member("Sara");
		String[] bob = member("Sam");
		String cid = chatFrom(bob, me, "old news");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 1);

		// Entry 5 clears the room; the wait ends on the done toast, after the server call.
		attach(room, 5);
		waitUntil("cleared", new Callable<Boolean>() {
			public Boolean call() {
				return str(R.string.chat_msg_del_all_done).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, ((ListView) room.findViewById(R.id.lstBoard)).getCount());
		assertEquals(new ArrayList<String>(), reads(me, cid));
		// The clear is only on my side: Bob still reads the old message.
		assertEquals(Arrays.asList("0:old news"), reads(bob, cid));

		attach(room, 5);
		// Clearing an already empty room only shows the no-messages toast.
		assertEquals(str(R.string.chat_msg_no_list), ShadowToast.getTextOfLatestToast());

		attach(room, 6);
		Dialog confirm = customDialog();
		assertEquals(str(R.string.chat_quit_confirm), ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
		// dialog_negative confirms the leave; the room closes once the server call is done.
		press(confirm, R.id.dialog_negative);
		waitUntil("room closed", new Callable<Boolean>() {
			public Boolean call() {
				return room.isFinishing();
			}
		});
		assertFalse(backend.db.chat(cid).members.contains(Integer.parseInt(me[0])));
		// Leaving adds a notice to the chat with type 6, read by Bob as his second message.
		assertEquals("6:Sara left the chat.", reads(bob, cid).get(1));
		ChannelsDbAdapter db = new ChannelsDbAdapter(app()).open();
		// The chat's row is gone from the local channels table as well.
		assertTrue(db.getChannelInfor(cid).isEmpty());
		db.close();
	}

	// From the room: follow the other member, ask them for a swap (the swap camera opens for them), and block them.
	@Test
	public void followSwapAndBlockFromTheRoom() throws Exception {
		String[] me = member("Tina");
		String[] bob = member("Tom");
		// A selfie and a ticket of my own are needed for the swap request to reach its confirm
		// dialog; the next test leaves the selfie out.
		selfie(me);
		ticket(me);
		chatFrom(bob, me, "swap?");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 1);
		final int my = Integer.parseInt(me[0]);
		final int his = Integer.parseInt(bob[0]);

		attach(room, 1);
		waitUntil("following", new Callable<Boolean>() {
			public Boolean call() {
				// Following shows up on the server as an edge from me to Bob in the follows table.
				return backend.db.edge(backend.db.follows, my, his) != null;
			}
		});

		attach(room, 0);
		waitUntil("swap asked", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = customDialog();
				// Waits for the swap dialog itself, since other dialogs may be showing first.
				return d != null && d.isShowing() && d.findViewById(R.id.dialog_message) != null
						&& str(R.string.selfieswap_request_alert).equals(((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
			}
		});
		press(customDialog(), R.id.dialog_negative);
		Intent camera = Host.nextStarted();
		assertEquals(SwapCamera.class.getName(), camera.getComponent().getClassName());
		// The swap camera is opened for Bob, passed as fid.
		assertEquals(bob[0], camera.getStringExtra("fid"));

		attach(room, 4);
		waitUntil("blocked", new Callable<Boolean>() {
			public Boolean call() {
				// The block is done once the complete toast appears; the server then holds a block
				// edge from me to Bob.
				return str(R.string.global_complete).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNotNull(backend.db.edge(backend.db.blocks, my, his));
	}

	// Asking for a swap from the room without a selfie of one's own leads to the camera instead.
	@Test
	public void swapFromTheRoomWithoutSelfieLeadsToTheCamera() throws Exception {
		String[] me = member("Uma");
		String[] bob = member("Udo");
		chatFrom(bob, me, "swap?");
		Activity main = Host.login(me[2], "secret1");
		SelfieTalk room = openRoom(main, 0, 1);

		attach(room, 0);
		waitUntil("no selfie", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = customDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.dialog_message) != null
						&& str(R.string.selfieswap_request_no_selfie).equals(((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
			}
		});
		// dialog_positive takes the member to the camera to take a selfie first.
		press(customDialog(), R.id.dialog_positive);
		assertEquals(BottomCamera.class.getName(), Host.nextStarted().getComponent().getClassName());
		// No swap request was recorded between the two members.
		assertEquals(null, backend.db.pending(Integer.parseInt(me[0]), Integer.parseInt(bob[0])));
	}

	// ---- push

	// The login's GCM registration reaches user/device; a chat message the backend pushes shows a notification,
	// whose tap opens MainActivity, which opens that chat's room; with the room open, the next push is read
	// into it.
	@Test
	public void chatPushNotifiesAndOpensTheRoom() throws Exception {
		final String[] me = member("Vera");
		String[] bob = member("Vic");
		Activity main = loginWithDevice(me);
		String device = backend.db.user(me[0]).deviceId;
		// The id the server stored is the one the app's GCM registration returned.
		assertEquals(GCMRegistrar.getRegistrationId(app()), device);
		deviceSound();
		onTop(main);

		String cid = chatFrom(bob, me, "are you there");
		// Bob's first message comes with exactly one push to my device; the chat's creation sends
		// none to it.
		assertEquals(1, deliverPushes(device));
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		// With MainActivity on top, the push becomes a notification showing the sender's name and
		// the message.
		assertEquals("Vic: are you there", n.extras.getString(Notification.EXTRA_TEXT));

		n.contentIntent.send();
		Intent open = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The notification only opens MainActivity, carrying the target screen in gcm_action and
		// the chat id; MainActivity then starts the room.
		assertEquals("SelfieTalk", open.getStringExtra("gcm_action"));
		assertEquals(cid, open.getStringExtra("chat_id"));
		Host.start(open);
		Intent toRoom = Host.nextStarted();
		assertEquals(SelfieTalk.class.getName(), toRoom.getComponent().getClassName());
		assertEquals(cid, toRoom.getStringExtra("chat_id"));
		SelfieTalk room = (SelfieTalk) Host.start(toRoom);
		waitRows(room, R.id.lstBoard, 1);
		assertTrue(Host.screen(room).contains("are you there"));

		// With the room on top, the next push for its chat is shown in the room as a second row,
		// not as another notification.
		onTop(room);
		send(bob, cid, "still here?");
		assertEquals(1, deliverPushes(device));
		waitRows(room, R.id.lstBoard, 2);
		assertTrue(Host.screen(room).contains("still here?"));
		assertEquals(1, notifications().size());
	}

	// A like's push opens MainActivity on the liked photo (gcm_action SelfieList).
	@Test
	public void likePushOpensThePhoto() throws Exception {
		final String[] me = member("Wendy");
		String[] bob = member("Walt");
		String pid = selfie(me);
		Activity main = loginWithDevice(me);
		String device = backend.db.user(me[0]).deviceId;
		deviceSound();
		onTop(main);

		as(bob, "likes/like", "photo_id", pid);
		assertEquals(1, deliverPushes(device));
		Notification n = notifications().get(0);
		assertEquals("Walt liked your selfie.", n.extras.getString(Notification.EXTRA_TEXT));
		n.contentIntent.send();
		Intent open = Host.nextStarted();
		assertEquals("SelfieList", open.getStringExtra("gcm_action"));
		assertEquals(pid, open.getStringExtra("pid"));
		final Activity shown = Host.start(open);
		// "(SelfieList)" on screen shows that the photo page opened.
		waitText(shown, "(SelfieList)");

		// tapped once more after logging out: the photo's page asks for a login instead of failing
		WNUtility.deleteUserInfo(shown);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Host.start(open);
		assertEquals(Login.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	// ---- the notifications list

	// The bell lists the member's notifications; a like opens the photo, a name the profile, a swap request the
	// swap camera, a video-call request the call.
	@Test
	public void notificationsListWithTheirActions() throws Exception {
		String[] me = member("Xena");
		String[] bob = member("Xavi");
		String pid = selfie(me);
		ticket(bob);
		as(bob, "likes/like", "photo_id", pid);
		// swap_order 1 is Bob's request; accepting it below opens the camera with swap_order 2.
		as(bob, "swapped/swap_regist", "mem_id", me[0], "swap_order", "1");
		as(bob, "opentok/vc_purchase_share", "gubun", "S");
		as(bob, "opentok/new_publish", "mem_id", me[0]);
		// Buying, publishing and finishing a call leaves a video-call request in my notifications;
		// with the like and the swap, the list has three rows.
		as(bob, "opentok/vc_finish");

		Activity main = Host.login(me[2], "secret1");
		main.findViewById(R.id.btnNotify).performClick();
		ListView list = waitRows(main, R.id.listNotify, 3);
		// Each kind of row is found by its text, since the order of the rows is not checked.
		View like = row(list, R.id.txtNick, str(R.string.notify_photo_like));
		View swap = row(list, R.id.txtNick, str(R.string.notify_swap_regist));
		View call = row(list, R.id.txtNick, "Xavi wanted to video chat with you.");
		assertTrue(text(like, R.id.txtNick).startsWith("Xavi"));
		assertEquals("Xavi wanted to video chat with you.", text(call, R.id.txtNick));
		// Only the swap request shows the accept button.
		assertTrue(shown(swap.findViewById(R.id.btnSwapAccept)));

		swap.findViewById(R.id.btnSwapAccept).performClick();
		Dialog accept = customDialog();
		assertEquals(str(R.string.selfieswap_request_accept_alert, "Xavi"), ((TextView) accept.findViewById(R.id.dialog_message)).getText().toString());
		press(accept, R.id.dialog_negative);
		Intent camera = Host.nextStarted();
		assertEquals(SwapCamera.class.getName(), camera.getComponent().getClassName());
		assertEquals(bob[0], camera.getStringExtra("fid"));
		assertEquals("2", camera.getStringExtra("swap_order"));

		call.findViewById(R.id.imgPhoto).performClick();
		Intent publish = Host.nextStarted();
		// Tapping the call row's photo opens the call screen for Bob.
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals(bob[0], publish.getStringExtra("mem_id"));

		like.findViewById(R.id.imgPhoto).performClick();
		waitText(main, "(SelfieList)");
		// Going back reloads the list, which must again show all three rows before the like row's
		// name is tapped.
		main.onBackPressed();
		list = waitRows(main, R.id.listNotify, 3);
		row(list, R.id.txtNick, str(R.string.notify_photo_like)).findViewById(R.id.txtNick).performClick();
		// Tapping the like row's name opens the liked member's profile, not the photo.
		waitText(main, "(ProfileView)");
	}

	// A video-call request from a member who is now in another call shows that they are busy.
	@Test
	public void videoCallNotificationWhenCallerIsBusy() throws Exception {
		String[] me = member("Yara");
		String[] bob = member("Yuri");
		as(bob, "opentok/vc_purchase_share", "gubun", "S");
		as(bob, "opentok/new_publish", "mem_id", me[0]);

		Activity main = Host.login(me[2], "secret1");
		main.findViewById(R.id.btnNotify).performClick();
		ListView list = waitRows(main, R.id.listNotify, 1);
		list.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
		final String busy = str(R.string.vc_someone_else, "Yuri");
		waitUntil("busy shown", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = customDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.dialog_message) != null
						&& busy.equals(((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
			}
		});
		// A busy caller gets only the dialog; no call screen is started.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}
}
