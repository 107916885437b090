// Stand-in for the app's backend: in-app purchases (a one-time codeParity nonce, then the receipt that grants the
// item) and the VIP discount codes (Db.discounts: "VIP50" from the start, more through Db.addDiscount).
package backend;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.Discount;
import backend.Db.Nonce;
import backend.Db.Receipt;
import backend.Db.User;

public class PayApi {

	static final List<String> ITEMS = Arrays.asList("item_01", "item_02", "item_21", "item_22", "item_24", "item_28", "item_29", "item_30",
			"item_31", "item_32");

	static void register(final Backend b) {
		final Db db = b.db;

		b.route("user/pay/parity", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				String item = r.get("pay_item", "");
				if (!ITEMS.contains(item)) {
					throw new Fail("Unknown item.");
				}
				Nonce n = new Nonce();
				n.code = db.newKey();
				n.user = me.id;
				n.item = item;
				db.nonces.add(n);
				return Backend.ok().put("codeParity", n.code);
			}
		});

		b.route("user/pay/charge", new Route() {
			public Object handle(Req r) throws Exception {
				User me = b.member(r);
				String item = r.get("pay_item", "");
				Nonce nonce = null;
				for (Nonce n : db.nonces) {
					if (n.code.equals(r.get("codeParity")) && n.user == me.id && n.item.equals(item)) {
						nonce = n;
					}
				}
				if (nonce == null) {
					throw new Fail("This purchase was not started here.");
				}
				String code = r.get("receipt_code", "");
				if (code.length() == 0) {
					throw new Fail("This purchase has no store receipt.");
				}
				for (Receipt x : db.receipts) {
					if (code.equals(x.code)) {
						throw new Fail("This receipt was already used.");
					}
				}
				User to = me;
				if ("item_32".equals(item)) {
					to = db.user(r.get("mem_id", ""));
					if (to == null) {
						throw new Fail("No such member.");
					}
				}
				db.nonces.remove(nonce);
				Receipt x = new Receipt();
				x.user = me.id;
				x.credited = to.id;
				x.item = item;
				x.code = code;
				x.data = r.get("receipt_data", "");
				db.receipts.add(x);
				if ("item_01".equals(item)) {
					to.tickets++;
				} else if ("item_02".equals(item)) {
					to.secretAlbum = true;
				} else if ("item_21".equals(item)) {
					to.display = true;
					to.displayGender = r.get("gender", to.displayGender);
				} else if ("item_22".equals(item)) {
					to.premium = true;
				} else if ("item_24".equals(item)) {
					to.vip = true;
				} else if ("item_28".equals(item) || "item_32".equals(item)) {
					to.vcRemain += 600;
				} else if ("item_29".equals(item)) {
					to.vcRemain += 1800;
				} else if ("item_30".equals(item)) {
					to.vcRemain += 3600;
				} else if ("item_31".equals(item)) {
					to.vcRemain += 7200;
				}
				if (to != me) {
					NotifyApi.push(b, to, 146, me.name + " gave you video chat time.", new JSONObject().put("u", String.valueOf(me.id))
							.put("name", Backend.enc(me.name)));
				}
				return Backend.ok();
			}
		});

		b.route("user/apply_discountcode", new Route() {
			public Object handle(Req r) throws Exception {
				b.member(r);
				String code = r.get("discount_code", "").trim();
				for (Discount d : db.discounts) {
					if (d.code.equalsIgnoreCase(code)) {
						return Backend.ok().put("price", Backend.enc(d.price)).put("discount_rate", Backend.enc(d.rate)).put("pay_item", d.payItem);
					}
				}
				throw new Fail("This discount code is not valid.");
			}
		});
	}
}
