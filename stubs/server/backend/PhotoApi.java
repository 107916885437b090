// Stand-in for the app's backend: posting photos and videos, comments and likes.
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Comment;
import backend.Db.Like;
import backend.Db.Notice;
import backend.Db.Photo;
import backend.Db.User;

public class PhotoApi {

	static void register(final Backend b) {
		final Db db = b.db;

		// A new selfie (photo/selfie_regist) or video selfie (video/selfie_regist); the tags come from sharptag and comment.
		Route write = new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Photo p = new Photo();
				p.id = db.nextId();
				p.owner = me.id;
				p.image = b.storePart(r, "photo");
				String video = b.storePart(r, "video");
				p.video = video == null ? "" : video;
				p.kind = video != null ? 2 : 1;
				if (p.image == null && video == null) {
					throw new Fail("Please take a selfie first.");
				}
				p.comment = r.get("comment", "").trim();
				p.sharptag = r.get("sharptag", "").trim();
				p.address = r.get("address", "");
				p.latit = r.get("latit", "");
				p.longit = r.get("longit", "");
				for (String t : Db.tags(p.sharptag + " " + p.comment)) {
					p.tags.add(t);
					db.tagId(t);
				}
				db.photos.add(p);
				return Backend.ok().put("photo_id", p.id);
			}
		};
		b.route("photo/selfie_regist", write);
		b.route("video/selfie_regist", write);

		b.route("photo/unregist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Photo p = db.photo(r.get("photo_id", ""));
				if (p == null || p.owner != me.id) {
					throw new Fail("You can delete only your own selfies.");
				}
				db.photos.remove(p);
				for (Iterator<Like> it = db.likes.iterator(); it.hasNext();) {
					if (it.next().photo == p.id) {
						it.remove();
					}
				}
				for (Iterator<Comment> it = db.comments.iterator(); it.hasNext();) {
					if (it.next().photo == p.id) {
						it.remove();
					}
				}
				return Backend.ok();
			}
		});

		b.route("photo/reply", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				Photo p = db.photo(r.get("photo_id", ""));
				List<Comment> all = p == null ? new ArrayList<Comment>() : Rows.comments(db, me, p.id);
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Comment c : Rows.page(r, all, o)) {
					rows.put(Rows.reply(db, c));
				}
				return o.put("reply_list", rows);
			}
		});

		b.route("photo/reply/regist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Photo p = photo(db, me, r);
				String text = r.get("contents", "").trim();
				if (text.length() == 0) {
					throw new Fail("Please enter a comment.");
				}
				Comment c = new Comment();
				c.id = db.nextId();
				c.photo = p.id;
				c.user = me.id;
				c.contents = text;
				db.comments.add(c);
				if (p.owner != me.id) {
					Notice n = db.notice(p.owner, 210, me.id);
					n.photo = p.id;
					n.image = p.image;
					NotifyApi.push(b, db.user(p.owner), 40, me.name + " commented on your selfie: " + text,
							new JSONObject().put("p", String.valueOf(p.id)).put("u", String.valueOf(me.id)).put("name", Backend.enc(me.name)));
				}
				return Backend.ok();
			}
		});

		b.route("photo/del_comment", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				for (Comment c : db.comments) {
					if (String.valueOf(c.id).equals(r.get("comment_id"))) {
						Photo p = db.photo(String.valueOf(c.photo));
						if (c.user != me.id && (p == null || p.owner != me.id)) {
							break;
						}
						db.comments.remove(c);
						return Backend.ok();
					}
				}
				throw new Fail("You can delete only your own comments.");
			}
		});

		b.route("likes/like", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Photo p = photo(db, me, r);
				if (db.like(me.id, p.id) == null) {
					Like l = new Like();
					l.user = me.id;
					l.photo = p.id;
					db.likes.add(l);
					if (p.owner != me.id && !liked(db, me.id, p.id)) {
						Notice n = db.notice(p.owner, 200, me.id);
						n.photo = p.id;
						n.image = p.image;
						NotifyApi.push(b, db.user(p.owner), 50, me.name + " liked your selfie.",
								new JSONObject().put("p", String.valueOf(p.id)).put("u", String.valueOf(me.id)).put("name", Backend.enc(me.name)));
					}
				}
				return Backend.ok().put("likes", db.likeCount(p.id));
			}
		});

		b.route("likes/unlike", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Photo p = photo(db, me, r);
				Like l = db.like(me.id, p.id);
				if (l != null) {
					db.likes.remove(l);
				}
				return Backend.ok().put("likes", db.likeCount(p.id));
			}
		});

		b.route("likes/like_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<Like> all = new ArrayList<Like>();
				for (Like l : Rows.newest(db.likes)) {
					if (String.valueOf(l.photo).equals(r.get("photo_id")) && !db.hidden(me, l.user)) {
						all.add(l);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Like l : Rows.page(r, all, o)) {
					rows.put(Rows.userRow(db, me, db.user(l.user), l.created));
				}
				return o.put("likes_list", rows);
			}
		});
	}

	/** The photo a request names, visible to the member; a Fail otherwise. */
	static Photo photo(Db db, User me, Req r) throws Fail {
		Photo p = db.photo(r.get("photo_id", ""));
		if (p == null || db.hidden(me, p.owner)) {
			throw new Fail("This selfie is no longer available.");
		}
		return p;
	}

	/** Whether the member's like of the photo was already told to its owner (a like notice exists). */
	static boolean liked(Db db, int user, int photo) {
		for (Notice n : db.notices) {
			if (n.kind == 200 && n.actor == user && n.photo == photo) {
				return true;
			}
		}
		return false;
	}
}
