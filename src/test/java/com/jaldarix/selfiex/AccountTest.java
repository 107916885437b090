/*
 * Robolectric tests that walk the account screens: guest start, login, sign-up, Facebook login,
 * forgotten password and profile setup. One Backend runs for the whole class, and Host drives the
 * screens. A test reaches a screen from an earlier one, types into fields, clicks through a helper
 * that also idles the looper, and then checks the screen, a toast or dialog, or the backend's db.
 * Members a test needs beforehand are made with direct HTTP posts, not through the UI.
 */
package com.jaldarix.selfiex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import backend.Backend;
import backend.Db;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Shared by every test and never reset between them. Each test therefore uses its own e-mail
	 * address or Facebook id, and Facebook tests count members relative to a baseline.
	 */
	private static Backend sBackend;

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
	public void guestStartsOnMainAndMemberTabAsksForLogin() throws Exception {
		Activity main = startAsGuest();
		// Five tabs. Tab 1 is member-only, so a guest who touches it is sent on to Login.
		assertEquals(5, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildCount());
		Host.touchTab(main, 1);
		Host.next(Login.class);
	}

	@Test
	public void savedMemberLogsInAtStartUntilTheServerRefusesTheRecord() throws Exception {
		signup("saved@example.com", "secret1", "M");
		Activity login = toLogin();
		type(login, R.id.edtID, "saved@example.com");
		type(login, R.id.edtPwd, "secret1");
		click(login, R.id.btnLogin);
		// This successful login leaves the member saved on the device, which the relaunch below
		// depends on.
		Host.next(MainActivity.class);

		// With the saved member, Intro goes on to main and the member tab opens. After 500 ms
		// idle, no further activity has been started.
		Activity intro = Host.launch();
		assertTrue(intro instanceof Intro);
		Activity main = Host.next(MainActivity.class);
		Host.touchTab(main, 1);
		Host.idle(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Posting to user/passwd/forget changes the stored password on the server (checked in the
		// forgotten-password test). The saved record no longer works, so the next launch ends on
		// Login with the server's message.
		Host.post(sBackend, "user/passwd/forget", "email", "saved@example.com");
		Host.launch();
		Host.next(Login.class);
		assertEquals("The e-mail address or the password is wrong.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signupShowsPoliciesChecksInputAndLeadsToProfile() throws Exception {
		Activity login = toLogin();
		click(login, R.id.btnSingnup);
		Activity signup = Host.next(Signup.class);

		// Both policy links open WebConnActivity. The two screens differ only in the title each
		// one shows.
		click(signup, R.id.signup_terms2);
		Activity terms = Host.next(WebConnActivity.class);
		assertEquals(signup.getString(R.string.setting_terms_service), ((TextView) terms.findViewById(R.id.title)).getText().toString());
		click(signup, R.id.signup_terms4);
		Activity privacy = Host.next(WebConnActivity.class);
		assertEquals(signup.getString(R.string.setting_privacy_policy), ((TextView) privacy.findViewById(R.id.title)).getText().toString());

		type(signup, R.id.edtID, "new@example.com");
		// Both fields match here, yet a three-character password still gets err_enter_pw. The
		// mismatch check is tested next, with passwords long enough to pass.
		type(signup, R.id.edtPwd, "abc");
		type(signup, R.id.edtPwd2, "abc");
		click(signup, R.id.btnOk);
		assertEquals(signup.getString(R.string.err_enter_pw), dialogMessage());
		type(signup, R.id.edtPwd, "secret1");
		type(signup, R.id.edtPwd2, "secret2");
		click(signup, R.id.btnOk);
		assertEquals(signup.getString(R.string.err_dont_match_pw), dialogMessage());

		type(signup, R.id.edtPwd2, "secret1");
		click(signup, R.id.btnOk);
		// Sign-up leads to ProfileActivity, and the backend keeps the password exactly as typed.
		Host.next(ProfileActivity.class);
		assertEquals("secret1", sBackend.db.userByEmail("new@example.com").password);
	}

	@Test
	public void loginChecksInputAndLeadsToMain() throws Exception {
		signup("login@example.com", "secret1", "W");
		Activity login = toLogin();
		// Checks run in this order: an empty e-mail gives err_email_invalid, then an empty
		// password gives err_passwd_invalid. Both toasts appear at once. A wrong password needs
		// the server's answer, so that toast is awaited with waitToast.
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.err_email_invalid), ShadowToast.getTextOfLatestToast());
		type(login, R.id.edtID, "login@example.com");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.err_passwd_invalid), ShadowToast.getTextOfLatestToast());
		type(login, R.id.edtPwd, "wrong1");
		click(login, R.id.btnLogin);
		Host.waitToast("The e-mail address or the password is wrong.");
		type(login, R.id.edtPwd, "secret1");
		click(login, R.id.btnLogin);
		Host.next(MainActivity.class);
	}

	/** Facebook login: a closed login page stays on Login, with no member made; a new account becomes a member, on to its profile. */
	@Test
	public void facebookLoginOfANewAccountMakesTheMember() throws Exception {
		sBackend.db.addFbAccount("7001", "Fay", "Brook", "fay@example.com");
		sBackend.db.fbDevice = "7001";
		// Baseline for the member count, since earlier tests have already added users.
		int members = sBackend.db.users.size();
		Activity login = toLogin();
		click(login, R.id.btnFacebook);
		// After the login page is closed and 500 ms pass, no screen has been started and the count
		// is unchanged.
		Host.facebookLogin(login, true);
		Host.idle(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(members, sBackend.db.users.size());

		click(login, R.id.btnFacebook);
		Host.facebookLogin(login, false);
		Host.next(ProfileActivity.class);
		Db.User fay = sBackend.db.userBySns("7001");
		assertEquals("Fay Brook", fay.name);
		assertEquals("fay@example.com", fay.email);
		// The image is the Graph picture URL built from account id 7001, and the name joins the
		// first and last names.
		assertEquals("https://graph.facebook.com/7001/picture", fay.image);
		assertEquals(members + 1, sBackend.db.users.size());
	}

	/** Facebook login of an account that is already a member with a profile: that member, on to the main screen. */
	@Test
	public void facebookLoginOfAMemberOpensMain() throws Exception {
		sBackend.db.addFbAccount("7002", "Gil", "Stone", "gil@example.com");
		sBackend.db.fbDevice = "7002";
		// Gil is made a member through user/login with sns facebook before the UI runs. Setting
		// gender M gives him a complete profile, so his login goes to main, not to
		// ProfileActivity.
		JSONObject gil = Host.post(sBackend, "user/login", "sns", "facebook", "sns_id", "7002", "name", "Gil Stone");
		Host.post(sBackend, "user/profile/setting", "user_id", gil.getString("user_id"), "access_key", gil.getString("access_key"), "gender", "M");
		int members = sBackend.db.users.size();
		Activity login = toLogin();
		click(login, R.id.btnFacebook);
		Host.facebookLogin(login, false);
		Host.next(MainActivity.class);
		assertEquals(members, sBackend.db.users.size());
		// The saved access key starts with Gil's user_id and a comma, so the app is logged in as
		// the existing member and no new one was made.
		assertTrue(WNUtility.getAccessKey(login).startsWith(gil.getString("user_id") + ","));
	}

	@Test
	public void forgotPasswordSendsANewOneToAKnownAddress() throws Exception {
		signup("forgot@example.com", "secret1", "M");
		Activity login = toLogin();
		click(login, R.id.txtForgot);
		Activity forgot = Host.next(ForgotPassword.class);

		type(forgot, R.id.edtEmail, "nobody@example.com");
		// An unknown address still shows the send-password confirmation first. Here
		// dialog_negative is the button that goes ahead.
		click(forgot, R.id.btnSend);
		assertEquals(forgot.getString(R.string.login_send_password_guide), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		final String unknown = forgot.getString(R.string.login_unregistered_email_guide);
		// The unregistered-address dialog comes only after the server answers, so it is polled
		// for.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return unknown.equals(dialogMessage());
			}
		}));

		type(forgot, R.id.edtEmail, "forgot@example.com");
		click(forgot, R.id.btnSend);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		Host.waitToast(forgot.getString(R.string.login_check_your_email));
		// A known address closes the screen with the check-your-email toast, and the stored
		// password is no longer secret1.
		assertTrue(forgot.isFinishing());
		assertNotEquals("secret1", sBackend.db.userByEmail("forgot@example.com").password);
	}

	/** Also the login of a member without gender, which leads to profile setup. */
	@Test
	public void profileSetupSavesAndShowsTheProfile() throws Exception {
		// A null gender skips the profile/setting post, so the member has no gender.
		signup("profile@example.com", "secret1", null);
		Activity login = toLogin();
		type(login, R.id.edtID, "profile@example.com");
		type(login, R.id.edtPwd, "secret1");
		click(login, R.id.btnLogin);
		final Activity profile = Host.next(ProfileActivity.class);
		// Waits until the name field has been filled from the server, so the name typed next comes
		// after that load.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(profile, R.id.edtName).length() > 0;
			}
		});

		type(profile, R.id.edtName, "Noûr Hâddad");
		click(profile, R.id.btnSexWoman);
		click(profile, R.id.btnBirthday);
		// The test starts the picker intent itself, and receiveResult hands the picker's code and
		// intent back to the profile screen.
		Intent pick = Host.nextStarted();
		final Activity years = Host.start(pick);
		assertTrue(years instanceof CommonList);
		final ListView list = (ListView) years.findViewById(R.id.lstCommon);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		}));
		// Taps the text of the first year row.
		TextView year = (TextView) list.getChildAt(0).findViewById(R.id.txtCName);
		String birth = year.getText().toString();
		year.performClick();
		assertTrue(years.isFinishing());
		shadowOf(profile).receiveResult(pick, shadowOf(years).getResultCode(), shadowOf(years).getResultIntent());
		assertEquals(birth, text(profile, R.id.btnBirthday));

		// a tap on a row itself, outside its text, picks that year as well
		click(profile, R.id.btnBirthday);
		// Picks row index 1 with performItemClick, so the list must show at least two children.
		pick = Host.nextStarted();
		final Activity years2 = Host.start(pick);
		final ListView list2 = (ListView) years2.findViewById(R.id.lstCommon);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list2.getChildCount() > 1;
			}
		}));
		birth = ((TextView) list2.getChildAt(1).findViewById(R.id.txtCName)).getText().toString();
		list2.performItemClick(list2.getChildAt(1), 1, list2.getItemIdAtPosition(1));
		assertTrue(years2.isFinishing());
		shadowOf(profile).receiveResult(pick, shadowOf(years2).getResultCode(), shadowOf(years2).getResultIntent());
		assertEquals(birth, text(profile, R.id.btnBirthday));

		// Returns the JPEG bytes it wrote. The image the server serves for the member must match
		// them byte for byte.
		byte[] jpeg = pickPhoto(profile);

		click(profile, R.id.btnStart);
		Host.next(MainActivity.class);
		Db.User u = sBackend.db.userByEmail("profile@example.com");
		assertEquals("Noûr Hâddad", u.name);
		// Choosing the woman button stores gender "W".
		assertEquals("W", u.gender);
		assertEquals(birth, u.birthday);
		assertArrayEquals(jpeg, get(u.image));

		// A fresh ProfileActivity loads the saved profile. The chosen gender button shows white
		// text, the other black.
		final Activity again = Host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(again, R.id.edtName).equals("Noûr Hâddad");
			}
		}));
		assertEquals(birth, text(again, R.id.btnBirthday));
		assertEquals(Color.WHITE, ((Button) again.findViewById(R.id.btnSexWoman)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((Button) again.findViewById(R.id.btnSexMan)).getCurrentTextColor());
	}

	// ---- helpers

	/** Picks a photo on the Photos screen from the gallery (a small JPEG written here) and sends it back to the profile. */
	private byte[] pickPhoto(Activity profile) throws Exception {
		click(profile, R.id.imgPhoto);
		// Photos starts only after a front camera is registered with ShadowCamera. The surface
		// callbacks are called by hand because no real surface is ever created.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		Activity photos = Host.next(Photos.class);
		SurfaceView surface = (SurfaceView) photos.findViewById(R.id.surfaceview_main);
		SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		click(photos, R.id.main_gallery);
		Intent gallery = Host.nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());

		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		img.setRGB(2, 3, 0xff8800);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		// The same bytes are written to a temp file, returned as the picked item, and to the path
		// in the pick intent's "output" extra. The viewer then finds them whichever one the app
		// reads.
		File picked = File.createTempFile("picked", ".jpg");
		Files.write(picked.toPath(), bytes.toByteArray());
		Uri out = gallery.getParcelableExtra("output");
		Files.write(new File(out.getPath()).toPath(), bytes.toByteArray());
		shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Activity viewer = Host.next(PhotosViewerActivity.class);
		click(viewer, R.id.btnSend);
		assertTrue(viewer.isFinishing());
		// Returns the profile screen to the foreground after the viewer has finished.
		Host.resume(profile);
		return bytes.toByteArray();
	}

	/** A new start with no saved member: Intro hands on to the main screen. */
	private Activity startAsGuest() throws Exception {
		Activity intro = Host.launch();
		assertTrue(intro instanceof Intro);
		return Host.next(MainActivity.class);
	}

	/** The Login screen, reached as a guest through a member-only tab. */
	private Activity toLogin() throws Exception {
		Activity main = startAsGuest();
		Host.touchTab(main, 1);
		return Host.next(Login.class);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran. Idling 100 ms then lets work
		// posted by the click run.
		assertTrue(a.findViewById(id).performClick());
		Host.idle(100);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog is up or the latest one was dismissed, so an old dialog's message
		// cannot match.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_message);
		return message == null ? null : message.getText().toString();
	}

	/** A member signed up over the stand-in's HTTP paths, with the given gender (or none). */
	private static void signup(String email, String pwd, String gender) throws Exception {
		JSONObject o = Host.post(sBackend, "user/signup", "uid", email, "pwd", pwd, "pwd2", pwd);
		// Code 0 means the backend accepted. The returned user_id and access_key authorize the
		// profile post.
		assertEquals(0, o.getInt("code"));
		if (gender != null) {
			o = Host.post(sBackend, "user/profile/setting", "user_id", String.valueOf(o.getInt("user_id")), "access_key", o.getString("access_key"), "gender", gender);
			assertEquals(0, o.getInt("code"));
		}
	}

	private static byte[] get(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Stops when read returns -1 at end of stream, or 0.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
