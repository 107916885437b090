// Stand-in for the app's backend: the 1:1 chat (channels, messages with text, a place or a photo, unread badges).
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Chat;
import backend.Db.Msg;
import backend.Db.User;

public class ChatApi {

	static void register(final Backend b) {
		final Db db = b.db;
		// The picture of each photo message (type 1, file part photo1), by message id.
		final Map<Integer, String> photos = new HashMap<Integer, String>();

		// The caller's channels, latest activity first; every value raw, and only the keys of the app's channels table.
		b.route("chat/channels", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				List<Chat> list = new ArrayList<Chat>();
				for (Chat c : db.chats) {
					if (c.members.contains(me.id) && (r.get("chat_id") == null || r.get("chat_id").equals(String.valueOf(c.id)))) {
						list.add(c);
					}
				}
				java.util.Collections.sort(list, new java.util.Comparator<Chat>() {
					public int compare(Chat x, Chat y) {
						return Long.compare(y.modified, x.modified);
					}
				});
				JSONArray rows = new JSONArray();
				for (Chat c : list) {
					User other = db.user(c.master == me.id ? c.partner : c.master);
					JSONObject row = new JSONObject();
					row.put("chat_id", c.id);
					row.put("title", other.name);
					row.put("badge", badge(c, me.id));
					row.put("chatters", c.members.size());
					row.put("b_hotline", false);
					row.put("xable", false);
					row.put("last_msg", c.lastMsg);
					row.put("reg_date", Backend.date(c.created));
					row.put("last_modify", Backend.date(c.modified));
					row.put("last_modify2", Backend.date(c.modified));
					row.put("user", chatter(other));
					row.put("master", chatter(db.user(c.master)));
					rows.put(row);
				}
				return Backend.ok().put("ch_list", rows);
			}
		});

		b.route("chat/create", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = SocialApi.other(db, me, r);
				if (db.blocked(me.id, u.id)) {
					throw new Fail("You cannot chat with this member.");
				}
				for (Chat c : db.chats) {
					if (c.members.contains(me.id) && c.members.contains(u.id) && c.members.size() == 2) {
						return Backend.ok().put("chat_id", c.id);
					}
				}
				Chat c = new Chat();
				c.id = db.nextId();
				c.master = me.id;
				c.partner = u.id;
				c.members.add(me.id);
				c.members.add(u.id);
				db.chats.add(c);
				return Backend.ok().put("chat_id", c.id);
			}
		});

		b.route("chat/send", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Chat c = chat(db, me, r);
				for (Integer id : c.members) {
					if (db.blocked(me.id, id)) {
						throw new Fail("You cannot chat with this member.");
					}
				}
				Msg m = new Msg();
				String photo = null;
				m.type = r.get("m_type", "0");
				if ("2".equals(m.type)) {
					m.address = r.get("address", "");
					m.latit = r.get("latit", "");
					m.longit = r.get("longit", "");
					m.contents = m.address;
				} else if ("0".equals(m.type)) {
					m.contents = r.get("msg", "");
				} else if ("1".equals(m.type)) {
					photo = b.storePart(r, "photo1");
					if (photo == null) {
						throw new Fail("Please attach a photo.");
					}
				} else {
					throw new Fail("This kind of message cannot be sent.");
				}
				add(db, c, me, m);
				if (photo != null) {
					photos.put(m.id, photo);
				}
				for (Integer id : c.members) {
					if (id != me.id) {
						c.badge.put(id, badge(c, id) + 1);
						NotifyApi.push(b, db.user(id), 30, me.name + ": " + m.contents, new JSONObject().put("c", String.valueOf(c.id)));
					}
				}
				return Backend.ok().put("msg_id", m.id);
			}
		});

		// The messages after start_id (or the one msg_id) that the caller has not cleared, oldest first.
		b.route("chat/recv", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Chat c = chat(db, me, r);
				int after = 0;
				try {
					after = Integer.parseInt(r.get("start_id", "0").trim());
				} catch (NumberFormatException e) {
				}
				Integer cleared = c.cleared.get(me.id);
				JSONArray rows = new JSONArray();
				for (Msg m : db.msgs) {
					boolean wanted = r.get("msg_id") != null ? String.valueOf(m.id).equals(r.get("msg_id").trim())
							: m.id > after && (cleared == null || m.id > cleared);
					if (m.chat == c.id && wanted) {
						User u = db.user(m.user);
						JSONObject row = new JSONObject();
						row.put("msg_id", m.id);
						row.put("type", m.type);
						row.put("user", Rows.mini(u));
						row.put("contents", Backend.enc(m.contents));
						row.put("image_list", photos.containsKey(m.id) ? new JSONArray().put(photos.get(m.id)) : new JSONArray());
						row.put("location", new JSONObject().put("address", Backend.enc(m.address)).put("latit", m.latit).put("longit", m.longit));
						row.put("reg_date", Rows.date(m.created));
						rows.put(row);
					}
				}
				c.badge.put(me.id, 0);
				return Backend.ok().put("chat_id", c.id).put("msg_list", rows);
			}
		});

		b.route("chat/clear", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Chat c = chat(db, me, r);
				int last = 0;
				for (Msg m : db.msgs) {
					if (m.chat == c.id) {
						last = m.id;
					}
				}
				c.cleared.put(me.id, last);
				c.badge.put(me.id, 0);
				return Backend.ok();
			}
		});

		b.route("chat/leave", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Chat c = chat(db, me, r);
				c.members.remove(Integer.valueOf(me.id));
				Msg m = new Msg();
				m.type = "6";
				m.contents = me.name + " left the chat.";
				add(db, c, me, m);
				return Backend.ok();
			}
		});
	}

	/** The channel a request names, of which the caller is a member; a Fail otherwise. */
	static Chat chat(Db db, User me, Req r) throws Fail {
		Chat c = db.chat(r.get("chat_id"));
		if (c == null || !c.members.contains(me.id)) {
			throw new Fail("This chat is not available.");
		}
		return c;
	}

	static void add(Db db, Chat c, User me, Msg m) {
		m.id = db.nextId();
		m.chat = c.id;
		m.user = me.id;
		db.msgs.add(m);
		c.lastMsg = m.contents;
		c.modified = m.created;
	}

	static int badge(Chat c, int id) {
		Integer n = c.badge.get(id);
		return n == null ? 0 : n;
	}

	/** A channel's member as the channels table keeps it: first_name holds the name, every value raw. */
	static JSONObject chatter(User u) throws Exception {
		JSONObject o = new JSONObject();
		o.put("mem_id", u.id);
		o.put("first_name", u.name);
		o.put("last_name", "");
		o.put("birthday", u.birthday == null ? "" : u.birthday);
		o.put("image", u.image == null ? "" : u.image);
		o.put("language", "");
		return o;
	}
}
