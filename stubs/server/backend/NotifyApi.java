// Stand-in for the app's backend: the notification list, the push switches, and the GCM pushes it sends.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Notice;
import backend.Db.User;

public class NotifyApi {

	static void register(final Backend b) {
		final Db db = b.db;

		// The caller's notifications, newest first; listing them marks them all read.
		b.route("notify", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				List<Notice> all = new ArrayList<Notice>();
				for (Notice n : Rows.newest(db.notices)) {
					if (n.to == me.id && (n.actor == 0 || !db.hidden(me, n.actor))) {
						all.add(n);
						n.read = true;
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Notice n : Rows.page(r, all, o)) {
					JSONObject row = new JSONObject();
					row.put("notify_id", n.id);
					row.put("kind", n.kind);
					row.put("message", Backend.enc(n.message));
					row.put("url", Backend.enc(n.url));
					row.put("reg_date", Rows.date(n.created));
					row.put("attache", new JSONObject().put("photo_id", n.photo == 0 ? "" : String.valueOf(n.photo)).put("image", Rows.nul(n.image)));
					row.put("swap_id", n.swap == 0 ? "" : String.valueOf(n.swap));
					row.put("swap_accept", n.swapAccept);
					row.put("swap_view", n.swapView);
					row.put("sharedtype", 0);
					row.put("invitedtype", 0);
					User actor = db.user(n.actor);
					row.put("user", actor != null ? Rows.mini(actor) : new JSONObject().put("mem_id", 0).put("name", "").put("image", JSONObject.NULL));
					rows.put(row);
				}
				o.put("nt_list", rows);
				o.put("owner", Rows.mini(me).put("gender", Rows.nul(me.gender)));
				return o;
			}
		});

		b.route("notify/device_push_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				JSONObject sw = new JSONObject();
				for (int i = 0; i < me.noti.length; i++) {
					sw.put("noti_" + (i + 1), me.noti[i]);
				}
				return Backend.ok().put("push_list", new JSONArray().put(sw));
			}
		});

		b.route("notify/device_push", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				for (int i = 0; i < me.noti.length; i++) {
					String v = r.get("noti_" + (i + 1));
					if ("Y".equals(v) || "N".equals(v)) {
						me.noti[i] = v;
					}
				}
				return Backend.ok();
			}
		});
	}

	/** Unread notifications of a member. */
	static int unread(Db db, User me) {
		int n = 0;
		for (Notice x : db.notices) {
			if (x.to == me.id && !x.read && (x.actor == 0 || !db.hidden(me, x.actor))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Sends a GCM push of kind k to a member that registered a device and did not switch that kind off: the
	 * payload {k, m (URL-encoded text), c, s, u, p, name} with the given c/s/u/p/name and "" for the rest.
	 */
	static void push(Backend b, User to, int k, String text, JSONObject extra) throws Exception {
		if (to == null || to.deviceId == null || to.deviceId.length() == 0) {
			return;
		}
		int sw = k == 10 ? 0 : k == 20 ? 1 : k == 30 ? 2 : k == 40 ? 3 : k == 50 ? 4 : k == 60 ? 5 : -1;
		if (sw >= 0 && "N".equals(to.noti[sw])) {
			return;
		}
		JSONObject o = new JSONObject();
		o.put("k", k);
		o.put("m", Backend.enc(text));
		for (String key : new String[] { "c", "s", "u", "p", "name" }) {
			o.put(key, extra.has(key) ? extra.get(key) : "");
		}
		b.sendPush(to.deviceId, o.toString());
	}
}
