package com.syterix.mylibbase.file;

import java.util.Locale;

public class MediaFile {
	private static final String IMAGE = ",jpg,jpeg,png,gif,bmp,webp,";
	private static final String AUDIO = ",mp3,wav,aac,m4a,ogg,flac,amr,pcm,";
	private static final String VIDEO = ",mp4,3gp,mkv,avi,ts,m3u8,flv,mov,wmv,";

	/**
	 * "image", "audio" or "video" by the extension of the url's path (query and fragment left
	 * out), "" for anything else. Never null.
	 */
	public static String getMediaType(String url) {
		if (url == null) {
			return "";
		}
		String path = url.split("[?#]", 2)[0];
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return "";
		}
		String ext = "," + path.substring(dot + 1).toLowerCase(Locale.ROOT) + ",";
		if (IMAGE.contains(ext)) {
			return "image";
		} else if (AUDIO.contains(ext)) {
			return "audio";
		} else if (VIDEO.contains(ext)) {
			return "video";
		}
		return "";
	}
}
