/*
 * Opens a native context once at construction, in FIPS mode or not, and keeps its handle. Version
 * and install path come from passing that handle and a selector code to CTX_getValue.
 */
package com.ibm.crypto.plus.provider.icc;

class ICCContext {

	/**
	 * Selector codes for CTX_getValue; the test shows an unknown code such as 99 throws
	 * ICCException.
	 */
	static final int ICC_VERSION = 1;
	static final int ICC_INSTALL_PATH = 2;

	private final long handle;
	private final boolean fips;

	ICCContext(boolean fips) throws ICCException {
		this.fips = fips;
		handle = NativeInterface.initializeICC(fips);
	}

	long getHandle() {
		return handle;
	}

	boolean isFIPS() {
		return fips;
	}

	String getICCVersion() throws ICCException {
		return NativeInterface.CTX_getValue(handle, ICC_VERSION);
	}

	String getICCInstallPath() throws ICCException {
		return NativeInterface.CTX_getValue(handle, ICC_INSTALL_PATH);
	}
}
