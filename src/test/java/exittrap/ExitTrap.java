/*
 * Installs itself as the security manager for one action. It allows every permission but turns
 * System.exit into Exit, which statusOf catches and returns before removing the manager.
 */
package exittrap;

import java.security.Permission;

/**
 * Turns System.exit into an exception that carries its status, so that a test can see how the
 * app ends. It lives outside the instrumented package com.WelbeRen on purpose.
 */
public class ExitTrap extends SecurityManager {
	public static class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		throw new Exit(status);
	}

	/**
	 * Runs the action and returns the status it exits with; fails when it does not exit.
	 */
	public static int statusOf(Runnable action) {
		System.setSecurityManager(new ExitTrap());

		try {
			action.run();
		}
		catch(Exit exit) {
			return exit.status;
		}
		finally {
			System.setSecurityManager(null);
		}

		throw new AssertionError("the app did not exit");
	}
}
