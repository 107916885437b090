/*
 * Drives the photo pages end to end under Robolectric. A backend started once for the class serves
 * HTTP requests, and helpers create members, photos, likes and comments through it. The app then
 * logs in as one member, walks through the feed, profile, notification, grid, map or hashtag
 * screens to a SelfieList or SubMainList, and checks the views against the backend's db.
 * Navigation waits for a page class on the visible tab and for views found by id and tag, and list
 * contents are read through the lists' adapters. UI work runs asynchronously, so most checks after
 * a click first wait through Host.waitFor, waitPage, waitView or waitText.
 */
package com.jaldarix.selfiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import backend.Backend;
import backend.Db;
import host.Host;

/** The photo page (SelfieList, SubMainList) and its social actions, driven from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPageTest {

	/**
	 * Shared by all tests, so its db keeps the members, photos, comments and reports of earlier
	 * tests; helpers therefore look entries up by photo id or take the last one added.
	 */
	private static Backend sBackend;
	/**
	 * Only ever incremented, in member(), so that each created member gets a distinct e-mail even
	 * when tests reuse the same names.
	 */
	private static int sCount;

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

	@Test
	public void photoPageFromAProfileShowsPhotoOwnerCaptionTagsPlaceLikesAndDate() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		// Posted with a place and coordinates but without a video, so the page should show the
		// place and hide the play overlay.
		int pid = post(ann, "Sunset at the pier", "#sea #sun", "Pier 39", "37.8087", "-122.4098", false);
		// The viewer is not the owner, which is why the follow button is expected to be visible.
		Activity main = Host.login(bob.getString("email"), "secret1");

		SelfieList page = openFromProfile(main, pid);
		View v = page.getView();
		assertEquals("Ann", text(v, R.id.txtNick));
		assertEquals("Sunset at the pier", text(v, R.id.txtComment));
		assertEquals("Pier 39", text(v, R.id.txtLocation));
		assertEquals("0 Likes", text(v, R.id.txtLike));
		// Both sides go through Backend.date on the stored creation time, so the check does not
		// depend on the date format.
		assertEquals(Backend.date(photo(pid).created), text(v, R.id.txtDate));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.gallery_videoplay).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.btnFollow).getVisibility());
		// tags() returns the text under each clickable span, so this checks that each tag in the
		// sharptag string became its own link, in order.
		assertEquals(Arrays.asList("#sea", "#sun"), tags(v));
	}

	@Test
	public void photoPageFromThePopularGridPlaysItsVideo() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		// video=true sends the upload to video/selfie_regist with both a still and a clip.
		int pid = post(ann, "Waves", "#sea", "", "", "", true);
		Activity main = Host.login(bob.getString("email"), "secret1");

		// Reaches the popular grid through the main menu; btnList2 on the exchange page leads to
		// MainPopularList.
		waitPage(main, Main.class).getView().findViewById(R.id.imgMenu).performClick();
		waitPage(main, MainMenu.class).getView().findViewById(R.id.main_popular).performClick();
		waitPage(main, MainPopularListExchange.class).getView().findViewById(R.id.btnList2).performClick();
		Fragment grid = waitPage(main, MainPopularList.class);
		// Grid cells are tagged with the photo's image, so waitView picks this photo's cell out of
		// those left by earlier tests.
		waitView(grid, R.id.imgIcon, photo(pid).image).performClick();
		SubMainList page = waitPage(main, SubMainList.class);
		waitText(page, R.id.txtNick, "Ann");
		// Settled only after the nick arrives, so the reads below see the loaded page.
		Host.settle(page);

		View v = page.getView();
		assertEquals(main.getString(R.string.main_title_popular_selfies), text(v, R.id.title));
		assertEquals("Waves", text(v, R.id.txtComment));
		assertEquals(View.VISIBLE, v.findViewById(R.id.gallery_videoplay).getVisibility());
		// Tapping the still starts playback: the video view takes the image's place, and the
		// shadow records the URI and the START state.
		v.findViewById(R.id.imgSelfie).performClick();
		VideoView video = (VideoView) v.findViewById(R.id.videoview);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.imgSelfie).getVisibility());
		assertEquals(photo(pid).video, shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Calling the completion listener by hand stands in for the clip ending; the still must
		// then come back.
		shadow.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, v.findViewById(R.id.imgSelfie).getVisibility());
	}

	@Test
	public void ownPhotoFromANotificationOffersDeleteNotFollowReportOrBlock() throws Exception {
		JSONObject bob = member("Bob");
		JSONObject carl = member("Carl");
		int pid = post(bob, "Me at noon", "", "", "", "", false);
		// Another member's like gives the owner a notification to open the photo from.
		like(carl, pid);
		Activity main = Host.login(bob.getString("email"), "secret1");

		waitPage(main, Main.class).getView().findViewById(R.id.btnNotify).performClick();
		Fragment notify = waitPage(main, Notify.class);
		// Notification cells are looked up by an Integer tag rather than an image; the owner is a
		// fresh member whose only activity is that one like, so tag 0 is expected to be this
		// photo.
		waitView(notify, R.id.imgPhoto, Integer.valueOf(0)).performClick();
		SelfieList page = waitPage(main, SelfieList.class);
		// Waiting for "1 Likes" confirms that the page loaded this photo's data and not just its
		// layout.
		waitText(page, R.id.txtLike, "1 Likes");
		Host.settle(page);

		View v = page.getView();
		assertEquals("Me at noon", text(v, R.id.txtComment));
		assertEquals(View.GONE, v.findViewById(R.id.btnFollow).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.btnSelfieswaprequest).getVisibility());
		// With a null item, menu() only lists the entries and then dismisses the dialog.
		List<String> items = menu(page, null);
		assertTrue(items.toString(), items.contains("Delete"));
		assertFalse(items.toString(), items.contains("Report"));
		assertFalse(items.toString(), items.contains("Block"));
	}

	@Test
	public void likeAndUnlikeShowTheServersCountAndWhoLikedIt() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		JSONObject carl = member("Carl");
		JSONObject dan = member("Dan");
		int pid = post(ann, "Hat", "", "", "", "", false);
		like(carl, pid);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);
		assertEquals("1 Likes", text(page.getView(), R.id.txtLike));

		// Dan likes it meanwhile: the page shows the server's count, not its own sum
		like(dan, pid);
		page.getView().findViewById(R.id.imgLike).performClick();
		// Worked case: 1 like before, plus the other member's like, plus the viewer's own makes 3;
		// a page that added 1 to its shown count would show 2.
		waitText(page, R.id.txtLike, "3 Likes");
		// db.like finds the viewer's like record, which is non-null once it is stored.
		assertNotNull(sBackend.db.like(id(bob), pid));

		page.getView().findViewById(R.id.txtLike).performClick();
		Fragment likes = waitPage(main, LikesList.class);
		final ListView list = (ListView) likes.getView().findViewById(R.id.listLikes);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(list, R.id.txtNick).size() == 3;
			}
		});
		// The order is the reverse of the order of liking: Carl liked first, Dan second and the
		// viewer last.
		assertEquals(Arrays.asList("Bob", "Dan", "Carl"), texts(list, R.id.txtNick));

		likes.getView().findViewById(R.id.btnBack).performClick();
		page = waitPage(main, SelfieList.class);
		waitText(page, R.id.txtLike, "3 Likes");
		Host.settle(page);
		// Dan unlikes through the API in the meantime, so the viewer's unlike should leave 3 - 1 -
		// 1 = 1.
		Host.post(sBackend, "likes/unlike", "user_id", dan.getString("user_id"), "access_key", dan.getString("access_key"),
				"photo_id", "" + pid);
		page.getView().findViewById(R.id.imgLike).performClick();
		waitText(page, R.id.txtLike, "1 Likes");
		assertNull(sBackend.db.like(id(bob), pid));

		// gone meanwhile: the server's message, the count stays
		Host.post(sBackend, "photo/unregist", "user_id", ann.getString("user_id"), "access_key", ann.getString("access_key"),
				"photo_id", "" + pid);
		// The like on the deleted photo is refused, and the shown count stays at 1 instead of
		// changing locally.
		page.getView().findViewById(R.id.imgLike).performClick();
		Host.waitToast("This selfie is no longer available.");
		assertEquals("1 Likes", text(page.getView(), R.id.txtLike));
	}

	@Test
	public void commentsReadMorePagesPostAndDeleteOnesOwn() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		JSONObject carl = member("Carl");
		int pid = post(ann, "Lake", "", "", "", "", false);
		// Sixteen comments, one more than the 15 the page shows at first, so paging must bring in
		// exactly one more.
		for (int i = 1; i <= 16; i++) {
			comment(carl, pid, "c" + i);
		}
		Activity main = Host.login(bob.getString("email"), "secret1");
		final SelfieList page = openFromProfile(main, pid);
		final ListView list = (ListView) page.getView().findViewById(R.id.list);
		// The first batch holds 15 comments, newest first, so c16 leads.
		assertEquals(15, texts(list, R.id.txtComments_contents).size());
		assertEquals("c16", texts(list, R.id.txtComments_contents).get(0));

		// Drags at most 20 times, stopping once the 16th comment has loaded; each drag ends with a
		// 300 ms idle so the load can run.
		for (int i = 0; i < 20 && texts(list, R.id.txtComments_contents).size() < 16; i++) {
			drag(list);
		}
		assertEquals(16, texts(list, R.id.txtComments_contents).size());
		// The oldest comment, c1, ends up last at index 15.
		assertEquals("c1", texts(list, R.id.txtComments_contents).get(15));

		EditText box = (EditText) page.getView().findViewById(R.id.edtComment);
		// An empty box only shows the hint as a toast.
		page.getView().findViewById(R.id.btnSend).performClick();
		assertEquals(main.getString(R.string.input_hint_photo_you_think), ShadowToast.getTextOfLatestToast());
		// Whitespace alone also counts as empty; the reset makes the next assertion need a new
		// toast, because getTextOfLatestToast would otherwise still return the earlier one.
		box.setText("   ");
		ShadowToast.reset();
		page.getView().findViewById(R.id.btnSend).performClick();
		assertEquals(main.getString(R.string.input_hint_photo_you_think), ShadowToast.getTextOfLatestToast());

		box.setText("Lovely light");
		page.getView().findViewById(R.id.btnSend).performClick();
		// After a send the list reloads to its first 15 comments, with the new one on top.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> t = texts(list, R.id.txtComments_contents);
				return t.size() == 15 && t.get(0).equals("Lovely light");
			}
		});
		assertEquals("Lovely light", texts(list, R.id.txtComments_contents).get(0));
		assertEquals("", box.getText().toString());
		// This is the db-lookup overload of comment(), not the one that posts.
		Db.Comment mine = comment(pid, "Lovely light");
		assertNotNull(mine);
		assertEquals(id(bob), mine.user);
		// Delete buttons show only on the viewer's own rows; c16 belongs to another member.
		assertEquals(View.VISIBLE, row(list, R.id.txtComments_contents, "Lovely light").findViewById(R.id.btnDelete).getVisibility());
		assertEquals(View.GONE, row(list, R.id.txtComments_contents, "c16").findViewById(R.id.btnDelete).getVisibility());

		row(list, R.id.txtComments_contents, "Lovely light").findViewById(R.id.btnDelete).performClick();
		// Deleting asks first; confirm() taps OK on the dialog whose message matches.
		confirm(main.getString(R.string.global_delete_question));
		// Once the comment is deleted, c16 leads again.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> t = texts(list, R.id.txtComments_contents);
				return t.size() > 0 && t.get(0).equals("c16");
			}
		});
		assertEquals("c16", texts(list, R.id.txtComments_contents).get(0));
		assertNull(comment(pid, "Lovely light"));
	}

	@Test
	public void commentsListAndThePhotoPagesCommentBoxAgree() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		JSONObject carl = member("Carl");
		int pid = post(ann, "Bridge", "", "", "", "", false);
		comment(carl, pid, "first");
		comment(carl, pid, "second");
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);
		ListView pageList = (ListView) page.getView().findViewById(R.id.list);
		// The photo page lists comments newest first.
		assertEquals(Arrays.asList("second", "first"), texts(pageList, R.id.txtComments_contents));

		page.getView().findViewById(R.id.imgComment).performClick();
		Fragment comments = waitPage(main, CommentsList.class);
		// The comments page wraps its list in a PullToRefreshListView; texts() is given the inner
		// ListView so that its header and footer counts apply.
		final ListView list = ((PullToRefreshListView) comments.getView().findViewById(R.id.lstWho)).getRefreshableView();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(list, R.id.txtComments).size() == 2;
			}
		});
		Host.settle(comments);
		// The comments page lists oldest first, the opposite of the photo page.
		assertEquals(Arrays.asList("first", "second"), texts(list, R.id.txtComments));

		// The same empty-send rule applies as on the photo page's box.
		comments.getView().findViewById(R.id.btnSend).performClick();
		assertEquals(main.getString(R.string.input_hint_photo_you_think), ShadowToast.getTextOfLatestToast());
		((EditText) comments.getView().findViewById(R.id.edtComment)).setText("From the list");
		comments.getView().findViewById(R.id.btnSend).performClick();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(list, R.id.txtComments).size() == 3;
			}
		});
		assertEquals(Arrays.asList("first", "second", "From the list"), texts(list, R.id.txtComments));
		assertNotNull(comment(pid, "From the list"));

		comments.getView().findViewById(R.id.btnBack).performClick();
		page = waitPage(main, SelfieList.class);
		final ListView again = (ListView) page.getView().findViewById(R.id.list);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(again, R.id.txtComments_contents).size() == 3;
			}
		});
		// Back on the photo page, the comment posted from the list comes first, so the page
		// reloaded its comments on return.
		assertEquals(Arrays.asList("From the list", "second", "first"), texts(again, R.id.txtComments_contents));
	}

	@Test
	public void followAndUnfollowTheOwner() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		int pid = post(ann, "Garden", "", "", "", "", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);
		final View v = page.getView();

		v.findViewById(R.id.btnFollow).performClick();
		// Follow is checked through the db's follows edge from the viewer to the owner, polled
		// because the request is asynchronous.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sBackend.db.edge(sBackend.db.follows, id(bob), id(ann)) != null;
			}
		});
		Host.settle(page);
		assertNotNull(sBackend.db.edge(sBackend.db.follows, id(bob), id(ann)));
		// The buttons swap: Follow is hidden and Following is shown.
		assertEquals(View.GONE, v.findViewById(R.id.btnFollow).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.btnFollowing).getVisibility());

		// Tapping Following unfollows the owner.
		v.findViewById(R.id.btnFollowing).performClick();
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sBackend.db.edge(sBackend.db.follows, id(bob), id(ann)) == null;
			}
		});
		Host.settle(page);
		assertNull(sBackend.db.edge(sBackend.db.follows, id(bob), id(ann)));
		assertEquals(View.VISIBLE, v.findViewById(R.id.btnFollow).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.btnFollowing).getVisibility());

		// a follow the server refuses (Ann has blocked Bob) shows Follow again
		Host.post(sBackend, "blocking/regist", "user_id", ann.getString("user_id"), "access_key", ann.getString("access_key"),
				"mem_id", bob.getString("user_id"));
		v.findViewById(R.id.btnFollow).performClick();
		Host.waitToast("You cannot follow this member.");
		Host.settle(page);
		// After the refusal the buttons return to the unfollowed state.
		assertEquals(View.VISIBLE, v.findViewById(R.id.btnFollow).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.btnFollowing).getVisibility());
	}

	@Test
	public void reportThePhoto() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		int pid = post(ann, "Odd one", "", "", "", "", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);

		// Report sends at once: the next step only waits for the thanks toast, with no confirm
		// step.
		menu(page, "Report");
		Host.waitToast(main.getString(R.string.report_thanks));
		// Because the backend is shared, the report is taken as the last one added.
		Db.Report rep = sBackend.db.reports.get(sBackend.db.reports.size() - 1);
		assertEquals(id(bob), rep.user);
		assertEquals(pid, rep.photo);
		// owner is the photo's poster, stored alongside the reporter and the photo.
		assertEquals(id(ann), rep.owner);
	}

	@Test
	public void blockAndUnblockTheOwner() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		int pid = post(ann, "Tower", "", "", "", "", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);

		menu(page, "Block");
		// Block confirms with the generic completion toast.
		Host.waitToast(main.getString(R.string.global_complete));
		// The blocks edge runs from the viewer to the owner.
		assertNotNull(sBackend.db.edge(sBackend.db.blocks, id(bob), id(ann)));

		// to the owner's profile and back: the page reads the photo again, now with the block
		page.getView().findViewById(R.id.imgProfile).performClick();
		waitPage(main, ProfileView.class).getView().findViewById(R.id.btnBack).performClick();
		page = waitPage(main, SelfieList.class);
		waitText(page, R.id.txtNick, "Ann");
		Host.settle(page);
		// Reset so that the earlier, identical completion toast cannot satisfy the wait for the
		// unblock's toast.
		ShadowToast.reset();
		// The menu now offers Unblock in place of Block.
		List<String> items = menu(page, "Unblock");
		assertFalse(items.toString(), items.contains("Block"));
		Host.waitToast(main.getString(R.string.global_complete));
		assertNull(sBackend.db.edge(sBackend.db.blocks, id(bob), id(ann)));
	}

	@Test
	public void deleteOnesOwnPhotoReloadsTheProfileBelow() throws Exception {
		JSONObject ann = member("Ann");
		int kept = post(ann, "Keep me", "", "", "", "", false);
		// There are two photos so the profile has one left to show; the one posted second is
		// opened and deleted.
		int pid = post(ann, "Delete me", "", "", "", "", false);
		Activity main = Host.login(ann.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);
		assertEquals("Delete me", text(page.getView(), R.id.txtComment));
		// Saved before deletion, because photo(pid) returns null afterwards.
		String deletedImage = photo(pid).image;

		menu(page, "Delete");
		confirm(main.getString(R.string.global_delete_question));
		// Deleting leaves the photo page and lands on the owner's profile.
		final ProfileView profile = waitPage(main, ProfileView.class);
		final String keptImage = photo(kept).image;
		// Waiting for the kept cell proves the profile has reloaded; otherwise the deleted cell's
		// absence could just mean an empty grid.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(profile.getView(), R.id.imgIcon, keptImage) != null;
			}
		});
		assertNull(sBackend.db.photo("" + pid));
		assertNull(find(profile.getView(), R.id.imgIcon, deletedImage));
	}

	@Test
	public void shareHandsThePhotosLinkToTheChosenAppOrTheClipboard() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		int pid = post(ann, "Share me", "", "", "", "", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);
		// The expected link is built from the photo id.
		String link = "http://www.photoshare.example/ss/" + pid;
		Application app = RuntimeEnvironment.getApplication();
		// Clears earlier started intents so nextStarted returns only those this test causes.
		drainStarted();

		// With no app resolving ACTION_SEND of text/plain, the first share entry falls back to
		// ACTION_VIEW of a web sharer URL carrying the link.
		menu(page, "Facebook");
		Intent web = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + link, web.getDataString());

		ResolveInfo fb = new ResolveInfo();
		fb.activityInfo = new ActivityInfo();
		fb.activityInfo.packageName = "com.facebook.katana";
		fb.activityInfo.name = "com.facebook.katana.ShareActivity";
		// Registering a resolver for ACTION_SEND of text/plain makes the same entry send the link
		// straight to that package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), fb);
		menu(page, "Facebook");
		Intent toFb = Host.nextStarted();
		assertEquals(Intent.ACTION_SEND, toFb.getAction());
		assertEquals("com.facebook.katana", toFb.getPackage());
		assertEquals(link, toFb.getStringExtra(Intent.EXTRA_TEXT));

		// The next entry sends plain text that names the owner by nick.
		menu(page, "Twitter");
		Intent tw = Host.nextStarted();
		assertEquals(Intent.ACTION_SEND, tw.getAction());
		assertEquals("Look at Ann's selfie on SelfieX! " + link, tw.getStringExtra(Intent.EXTRA_TEXT));

		// Email goes through a chooser that wraps a message/rfc822 intent.
		menu(page, "Email");
		Intent chooser = Host.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Look at Ann's selfie: " + link, mail.getStringExtra(Intent.EXTRA_TEXT));

		// Copy link starts nothing; it fills the clipboard and shows a toast.
		menu(page, "Copy link");
		assertEquals(main.getString(R.string.clipboard_success), ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void thePlaceOpensMapSelfieWithTheMarkerAndATapOpensTheMap() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		JSONObject carl = member("Carl");
		int there = post(carl, "Also here", "", "Pier 39", "37.8087", "-122.4098", false);
		int elsewhere = post(ann, "Square", "", "Union Square", "37.7880", "-122.4075", false);
		// Two photos share a place name and coordinates and one is elsewhere, so the map page's
		// grid should hold exactly 2 cells.
		int pid = post(ann, "Pier", "", "Pier 39", "37.8087", "-122.4098", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);

		page.getView().findViewById(R.id.LayLocation).performClick();
		final MapSelfie map = waitPage(main, MapSelfie.class);
		assertEquals("Pier 39", text(map.getView(), R.id.title));
		final AdapterView<?> grid = (AdapterView<?>) map.getView().findViewById(R.id.grdNews);
		// Waits until both the adapter and the laid-out children count 2, so find() can reach the
		// cells.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2;
			}
		}));
		assertNotNull(find(grid, R.id.imgIcon, photo(pid).image));
		assertNotNull(find(grid, R.id.imgIcon, photo(there).image));
		assertNull(find(grid, R.id.imgIcon, photo(elsewhere).image));
		SupportMapFragment mapFragment = (SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map);
		GoogleMap gm = mapFragment.getMap();
		// One marker sits at the photo's coordinates, compared within 1e-9.
		assertEquals(1, gm.getMarkers().size());
		assertEquals(37.8087, gm.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(-122.4098, gm.getMarkers().get(0).getPosition().longitude, 1e-9);

		// Clears started intents so the next one is the intent from the map tap.
		drainStarted();
		mapFragment.getView().performClick();
		Intent intent = Host.nextStarted();
		// The map tap starts an intent with mode "view", and the Map activity it opens is checked
		// to hide its search layout.
		assertEquals("view", intent.getStringExtra("mode"));
		Activity full = Host.start(intent);
		assertEquals(Map.class, full.getClass());
		assertEquals(View.GONE, full.findViewById(R.id.search_layout).getVisibility());
		GoogleMap fullMap = ((SupportMapFragment) ((FragmentActivity) full).getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap();
		assertEquals(1, fullMap.getMarkers().size());
		Marker marker = fullMap.getMarkers().get(0);
		assertEquals(37.8087, marker.getPosition().latitude, 1e-9);
		assertEquals(-122.4098, marker.getPosition().longitude, 1e-9);
		// The place name becomes the marker's snippet.
		assertEquals("Pier 39", marker.getSnippet());
	}

	@Test
	public void aHashtagOnThePhotoPageOpensItsPage() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		JSONObject carl = member("Carl");
		post(carl, "Blue", "#sea", "", "", "", false);
		post(carl, "Warm", "#sun", "", "", "", false);
		// There is one other photo per tag plus the opened photo with both tags, so the #sea page
		// holds two photos.
		int pid = post(ann, "Both", "#sea #sun", "", "", "", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		SelfieList page = openFromProfile(main, pid);

		TextView tags = (TextView) page.getView().findViewById(R.id.txtTag);
		Spanned text = (Spanned) tags.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		// spans[0] covers the first tag in the text, #sea.
		spans[0].onClick(tags);
		final Fragment hashtag = waitPage(main, Hashtag.class);
		assertEquals("#sea", text(hashtag.getView(), R.id.title));
		final AdapterView<?> grid = (AdapterView<?>) hashtag.getView().findViewById(R.id.grdNews);
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2;
			}
		});
		// Ann's later post is listed before Carl's earlier one.
		assertEquals(Arrays.asList("Ann", "Carl"), texts(grid, R.id.txtName));
		// Clicking position 1 opens Carl's #sea photo on a SubMainList.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		SubMainList sub = waitPage(main, SubMainList.class);
		waitText(sub, R.id.txtNick, "Carl");
		assertEquals("Blue", text(sub.getView(), R.id.txtComment));
	}

	@Test
	public void aPhotoGoneMeanwhileGivesItsMessageAndThePageGoesBack() throws Exception {
		JSONObject ann = member("Ann");
		JSONObject bob = member("Bob");
		int pid = post(ann, "Soon gone", "", "", "", "", false);
		Activity main = Host.login(bob.getString("email"), "secret1");
		String img = photo(pid).image;
		// The feed's photo leads to the owner's profile, where the cell is found before the photo
		// is deleted.
		waitView(waitPage(main, Main.class), R.id.imgSelfie, img).performClick();
		ProfileView profile = waitPage(main, ProfileView.class);
		View cell = waitView(profile, R.id.imgIcon, img);

		// Deleted through the API while the cell is still on screen.
		Host.post(sBackend, "photo/unregist", "user_id", ann.getString("user_id"), "access_key", ann.getString("access_key"),
				"photo_id", "" + pid);
		cell.performClick();
		// Tapping the stale cell gives err_no_list's toast, and the tab ends up on the profile.
		Host.waitToast(main.getString(R.string.err_no_list));
		waitPage(main, ProfileView.class);
	}

	// ---- helpers

	/** A new member with a unique e-mail; the signup reply plus the e-mail. */
	private static JSONObject member(String name) throws Exception {
		String email = name.toLowerCase() + (++sCount) + "@photo.example";
		// put returns the same JSONObject, so callers get the signup reply with email added and
		// read user_id and access_key from it.
		return Host.member(sBackend, email, name).put("email", email);
	}

	private static int id(JSONObject member) {
		// optInt also converts a numeric string and gives 0 when the key is missing.
		return member.optInt("user_id");
	}

	private static Db.Photo photo(int pid) {
		// The db keys photos by the id as a string.
		return sBackend.db.photo("" + pid);
	}

	private static Db.Comment comment(int pid, String contents) {
		// Holds the db's monitor during the scan and returns the first comment on the photo with
		// exactly that text, or null.
		synchronized (sBackend.db) {
			for (Db.Comment c : sBackend.db.comments) {
				if (c.photo == pid && c.contents.equals(contents)) {
					return c;
				}
			}
		}
		return null;
	}

	private static void like(JSONObject m, int pid) throws Exception {
		// Likes as that member through likes/like, authenticated by the member's access_key.
		Host.post(sBackend, "likes/like", "user_id", m.getString("user_id"), "access_key", m.getString("access_key"), "photo_id", "" + pid);
	}

	private static void comment(JSONObject m, int pid, String text) throws Exception {
		Host.post(sBackend, "photo/reply/regist", "user_id", m.getString("user_id"), "access_key", m.getString("access_key"),
				"photo_id", "" + pid, "contents", text);
	}

	/**
	 * A photo (or a video with its still) posted as the member over HTTP, a multipart photo/selfie_regist
	 * (video/selfie_regist); returns its photo_id.
	 */
	private static int post(JSONObject m, String comment, String sharptag, String address, String latit, String longit,
			boolean video) throws Exception {
		// Form fields for the upload; kind is "2" for a video and "1" for a photo.
		String[] kv = { "kind", video ? "2" : "1", "comment", comment, "sharptag", sharptag, "address", address, "latit", latit,
				"longit", longit };
		// Every post carries a still image, including a video post.
		byte[] still = Host.jpeg(0xff000000);
		JSONObject reply = video
				? Host.upload(sBackend, "video/selfie_regist", m.getString("user_id"), m.getString("access_key"), kv, "photo",
						"selfie.jpg", still, "video", "clip.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' })
				: Host.upload(sBackend, "photo/selfie_regist", m.getString("user_id"), m.getString("access_key"), kv, "photo",
						"selfie.jpg", still);
		// Fails the test with the whole reply as its message unless code is 0.
		assertEquals(reply.toString(), 0, reply.getInt("code"));
		return reply.getInt("photo_id");
	}

	/** From the home feed (the member's newest photo in it) to its owner's profile, then to the photo's page. */
	private static SelfieList openFromProfile(Activity main, int pid) throws Exception {
		// The feed and profile cells are tagged with the image, so the photo must appear in the
		// feed; tests post the photo they open after any others by the same owner.
		String img = photo(pid).image;
		waitView(waitPage(main, Main.class), R.id.imgSelfie, img).performClick();
		waitView(waitPage(main, ProfileView.class), R.id.imgIcon, img).performClick();
		SelfieList page = waitPage(main, SelfieList.class);
		// null waits for any like text, the sign that the page's data has arrived.
		waitText(page, R.id.txtLike, null);
		Host.settle(page);
		return page;
	}

	/** The page on top of the current tab of MainActivity. */
	private static Fragment page(Activity main) {
		// Each tab is a BaseContainerFragment holding its stack in container_framelayout; the
		// visible tab is the current one.
		for (Fragment tab : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (tab instanceof BaseContainerFragment && tab.isVisible()) {
				return tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
			}
		}
		// Returns null when no tab is visible, which waitPage treats as not yet ready.
		return null;
	}

	/** Waits until the tab's top page is of the class and has its view; returns it. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T waitPage(final Activity main, final Class<T> c) throws Exception {
		// Polls until the top page is of class c and has a view, then checks once more so a
		// timeout fails with the actual page named.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = page(main);
				return c.isInstance(f) && f.getView() != null;
			}
		});
		Fragment f = page(main);
		assertTrue("page " + c.getSimpleName() + " expected, is " + f, c.isInstance(f) && f.getView() != null);
		return (T) f;
	}

	/** Waits for a view with the id and tag on the page; returns it. */
	private static View waitView(final Fragment page, final int id, final Object tag) throws Exception {
		// find() accepts a null view, so a page that is still inflating simply reads as not found.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(page.getView(), id, tag) != null;
			}
		});
		View v = find(page.getView(), id, tag);
		assertNotNull("view with tag " + tag, v);
		return v;
	}

	/** Waits until a text view of the page shows the text (any text when null). */
	private static void waitText(final Fragment page, final int id, final String text) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String t = text(page.getView(), id);
				// With null, any non-empty text passes; otherwise only an exact match does.
				return text == null ? t.length() > 0 : t.equals(text);
			}
		});
		if (text != null) {
			assertEquals(text, text(page.getView(), id));
		}
	}

	private static String text(View root, int id) {
		// A missing id gives a NullPointerException and a view that is not a TextView gives a
		// ClassCastException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The #tags the tag line links. */
	private static List<String> tags(View page) {
		Spanned s = (Spanned) ((TextView) page.findViewById(R.id.txtTag)).getText();
		List<String> out = new ArrayList<String>();
		// Each clickable span's start-to-end range is cut out of the text, so a span over "#sea"
		// yields "#sea".
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
			out.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
		}
		return out;
	}

	/** Opens the photo's menu (the settings button) and taps the item, when given; returns the items. */
	private static List<String> menu(Fragment page, String item) {
		page.getView().findViewById(R.id.imgSettings).performClick();
		// The latest alert dialog is taken to be the menu that was just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (CharSequence s : shadowOf(dialog).getItems()) {
			items.add(s.toString());
		}
		if (item != null) {
			assertTrue(items.toString(), items.contains(item));
			// Clicks by position, the index of the label in the item list.
			shadowOf(dialog).clickOnItem(items.indexOf(item));
		} else {
			dialog.dismiss();
		}
		return items;
	}

	/** Taps OK on the confirm dialog showing the message. */
	private static void confirm(String message) {
		// Reads the latest dialog's decor view through the app's own dialog ids for the message
		// and buttons.
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(message, text(d, R.id.dialog_message));
		View ok = null;
		// OK may sit in any of the three button slots, and the last one labelled OK wins; if none
		// is, ok stays null and the click throws a NullPointerException.
		for (int id : new int[] { R.id.dialog_positive, R.id.dialog_negative, R.id.dialog_neutral }) {
			if ("OK".equals(text(d, id))) {
				ok = d.findViewById(id);
			}
		}
		ok.performClick();
	}

	/** The texts of a list's rows (or a grid's cells), in order, as its adapter makes them. */
	private static List<String> texts(AdapterView<?> list, int id) {
		List<String> out = new ArrayList<String>();
		Adapter a = list.getAdapter();
		// Headers and footers are skipped by index: for a ListView with 1 header, 15 rows and 1
		// footer the adapter counts 17, and i runs from 1 to 15.
		int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
		int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
		for (int i = headers; i < a.getCount() - footers; i++) {
			// Each row is built fresh from the adapter without a convertView, so off-screen rows
			// are read too.
			View row = a.getView(i, null, list);
			// Rows without the id are skipped, so the result can be shorter than the row count.
			View t = find(row, id, null);
			if (t != null) {
				out.add(((TextView) t).getText().toString());
			}
		}
		return out;
	}

	/** The list's row showing the text, scrolled into view. */
	private static View row(ListView list, int id, String text) {
		// Selects each position so its row is laid out as a child, then idles 40 ms before
		// scanning the children.
		for (int pos = 0; pos < list.getCount(); pos++) {
			list.setSelection(pos);
			Host.idle(40);
			for (int i = 0; i < list.getChildCount(); i++) {
				View t = find(list.getChildAt(i), id, null);
				if (t != null && text.equals(((TextView) t).getText().toString())) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A finger dragging the list up and resting before it lifts. */
	private static void drag(View v) {
		// The drag runs at mid-width from 80% to 20% of the height in 10 moves 30 ms apart; a 1000
		// px tall list goes from y 800 to 200 in steps of 60.
		float x = v.getWidth() / 2f;
		float from = v.getHeight() * 0.8f;
		float to = v.getHeight() * 0.2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		// A move on the same spot at 2000 ms is the rest before the release.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2010, MotionEvent.ACTION_UP, x, to, 0));
		// Idles 300 ms after the release so that any load the gesture started can run.
		Host.idle(300);
	}

	private static void drainStarted() {
		Application app = RuntimeEnvironment.getApplication();
		// The loop body is empty because getNextStartedActivity removes each intent it returns.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** The first view under root with the id and, when tag is not null, that tag. */
	private static View find(View root, int id, Object tag) {
		// Searches depth-first: the root is tested before its children, and the first match in
		// child order wins.
		if (root == null) {
			return null;
		}
		// The tag is compared with equals, so an Integer tag matches by value and an image string
		// by content.
		if (root.getId() == id && (tag == null || tag.equals(root.getTag()))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = find(g.getChildAt(i), id, tag);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
