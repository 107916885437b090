// Stand-in for the app's backend: the in-memory state it keeps.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Db {

	public static class User {
		public int id;
		public String email;
		public String password;
		public String snsId;
		public String name;
		public String gender;
		public String birthday;
		public String website;
		public String intro;
		public String image;
		public String latit = "";
		public String longit = "";
		public String city = "";
		public String country = "";
		public String localcode = "";
		public String os = "G";
		public String deviceId;
		public String accessKey;
		public boolean premium;
		public boolean vip;
		public boolean display;
		public String displayGender;
		public String preferGender;
		public boolean secretAlbum;
		public int tickets;
		public int vcRemain;
		public boolean autoConnection;
		public boolean reactionBadge;
		/** The push switches noti_1..noti_6 (swap, swap request, talk, comments, likes, friends joined). */
		public String[] noti = { "Y", "Y", "Y", "Y", "Y", "Y" };
		/** Free video-chat time: when sharing may be done again (0 = never shared), and the one-off review. */
		public long shareAgain;
		public boolean reviewed;
		public boolean vcShared;
		public boolean vcReviewed;
		public long created = System.currentTimeMillis();
	}

	public static class Photo {
		public int id;
		public int owner;
		public int kind;
		public String image;
		public String video = "";
		public String comment = "";
		public String sharptag = "";
		public String address = "";
		public String latit = "";
		public String longit = "";
		public List<String> tags = new ArrayList<String>();
		public long created = System.currentTimeMillis();
	}

	public static class Like {
		public int user;
		public int photo;
		public long created = System.currentTimeMillis();
	}

	public static class Comment {
		public int id;
		public int photo;
		public int user;
		public String contents;
		public long created = System.currentTimeMillis();
	}

	/** A follow, block or profile visit: from one member to another. */
	public static class Edge {
		public int from;
		public int to;
		public long created = System.currentTimeMillis();
	}

	public static class Report {
		public int user;
		public int photo;
		public int owner;
		public long created = System.currentTimeMillis();
	}

	/** One side's media of a swap. */
	public static class Side {
		public int kind;
		public String image;
		public String video = "";
		public int second;
	}

	public static class Swap {
		public int id;
		public int from;
		public int to;
		public Side request;
		public Side accept;
		public boolean done;
		public Set<Integer> later = new HashSet<Integer>();
		public long created = System.currentTimeMillis();
		public long doneAt;
	}

	public static class Reaction {
		public int id;
		public int from;
		public int to;
		public int swap;
		public String video = "";
		public String image;
		public String present = "0";
		public long created = System.currentTimeMillis();
	}

	public static class Chat {
		public int id;
		public int master;
		public int partner;
		public List<Integer> members = new ArrayList<Integer>();
		public Map<Integer, Integer> badge = new HashMap<Integer, Integer>();
		public Map<Integer, Integer> cleared = new HashMap<Integer, Integer>();
		public String lastMsg = "";
		public long created = System.currentTimeMillis();
		public long modified = created;
	}

	public static class Msg {
		public int id;
		public int chat;
		public int user;
		public String type;
		public String contents = "";
		public String address = "";
		public String latit = "";
		public String longit = "";
		public long created = System.currentTimeMillis();
	}

	public static class Notice {
		public int id;
		public int to;
		public int kind;
		public int actor;
		public String message = "";
		public String url = "";
		public int photo;
		public String image;
		public int swap;
		public String swapAccept = "";
		public String swapView = "";
		public int call;
		public boolean read;
		public long created = System.currentTimeMillis();
	}

	/** A video-chat session: 1:1 (the caller pays) or random (each side pays its own time). */
	public static class Call {
		public int uno;
		public String session;
		public int caller;
		public int callee;
		public boolean random;
		public Set<Integer> joined = new HashSet<Integer>();
		public Set<Integer> left = new HashSet<Integer>();
		public boolean ended;
		public List<String> log = new ArrayList<String>();
		public long created = System.currentTimeMillis();
	}

	public static class Nonce {
		public String code;
		public int user;
		public String item;
	}

	public static class Receipt {
		public int user;
		public int credited;
		public String item;
		public String code;
		public String data;
		public long created = System.currentTimeMillis();
	}

	public static class Discount {
		public String code;
		public String price;
		public String rate;
		public String payItem;
	}

	/** An account of the Facebook stand-in; friends are Facebook ids, kept on both sides. */
	public static class FbAccount {
		public String id;
		public String firstName;
		public String lastName;
		public String email;
		public Set<String> friends = new HashSet<String>();
	}

	public final List<User> users = new ArrayList<User>();
	public final List<Photo> photos = new ArrayList<Photo>();
	public final List<Like> likes = new ArrayList<Like>();
	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<Edge> follows = new ArrayList<Edge>();
	public final List<Edge> blocks = new ArrayList<Edge>();
	public final List<Edge> visits = new ArrayList<Edge>();
	public final List<Report> reports = new ArrayList<Report>();
	public final List<Swap> swaps = new ArrayList<Swap>();
	public final List<Reaction> reactions = new ArrayList<Reaction>();
	public final List<Chat> chats = new ArrayList<Chat>();
	public final List<Msg> msgs = new ArrayList<Msg>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Call> calls = new ArrayList<Call>();
	public final List<Nonce> nonces = new ArrayList<Nonce>();
	public final List<Receipt> receipts = new ArrayList<Receipt>();
	public final List<Discount> discounts = new ArrayList<Discount>();
	/** Invitation codes and their inviters. */
	public final Map<String, Integer> invites = new HashMap<String, Integer>();
	/** Each hashtag's stable id, by its lower-case text. */
	public final Map<String, Integer> tagIds = new HashMap<String, Integer>();
	/** Facebook accounts by id, and the access tokens Facebook's login page issued, each to an account id. */
	public final Map<String, FbAccount> fbAccounts = new HashMap<String, FbAccount>();
	public final Map<String, String> fbTokens = new HashMap<String, String>();
	/** The id of the Facebook account signed in on the device's browser, which Facebook's login page signs in. */
	public volatile String fbDevice;
	/** The newest published app version ("x.y.z") the login reply offers; null offers none. */
	public volatile String appVersion;
	private int mNextId = 1;
	private final SecureRandom mRandom = new SecureRandom();

	public Db() {
		// The one discount code the server knows from the start; tests may add more with addDiscount.
		addDiscount("VIP50", "$4.99", "50%", "item_24");
	}

	/** A new id, unique over every kind of record (so message ids increase). */
	public int nextId() {
		return mNextId++;
	}

	/** Adds a discount code; payItem is one of the SKUs PayApi.ITEMS, which the purchase then grants. */
	public Discount addDiscount(String code, String price, String rate, String payItem) {
		Discount d = new Discount();
		d.code = code;
		d.price = price;
		d.rate = rate;
		d.payItem = payItem;
		discounts.add(d);
		return d;
	}

	public User user(String id) {
		try {
			return user(Integer.parseInt(id.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	public User user(int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	public User userByEmail(String email) {
		for (User u : users) {
			if (u.email != null && email != null && u.email.equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	public User userBySns(String snsId) {
		for (User u : users) {
			if (u.snsId != null && u.snsId.equals(snsId)) {
				return u;
			}
		}
		return null;
	}

	public User addUser() {
		User u = new User();
		u.id = users.size() + 1;
		u.accessKey = newKey();
		users.add(u);
		return u;
	}

	/** Adds a Facebook account, a friend of each account named by friendIds. */
	public FbAccount addFbAccount(String id, String firstName, String lastName, String email, String... friendIds) {
		FbAccount a = new FbAccount();
		a.id = id;
		a.firstName = firstName;
		a.lastName = lastName;
		a.email = email;
		fbAccounts.put(id, a);
		for (String f : friendIds) {
			a.friends.add(f);
			fbAccounts.get(f).friends.add(id);
		}
		return a;
	}

	/** The Facebook account an access token was issued to, or null. */
	public FbAccount fbAccount(String token) {
		return fbAccounts.get(fbTokens.get(token));
	}

	/** A URL-safe key with no comma: 32 hex characters. */
	public String newKey() {
		byte[] b = new byte[16];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format(Locale.US, "%02x", x));
		}
		return sb.toString();
	}

	// ---- photos, likes, comments

	public Photo photo(String id) {
		try {
			int n = Integer.parseInt(id.trim());
			for (Photo p : photos) {
				if (p.id == n) {
					return p;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** The distinct #tags of a text, without the '#'. */
	public static List<String> tags(String text) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS).matcher(text == null ? "" : text);
		while (m.find()) {
			if (!hasTag(out, m.group(1))) {
				out.add(m.group(1));
			}
		}
		return out;
	}

	public static boolean hasTag(List<String> tags, String tag) {
		for (String t : tags) {
			if (t.equalsIgnoreCase(tag)) {
				return true;
			}
		}
		return false;
	}

	public int tagId(String tag) {
		String key = tag.toLowerCase(Locale.US);
		Integer id = tagIds.get(key);
		if (id == null) {
			id = nextId();
			tagIds.put(key, id);
		}
		return id;
	}

	public String tagById(String id) {
		for (Map.Entry<String, Integer> e : tagIds.entrySet()) {
			if (String.valueOf(e.getValue()).equals(id)) {
				return e.getKey();
			}
		}
		return null;
	}

	public Like like(int user, int photo) {
		for (Like l : likes) {
			if (l.user == user && l.photo == photo) {
				return l;
			}
		}
		return null;
	}

	public int likeCount(int photo) {
		int n = 0;
		for (Like l : likes) {
			if (l.photo == photo) {
				n++;
			}
		}
		return n;
	}

	public int commentCount(int photo) {
		int n = 0;
		for (Comment c : comments) {
			if (c.photo == photo) {
				n++;
			}
		}
		return n;
	}

	// ---- follows, blocks

	public Edge edge(List<Edge> list, int from, int to) {
		for (Edge e : list) {
			if (e.from == from && e.to == to) {
				return e;
			}
		}
		return null;
	}

	public Edge addEdge(List<Edge> list, int from, int to) {
		Edge e = edge(list, from, to);
		if (e == null) {
			e = new Edge();
			e.from = from;
			e.to = to;
			list.add(e);
		}
		return e;
	}

	public void removeEdge(List<Edge> list, int from, int to) {
		Edge e = edge(list, from, to);
		if (e != null) {
			list.remove(e);
		}
	}

	public boolean follows(User viewer, int to) {
		return viewer != null && edge(follows, viewer.id, to) != null;
	}

	public int followers(int id) {
		int n = 0;
		for (Edge e : follows) {
			if (e.to == id) {
				n++;
			}
		}
		return n;
	}

	public int followings(int id) {
		int n = 0;
		for (Edge e : follows) {
			if (e.from == id) {
				n++;
			}
		}
		return n;
	}

	/** Whether either of the two blocked the other. */
	public boolean blocked(int a, int b) {
		return edge(blocks, a, b) != null || edge(blocks, b, a) != null;
	}

	/** Whether a member is hidden from the viewer by a block either way. */
	public boolean hidden(User viewer, int other) {
		return viewer != null && blocked(viewer.id, other);
	}

	// ---- swaps

	public Swap pending(int from, int to) {
		for (Swap s : swaps) {
			if (!s.done && s.from == from && s.to == to) {
				return s;
			}
		}
		return null;
	}

	public Swap swap(String id) {
		for (Swap s : swaps) {
			if (String.valueOf(s.id).equals(id == null ? "" : id.trim())) {
				return s;
			}
		}
		return null;
	}

	/** The pair state seen by the viewer: "1" the viewer asked, "2" the other asked, else "0". */
	public String swapState(User viewer, int other) {
		if (viewer == null || viewer.id == other) {
			return "0";
		}
		if (pending(viewer.id, other) != null) {
			return "1";
		}
		if (pending(other, viewer.id) != null) {
			return "2";
		}
		return "0";
	}

	public int swapCount(int id) {
		int n = 0;
		for (Swap s : swaps) {
			if (s.done && (s.from == id || s.to == id)) {
				n++;
			}
		}
		return n;
	}

	// ---- notifications and calls

	public Notice notice(int to, int kind, int actor) {
		Notice n = new Notice();
		n.id = nextId();
		n.to = to;
		n.kind = kind;
		n.actor = actor;
		notices.add(n);
		return n;
	}

	/** The member's session that has not ended, or null. */
	public Call activeCall(int id) {
		for (Call c : calls) {
			if (!c.ended && (c.caller == id || c.callee == id) && !c.left.contains(id)) {
				return c;
			}
		}
		return null;
	}

	public Call call(String uno) {
		for (Call c : calls) {
			if (String.valueOf(c.uno).equals(uno == null ? "" : uno.trim())) {
				return c;
			}
		}
		return null;
	}

	public Chat chat(String id) {
		for (Chat c : chats) {
			if (String.valueOf(c.id).equals(id == null ? "" : id.trim())) {
				return c;
			}
		}
		return null;
	}
}
