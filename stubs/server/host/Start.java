// The start: runs the app under Robolectric (its host here) against the backend stand-in, from the manifest's
// launcher activity on, printing what each screen shows as the app hands on. Run: see README.
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Backend backend = Host.startBackend();
		System.out.println("backend stand-in on " + backend.baseUrl());
		Host.bindStore();
		Activity screen = Host.launch();
		for (int i = 0; i < 10 && screen != null; i++) {
			System.out.println("== " + screen.getClass().getSimpleName());
			System.out.print(Host.screen(screen));
			Host.idle(3000);
			System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : " (after 3 s)"));
			System.out.print(Host.screen(screen));
			Intent next = Host.nextStarted();
			screen = next == null ? null : Host.start(next);
		}
		backend.stop();
	}
}
