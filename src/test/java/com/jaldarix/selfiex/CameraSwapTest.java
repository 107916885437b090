package com.jaldarix.selfiex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import backend.Backend;
import backend.Db;
import host.Host;

/** Posting a photo, swaps (request, accept, view, with friends) and the photo viewers, from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { host.RealTabHost.class, host.RealTabHost.RealTabSpec.class, CameraSwapTest.DeviceCamera.class,
		CameraSwapTest.DeviceGeocoder.class })
public class CameraSwapTest {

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
	public void setUp() {
		Host.bindStore();
		// The device: its storage is mounted, and it has a back and a front camera.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
	}

	// The camera tab → capture → filter → caption, tags and place → upload → in the home feed and on the profile.
	@Test
	public void postPhoto() throws Exception {
		Host.member(sBackend, "ann@post.example", "Ann");
		Activity main = Host.login("ann@post.example", "secret1");
		Host.touchTab(main, 2);
		Activity camera = Host.start(Host.nextStarted());
		assertEquals(BottomCamera.class, camera.getClass());
		camera.findViewById(R.id.btnCamera).performClick();
		Intent capture = Host.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(out.getPath()), Color.BLUE);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

		Activity filter = Host.start(Host.nextStarted());
		assertEquals(ImageViewerActivity.class, filter.getClass());
		filter.findViewById(R.id.SEPIA).performClick();
		assertTrue(((GPUImageView) filter.findViewById(R.id.imageview)).getFilter() instanceof GPUImageSepiaFilter);
		filter.findViewById(R.id.btnSend).performClick();

		Intent writeIntent = Host.nextStarted();
		File filtered = new File(writeIntent.getStringExtra("crop_path"));
		assertTrue(!filtered.getPath().equals(out.getPath()));
		Activity write = Host.start(writeIntent);
		assertEquals(SelfieWrite.class, write.getClass());
		((EditText) write.findViewById(R.id.edtComment)).setText("Morning at the #sea with #sun, déjà vu");
		write.findViewById(R.id.txtAddress).performClick();
		deviceAt(35.1587, 129.1604);
		Intent pick = Host.nextStarted();
		FragmentActivity map = (FragmentActivity) Host.start(pick);
		map.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
		map.findViewById(R.id.btnOk).performClick();
		shadowOf(write).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("12 Haeundae Beach Road, Busan", ((TextView) write.findViewById(R.id.txtAddress)).getText().toString());

		write.findViewById(R.id.btnSend).performClick();
		assertTrue(Host.waitFor(toast(write.getString(R.string.global_complete))));
		assertTrue(write.isFinishing());

		Db.Photo p = sBackend.db.photos.get(sBackend.db.photos.size() - 1);
		assertEquals("Morning at the #sea with #sun, déjà vu", p.comment);
		assertEquals("#sea #sun", p.sharptag);
		assertEquals("12 Haeundae Beach Road, Busan", p.address);
		assertEquals(35.1587, Double.parseDouble(p.latit), 1e-6);
		assertTrue(Arrays.equals(Files.readAllBytes(filtered.toPath()), fetch(p.image)));

		// Open the app again: the home feed shows Ann's selfie, and its picture leads to her page with it.
		FragmentActivity again = reopen();
		openProfile(again, "Ann");
		final GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) waitView(again, R.id.grdNews);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getOriginalAdapter().getCount() == 1;
			}
		}));
		assertTrue(Host.screen(again).contains("(ProfileView)"));
	}

	// A swap request from a member's page: no selfie → the camera; no premium/VIP → the purchase screens;
	// then SwapCamera → SwapRequest uploads it, and the other member has it.
	@Test
	public void requestSwap() throws Exception {
		JSONObject cy = Host.member(sBackend, "cy@req.example", "Cy");
		postSelfie(cy, Color.GREEN);
		JSONObject bo = Host.member(sBackend, "bo@req.example", "Bo");
		FragmentActivity main = (FragmentActivity) Host.login("bo@req.example", "secret1");

		openProfile(main, "Cy");
		swapButton(main, R.id.btnProfileSelfieswaprequest).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_no_selfie)), R.id.dialog_positive);
		assertEquals(BottomCamera.class.getName(), Host.nextStarted().getComponent().getClassName());

		postSelfie(bo, Color.RED);
		Host.bindStore(new PaidStore());
		main.findViewById(R.id.btnProfileSelfieswaprequest).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_no_payment)), R.id.dialog_neutral);
		Activity premium = Host.start(Host.nextStarted());
		assertEquals(PremiumPurchaseActivity.class, premium.getClass());
		buy(premium, "item_22");
		assertTrue(sBackend.db.user(bo.getString("user_id")).premium);

		main = (FragmentActivity) Host.start(Host.nextStarted());
		openProfile(main, "Cy");
		swapButton(main, R.id.btnProfileSelfieswaprequest).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_alert)), R.id.dialog_negative);
		Activity request = capture(Host.start(Host.nextStarted()));
		assertEquals(SwapRequest.class, request.getClass());
		request.findViewById(R.id.HUE).performClick();
		assertTrue(((GPUImageView) request.findViewById(R.id.imgSelfie)).getFilter() instanceof GPUImageHueFilter);
		File filtered = newest(new File(request.getIntent().getStringExtra("crop_path")).getParentFile());
		request.findViewById(R.id.btnSend).performClick();
		press(dialog(request.getString(R.string.selfieswap_request_send_alert)), R.id.dialog_negative);
		assertTrue(request.isFinishing());

		Db.Swap swap = sBackend.db.swaps.get(sBackend.db.swaps.size() - 1);
		assertEquals(bo.getInt("user_id"), swap.from);
		assertEquals(cy.getInt("user_id"), swap.to);
		assertTrue(Arrays.equals(Files.readAllBytes(filtered.toPath()), fetch(swap.request.image)));
		assertEquals(width(request), width(fetch(swap.request.image)));
		assertTrue(!swap.done);
		// Cy's device: the request is there to accept, and the notification list shows it.
		JSONObject check = Host.post(sBackend, "swapped/swapped_check", "user_id", cy.getString("user_id"), "access_key",
				cy.getString("access_key"), "mem_id", bo.getString("user_id"));
		assertEquals("2", check.getString("swapped_check"));
		JSONObject notes = Host.post(sBackend, "notify", "user_id", cy.getString("user_id"), "access_key",
				cy.getString("access_key"), "page", "1");
		JSONObject row = notes.getJSONArray("nt_list").getJSONObject(0);
		assertEquals(220, row.getInt("kind"));
		assertEquals("0", row.getString("swap_accept"));
	}

	// Eve accepts Dee's request. From the notification without premium/VIP the server refuses it; after buying
	// VIP she accepts it from Dee's page, checks it later, and views Dee's picture from the notification.
	@Test
	public void acceptAndViewSwap() throws Exception {
		JSONObject dee = Host.member(sBackend, "dee@acc.example", "Dee");
		postSelfie(dee, Color.YELLOW);
		JSONObject eve = Host.member(sBackend, "eve@acc.example", "Eve");
		postSelfie(eve, Color.CYAN);

		// Dee buys VIP and asks Eve for a swap, then logs out.
		Host.bindStore(new PaidStore());
		FragmentActivity main = (FragmentActivity) Host.login("dee@acc.example", "secret1");
		openProfile(main, "Eve");
		swapButton(main, R.id.btnProfileSelfieswaprequest).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_no_payment)), R.id.dialog_positive);
		Activity vip = Host.start(Host.nextStarted());
		assertEquals(VipPurchaseActivity.class, vip.getClass());
		buy(vip, "item_24");
		main = (FragmentActivity) Host.start(Host.nextStarted());
		openProfile(main, "Eve");
		swapButton(main, R.id.btnProfileSelfieswaprequest).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_alert)), R.id.dialog_positive);
		Activity request = capture(Host.start(Host.nextStarted()));
		request.findViewById(R.id.btnSecond).performClick();
		Intent pickSecond = Host.nextStarted();
		Activity seconds = Host.start(pickSecond);
		assertTrue(Host.waitFor(shows(seconds, seconds.getString(R.string.swap_3seconds))));
		ListView choices = (ListView) seconds.findViewById(R.id.lstCommon);
		((TextView) choices.getChildAt(0).findViewById(R.id.txtCName)).performClick();
		shadowOf(request).receiveResult(pickSecond, shadowOf(seconds).getResultCode(), shadowOf(seconds).getResultIntent());
		assertEquals(seconds.getString(R.string.swap_3seconds), ((TextView) request.findViewById(R.id.btnSecond)).getText().toString());
		request.findViewById(R.id.btnSend).performClick();
		press(dialog(request.getString(R.string.selfieswap_request_send_alert)), R.id.dialog_negative);
		final Db.Swap swap = sBackend.db.swaps.get(sBackend.db.swaps.size() - 1);
		assertEquals(3, swap.request.second);
		logout("Dee");

		// Eve: the notification's accept goes to the camera; without premium/VIP the server refuses the upload.
		main = (FragmentActivity) Host.login("eve@acc.example", "secret1");
		openNotifications(main);
		row(main, R.id.btnSwapAccept).performClick();
		press(dialog(String.format(main.getString(R.string.selfieswap_request_accept_alert), "Dee")), R.id.dialog_negative);
		Activity accept = capture(Host.start(Host.nextStarted()));
		assertEquals(SwapAccept.class, accept.getClass());
		accept.findViewById(R.id.btnSend).performClick();
		assertTrue(Host.waitFor(toast("Please get Premium or VIP to swap.")));
		assertTrue(!swap.done);

		// Dee's page shows the request to accept; the swap button leads to VIP; bought, it leads to the camera.
		main = reopen();
		openProfile(main, "Dee");
		swapButton(main, R.id.btnProfileSelfieswaprequestaccept).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_no_payment)), R.id.dialog_positive);
		buy(Host.start(Host.nextStarted()), "item_24");
		main = (FragmentActivity) Host.start(Host.nextStarted());
		openProfile(main, "Dee");
		swapButton(main, R.id.btnProfileSelfieswaprequestaccept).performClick();
		press(dialog(String.format(main.getString(R.string.selfieswap_request_accept_alert), "Dee")), R.id.dialog_negative);
		accept = capture(Host.start(Host.nextStarted()));
		accept.findViewById(R.id.SEPIA).performClick();
		accept.findViewById(R.id.btnSend).performClick();
		press(dialog(String.format(accept.getString(R.string.selfieswap_request_arrived), "Dee")), R.id.dialog_negative);
		assertTrue(swap.done);
		assertNotNull(swap.accept.image);
		assertEquals(width(accept), width(fetch(swap.accept.image)));
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return swap.later.size() == 1;
			}
		}));

		// Checked later: the notification list offers to view it, and the view shows Dee's picture for the 3 seconds
		// she chose.
		main = reopen();
		openNotifications(main);
		// a swap was just accepted: the new list is read once, each notification shown once
		Host.idle(1000);
		assertEquals(2, ((ListView) main.findViewById(R.id.listNotify)).getAdapter().getCount());
		row(main, R.id.btnSwapCheck).performClick();
		Intent viewIntent = Host.nextStarted();
		assertEquals(String.valueOf(swap.id), viewIntent.getStringExtra("swap_id"));
		Activity view = Host.start(viewIntent);
		assertTrue(Host.waitFor(shows(view, String.format(view.getString(R.string.swap_view_title), "Dee"))));
		assertEquals("3", ((TextView) view.findViewById(R.id.txtSecond)).getText().toString());
		Host.idle(2500);
		assertTrue(!view.isFinishing());
		Host.idle(1000);
		assertTrue(view.isFinishing());
		final ImageView picture = (ImageView) view.findViewById(R.id.imgSwap);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() != null;
			}
		}));

		// Both sides: the pair is back to no pending request, each has one swap, and Dee was told of the accept.
		dee = Host.post(sBackend, "user/login", "uid", "dee@acc.example", "pwd", "secret1");
		for (JSONObject[] pair : new JSONObject[][] { { dee, eve }, { eve, dee } }) {
			JSONObject check = Host.post(sBackend, "swapped/swapped_check", "user_id", pair[0].getString("user_id"),
					"access_key", pair[0].getString("access_key"), "mem_id", pair[1].getString("user_id"));
			assertEquals("0", check.getString("swapped_check"));
			JSONObject profile = Host.post(sBackend, "user/profile", "user_id", pair[0].getString("user_id"), "access_key",
					pair[0].getString("access_key"), "mem_id", pair[0].getString("user_id"));
			assertEquals(1, profile.getJSONObject("profile").getJSONObject("status").getInt("swapped_cnt"));
		}
		JSONObject notes = Host.post(sBackend, "notify", "user_id", dee.getString("user_id"), "access_key",
				dee.getString("access_key"), "page", "1");
		assertEquals(222, notes.getJSONArray("nt_list").getJSONObject(0).getInt("kind"));
	}

	// A swap with friends: WithFriends → SwapCamera → SwapFriends uploads it → FriendSwapContacts texts a
	// contact the link to it. (Nothing in the app shows WithFriends: the test puts it in the home tab, as a page.)
	@Test
	public void swapWithFriends() throws Exception {
		JSONObject fay = Host.member(sBackend, "fay@friends.example", "Fay");
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		FragmentActivity main = (FragmentActivity) Host.login("fay@friends.example", "secret1");
		((BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("tab_1"))
				.replaceSlideFragment(new WithFriends(), true);
		waitView(main, R.id.btnCheese).performClick();
		press(dialog(main.getString(R.string.selfieswap_request_alert)), R.id.dialog_negative);
		Activity friends = capture(Host.start(Host.nextStarted()));
		assertEquals(SwapFriends.class, friends.getClass());
		friends.findViewById(R.id.SEPIA).performClick();
		File filtered = newest(new File(friends.getIntent().getStringExtra("crop_path")).getParentFile());
		assertEquals(width(friends), width(Files.readAllBytes(filtered.toPath())));
		friends.findViewById(R.id.btnSend).performClick();

		Intent contactsIntent = Host.nextStarted();
		String swapId = contactsIntent.getStringExtra("swap_id");
		assertNotNull(swapId);
		Activity contacts = Host.start(contactsIntent);
		final ListView list = (ListView) contacts.findViewById(R.id.lstBoard);
		assertTrue(Host.waitFor(shows(contacts, "Gus")));
		assertTrue(Host.screen(contacts).contains("010-5555-0101"));
		shadowOf(list).performItemClick(0);
		Intent sms = Host.nextStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("010-5555-0101", sms.getStringExtra("address"));
		// A friend with two numbers: the text goes to the number picked.
		shadowOf(list).performItemClick(1);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choice.getListView()).performItemClick(1);
		assertEquals("010-5555-0303", Host.nextStarted().getStringExtra("address"));
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.startsWith(contacts.getString(R.string.swap_invite_sms_body) + " " + sBackend.baseUrl() + "/i/"));
		String code = body.substring(body.lastIndexOf('/') + 1);
		assertEquals(Integer.valueOf(fay.getInt("user_id")), sBackend.db.invites.get(code));
	}

	// A photo in a chat opens in ImageViewer, which shows the picture the server holds.
	@Test
	public void chatPhotoViewer() throws Exception {
		JSONObject hal = Host.member(sBackend, "hal@view.example", "Hal");
		JSONObject ian = Host.member(sBackend, "ian@view.example", "Ian");
		String chat = Host.post(sBackend, "chat/create", "user_id", ian.getString("user_id"), "access_key",
				ian.getString("access_key"), "mem_id", hal.getString("user_id")).getString("chat_id");
		File f = File.createTempFile("chat", ".jpg");
		write(f, Color.MAGENTA);
		assertEquals(0, upload(ian, "chat/send", "photo1", f, "chat_id", chat, "m_type", "1").getInt("code"));

		FragmentActivity main = (FragmentActivity) Host.login("hal@view.example", "secret1");
		Host.touchTab(main, 3);
		final ListView chats = (ListView) waitView(main, R.id.lstBoard);
		assertTrue(Host.waitFor(shows(main, "Ian")));
		shadowOf(chats).performItemClick(0);
		final Activity talk = Host.start(Host.nextStarted());
		assertEquals(SelfieTalk.class, talk.getClass());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = talk.findViewById(R.id.imgPhoto1);
				return v != null && v.isShown() && v.getTag() != null;
			}
		}));
		final String url = (String) talk.findViewById(R.id.imgPhoto1).getTag();
		assertTrue(url, url.startsWith(sBackend.baseUrl() + "/files/"));
		talk.findViewById(R.id.imgPhoto1).performClick();

		Intent viewIntent = Host.nextStarted();
		assertEquals(url, viewIntent.getStringExtra("img_url"));
		final Activity viewer = Host.start(viewIntent);
		assertEquals(ImageViewer.class, viewer.getClass());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ImageView img = (ImageView) viewer.findViewById(R.id.imgPhoto);
				return img != null && img.isShown() && img.getDrawable() != null;
			}
		}));
	}

	// A new member sets her profile photo: ProfileActivity → Photos (camera) → the crop → PhotosViewerActivity
	// (a filter) → back on ProfileActivity the filtered picture is the one uploaded.
	@Test
	public void profilePhotoFilters() throws Exception {
		JSONObject jo = Host.post(sBackend, "user/signup", "uid", "jo@view.example", "pwd", "secret1", "pwd2", "secret1");
		Host.post(sBackend, "user/profile/setting", "user_id", jo.getString("user_id"), "access_key",
				jo.getString("access_key"), "name", "Jo", "birthday", "1994");
		Host.launch();
		Host.touchTab(Host.start(Host.nextStarted()), 1);
		Activity login = Host.start(Host.nextStarted());
		((EditText) login.findViewById(R.id.edtID)).setText("jo@view.example");
		((EditText) login.findViewById(R.id.edtPwd)).setText("secret1");
		login.findViewById(R.id.btnLogin).performClick();
		Intent profileIntent = Host.nextStarted();
		assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
		ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup();
		assertTrue(Host.waitFor(shows(profile.get(), "[Jo]")));

		profile.get().findViewById(R.id.imgPhoto).performClick();
		profile.pause().stop();
		Activity photos = Host.start(Host.nextStarted());
		assertEquals(Photos.class, photos.getClass());
		Intent crop = capturePhotos(photos);
		Uri out = crop.getParcelableExtra("output");
		write(new File(out.getPath()), Color.PINK);
		shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, new Intent());

		Activity viewer = Host.start(Host.nextStarted());
		assertEquals(PhotosViewerActivity.class, viewer.getClass());
		viewer.findViewById(R.id.GRAYSCALE).performClick();
		assertTrue(((GPUImageView) viewer.findViewById(R.id.imageview)).getFilter() instanceof GPUImageGrayscaleFilter);
		File filtered = newest(new File(crop.getData().getPath()).getParentFile());
		viewer.findViewById(R.id.btnSend).performClick();
		assertTrue(viewer.isFinishing());

		profile.restart().resume();
		profile.get().findViewById(R.id.btnSexMan).performClick();
		profile.get().findViewById(R.id.btnStart).performClick();
		assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		Db.User u = sBackend.db.user(jo.getString("user_id"));
		assertEquals("M", u.gender);
		assertTrue(Arrays.equals(Files.readAllBytes(filtered.toPath()), fetch(u.image)));
	}

	// The camera tab's other ways: the camera app cancelled or handing back no picture, the gallery (a copy goes to
	// the filters); and the place: none found without a location fix, and a place picked then taken off again.
	@Test
	public void cameraGalleryAndPlace() throws Exception {
		Host.member(sBackend, "kim@branch.example", "Kim");
		Activity main = Host.login("kim@branch.example", "secret1");
		Host.touchTab(main, 2);
		Activity camera = Host.start(Host.nextStarted());
		Application app = RuntimeEnvironment.getApplication();
		camera.findViewById(R.id.btnCamera).performClick();
		shadowOf(camera).receiveResult(Host.nextStarted(), Activity.RESULT_CANCELED, null);
		camera.findViewById(R.id.btnCamera).performClick();
		shadowOf(camera).receiveResult(Host.nextStarted(), Activity.RESULT_OK, null);
		assertEquals(camera.getString(R.string.err_invalid_image_file), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		assertTrue(!camera.isFinishing());

		File picked = File.createTempFile("gallery", ".jpg");
		write(picked, Color.GRAY);
		camera.findViewById(R.id.btnGallery).performClick();
		Intent pick = Host.nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent filterIntent = Host.nextStarted();
		File copy = new File(filterIntent.getStringExtra("savepath"));
		assertTrue(!copy.equals(picked));
		assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath())));
		Host.start(filterIntent).findViewById(R.id.btnSend).performClick();
		Intent writeIntent = Host.nextStarted();
		assertEquals(copy.getPath(), writeIntent.getStringExtra("crop_path"));
		Activity write = Host.start(writeIntent);

		write.findViewById(R.id.txtAddress).performClick();
		Intent mapIntent = Host.nextStarted();
		FragmentActivity map = (FragmentActivity) Host.start(mapIntent);
		map.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
		map.findViewById(R.id.btnOk).performClick();
		assertEquals(map.getString(R.string.map_address_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(!map.isFinishing());
		map.findViewById(R.id.btnCancel).performClick();
		shadowOf(write).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals(write.getString(R.string.selfie_add_location), ((TextView) write.findViewById(R.id.txtAddress)).getText().toString());

		deviceAt(37.5665, 126.978);
		write.findViewById(R.id.txtAddress).performClick();
		mapIntent = Host.nextStarted();
		map = (FragmentActivity) Host.start(mapIntent);
		map.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
		map.findViewById(R.id.btnOk).performClick();
		shadowOf(write).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertTrue(write.findViewById(R.id.btnMapCancel).isShown());
		write.findViewById(R.id.btnMapCancel).performClick();
		assertEquals(write.getString(R.string.selfie_add_location), ((TextView) write.findViewById(R.id.txtAddress)).getText().toString());
		((EditText) write.findViewById(R.id.edtComment)).setText("no place #home,#cat!");
		write.findViewById(R.id.btnSend).performClick();
		assertTrue(Host.waitFor(toast(write.getString(R.string.global_complete))));
		Db.Photo p = sBackend.db.photos.get(sBackend.db.photos.size() - 1);
		assertEquals("#home #cat", p.sharptag);
		assertEquals("", p.address);
		assertEquals("", p.latit);
	}

	// A swap asked of a member who has blocked the asker since the page was opened: the server's refusal is shown, and
	// no dialog leads on.
	@Test
	public void swapWithBlockerRefused() throws Exception {
		JSONObject may = Host.member(sBackend, "may@branch.example", "May");
		postSelfie(may, Color.DARK_GRAY);
		JSONObject lee = Host.member(sBackend, "lee@branch.example", "Lee");
		FragmentActivity main = (FragmentActivity) Host.login("lee@branch.example", "secret1");
		openProfile(main, "May");
		Host.post(sBackend, "blocking/regist", "user_id", may.getString("user_id"), "access_key", may.getString("access_key"),
				"mem_id", lee.getString("user_id"));
		swapButton(main, R.id.btnProfileSelfieswaprequest).performClick();
		assertTrue(Host.waitFor(toast("You cannot swap with this member.")));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d == null || !d.isShowing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	// ---- helpers ----

	/** The profile camera takes a picture; returns the crop it asks for. */
	private static Intent capturePhotos(Activity photos) throws Exception {
		shutter(photos);
		Intent crop = Host.nextStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		return crop;
	}

	/** The swap camera takes a picture; returns the next screen, started. */
	private static Activity capture(Activity swapCamera) throws Exception {
		assertEquals(SwapCamera.class, swapCamera.getClass());
		shutter(swapCamera);
		return Host.start(Host.nextStarted());
	}

	/** A camera screen: the device creates its preview surface, and a touch on the shutter takes the picture. */
	private static void shutter(Activity camera) {
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surfaceview_main);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
		}
		View button = camera.findViewById(R.id.main_capture);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The launcher icon again: the start screen hands on to the main screen. */
	private static FragmentActivity reopen() throws Exception {
		Host.launch();
		return (FragmentActivity) Host.start(Host.nextStarted());
	}

	/** Home → the bell: the notification list, once it shows rows. */
	private static void openNotifications(final FragmentActivity main) throws Exception {
		waitView(main, R.id.btnNotify).performClick();
		final ListView list = (ListView) waitView(main, R.id.listNotify);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		}));
	}

	/** The shown button with the id in a row of the notification list. */
	private static View row(final FragmentActivity main, final int id) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.listNotify);
		final View[] found = new View[1];
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					View b = list.getChildAt(i).findViewById(id);
					if (b != null && b.isShown()) {
						found[0] = b;
						return true;
					}
				}
				return false;
			}
		}));
		return found[0];
	}

	/** Logs out through the member's own page (reached from her selfie in the feed) and its settings. */
	private static void logout(String name) throws Exception {
		FragmentActivity main = reopen();
		openProfile(main, name);
		swapButton(main, R.id.btnProfileSettings).performClick();
		waitView(main, R.id.txtLogout).performClick();
		press(dialog(main.getString(R.string.global_logout_question)), R.id.dialog_negative);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return WNUtility.getAccessKey(RuntimeEnvironment.getApplication()) == null;
			}
		}));
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** The file the app wrote last into a folder of its own (names carry the time and a sequence number). */
	private static File newest(File dir) {
		File last = null;
		for (File f : dir.listFiles()) {
			if (last == null || stamp(f)[0] > stamp(last)[0]
					|| (stamp(f)[0] == stamp(last)[0] && stamp(f)[1] > stamp(last)[1])) {
				last = f;
			}
		}
		return last;
	}

	/** The time and sequence number in a name of the app's own files, prefix_millis_sequence.ext. */
	private static long[] stamp(File f) {
		String[] parts = f.getName().replaceAll("\\.[a-z0-9]+$", "").split("_");
		return new long[] { Long.parseLong(parts[1]), Long.parseLong(parts[2]) };
	}

	/** A file the backend serves. */
	/** The width of the crop that a swap screen was opened with, and of a JPEG: a filtered upload keeps the crop's size. */
	private static int width(Activity swapScreen) throws Exception {
		return width(Files.readAllBytes(new File(swapScreen.getIntent().getStringExtra("crop_path")).toPath()));
	}

	private static int width(byte[] jpeg) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth();
	}

	private static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The member's device posts a selfie (photo/selfie_regist, multipart). */
	private static void postSelfie(JSONObject member, Color color) throws Exception {
		File f = File.createTempFile("selfie", ".jpg");
		write(f, color);
		JSONObject r = upload(member, "photo/selfie_regist", "photo", f, "kind", "1", "comment", "hi", "sharptag", "");
		assertEquals(0, r.getInt("code"));
	}

	/** A multipart POST as the member's device: its credentials, the text parts and one file part. */
	private static JSONObject upload(JSONObject member, String path, String part, File file, String... keyValues)
			throws Exception {
		return Host.upload(sBackend, path, member.getString("user_id"), member.getString("access_key"), keyValues, part,
				file.getName(), java.nio.file.Files.readAllBytes(file.toPath()));
	}

	/** From the home feed to the page of the member whose selfie it shows (a tap on the picture). */
	private static void openProfile(final FragmentActivity main, final String name) throws Exception {
		final ViewPager pager = (ViewPager) waitView(main, R.id.pager);
		assertTrue(Host.waitFor(shows(main, name)));
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			Host.idle(100);
			for (int c = 0; c < pager.getChildCount(); c++) {
				View page = pager.getChildAt(c);
				if (name.equals(((TextView) page.findViewById(R.id.txtNick)).getText().toString())) {
					page.findViewById(R.id.imgSelfie).performClick();
					assertTrue(Host.waitFor(shows(main, "(ProfileView)")));
					return;
				}
			}
		}
		throw new AssertionError("no selfie of " + name + " in the feed");
	}

	/** A swap button of a member's page once the page shows it. */
	private static View swapButton(final Activity main, final int id) throws Exception {
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = main.findViewById(id);
				return v != null && v.isShown();
			}
		}));
		return main.findViewById(id);
	}

	/** The dialog the app shows with this message, once it is up. */
	private static Dialog dialog(final String message) throws Exception {
		assertTrue("no dialog: " + message, Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.dialog_message) != null
						&& message.equals(((TextView) d.findViewById(R.id.dialog_message)).getText().toString());
			}
		}));
		return ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog d, int button) {
		d.findViewById(button).performClick();
		Host.idle(100);
	}

	/** Buys the item on a purchase screen bound to a paying store: the store's buy screen answers paid. */
	private static void buy(final Activity screen, String sku) throws Exception {
		Host.idle(200);
		screen.findViewById(R.id.btnPurchase).performClick();
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(screen).getLastIntentSenderRequest() != null;
			}
		}));
		Intent store = Host.nextStarted();
		assertEquals("test.store.BUY", store.getAction());
		assertEquals(sku, store.getStringExtra("sku"));
		Intent paid = new Intent();
		paid.putExtra("RESPONSE_CODE", 0);
		paid.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("orderId", "order-" + sku + "-" + System.nanoTime())
				.put("purchaseToken", "token-" + System.nanoTime()).put("productId", sku).toString());
		shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
		assertTrue(Host.waitFor(toast(screen.getString(R.string.global_complete))));
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	private static Callable<Boolean> shows(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Host.screen(a).contains(text);
			}
		};
	}

	/** The view with the id once the screen shows it (a page pushed in a tab comes up after a looper turn). */
	private static View waitView(final Activity a, final int id) throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(id) != null;
			}
		});
		return a.findViewById(id);
	}

	/** Where the device is: the network provider's last fix. */
	private static void deviceAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
	}

	/** A small JPEG picture, as the camera or the gallery would hand it over. */
	static byte[] jpeg(Color color) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void write(File f, Color color) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(color));
		out.close();
	}

	// ---- the device ----

	/** The device's contacts: one said to have a phone number that has no number row, a friend with one number and one with two. */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				c.addRow(new Object[] { 9, null, "Ivy", 1 });
				c.addRow(new Object[] { 7, null, "Gus", 1 });
				c.addRow(new Object[] { 8, null, "Hana", 1 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER });
			if ("contact_id = 7".equals(selection)) {
				c.addRow(new Object[] { 7, "010-5555-0101" });
			} else if ("contact_id = 8".equals(selection)) {
				c.addRow(new Object[] { 8, "010-5555-0202" });
				c.addRow(new Object[] { 8, "010-5555-0303" });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A store that sells: its buy screen is the test's to answer. */
	static class PaidStore extends IInAppBillingService.Stub {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent buy = new Intent("test.store.BUY").setPackage("com.android.vending").putExtra("sku", sku);
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy,
					PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 0;
		}
	}

	/** The device camera: its JPEG callback gets a real picture (the built-in shadow hands over no bytes). */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@RealObject
		private Camera mReal;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (jpeg != null) {
				try {
					jpeg.onPictureTaken(CameraSwapTest.jpeg(Color.ORANGE), mReal);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** The device geocoder: every point lies on one known road, but for 0,0 out at sea. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			List<Address> list = new ArrayList<Address>();
			if (latitude == 0 && longitude == 0) {
				return list;
			}
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "12 Haeundae Beach Road, Busan");
			a.setLatitude(latitude);
			a.setLongitude(longitude);
			list.add(a);
			return list;
		}
	}
}
