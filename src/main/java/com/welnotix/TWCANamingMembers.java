/*
 * Loads a native library once per instance, tracked by the loaded flag, and exposes one native
 * method, getM2, which needs a successful load first.
 */
package com.welnotix;

import logapi.Logger;
import logapi.LoggerFactory;

public class TWCANamingMembers {
	public static final Logger log = LoggerFactory.getLogger(TWCANamingMembers.class);

	public native String getM2();

	public boolean loaded = false;

	public void loadNativeLibrary() {
		if (loaded)
			return;
		try {
			System.loadLibrary("namingmenbers");
			loaded = true;
		} catch (Exception e) {
			log.error("load Exception," + e.getMessage(), e);
		}
	}

}
