// Stand-in for the game's native library (cross-promotion side): a Robolectric shadow of AppPushManager's
// native method, counting the push dialogs the native game is told of.
package com.renbevex.shootbubbles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppPushManager.class)
public class ShadowAppPushManager {
	public static int dialogsShown;

	@Implementation
	protected static void nativeOnAppPushDialogShowUp() {
		dialogsShown++;
	}
}
