/*
 * Robolectric tests that drive the app's profile, follow lists, likes, reactions, settings,
 * purchase, contacts and web screens against one backend, which is started for the whole class and
 * kept in sBackend. Each test creates members on the server and posts actions as other members'
 * devices would. It then logs in through Host.login, taps views and waits with Host.waitFor until
 * pages, dialogs, toasts or server records reach the expected state. Server lists are read under a
 * lock on sBackend.db. A billing stub that answers as paid, a WebView shadow that keeps posted
 * URLs and a contacts provider with fixed rows supply the platform services the screens call.
 * Helpers that wait on toasts rely on click, dialogClick and submit resetting ShadowToast just
 * before their tap.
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
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import backend.Db;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

	/**
	 * Set once before any test and read directly by the helpers, both for requests and for
	 * checking server records through its db field.
	 */
	private static Backend sBackend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// A failure here fails the whole class before any test runs.
		sBackend = Host.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		// If startBackend threw, the field is still null, and calling stop on it would replace the
		// real failure with a NullPointerException.
		if (sBackend != null) {
			sBackend.stop();
		}
	}

	@Before
	public void bindStore() {
		// Each test starts with the no-argument bindStore; openPaid binds a PaidStore only for the
		// purchase flows that need one.
		Host.bindStore();
	}

	/** The "me" tab shows one's own profile: counts, photo grid and the owner's buttons, no Back. */
	@Test
	public void ownProfile() throws Exception {
		JSONObject me = Host.member(sBackend, "own1@example.com", "Olive");
		JSONObject fan = Host.member(sBackend, "own2@example.com", "Finn");
		selfie(me);
		// auth puts fan's user_id and access_key first and then mem_id of me, so fan follows me:
		// my profile shows 1 follower and 0 following.
		Host.post(sBackend, "follow/regist", auth(fan, "mem_id", id(me)));

		final Activity main = Host.login("own1@example.com", "secret1");
		openMe(main);
		// Count buttons hold the number, a newline and the label, so an exact string checks the
		// count and the label at once.
		assertEquals("Olive", text(main, R.id.title));
		assertEquals("1\nFollowers", text(main, R.id.btnFollowers));
		assertEquals("0\nFollowing", text(main, R.id.btnFollowing));
		// The owner's button bar shows and the other-member bar and Back stay hidden, because the
		// "me" tab is a root page.
		assertEquals(View.VISIBLE, main.findViewById(R.id.LayBtnProfileMe).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.LayBtnProfileOther).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnBack).getVisibility());
		// The grid fills after its load, so waitGrid polls until it holds the one selfie.
		waitGrid(main, 1);
	}

	/** Another member's profile, reached from a list: counts, grid, follow and unfollow (and a refused follow), the video-call button. */
	@Test
	public void otherProfileFollowAndVideoCall() throws Exception {
		JSONObject me = Host.member(sBackend, "oth1@example.com", "Otto");
		JSONObject bea = Host.member(sBackend, "oth2@example.com", "Bea");
		selfie(bea);
		// Bea follows me, which puts her in my Followers list, where openProfileFromFollowers
		// finds her.
		Host.post(sBackend, "follow/regist", auth(bea, "mem_id", id(me)));

		Activity main = Host.login("oth1@example.com", "secret1");
		openProfileFromFollowers(main, "Bea");
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnBack).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.LayBtnProfileMe).getVisibility());
		// These counts are Bea's own: nobody follows her and she follows one member, me.
		assertEquals("0\nFollowers", text(main, R.id.btnFollowers));
		assertEquals("1\nFollowing", text(main, R.id.btnFollowing));
		waitGrid(main, 1);

		// Follow is replaced by Following, Bea's follower count goes from 0 to 1, and follows()
		// confirms the edge on the server; the second tap undoes all three.
		click(main, R.id.btnProfileFollow);
		waitShown(main, R.id.btnProfileFollowing);
		assertEquals("1\nFollowers", text(main, R.id.btnFollowers));
		assertTrue(follows(me, bea));
		click(main, R.id.btnProfileFollowing);
		waitShown(main, R.id.btnProfileFollow);
		assertEquals("0\nFollowers", text(main, R.id.btnFollowers));
		assertFalse(follows(me, bea));

		// The video-call button starts PublishActivity, passing Bea's id and name as extras;
		// Host.nextStarted hands back the intent without running the activity.
		click(main, R.id.btnVC);
		Intent call = Host.nextStarted();
		assertEquals(PublishActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(id(bea), call.getStringExtra("mem_id"));
		assertEquals("Bea", call.getStringExtra("mem_name"));

		// Bea blocks me on her device: the server refuses my follow, and the profile says so and stays unfollowed
		Host.post(sBackend, "blocking/regist", auth(bea, "mem_id", id(me)));
		// After Bea blocks me, the same Follow tap is refused by the server: the toast carries its
		// message, and the buttons and the server edge stay as they were.
		click(main, R.id.btnProfileFollow);
		assertEquals("You cannot follow this member.", waitToast("You cannot follow this member."));
		assertTrue(main.findViewById(R.id.btnProfileFollow).isShown());
		assertFalse(main.findViewById(R.id.btnProfileFollowing).isShown());
		assertFalse(follows(me, bea));
	}

	/**
	 * The swap button follows the server's check: without a selfie → the camera; with one but unpaid → the
	 * purchase choice; once Premium is bought there → the swap camera.
	 */
	@Test
	public void profileSwapButton() throws Exception {
		JSONObject me = Host.member(sBackend, "swb1@example.com", "Sam");
		JSONObject kim = Host.member(sBackend, "swb2@example.com", "Kim");
		// Kim follows me only so that her profile can be reached from my Followers list.
		Host.post(sBackend, "follow/regist", auth(kim, "mem_id", id(me)));

		Activity main = Host.login("swb1@example.com", "secret1");
		openProfileFromFollowers(main, "Kim");
		click(main, R.id.btnProfileSelfieswaprequest);
		assertEquals(main.getString(R.string.selfieswap_request_no_selfie), dialogMessage());
		dialogClick(R.id.dialog_positive);
		assertEquals(BottomCamera.class.getName(), Host.nextStarted().getComponent().getClassName());

		// Posting a selfie moves the same check on to the unpaid case.
		selfie(me);
		click(main, R.id.btnProfileSelfieswaprequest);
		assertEquals(main.getString(R.string.selfieswap_request_no_payment), dialogMessage());
		// The neutral button of the unpaid dialog leads to the Premium purchase screen.
		dialogClick(R.id.dialog_neutral);
		Intent premium = Host.nextStarted();
		assertEquals(PremiumPurchaseActivity.class.getName(), premium.getComponent().getClassName());
		// buy ends on a new MainActivity, so main is replaced and the old one is not used again.
		main = buy(premium, R.id.btnPurchase);
		assertTrue(sBackend.db.user(id(me)).premium);

		// The profile is reached again through the new activity before the third check.
		openProfileFromFollowers(main, "Kim");
		click(main, R.id.btnProfileSelfieswaprequest);
		assertEquals(main.getString(R.string.selfieswap_request_alert), dialogMessage());
		// In this app's dialogs the negative button confirms; here it starts SwapCamera with Kim's
		// id as fid and "1" as swap_order.
		dialogClick(R.id.dialog_negative);
		Intent swap = Host.nextStarted();
		assertEquals(SwapCamera.class.getName(), swap.getComponent().getClassName());
		assertEquals(id(kim), swap.getStringExtra("fid"));
		assertEquals("1", swap.getStringExtra("swap_order"));
	}

	/** Followers with follow back, Following with unfollow: the rows, the buttons and what the server holds. */
	@Test
	public void followersAndFollowing() throws Exception {
		JSONObject me = Host.member(sBackend, "fol1@example.com", "Fay");
		JSONObject ann = Host.member(sBackend, "fol2@example.com", "Ann");
		JSONObject ben = Host.member(sBackend, "fol3@example.com", "Ben");
		// Two followers, neither followed back, so each row starts with a Follow button.
		Host.post(sBackend, "follow/regist", auth(ann, "mem_id", id(me)));
		Host.post(sBackend, "follow/regist", auth(ben, "mem_id", id(me)));

		Activity main = Host.login("fol1@example.com", "secret1");
		openMe(main);
		assertEquals("2\nFollowers", text(main, R.id.btnFollowers));
		click(main, R.id.btnFollowers);
		waitPage(main, Followers.class, "Ann");
		assertEquals(2, listCount(main, R.id.listFollowers));
		View ann0 = row(main, R.id.listFollowers, "Ann");
		assertTrue(ann0.findViewById(R.id.btnFollow).isShown());
		// The row switches to Following after a short idle, before the server may have stored it,
		// so waitServer polls for the edge.
		ann0.findViewById(R.id.btnFollow).performClick();
		Host.idle(300);
		assertTrue(ann0.findViewById(R.id.btnFollowing).isShown());
		waitServer(me, ann, true);
		// Ben has blocked me since: the follow is refused and his row shows Follow again
		Host.post(sBackend, "blocking/regist", auth(ben, "mem_id", id(me)));
		row(main, R.id.listFollowers, "Ben").findViewById(R.id.btnFollow).performClick();
		waitToast("You cannot follow this member.");
		Host.idle(300);
		assertTrue(row(main, R.id.listFollowers, "Ben").findViewById(R.id.btnFollow).isShown());
		assertFalse(follows(me, ben));

		click(main, R.id.btnBack);
		// Back on my profile, the Following count is 1, which is Ann's follow-back.
		waitPage(main, ProfileView.class, "1\nFollowing");
		click(main, R.id.btnFollowing);
		waitPage(main, Following.class, "Ann");
		assertEquals(1, listCount(main, R.id.listFollowing));
		View following = row(main, R.id.listFollowing, "Ann");
		// Unfollowing from the Following list flips the row to Follow and removes the server edge,
		// which waitServer polls for.
		following.findViewById(R.id.btnFollowing).performClick();
		Host.idle(300);
		assertTrue(following.findViewById(R.id.btnFollow).isShown());
		waitServer(me, ann, false);
	}

	/** Likes: the photos a member liked, with their owner, likes and comments. */
	@Test
	public void likes() throws Exception {
		JSONObject me = Host.member(sBackend, "lik1@example.com", "Lou");
		JSONObject cal = Host.member(sBackend, "lik2@example.com", "Cal");
		JSONObject dee = Host.member(sBackend, "lik3@example.com", "Dee");
		// Cal likes Dee's photo and follows me, so Cal's profile, reached from my followers, lists
		// one liked photo with its owner Dee.
		int photo = selfie(dee);
		Host.post(sBackend, "likes/like", auth(cal, "photo_id", String.valueOf(photo)));
		Host.post(sBackend, "follow/regist", auth(cal, "mem_id", id(me)));

		Activity main = Host.login("lik1@example.com", "secret1");
		openProfileFromFollowers(main, "Cal");
		assertEquals("1\nLikes", text(main, R.id.btnLikes));
		click(main, R.id.btnLikes);
		waitPage(main, Likes.class, "Dee");
		// Likes shows its photos in a grid, so the single cell is child 0, holding the owner's
		// name, like count and comment count.
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.grdNews);
		assertEquals(1, grid.getAdapter().getCount());
		View cell = grid.getChildAt(0);
		assertEquals("Dee", text(cell, R.id.txtName));
		assertEquals("1", text(cell, R.id.txtLike));
		assertEquals("0", text(cell, R.id.txtComments));
		// With a photo listed, the alert view stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.txtAlert).getVisibility());
	}

	/** Reactions: the badge, the list, a reaction played in ReactionView, its sender blocked there; a deleted row. */
	@Test
	public void reactions() throws Exception {
		JSONObject me = Host.member(sBackend, "rea1@example.com", "Ria");
		JSONObject bo = Host.member(sBackend, "rea2@example.com", "Bo");
		JSONObject cy = Host.member(sBackend, "rea3@example.com", "Cy");
		// Bo and Cy each upload a reaction video addressed to me; multipart fails the test unless
		// the server answers code 0.
		multipart("video/reaction_regist", bo, "video", "reaction.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }, "mem_id", id(me));
		multipart("video/reaction_regist", cy, "video", "reaction.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }, "mem_id", id(me));

		Activity main = Host.login("rea1@example.com", "secret1");
		openMe(main);
		final android.widget.ImageView album = (android.widget.ImageView) main.findViewById(R.id.btnAlbum);
		// The badge is the album button's drawable built from reaction_new_my_page, set once the
		// reactions are loaded, hence the polling.
		assertTrue("no reaction badge", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return album.getDrawable() != null && shadowOf(album.getDrawable()).getCreatedFromResId() == R.drawable.reaction_new_my_page;
			}
		}));
		click(main, R.id.btnAlbum);
		waitPage(main, ReactionList.class, "Cy");
		assertEquals(2, listCount(main, R.id.listReactionList));

		// Deleting Cy's reaction asks first; the negative button confirms, the list shrinks to one
		// row and the server keeps one reaction to me.
		row(main, R.id.listReactionList, "Cy").findViewById(R.id.btnWaste).performClick();
		assertEquals(main.getString(R.string.global_delete_question), dialogMessage());
		dialogClick(R.id.dialog_negative);
		waitCount(main, R.id.listReactionList, 1);
		assertEquals(1, reactionsTo(me));

		// Tapping Bo's video starts ReactionView, which Host.start then runs so its player can be
		// checked.
		row(main, R.id.listReactionList, "Bo").findViewById(R.id.imgVideo).performClick();
		Intent open = Host.nextStarted();
		assertEquals(ReactionView.class.getName(), open.getComponent().getClassName());
		final Activity view = Host.start(open);
		assertEquals("Bo's reaction", text(view, R.id.title));
		final org.robolectric.shadows.ShadowVideoView player = shadowOf((android.widget.VideoView) view.findViewById(R.id.videoview));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.getVideoURIString() != null;
			}
		}));
		// reactionsTo(me) dropping to 1 shows Cy's entry left the list, and Bo's was added before
		// it, so the last entry is Bo's; only this test adds reactions here.
		String video;
		synchronized (sBackend.db) {
			video = sBackend.db.reactions.get(sBackend.db.reactions.size() - 1).video;
		}
		// The player is given exactly the stored video path and is in the START state, meaning
		// playback was requested.
		assertTrue(video.endsWith(".mp4"));
		assertEquals(video, player.getVideoURIString());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, player.getCurrentVideoState());

		// Blocking asks first; the negative button confirms, the toast reports it and the server
		// holds the block edge.
		click(view, R.id.btnBlock);
		assertEquals(view.getString(R.string.global_block_this_user), dialogMessage());
		dialogClick(R.id.dialog_negative);
		assertEquals(view.getString(R.string.global_blocked), waitToast(view.getString(R.string.global_blocked)));
		assertTrue(blocks(me, bo));
	}

	/** Swapped: the members another member completed a swap with; WhoSaw: who visited my profile. */
	@Test
	public void swappedAndWhoSaw() throws Exception {
		JSONObject me = Host.member(sBackend, "saw1@example.com", "Sia");
		JSONObject eve = Host.member(sBackend, "saw2@example.com", "Eve");
		JSONObject gus = Host.member(sBackend, "saw3@example.com", "Gus");
		JSONObject hal = Host.member(sBackend, "saw4@example.com", "Hal");
		Host.post(sBackend, "follow/regist", auth(eve, "mem_id", id(me)));
		// Eve and Gus each buy Premium in the app, then swap selfies on their devices (logged in there again).
		buyPremiumAndLogOut("saw2@example.com");
		buyPremiumAndLogOut("saw3@example.com");
		eve = Host.post(sBackend, "user/login", "uid", "saw2@example.com", "pwd", "secret1");
		gus = Host.post(sBackend, "user/login", "uid", "saw3@example.com", "pwd", "secret1");
		// Eve posts her half of the swap with order 1 and Gus his with order 2, completing a swap
		// between them.
		multipart("swapped/swap_regist", eve, "photo", "eve.jpg", jpeg(), "mem_id", id(gus), "swap_order", "1");
		multipart("swapped/swap_regist", gus, "photo", "gus.jpg", jpeg(), "mem_id", id(eve), "swap_order", "2");
		// Hal looks at my profile on his device.
		assertEquals(0, Host.post(sBackend, "user/profile", auth(hal, "mem_id", id(me))).getInt("code"));

		Activity main = Host.login("saw1@example.com", "secret1");
		openProfileFromFollowers(main, "Eve");
		// The Swapped count on Eve's profile counts her completed swap with Gus.
		assertEquals("1\nSwapped", text(main, R.id.btnSwapped));
		click(main, R.id.btnSwapped);
		waitPage(main, Swapped.class, "Gus");
		assertEquals(1, listCount(main, R.id.listSwapped));

		// Each Back goes up one page, from Swapped to Eve's profile, to my Followers and to my
		// profile; each step is checked before the next tap.
		click(main, R.id.btnBack);
		waitPage(main, ProfileView.class, "Eve");
		click(main, R.id.btnBack);
		waitPage(main, Followers.class, "Eve");
		click(main, R.id.btnBack);
		waitPage(main, ProfileView.class, "Sia");
		click(main, R.id.btnProfileWho);
		waitPage(main, WhoSaw.class, "Hal");
		// Eve's profile was opened by me, not mine by her: Hal alone is listed, with the date of his visit.
		assertEquals(1, listCount(main, R.id.listWhosaw));
		// The visit date has the form yyyy/MM/dd HH:mm:ss, for example 2000/01/02 03:04:05.
		assertTrue(text(row(main, R.id.listWhosaw, "Hal"), R.id.txtDate).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	/** Edit profile: the form checks, a new photo from the gallery, name, gender, birth year, website, intro saved and shown again. */
	@Test
	public void editProfile() throws Exception {
		final JSONObject me = Host.member(sBackend, "edi1@example.com", "Ed");
		final Activity main = Host.login("edi1@example.com", "secret1");
		openMe(main);
		click(main, R.id.btnProfileChange);
		// The page's screen text must contain "[Ed]", which is how these tests find an edit field
		// holding the current name.
		waitPage(main, Profile.class, "[Ed]");
		// Saving with no photo is refused by a dialog, and answering it leaves the form open.
		click(main, R.id.btnStart);
		assertEquals(main.getString(R.string.err_please_add_profile_photo), dialogMessage());
		dialogClick(R.id.dialog_negative);

		// a photo: the in-app camera screen, its gallery button, the picked and cropped picture, sent from the filter screen
		click(main, R.id.imgPhoto);
		Intent photosIntent = Host.nextStarted();
		assertEquals(Photos.class.getName(), photosIntent.getComponent().getClassName());
		// main is paused for as long as the camera, gallery and viewer screens run, and resumed
		// when they are done.
		pause(main);
		Activity photos = startCameraScreen(photosIntent);
		click(photos, R.id.main_gallery);
		Intent pick = Host.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery is asked to write its pick to the output Uri, so the test writes a JPEG
		// there itself and then answers RESULT_OK with an empty intent.
		android.net.Uri out = pick.getParcelableExtra("output");
		java.nio.file.Files.write(new java.io.File(out.getPath()).toPath(), jpeg());
		shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent());
		// The camera screen goes on to PhotosViewerActivity with the picked picture, and Send
		// hands it back to the form.
		Activity viewer = Host.start(Host.nextStarted());
		assertEquals(PhotosViewerActivity.class, viewer.getClass());
		click(viewer, R.id.btnSend);
		resume(main);

		// the birth year from the list of years
		click(main, R.id.btnBirthday);
		Intent years = Host.nextStarted();
		// The shared list screen is started with mode 9 for the years; settingDistanceUnit shows
		// mode 10 for the units.
		assertEquals(9, years.getIntExtra("mode", 0));
		pause(main);
		Activity list = Host.start(years);
		// A count of -1 only waits for the years to load, whatever their number.
		waitCount(list, R.id.lstCommon, -1);
		pickRow(list, "1990");
		// The list's result code and intent are handed to main by hand, as the platform would on
		// return.
		shadowOf(main).receiveResult(years, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		resume(main);
		assertEquals("1990", text(main, R.id.btnBirthday));

		((android.widget.EditText) main.findViewById(R.id.edtName)).setText("Edda");
		// The woman button is stored on the server as "W".
		click(main, R.id.btnSexWoman);
		((android.widget.EditText) main.findViewById(R.id.edtUrl)).setText("http://edda.example");
		((android.widget.EditText) main.findViewById(R.id.edtIntroduce)).setText("I like selfies");
		click(main, R.id.btnStart);
		assertEquals(main.getString(R.string.global_complete), waitToast(main.getString(R.string.global_complete)));
		waitPage(main, ProfileView.class, "Edda");
		assertEquals("Edda", text(main, R.id.title));
		// The profile shows the introduction and the website joined by a newline.
		assertEquals("I like selfies\nhttp://edda.example", text(main, R.id.txtIntroduce));

		Db.User u = sBackend.db.user(id(me));
		assertEquals("Edda", u.name);
		assertEquals("W", u.gender);
		assertEquals("1990", u.birthday);
		assertNotNull(u.image);

		click(main, R.id.btnProfileChange);
		waitPage(main, Profile.class, "[Edda]");
		String form = Host.screen(main);
		// Reopening the form shows every saved value, the year as plain text and the edit fields
		// in brackets, with the woman button in its selected look.
		assertTrue(form, form.contains("1990\n") && form.contains("[http://edda.example]") && form.contains("[I like selfies]"));
		assertEquals(R.drawable.button_left_on, background(main, R.id.btnSexWoman));
	}

	/** The notification switches: loaded from the server, changed, saved there and shown so again. */
	@Test
	public void settingNotifications() throws Exception {
		JSONObject me = Host.member(sBackend, "not1@example.com", "Nia");
		Activity main = Host.login("not1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtNotification);
		waitPage(main, SettingNotification.class, "");
		// The first state must be the one loaded from the server; a click before the load would
		// toggle the default instead.
		waitSwitch(main, R.id.imgSelfieTalk, true);
		click(main, R.id.imgSelfieTalk);
		click(main, R.id.imgLikesOnSelfie);
		assertFalse(switchOn(main, R.id.imgSelfieTalk));
		click(main, R.id.btnSave);
		assertEquals(main.getString(R.string.global_complete), waitToast(main.getString(R.string.global_complete)));
		// Six flags are saved; turning off SelfieTalk and LikesOnSelfie sets the third and fifth,
		// indices 2 and 4, to N.
		assertEquals("[Y, Y, N, Y, N, Y]", java.util.Arrays.toString(sBackend.db.user(id(me)).noti));

		click(main, R.id.btnBack);
		waitPage(main, Setting.class, "");
		click(main, R.id.txtNotification);
		waitPage(main, SettingNotification.class, "");
		// Reopening the page reloads it from the server, so the loaded SelfieTalk state must now
		// be off, with the untouched switches still on.
		waitSwitch(main, R.id.imgSelfieTalk, false);
		assertFalse(switchOn(main, R.id.imgLikesOnSelfie));
		assertTrue(switchOn(main, R.id.imgSelfieSwap));
		assertTrue(switchOn(main, R.id.imgCommentsOnSelfie));
	}

	/** The distance unit: picked from the list of units and shown on the settings page. */
	@Test
	public void settingDistanceUnit() throws Exception {
		Host.member(sBackend, "dis1@example.com", "Di");
		Activity main = Host.login("dis1@example.com", "secret1");
		openSetting(main);
		// the default for a phone set to the US
		assertEquals(main.getString(R.string.setting_distance) + " [Miles]", text(main, R.id.txtDistance));
		click(main, R.id.txtDistance);
		Intent units = Host.nextStarted();
		// Mode 10 opens the shared list screen with the distance units.
		assertEquals(10, units.getIntExtra("mode", 0));
		pause(main);
		Activity list = Host.start(units);
		pickRow(list, "Kilometers");
		// The picked unit comes back as main's activity result, and the label then shows it in
		// brackets.
		shadowOf(main).receiveResult(units, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		resume(main);
		assertEquals(main.getString(R.string.setting_distance) + " [Kilometers]", text(main, R.id.txtDistance));
	}

	/** Display preference: the purchase screen until it is bought there (a gender first), then DisplayPreference. */
	@Test
	public void settingDisplayPreference() throws Exception {
		JSONObject me = Host.member(sBackend, "dsp1@example.com", "Dot");
		Activity main = Host.login("dsp1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtDisplayPreference);
		Intent purchase = Host.nextStarted();
		assertEquals(DisplayPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
		// The paying store is bound before the purchase screen starts.
		Activity screen = openPaid(purchase);
		// Buying without a gender is refused by a dialog; after picking Woman, pay completes and
		// returns a new MainActivity.
		click(screen, R.id.btnPurchase);
		assertEquals(screen.getString(R.string.err_enter_gender), dialogMessage());
		dialogClick(R.id.dialog_negative);
		click(screen, R.id.btnWoman);
		main = pay(screen, R.id.btnPurchase);
		// The server now holds the display purchase with "W" as its gender.
		assertTrue(sBackend.db.user(id(me)).display);
		assertEquals("W", sBackend.db.user(id(me)).displayGender);

		openSetting(main);
		click(main, R.id.txtDisplayPreference);
		waitPage(main, DisplayPreference.class, "");
		// The anonymous Callable below needs a final copy of the reassigned main.
		final Activity m = main;
		// DisplayPreference loads the saved gender, so the test polls until Woman has its selected
		// background.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return background(m, R.id.btnWoman) == R.drawable.selected_gender;
			}
		}));
		click(main, R.id.btnMan);
		click(main, R.id.btnSave);
		assertEquals(main.getString(R.string.global_complete), waitToast(main.getString(R.string.global_complete)));
		assertEquals("M", sBackend.db.user(id(me)).displayGender);
	}

	/** Logout: asked first, then the member's record is gone, the server key is void and the app starts as a guest. */
	@Test
	public void settingLogout() throws Exception {
		JSONObject me = Host.member(sBackend, "out1@example.com", "Otis");
		Activity main = Host.login("out1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtLogout);
		assertEquals(main.getString(R.string.global_logout_question), dialogMessage());
		// The negative button confirms the logout question.
		dialogClick(R.id.dialog_negative);
		// Logging out restarts MainActivity and finishes the current one, clears the stored key,
		// and makes the server refuse the old key with a non-zero code.
		Intent next = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(WNUtility.getAccessKey(main));
		assertTrue(Host.post(sBackend, "user/profile", auth(me)).getInt("code") != 0);

		// As a guest, tab 4 leads to Login instead of a profile.
		Activity guest = Host.start(next);
		Host.touchTab(guest, 4);
		assertEquals(Login.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	/** Change password: each field's checks, the server's check of the old password, then the new one holds. */
	@Test
	public void changePassword() throws Exception {
		JSONObject me = Host.member(sBackend, "pwd1@example.com", "Pat");
		Activity main = Host.login("pwd1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtPassword);
		waitPage(main, CommonTextInput.class, main.getString(R.string.setting_current_password));
		// Each of these is refused by the app before any request: all fields empty, no
		// confirmation, a current password that differs from the app's copy, and a confirmation
		// that differs from the new password.
		assertEquals(main.getString(R.string.err_no_input), submit(main, "", "", ""));
		assertEquals(main.getString(R.string.err_enter_pw), submit(main, "secret1", "newpass", ""));
		assertEquals(main.getString(R.string.err_confirm_pw), submit(main, "wrong", "newpass", "newpass"));
		assertEquals(main.getString(R.string.err_confirm_pw), submit(main, "secret1", "newpass", "other"));

		// the password was reset on the server meanwhile (forgotten on another device): the server refuses the old one
		Host.post(sBackend, "user/passwd/forget", "email", "pwd1@example.com");
		// The reset gives the member a new server password, read here so it can be checked and
		// used below.
		String temp = sBackend.db.user(id(me)).password;
		// The app's copy still passes its own check, but the server refuses it and the stored
		// password stays as the reset left it.
		assertEquals("The current password is wrong.", submit(main, "secret1", "newpass", "newpass"));
		assertEquals(temp, sBackend.db.user(id(me)).password);

		// set back on that other device: the app's copy and the server agree again
		Host.post(sBackend, "user/passwd/change", auth(me, "old_pwd", temp, "new_pwd", "secret1"));
		assertEquals(main.getString(R.string.global_complete), submit(main, "secret1", "newpass", "newpass"));
		// A login by API with the new password succeeds with code 0.
		assertEquals(0, Host.post(sBackend, "user/login", "uid", "pwd1@example.com", "pwd", "newpass").getInt("code"));
		// the app now holds the new password: the old one no longer passes its own check
		assertEquals(main.getString(R.string.err_confirm_pw), submit(main, "secret1", "again1", "again1"));
	}

	/** Change e-mail: the current address prefilled and checked, the new one's form and the server's checks, a new key kept. */
	@Test
	public void changeEmail() throws Exception {
		JSONObject me = Host.member(sBackend, "mail1@example.com", "Mae");
		Host.member(sBackend, "taken@example.com", "Tad");
		Activity main = Host.login("mail1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtEmail);
		// The current address is prefilled in the first field.
		waitPage(main, CommonTextInput.class, "[mail1@example.com]");
		String invalid = main.getString(R.string.err_email_invalid);
		// An empty new address, a current address that doesn't match, and a malformed new address
		// all give the same message.
		assertEquals(invalid, submit(main, "mail1@example.com", ""));
		assertEquals(invalid, submit(main, "other@example.com", "new@example.com"));
		assertEquals(invalid, submit(main, "mail1@example.com", "not-an-address"));
		// A well-formed address that another member holds passes the app's checks and is refused
		// by the server with its own message.
		assertEquals("This e-mail address is already registered.", submit(main, "mail1@example.com", "taken@example.com"));
		assertEquals(main.getString(R.string.global_complete), submit(main, "mail1@example.com", "new@example.com"));

		Db.User u = sBackend.db.user(id(me));
		assertEquals("new@example.com", u.email);
		// The change gives the member a new access key on the server, and the app keeps the key as
		// the second comma-separated part of its stored value.
		assertFalse(u.accessKey.equals(me.getString("access_key")));
		assertEquals(u.accessKey, WNUtility.getAccessKey(main).split(",")[1]);
		// the next screen works with the new key
		click(main, R.id.btnBack);
		waitPage(main, Setting.class, "");
		click(main, R.id.txtBlock);
		waitPage(main, BlockedUser.class, "");
		waitShown(main, R.id.txtAlert);

		// an address with '+' is kept as typed, and is the current address when the page opens again
		click(main, R.id.btnBack);
		waitPage(main, Setting.class, "");
		click(main, R.id.txtEmail);
		waitPage(main, CommonTextInput.class, "[new@example.com]");
		// The '+' survives both the request and the app's stored "email" preference, and the
		// reopened page is prefilled with it.
		assertEquals(main.getString(R.string.global_complete), submit(main, "new@example.com", "new+1@example.com"));
		assertEquals("new+1@example.com", main.getSharedPreferences("com.jaldarix.selfiex", 0).getString("email", ""));
		click(main, R.id.btnBack);
		waitPage(main, Setting.class, "");
		click(main, R.id.txtEmail);
		waitPage(main, CommonTextInput.class, "[new+1@example.com]");
	}

	/** Blocking from a member's photo (reached from the profile grid), then the blocked list and unblocking. */
	@Test
	public void blockAndUnblock() throws Exception {
		JSONObject me = Host.member(sBackend, "blk1@example.com", "Bly");
		JSONObject jo = Host.member(sBackend, "blk2@example.com", "Jo");
		selfie(jo);
		Host.post(sBackend, "follow/regist", auth(jo, "mem_id", id(me)));

		Activity main = Host.login("blk1@example.com", "secret1");
		openProfileFromFollowers(main, "Jo");
		waitGrid(main, 1);
		// A grid photo opens SelfieList, and "hello" is the comment that selfie() posts with each
		// photo.
		firstGridPhoto(main).performClick();
		Host.idle(100);
		waitPage(main, SelfieList.class, "hello");
		// The settings icon opens a list dialog, and menuPick taps the block item by its text.
		click(main, R.id.imgSettings);
		android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		menuPick(menu, main.getString(R.string.profile_settings_block));
		assertEquals(main.getString(R.string.global_complete), waitToast(main.getString(R.string.global_complete)));
		assertTrue(blocks(me, jo));

		openSetting(main);
		click(main, R.id.txtBlock);
		waitPage(main, BlockedUser.class, "Jo");
		assertEquals(1, listCount(main, R.id.lstBlock));
		row(main, R.id.lstBlock, "Jo").findViewById(R.id.btnUnblock).performClick();
		// The unblock question names the member through the string's format argument.
		assertEquals(String.format(main.getString(R.string.block_unblock_question), "Jo"), dialogMessage());
		dialogClick(R.id.dialog_negative);
		assertEquals(main.getString(R.string.global_complete), waitToast(main.getString(R.string.global_complete)));
		// After the unblock the list empties, and the server drops the block edge.
		waitCount(main, R.id.lstBlock, 0);
		assertFalse(blocks(me, jo));
	}

	/** Facebook friends of a member who logged in with Facebook: the SDK's kept login opens the list at once. */
	@Test
	public void facebookFriendsOfAFacebookMember() throws Exception {
		// Account ids start with 8100 here and with 8200 in the other Facebook test, so the two
		// tests never share an account.
		facebookFriends("8100");
		// Flo becomes a member by logging in through the API with her Facebook id, and is given a
		// gender in her settings.
		JSONObject me = Host.post(sBackend, "user/login", "sns", "facebook", "sns_id", "8100", "name", "Flo Ray");
		Host.post(sBackend, "user/profile/setting", auth(me, "gender", "W"));
		// The app is launched as a guest; tab 1 leads to Login, where the Facebook button signs
		// Flo in and MainActivity comes back.
		Host.launch();
		Activity main = Host.next(MainActivity.class);
		Host.touchTab(main, 1);
		Activity login = Host.next(Login.class);
		click(login, R.id.btnFacebook);
		Host.facebookLogin(login, false);
		main = Host.next(MainActivity.class);
		// Flo's sign-in went through Facebook, so the friends list opens without a Facebook login
		// page.
		showsFacebookFriends(main, false);
	}

	/** Facebook friends of a member who logged in with e-mail: Facebook's login page first, then the list. */
	@Test
	public void facebookFriendsOfAnEmailMember() throws Exception {
		// Fin signed in with e-mail, so the friends page first shows Facebook's login page.
		facebookFriends("8200");
		Host.member(sBackend, "fnd1@example.com", "Fin");
		showsFacebookFriends(Host.login("fnd1@example.com", "secret1"), true);
	}

	/** The device's Facebook account (id), with two friends who are members, a member who isn't a friend, a friend who isn't. */
	private static void facebookFriends(String id) throws Exception {
		// Four Facebook accounts are made by appending 1 to 4 to the id; with "8100" they are
		// 81001 to 81004, named Ada, Bo, Cy and Di, each with the last name Friend.
		for (String[] a : new String[][] { { "1", "Ada" }, { "2", "Bo" }, { "3", "Cy" }, { "4", "Di" } }) {
			sBackend.db.addFbAccount(id + a[0], a[1], "Friend", null);
		}
		// The device's own account lists ids ending 1, 2 and 4 as friends.
		sBackend.db.addFbAccount(id, "Flo", "Ray", null, id + "1", id + "2", id + "4");
		sBackend.db.fbDevice = id;
		// Logging in makes the accounts ending 1 to 3 members, so Ada and Bo are friends who are
		// members, Cy is a member but no friend, and Di is a friend but no member.
		for (String[] m : new String[][] { { "1", "Ada Friend" }, { "2", "Bo Friend" }, { "3", "Cy Friend" } }) {
			Host.post(sBackend, "user/login", "sns", "facebook", "sns_id", id + m[0], "name", m[1]);
		}
	}

	/** Settings → Find friends → Facebook friends (through Facebook's login page when asked): the friends who are members. */
	private static void showsFacebookFriends(Activity main, boolean loginPage) throws Exception {
		openSetting(main);
		click(main, R.id.txtFindfriends);
		waitPage(main, FindFriends.class, main.getString(R.string.find_friend));
		click(main, R.id.facebook_layout);
		waitPage(main, FacebookFriends.class, main.getString(R.string.facebook_friends));
		if (loginPage) {
			Host.facebookLogin(main, false);
		}
		// Exactly two rows, Ada Friend and Bo Friend; row fails the test if either is missing.
		waitCount(main, R.id.listFacebookfriends, 2);
		row(main, R.id.listFacebookfriends, "Ada Friend");
		row(main, R.id.listFacebookfriends, "Bo Friend");
	}

	/** Invite contacts: the phone's contacts with numbers, a short link from the server, the SMS app opened with it. */
	@Test
	public void inviteContacts() throws Exception {
		JSONObject me = Host.member(sBackend, "inv1@example.com", "Ivy");
		// PhoneBook is registered under the contacts authority, so the app's contact queries reach
		// it.
		org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
		Activity main = Host.login("inv1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtInvitefriends);
		Intent invite = Host.nextStarted();
		assertEquals(FriendInviteContacts.class.getName(), invite.getComponent().getClassName());
		final Activity contacts = Host.start(invite);
		// Two rows, because Cy has no number.
		waitCount(contacts, R.id.lstBoard, 2);
		String shown = Host.screen(contacts);
		// Ada comes before Bob, because the provider sorts by name, and each row lists that
		// contact's numbers, one per line.
		int ada = shown.indexOf("Ada\n555-0101\n555-0102\n");
		int bob = shown.indexOf("Bob\n555-0201\n");
		assertTrue(shown, ada >= 0 && bob > ada && !shown.contains("Cy"));

		android.widget.ListView list = (android.widget.ListView) contacts.findViewById(R.id.lstBoard);
		// Bob has one number, so the tap opens the SMS app at once with that number.
		list.performItemClick(row(contacts, R.id.lstBoard, "Bob"), 1, 1);
		Intent sms = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("555-0201", sms.getStringExtra("address"));
		String body = sms.getStringExtra("sms_body");
		// The body is the invite text, the backend's base URL, "/i/" and a code; the server maps
		// that code to my user id.
		assertTrue(body, body.startsWith(contacts.getString(R.string.invite_sms_body) + " " + sBackend.baseUrl() + "/i/"));
		assertEquals(Integer.valueOf(me.getInt("user_id")), sBackend.db.invites.get(body.substring(body.lastIndexOf('/') + 1)));

		// two numbers: the one picked
		list.performItemClick(row(contacts, R.id.lstBoard, "Ada"), 0, 0);
		menuPick(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), "555-0102");
		assertEquals("555-0102", Host.nextStarted().getStringExtra("address"));
	}

	/** Terms and privacy (Setting → WebConn) and the Q&A page (home menu → WebConnActivity): the backend's pages. */
	@Test
	@org.robolectric.annotation.Config(shadows = { PostingWebView.class })
	public void webPages() throws Exception {
		Host.member(sBackend, "web1@example.com", "Wes");
		Activity main = Host.login("web1@example.com", "secret1");
		openSetting(main);
		click(main, R.id.txtTerms);
		waitPage(main, WebConn.class, main.getString(R.string.setting_terms_service));
		// page checks that the web view posted to the backend's terms path, then fetches that page
		// itself.
		assertTrue(page(main.findViewById(R.id.wvWeb), "/sys/policy/term").contains("Terms of service"));
		click(main, R.id.btnBack);
		waitPage(main, Setting.class, "");
		click(main, R.id.txtPrivacy);
		waitPage(main, WebConn.class, main.getString(R.string.setting_privacy_policy));
		assertTrue(page(main.findViewById(R.id.wvWeb), "/sys/policy/privacy").contains("Privacy policy"));

		// Tab 0 shows Main, whose menu opens the Q&A page in a separate WebConnActivity titled
		// with the app name.
		Host.touchTab(main, 0);
		waitPage(main, Main.class, "");
		click(main, R.id.imgMenu);
		waitPage(main, MainMenu.class, "");
		click(main, R.id.main_qna);
		Activity qna = Host.start(Host.nextStarted());
		assertEquals(WebConnActivity.class, qna.getClass());
		assertEquals(qna.getString(R.string.app_name), text(qna, R.id.title));
		// The page text is HTML, so the ampersand appears escaped.
		assertTrue(page(qna.findViewById(R.id.wvWeb), "/mobile/event3").contains("Q&amp;A"));
	}

	/** The terms page from the sign-up screen (WebConnActivity), reached as a guest. */
	@Test
	@org.robolectric.annotation.Config(shadows = { PostingWebView.class })
	public void signupTermsPage() throws Exception {
		// A fresh launch as a guest: tab 4 opens Login, whose sign-up button opens the sign-up
		// screen and its terms link.
		Host.launch();
		Activity guest = Host.start(Host.nextStarted());
		Host.touchTab(guest, 4);
		Activity login = Host.start(Host.nextStarted());
		click(login, R.id.btnSingnup);
		Activity signup = Host.start(Host.nextStarted());
		click(signup, R.id.signup_terms2);
		Activity terms = Host.start(Host.nextStarted());
		assertEquals(terms.getString(R.string.setting_terms_service), text(terms, R.id.title));
		assertTrue(page(terms.findViewById(R.id.wvWeb), "/sys/policy/term").contains("Terms of service"));
	}

	/** The premium services overview: each row opens its purchase screen. */
	@Test
	public void premiumServices() throws Exception {
		Host.member(sBackend, "pre1@example.com", "Pru");
		Activity main = Host.login("pre1@example.com", "secret1");
		openMe(main);
		click(main, R.id.btnCart);
		waitPage(main, PremiumService.class, main.getString(R.string.premium_services));
		// Each service has two rows, and both open the same screen, so index i maps to screens[i /
		// 2]; for example, i = 5 (layPremium2) gives 2, PremiumPurchaseActivity.
		int[] rows = { R.id.layVideoChat, R.id.layVideoChat2, R.id.layDisplay, R.id.layDisplay2, R.id.layPremium, R.id.layPremium2, R.id.layVip,
				R.id.layVip2 };
		Class<?>[] screens = { VideoChatPurchaseActivity.class, DisplayPurchaseActivity.class, PremiumPurchaseActivity.class, VipPurchaseActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			assertEquals(screens[i / 2].getName(), Host.nextStarted().getComponent().getClassName());
		}
	}

	// ---- helpers

	private static String id(JSONObject member) throws Exception {
		// Ids go into request parameters as strings.
		return String.valueOf(member.getInt("user_id"));
	}

	/**
	 * Builds alternating names and values for a request by the member's device. For example,
	 * auth(fan, "mem_id", "7") gives user_id, fan's id, access_key, fan's key, mem_id, 7; with no
	 * pairs it gives only the four credential entries.
	 */
	private static String[] auth(JSONObject member, String... kv) throws Exception {
		String[] out = new String[kv.length + 4];
		out[0] = "user_id";
		out[1] = id(member);
		out[2] = "access_key";
		out[3] = member.getString("access_key");
		System.arraycopy(kv, 0, out, 4, kv.length);
		return out;
	}

	/** A selfie posted by a member's device (multipart, a real JPEG). */
	private static int selfie(JSONObject member) throws Exception {
		// The "hello" comment is what blockAndUnblock waits for on SelfieList, and the returned
		// photo_id is what likes() posts a like for.
		return multipart("photo/selfie_regist", member, "photo", "selfie.jpg", jpeg(), "comment", "hello").getInt("photo_id");
	}

	private static byte[] jpeg() {
		return Host.jpeg(0xff3366aa);
	}

	private static JSONObject multipart(String path, JSONObject member, String part, String fileName, byte[] data, String... kv) throws Exception {
		JSONObject reply = Host.upload(sBackend, path, id(member), member.getString("access_key"), kv, part, fileName, data);
		// The whole reply is the failure message, so a refused upload shows the server's answer.
		assertEquals(reply.toString(), 0, reply.getInt("code"));
		return reply;
	}

	private static boolean follows(JSONObject a, JSONObject b) throws Exception {
		// The follows list is read under the db's monitor, the same lock the reactions checks
		// take.
		synchronized (sBackend.db) {
			// An edge from a's id to b's id means a follows b.
			return sBackend.db.edge(sBackend.db.follows, a.getInt("user_id"), b.getInt("user_id")) != null;
		}
	}

	private static void waitServer(final JSONObject a, final JSONObject b, final boolean follows) throws Exception {
		// The UI can change before the server has stored the change, so the server state is polled
		// until it matches the expected value.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return follows(a, b) == follows;
			}
		}));
	}

	/** From the "me" tab to my followers, then to the profile of the one named. */
	private static void openProfileFromFollowers(Activity main, String name) throws Exception {
		openMe(main);
		click(main, R.id.btnFollowers);
		waitPage(main, Followers.class, name);
		// Tapping the name in the row opens that member's profile in the same tab.
		row(main, R.id.listFollowers, name).findViewById(R.id.txtNick).performClick();
		Host.idle(100);
		waitProfile(main);
		// Confirms that the profile opened is the named member's and not one's own.
		assertEquals(name, text(main, R.id.title));
	}

	private static void waitGrid(final Activity main, final int n) throws Exception {
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls, because the grid fills after the profile's photos load.
				return gridCount(main) == n;
			}
		}));
	}

	private static void waitShown(final Activity a, final int id) throws Exception {
		// The resource name of the view goes into the failure message.
		assertTrue(a.getResources().getResourceEntryName(id) + " not shown", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = a.findViewById(id);
				return v != null && v.isShown();
			}
		}));
	}

	private static int listCount(Activity a, int listId) {
		// Counts every row in the adapter, including those not laid out on screen.
		return ((android.widget.ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	/** The shown row of a list whose texts contain the given text. */
	private static View row(Activity a, int listId, String text) {
		// Only rows laid out at the moment are searched, and the match is by substring, so "Ann"
		// matches any row whose joined texts contain it.
		android.widget.ListView list = (android.widget.ListView) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError("no row with " + text);
	}

	private static String texts(View v) {
		// Walks the view tree depth-first, giving each TextView's text followed by a newline; a
		// row holding two texts "Ann" and "Follow" gives "Ann\nFollow\n".
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	private static Dialog dialog() throws Exception {
		// Waits until the latest dialog is showing, so callers read a dialog that has actually
		// opened.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}));
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogMessage() throws Exception {
		// Every dialog checked here has a message view with the id dialog_message.
		return ((TextView) dialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	private static void dialogClick(int buttonId) throws Exception {
		Dialog d = dialog();
		// Toasts are cleared before the tap, so a later waitToast sees only what the answer to
		// this button showed.
		ShadowToast.reset();
		d.findViewById(buttonId).performClick();
		Host.idle(100);
	}

	/** The store with the user paying: a buy screen is opened for the item and its purchase is owned. */
	static class PaidStore extends com.android.vending.billing.IInAppBillingService.Stub {
		public android.os.Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			android.os.Bundle b = new android.os.Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new java.util.ArrayList<String>());
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new java.util.ArrayList<String>());
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new java.util.ArrayList<String>());
			return b;
		}

		public android.os.Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
			// The buy intent carries the item's sku, and pay reads it back from the started intent
			// to fill the purchase data.
			Intent buy = new Intent("test.BUY").setPackage("com.android.vending").putExtra("sku", sku);
			android.os.Bundle b = new android.os.Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(app, 0, buy, android.app.PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			return 0;
		}
	}

	/**
	 * Buys on a purchase screen with the paying store: opens the screen, taps the buy button, the store's screen answers paid, the
	 * app charges the server and goes on to MainActivity, which is returned.
	 */
	private static Activity buy(Intent purchase, int buttonId) throws Exception {
		// Binds the paying store and opens the screen, then pays on it.
		return pay(openPaid(purchase), buttonId);
	}

	/** Opens a purchase screen with the paying store bound. */
	private static Activity openPaid(Intent purchase) throws Exception {
		// The store is bound before the screen starts, so the screen's billing binding gets
		// PaidStore.
		Host.bindStore(new PaidStore());
		return Host.start(purchase);
	}

	private static Activity pay(Activity screen, int buttonId) throws Exception {
		click(screen, buttonId);
		// The buy screen is not run; its intent is taken, and pay answers it as the store's screen
		// would.
		Intent buy = Host.nextStarted();
		assertNotNull("no buy screen", buy);
		String sku = buy.getStringExtra("sku");
		Intent paid = new Intent();
		paid.putExtra("RESPONSE_CODE", 0);
		// nanoTime keeps the order ids and tokens of successive purchases in one run distinct.
		long order = System.nanoTime();
		paid.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", "order" + order).put("purchaseToken", "token" + order)
				.put("productId", sku).toString());
		// The purchase data is delivered as the screen's activity result, with RESULT_OK and
		// response code 0.
		shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, paid);
		Host.idle(100);
		// If the completion toast never appears, the latest toast's text becomes the failure
		// message.
		assertEquals(ShadowToast.getTextOfLatestToast(), screen.getString(R.string.global_complete), waitToast(screen.getString(R.string.global_complete)));
		Intent next = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Host.start(next);
	}

	/** Waits until a toast with the text was shown; returns the text, or the latest toast's when none was. */
	private static String waitToast(final String text) throws Exception {
		if (Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		})) {
			return text;
		}
		// The latest toast's text makes assertEquals on the result show what appeared instead, or
		// null when no toast was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean blocks(JSONObject a, JSONObject b) throws Exception {
		// An edge from a's id to b's id means a has blocked b.
		synchronized (sBackend.db) {
			return sBackend.db.edge(sBackend.db.blocks, a.getInt("user_id"), b.getInt("user_id")) != null;
		}
	}

	private static int reactionsTo(JSONObject member) throws Exception {
		// Counts reactions addressed to the member across the whole list, under the same lock the
		// follows and blocks checks take.
		synchronized (sBackend.db) {
			int n = 0;
			for (Db.Reaction r : sBackend.db.reactions) {
				if (r.to == member.getInt("user_id")) {
					n++;
				}
			}
			return n;
		}
	}

	/** Logs in as the member, buys Premium from the premium services overview and logs out again. */
	private static void buyPremiumAndLogOut(String email) throws Exception {
		Activity main = Host.login(email, "secret1");
		openMe(main);
		click(main, R.id.btnCart);
		waitPage(main, PremiumService.class, main.getString(R.string.premium_services));
		click(main, R.id.layPremium);
		// The premium row opens PremiumPurchaseActivity, and buy pays there and returns the new
		// MainActivity.
		main = buy(Host.nextStarted(), R.id.btnPurchase);
		assertTrue(sBackend.db.userByEmail(email).premium);
		// The no-argument binding is restored before the logout.
		Host.bindStore();
		openSetting(main);
		click(main, R.id.txtLogout);
		// The negative button confirms the logout.
		dialogClick(R.id.dialog_negative);
		// The intent started by the logout is taken and never started.
		Host.nextStarted();
	}

	private static void openSetting(Activity main) throws Exception {
		openMe(main);
		click(main, R.id.btnProfileSettings);
		// The distance label shows only on the Setting page, so waiting for it also waits for the
		// page to fill.
		waitPage(main, Setting.class, main.getString(R.string.setting_distance));
	}

	/** Types into the shown fields of CommonTextInput, taps OK and returns the toast it answers with. */
	private static String submit(Activity main, String... values) throws Exception {
		// Values fill edt1, edt2 and edt3 in order, so fewer values leave the later fields as they
		// were.
		int[] fields = { R.id.edt1, R.id.edt2, R.id.edt3 };
		for (int i = 0; i < values.length; i++) {
			((android.widget.EditText) main.findViewById(fields[i])).setText(values[i]);
		}
		// Toasts are cleared before OK, so the toast waited for below is the answer to this tap,
		// whether from the app's checks or from the server.
		ShadowToast.reset();
		click(main, R.id.btnOk);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		}));
		return ShadowToast.getTextOfLatestToast();
	}

	private static int background(Activity a, int id) {
		android.graphics.drawable.Drawable d = a.findViewById(id).getBackground();
		// The resource id the background was built from, or 0 when the view has none.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static boolean switchOn(Activity a, int id) {
		// A switch is on when its background was built from checked_btn.
		return background(a, id) == R.drawable.checked_btn;
	}

	private static void waitSwitch(final Activity a, final int id, final boolean on) throws Exception {
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The off state is check_btn, so a background from any other resource matches
				// neither state.
				return background(a, id) == (on ? R.drawable.checked_btn : R.drawable.check_btn);
			}
		}));
	}

	private static void waitCount(final Activity a, final int listId, final int n) throws Exception {
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int count = listCount(a, listId);
				// n < 0: any rows at all
				return n < 0 ? count > 0 : count == n && ((android.widget.ListView) a.findViewById(listId)).getChildCount() == n;
			}
		}));
	}

	/** Taps the row text of a CommonList screen, scrolling the list to it. */
	private static void pickRow(Activity list, String label) throws Exception {
		// Long lists, such as the years, don't lay out every row, so each index is scrolled to
		// with setSelection and the rows laid out then are searched for the label.
		android.widget.ListView lv = (android.widget.ListView) list.findViewById(R.id.lstCommon);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			lv.setSelection(i);
			Host.idle(20);
			for (int c = 0; c < lv.getChildCount(); c++) {
				TextView t = (TextView) lv.getChildAt(c).findViewById(R.id.txtCName);
				if (t != null && label.equals(t.getText().toString())) {
					// The tap goes on the row's text view, and the short idle lets the list screen
					// set its result.
					t.performClick();
					Host.idle(50);
					return;
				}
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** The first photo cell of the profile grid. */
	private static View firstGridPhoto(Activity main) {
		android.widget.GridView g = (android.widget.GridView) main.findViewById(R.id.grdNews);
		// The first cell that has a photo view wins, so cells without one are skipped.
		for (int i = 0; i < g.getChildCount(); i++) {
			View img = g.getChildAt(i).findViewById(R.id.imgIcon);
			if (img != null) {
				return img;
			}
		}
		throw new AssertionError("no photo in the grid");
	}

	private static void menuPick(android.app.AlertDialog menu, String item) {
		assertNotNull(menu);
		android.widget.ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Menu items are compared by their string value, so the item's text must match
			// exactly.
			if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** A camera screen on a phone with a front camera: the screen's preview surface is created. */
	private static Activity startCameraScreen(Intent intent) throws Exception {
		// Front-camera info is registered before the screen starts, so the screen finds a front
		// camera when it opens one.
		android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
		front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
		Activity screen = Host.start(intent);
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) screen
				.findViewById(R.id.surfaceview_main)).getFakeSurfaceHolder();
		// The callbacks are copied before they are invoked, so a callback that adds or removes
		// callbacks doesn't disturb the loop.
		for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<android.view.SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		Host.idle(50);
		return screen;
	}

	/** The host pauses the activity under a newly started one... */
	private static void pause(Activity a) {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		Host.idle(50);
	}

	/** ...and resumes it when the user is back on it. */
	private static void resume(Activity a) {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		Host.idle(100);
	}

	/**
	 * The web view's engine, which can't run under Robolectric: keeps the page a web view was asked to post to,
	 * then the test fetches that page from the server as the engine would.
	 */
	@org.robolectric.annotation.Implements(android.webkit.WebView.class)
	public static class PostingWebView extends org.robolectric.shadows.ShadowWebView {
		/**
		 * The last URL posted to this view, or null when nothing was posted; the post data is not
		 * kept.
		 */
		String mPosted;

		@org.robolectric.annotation.Implementation
		protected void postUrl(String url, byte[] postData) {
			mPosted = url;
		}
	}

	/** The page a web view asked for, fetched from the server; it must be the backend's page at the given path. */
	private static String page(View webView, String path) throws Exception {
		// The web view's shadow is a PostingWebView only where the test's Config names that
		// shadow, as in webPages and signupTermsPage.
		PostingWebView engine = org.robolectric.shadow.api.Shadow.extract(webView);
		assertEquals(sBackend.baseUrl() + path, engine.mPosted);
		HttpURLConnection c = (HttpURLConnection) new URL(engine.mPosted).openConnection();
		// The page is fetched with an empty POST, the method the web view used.
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().close();
		assertTrue(c.getContentType(), c.getContentType().startsWith("text/html"));
		// The "\A" delimiter makes the whole body a single token, so next() returns the full page.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** The phone's contacts provider: three contacts, two of them with numbers. */
	public static class PhoneBook extends android.content.ContentProvider {
		/**
		 * Contact rows hold an id, a name and a has-number flag; Bob and Ada have numbers and Cy
		 * has none.
		 */
		private static final String[][] CONTACTS = { { "1", "Bob", "1" }, { "2", "Cy", "0" }, { "3", "Ada", "1" } };
		/**
		 * Phone rows hold a contact id and a number, so Ada (id 3) has two numbers and Bob (id 1)
		 * has one.
		 */
		private static final String[][] PHONES = { { "1", "555-0201" }, { "3", "555-0101" }, { "3", "555-0102" } };

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone queries take the contact id from the digits of the selection, so a selection
			// holding 3 gives Ada's two numbers.
			if (uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				String contact = selection.replaceAll("\\D", "");
				android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER });
				for (String[] p : PHONES) {
					if (p[0].equals(contact)) {
						c.addRow(new Object[] { p[1] });
					}
				}
				return c;
			}
			// Other queries return the contacts sorted by name (Ada, Bob, Cy), each row being the
			// id, a null, the name and the flag, filled into the caller's projection columns in
			// that order.
			java.util.List<String[]> rows = new java.util.ArrayList<String[]>(java.util.Arrays.asList(CONTACTS));
			java.util.Collections.sort(rows, new java.util.Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					return a[1].compareTo(b[1]);
				}
			});
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			for (String[] r : rows) {
				c.addRow(new Object[] { r[0], null, r[1], r[2] });
			}
			return c;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The page shown in the current tab of MainActivity. */
	private static Fragment page(Activity main) {
		// The current tab's fragment lives in tabcontent, and its page is the child fragment in
		// container_framelayout.
		Fragment tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
		return tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	/** Waits until the current tab shows a page of the given class with its texts loaded. */
	private static void waitPage(final Activity main, final Class<?> c, final String text) throws Exception {
		assertTrue("no " + c.getSimpleName() + " showing " + text + " in:\n" + Host.screen(main), Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = page(main);
				// The page's class and visibility are checked together with its text, and an empty
				// text matches any page of that class.
				return f != null && c.isInstance(f) && f.isVisible() && Host.screen(main).contains(text);
			}
		}));
	}

	/** The "me" tab: one's own profile, loaded. */
	private static void openMe(Activity main) throws Exception {
		// Tab 4 is the "me" tab.
		Host.touchTab(main, 4);
		waitProfile(main);
	}

	/** Waits until the current tab shows a profile with its counts loaded. */
	private static void waitProfile(final Activity main) throws Exception {
		waitPage(main, ProfileView.class, "Followers");
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The label shows before the count is loaded, so this waits until the button reads
				// a number, a newline and Followers.
				return text(main, R.id.btnFollowers).matches("\\d+\nFollowers");
			}
		}));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// Fails with the view's resource name when the view is missing or not shown, instead of
		// tapping a hidden view.
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		assertTrue(a.getResources().getResourceEntryName(id) + " is not shown", v.isShown());
		// a tap's own answer is waited for: toasts from before it are dropped
		ShadowToast.reset();
		v.performClick();
		Host.idle(100);
	}

	private static int gridCount(Activity main) {
		android.widget.GridView g = (android.widget.GridView) main.findViewById(R.id.grdNews);
		// The grid's adapter wraps another one, and the wrapped adapter's count is the number of
		// photos.
		return ((android.widget.WrapperListAdapter) g.getAdapter()).getWrappedAdapter().getCount();
	}
}
