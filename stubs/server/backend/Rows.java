// Stand-in for the app's backend: the reply shapes many paths share (PhotoFull, PhotoThumb, Reply, UserRow,
// UserCard) and the paging of lists.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Req;
import backend.Db.Comment;
import backend.Db.Photo;
import backend.Db.User;

public class Rows {

	static final int PAGE_SIZE = 15;

	/** A text value, or JSON null for null. */
	static Object nul(String s) {
		return s == null ? JSONObject.NULL : s;
	}

	/** A free-text value URL-encoded, or JSON null for null. */
	static Object encNul(String s) {
		return s == null ? JSONObject.NULL : Backend.enc(s);
	}

	static String date(long millis) {
		return Backend.enc(Backend.date(millis));
	}

	/**
	 * The page of a list the request asks for (15 a page, or offset_rows); puts page and b_end into the reply.
	 */
	static <T> List<T> page(Req r, List<T> all, JSONObject out) throws Exception {
		int size = PAGE_SIZE;
		try {
			size = Math.max(1, Integer.parseInt(r.get("offset_rows")));
		} catch (Exception e) {
		}
		int page = r.page();
		int from = Math.min(all.size(), (page - 1) * size);
		int to = Math.min(all.size(), from + size);
		out.put("page", page);
		out.put("b_end", to >= all.size());
		return new ArrayList<T>(all.subList(from, to));
	}

	/** Newest first: the list reversed (records are appended in time order). */
	static <T> List<T> newest(List<T> list) {
		List<T> out = new ArrayList<T>(list);
		Collections.reverse(out);
		return out;
	}

	/** {mem_id, name, image} of a member. */
	static JSONObject mini(User u) throws Exception {
		JSONObject o = new JSONObject();
		o.put("mem_id", u.id);
		o.put("name", Backend.enc(u.name));
		o.put("image", nul(u.image));
		return o;
	}

	/** The photos the viewer may see (no block either way), newest first. */
	static List<Photo> visiblePhotos(Db db, User viewer) {
		List<Photo> out = new ArrayList<Photo>();
		for (Photo p : newest(db.photos)) {
			if (!db.hidden(viewer, p.owner)) {
				out.add(p);
			}
		}
		return out;
	}

	static JSONObject photoFull(Db db, User viewer, Photo p) throws Exception {
		User owner = db.user(p.owner);
		JSONObject o = photoThumb(db, p);
		o.put("video", p.video);
		o.put("comment", Backend.enc(p.comment));
		o.put("tag", Backend.enc(p.sharptag));
		o.put("sharptag", Backend.enc(p.sharptag));
		o.put("address", Backend.enc(p.address));
		o.put("latit", p.latit);
		o.put("longit", p.longit);
		o.put("comments", db.commentCount(p.id));
		o.put("determine", viewer != null && db.like(viewer.id, p.id) != null);
		o.put("os", owner.os);
		JSONObject u = new JSONObject();
		u.put("mem_id", owner.id);
		u.put("name", Backend.enc(owner.name));
		u.put("country", Backend.enc(owner.country));
		u.put("checkswapped", db.swapState(viewer, owner.id));
		u.put("checkfollow", viewer != null && viewer.id != owner.id && db.follows(viewer, owner.id));
		u.put("checkblock", viewer != null && viewer.id != owner.id && db.edge(db.blocks, viewer.id, owner.id) != null);
		u.put("profile_image", nul(owner.image));
		u.put("latit", owner.latit);
		u.put("longit", owner.longit);
		o.put("user", u);
		JSONArray replies = new JSONArray();
		List<Comment> cs = comments(db, viewer, p.id);
		for (int i = 0; i < cs.size() && i < 3; i++) {
			replies.put(reply(db, cs.get(i)));
		}
		o.put("reply_list", replies);
		return o;
	}

	static JSONObject photoThumb(Db db, Photo p) throws Exception {
		User owner = db.user(p.owner);
		JSONObject o = new JSONObject();
		o.put("photo_id", p.id);
		o.put("mem_id", owner.id);
		o.put("name", Backend.enc(owner.name));
		o.put("image", nul(p.image));
		o.put("kind", p.kind);
		int likes = db.likeCount(p.id);
		o.put("likes", likes);
		o.put("st_likes", likes);
		o.put("st_comments", db.commentCount(p.id));
		o.put("reg_date", date(p.created));
		return o;
	}

	/** A photo's comments the viewer may see, newest first. */
	static List<Comment> comments(Db db, User viewer, int photo) {
		List<Comment> out = new ArrayList<Comment>();
		for (Comment c : newest(db.comments)) {
			if (c.photo == photo && !db.hidden(viewer, c.user)) {
				out.add(c);
			}
		}
		return out;
	}

	static JSONObject reply(Db db, Comment c) throws Exception {
		JSONObject o = new JSONObject();
		o.put("reply_id", c.id);
		o.put("contents", Backend.enc(c.contents));
		o.put("reg_date", date(c.created));
		o.put("user", mini(db.user(c.user)));
		return o;
	}

	/** A people-list row: {user:{...viewer-relative flags}, reg_date}. */
	static JSONObject userRow(Db db, User viewer, User u, long when) throws Exception {
		JSONObject user = mini(u);
		user.put("city", Backend.enc(u.city));
		user.put("country", Backend.enc(u.country));
		user.put("os", u.os);
		user.put("checkswapped", db.swapState(viewer, u.id));
		user.put("checkfollow", viewer != null && viewer.id != u.id && db.follows(viewer, u.id));
		JSONObject o = new JSONObject();
		o.put("user", user);
		o.put("reg_date", date(when));
		return o;
	}

	/** A people-grid cell. */
	static JSONObject userCard(Db db, User u) throws Exception {
		JSONObject o = mini(u);
		o.put("st_swapped", db.swapCount(u.id));
		o.put("latit", u.latit);
		o.put("longit", u.longit);
		o.put("country", Backend.enc(u.country));
		return o;
	}

	/** Members other than the viewer and not hidden from them by a block, newest signup first. */
	static List<User> others(Db db, User viewer) {
		List<User> out = new ArrayList<User>();
		for (User u : newest(db.users)) {
			if ((viewer == null || u.id != viewer.id) && !db.hidden(viewer, u.id)) {
				out.add(u);
			}
		}
		return out;
	}

	/** The distance in km between two points given as text; MAX_VALUE when one is unknown. */
	static double distance(String lat1, String lon1, String lat2, String lon2) {
		try {
			double a = Math.toRadians(Double.parseDouble(lat1));
			double b = Math.toRadians(Double.parseDouble(lat2));
			double d = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));
			double c = Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(d);
			return 6371 * Math.acos(Math.max(-1, Math.min(1, c)));
		} catch (Exception e) {
			return Double.MAX_VALUE;
		}
	}

	/** Whether a stored media URL is a video file. */
	static boolean isVideo(String url) {
		return url != null && (url.endsWith(".mp4") || url.endsWith(".3gp") || url.endsWith(".mov"));
	}
}
