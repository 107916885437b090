// Stand-in for Facebook's sign-in service (m.facebook.com's login page, graph.facebook.com), plainly: the device
// reaches it through the host's network. Its accounts are those a test adds (Db.addFbAccount).
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import backend.Backend.Fail;
import backend.Backend.Media;
import backend.Backend.Req;
import backend.Backend.Route;
import backend.Db.FbAccount;

public class FacebookApi {

	static void register(final Backend b) {
		final Db db = b.db;

		// The login page signs in the device's account and redirects with a token it issued and its lifetime (s).
		b.route("v2.2/dialog/oauth", new Route() {
			public Object handle(Req r) throws Exception {
				FbAccount a = db.fbAccounts.get(db.fbDevice);
				if (a == null) {
					throw new Fail("No Facebook account is signed in on this device.");
				}
				String token = db.newKey();
				db.fbTokens.put(token, a.id);
				return new URI(r.get("redirect_uri") + "#access_token=" + token + "&expires_in=5184000");
			}
		});

		b.route("v2.2/me", new Route() {
			public Object handle(Req r) throws Exception {
				FbAccount a = db.fbAccount(r.get("access_token"));
				if (a == null) {
					JSONObject error = new JSONObject().put("message", "Invalid OAuth access token.").put("type", "OAuthException");
					return new JSONObject().put("error", error.put("code", 190));
				}
				return new JSONObject().put("id", a.id).put("name", a.firstName + " " + a.lastName).put("first_name", a.firstName)
						.put("last_name", a.lastName).putOpt("email", a.email);
			}
		});

		// The other Graph paths the SDK calls on its own (the app's settings, install events).
		b.route("v2.2/*", new Route() {
			public Object handle(Req r) {
				return new JSONObject();
			}
		});

		b.route("*/picture", new Route() {
			public Object handle(Req r) throws Exception {
				BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
				image.getGraphics().fillRect(0, 0, 50, 50);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				return new Media("image/png", out.toByteArray());
			}
		});
	}
}
