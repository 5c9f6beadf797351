/*
 * Robolectric tests that start the app's launcher activity and check its WebView home screen: the
 * page and title fetched from the channel version API, how links are routed, the options menu and
 * the back key. Each test builds the activity through launch(), then reaches the WebView through
 * the static MainAct.webHome and calls its shadowed clients directly instead of loading real
 * pages. Only the first test starts the local VersionApi server; the others run with nothing
 * answering on the API port.
 */
package cn.zennotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

	// as a launcher does: the package's launch intent names the activity to start
	static MainAct launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.zennotra");
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume; the cast throws
		// ClassCastException if the launcher activity is not a MainAct.
		return (MainAct) Robolectric.buildActivity(main, intent).setup().get();
	}

	@Test
	public void launchLoadsChannelPageAndTitle() throws Exception {
		Properties channels = new Properties();
		// The expected URL and title are read from the same file the server answers with, so
		// changing that data needs no change here.
		channels.load(new FileReader("stubs/channels.properties", StandardCharsets.UTF_8));
		HttpServer api = VersionApi.start("stubs/channels.properties", 80);
		try {
			MainAct main = launch();
			WebView web = MainAct.webHome;
			assertTrue(web.getSettings().getJavaScriptEnabled());
			assertTrue(web.getSettings().supportZoom());
			// Only the 360_wap entry is checked, so this test expects the app to ask the API for
			// that channel.
			assertEquals(channels.getProperty("360_wap.url"), shadowOf(web).getLastLoadedUrl());
			// Calling the chrome client by hand stands in for page progress: at 40 the title shows
			// the loading message with the percentage, and at 100 it becomes the channel title.
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
			assertEquals("页面加载中，请稍侯...40%", main.getTitle());
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			assertEquals(channels.getProperty("360_wap.title"), main.getTitle());
		} finally {
			// Stopping in finally removes the server even after a failed assertion, since
			// apiUnreachableStartsWithNoPage expects nothing to be listening.
			api.stop(0);
		}
	}

	@Test
	public void apiUnreachableStartsWithNoPage() throws Exception {
		// With no API reachable, the activity stays open and loads no URL.
		assertFalse(launch().isFinishing());
		assertNull(shadowOf(MainAct.webHome).getLastLoadedUrl());
	}

	@Test
	public void linksLoadInViewOrDial() throws Exception {
		MainAct main = launch();
		WebView web = MainAct.webHome;
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.example/a"));
		assertEquals("http://m.example/a", shadowOf(web).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "tel://10086"));
		// getNextStartedActivity takes the intent off the queue, so each check sees only the
		// intent started by the link just before it.
		assertView("tel://10086", shadowOf(main).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
		assertView("tel:10086", shadowOf(main).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "wtai://wp/mc;10010"));
		assertView("tel://10010", shadowOf(main).getNextStartedActivity());
		// Returning false leaves mailto links to the WebView, and the null below shows that no
		// activity was started.
		assertFalse(client.shouldOverrideUrlLoading(web, "mailto:a@m.example"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	@Test
	public void menuHoldsExit() throws Exception {
		MainAct main = launch();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(0, menu.getItem(0).getItemId());
		assertEquals(main.getString(R.string.menu_exit), menu.getItem(0).getTitle());
	}

	@Test
	public void backKeyGoesBackElseAsksToExit() throws Exception {
		MainAct main = launch();
		// Two history entries make canGoBack true, so the back key goes back one page instead of
		// asking to exit.
		shadowOf(MainAct.webHome).pushEntryToHistory("http://m.example/a");
		shadowOf(MainAct.webHome).pushEntryToHistory("http://m.example/b");
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(MainAct.webHome).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With the history cleared, back opens the exit dialog. The loop clicks cancel first,
		// which must leave the activity running (checked on the next pass), and then OK, which
		// finishes it.
		MainAct.webHome.clearHistory();
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.btn_title), shadowOf(dialog).getTitle());
			assertEquals(main.getString(R.string.btn_text), shadowOf(dialog).getMessage());
			assertEquals(main.getString(R.string.btn_ok_text), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			assertEquals(main.getString(R.string.btn_cancel_text), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
			assertFalse(main.isFinishing());
			dialog.getButton(button).performClick();
			// Idling the main looper runs the work the click posted to the main thread before the
			// next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(main.isFinishing());
	}
}
