package com.dordarix;

import dalvik.system.CloseGuard;

import directory.DirectoryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the company directory stand-in server, points the server setting at it and
 * launches the app's launcher screen, then carries out the steps given as -Dsteps, separated by
 * ";": "tap TEXT", "type N TEXT", "back", "wait SECONDS", "server off". It prints each screen.
 * Run it with: mvn -q test -Dtest=Start [-Dsteps="..."]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The read-out shows the screens, without the host's reports of unclosed cursors
		CloseGuard.setEnabled(false);
		DirectoryServer server = new DirectoryServer();
		Phone phone = new Phone();
		phone.prefs().edit().putString(DordarixAPI.SERVER_SETTING, server.url()).commit();
		phone.launch();
		System.out.println(phone.screen());
		// Without -Dsteps, splitting "" gives one empty step, which is skipped.
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			// A limit of 3 keeps the TEXT of "type N TEXT" whole, spaces included.
			String[] words = step.split(" ", 3);
			if (step.isEmpty()) {
				continue;
			} else if (words[0].equals("tap")) {
				// substring(4) drops "tap ", so the tapped text may hold spaces.
				phone.tap(step.substring(4));
			} else if (words[0].equals("type")) {
				// "type N" with no text types an empty string.
				phone.type(Integer.parseInt(words[1]), words.length > 2 ? words[2] : "");
			} else if (step.equals("back")) {
				phone.back();
			} else if (words[0].equals("wait")) {
				phone.waitSeconds(Integer.parseInt(words[1]));
			} else if (step.equals("server off")) {
				server.stop();
			} else {
				throw new IllegalArgumentException("Unknown step: " + step);
			}
			System.out.println("> " + step + "\n" + phone.screen());
		}
		server.stop();
	}
}
