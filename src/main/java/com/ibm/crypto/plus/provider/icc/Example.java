package com.ibm.crypto.plus.provider.icc;

import java.util.HexFormat;

public class Example {

	public static void main(String[] args) throws Exception {
		ICCContext context = new ICCContext(false);
		NativeInterface.checkInstall(context);
		NativeInterface.checkVersion(context);
		System.out.println("ICC version " + context.getICCVersion()
				+ " installed in " + context.getICCInstallPath());
		long handle = context.getHandle();
		long digest = NativeInterface.DIGEST_create(handle, "SHA256");
		for (String arg : args) {
			byte[] data = arg.getBytes("UTF-8");
			NativeInterface.DIGEST_update(handle, digest, data, 0, data.length);
			System.out.println(HexFormat.of().formatHex(
					NativeInterface.DIGEST_digest(handle, digest)) + "  " + arg);
		}
		NativeInterface.DIGEST_delete(handle, digest);
	}
}
