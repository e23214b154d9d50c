package net.rd.android.membercentric;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name for cloud-to-device messages, namespaced by the application ID.
		 */
		public static final String C2D_MESSAGE = "net.rd.android.membercentric.kasa.permission.C2D_MESSAGE";
	}
}
