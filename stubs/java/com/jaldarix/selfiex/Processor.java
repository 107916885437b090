// Stand-in for the native video/picture encoder wrapper (libencoding.so, not in the commit): every command fails with an error code.
package com.jaldarix.selfiex;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class Processor {
	public static final int ERROR_NO_ENCODER = 1;

	private final String mLibraryPath;
	private final Context mContext;

	public Processor(String libraryPath, Context context) {
		mLibraryPath = libraryPath;
		mContext = context;
	}

	public Command newCommand() {
		return new Command();
	}

	public class Command {
		private final ArrayList<String> mInputs = new ArrayList<String>();
		private boolean mScale;
		private HashMap<String, String> mMetaData = new HashMap<String, String>();

		public Command addInputPath(String path) {
			mInputs.add(path);
			return this;
		}

		public Command setScale() {
			mScale = true;
			return this;
		}

		public Command setMetaData(HashMap<String, String> metaData) {
			mMetaData = metaData;
			return this;
		}

		/** Returns 0 on success; no native encoder exists here, so nothing is written and the error code comes back. */
		public int processToOutput(String outputPath) {
			return ERROR_NO_ENCODER;
		}
	}
}
