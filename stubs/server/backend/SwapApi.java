// Stand-in for the app's backend: swaps (a request and its accept, and swaps with friends), the free-time share, and
// reaction videos.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Notice;
import backend.Db.Photo;
import backend.Db.Reaction;
import backend.Db.Side;
import backend.Db.Swap;
import backend.Db.User;

public class SwapApi {

	static final long DAY = 24L * 3600 * 1000;
	/** The free video-chat time a share or a review gives, in seconds. */
	static final int FREE_SECONDS = 300;

	static void register(final Backend b) {
		final Db db = b.db;

		b.route("swapped/swapped_check", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				User u = db.user(r.get("mem_id", ""));
				if (u == null) {
					throw new Fail("No such member.");
				}
				if (me != null && db.blocked(me.id, u.id)) {
					throw new Fail("You cannot swap with this member.");
				}
				String state = db.swapState(me, u.id);
				JSONObject o = Backend.ok();
				if ("1".equals(state)) {
					o.put("msg", Backend.enc("You have already asked " + u.name + " for a swap."));
				} else if ("2".equals(state)) {
					o.put("msg", Backend.enc(u.name + " has asked you for a swap."));
				}
				o.put("swapped_check", state);
				o.put("is_selfie", me != null && hasSelfie(db, me) ? "Y" : "N");
				o.put("is_payment", me != null && paid(me) ? "Y" : "N");
				return o;
			}
		});

		b.route("swapped/swap_regist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = SocialApi.other(db, me, r);
				if (db.blocked(me.id, u.id)) {
					throw new Fail("You cannot swap with this member.");
				}
				Side side = side(b, r);
				JSONObject info = new JSONObject();
				info.put("name", Backend.enc(u.name));
				Swap s;
				if (!"2".equals(r.get("swap_order", "1").trim())) {
					if (db.pending(u.id, me.id) != null) {
						throw new Fail(u.name + " has already asked you for a swap. Please accept it.");
					}
					pay(me);
					s = db.pending(me.id, u.id);
					if (s == null) {
						s = new Swap();
						s.id = db.nextId();
						s.from = me.id;
						s.to = u.id;
						db.swaps.add(s);
						Notice n = db.notice(u.id, 220, me.id);
						n.swap = s.id;
						n.swapAccept = "0";
					}
					s.request = side;
					NotifyApi.push(b, u, 20, me.name + " asked you for a swap.",
							new JSONObject().put("u", String.valueOf(me.id)).put("name", Backend.enc(me.name)));
					info.put("swap_time", String.valueOf(side.second));
				} else {
					s = db.swap(r.get("swap_id"));
					if (s == null || s.done || s.from != u.id || s.to != me.id) {
						s = db.pending(u.id, me.id);
					}
					if (s == null) {
						throw new Fail("There is no swap request from " + u.name + ".");
					}
					pay(me);
					s.accept = side;
					s.done = true;
					s.doneAt = System.currentTimeMillis();
					for (Notice n : db.notices) {
						if (n.kind == 220 && n.swap == s.id) {
							n.swapAccept = "1";
						}
					}
					Notice n = db.notice(u.id, 222, me.id);
					n.swap = s.id;
					n.swapView = "0";
					NotifyApi.push(b, u, 10, me.name + " accepted your swap.",
							new JSONObject().put("s", String.valueOf(s.id)).put("u", String.valueOf(me.id)).put("name", Backend.enc(me.name)));
					info.put("swap_time", String.valueOf(s.request.second));
				}
				info.put("swap_id", String.valueOf(s.id));
				return Backend.ok().put("swap_info", info);
			}
		});

		b.route("swapped/swapped_check_later", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Swap s = done(db, me, r);
				s.later.add(me.id);
				int partner = s.from == me.id ? s.to : s.from;
				for (Notice n : db.notices) {
					if (n.kind == 223 && n.to == me.id && n.swap == s.id) {
						return Backend.ok();
					}
				}
				Notice n = db.notice(me.id, 223, partner);
				n.swap = s.id;
				n.swapView = "0";
				return Backend.ok();
			}
		});

		// A swap with friends: the first upload creates it, a later one (swap_id) adds its media; it is shared by publish.
		final List<FriendSwap> friendSwaps = new ArrayList<FriendSwap>();
		b.route("swapped/swap_friends_regist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				FriendSwap f = friendSwap(friendSwaps, r.get("swap_id"));
				if (f == null) {
					f = new FriendSwap();
					f.id = db.nextId();
					f.owner = me.id;
					friendSwaps.add(f);
				}
				f.sides.add(side(b, r));
				return Backend.ok().put("swap_id", String.valueOf(f.id));
			}
		});

		// A link to a swap with friends, bound to the member who shares it.
		b.route("swapped/publish", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				FriendSwap f = friendSwap(friendSwaps, r.get("swap_id"));
				if (r.get("swap_id") != null && (f == null || f.owner != me.id)) {
					throw new Fail("This swap is not available.");
				}
				String code = db.newKey().substring(0, 8);
				db.invites.put(code, me.id);
				return Backend.ok().put("shorturl", Backend.enc(b.baseUrl() + "/i/" + code));
			}
		});

		// The partner's media of a completed swap; marks its notice rows viewed.
		b.route("swapped/swap_view", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Swap s = done(db, me, r);
				User u = db.user(s.from == me.id ? s.to : s.from);
				Side side = s.from == me.id ? s.accept : s.request;
				for (Notice n : db.notices) {
					if ((n.kind == 222 || n.kind == 223) && n.to == me.id && n.swap == s.id) {
						n.swapView = "1";
					}
				}
				JSONObject v = new JSONObject();
				v.put("swap_id", s.id);
				v.put("mem_id", u.id);
				v.put("name", Backend.enc(u.name));
				v.put("image", Rows.nul(side.image));
				v.put("video", side.video);
				v.put("kind", side.kind);
				v.put("second", side.second);
				v.put("reg_date", Rows.date(s.doneAt));
				return Backend.ok().put("swap_view", v);
			}
		});

		// The members who completed a swap with mem_id, latest first.
		b.route("swapped", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<Integer> partners = new ArrayList<Integer>();
				List<Long> when = new ArrayList<Long>();
				for (Swap s : Rows.newest(db.swaps)) {
					int partner = String.valueOf(s.from).equals(r.get("mem_id")) ? s.to : String.valueOf(s.to).equals(r.get("mem_id")) ? s.from : 0;
					if (s.done && partner != 0 && !partners.contains(partner) && !db.hidden(me, partner)) {
						partners.add(partner);
						when.add(s.doneAt);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Integer id : Rows.page(r, partners, o)) {
					rows.put(Rows.userRow(db, me, db.user(id), when.get(partners.indexOf(id))));
				}
				return o.put("swapped_list", rows);
			}
		});

		b.route("swapped/free_purchase_check", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				long left = me.shareAgain - System.currentTimeMillis();
				JSONObject o = Backend.ok();
				o.put("review_check", me.reviewed ? "Y" : "N");
				o.put("share_check", left > 0 ? "Y" : "N");
				o.put("share_days", String.valueOf(left > 0 ? (left + DAY - 1) / DAY : -1));
				return o;
			}
		});

		// Sharing (S, again after 7 days) or a store review (R, once) adds free video-chat time.
		b.route("swapped/free_purchase_share", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				if ("R".equals(r.get("gubun"))) {
					if (me.reviewed) {
						throw new Fail("You have already got free time for a review.");
					}
					me.reviewed = true;
				} else {
					if (me.shareAgain > System.currentTimeMillis()) {
						throw new Fail("You can share for free time again later.");
					}
					me.shareAgain = System.currentTimeMillis() + 7 * DAY;
				}
				me.vcRemain += FREE_SECONDS;
				return Backend.ok();
			}
		});

		b.route("video/reaction_regist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = SocialApi.other(db, me, r);
				if (db.blocked(me.id, u.id)) {
					throw new Fail("You cannot send this member a reaction.");
				}
				Reaction x = new Reaction();
				x.id = db.nextId();
				x.from = me.id;
				x.to = u.id;
				Swap s = db.swap(r.get("swap_id"));
				x.swap = s == null ? 0 : s.id;
				String video = b.storePart(r, "video");
				x.video = video == null ? "" : video;
				x.present = r.get("present", "0");
				db.reactions.add(x);
				u.reactionBadge = true;
				NotifyApi.push(b, u, 80, me.name + " sent you a reaction.",
						new JSONObject().put("p", String.valueOf(x.id)).put("u", String.valueOf(me.id)).put("name", Backend.enc(me.name)));
				return Backend.ok();
			}
		});

		b.route("video/reaction_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				List<Reaction> all = new ArrayList<Reaction>();
				for (Reaction x : Rows.newest(db.reactions)) {
					if (x.to == me.id && !db.hidden(me, x.from)) {
						all.add(x);
					}
				}
				me.reactionBadge = false;
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Reaction x : Rows.page(r, all, o)) {
					JSONObject row = new JSONObject();
					row.put("reaction_id", x.id);
					row.put("reaction_video", x.video);
					row.put("reaction_kind", 2);
					row.put("reaction_image", Rows.nul(x.image));
					row.put("reaction_present", x.present);
					row.put("my_ticket", String.valueOf(me.tickets));
					row.put("reg_date", Rows.date(x.created));
					row.put("user", Rows.mini(db.user(x.from)));
					rows.put(row);
				}
				return o.put("mem_list", rows);
			}
		});

		b.route("video/reaction_view", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Reaction x = reaction(db, me, r);
				User u = db.user(x.from == me.id ? x.to : x.from);
				JSONObject v = new JSONObject();
				v.put("name", Backend.enc(u.name));
				v.put("mem_id", u.id);
				v.put("kind", 2);
				v.put("present", x.present);
				v.put("reaction_id", x.id);
				v.put("video", x.video);
				v.put("image", Rows.nul(x.image));
				v.put("ticket", me.tickets);
				v.put("secret_album", me.secretAlbum ? "Y" : "N");
				return Backend.ok().put("reaction_view", v);
			}
		});

		b.route("video/reaction_delete", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				db.reactions.remove(reaction(db, me, r));
				return Backend.ok();
			}
		});
	}

	/** A swap with friends: its sharer and the media uploaded to it. */
	static class FriendSwap {
		int id;
		int owner;
		final List<Side> sides = new ArrayList<Side>();
	}

	static FriendSwap friendSwap(List<FriendSwap> all, String id) {
		for (FriendSwap f : all) {
			if (String.valueOf(f.id).equals(id == null ? null : id.trim())) {
				return f;
			}
		}
		return null;
	}

	static boolean hasSelfie(Db db, User me) {
		for (Photo p : db.photos) {
			if (p.owner == me.id) {
				return true;
			}
		}
		return false;
	}

	/** Whether the member may swap: premium, VIP or a swap ticket. */
	static boolean paid(User me) {
		return me.premium || me.vip || me.tickets > 0;
	}

	/** Lets the member swap: premium and VIP swap freely, others use up a ticket. */
	static void pay(User me) throws Fail {
		if (!paid(me)) {
			throw new Fail("Please get Premium or VIP to swap.");
		}
		if (!me.premium && !me.vip) {
			me.tickets--;
		}
	}

	/** The media of one side of a swap: the file part video or photo, and the display time (first number, else 5). */
	static Side side(Backend b, Req r) {
		Side side = new Side();
		String url = b.storePart(r, "video");
		if (url == null) {
			url = b.storePart(r, "photo");
		}
		side.kind = url != null ? (Rows.isVideo(url) ? 2 : 1) : ("2".equals(r.get("kind")) ? 2 : 1);
		if (Rows.isVideo(url)) {
			side.video = url;
		} else {
			side.image = url;
		}
		Matcher m = Pattern.compile("\\d+").matcher(r.get("second", ""));
		side.second = m.find() ? Integer.parseInt(m.group()) : 5;
		return side;
	}

	/** The completed swap a request names (swap_id) that the member took part in; a Fail otherwise. */
	static Swap done(Db db, User me, Req r) throws Fail {
		Swap s = db.swap(r.get("swap_id"));
		if (s == null || !s.done || (s.from != me.id && s.to != me.id)) {
			throw new Fail("This swap is not available.");
		}
		return s;
	}

	static Reaction reaction(Db db, User me, Req r) throws Fail {
		for (Reaction x : db.reactions) {
			if (String.valueOf(x.id).equals(r.get("reaction_id")) && (x.from == me.id || x.to == me.id)) {
				return x;
			}
		}
		throw new Fail("This reaction is not available.");
	}
}
