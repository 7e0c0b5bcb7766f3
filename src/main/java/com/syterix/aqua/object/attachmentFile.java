package com.syterix.aqua.object;

import java.io.File;

/**
 * A local file to upload as an aqua object, with its kind (e.g. "other") and its name.
 */
public class attachmentFile {
	public final File file;
	public final String type;
	public final String name;

	public attachmentFile(File file, String type, String name) {
		this.file = file;
		this.type = type;
		this.name = name;
	}
}
