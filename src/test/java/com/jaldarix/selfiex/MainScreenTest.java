/*
 * Drives the app's main screen and its browsing pages end to end under Robolectric, against a
 * backend that one class-wide setup starts and stops. Each test first seeds members, selfies,
 * likes, follows, purchases and swaps over HTTP. It then logs in, or launches as a guest, and
 * moves through tabs and menu pages, waiting for the resulting fragment before it reads any views.
 * Lists and grids are read by asking their adapters for fresh row views and flattening the visible
 * texts, so assertions match substrings rather than view positions. The backend outlives single
 * tests, so e-mails get a counter suffix, and counts that depend on every stored photo are read
 * from the backend's database.
 */
package com.jaldarix.selfiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import backend.Backend;
import host.Host;

/** The main screen and the browsing screens, driven from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Started once in startBackend and shared by every test in the class. Tests also read its db
	 * directly, to check what the app's requests changed and to set the app version the server
	 * reports.
	 */
	private static Backend sBackend;
	/**
	 * Counter behind the unique e-mails and receipt codes. It is incremented before use, so the
	 * first value is 1 and no value repeats within a run.
	 */
	private static int sSeq;

	@BeforeClass
	public static void startBackend() throws Exception {
		sBackend = Host.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		sBackend.stop();
	}

	@Before
	public void bindStore() {
		Host.bindStore();
	}

	// ---- 1. main tabs

	@Test
	public void tabsSwitchAndBackPopsTheTabThenGoesHomeThenLeaves() throws Exception {
		// A member with no purchases. After half a second the ad slot is visible but has no
		// children, unlike the two tests below, where a purchase makes it GONE.
		final FragmentActivity main = login(member("Tia"));
		Host.idle(500);
		View ad = main.findViewById(R.id.ad_container);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(0, ((ViewGroup) ad).getChildCount());

		// Tabs at index 1, 3 and 4 each put a page into their tab's container, and waitTop checks
		// the class and that the page is resumed with a view.
		Host.touchTab(main, 1);
		waitTop(main, VideoChatList.class);
		Host.touchTab(main, 3);
		waitTop(main, SelfieTalkList.class);
		Host.touchTab(main, 4);
		waitTop(main, ProfileView.class);
		// Index 2 starts BottomCamera as its own activity instead of showing a page. The tab that
		// was current, tag tab_5 from index 4, therefore stays selected.
		Host.touchTab(main, 2);
		assertEquals(BottomCamera.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertEquals("tab_5", tabHost(main).getCurrentTabTag());

		Host.touchTab(main, 0);
		waitTop(main, Main.class);
		// Within the home tab, the menu and the new-member list stack up in the tab's own
		// container, so back returns to MainMenu rather than leaving the tab.
		main.findViewById(R.id.imgMenu).performClick();
		waitTop(main, MainMenu.class);
		main.findViewById(R.id.main_newuser).performClick();
		waitTop(main, MainFreshxerList.class);
		main.onBackPressed();
		waitTop(main, MainMenu.class);
		// Touching the home tab while MainMenu is shown brings its root page, Main, back.
		Host.touchTab(main, 0);
		waitTop(main, Main.class);

		Host.touchTab(main, 3);
		waitTop(main, SelfieTalkList.class);
		// Back on another tab's root switches to tag tab_1, the home tab at index 0. Only back on
		// home's root finishes the activity.
		main.onBackPressed();
		assertEquals("tab_1", tabHost(main).getCurrentTabTag());
		waitTop(main, Main.class);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void adSlotHidesForPremiumMembers() throws Exception {
		JSONObject premium = member("Pru");
		// Buying item_22 before login is enough for the slot to go GONE. waitFor polls because the
		// slot may change after the screen first shows.
		buy(premium, "item_22");
		final FragmentActivity main = login(premium);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.ad_container).getVisibility() == View.GONE;
			}
		}));
	}

	@Test
	public void adSlotHidesForVipMembers() throws Exception {
		JSONObject vip = member("Vic");
		// Same check as above, with item_24 as the purchase.
		buy(vip, "item_24");
		final FragmentActivity main = login(vip);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.ad_container).getVisibility() == View.GONE;
			}
		}));
	}

	@Test
	public void rateAndUpdatePromptsOnStartWhenTheirConditionsHold() throws Exception {
		JSONObject me = member("Rae");
		buy(me, "item_22");
		login(me);
		// The rate prompt is matched by its full message text through dialogSaying, which only
		// sees dialogs raised since the last restart.
		String rate = RuntimeEnvironment.getApplication().getString(R.string.rate_selfieswap_contents);

		// one completed swap: no rate prompt, and the server offers no newer version
		swapWith(me, member("Sol"));
		restart();
		assertNull(dialogSaying(rate));

		// two completed swaps and a newer version on the server: both prompts
		swapWith(me, member("Uma"));
		// The update prompt's text embeds the version string, so the lookup below formats the same
		// string resource with "1.0.1".
		sBackend.db.appVersion = "1.0.1";
		try {
			restart();
			Dialog rating = dialogSaying(rate);
			assertNotNull(rating);
			assertNotNull(dialogSaying(RuntimeEnvironment.getApplication().getString(R.string.global_app_update, "1.0.1")));

			// "No thanks" keeps the rate prompt away on the next start
			rating.findViewById(R.id.dialog_positive).performClick();
			restart();
			assertNull(dialogSaying(rate));

			// a version that is not all numbers: the start goes on, with no update prompt
			sBackend.db.appVersion = "1.0.1-beta";
			restart();
			assertNull(dialogSaying(RuntimeEnvironment.getApplication().getString(R.string.global_app_update, "1.0.1-beta")));
		} finally {
			// Cleared in finally, so no later test in the class sees a server version, even if an
			// assertion above fails.
			sBackend.db.appVersion = null;
		}
	}

	// ---- 2. home feed

	@Test
	public void guestSeesTheFeedAndTheMenuAsksToLogIn() throws Exception {
		JSONObject poster = member("Gus");
		photo(poster, "guest view", "");
		// No login here: the app is launched and the activity it asks for is started, which opens
		// the home feed as a guest.
		Host.launch();
		final FragmentActivity main = (FragmentActivity) Host.start(Host.nextStarted());
		final ViewPager pager = (ViewPager) waitTop(main, Main.class).getView().findViewById(R.id.pager);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() > 0;
			}
		}));
		// Gus's photo is the newest one posted, so it is expected on the first page.
		assertTrue(texts(page(pager, 0)).contains("Gus"));
		main.findViewById(R.id.imgMenu).performClick();
		// For a guest, the menu button starts the Login activity while the home page stays on top
		// of the tab.
		assertEquals(Login.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(top(main) instanceof Main);
	}

	@Test
	public void homeFeedShowsTheNewestPhotosPageByPage() throws Exception {
		JSONObject ann = member("Ann");
		// Twenty photos in all, 19 by Ann and then one by Ben. Ben's is the newest, so the first
		// load of 15 starts with Ben and continues into Ann's.
		for (int i = 0; i < 19; i++) {
			photo(ann, "ann " + i, "");
		}
		photo(member("Ben"), "newest", "");
		FragmentActivity main = login(member("Mo"));
		final ViewPager pager = (ViewPager) waitTop(main, Main.class).getView().findViewById(R.id.pager);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() == 15;
			}
		}));
		assertTrue(texts(page(pager, 0)).contains("Ben"));
		assertTrue(texts(page(pager, 1)).contains("Ann"));

		// swiping on towards the end loads the next pages, each photo once
		int held = sBackend.db.photos.size();
		// Each round swipes to five pages before the current end, which is expected to load the
		// next page, as in 15 to page 10 and then 30 to page 25. The cap of 10 rounds ends the
		// loop if loading stalls.
		for (int i = 0; i < 10 && pager.getAdapter().getCount() < held; i++) {
			final int before = pager.getAdapter().getCount();
			page(pager, before - 5);
			// This wait's result is not asserted; the equality after the loop decides.
			Host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return pager.getAdapter().getCount() > before;
				}
			});
		}
		// One more swipe near the end, after everything is loaded, must add nothing. A page loaded
		// twice would push the count past held.
		page(pager, pager.getAdapter().getCount() - 5);
		Host.idle(1000);
		assertEquals(held, pager.getAdapter().getCount());
	}

	@Test
	public void likeCommentAndShareFromTheFeed() throws Exception {
		JSONObject liz = member("Liz");
		final int pid = photo(liz, "like me", "");
		final JSONObject me = member("Mae");
		final FragmentActivity main = login(me);
		final ViewPager pager = (ViewPager) waitTop(main, Main.class).getView().findViewById(R.id.pager);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() > 0;
			}
		}));

		// like, then unlike
		page(pager, 0).findViewById(R.id.btnLike).performClick();
		// The like count text reads 1 and the backend has a like row for this member and photo.
		// The second tap must take both back to nothing.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(((TextView) page(pager, 0).findViewById(R.id.btnLikes)).getText().toString());
			}
		}));
		assertNotNull(sBackend.db.like(me.getInt("user_id"), pid));
		page(pager, 0).findViewById(R.id.btnLike).performClick();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(((TextView) page(pager, 0).findViewById(R.id.btnLikes)).getText().toString());
			}
		}));
		assertNull(sBackend.db.like(me.getInt("user_id"), pid));

		// comment
		page(pager, 0).findViewById(R.id.btnComment).performClick();
		// The Comment button opens CommentsList in the same tab; sending must leave exactly one
		// comment on the photo.
		CommentsList comments = waitTop(main, CommentsList.class);
		((EditText) comments.getView().findViewById(R.id.edtComment)).setText("nice one");
		comments.getView().findViewById(R.id.btnSend).performClick();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sBackend.db.commentCount(pid) == 1;
			}
		}));
		// Back rebuilds Main, so the pager is looked up again instead of reusing the old
		// reference, and its comment count must read 1.
		main.onBackPressed();
		final ViewPager again = (ViewPager) waitTop(main, Main.class).getView().findViewById(R.id.pager);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getAdapter().getCount() > 0
						&& "1".equals(((TextView) page(again, 0).findViewById(R.id.btnComments)).getText().toString());
			}
		}));

		// share: copy the link
		page(again, 0).findViewById(R.id.btnShare).performClick();
		// Share opens a list dialog. Its item 3 copies the photo link, whose last path part is the
		// photo id, and a toast confirms the copy.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		shadowOf(menu).clickOnItem(3);
		ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://www.photoapp.example/ss/" + pid, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.clipboard_success), ShadowToast.getTextOfLatestToast());

		// a like on a photo its owner has since deleted gets the server's message
		as(liz, "photo/unregist", "photo_id", "" + pid);
		page(again, 0).findViewById(R.id.btnLike).performClick();
		assertTrue(waitToast("This selfie is no longer available."));

		// a follow the server refuses (Liz has blocked me) leaves the Follow button
		as(liz, "blocking/regist", "mem_id", me.getString("user_id"));
		page(again, 0).findViewById(R.id.btnFollow).performClick();
		assertTrue(waitToast("You cannot follow this member."));
		// Gives the refused reply time to be handled before checking that Follow and Following
		// were not swapped.
		Host.idle(300);
		assertEquals(View.VISIBLE, page(again, 0).findViewById(R.id.btnFollow).getVisibility());
		assertEquals(View.GONE, page(again, 0).findViewById(R.id.btnFollowing).getVisibility());
	}

	@Test
	public void notificationsCountShowsAndOpensTheNotifications() throws Exception {
		JSONObject me = member("Ned");
		int pid = photo(me, "mine", "");
		// Lou likes Ned's photo before Ned logs in, which gives the one notification that txtNoti
		// must count.
		as(member("Lou"), "likes/like", "photo_id", "" + pid);
		final FragmentActivity main = login(me);
		final TextView count = (TextView) waitTop(main, Main.class).getView().findViewById(R.id.txtNoti);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count.getVisibility() == View.VISIBLE && "1".equals(count.getText().toString());
			}
		}));
		// Opening Notify hides the count badge.
		main.findViewById(R.id.btnNotify).performClick();
		waitTop(main, Notify.class);
		assertEquals(View.GONE, count.getVisibility());
	}

	// ---- 3. popular

	@Test
	public void popularPhotosAsFeedAndGridWithRefreshAndMorePages() throws Exception {
		JSONObject poe = member("Poe");
		// Poe posts 17 photos, and ids[0] gets three likes. Each like comes from a new account,
		// since member() signs up a fresh member on every call.
		int[] ids = new int[17];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = photo(poe, "pop " + i, "");
		}
		for (int i = 0; i < 3; i++) {
			as(member("Fan"), "likes/like", "photo_id", "" + ids[0]);
		}
		// The video is Poe's last post.
		video(poe, "pop clip");
		JSONObject pia = member("Pia");
		FragmentActivity main = login(pia);
		openFromMenu(main, R.id.main_popular);
		MainPopularListExchange feed = waitTop(main, MainPopularListExchange.class);
		PullToRefreshExpandableListView ptr = (PullToRefreshExpandableListView) feed.getView().findViewById(R.id.ListSelfie);
		final ExpandableListView list = ptr.getRefreshableView();
		assertTrue(waitCount(list, 15));
		// Expected order: the photo with three likes first, then the video, then the rest.
		assertTrue(group(list, 0).contains("pop 0"));
		assertTrue(group(list, 0).contains("3 Likes"));
		assertTrue(group(list, 1).contains("pop clip"));
		// Plays the video in row 1, then rebinds that same view to row 0 to check that reuse
		// clears the video state.
		videoRowReusedForAPhoto(list, 1, 0);

		// more pages
		scrollToEnd(list);
		// A slow drag past the end grows the list to 30 rows, or to every stored photo if there
		// are fewer.
		assertTrue(waitCount(list, Math.min(30, sBackend.db.photos.size())));

		// pull to refresh shows what changed since
		for (int i = 0; i < 4; i++) {
			// Four likes from four new members let pop 16 pass pop 0's three, so after the pull it
			// must lead the list.
			as(member("Fan"), "likes/like", "photo_id", "" + ids[16]);
		}
		// pull() drags from near the top of the view, so the list is scrolled back to position 0
		// first.
		list.setSelection(0);
		Host.idle(200);
		pull(ptr);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() > 0 && group(list, 0).contains("pop 16");
			}
		}));

		// the grid twin, and back to the feed
		main.findViewById(R.id.btnList2).performClick();
		MainPopularList grid = waitTop(main, MainPopularList.class);
		GridView cells = (GridView) grid.getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(cells, 15));
		assertTrue(cell(cells, 0).contains("Poe"));
		assertTrue(cell(cells, 0).contains("4"));
		scrollToEnd(cells);
		assertTrue(waitCount(cells, Math.min(30, sBackend.db.photos.size())));
		// btnList1 returns to the feed form as a new page, so its rows are looked up again.
		main.findViewById(R.id.btnList1).performClick();
		feed = waitTop(main, MainPopularListExchange.class);

		// a block that fails (I logged out on another device) leaves the menu offering Block
		ExpandableListView rows = ((PullToRefreshExpandableListView) feed.getView().findViewById(R.id.ListSelfie)).getRefreshableView();
		assertTrue(waitCount(rows, 15));
		// The app keeps its session while the server has logged this member out, so the app's next
		// request is refused with the log-in message.
		as(pia, "user/logout");
		assertEquals(main.getString(R.string.profile_settings_block), blockItem(rows, 0));
		// Item 1 of the photo menu is the block item that blockItem just read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitToast("Please log in again."));
		assertEquals(main.getString(R.string.profile_settings_block), blockItem(rows, 0));
		// Back leaves the popular page for the menu it was opened from.
		main.onBackPressed();
		waitTop(main, MainMenu.class);
	}

	// ---- 4. following

	@Test
	public void followingFeedShowsThePhotosOfFollowedMembers() throws Exception {
		// Fay posts a video and two photos. Oz's photo comes from a member Flo does not follow and
		// must not appear.
		JSONObject fay = member("Fay");
		video(fay, "fay clip");
		photo(fay, "fay one", "");
		photo(member("Oz"), "oz one", "");
		photo(fay, "fay two", "");
		JSONObject me = member("Flo");
		as(me, "follow/regist", "mem_id", fay.getString("user_id"));
		FragmentActivity main = login(me);
		openFromMenu(main, R.id.main_following);
		MainFollowingListExchange feed = waitTop(main, MainFollowingListExchange.class);
		ExpandableListView list = ((PullToRefreshExpandableListView) feed.getView().findViewById(R.id.ListSelfie)).getRefreshableView();
		// waitCount accepts at least 3, so the exact count of 3 is checked after the list settles:
		// newest first, with the video last.
		assertTrue(waitCount(list, 3));
		Host.idle(300);
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertTrue(group(list, 0).contains("fay two"));
		assertTrue(group(list, 1).contains("fay one"));
		videoRowReusedForAPhoto(list, 2, 0);

		// The grid form must show at least two cells, and each of the first two must be Fay's.
		main.findViewById(R.id.btnList2).performClick();
		MainFollowingList grid = waitTop(main, MainFollowingList.class);
		GridView cells = (GridView) grid.getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(cells, 2));
		assertTrue(cell(cells, 0).contains("Fay"));
		assertTrue(cell(cells, 1).contains("Fay"));

		// an unfollow that fails (I logged out on another device) leaves the row followed
		main.findViewById(R.id.btnList1).performClick();
		feed = waitTop(main, MainFollowingListExchange.class);
		list = ((PullToRefreshExpandableListView) feed.getView().findViewById(R.id.ListSelfie)).getRefreshableView();
		assertTrue(waitCount(list, 2));
		// The two labels that the photo menu's second item switches between.
		String block = main.getString(R.string.profile_settings_block);
		String unblock = main.getString(R.string.profile_settings_blocked);
		// Blocking from row 0 succeeds while the member is still logged in, which turns row 0's
		// item into the unblock label checked below.
		assertEquals(block, blockItem(list, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitToast(main.getString(R.string.global_complete)));
		// From here on, every request from the app is refused.
		as(me, "user/logout");
		// Builds a fresh group view for row 0, as the adapter would, and taps Following to ask for
		// an unfollow.
		list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.btnFollowing).performClick();
		assertTrue(waitToast("Please log in again."));
		Host.idle(300);
		// A new row view built after the refusal must still show Following and hide Follow.
		View row = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnFollowing).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btnFollow).getVisibility());

		// so do an unblock of the first row and a block of the second that fail
		assertEquals(unblock, blockItem(list, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitToast("Please log in again."));
		assertEquals(block, blockItem(list, 1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitToast("Please log in again."));
		assertEquals(unblock, blockItem(list, 0));
		assertEquals(block, blockItem(list, 1));
	}

	@Test
	public void emptyFollowingFeedShowsItsMessage() throws Exception {
		// Eve follows nobody, so her feed stays empty and only the no-list toast appears.
		photo(member("Oli"), "not followed", "");
		FragmentActivity main = login(member("Eve"));
		openFromMenu(main, R.id.main_following);
		MainFollowingListExchange feed = waitTop(main, MainFollowingListExchange.class);
		assertTrue(waitToast(main.getString(R.string.err_no_list)));
		ExpandableListView list = ((PullToRefreshExpandableListView) feed.getView().findViewById(R.id.ListSelfie)).getRefreshableView();
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
	}

	// ---- 5. new and nearest members

	@Test
	public void newAndNearestMembersShowTheDistanceInMilesForAUsDevice() throws Exception {
		// The device sits at 0,0. At the equator one degree of longitude is about 111.2 km, or
		// 69.1 miles, so Nina at 0.1 degree is 6.9 miles away and Farid at 1 degree is 69.1 miles
		// away.
		deviceAt(0, 0);
		JSONObject far = member("Farid");
		as(far, "user/gps_update", "latit", "0", "longit", "1");
		JSONObject near = member("Nina");
		as(near, "user/gps_update", "latit", "0", "longit", "0.1");
		// Noah never reports a location, so his cell shows ? instead of a distance.
		member("Noah");
		FragmentActivity main = login(member("Uri"));

		openFromMenu(main, R.id.main_newuser);
		// Expected order is Noah, Nina, Farid, the reverse of their sign-up. Uri, the viewer,
		// signed up last but is not expected in these three cells.
		GridView fresh = (GridView) waitTop(main, MainFreshxerList.class).getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(fresh, 3));
		assertTrue(cell(fresh, 0).contains("Noah"));
		assertTrue(cell(fresh, 0).contains("?"));
		assertTrue(cell(fresh, 1).contains("Nina"));
		assertTrue(cell(fresh, 1).contains("6.9miles"));
		assertTrue(cell(fresh, 2).contains("Farid"));
		assertTrue(cell(fresh, 2).contains("69.1miles"));

		main.onBackPressed();
		waitTop(main, MainMenu.class);
		main.findViewById(R.id.main_nearme).performClick();
		// The nearest list puts Nina before Farid by distance and leaves out Noah, who has no
		// location.
		GridView nearest = (GridView) waitTop(main, MainNearestList.class).getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(nearest, 2));
		int nina = find(nearest, "Nina");
		int farid = find(nearest, "Farid");
		assertTrue(nina >= 0 && farid > nina);
		assertTrue(cell(nearest, nina).contains("6.9miles"));
		assertTrue(cell(nearest, farid).contains("69.1miles"));
		assertEquals(-1, find(nearest, "Noah"));
	}

	/**
	 * Runs with ko-rKR resource qualifiers. Under them the distance unit is km, while the test
	 * above, with default qualifiers, expects miles.
	 */
	@Test
	@Config(qualifiers = "ko-rKR")
	public void nearestMembersShowTheDistanceInKilometresWhereTheUnitIsMetric() throws Exception {
		// At latitude 10, a degree of longitude shrinks by cos 10°, about 0.985, so 0.1 degree is
		// about 11.0 km rather than 11.1.
		deviceAt(10, 10);
		JSONObject near = member("Kai");
		as(near, "user/gps_update", "latit", "10", "longit", "10.1");
		FragmentActivity main = login(member("Kim"));
		openFromMenu(main, R.id.main_nearme);
		GridView nearest = (GridView) waitTop(main, MainNearestList.class).getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(nearest, 1));
		assertTrue(cell(nearest, find(nearest, "Kai")).contains("11.0km"));
	}

	// ---- 6. hashtags

	@Test
	public void hashtagGridOpensThePhotosOfOneTag() throws Exception {
		JSONObject hal = member("Hal");
		// #ocean tags three photos and #sunset tags two, so the tag grid needs two cells.
		photo(hal, "at the beach", "#ocean #sunset");
		photo(hal, "waves", "#ocean");
		photo(member("Ida"), "evening", "#sunset");
		photo(hal, "newest wave", "#ocean");
		FragmentActivity main = login(member("Hue"));
		openFromMenu(main, R.id.main_hashtag);
		GridView tags = (GridView) waitTop(main, MainHashtagList.class).getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(tags, 2));
		int ocean = find(tags, "#ocean");
		assertTrue(ocean >= 0);
		assertTrue(find(tags, "#sunset") >= 0);

		// Tapping a tag's icon opens that tag's photos, titled with the tag.
		tags.getAdapter().getView(ocean, null, tags).findViewById(R.id.imgIcon).performClick();
		MainSearchHashtagList photos = waitTop(main, MainSearchHashtagList.class);
		assertEquals("#ocean", ((TextView) photos.getView().findViewById(R.id.title)).getText().toString());
		GridView cells = (GridView) photos.getView().findViewById(R.id.grdNews);
		// All three #ocean photos are Hal's, so any first cell shows Hal.
		assertTrue(waitCount(cells, 3));
		Host.idle(300);
		assertEquals(3, cells.getAdapter().getCount());
		assertTrue(cell(cells, 0).contains("Hal"));
	}

	// ---- 7. search

	@Test
	public void searchFindsMembersByNameAndPhotosByHashtag() throws Exception {
		// Aquilla and Quillon both contain quill when case is ignored; Bob does not.
		member("Aquilla");
		member("Bob");
		JSONObject quill = member("Quillon");
		photo(quill, "paddling", "#kayak");
		photo(quill, "more paddling", "#kayak");
		final FragmentActivity main = login(member("Sam"));
		openFromMenu(main, R.id.main_search);
		MainSearch search = waitTop(main, MainSearch.class);
		((EditText) search.getView().findViewById(R.id.edtSName)).setText("quill");
		search.getView().findViewById(R.id.btnSearch1).performClick();
		GridView found = (GridView) waitTop(main, MainSearchList.class).getView().findViewById(R.id.grdNews);
		assertTrue(waitCount(found, 2));
		Host.idle(300);
		assertEquals(2, found.getAdapter().getCount());
		assertTrue(cell(found, 0).contains("Quillon"));
		// Quillon, who signed up after Aquilla, is expected first.
		assertTrue(cell(found, 1).contains("Aquilla"));

		main.onBackPressed();
		search = waitTop(main, MainSearch.class);
		// btnSearchhashtags switches the page to its hashtag field, and btnSearch2 sends that
		// field.
		search.getView().findViewById(R.id.btnSearchhashtags).performClick();
		((EditText) search.getView().findViewById(R.id.edtHashtags)).setText("kay");
		search.getView().findViewById(R.id.btnSearch2).performClick();
		final ListView suggestions = (ListView) search.getView().findViewById(R.id.lstHashtag);
		// One suggestion row for kay: #kayak, with its count of two photos.
		assertTrue(Host.waitFor(showsRows(suggestions, 1)));
		assertTrue(cell(suggestions, 0).contains("#kayak"));
		assertTrue(cell(suggestions, 0).contains("2"));
		suggestions.performItemClick(null, 0, 0);
		MainSearchHashtagList photos = waitTop(main, MainSearchHashtagList.class);
		assertEquals("#kayak", ((TextView) photos.getView().findViewById(R.id.title)).getText().toString());
		assertTrue(waitCount((GridView) photos.getView().findViewById(R.id.grdNews), 2));

		// back, Hashtags again, a new tag: the list on screen is left alone until the new reply shows
		main.onBackPressed();
		search = waitTop(main, MainSearch.class);
		// This time no button is pressed; the suggestion list is expected to fill from the typed
		// text alone.
		search.getView().findViewById(R.id.btnSearchhashtags).performClick();
		final EditText tag = (EditText) search.getView().findViewById(R.id.edtHashtags);
		tag.setText("kayak");
		final ListView again = (ListView) search.getView().findViewById(R.id.lstHashtag);
		assertTrue(Host.waitFor(showsRows(again, 1)));
		Host.idle(300);
		// Keeps the adapter shown now. After a tag with no match is typed and a second of real
		// time passes, that adapter must still hold its one row, and only a later adapter shows
		// none.
		ListAdapter onScreen = again.getAdapter();
		tag.setText("nosuchtag");
		Thread.sleep(1000);
		assertEquals(1, onScreen.getCount());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getAdapter().getCount() == 0;
			}
		}));
	}

	@Test
	public void searchWithoutAMatchShowsTheNoResultMessages() throws Exception {
		// No member matches this name, yet the result page still opens and a toast shows
		// err_no_list.
		FragmentActivity main = login(member("Zoe"));
		openFromMenu(main, R.id.main_search);
		MainSearch search = waitTop(main, MainSearch.class);
		((EditText) search.getView().findViewById(R.id.edtSName)).setText("nobody like this");
		search.getView().findViewById(R.id.btnSearch1).performClick();
		waitTop(main, MainSearchList.class);
		assertTrue(waitToast(main.getString(R.string.err_no_list)));

		main.onBackPressed();
		search = waitTop(main, MainSearch.class);
		search.getView().findViewById(R.id.btnSearchhashtags).performClick();
		((EditText) search.getView().findViewById(R.id.edtHashtags)).setText("nosuchtag");
		search.getView().findViewById(R.id.btnSearch2).performClick();
		// A hashtag with no match shows txtAlert with err_no_search_result instead of rows.
		final TextView alert = (TextView) search.getView().findViewById(R.id.txtAlert);
		final String none = main.getString(R.string.err_no_search_result);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert.isShown() && none.equals(alert.getText().toString());
			}
		}));
	}

	// ---- helpers

	/** A new member signed up over HTTP; the reply keeps its e-mail. */
	private static JSONObject member(String name) throws Exception {
		// The lower-cased name plus the counter, so two calls with Fan get different e-mails in
		// the shared backend.
		String email = name.toLowerCase(Locale.US) + (++sSeq) + "@x.example";
		// The reply carries user_id and access_key, which as, photo and video read. The e-mail is
		// added so that login can use it.
		return Host.member(sBackend, email, name).put("email", email);
	}

	/** Logs the member in from the start; returns the main screen, its home feed shown. */
	private static FragmentActivity login(JSONObject m) throws Exception {
		// login always sends the password secret1.
		FragmentActivity main = (FragmentActivity) Host.login(m.getString("email"), "secret1");
		waitTop(main, Main.class);
		return main;
	}

	/** Starts the program again, as after the app was closed: the saved member logs in hidden. */
	private static FragmentActivity restart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drains activities queued by earlier steps, so that nextStarted below returns the one
		// this launch asks for.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Forgets the dialogs shown so far, so that dialogSaying only finds those raised by this
		// start.
		ShadowDialog.reset();
		Host.launch();
		FragmentActivity main = (FragmentActivity) Host.start(Host.nextStarted());
		Host.idle(300);
		return main;
	}

	/** A form POST to the backend as the member's device. */
	private static JSONObject as(JSONObject m, String path, String... keyValues) throws Exception {
		// Makes room for the two session pairs ahead of the caller's pairs. For example, two
		// caller entries give an array of 6, with user_id and access_key first.
		String[] all = new String[keyValues.length + 4];
		all[0] = "user_id";
		all[1] = m.getString("user_id");
		all[2] = "access_key";
		all[3] = m.getString("access_key");
		System.arraycopy(keyValues, 0, all, 4, keyValues.length);
		JSONObject r = Host.post(sBackend, path, all);
		// Every call must succeed with code 0; the reply's text becomes the failure message.
		assertEquals(r.toString(), 0, r.getInt("code"));
		return r;
	}

	/** Posts a selfie as the member (multipart, as the app's upload does); returns its photo id. */
	private static int photo(JSONObject m, String comment, String sharptag) throws Exception {
		// kind 1 marks a photo; address and coordinates are sent empty.
		JSONObject r = Host.upload(sBackend, "photo/selfie_regist", m.getString("user_id"), m.getString("access_key"),
				new String[] { "kind", "1", "comment", comment, "sharptag", sharptag, "address", "", "latit", "", "longit", "" },
				"photo", "selfie.jpg", Host.jpeg(0xff000000));
		assertEquals(r.toString(), 0, r.getInt("code"));
		return r.getInt("photo_id");
	}

	/** Posts a video selfie as the member. */
	private static void video(JSONObject m, String comment) throws Exception {
		// kind 2, with an image part named photo and the clip part named video.
		JSONObject r = Host.upload(sBackend, "video/selfie_regist", m.getString("user_id"), m.getString("access_key"),
				new String[] { "kind", "2", "comment", comment, "sharptag", "", "address", "", "latit", "", "longit", "" },
				"photo", "selfie.jpg", Host.jpeg(0xff000000), "video", "clip.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		assertEquals(r.toString(), 0, r.getInt("code"));
	}

	/** Buys an item for the member through the payment paths. */
	private static void buy(JSONObject m, String item) throws Exception {
		// A two-step purchase: parity returns codeParity, which charge must send back along with a
		// receipt code made unique by the counter.
		String code = as(m, "user/pay/parity", "pay_item", item).getString("codeParity");
		as(m, "user/pay/charge", "pay_item", item, "codeParity", code, "receipt_code", "receipt" + (++sSeq));
	}

	/** The other member asks the member for a swap, and the member accepts it. */
	private static void swapWith(JSONObject me, JSONObject other) throws Exception {
		// other buys item_22 first and asks with swap_order 1, then me answers with swap_order 2,
		// which makes one completed swap.
		buy(other, "item_22");
		as(other, "swapped/swap_regist", "mem_id", me.getString("user_id"), "swap_order", "1");
		as(me, "swapped/swap_regist", "mem_id", other.getString("user_id"), "swap_order", "2");
	}

	/** Where the device is: the location services report this fix. */
	private static void deviceAt(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted first, then a GPS location stamped with the current
		// time is simulated.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static TabHost tabHost(FragmentActivity main) {
		return (TabHost) main.findViewById(android.R.id.tabhost);
	}

	/** The page the current tab shows. */
	private static Fragment top(FragmentActivity main) {
		// Each tab is a fragment tagged with its tab tag, which holds its pages in
		// container_framelayout. The result is null while no tab fragment has that tag.
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag(tabHost(main).getCurrentTabTag());
		return tab == null ? null : tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	/**
	 * Polls until the current tab shows a resumed fragment of the class that has a view. On
	 * failure the message names what is shown instead.
	 */
	private static <T extends Fragment> T waitTop(final FragmentActivity main, final Class<T> page) throws Exception {
		boolean shown = Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = top(main);
				return page.isInstance(f) && f.isResumed() && f.getView() != null;
			}
		});
		assertTrue("expected " + page.getSimpleName() + ", shown: " + top(main), shown);
		return page.cast(top(main));
	}

	/**
	 * Does not wait for the target page; callers follow with waitTop.
	 */
	private static void openFromMenu(FragmentActivity main, int item) throws Exception {
		main.findViewById(R.id.imgMenu).performClick();
		waitTop(main, MainMenu.class);
		main.findViewById(item).performClick();
	}

	/** The page a swipe to the item shows. */
	private static View page(ViewPager pager, int item) {
		// Moves only when needed and without animation, then idles so that the pager lays out the
		// new page.
		if (pager.getCurrentItem() != item) {
			pager.setCurrentItem(item, false);
			Host.idle(100);
		}
		View best = null;
		// ViewPager keeps neighbouring pages as children, so the page in view is the child whose
		// left edge is closest to padding plus scroll. For example, with width 480 and item 2 at
		// scroll 960, child lefts of 480, 960 and 1440 pick 960.
		int at = pager.getPaddingLeft() + pager.getScrollX();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View c = pager.getChildAt(i);
			if (best == null || Math.abs(c.getLeft() - at) < Math.abs(best.getLeft() - at)) {
				best = c;
			}
		}
		return best;
	}

	/** The texts a view shows, one a line. */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A hidden or gone view drops the text of its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** What a list or grid shows in its row or cell at the position. */
	private static String cell(AdapterView<?> list, int position) {
		// Asks the adapter for a new view with no convertView, so the text reflects the current
		// data rather than an earlier layout.
		return texts(list.getAdapter().getView(position, null, list));
	}

	private static String group(ExpandableListView list, int position) {
		// Builds the group in its expanded form.
		return texts(list.getExpandableListAdapter().getGroupView(position, true, null, list));
	}

	/** The position of the cell showing the text, or -1. */
	private static int find(AdapterView<?> list, String text) {
		// The first match wins, so a text found in several cells gives the earliest position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (cell(list, i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The list is on screen with exactly this many rows. */
	private static Callable<Boolean> showsRows(final ListView list, final int rows) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Needs the exact count, unlike waitCount, which accepts at least the count.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows && list.isShown();
			}
		};
	}

	private static boolean waitCount(final AdapterView<?> list, final int count) throws Exception {
		return Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// For an ExpandableListView only groups are counted, since its getAdapter also
				// counts expanded children.
				if (list instanceof ExpandableListView) {
					return ((ExpandableListView) list).getExpandableListAdapter().getGroupCount() >= count;
				}
				return list.getAdapter() != null && list.getAdapter().getCount() >= count;
			}
		});
	}

	/** Opens the photo menu of a feed row; returns its block item (the second). */
	private static String blockItem(ExpandableListView list, int row) {
		// The toast reset drops earlier toasts, so a later waitToast only matches a toast raised
		// after the menu opened.
		list.getExpandableListAdapter().getGroupView(row, true, null, list).findViewById(R.id.imgSettings).performClick();
		ShadowToast.reset();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString();
	}

	/** A feed's row view that has played the video row's video, bound again to a photo row, shows the photo and plays nothing on a tap. */
	private static void videoRowReusedForAPhoto(ExpandableListView list, int video, int photo) {
		ExpandableListAdapter rows = list.getExpandableListAdapter();
		// Builds a group view with no convertView; tapping its picture makes the video view
		// visible.
		View row = rows.getGroupView(video, false, null, list);
		row.findViewById(R.id.imgSelfie).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.videoview).getVisibility());
		// The same view is passed back as convertView for a photo row, the way a recycling list
		// would.
		row = rows.getGroupView(photo, false, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgSelfie).getVisibility());
		row.findViewById(R.id.imgSelfie).performClick();
		// On the photo row, a tap must leave the video view INVISIBLE rather than carry over the
		// video.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.videoview).getVisibility());
	}

	private static boolean waitToast(final String text) throws Exception {
		return Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so a matching toast is missed once another toast
				// replaces it.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A dialog shown so far whose message is the text, or null. */
	private static Dialog dialogSaying(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs without a dialog_message view are skipped.
			TextView message = (TextView) d.findViewById(R.id.dialog_message);
			if (message != null && text.equals(message.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	/** A finger drags the list slowly (no fling) to its end and lets go. */
	private static void scrollToEnd(AbsListView list) {
		// Jumps to the last row, then drags up from 80% of the height with 10 moves of 20 px, one
		// second apart, and a release 200 px up. That is about 20 px per second, slow enough not
		// to fling.
		list.setSelection(list.getCount() - 1);
		Host.idle(100);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() * 0.8f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 11000, MotionEvent.ACTION_UP, x, y - 200, 0));
		Host.idle(100);
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		// Down at y 20, then moves every 20 px up to 620, with one millisecond of event time per
		// pixel, and a release at 620: a 600 px pull.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
		for (int y = 40; y <= 620; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 640, MotionEvent.ACTION_UP, x, 620, 0));
		// Half a second for the refresh to start.
		Host.idle(500);
	}
}
