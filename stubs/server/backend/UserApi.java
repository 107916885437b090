// Stand-in for the app's backend: the user and account paths, the policy pages and Google's geocoder.
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Edge;
import backend.Db.Like;
import backend.Db.User;

public class UserApi {

	static void register(final Backend b) {
		final Db db = b.db;

		b.route("user/signup", new Route() {
			public Object handle(Req r) throws Exception {
				String email = r.get("uid", "").trim();
				if (email.length() == 0 || !email.contains("@")) {
					throw new Fail("Please enter a valid e-mail address.");
				}
				if (!r.get("pwd", "").equals(r.get("pwd2", ""))) {
					throw new Fail("The passwords do not match.");
				}
				if (db.userByEmail(email) != null) {
					throw new Fail("This e-mail address is already registered.");
				}
				User u = db.addUser();
				u.email = email;
				u.password = r.get("pwd");
				u.name = email.substring(0, email.indexOf('@'));
				place(u, r);
				JSONObject o = account(u);
				JSONObject agree = new JSONObject();
				agree.put("terms", true);
				agree.put("privacy", true);
				agree.put("lbs", true);
				o.put("agreements", agree);
				return o;
			}
		});

		b.route("user/login", new Route() {
			public Object handle(Req r) throws Exception {
				User u;
				String uid = r.get("uid");
				if ("facebook".equals(r.get("sns"))) {
					u = db.userBySns(r.get("sns_id"));
					if (u == null) {
						u = db.addUser();
						u.snsId = r.get("sns_id");
						u.name = r.get("name", "member" + u.id);
						u.email = r.get("email");
						u.image = r.get("image");
					}
				} else if (uid == null || uid.length() == 0 || "null".equals(uid)) {
					u = db.userBySns(r.get("pwd"));
					if (u == null) {
						throw new Fail("Please log in again.");
					}
				} else {
					u = db.userByEmail(uid);
					String pwd = r.get("pwd", "");
					if (u == null || !(pwd.equals(u.password) || pwd.equals(u.snsId))) {
						throw new Fail("The e-mail address or the password is wrong.");
					}
				}
				place(u, r);
				JSONObject o = account(u);
				if (db.appVersion != null) {
					o.put("version", db.appVersion);
				}
				o.put("gender", u.gender == null ? JSONObject.NULL : u.gender);
				JSONObject status = new JSONObject();
				status.put("swapped", db.swapCount(u.id));
				o.put("status", status);
				return o;
			}
		});

		b.route("user/device", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				u.deviceId = r.get("m_did");
				u.os = "G";
				return Backend.ok();
			}
		});

		b.route("user/passwd/forget", new Route() {
			public Object handle(Req r) throws Exception {
				User u = db.userByEmail(r.get("email", ""));
				if (u == null) {
					throw new Fail("This e-mail address is not registered.");
				}
				u.password = db.newKey().substring(0, 8);
				System.out.println("backend: temporary password of " + u.email + " is " + u.password);
				return Backend.ok();
			}
		});

		b.route("user/profile", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				User u = r.get("mem_id") == null ? me : db.user(r.get("mem_id"));
				if (u == null) {
					throw new Fail("No such member.");
				}
				if (me != null && me.id != u.id) {
					db.visits.remove(db.edge(db.visits, me.id, u.id));
					db.addEdge(db.visits, me.id, u.id);
				}
				int likes = 0;
				for (Like l : db.likes) {
					if (l.user == u.id) {
						likes++;
					}
				}
				JSONObject p = new JSONObject();
				p.put("name", Backend.enc(u.name));
				p.put("image", u.image == null ? JSONObject.NULL : u.image);
				p.put("gender", u.gender == null ? JSONObject.NULL : u.gender);
				p.put("birthday", u.birthday == null ? JSONObject.NULL : u.birthday);
				p.put("website", u.website == null ? JSONObject.NULL : Backend.enc(u.website));
				p.put("intro", u.intro == null ? JSONObject.NULL : Backend.enc(u.intro));
				p.put("country", Backend.enc(u.country));
				p.put("os", u.os);
				p.put("vc_remain_time", u == me ? u.vcRemain : 0);
				p.put("mobileweb", Backend.enc("http://m.photoapp.example/" + u.id));
				p.put("checkswapped", db.swapState(me, u.id));
				p.put("checkfollow", me != null && me.id != u.id && db.follows(me, u.id));
				JSONObject status = new JSONObject();
				status.put("swapped_cnt", db.swapCount(u.id));
				status.put("likes_cnt", likes);
				status.put("followers_cnt", db.followers(u.id));
				status.put("following_cnt", db.followings(u.id));
				status.put("secret_album", u.secretAlbum ? "Y" : "N");
				p.put("status", status);
				p.put("sns", u.snsId == null ? "" : "facebook");
				JSONObject o = Backend.ok();
				o.put("profile", p);
				return o;
			}
		});

		b.route("user/profile/setting", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				if (r.get("name") != null) {
					if (r.get("name").trim().length() == 0) {
						throw new Fail("Please enter your name.");
					}
					u.name = r.get("name").trim();
				}
				u.gender = r.get("gender", u.gender);
				u.birthday = r.get("birthday", u.birthday);
				u.website = r.get("website", u.website);
				u.intro = r.get("intro", u.intro);
				String photo = b.storePart(r, "photo");
				if (photo != null) {
					u.image = photo;
				}
				return Backend.ok();
			}
		});

		b.route("user/gps_update", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.caller(r);
				if (u != null) {
					place(u, r);
				}
				JSONObject o = Backend.ok();
				o.put("notify_count", u == null ? 0 : NotifyApi.unread(db, u));
				o.put("is_display", u != null && u.display ? "Y" : "N");
				o.put("is_premium", u != null && u.premium ? "Y" : "N");
				o.put("is_vip", u != null && u.vip ? "Y" : "N");
				o.put("reaction_badge", u != null && u.reactionBadge);
				return o;
			}
		});

		b.route("user/logout", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				u.accessKey = db.newKey();
				u.deviceId = null;
				return Backend.ok();
			}
		});

		b.route("user/passwd/change", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				if (!r.get("old_pwd", "").equals(u.password)) {
					throw new Fail("The current password is wrong.");
				}
				if (r.get("new_pwd", "").length() < 4) {
					throw new Fail("The new password is too short.");
				}
				u.password = r.get("new_pwd");
				return Backend.ok();
			}
		});

		b.route("user/email_change", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				String email = r.get("email", "").trim();
				if (u.email == null || !u.email.equalsIgnoreCase(r.get("current_email", "").trim())) {
					throw new Fail("The current e-mail address is wrong.");
				}
				if (!email.contains("@")) {
					throw new Fail("Please enter a valid e-mail address.");
				}
				User other = db.userByEmail(email);
				if (other != null && other != u) {
					throw new Fail("This e-mail address is already registered.");
				}
				u.email = email;
				u.accessKey = db.newKey();
				return Backend.ok().put("access_key", u.accessKey);
			}
		});

		// The distinct visitors of the caller's profile, latest visit first.
		b.route("user/visitors", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				List<Edge> all = new ArrayList<Edge>();
				for (Edge e : Rows.newest(db.visits)) {
					if (e.to == me.id && !db.hidden(me, e.from)) {
						all.add(e);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Edge e : Rows.page(r, all, o)) {
					rows.put(Rows.userRow(db, me, db.user(e.from), e.created));
				}
				return o.put("mem_list", rows);
			}
		});

		b.route("user/vip_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<User> all = new ArrayList<User>();
				for (User u : Rows.others(db, me)) {
					if (u.vip) {
						all.add(u);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (User u : Rows.page(r, all, o)) {
					rows.put(Rows.userRow(db, me, u, u.created));
				}
				return o.put("mem_list", rows);
			}
		});

		// The members whose Facebook id is a friend of the Facebook account the caller's token was issued to.
		b.route("user/fb_friends_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				Db.FbAccount fb = db.fbAccount(r.get("fb_access_token"));
				if (fb == null) {
					throw new Fail("Please log in to Facebook again.");
				}
				List<User> all = new ArrayList<User>();
				for (User u : Rows.others(db, me)) {
					if (u.snsId != null && fb.friends.contains(u.snsId)) {
						all.add(u);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (User u : Rows.page(r, all, o)) {
					rows.put(Rows.userRow(db, me, u, u.created));
				}
				return o.put("fb_friends_list", rows);
			}
		});

		// The bought display preference: the gender the member is shown to.
		b.route("user/prefer_selected_gender", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				return Backend.ok().put("gender", Rows.nul(u.displayGender));
			}
		});

		b.route("user/prefer_gender", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				if (!u.display) {
					throw new Fail("Please buy the display preference first.");
				}
				String g = r.get("gender", "");
				if (!g.equals("M") && !g.equals("W")) {
					throw new Fail("Please choose a gender.");
				}
				u.displayGender = g;
				return Backend.ok();
			}
		});

		// An invitation link bound to the inviter.
		b.route("invite/publish", new Route() {
			public Object handle(Req r) throws Exception {
				User u = b.member(r);
				String code = db.newKey().substring(0, 8);
				db.invites.put(code, u.id);
				return Backend.ok().put("shorturl", Backend.enc(b.baseUrl() + "/i/" + code));
			}
		});

		b.route("user/select_birth", new Route() {
			public Object handle(Req r) throws Exception {
				JSONArray list = new JSONArray();
				int last = Calendar.getInstance().get(Calendar.YEAR) - 13;
				for (int y = last; y >= 1930; y--) {
					list.put(new JSONObject().put("idx", list.length() + 1).put("birth", String.valueOf(y)));
				}
				return Backend.ok().put("msg_list", list);
			}
		});

		b.route("user/select_country", new Route() {
			public Object handle(Req r) throws Exception {
				JSONArray list = new JSONArray();
				for (String cc : Locale.getISOCountries()) {
					String name = new Locale("", cc).getDisplayCountry(Locale.US);
					list.put(new JSONObject().put("idx", list.length() + 1).put("country", Backend.enc(name)));
				}
				return Backend.ok().put("country_list", list);
			}
		});

		b.route("sys/policy/term", new Route() {
			public Object handle(Req r) {
				return "<html><body><h1>Terms of service</h1><p>Use the service kindly and lawfully.</p></body></html>";
			}
		});

		b.route("sys/policy/privacy", new Route() {
			public Object handle(Req r) {
				return "<html><body><h1>Privacy policy</h1><p>Your data stays on this server.</p></body></html>";
			}
		});

		// The Q&A page of the main menu (www.photoapp.example/mobile/event3).
		b.route("mobile/event3", new Route() {
			public Object handle(Req r) {
				return "<html><body><h1>Q&amp;A</h1><p>Questions and answers about SelfieX.</p></body></html>";
			}
		});

		// Google's reverse geocoder: the country of the given point is not known here, so it answers ZERO_RESULTS.
		b.route("maps/api/geocode/json", new Route() {
			public Object handle(Req r) throws Exception {
				// This route reads no request parameter, so the answer is the same for every
				// point. Google's real reverse geocoder instead answers OK with address results,
				// including the country, for points it can place, and gives ZERO_RESULTS only when
				// nothing matches.
				return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
			}
		});
	}

	/** Stores the location fields a request carries that are not empty. */
	static void place(User u, Req r) {
		if (r.get("latit", "").length() > 0) {
			u.latit = r.get("latit");
		}
		if (r.get("longit", "").length() > 0) {
			u.longit = r.get("longit");
		}
		if (r.get("city", "").length() > 0) {
			u.city = r.get("city");
		}
		if (r.get("country", "").length() > 0) {
			u.country = r.get("country");
		}
		if (r.get("localcode", "").length() > 0) {
			u.localcode = r.get("localcode");
		}
	}

	/** The reply of signup and login: the member's id, key, name and e-mail; no version key, so no update is offered. */
	static JSONObject account(User u) throws Exception {
		JSONObject o = Backend.ok();
		o.put("user_id", u.id);
		o.put("access_key", u.accessKey);
		o.put("name", Backend.enc(u.name));
		o.put("email", u.email == null ? JSONObject.NULL : Backend.enc(u.email));
		return o;
	}
}
