/*
 * Makes CheckMachineCode.isHasRight return true for any activity, so a test that installs this
 * shadow starts past the licence check.
 */
package com.evmelin.ebookReader.testsupport;

import android.app.Activity;

import com.evmelin.dreye.CheckMachineCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test scope only: lets a test begin behind the licence check, as if the key had passed. Tests use
 * it with @Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye").
 */
@Implements(CheckMachineCode.class)
public class ShadowCheckMachineCode {
	@Implementation
	public static boolean isHasRight(Activity activity) {
		return true;
	}
}
