package ice.pilots.html4;

import java.net.URL;

class RefreshThread extends Thread
{
	private ThePilot pilot;
	private int delay;
	private String url;


	// build me a refresh for the given URL from the given pilot
	// ----------------------------------------------------------------------
	RefreshThread(ThePilot pilot, String spec) {
		this.pilot = pilot;
		int sep = spec.indexOf(';');
		if (sep < 0) sep = spec.indexOf(',');
		// At least one character must come before the separator. A delay that is not a number
		// becomes 0.
		if (sep > 0) {
			try {
				delay = Integer.parseInt(spec.substring(0,sep));
			} catch (Exception e) {
				delay = 0;
			}
			spec = spec.substring(sep + 1);
		}

		int eq = spec.indexOf('=');
		if (eq > 0) {
			String name = spec.substring(0, eq).trim();
			if (name.equalsIgnoreCase("url"))
				spec = spec.substring(eq + 1);
		}

		String path = spec.trim();
		if (path.length() > 0) {
			if (path.charAt(0) == '\''  || path.charAt(0) == '"') {
				// This drops the first and last characters on the assumption that the quotes are
				// paired; a lone quote leaves an empty target, the current page.
				path = path.substring(1, Math.max(1, path.length()-1));
			}
		}

		URL url = null;
		try {
			// A bare number such as "10" sets the delay and reloads the current location.
			delay = Integer.parseInt(path);
			path = "";
			url = pilot.getCurrentLocationURL();
		} catch (Exception e) {

			url =  pilot.getDDocument().resolveURL(path);
		}
			if (url == null) {
				// A target that cannot be resolved is dropped unless it is a javascript: URL. The
				// thread is then left unnamed.
				if (!path.toLowerCase().startsWith("javascript:")) return;
				this.url = path;		// allow javascript: http refresh
			} else {
				this.url = url.toString();
			}

			setName("http-redirect in " + pilot.getPilotContext().getViewportId());
		}

	// wait for the designated time, then reset the viewport to refer to the URL
	// ----------------------------------------------------------------------
	public void run() {
		if (url == null) return;
		try {
			// The delay is in seconds.
			if (delay > 0) sleep(delay * 1000);
			// Only the thread still held in pilot.refreshThread renders, so a refresh that was replaced
			// exits. Any exception, including an interrupt, abandons the refresh.
			if (pilot.refreshThread != this) {
				return;
			}
			pilot.getPilotContext().renderContent(url, null, "_self");
		} catch (Exception e) {
		}
	}
}
