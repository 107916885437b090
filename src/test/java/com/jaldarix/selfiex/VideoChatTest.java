package com.jaldarix.selfiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBuyActivity;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import backend.Backend;
import backend.Db;
import host.Host;

/**
 * Video chat from the program's start. Both members' screens would run in this one process, but the app keeps one
 * member, so one side is driven through the app and the other is the member's other device: HTTP posts to the
 * backend stand-in, a session on the OpenTok stand-in and, where needed, a socket.io client. The app's member is
 * switched by logging in again through Login. Time is bought through the purchase screen with a paid store.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {

	private static Backend sBackend;
	private static int sCount;

	private Application mApp;
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Peer> mPeers = new ArrayList<Peer>();
	private final List<Socket> mDevices = new ArrayList<Socket>();

	@BeforeClass
	public static void startBackend() throws Exception {
		sBackend = Host.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		sBackend.stop();
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Host.bindStore(new PaidStore());
		// the device has a location fix, so MainActivity joins the socket.io side and checks for a random match
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.56);
		fix.setLongitude(126.97);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@After
	public void tearDown() {
		for (Peer p : mPeers) {
			p.session.disconnect();
		}
		for (int i = mScreens.size() - 1; i >= 0; i--) {
			close(mScreens.get(i));
		}
		mScreens.clear();
		((ApplicationController) mApp).getSocket().disconnect();
		for (Socket s : mDevices) {
			s.disconnect();
		}
		Host.idle(200);
	}

	// 1. The video-chat tab lists the members open to video chat, page by page, and its switch is saved on the server.
	@Test
	public void videoChatTabListsOpenMembersPageByPageAndSavesTheAutoConnectionSwitch() throws Exception {
		JSONObject me = member("Viewer", false);
		List<String> open = new ArrayList<String>();
		for (int i = 0; i < 16; i++) {
			open.add(name(member("Open", true)));
		}
		String closed = name(member("Closed", false));
		final int total = openToVideoChat(id(me));

		Activity main = startAs(me);
		Host.touchTab(main, 1);
		final ListView list = list(main);
		assertTrue(Host.waitFor(count(list, 15)));
		Host.idle(300);
		assertEquals(15, list.getAdapter().getCount());
		while (list.getAdapter().getCount() < total) {
			final int before = list.getAdapter().getCount();
			list.fling(30000);
			assertTrue("the next page loads when the list comes to rest at its end", Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() > before;
				}
			}));
		}
		Host.idle(300);
		assertEquals(total, list.getAdapter().getCount());
		List<String> shown = names(list);
		assertTrue(shown.containsAll(open));
		assertFalse(shown.contains(closed));
		assertFalse(shown.contains(name(me)));

		// auto-connection is off: the switch turns it on, then off again, on the server
		View page = page(main, VideoChatList.class);
		final View on = page.findViewById(R.id.btnAutoStart);
		final View off = page.findViewById(R.id.btnAutoStop);
		assertEquals(View.VISIBLE, off.getVisibility());
		assertEquals(View.GONE, on.getVisibility());
		off.performClick();
		assertTrue(Host.waitFor(visible(on)));
		assertEquals(View.GONE, off.getVisibility());
		assertTrue(user(me).autoConnection);
		on.performClick();
		assertTrue(Host.waitFor(visible(off)));
		assertFalse(user(me).autoConnection);

		// shown again, the tab reads the switch back from the server (the layout alone shows it on)
		Host.touchTab(main, 0);
		Host.touchTab(main, 1);
		list(main);
		assertTrue(page(main, VideoChatList.class) != page);
		assertTrue(Host.waitFor(visible(page(main, VideoChatList.class).findViewById(R.id.btnAutoStop))));
		assertEquals(View.GONE, page(main, VideoChatList.class).findViewById(R.id.btnAutoStart).getVisibility());
	}

	// 2. A call from the list without time offers to buy it; bought, a call from the profile connects both sides.
	@Test
	public void callWithoutTimeOffersToBuyItThenTheCallConnectsBothSidesAndCountsDown() throws Exception {
		JSONObject a = member("Caller", false);
		JSONObject b = member("Callee", true);
		Activity main = startAs(a);
		main = buyTime(main, name(b));
		assertEquals(600, user(a).vcRemain);

		// from the callee's profile
		Host.touchTab(main, 1);
		ListView list = list(main);
		assertTrue(Host.waitFor(rowShown(list, name(b))));
		row(list, name(b)).findViewById(R.id.txtNick).performClick();
		assertTrue(Host.waitFor(pageShown(main, ProfileView.class)));
		Host.idle(500);
		page(main, ProfileView.class).findViewById(R.id.btnVC).performClick();
		Intent call = next(PublishActivity.class);
		assertEquals(id(b), call.getStringExtra("mem_id"));
		final Activity screen = open(call);
		assertTrue(Host.waitFor(visible(screen.findViewById(R.id.layWaiting))));
		assertEquals("Waiting for " + name(b) + " to answer…", text(screen, R.id.txtWaiting));
		assertTrue(Host.waitFor(textStarts(screen, R.id.txtLeftTime, "0h 10m 0s")));

		// the callee's device answers
		Peer callee = answer(b);
		assertTrue(Host.waitFor(dialogSays("You are now connected with " + name(b) + "!")));
		assertFalse(Host.screen(screen).contains("Waiting for"));
		assertTrue(Host.waitFor(sees(callee, 1)));
		assertTrue("the countdown runs", until(textStarts(screen, R.id.txtLeftTime, "0h 09m 5")));
		press(R.id.dialog_negative);

		// the callee ends it from its side: the caller's screen ends and stores the time its countdown shows
		callee.finish(b);
		assertTrue(Host.waitFor(dialogSays("The video chat with " + name(b) + " has ended.")));
		final int shown = seconds(text(screen, R.id.txtLeftTime));
		press(R.id.dialog_negative);
		assertTrue(screen.isFinishing());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return user(a).vcRemain < 600;
			}
		}));
		assertTrue(user(a).vcRemain + " stored, " + shown + " shown", Math.abs(user(a).vcRemain - shown) <= 1);
	}

	// 2. A member already in a call: the check says so and no call screen opens.
	@Test
	public void callingAMemberInAnotherCallSaysTheyAreBusy() throws Exception {
		JSONObject w = member("Early", false);
		JSONObject y = member("Taken", true);
		JSONObject x = member("Late", false);
		buyTime(startAs(w), name(y));
		Host.post(sBackend, "opentok/new_publish", auth(w, "mem_id", id(y)));
		Activity main = switchTo(x);
		Host.touchTab(main, 1);
		ListView list = list(main);
		assertTrue(Host.waitFor(rowShown(list, name(y))));
		row(list, name(y)).findViewById(R.id.btnVC).performClick();
		assertTrue(Host.waitFor(dialogSays(name(y) + " is in a video chat with someone else.")));
		Host.idle(300);
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	// 2. The callee's MainActivity gets publish_message and opens SubscribeActivity (a call already dropped closes).
	@Test
	public void calleeGetsPublishMessageAnswersAndEndsTheCall() throws Exception {
		JSONObject a = member("Payer", false);
		JSONObject b = member("Answerer", true);
		buyTime(startAs(a), name(b));
		Activity home = switchTo(b);
		assertTrue(Host.waitFor(online(b)));
		// back from another tab goes home, and calls still reach the member
		Host.touchTab(home, 1);
		home.onBackPressed();

		// a call the caller drops before it is answered
		JSONObject first = Host.post(sBackend, "opentok/new_publish", auth(a, "mem_id", id(b)));
		Intent missed = next(SubscribeActivity.class);
		assertEquals(String.valueOf(first.getInt("uno")), missed.getStringExtra("uno"));
		assertEquals(name(a), missed.getStringExtra("mem_name"));
		settle();
		Host.post(sBackend, "opentok/vc_finish", auth(a, "remain_time", "600"));
		Activity gone = open(missed);
		assertTrue(Host.waitFor(dialogSays("This video chat has ended.")));
		press(R.id.dialog_negative);
		assertTrue(gone.isFinishing());

		JSONObject second = Host.post(sBackend, "opentok/new_publish", auth(a, "mem_id", id(b)));
		Intent answer = next(SubscribeActivity.class);
		settle();
		Peer caller = new Peer(second);
		Activity screen = open(answer);
		assertTrue(Host.waitFor(dialogSays("You are now connected with " + name(a) + "!")));
		assertTrue(Host.waitFor(sees(caller, 1)));
		assertTrue("the countdown runs from the caller's time", until(textStarts(screen, R.id.txtLeftTime, "0h 09m 5")));
		press(R.id.dialog_negative);

		say(screen, caller, b, "Hi, 20% off +1");

		// the callee ends it: the caller hears of it; the callee's time left is not the payer's
		screen.findViewById(R.id.btnClose).performClick();
		assertEquals(getString(R.string.publish_exit_chat), dialogText());
		press(R.id.dialog_positive);
		heard(caller, "vc_finish:vc_finish");
		assertTrue(Host.waitFor(sees(caller, 0)));
		assertTrue(screen.isFinishing());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return lastCall(b).ended;
			}
		}));
		assertEquals(600, user(a).vcRemain);
	}

	// 3. In a call: chat lines both ways (an empty line gets its message), then block.
	@Test
	public void inCallChatReachesTheOtherSideAndBlockEndsTheCall() throws Exception {
		JSONObject a = member("Talker", false);
		JSONObject b = member("Listener", true);
		JSONObject other = member("Bystander", true);
		Activity main = buyTime(startAs(a), name(b));
		Activity screen = callFromList(main, b);
		Peer callee = answer(b);
		assertTrue(Host.waitFor(dialogSays("You are now connected with " + name(b) + "!")));
		press(R.id.dialog_negative);

		screen.findViewById(R.id.btnChat).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layBottomChat).getVisibility());
		EditText line = (EditText) screen.findViewById(R.id.edtMessage);
		// a blank line keeps the send button hidden; its handler answers a blank line with a message
		line.setText("   ");
		assertEquals(View.GONE, screen.findViewById(R.id.btnChatSend).getVisibility());
		screen.findViewById(R.id.btnChatSend).performClick();
		assertEquals(getString(R.string.err_enter_chat), dialogText());
		press(R.id.dialog_negative);

		say(screen, callee, a, "Hello, 100% +1");
		assertEquals("", line.getText().toString());

		// the other side's line, sent as the app sends it
		callee.session.sendSignal("chat", id(b) + "/////" + URLEncoder.encode("Hi, 50% +2", "UTF-8"));
		assertTrue(Host.waitFor(chatShows(screen, name(b) + " : Hi, 50% +2")));
		assertEquals(Collections.singletonList(name(a) + ": Hello, 100% +1"), lastCall(b).log);

		screen.findViewById(R.id.btnBlock).performClick();
		assertEquals("Block " + name(b) + "?", dialogText());
		press(R.id.dialog_positive);
		assertTrue(Host.waitFor(dialogSays(getString(R.string.global_blocked))));
		press(R.id.dialog_negative);
		heard(callee, "lecture_finish:lecture_finish");
		assertTrue(screen.isFinishing());
		assertTrue(sBackend.db.blocked(user(a).id, user(b).id));

		// back on the video-chat tab, the blocked member is gone from the list
		Host.touchTab(main, 0);
		Host.touchTab(main, 1);
		ListView list = list(main);
		assertTrue(Host.waitFor(rowShown(list, name(other))));
		assertNull(row(list, name(b)));
	}

	// 3. Time running out ends the call on both sides and leaves the caller no time.
	@Test
	public void timeRunningOutEndsTheCallAndLeavesNoTime() throws Exception {
		JSONObject a = member("Spender", false);
		JSONObject b = member("Friend", true);
		Activity main = buyTime(startAs(a), name(b));
		// the caller's device reports a call that used all but 3 seconds
		Host.post(sBackend, "opentok/new_publish", auth(a, "mem_id", id(b)));
		Host.post(sBackend, "opentok/vc_finish", auth(a, "remain_time", "3"));
		assertEquals(3, user(a).vcRemain);

		Activity screen = callFromList(main, b);
		assertTrue(Host.waitFor(textStarts(screen, R.id.txtLeftTime, "0h 0m 3s")));
		Peer callee = answer(b);
		assertTrue(Host.waitFor(dialogSays("You are now connected with " + name(b) + "!")));
		assertTrue(callee.signals.toString(), until(signalled(callee, "time_finish:time_finish")));
		assertTrue(Host.waitFor(dialogSays("Your video chat time with " + name(b) + " is over.")));
		Host.idle(5200);
		assertTrue(screen.isFinishing());
		assertTrue(Host.waitFor(sees(callee, 0)));
		assertEquals(0, user(a).vcRemain);
	}

	// 4. A random match reaches the partner's MainActivity, connects both, and finishing offers the next match.
	@Test
	public void randomMatchOpensThePartnersSideAndFinishOffersTheNextMatch() throws Exception {
		JSONObject c = member("Seeker", true);
		JSONObject p = member("Partner", true);
		JSONObject q = member("Nextone", true);
		buyTime(startAs(c), name(p));
		buyTime(switchTo(p), name(c));
		assertTrue(Host.waitFor(online(p)));

		// the seeker's check finds the partner, who gets message
		JSONObject match = Host.post(sBackend, "opentok/vc_new_random_check", auth(c));
		assertEquals("Y", match.getString("check"));
		assertEquals(name(p), URLDecoder.decode(match.getString("userName"), "UTF-8"));
		Intent side = next(PublishRandomActivity.class);
		assertEquals(match.getString("vc_id"), side.getStringExtra("vc_id"));
		assertEquals(name(c), side.getStringExtra("userName"));
		settle();
		Activity screen = open(side);
		assertTrue(Host.waitFor(visible(screen.findViewById(R.id.layWaiting))));
		assertEquals("Waiting for " + name(c) + " to join the random video chat…", text(screen, R.id.txtWaiting));

		Peer seeker = new Peer(Host.post(sBackend, "opentok/publish_new_random", auth(c, "vc_id", match.getString("vc_id"))));
		assertTrue(Host.waitFor(dialogSays("You are now connected with " + name(c) + "!")));
		assertTrue(Host.waitFor(sees(seeker, 1)));
		assertTrue(until(textStarts(screen, R.id.txtLeftTime, "0h 09m 5")));
		press(R.id.dialog_negative);
		say(screen, seeker, p, "Hi, 100% random +1");

		// another member comes online; the partner finishes and is offered the next match
		final List<JSONObject> heard = device(q);
		screen.findViewById(R.id.btnClose).performClick();
		// the finish reply lands behind the session's own disconnect: the next match opens all the same
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		heard(seeker, "vc_finish:vc_finish");
		Intent nextMatch = next(PublishRandomActivity.class);
		assertEquals(name(q), nextMatch.getStringExtra("userName"));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return heard.size() == 1;
			}
		}));
		assertEquals(nextMatch.getStringExtra("vc_id"), heard.get(0).getString("vId"));
		assertEquals(name(p), heard.get(0).getString("userName"));
		assertTrue(user(p).vcRemain < 600 && user(p).vcRemain > 580);
	}

	// ---- the other member's device

	/** The other side of a call on the OpenTok stand-in: connects with its token, publishes, keeps what it hears. */
	private class Peer implements Session.SessionListener, Session.SignalListener {
		final Session session;
		final List<Stream> streams = new CopyOnWriteArrayList<Stream>();
		final List<String> signals = new CopyOnWriteArrayList<String>();

		Peer(JSONObject reply) throws Exception {
			assertEquals(reply.toString(), 0, reply.getInt("code"));
			session = new Session(mApp, "YOUR_OPENTOK_API_KEY", URLDecoder.decode(reply.getString("session_id"), "UTF-8"));
			session.setSessionListener(this);
			session.setSignalListener(this);
			session.connect(URLDecoder.decode(reply.getString("token"), "UTF-8"));
			mPeers.add(this);
		}

		/** Ends the call as the app's close button does. */
		void finish(JSONObject member) throws Exception {
			session.sendSignal("vc_finish", "vc_finish");
			Host.post(sBackend, "opentok/vc_finish", auth(member, "remain_time", "-1"));
			Host.idle(100);
			session.disconnect();
		}

		public void onConnected(Session s) {
			s.publish(new Publisher(mApp, "peer"));
		}

		public void onDisconnected(Session s) {
		}

		public void onStreamReceived(Session s, Stream stream) {
			s.subscribe(new Subscriber(mApp, stream));
			streams.add(stream);
		}

		public void onStreamDropped(Session s, Stream stream) {
			streams.remove(stream);
		}

		public void onError(Session s, OpentokError error) {
		}

		public void onSignalReceived(Session s, String type, String data, Connection from) {
			if (!from.getConnectionId().equals(s.getConnection().getConnectionId())) {
				signals.add(type + ":" + data);
			}
		}
	}

	/** A member's other device on the socket.io side: joins as the member and keeps the message events it gets. */
	private List<JSONObject> device(JSONObject member) throws Exception {
		final String uid = id(member);
		final List<JSONObject> heard = new CopyOnWriteArrayList<JSONObject>();
		IO.Options options = new IO.Options();
		options.forceNew = true;
		final Socket s = IO.socket("http://127.0.0.1:" + (sBackend.port() + 1), options);
		s.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				try {
					s.emit("socket_join", new JSONObject().put("uid", uid));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		s.on("message", new Emitter.Listener() {
			public void call(Object... args) {
				heard.add((JSONObject) args[0]);
			}
		});
		s.connect();
		mDevices.add(s);
		assertTrue(Host.waitFor(online(member)));
		return heard;
	}

	/** The callee's device answers the caller's latest call. */
	private Peer answer(JSONObject callee) throws Exception {
		return new Peer(Host.post(sBackend, "opentok/subscribe", auth(callee, "uno", String.valueOf(lastCall(callee).uno))));
	}

	/** The paid store: the buy screen's result is handed back by the test; purchases are consumed. */
	private class PaidStore extends IInAppBillingService.Stub {
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, new Intent(mApp, StoreBuyActivity.class).putExtra("sku", sku),
					PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 0;
		}
	}

	// ---- the app's screens

	/** From the program's start as a guest: the video-chat tab asks to log in; logs in as the member. */
	private Activity startAs(JSONObject member) throws Exception {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		open(launch);
		Activity main = open(Host.nextStarted());
		Host.touchTab(main, 1);
		return logIn(open(next(Login.class)), member);
	}

	/** Logs in again through Login as another member (the saved member is switched). */
	private Activity switchTo(JSONObject member) throws Exception {
		return logIn(open(new Intent(mApp, Login.class)), member);
	}

	private Activity logIn(Activity login, JSONObject member) throws Exception {
		((EditText) login.findViewById(R.id.edtID)).setText(user(member).email);
		((EditText) login.findViewById(R.id.edtPwd)).setText("secret1");
		login.findViewById(R.id.btnLogin).performClick();
		Intent main = next(MainActivity.class);
		return clearTo(main);
	}

	/** The screens below are cleared (as FLAG_ACTIVITY_CLEAR_TOP to MainActivity does) before it opens. */
	private Activity clearTo(Intent intent) throws Exception {
		for (int i = mScreens.size() - 1; i >= 0; i--) {
			close(mScreens.get(i));
		}
		mScreens.clear();
		Host.idle(100);
		return open(intent);
	}

	/** From the video-chat tab: calls a member with no time, takes the offer to buy time and buys 10 minutes. */
	private Activity buyTime(Activity main, String callee) throws Exception {
		Host.touchTab(main, 1);
		ListView list = list(main);
		assertTrue(Host.waitFor(rowShown(list, callee)));
		row(list, callee).findViewById(R.id.btnVC).performClick();
		open(next(PublishActivity.class));
		assertTrue(Host.waitFor(dialogSays("You have no video chat time left to talk with " + callee + ". Buy more?")));
		press(R.id.dialog_positive);
		Activity shop = open(next(VideoChatPurchaseActivity.class));
		Host.idle(200);
		shop.findViewById(R.id.btn2).performClick();
		final ShadowActivity store = shadowOf(shop);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return store.getLastIntentSenderRequest() != null;
			}
		}));
		// the store's own buy screen is not run: its result is handed back below
		shadowOf(mApp).clearNextStartedActivities();
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
				new JSONObject().put("orderId", "order-" + (++sCount)).put("purchaseToken", "token-" + sCount).put("productId", "item_28").toString());
		store.callOnActivityResult(store.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
		assertTrue(Host.waitFor(dialogSays(getString(R.string.vc_item_28))));
		press(R.id.dialog_negative);
		Activity back = clearTo(next(MainActivity.class));
		// it comes back to the video-chat list (gcm_action VideoChatList, shown after a second)
		Host.idle(1200);
		return back;
	}

	/** From the video-chat tab: calls a listed member (with time) and waits for the call screen to connect. */
	private Activity callFromList(Activity main, JSONObject callee) throws Exception {
		Host.touchTab(main, 1);
		ListView list = list(main);
		assertTrue(Host.waitFor(rowShown(list, name(callee))));
		row(list, name(callee)).findViewById(R.id.btnVC).performClick();
		Activity screen = open(next(PublishActivity.class));
		assertTrue(Host.waitFor(visible(screen.findViewById(R.id.layWaiting))));
		return screen;
	}

	/** Types a chat line on a call screen and sends it: the other side gets it (as the app sends lines), both show it. */
	private void say(Activity screen, Peer other, JSONObject me, String line) throws Exception {
		screen.findViewById(R.id.btnChat).performClick();
		((EditText) screen.findViewById(R.id.edtMessage)).setText(line);
		screen.findViewById(R.id.btnChatSend).performClick();
		heard(other, "chat:" + id(me) + "/////" + URLEncoder.encode(line, "UTF-8"));
		assertTrue(Host.waitFor(chatShows(screen, name(me) + " : " + line)));
		// the screen's next request goes through the same connection object: let this one finish first, as a person would
		final String logged = name(me) + ": " + line;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (sBackend.db) {
					for (Db.Call c : sBackend.db.calls) {
						if (c.log.contains(logged)) {
							return true;
						}
					}
					return false;
				}
			}
		}));
		Host.idle(300);
	}

	/** Creates, starts and resumes the activity an intent names; it is now the top of the task. */
	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) throws Exception {
		assertNotNull("a screen was started", intent);
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		mScreens.add(controller);
		top();
		return controller.get();
	}

	/** The device's task list: its top activity is the latest screen still open, as every context's ActivityManager reports. */
	private void top() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		for (ActivityController<? extends Activity> s : mScreens) {
			if (!s.get().isFinishing() && !s.get().isDestroyed()) {
				task.topActivity = s.get().getComponentName();
			}
		}
		for (ActivityController<? extends Activity> s : mScreens) {
			shadowOf((ActivityManager) s.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		}
	}

	private static void close(ActivityController<? extends Activity> controller) {
		try {
			controller.close();
		} catch (RuntimeException e) {
			// already destroyed
		}
	}

	/** After a socket.io event opened a screen: the one event opened no second screen. */
	private void settle() {
		Host.idle(300);
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	/** The next activity the app started, which must be of the given class. */
	private static Intent next(Class<? extends Activity> c) throws Exception {
		Intent i = Host.nextStarted();
		assertNotNull(c.getSimpleName() + " was started", i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static View page(Activity a, Class<?> c) {
		return page(((FragmentActivity) a).getSupportFragmentManager(), c);
	}

	private static View page(FragmentManager fm, Class<?> c) {
		for (Fragment f : fm.getFragments()) {
			if (f == null || !f.isVisible()) {
				continue;
			}
			if (c.isInstance(f)) {
				return f.getView();
			}
			View v = page(f.getChildFragmentManager(), c);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static Callable<Boolean> pageShown(final Activity a, final Class<?> c) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return page(a, c) != null;
			}
		};
	}

	private static ListView list(Activity main) throws Exception {
		assertTrue(Host.waitFor(pageShown(main, VideoChatList.class)));
		return (ListView) page(main, VideoChatList.class).findViewById(R.id.listview);
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.txtNick)).getText().toString());
		}
		return out;
	}

	/** The list row as it is drawn for the member of that name. */
	private static View row(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			if (((TextView) v.findViewById(R.id.txtNick)).getText().toString().equals(name)) {
				return v;
			}
		}
		return null;
	}

	private static Callable<Boolean> rowShown(final ListView list, final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return row(list, name) != null;
			}
		};
	}

	private static Callable<Boolean> count(final ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= n;
			}
		};
	}

	private static Callable<Boolean> chatShows(final Activity screen, final String line) {
		return new Callable<Boolean>() {
			public Boolean call() {
				ListView chat = (ListView) screen.findViewById(R.id.listview);
				ListAdapter adapter = chat.getAdapter();
				for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
					View v = adapter.getView(i, null, chat);
					if (((TextView) v.findViewById(R.id.txtMessage)).getText().toString().equals(line)) {
						return true;
					}
				}
				return false;
			}
		};
	}

	private static Callable<Boolean> visible(final View v) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return v.getVisibility() == View.VISIBLE;
			}
		};
	}

	private static Callable<Boolean> textStarts(final Activity a, final int id, final String prefix) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text(a, id).startsWith(prefix);
			}
		};
	}

	/** The seconds a countdown text such as "0h 09m 58s" stands for. */
	private static int seconds(String countdown) {
		String[] p = countdown.replaceAll("[hms]", "").trim().split(" +");
		return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof CustomDialog) || !d.isShowing()) {
			return null;
		}
		return ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
	}

	private static Callable<Boolean> dialogSays(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(dialogText());
			}
		};
	}

	/** Presses a button of the CustomDialog on screen. */
	private void press(int button) {
		assertNotNull("a dialog is shown", dialogText());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Host.idle(100);
		top();
	}

	private static Callable<Boolean> sees(final Peer peer, final int streams) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return peer.streams.size() == streams;
			}
		};
	}

	/** Runs the main looper until the condition holds or 10 s of real time pass: the calls' countdowns run on real timers. */
	private static boolean until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return true;
			}
			Host.idle(20);
		}
		return condition.call();
	}

	/** Waits until the peer has got the signal ("type:data") from the other side. */
	private static void heard(Peer peer, String signal) throws Exception {
		assertTrue(peer.signals.toString(), Host.waitFor(signalled(peer, signal)));
	}

	private static Callable<Boolean> signalled(final Peer peer, final String signal) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return peer.signals.contains(signal);
			}
		};
	}

	private static Callable<Boolean> online(final JSONObject member) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return sBackend.sockets.online(Integer.parseInt(id(member)));
			}
		};
	}

	private String getString(int id) {
		return mApp.getString(id);
	}

	// ---- members on the backend stand-in

	/** A new member signed up over HTTP; with auto-connection switched on from their device when asked. */
	private static JSONObject member(String name, boolean autoConnection) throws Exception {
		sCount++;
		JSONObject m = Host.member(sBackend, name.toLowerCase() + sCount + "@vc.example", name + sCount);
		if (autoConnection) {
			Host.post(sBackend, "opentok/vc_auto_connection", auth(m, "vc_auto", "Y"));
		}
		return m;
	}

	private static String id(JSONObject member) throws Exception {
		return member.getString("user_id");
	}

	private static String name(JSONObject member) throws Exception {
		return user(member).name;
	}

	private static Db.User user(JSONObject member) throws Exception {
		return sBackend.db.user(id(member));
	}

	/** The member's credentials followed by the given keys and values. */
	private static String[] auth(JSONObject member, String... keyValues) throws Exception {
		String[] out = new String[keyValues.length + 4];
		out[0] = "user_id";
		out[1] = id(member);
		out[2] = "access_key";
		out[3] = member.getString("access_key");
		System.arraycopy(keyValues, 0, out, 4, keyValues.length);
		return out;
	}

	/** The latest call the member takes part in. */
	private static Db.Call lastCall(JSONObject member) throws Exception {
		int uid = Integer.parseInt(id(member));
		Db.Call last = null;
		for (Db.Call c : sBackend.db.calls) {
			if (c.caller == uid || c.callee == uid) {
				last = c;
			}
		}
		return last;
	}

	/** How many members other than this one are open to video chat. */
	private static int openToVideoChat(String uid) {
		int n = 0;
		for (Db.User u : sBackend.db.users) {
			if (u.autoConnection && !String.valueOf(u.id).equals(uid)) {
				n++;
			}
		}
		return n;
	}
}
