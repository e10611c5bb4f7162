package com.landatia.sdk.ble;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f020018;
	}

	public static final class string {
		public static final int app_name = 0x7f060001;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f080000;

		/** Application theme. */
		public static final int AppTheme = 0x7f080001;
	}
}
