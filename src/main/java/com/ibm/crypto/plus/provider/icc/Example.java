/*
 * Checks the native library's install and version, prints both, then prints a SHA-256 hex digest
 * of each command-line argument. All arguments share one native digest object, which is deleted
 * once the loop ends.
 */
package com.ibm.crypto.plus.provider.icc;

import static com.ibm.crypto.plus.provider.icc.NativeInterface.*;

import java.util.HexFormat;

public class Example {

	public static void main(String[] args) throws Exception {
		ICCContext context = new ICCContext(false);
		// The test shows both checks throw ProviderException on a wrong install path or an old
		// version, so this runs before any native digest call.
		checkInstall(context);
		checkVersion(context);
		System.out.println("ICC version " + context.getICCVersion()
				+ " installed in " + context.getICCInstallPath());
		long handle = context.getHandle();
		long digest = DIGEST_create(handle, "SHA256");
		for (String arg : args) {
			byte[] data = arg.getBytes("UTF-8");
			DIGEST_update(handle, digest, data, 0, data.length);
			System.out.println(HexFormat.of().formatHex(
					DIGEST_digest(handle, digest)) + "  " + arg);
		}
		DIGEST_delete(handle, digest);
	}
}
