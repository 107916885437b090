/*
 * Drives the app's purchase screens end to end under Robolectric against one backend started for
 * the whole class, then checks both what the screens show and what the backend's database holds.
 * Each test creates fresh members over HTTP, logs one in and walks a route of taps to a purchase
 * screen. It then hands the screen's buy request to checkout, which answers it unpaid through the
 * default store binding, or paid through PaidStore when payingStore ran first. Receipts and nonces
 * are read while holding the backend.db lock, and UI changes are awaited by polling conditions
 * through Host.waitFor.
 */
package com.jaldarix.selfiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.opentok.android.Session;

import backend.Backend;
import backend.Db.Receipt;
import backend.Db.User;
import host.Host;

/** Purchases: premium, VIP with a discount code and the VIP list, video-chat time, free time, the gift, display. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * One server shared by every test in the class, started in up and stopped in down, so data
	 * from earlier tests remains and each test keeps apart by making fresh members.
	 */
	private static Backend backend;
	private static int sMembers;

	/** The store set to paid, for the tests that buy: null while the store stand-in answers unpaid. */
	private PaidStore mPaid;
	/**
	 * The buy request that checkout answered last; checkout waits for a request different from
	 * this one, so a second purchase in the same test is not mistaken for the first. JUnit makes a
	 * new instance for each test, so it starts null each time.
	 */
	private ShadowActivity.IntentSenderRequest mLastBuy;

	@BeforeClass
	public static void up() throws Exception {
		backend = Host.startBackend();
	}

	@AfterClass
	public static void down() {
		backend.stop();
	}

	@Before
	public void store() {
		// Binds the store without an argument before each test; tests that buy then call
		// payingStore, which binds a PaidStore over it.
		Host.bindStore();
	}

	// ---- Premium

	@Test
	public void premiumUnpaidFromTheSwapButton() throws Exception {
		JSONObject a = member("Alice");
		// Selfies for both members are posted before login, so the feed that swapButton searches
		// has a page for the other member.
		selfie(a);
		selfie(member("Bob"));
		Activity main = login(a);
		Activity premium = premiumFromSwap(main);

		premium.findViewById(R.id.btnPurchase).performClick();
		checkout(premium);

		// An unpaid answer must leave the screen open, with no toast, no next activity, no premium
		// flag and no receipt on the server.
		assertFalse(premium.isFinishing());
		assertTrue(Host.screen(premium).contains(premium.getString(R.string.premium_membership)));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(user(a).premium);
		assertTrue(receipts(a).isEmpty());
	}

	@Test
	public void premiumPaidLetsTheMemberSwap() throws Exception {
		JSONObject a = member("Alice");
		selfie(a);
		selfie(member("Bob"));
		payingStore();
		Activity main = login(a);
		Activity premium = premiumFromSwap(main);

		premium.findViewById(R.id.btnPurchase).performClick();
		checkout(premium);

		// Paid path: the screen starts MainActivity with gcm_action Main, shows the completion
		// toast and finishes itself.
		Intent next = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Main", next.getStringExtra("gcm_action"));
		assertEquals(premium.getString(R.string.global_complete), ShadowToast.getTextOfLatestToast());
		assertTrue(premium.isFinishing());
		assertTrue(user(a).premium);
		assertEquals("item_22", receipts(a).get(0).item);
		JSONObject order = mPaid.orders.get(0);
		// The server's receipt keeps the store's orderId as code and its purchaseToken as data,
		// and that token is consumed once, so the consumed list prints as a one-element list.
		assertEquals(order.getString("orderId"), receipts(a).get(0).code);
		assertEquals(order.getString("purchaseToken"), receipts(a).get(0).data);
		assertEquals("[" + order.getString("purchaseToken") + "]", mPaid.consumed.toString());

		// The swap the purchase was for now goes ahead.
		main = Host.start(next);
		// With premium set, the same button now leads to the swap request confirmation instead of
		// the no-payment dialog.
		swapButton(main).performClick();
		assertEquals(main.getString(R.string.selfieswap_request_alert), message(dialog()));
	}

	// ---- VIP and the VIP list

	@Test
	public void vipUnpaidAndNoVipList() throws Exception {
		JSONObject a = member("Alice");
		Activity main = login(a);
		Activity vip = vipFromServices(main);

		vip.findViewById(R.id.btnPurchase).performClick();
		checkout(vip);

		assertFalse(vip.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(user(a).vip);
		assertTrue(receipts(a).isEmpty());
		// After an unpaid attempt the me tab must not offer the VIP list button; the idle lets the
		// profile finish loading before its visibility is read.
		me(main);
		Host.idle(1000);
		assertEquals(View.GONE, main.findViewById(R.id.btnVip).getVisibility());
	}

	@Test
	public void vipDiscountCodeMustBeKnownAndApplied() throws Exception {
		JSONObject a = member("Alice");
		Activity main = login(a);
		Activity vip = vipFromServices(main);

		// Apply with an empty code field asks for a code before anything is sent.
		vip.findViewById(R.id.btnApply).performClick();
		assertEquals(vip.getString(R.string.enter_discountcode_alert), message(dialog()));
		dialog().findViewById(R.id.dialog_negative).performClick();

		((EditText) vip.findViewById(R.id.edtDiscountCode)).setText("NOSUCH");
		vip.findViewById(R.id.btnApply).performClick();
		assertEquals("This discount code is not valid.", message(dialog()));
		dialog().findViewById(R.id.dialog_negative).performClick();

		// A code typed but refused must not be bought with.
		vip.findViewById(R.id.btnPurchase).performClick();
		assertEquals(vip.getString(R.string.payment_apply_code), message(dialog()));
		// The idle leaves time for a late buy request to show up, so the null check below is
		// meaningful; no nonce means the refused purchase never reached the server either.
		Host.idle(500);
		assertNull(shadowOf(vip).getLastIntentSenderRequest());
		assertTrue(noNonceOf(a));
	}

	@Test
	public void vipPaidWithDiscountOpensTheVipList() throws Exception {
		final JSONObject bob = member("Bob");
		// Bob buys item_24 over HTTP first, so the VIP list Alice opens later has another VIP to
		// show.
		buyOverHttp(bob, "item_24");
		JSONObject a = member("Alice");
		payingStore();
		Activity main = login(a);
		me(main);
		assertEquals(View.GONE, main.findViewById(R.id.btnVip).getVisibility());
		Activity vip = vipFromServices(main);

		((EditText) vip.findViewById(R.id.edtDiscountCode)).setText("VIP50");
		vip.findViewById(R.id.btnApply).performClick();
		// Applying VIP50 reports the 50% discount and the resulting price through the
		// discountcode_applied string.
		assertEquals(String.format(vip.getString(R.string.discountcode_applied), "50%", "$4.99"), message(dialog()));
		dialog().findViewById(R.id.dialog_negative).performClick();
		vip.findViewById(R.id.btnPurchase).performClick();
		checkout(vip);

		Intent next = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The store was asked for item_24 once.
		assertEquals("[item_24]", mPaid.sold.toString());
		assertTrue(user(a).vip);
		assertEquals("item_24", receipts(a).get(0).item);

		main = Host.start(next);
		me(main);
		final View btnVip = main.findViewById(R.id.btnVip);
		// Polled because the VIP button only turns visible once the reloaded profile carries the
		// new flag.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return btnVip.getVisibility() == View.VISIBLE;
			}
		}));
		btnVip.performClick();
		final Activity m = main;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.screen(m).contains("(VipList)") && Host.screen(m).contains(bob.optString("name"));
			}
		}));
		String screen = Host.screen(main);
		// The header counts one match, which is Bob; Alice must not appear in her own list.
		assertTrue(screen, screen.contains(String.format(main.getString(R.string.smart_matching), 1)));
		assertFalse(screen, screen.contains(a.getString("name")));
	}

	// ---- Video-chat time, free time, the gift

	@Test
	public void videoChatTimeUnpaidFromTheNoTimeDialog() throws Exception {
		JSONObject a = member("Alice");
		JSONObject bob = member("Bob");
		callable(bob);
		Activity main = login(a);
		Activity time = timeFromCall(main, bob);

		time.findViewById(R.id.btn2).performClick();
		checkout(time);

		assertFalse(time.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Without a purchase Alice's remaining time stays 0 and no receipt is stored.
		assertEquals(0, user(a).vcRemain);
		assertTrue(receipts(a).isEmpty());
	}

	@Test
	public void videoChatTimePaidLetsTheCallGoThrough() throws Exception {
		JSONObject a = member("Alice");
		JSONObject bob = member("Bob");
		callable(bob);
		payingStore();
		Activity main = login(a);
		Activity time = timeFromCall(main, bob);

		time.findViewById(R.id.btn3).performClick();
		checkout(time);

		Dialog done = dialog();
		assertEquals(time.getString(R.string.vc_item_29), message(done));
		// Worked numbers: the btn3 item is item_29 and adds 1800 seconds, which the call screen
		// below shows as 0h 30m, or 0h 29m once a second has passed.
		assertEquals(1800, user(a).vcRemain);
		assertEquals("item_29", receipts(a).get(0).item);
		done.findViewById(R.id.dialog_negative).performClick();
		Intent next = Host.nextStarted();
		// Closing the done dialog restarts the main screen on the video chat list.
		assertEquals("VideoChatList", next.getStringExtra("gcm_action"));

		main = Host.start(next);
		Activity call = call(main, bob.getString("name"));
		final TextView left = (TextView) call.findViewById(R.id.txtLeftTime);
		final TextView waiting = (TextView) call.findViewById(R.id.txtWaiting);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return waiting.isShown() && left.getText().length() > 0;
			}
		}));
		// Both prefixes are accepted because the countdown may already have started when the text
		// is read.
		assertTrue(left.getText().toString(), left.getText().toString().startsWith("0h 29m") || left.getText().toString().startsWith("0h 30m"));
		assertFalse(call.isFinishing());
	}

	@Test
	public void aReceiptCountsOnce() throws Exception {
		JSONObject a = member("Alice");
		payingStore();
		Activity main = login(a);
		Activity time = timeFromServices(main);
		// The first btn2 purchase gives the member 600 seconds; the repeated order below must not
		// add to that.
		time.findViewById(R.id.btn2).performClick();
		checkout(time);
		dialog().findViewById(R.id.dialog_negative).performClick();
		main = Host.start(Host.nextStarted());

		// The store hands the same order back: the server refuses it and the screen says so.
		mPaid.repeatOrder = true;
		time = timeFromServices(main);
		time.findViewById(R.id.btn2).performClick();
		checkout(time);
		final Activity t = time;
		// Polled because the error toast only appears after the server's refusal arrives.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return t.getString(R.string.global_occur_error).equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		// Still 600 and one receipt, so the repeated order id was not counted a second time.
		assertEquals(600, user(a).vcRemain);
		assertEquals(1, receipts(a).size());
		assertFalse(time.isFinishing());
	}

	@Test
	public void freeTimeOnceForSharingAndOnceForAReview() throws Exception {
		JSONObject a = member("Alice");
		Activity main = login(a);
		Activity time = timeFromServices(main);
		// A fresh member is offered only the share option.
		assertTrue(shownOnly(time, R.id.layShare));

		time.findViewById(R.id.btn1).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the first item of the share menu, which must start a share link.
		shadowOf(menu).clickOnItem(0);
		Intent share = Host.nextStarted();
		assertTrue(share.getDataString(), share.getDataString().startsWith("https://www.facebook.com/sharer/"));
		Dialog thanks = dialog();
		assertEquals(time.getString(R.string.vc_item_share), message(thanks));
		// Sharing credits 300 seconds.
		assertEquals(300, user(a).vcRemain);
		thanks.findViewById(R.id.dialog_negative).performClick();
		main = Host.start(Host.nextStarted());

		// The server remembers the share: only the review is offered now.
		time = timeFromServices(main);
		assertTrue(shownOnly(time, R.id.layReview));
		time.findViewById(R.id.btn11).performClick();
		// The review option opens the app's store page and credits another 300, which brings the
		// total to the 600 checked at the end.
		assertEquals("market://details?id=com.jaldarix.selfiex", Host.nextStarted().getDataString());
		thanks = dialog();
		assertEquals(time.getString(R.string.vc_item_share), message(thanks));
		thanks.findViewById(R.id.dialog_negative).performClick();
		main = Host.start(Host.nextStarted());

		time = timeFromServices(main);
		// With both used, neither offer is shown.
		assertTrue(shownOnly(time, 0));
		assertEquals(600, user(a).vcRemain);
	}

	@Test
	public void giftUnpaidLeavesThePeerAsIs() throws Exception {
		JSONObject a = member("Alice");
		JSONObject bob = member("Bob");
		callable(bob);
		// Alice holds 300 seconds from sharing before she calls; giftPaidCreditsThePeer later
		// checks her time has not risen past that.
		freeShare(a);
		Activity main = login(a);
		Activity gift = giftFromCall(main, bob);

		gift.findViewById(R.id.btn1).performClick();
		checkout(gift);

		assertFalse(gift.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Bob's time stays 0 and Alice has no receipt.
		assertEquals(0, user(bob).vcRemain);
		assertTrue(receipts(a).isEmpty());
	}

	@Test
	public void giftPaidCreditsThePeer() throws Exception {
		JSONObject a = member("Alice");
		JSONObject bob = member("Bob");
		callable(bob);
		freeShare(a);
		payingStore();
		Activity main = login(a);
		Activity gift = giftFromCall(main, bob);

		gift.findViewById(R.id.btn1).performClick();
		checkout(gift);

		Dialog done = dialog();
		assertEquals(String.format(gift.getString(R.string.vc_item_32), a.getString("name"), bob.getString("name")), message(done));
		assertEquals("[item_32]", mPaid.sold.toString());
		// The gift item_32 credits 600 to Bob; the receipt stays Alice's, with Bob's id as
		// credited, and Alice's own time is not raised by it.
		assertEquals(600, user(bob).vcRemain);
		Receipt r = receipts(a).get(0);
		assertEquals(user(bob).id, r.credited);
		assertTrue(user(a).vcRemain <= 300);
	}

	// ---- Display

	@Test
	public void displayUnpaidAsksForAGenderAndStaysUnbought() throws Exception {
		JSONObject a = member("Alice");
		Activity main = login(a);
		Activity display = displayFromSettings(main);

		display.findViewById(R.id.btnPurchase).performClick();
		// Buying without a gender chosen is stopped by a dialog; the idle lets any late buy
		// request appear before checking that none was made.
		assertEquals(display.getString(R.string.err_enter_gender), message(dialog()));
		dialog().findViewById(R.id.dialog_negative).performClick();
		Host.idle(300);
		assertNull(shadowOf(display).getLastIntentSenderRequest());

		display.findViewById(R.id.btnWoman).performClick();
		display.findViewById(R.id.btnPurchase).performClick();
		checkout(display);

		assertFalse(display.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(user(a).display);
		assertTrue(receipts(a).isEmpty());
	}

	@Test
	public void displayPaidThenDisplayPreferenceFromTheSettings() throws Exception {
		JSONObject a = member("Alice");
		payingStore();
		Activity main = login(a);
		Activity display = displayFromSettings(main);

		display.findViewById(R.id.btnWoman).performClick();
		display.findViewById(R.id.btnPurchase).performClick();
		checkout(display);

		Intent next = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(display.getString(R.string.global_complete), ShadowToast.getTextOfLatestToast());
		assertTrue(user(a).display);
		// btnWoman is stored as display gender W.
		assertEquals("W", user(a).displayGender);
		assertEquals("item_21", receipts(a).get(0).item);

		main = Host.start(next);
		settings(main);
		main.findViewById(R.id.txtDisplayPreference).performClick();
		final Activity m = main;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.screen(m).contains("(DisplayPreference)") && !progressShown();
			}
		}));
		// The preference screen marks the stored gender by which drawable resource each button's
		// background was created from.
		assertEquals(R.drawable.selected_gender, background(main.findViewById(R.id.btnWoman)));
		assertEquals(R.drawable.select_gender, background(main.findViewById(R.id.btnMan)));

		main.findViewById(R.id.btnMan).performClick();
		main.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return m.getString(R.string.global_complete).equals(ShadowToast.getTextOfLatestToast()) && !progressShown();
			}
		}));
		// Switching to man and saving writes M to the server.
		assertEquals("M", user(a).displayGender);
	}

	// ---- Routes a user takes

	/** Home feed → the other member's swap button → "no swaps left" → Premium. */
	private Activity premiumFromSwap(Activity main) throws Exception {
		swapButton(main).performClick();
		Dialog noPayment = dialog();
		assertEquals(main.getString(R.string.selfieswap_request_no_payment), message(noPayment));
		// The neutral button of the no-payment dialog is the one that leads to Premium.
		noPayment.findViewById(R.id.dialog_neutral).performClick();
		return Host.next(PremiumPurchaseActivity.class);
	}

	/** Me → the cart → Premium services → VIP (which greets with what VIP gives). */
	private Activity vipFromServices(Activity main) throws Exception {
		services(main);
		main.findViewById(R.id.layVip).performClick();
		Activity vip = Host.next(VipPurchaseActivity.class);
		Dialog hello = dialog();
		assertEquals(vip.getString(R.string.vip_membership_alert), message(hello));
		// The greeting dialog is dismissed before the VIP screen's buttons are clicked.
		hello.findViewById(R.id.dialog_negative).performClick();
		return vip;
	}

	/** Me → the cart → Premium services → Video chat. */
	private Activity timeFromServices(Activity main) throws Exception {
		services(main);
		main.findViewById(R.id.layVideoChat).performClick();
		Activity time = Host.next(VideoChatPurchaseActivity.class);
		Host.settle(time);
		return time;
	}

	/** Video chat tab → Bob's Call → no time left → Add time. */
	private Activity timeFromCall(Activity main, JSONObject bob) throws Exception {
		Activity call = call(main, bob.getString("name"));
		Dialog noTime = dialog();
		assertEquals(String.format(call.getString(R.string.video_chat_payment), bob.getString("name")), message(noTime));
		noTime.findViewById(R.id.dialog_positive).performClick();
		// Choosing to add time finishes the call screen before the purchase screen opens.
		assertTrue(call.isFinishing());
		Activity time = Host.next(VideoChatPurchaseActivity.class);
		Host.settle(time);
		return time;
	}

	/** Video chat tab → Bob's Call; Bob answers, runs short and asks for a gift → Yes. */
	private Activity giftFromCall(Activity main, JSONObject bob) throws Exception {
		Activity call = call(main, bob.getString("name"));
		final TextView waiting = (TextView) call.findViewById(R.id.txtWaiting);
		// the waiting text shows from the start: wait for the server's call as well
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Locks backend.db while looking up Bob's active call, as the other reads of the
				// database in this class do.
				synchronized (backend.db) {
					return waiting.isShown() && backend.db.activeCall(user(bob).id) != null;
				}
			}
		}));
		// Bob's device: it hears of the call (socket.io) and answers it, then asks for time.
		int uno;
		synchronized (backend.db) {
			// The call's uno is what Bob's subscribe request names.
			uno = backend.db.activeCall(user(bob).id).uno;
		}
		// Subscribing as Bob returns a URL-encoded session id and token, which are decoded before
		// they are used.
		JSONObject sub = Host.post(backend, "opentok/subscribe", "user_id", bob.getString("user_id"), "access_key",
				bob.getString("access_key"), "uno", String.valueOf(uno));
		Session bobs = new Session(RuntimeEnvironment.getApplication(), "YOUR_OPENTOK_API_KEY", URLDecoder.decode(sub.getString("session_id"), "UTF-8"));
		bobs.connect(URLDecoder.decode(sub.getString("token"), "UTF-8"));
		// The idle lets Bob's connection settle before the signal is sent.
		Host.idle(200);
		// This signal is what makes Alice's call screen ask whether to buy time for Bob.
		bobs.sendSignal("gift_video_chat", "gift_video_chat");
		Dialog ask = dialog();
		assertEquals(String.format(call.getString(R.string.vc_gift), bob.getString("name"), bob.getString("name")), message(ask));
		ask.findViewById(R.id.dialog_negative).performClick();
		Activity gift = Host.next(VideoChatPurchaseGiftActivity.class);
		assertEquals(String.format(gift.getString(R.string.video_chat_time_purchase_guide7), bob.getString("name")),
				((TextView) gift.findViewById(R.id.txtGuide)).getText().toString());
		// Bob's session is closed before returning, so it does not stay connected while the
		// purchase is made.
		bobs.disconnect();
		return gift;
	}

	/** Me → Settings → Display preference, before it is bought. */
	private Activity displayFromSettings(Activity main) throws Exception {
		settings(main);
		main.findViewById(R.id.txtDisplayPreference).performClick();
		return Host.next(DisplayPurchaseActivity.class);
	}

	private void settings(Activity main) throws Exception {
		me(main);
		main.findViewById(R.id.btnProfileSettings).performClick();
		final Activity m = main;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.screen(m).contains("(Setting)");
			}
		}));
		// Waits out any progress dialog, then idles a little more so the settings page is ready
		// for clicks.
		idleWhileProgress();
		Host.idle(300);
	}

	private void services(Activity main) throws Exception {
		me(main);
		main.findViewById(R.id.btnCart).performClick();
		final Activity m = main;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The screen text is checked for the marker of the premium service page.
				return Host.screen(m).contains("(PremiumService)");
			}
		}));
	}

	/** The "me" tab, showing the member's own profile. */
	private void me(Activity main) throws Exception {
		// Tab 4 is the me tab; the cart button shown on it signals that the profile has loaded.
		Host.touchTab(main, 4);
		final Activity m = main;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View cart = m.findViewById(R.id.btnCart);
				return cart != null && cart.isShown();
			}
		}));
		idleWhileProgress();
	}

	/** Video chat tab → the named member's Call button → the call screen. */
	private Activity call(Activity main, final String name) throws Exception {
		// Tab 1 is the video chat tab.
		Host.touchTab(main, 1);
		final ListView list = (ListView) main.findViewById(R.id.listview);
		// One-element array so the anonymous Callable can hand the found button back; if several
		// rows match the name, the last one wins.
		final View[] btn = new View[1];
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only rows the list has already laid out are searched, which is why the search is
				// polled.
				for (int i = 0; list != null && i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					TextView nick = (TextView) row.findViewById(R.id.txtNick);
					if (nick != null && name.equals(nick.getText().toString())) {
						btn[0] = row.findViewById(R.id.btnVC);
					}
				}
				return btn[0] != null;
			}
		}));
		btn[0].performClick();
		return Host.next(PublishActivity.class);
	}

	/** The home feed page of the first other member, its swap button. */
	private View swapButton(Activity main) throws Exception {
		// The pager's children are only the pages it has created, so the search is polled until a
		// visible swap button appears; the first one found is used.
		final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		final View[] btn = new View[1];
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < pager.getChildCount(); i++) {
					View b = pager.getChildAt(i).findViewById(R.id.btnSelfieswaprequest);
					if (b != null && b.getVisibility() == View.VISIBLE) {
						btn[0] = b;
						return true;
					}
				}
				return false;
			}
		}));
		return btn[0];
	}

	// ---- The store

	/** Sets the store to paid, by test code: a stub bound for the billing intent in place of the stand-in. */
	private void payingStore() {
		// A new PaidStore per call, so its sold, consumed and orders lists start empty, while its
		// order counter carries over.
		mPaid = new PaidStore();
		Host.bindStore(mPaid);
	}

	/**
	 * Waits for the screen's buy request and lets the store answer it: the store stand-in's buy screen (which the
	 * user leaves unpaid) or, set to paid, a completed order; the answer goes back to the screen.
	 */
	private void checkout(Activity screen) throws Exception {
		final ShadowActivity s = shadowOf(screen);
		assertTrue("no buy request", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A new request is needed, not merely one being present, so a later purchase in
				// the same test is not answered with the earlier request.
				return s.getLastIntentSenderRequest() != null && s.getLastIntentSenderRequest() != mLastBuy;
			}
		}));
		mLastBuy = s.getLastIntentSenderRequest();
		// The store's buy intent is taken from the application's queue of started activities; its
		// presence shows the screen did launch the store.
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(buy);
		if (mPaid == null) {
			// Unpaid: the store activity runs and must finish at once, and its own result code and
			// data are passed back to the screen.
			Activity store = Host.start(buy);
			assertTrue(store.isFinishing());
			s.callOnActivityResult(mLastBuy.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		} else {
			// Paid: the screen gets RESULT_OK with PaidStore's order data for this buy intent.
			s.callOnActivityResult(mLastBuy.requestCode, Activity.RESULT_OK, mPaid.answer(buy));
		}
		// The idle and the progress wait let the screen finish talking to the server before the
		// test makes its checks.
		Host.idle(300);
		idleWhileProgress();
	}

	/** A store that sells: every buy is paid, with a new order id (or the last one again); it keeps what it sold. */
	private static class PaidStore extends IInAppBillingService.Stub {
		/**
		 * Each sku asked for in getBuyIntent, recorded even if the buy is never answered.
		 */
		final List<String> sold = new ArrayList<String>();
		final List<String> consumed = new ArrayList<String>();
		final List<JSONObject> orders = new ArrayList<JSONObject>();
		boolean repeatOrder;
		/**
		 * Static, so order numbers keep rising across PaidStore instances and tests, and orders
		 * from different tests never share an id.
		 */
		static int sOrders;

		/**
		 * Reports no owned items: response code 0 with three empty lists.
		 */
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		/**
		 * The sku and payload travel in the wrapped intent so that answer can echo them in the
		 * order; FLAG_IMMUTABLE keeps the extras as set here.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			sold.add(sku);
			Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", developerPayload);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		/**
		 * Records the token and reports success with 0.
		 */
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed.add(purchaseToken);
			return 0;
		}

		/** The buy screen's answer: paid, with the order. */
		Intent answer(Intent buy) throws Exception {
			if (!repeatOrder) {
				sOrders++;
			}
			JSONObject order = new JSONObject().put("orderId", "GPA." + sOrders).put("purchaseToken", "token-" + sOrders)
					.put("productId", buy.getStringExtra("sku")).put("purchaseState", 0).put("developerPayload", buy.getStringExtra("payload"));
			orders.add(order);
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", order.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		}
	}

	// ---- Members and what the server holds

	/** A new member over HTTP, named name + a number (so each test's members are its own). */
	private static JSONObject member(String name) throws Exception {
		// Pre-increment, so the first member is numbered 1.
		name = name + (++sMembers);
		String email = name.toLowerCase() + "@buy.example";
		// The returned object carries user_id and access_key for later requests; email and name
		// are added for login and name checks.
		return Host.member(backend, email, name).put("email", email).put("name", name);
	}

	private static Activity login(JSONObject m) throws Exception {
		// Logs in through the app's screens and requires the result to be MainActivity.
		Activity main = Host.login(m.getString("email"), "secret1");
		assertEquals(MainActivity.class, main.getClass());
		return main;
	}

	private static User user(JSONObject m) throws Exception {
		return backend.db.user(m.getString("user_id"));
	}

	private static List<Receipt> receipts(JSONObject m) throws Exception {
		List<Receipt> mine = new ArrayList<Receipt>();
		// Holds the backend.db lock while walking the receipts, so the list is read in one pass;
		// receipts match by the member's numeric id.
		synchronized (backend.db) {
			for (Receipt r : backend.db.receipts) {
				if (r.user == user(m).id) {
					mine.add(r);
				}
			}
		}
		return mine;
	}

	/**
	 * True when no nonce on the server belongs to the member.
	 */
	private static boolean noNonceOf(JSONObject m) throws Exception {
		synchronized (backend.db) {
			for (backend.Db.Nonce n : backend.db.nonces) {
				if (n.user == user(m).id) {
					return false;
				}
			}
		}
		return true;
	}

	/** A member open to video calls (auto-connection on, from the member's own device). */
	private static void callable(JSONObject m) throws Exception {
		// Sets auto-connection to Y for the member, as the member's own device would.
		Host.post(backend, "opentok/vc_auto_connection", "user_id", m.getString("user_id"), "access_key", m.getString("access_key"), "vc_auto", "Y");
	}

	/** The member's free time for sharing, got on the member's own device. */
	private static void freeShare(JSONObject m) throws Exception {
		// Requires code 0 from the share request.
		assertEquals(0, Host.post(backend, "opentok/vc_purchase_share", "user_id", m.getString("user_id"), "access_key",
				m.getString("access_key"), "pay_item", "item_share", "gubun", "S").getInt("code"));
	}

	/** A purchase the member made on its own device (parity, the store, then the charge). */
	private static void buyOverHttp(JSONObject m, String item) throws Exception {
		String id = m.getString("user_id");
		String key = m.getString("access_key");
		// The parity code comes back URL-encoded and is decoded before the charge sends it back.
		String parity = URLDecoder.decode(Host.post(backend, "user/pay/parity", "user_id", id, "access_key", key, "pay_item", item).getString("codeParity"), "UTF-8");
		// The receipt code and data include the member's id, so they cannot clash with PaidStore's
		// GPA.n orders or with other members.
		assertEquals(0, Host.post(backend, "user/pay/charge", "user_id", id, "access_key", key, "codeParity", parity, "pay_item", item,
				"receipt_code", "GPA.other-" + id, "receipt_data", "token-other-" + id).getInt("code"));
	}

	/** Posts a selfie for a member over HTTP (multipart, as the member's device uploads it). */
	private static void selfie(JSONObject m) throws Exception {
		// The boundary includes nanoTime so it differs from call to call.
		String boundary = "selfie" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/photo/selfie_regist").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder sb = new StringBuilder();
		for (String k : new String[] { "user_id", "access_key" }) {
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n")
					.append(m.getString(k)).append("\r\n");
		}
		// The photo part's content is the literal text JPEG, sent with an image/jpeg type.
		sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"me.jpg\"\r\n")
				.append("Content-Type: image/jpeg\r\n\r\nJPEG\r\n--").append(boundary).append("--\r\n");
		c.getOutputStream().write(sb.toString().getBytes("UTF-8"));
		// Reads the whole response at once through the \A delimiter and requires code 0.
		assertEquals(0, new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("code"));
	}

	// ---- What the screen shows

	/** The shown message dialog (CustomDialog), waiting for it. */
	private static Dialog dialog() throws Exception {
		// Waits until the latest dialog is a showing CustomDialog, then returns that latest
		// dialog.
		assertTrue("no dialog", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof CustomDialog && d.isShowing();
			}
		}));
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		TextView t = (TextView) d.findViewById(R.id.dialog_message);
		// A dialog without a message view yields an empty string instead of failing.
		return t == null ? "" : t.getText().toString();
	}

	private static boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// True while any ProgressDialog among the shown dialogs is still showing.
			if (d instanceof android.app.ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static void idleWhileProgress() throws Exception {
		// The waitFor result is ignored, so a progress dialog that stays up does not fail the test
		// here.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progressShown();
			}
		});
	}

	/** Waits until of the share and review offers only the given one (or, with 0, none) is shown. */
	private static boolean shownOnly(final Activity time, final int id) throws Exception {
		return Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// For R.id.layShare this requires share shown and review hidden; with 0, which
				// matches neither id, both must be hidden.
				return time.findViewById(R.id.layShare).isShown() == (id == R.id.layShare)
						&& time.findViewById(R.id.layReview).isShown() == (id == R.id.layReview);
			}
		});
	}

	private static int background(View v) {
		// Returns the resource id the background drawable was created from, which the display
		// tests compare against drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
