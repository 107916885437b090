// Stand-in for the app's backend: follows, blocks and reports.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Edge;
import backend.Db.Report;
import backend.Db.User;

public class SocialApi {

	static void register(final Backend b) {
		final Db db = b.db;

		b.route("follow/regist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = other(db, me, r);
				if (db.blocked(me.id, u.id)) {
					throw new Fail("You cannot follow this member.");
				}
				db.addEdge(db.follows, me.id, u.id);
				return Backend.ok().put("st_followers", db.followers(u.id));
			}
		});

		b.route("follow/unregist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = other(db, me, r);
				db.removeEdge(db.follows, me.id, u.id);
				return Backend.ok().put("st_followers", db.followers(u.id));
			}
		});

		// The followers of mem_id (follow) or the members mem_id follows (follow/others), latest edge first.
		Route people = new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.caller(r);
				boolean followers = "follow".equals(r.path);
				List<Edge> all = new ArrayList<Edge>();
				for (Edge e : Rows.newest(db.follows)) {
					int side = followers ? e.to : e.from;
					int other = followers ? e.from : e.to;
					if (String.valueOf(side).equals(r.get("mem_id")) && !db.hidden(me, other)) {
						all.add(e);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Edge e : Rows.page(r, all, o)) {
					rows.put(Rows.userRow(db, me, db.user(followers ? e.from : e.to), e.created));
				}
				return o.put(followers ? "followers_list" : "following_list", rows);
			}
		};
		b.route("follow", people);
		b.route("follow/others", people);

		b.route("blocking", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				List<Edge> all = new ArrayList<Edge>();
				for (Edge e : Rows.newest(db.blocks)) {
					if (e.from == me.id) {
						all.add(e);
					}
				}
				JSONObject o = Backend.ok();
				JSONArray rows = new JSONArray();
				for (Edge e : Rows.page(r, all, o)) {
					rows.put(new JSONObject().put("user", Rows.mini(db.user(e.to))).put("reg_date", Rows.date(e.created)));
				}
				return o.put("block_list", rows);
			}
		});

		b.route("blocking/regist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = other(db, me, r);
				db.addEdge(db.blocks, me.id, u.id);
				db.removeEdge(db.follows, me.id, u.id);
				db.removeEdge(db.follows, u.id, me.id);
				return Backend.ok();
			}
		});

		b.route("blocking/unregist", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				User u = other(db, me, r);
				db.removeEdge(db.blocks, me.id, u.id);
				return Backend.ok();
			}
		});

		b.route("user/report", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				Report rep = new Report();
				rep.user = me.id;
				rep.photo = db.photo(r.get("photo_id", "")) == null ? 0 : db.photo(r.get("photo_id")).id;
				User owner = db.user(r.get("mem_id", ""));
				rep.owner = owner == null ? 0 : owner.id;
				if (rep.photo == 0 && rep.owner == 0) {
					throw new Fail("Nothing to report.");
				}
				db.reports.add(rep);
				return Backend.ok();
			}
		});
	}

	/** The member named by mem_id, not the caller; a Fail otherwise. */
	static User other(Db db, User me, Req r) throws Fail {
		User u = db.user(r.get("mem_id", ""));
		if (u == null) {
			throw new Fail("No such member.");
		}
		if (u.id == me.id) {
			throw new Fail("This is you.");
		}
		return u;
	}
}
