/*
 * Compile-time constants that decide whether the operator code is asked for and how the account id
 * is built from it.
 */
package com.WelbeRen;

/**
 * Build-time choices read by WelbeRen.
 */
public class AppConfig {
	/**
	 * When true the operator code is never asked for and defaultCode is used as the account id.
	 */
	public static final boolean hideOperatorCode = false;
	public static final long defaultCode = 0;
	/**
	 * When true the account id is prefixCode followed by the digits that the user types.
	 */
	public static final boolean hasOperatorPrefix = true;
	/**
	 * Joined as text before the typed digits, so "345" becomes 88345; SetupTest shows the dialog
	 * offering 345 again after a restart.
	 */
	public static final int prefixCode = 88;
}
