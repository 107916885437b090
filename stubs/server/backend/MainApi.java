// Stand-in for the app's backend: the main lists and grids (feeds, people grids, search, hashtags, single-photo pages).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Like;
import backend.Db.Photo;
import backend.Db.User;

public class MainApi {

	static void register(final Backend b) {
		final Db db = b.db;

		b.route("main/main_view_selfies", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				return fullList(db, me, r, "newselfies_list", Rows.visiblePhotos(db, me));
			}
		});

		b.route("main/main_popular_selfies", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<Photo> list = Rows.visiblePhotos(db, me);
				Collections.sort(list, new Comparator<Photo>() {
					public int compare(Photo x, Photo y) {
						return db.likeCount(y.id) - db.likeCount(x.id);
					}
				});
				return fullList(db, me, r, "popularselfies_list", list);
			}
		});

		b.route("main/main_following", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<Photo> list = new ArrayList<Photo>();
				for (Photo p : Rows.visiblePhotos(db, me)) {
					if (db.follows(me, p.owner)) {
						list.add(p);
					}
				}
				return fullList(db, me, r, "following_list", list);
			}
		});

		b.route("main/main_nearest", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				final String lat = r.get("latit", "").length() > 0 || me == null ? r.get("latit", "") : me.latit;
				final String lon = r.get("longit", "").length() > 0 || me == null ? r.get("longit", "") : me.longit;
				List<User> list = new ArrayList<User>();
				for (User u : Rows.others(db, me)) {
					if (u.latit.length() > 0 && u.longit.length() > 0) {
						list.add(u);
					}
				}
				Collections.sort(list, new Comparator<User>() {
					public int compare(User x, User y) {
						return Double.compare(Rows.distance(lat, lon, x.latit, x.longit), Rows.distance(lat, lon, y.latit, y.longit));
					}
				});
				return cardList(db, r, "nearest_list", list.subList(0, Math.min(100, list.size())));
			}
		});

		b.route("main/main_fresh_xers", new Route() {
			public Object handle(Req r) throws Exception {
				return cardList(db, r, "freshxers_list", Rows.others(db, b.caller(r)));
			}
		});

		b.route("main/main_searchlist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				String name = r.get("s_name", "").toLowerCase(Locale.US);
				String gender = r.get("s_gender", "MW");
				String country = null;
				if ("COUNTRY".equals(r.get("s_within"))) {
					country = r.get("country_name", me == null ? "" : me.country);
				}
				List<User> list = new ArrayList<User>();
				for (User u : Rows.others(db, me)) {
					if (name.length() > 0 && !u.name.toLowerCase(Locale.US).contains(name)) {
						continue;
					}
					if (!gender.contains("M") || !gender.contains("W")) {
						if (u.gender == null || !gender.equals(u.gender)) {
							continue;
						}
					}
					if (country != null && !country.equalsIgnoreCase(u.country)) {
						continue;
					}
					list.add(u);
				}
				final String lat = r.get("latit", me == null ? "" : me.latit);
				final String lon = r.get("longit", me == null ? "" : me.longit);
				String sort = r.get("s_sort", "1");
				if ("2".equals(sort)) {
					Collections.sort(list, new Comparator<User>() {
						public int compare(User x, User y) {
							return Double.compare(Rows.distance(lat, lon, x.latit, x.longit), Rows.distance(lat, lon, y.latit, y.longit));
						}
					});
				} else if ("3".equals(sort)) {
					Collections.sort(list, new Comparator<User>() {
						public int compare(User x, User y) {
							return db.followers(y.id) - db.followers(x.id);
						}
					});
				}
				return cardList(db, r, "search_list", list);
			}
		});

		// Hashtag suggestions: GET with a query (values raw) or POST.
		b.route("main/main_hashtag", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				String text = r.get("hashtag", "").trim().replaceAll("^#+", "").toLowerCase(Locale.US);
				final Map<String, Integer> counts = tagCounts(db, me);
				List<String> tags = new ArrayList<String>();
				for (String t : counts.keySet()) {
					if (t.toLowerCase(Locale.US).contains(text)) {
						tags.add(t);
					}
				}
				Collections.sort(tags, new Comparator<String>() {
					public int compare(String x, String y) {
						return counts.get(y) - counts.get(x);
					}
				});
				JSONArray list = new JSONArray();
				for (int i = 0; i < tags.size() && i < 30; i++) {
					list.put(new JSONObject().put("hashtag", tags.get(i)).put("hashtag_count", counts.get(tags.get(i))));
				}
				return Backend.ok().put("hashtag", list);
			}
		});

		b.route("main/main_hashtag_selfies", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				Map<String, Photo> newest = new LinkedHashMap<String, Photo>();
				Map<String, String> text = new LinkedHashMap<String, String>();
				for (Photo p : Rows.visiblePhotos(db, me)) {
					for (String t : p.tags) {
						String key = t.toLowerCase(Locale.US);
						if (!newest.containsKey(key)) {
							newest.put(key, p);
							text.put(key, t);
						}
					}
				}
				JSONObject o = Backend.ok();
				JSONArray list = new JSONArray();
				for (String key : Rows.page(r, new ArrayList<String>(newest.keySet()), o)) {
					JSONObject row = Rows.photoThumb(db, newest.get(key));
					row.put("hashtag_id", db.tagId(key));
					row.put("hashtag", Backend.enc(text.get(key)));
					list.put(row);
				}
				return o.put("hashtagselfies_list", list);
			}
		});

		Route tagPhotos = new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				String tag = r.get("hashtag", "").trim().replaceAll("^#+", "");
				if (tag.length() == 0 && r.get("hashtag_id") != null) {
					tag = db.tagById(r.get("hashtag_id"));
				}
				List<Photo> list = new ArrayList<Photo>();
				for (Photo p : Rows.visiblePhotos(db, me)) {
					if (tag != null && Db.hasTag(p.tags, tag)) {
						list.add(p);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Photo p : Rows.page(r, list, o)) {
					rows.put(Rows.photoThumb(db, p).put("hashtag", Backend.enc(tag)));
				}
				return o.put("main/main_hashtag_list".equals(r.path) ? "hashtag_list" : "sub_list", rows);
			}
		};
		b.route("main/sub_hashtag_selfies", tagPhotos);
		b.route("main/main_hashtag_list", tagPhotos);

		// The single-photo pages of SubMainList: the photo asked for, whatever list it was opened from. A member who
		// blocked its owner still gets it (checkblock true), so the page can offer to unblock.
		Route onePhoto = new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				Photo p = db.photo(r.get("photo_id", ""));
				JSONArray list = new JSONArray();
				if (p != null && (me == null || db.edge(db.blocks, p.owner, me.id) == null)) {
					list.put(Rows.photoFull(db, me, p));
				}
				return Backend.ok().put("user/selfie_listing".equals(r.path) ? "image_list" : "sub_list", list);
			}
		};
		b.route("main/sub_following", onePhoto);
		b.route("main/sub_popular_selfies", onePhoto);
		b.route("main/sub_new_selfies", onePhoto);
		b.route("likes/sub_likes", onePhoto);
		b.route("user/selfie_listing", onePhoto);

		b.route("user/profile_selfielist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<Photo> list = new ArrayList<Photo>();
				for (Photo p : Rows.visiblePhotos(db, me)) {
					if (String.valueOf(p.owner).equals(r.get("mem_id"))) {
						list.add(p);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Photo p : Rows.page(r, list, o)) {
					rows.put(Rows.photoThumb(db, p));
				}
				return o.put("selfie_list", rows);
			}
		});

		// This build has no face-history uploads: the list is always empty.
		b.route("user/profile_facehistorylist", new Route() {
			public Object handle(Req r) throws Exception {
				return Backend.ok().put("facehistory_list", new JSONArray()).put("page", 1).put("b_end", true);
			}
		});

		b.route("photo/location_photo_list", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				String address = r.get("address", "").trim();
				List<Photo> list = new ArrayList<Photo>();
				for (Photo p : Rows.visiblePhotos(db, me)) {
					if (address.length() > 0 && p.address.trim().equalsIgnoreCase(address)) {
						list.add(p);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Photo p : Rows.page(r, list, o)) {
					rows.put(Rows.photoThumb(db, p));
				}
				return o.put("photo_list", rows);
			}
		});

		// The photos a member liked, latest like first.
		b.route("likes", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				List<Photo> list = new ArrayList<Photo>();
				for (Like l : Rows.newest(db.likes)) {
					Photo p = db.photo(String.valueOf(l.photo));
					if (String.valueOf(l.user).equals(r.get("mem_id")) && p != null && !db.hidden(me, p.owner)) {
						list.add(p);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Photo p : Rows.page(r, list, o)) {
					User owner = db.user(p.owner);
					JSONObject row = new JSONObject();
					row.put("photo_id", p.id);
					row.put("photo_image", Rows.nul(p.image));
					row.put("kind", p.kind);
					row.put("likes_cnt", db.likeCount(p.id));
					row.put("comments_cnt", db.commentCount(p.id));
					row.put("user", new JSONObject().put("mem_id", owner.id).put("name", Backend.enc(owner.name)));
					rows.put(row);
				}
				return o.put("likes_list", rows);
			}
		});
	}

	/** A page of photos as PhotoFull under the given key. */
	static JSONObject fullList(Db db, User me, Req r, String key, List<Photo> all) throws Exception {
		JSONObject o = Backend.ok();
		JSONArray rows = new JSONArray();
		for (Photo p : Rows.page(r, all, o)) {
			rows.put(Rows.photoFull(db, me, p));
		}
		return o.put(key, rows);
	}

	/** A page of members as UserCard under the given key. */
	static JSONObject cardList(Db db, Req r, String key, List<User> all) throws Exception {
		JSONObject o = Backend.ok();
		JSONArray rows = new JSONArray();
		for (User u : Rows.page(r, all, o)) {
			rows.put(Rows.userCard(db, u));
		}
		return o.put(key, rows);
	}

	/** Each tag of the photos the viewer may see (as first written), with the number of photos carrying it. */
	static Map<String, Integer> tagCounts(Db db, User me) {
		Map<String, String> text = new LinkedHashMap<String, String>();
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Photo p : Rows.visiblePhotos(db, me)) {
			for (String t : p.tags) {
				String key = t.toLowerCase(Locale.US);
				if (!text.containsKey(key)) {
					text.put(key, t);
				}
				Integer n = counts.get(text.get(key));
				counts.put(text.get(key), n == null ? 1 : n + 1);
			}
		}
		return counts;
	}
}
