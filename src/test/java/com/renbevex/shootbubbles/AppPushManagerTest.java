/*
 * Runs AppPushManager end to end against the local push server. Launch fetches the config, then
 * the icon and the interstitial image it names. The tests then check the badge, the dialog, the
 * interstitial and the popup count saved in the activity's preferences. Each test may rewrite the
 * config's type attribute with editConfig before launch, then play rounds through the JNI entry
 * point and drain the main looper. ShadowAppPushManager.dialogsShown counts the dialogs shown.
 */
package com.renbevex.shootbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppPushManagerTest extends GameTestCase {
	private static final String ICON = "/images/promo_icon-mdpi.png";
	private static final String INTERSTITIAL = "/images/promo_interstitial-mdpi.png";
	private static final String MARKET_URL = "market://details?id=com.example.bubblegarden";

	/**
	 * Polls up to 200 times at 10 ms each, about two seconds, running main-thread work between
	 * sleeps. It returns either way, so a badge that is still visible is reported by the caller's
	 * assert.
	 */
	private void awaitBadgeFlash() throws InterruptedException {
		for (int i = 0; i < 200 && badge().getVisibility() == View.VISIBLE; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The looper is idled after the click so the button's handler, and anything it posts, has run
	 * before the test checks.
	 */
	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call stands for one finished round. The looper is idled only once, at the end, so
	 * dialogs or views posted by the calls appear then.
	 */
	private void playRounds(int rounds) {
		for (int i = 0; i < rounds; ++i) {
			AppPushManager.tryToShowAppPushDialogOrInterstitialViewJni();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * -1 means no count has been saved.
	 */
	private int savedPopupCount(GameActivity activity) {
		return activity.getPreferences(Context.MODE_PRIVATE).getInt("com.example.bubblegarden3", -1);
	}

	@Test
	public void launchFetchesConfigAndIconAndFlashesTheBadge() throws Exception {
		GameActivity activity = launch();

		// CONFIG has no leading slash, so one is added to match the logged path. The order is
		// config, then icon, then interstitial.
		assertEquals(Arrays.asList("/" + CONFIG, ICON, INTERSTITIAL), server.getRequestedPaths());
		assertTrue(new File(activity.getFilesDir(), "promo_icon-mdpi.png").isFile());
		assertNotNull(badge());
		awaitBadgeFlash();
		assertEquals(View.INVISIBLE, badge().getVisibility());
	}

	@Test
	public void badgeTapShowsDialogAndDownloadEndsThePush() {
		GameActivity activity = launch();
		badge().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bubble Garden", shadowOf(dialog).getTitle().toString());
		assertEquals("Get it free", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(1, ShadowAppPushManager.dialogsShown);
		// The count is saved as soon as the dialog shows, before any button is pressed; the
		// download button then raises it to 2.
		assertEquals(1, savedPopupCount(activity));

		// The positive button starts an ACTION_VIEW on the market URL.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MARKET_URL, market.getDataString());
		assertEquals(2, savedPopupCount(activity));
	}

	@Test
	public void cancelledDialogIsNotShownAgainThisSession() throws Exception {
		// Only the type attribute changes. After "Not now" the count stays at 1, and three more
		// rounds in the same process open no further dialog.
		editConfig("type=\"1\"", "type=\"3\"");
		GameActivity activity = launch();
		badge().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

		playRounds(3);
		assertEquals(1, ShadowAppPushManager.dialogsShown);
		assertEquals(1, savedPopupCount(activity));
	}

	@Test
	public void everyThirdRoundShowsTheDialog() throws Exception {
		editConfig("type=\"1\"", "type=\"2\"");
		launch();

		// Two rounds show nothing, and the third shows the dialog. With this config no badge is
		// added.
		playRounds(2);
		assertEquals(0, ShadowAppPushManager.dialogsShown);
		playRounds(1);
		assertEquals(1, ShadowAppPushManager.dialogsShown);
		assertNull(badge());
	}

	@Test
	public void thirdRoundShowsInterstitialWhoseImageOpensTheMarket() throws Exception {
		editConfig("type=\"1\"", "type=\"6\"");
		GameActivity activity = launch();
		assertTrue(new File(activity.getFilesDir(), "promo_interstitial-mdpi.png").isFile());

		playRounds(3);
		assertEquals(0, ShadowAppPushManager.dialogsShown);
		// Child 0 of the background is the image. settle(), not a plain idle, drains both
		// background tasks and main-thread posts before the market intent is read.
		interstitial().getChildAt(0).performClick();
		settle();

		assertEquals(MARKET_URL, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(2, savedPopupCount(activity));
		assertNull(interstitial());
	}

	@Test
	public void startupInterstitialShowsAtLaunchAndBackKeyHidesIt() throws Exception {
		editConfig("type=\"1\"", "type=\"8\"");
		launch();
		// The first launch only downloads the image. The relaunch, in a fresh process, finds it on
		// disk and shows the interstitial at once.
		assertNull(interstitial());

		GameActivity activity = relaunch();
		assertNotNull(interstitial());
		// Back hides the interstitial without finishing the activity. After that, the manager no
		// longer consumes the back key.
		activity.onBackPressed();
		settle();
		assertNull(interstitial());
		assertFalse(activity.isFinishing());
		assertFalse(AppPushManager.getInstance().onBackkeyPressed());
	}

	@Test
	public void closeButtonHidesTheInterstitial() throws Exception {
		editConfig("type=\"1\"", "type=\"12\"");
		launch();
		relaunch();

		// Child 1 is the close button. Once it is closed, three rounds in that session bring no
		// interstitial back.
		interstitial().getChildAt(1).performClick();
		settle();
		assertNull(interstitial());
		playRounds(3);
		assertNull(interstitial());
	}

	@Test
	public void interstitialWithoutItsImageLeavesTheBackKeyToTheGame() throws Exception {
		editConfig("type=\"1\"", "type=\"4\"");
		// With the image missing on the server, nothing shows, and the back key goes on to the
		// activity, which finishes.
		new File(serverRoot.getRoot(), INTERSTITIAL).delete();
		GameActivity activity = launch();

		playRounds(3);
		assertNull(interstitial());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void promotedAppAlreadyInstalledIsNotPushed() {
		PackageInfo promoted = new PackageInfo();
		promoted.packageName = "com.example.bubblegarden";
		// Robolectric's package manager now reports the promoted package as installed, so neither
		// the badge nor the dialog appears.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(promoted);
		launch();

		assertNull(badge());
		playRounds(3);
		assertEquals(0, ShadowAppPushManager.dialogsShown);
	}

	@Test
	public void configWithoutXmlHeaderChangesNothing() throws Exception {
		// Without the XML declaration only the config is requested: no image is fetched and no
		// badge is added.
		editConfig("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		launch();

		assertEquals(Arrays.asList("/" + CONFIG), server.getRequestedPaths());
		assertNull(badge());
	}

	@Test
	public void missingConfigChangesNothing() {
		new File(serverRoot.getRoot(), CONFIG).delete();
		launch();

		assertEquals(Arrays.asList("/" + CONFIG), server.getRequestedPaths());
		assertNull(badge());
	}

	@Test
	public void noNetworkFetchesNothing() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, no request reaches the server at all.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();

		assertTrue(server.getRequestedPaths().isEmpty());
		assertNull(badge());
	}

	@Test
	public void configIsNotFetchedAgainWithinTheRedownloadInterval() {
		launch();
		// Stopping and restarting the activity in the same process does not fetch the config
		// again. The request list keeps the three requests from launch.
		controller.pause().stop().start().resume();
		settle();

		assertEquals(Arrays.asList("/" + CONFIG, ICON, INTERSTITIAL), server.getRequestedPaths());
	}

	@Test
	public void iconThatIsNotAnImageIsDeleted() throws Exception {
		// startHost set ShadowBitmapFactory to refuse invalid data, so these bytes do not decode.
		// The saved icon file is then removed and no badge is added.
		Files.write(new File(serverRoot.getRoot(), ICON).toPath(), "not an image".getBytes());
		GameActivity activity = launch();

		assertFalse(new File(activity.getFilesDir(), "promo_icon-mdpi.png").exists());
		assertNull(badge());
	}

	@Test
	public void iconNameLeavingTheFilesDirIsRefused() throws Exception {
		editConfig("name=\"promo_icon\"", "name=\"../../promo_icon\"");
		launch();

		// The icon whose name leaves the files dir is never requested, while the interstitial
		// still is.
		assertEquals(Arrays.asList("/" + CONFIG, INTERSTITIAL), server.getRequestedPaths());
		assertNull(badge());
	}
}
