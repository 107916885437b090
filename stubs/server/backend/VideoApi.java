// Stand-in for the app's backend: video chat (1:1 calls and random matches) on the OpenTok stand-in. It issues
// session ids and tokens "data=<URL-encoded connection data>", the connection data being "name=<name>///uid=<id>".
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Call;
import backend.Db.Notice;
import backend.Db.User;

public class VideoApi {

	static void register(final Backend b) {
		final Db db = b.db;

		b.route("opentok/vc_check", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = db.user(r.get("mem_id", ""));
				boolean ok = u != null && u.id != me.id && db.activeCall(u.id) == null && !db.blocked(me.id, u.id);
				return Backend.ok().put("check", ok ? "Y" : "N");
			}
		});

		// A 1:1 call from the caller (who pays) to mem_id; the callee hears of it through publish_message.
		b.route("opentok/new_publish", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = SocialApi.other(db, me, r);
				if (db.blocked(me.id, u.id)) {
					throw new Fail("You cannot call this member.");
				}
				if (db.activeCall(u.id) != null) {
					throw new Fail(u.name + " is in another video chat.");
				}
				Call old = db.activeCall(me.id);
				if (old != null) {
					old.ended = true;
				}
				Call c = new Call();
				c.uno = db.nextId();
				c.session = "session-" + c.uno + "-" + db.newKey().substring(0, 8);
				c.caller = me.id;
				c.callee = u.id;
				db.calls.add(c);
				if (me.vcRemain > 0) {
					Notice n = db.notice(u.id, 290, me.id);
					n.message = "wanted to video chat with you.";
					n.call = c.uno;
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("vId", String.valueOf(c.uno));
					data.put("userId", String.valueOf(me.id));
					data.put("userName", me.name);
					emit(b, u.id, "publish_message", data);
				} else {
					c.ended = true;
				}
				JSONObject o = session(c, me);
				o.put("uno", c.uno);
				o.put("vc_remain_time_str", timeText(me.vcRemain));
				o.put("user", partner(u));
				return o;
			}
		});

		b.route("opentok/subscribe", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = db.call(r.get("uno"));
				if (c == null || c.ended || c.random || c.callee != me.id) {
					throw new Fail("This video chat has ended.");
				}
				answered(db, c);
				JSONObject o = session(c, me);
				o.put("vc_remain_time", db.user(c.caller).vcRemain);
				return o;
			}
		});

		b.route("opentok/vc_join_in", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = mine(db, me, db.call(r.get("uno")));
				c.joined.add(me.id);
				if (me.id == c.callee) {
					answered(db, c);
				}
				return Backend.ok();
			}
		});

		b.route("opentok/vc_join_out", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = mine(db, me, db.call(r.get("uno")));
				leave(c, me, r.get("remain_time"));
				return Backend.ok();
			}
		});

		b.route("opentok/vc_finish", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = db.activeCall(me.id);
				if (c == null) {
					for (Call x : db.calls) {
						if (x.caller == me.id || x.callee == me.id) {
							c = x;
						}
					}
				}
				if (c != null) {
					leave(c, me, r.get("remain_time"));
					c.ended = true;
				}
				return Backend.ok();
			}
		});

		// The in-call chat: the line is kept in the session log and echoed with its sender's name and picture.
		Route line = new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = mine(db, me, db.call(r.get("uno")));
				String text = r.get("message", "").trim();
				User u = db.user(r.get("mem_id", ""));
				if ("opentok/vc_chat_send".equals(r.path)) {
					c.log.add((u == null ? "" : u.name) + ": " + text);
				}
				JSONObject chat = new JSONObject();
				chat.put("mem_id", Backend.enc(u == null ? "0" : String.valueOf(u.id)));
				chat.put("image", u == null ? JSONObject.NULL : Rows.encNul(u.image));
				chat.put("first_name", Backend.enc(u == null ? "" : u.name));
				chat.put("message", Backend.enc(text));
				return Backend.ok().put("chat", chat);
			}
		};
		b.route("opentok/vc_chat_send", line);
		b.route("opentok/vc_chatting_list", line);

		// The members open to video chat (auto-connection on), online ones first.
		b.route("opentok/vc_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				List<User> online = new ArrayList<User>();
				List<User> rest = new ArrayList<User>();
				for (User u : Rows.others(db, me)) {
					if (u.autoConnection) {
						(online(b, u.id) ? online : rest).add(u);
					}
				}
				online.addAll(rest);
				JSONObject o = Backend.ok();
				o.put("auto_connection", me.autoConnection ? "Y" : "N");
				JSONArray rows = new JSONArray();
				for (User u : Rows.page(r, online, o)) {
					JSONObject row = new JSONObject();
					row.put("user", Rows.mini(u));
					row.put("message", Backend.enc(u.intro == null ? "" : u.intro));
					row.put("reg_date", Rows.date(u.created));
					rows.put(row);
				}
				return o.put("vc_list", rows);
			}
		});

		b.route("opentok/vc_auto_connection", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				me.autoConnection = "Y".equals(r.get("vc_auto"));
				return Backend.ok();
			}
		});

		b.route("opentok/vc_new_random_check", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				return match(b, me);
			}
		});

		b.route("opentok/publish_new_random", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = db.call(r.get("vc_id"));
				if (c == null || !c.random || c.ended) {
					throw new Fail("This video chat has ended.");
				}
				mine(db, me, c);
				JSONObject o = session(c, me);
				o.put("uno", c.uno);
				o.put("user", partner(db.user(c.caller == me.id ? c.callee : c.caller)));
				return o;
			}
		});

		b.route("opentok/vc_new_random_finish", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Call c = db.call(r.get("vc_id"));
				if (c != null && (c.caller == me.id || c.callee == me.id)) {
					leave(c, me, r.get("remain_time"));
				}
				return match(b, me);
			}
		});

		b.route("opentok/vc_purchase_check", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				JSONObject o = Backend.ok();
				o.put("review_check", me.vcReviewed ? "Y" : "N");
				o.put("share_check", me.vcShared ? "Y" : "N");
				o.put("share_days", me.vcShared ? "0" : "-1");
				return o;
			}
		});

		// A share (S) and a store review (R) each add free video-chat time once.
		b.route("opentok/vc_purchase_share", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				if ("R".equals(r.get("gubun"))) {
					if (me.vcReviewed) {
						throw new Fail("You have already got free time for a review.");
					}
					me.vcReviewed = true;
				} else {
					if (me.vcShared) {
						throw new Fail("You have already got free time for sharing.");
					}
					me.vcShared = true;
				}
				me.vcRemain += SwapApi.FREE_SECONDS;
				return Backend.ok();
			}
		});
	}

	/** The connection data the app splits: "name=<name>///uid=<id>". */
	static String connectionData(User u) {
		return "name=" + u.name.replace("///", "/") + "///uid=" + u.id;
	}

	/** A token for the OpenTok stand-in: "data=<URL-encoded connection data>". */
	static String token(User u) {
		return "data=" + Backend.enc(connectionData(u));
	}

	/** The session id and the member's token (both URL-encoded, as the app decodes them) and the member's own balance. */
	static JSONObject session(Call c, User me) throws Exception {
		JSONObject o = Backend.ok();
		o.put("session_id", Backend.enc(c.session));
		o.put("token", Backend.enc(token(me)));
		o.put("vc_remain_time", me.vcRemain);
		return o;
	}

	static JSONObject partner(User u) throws Exception {
		JSONObject o = new JSONObject();
		o.put("mem_id", u.id);
		o.put("name", Backend.enc(u.name));
		o.put("profile_image", Rows.nul(u.image));
		o.put("country", Backend.enc(u.country));
		return o;
	}

	static String timeText(int seconds) {
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** The session, when the member takes part in it; a Fail otherwise. */
	static Call mine(Db db, User me, Call c) throws Fail {
		if (c == null || (c.caller != me.id && c.callee != me.id)) {
			throw new Fail("This video chat is not available.");
		}
		return c;
	}

	/** The callee answered: the missed-call notice goes. */
	static void answered(Db db, Call c) {
		for (Iterator<Notice> it = db.notices.iterator(); it.hasNext();) {
			Notice n = it.next();
			if (n.kind == 290 && n.call == c.uno) {
				it.remove();
			}
		}
	}

	/**
	 * The member leaves the session; the time left (remain_time, -1 when the countdown never started) becomes the
	 * payer's balance: the caller of a 1:1 call, each side in a random one. The session ends when both have left.
	 */
	static void leave(Call c, User me, String remain) {
		c.left.add(me.id);
		int left = -1;
		try {
			left = Integer.parseInt(remain.trim());
		} catch (Exception e) {
		}
		if (left >= 0 && (c.random || c.caller == me.id)) {
			me.vcRemain = Math.min(me.vcRemain, left);
		}
		if (c.left.contains(c.caller) && c.left.contains(c.callee)) {
			c.ended = true;
		}
	}

	static boolean online(Backend b, int id) {
		return b.sockets != null && b.sockets.online(id);
	}

	static void emit(Backend b, int id, String event, Map<String, Object> data) {
		if (b.sockets != null) {
			b.sockets.emit(id, event, data);
		}
	}

	/**
	 * A random match for a member with auto-connection on and time left: another online member with
	 * auto-connection on, in no session and not blocked. The partner hears of it through the message event.
	 */
	static JSONObject match(Backend b, User me) throws Exception {
		Db db = b.db;
		JSONObject o = Backend.ok();
		if (me != null && me.autoConnection && me.vcRemain > 0 && db.activeCall(me.id) == null) {
			for (User u : Rows.others(db, me)) {
				if (u.autoConnection && online(b, u.id) && db.activeCall(u.id) == null) {
					Call c = new Call();
					c.uno = db.nextId();
					c.session = "session-" + c.uno + "-" + db.newKey().substring(0, 8);
					c.caller = me.id;
					c.callee = u.id;
					c.random = true;
					db.calls.add(c);
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("vId", String.valueOf(c.uno));
					data.put("userName", me.name);
					data.put("userPic", me.image == null ? "" : me.image);
					emit(b, u.id, "message", data);
					o.put("check", "Y");
					o.put("vc_id", c.uno);
					o.put("userName", Backend.enc(u.name));
					o.put("userPic", Rows.encNul(u.image));
					return o;
				}
			}
		}
		o.put("check", "N");
		o.put("vc_id", "");
		o.put("userName", JSONObject.NULL);
		o.put("userPic", JSONObject.NULL);
		return o;
	}
}
