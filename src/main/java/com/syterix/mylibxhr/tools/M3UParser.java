package com.syterix.mylibxhr.tools;

import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.net.URL;
import java.util.ArrayList;

/**
 * Reads an M3U/M3U8 playlist: every media line, with the duration and title of the #EXTINF before
 * it. Addresses relative to a fetched playlist are made absolute. successParser tells whether at
 * least one entry was found.
 */
public class M3UParser {
	private static final Logger Log = Logger.getLogger(M3UParser.class);

	public static class Item {
		public final String url;
		/** Seconds; -1 when not given. */
		public final double duration;
		public final String title;

		Item(String url, double duration, String title) {
			this.url = url;
			this.duration = duration;
			this.title = title;
		}
	}

	public boolean successParser = false;
	public final ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * source is the playlist text (it starts with '#' or has a line break) or the address to
	 * fetch it from. This blocks while fetching.
	 */
	public M3UParser(String source) {
		if (source == null) {
			return;
		}
		source = source.replace("\uFEFF", "").trim();
		if (source.startsWith("#") || source.contains("\n")) {
			parse(source, null);
		} else {
			xhr.xhrParameter p = new xhr.xhrParameter();
			p.url = source;
			xhr.xhrResponse response = xhr.requestToServer(p);
			if (response != null && response.code >= 200 && response.code < 300 && response.result != null) {
				parse(response.result.replace("\uFEFF", ""), source);
			}
		}
		successParser = !items.isEmpty();
		Log.info("M3UParser items=" + items.size());
	}

	private void parse(String text, String base) {
		double duration = -1;
		String title = null;
		for (String line : text.split("\r?\n|\r")) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				String info = line.substring(8);
				int comma = info.indexOf(',');
				title = comma >= 0 ? info.substring(comma + 1).trim() : null;
				String length = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
				try {
					duration = Double.parseDouble(length);
				} catch (NumberFormatException e) {
					duration = -1;
				}
			} else if (!line.isEmpty() && !line.startsWith("#")) {
				String url = line;
				if (base != null) {
					try {
						url = new URL(new URL(base), line).toString();
					} catch (Exception e) {
						Log.info("M3UParser keeps " + line + " as it is");
					}
				}
				items.add(new Item(url, duration, title));
				duration = -1;
				title = null;
			}
		}
	}
}
