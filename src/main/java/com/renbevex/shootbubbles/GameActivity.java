/*
 * The game's activity. Once the engine's onCreate has run, it creates the push, ads and billing
 * managers and hands lifecycle calls, activity results and the back key to them. The managers are
 * created in onCreate, so they exist before onStart asks AppPushManager for its instance. Activity
 * results and back presses reach the base activity only when the manager does not handle them.
 */
package com.renbevex.shootbubbles;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppPushManager.createInstance(this);
		AdsManager.createInstance(this);
		GooglePlayIABManager.createInstance(this);
		GooglePlayIABManager.getInstance().initialize();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppPushManager.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		// The push manager is told before super.onStop, while the activity is still started.
		AppPushManager.getInstance().onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AppPushManager.getInstance().onDestroy();
		// Afterwards GooglePlayIABManager.getInstance() is null, and purchase requests return
		// false, as GameActivityTest checks.
		GooglePlayIABManager.getInstance().destroyInstance();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!GooglePlayIABManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (!AppPushManager.getInstance().onBackkeyPressed()) {
			super.onBackPressed();
		}
	}
}
