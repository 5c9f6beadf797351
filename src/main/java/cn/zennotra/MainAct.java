/*
 * Fetches a small JSON document over HTTP while the activity is being created, keeping its "url"
 * and "title" fields, then shows that URL in a WebView with JavaScript and zoom enabled. The
 * chrome client shows load progress in the window title and puts the fetched title back once
 * loading finishes. The view client keeps http links inside the view and sends tel: and wtai phone
 * links to the system. The back key walks the WebView history first and asks before closing; the
 * menu offers an exit item.
 */
package cn.zennotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MainAct extends Activity {

	/**
	 * Static, so the one WebView is reachable without an instance; assigned in onCreate after
	 * loadData has run.
	 */
	public static WebView webHome;
	@SuppressWarnings("unused")
	private Menu menu;
	@SuppressWarnings("unused")
	private int menuItemId = Menu.FIRST;
	/**
	 * Lets the anonymous chrome client call setTitle and setProgress on this activity.
	 */
	final Activity activity = this;
	private String apiUrl = "http://api.example/api/client/version/getSimpleUrl.json";
	private String title = null;
	private String pageUrl = null;

	// ?cid=360_wap
	private String cid = "?cid=360_wap";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// Must run before loadUrl below, which reads pageUrl; if the fetch or parse fails, pageUrl
		// and title stay null.
		loadData();
		// 获取webView对象
		webHome = (WebView) findViewById(R.id.web);
		webHome.getSettings().setJavaScriptEnabled(true);
		// 设置webView支持缩放
		webHome.getSettings().setSupportZoom(true);
		// 设置在加载过程中显示的标题
		webHome.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scales.
				// The progress meter will automatically disappear when we reach
				// 100%
				activity.setTitle("页面加载中，请稍侯..." + progress + "%");
				// Activity progress runs from 0 to 10000 while WebView reports 0 to 100, so 50
				// becomes 5000.
				activity.setProgress(progress * 100);
				if (progress == 100) {
					activity.setTitle(title);
				}
			}
		});
		// 设置WebViewClient实现指定watView的url进入app内正常显示
		webHome.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = true;
				if (!url.startsWith("http://") && url.indexOf(":") != -1) {
					if (url.startsWith("tel:")) {// 电话号码
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (url.startsWith("wtai://wp/mc;")) {// wap电话
						pageUrl = "tel://"
								+ url.substring(13, url.length());
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(pageUrl));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						handled = false;
					}
				} else {
					try {
						view.loadUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// True for tel, wtai and http links, which are handled here; false lets the
				// WebView take the URL.
				return handled;
			}
		});
		try {
			webHome.loadUrl(pageUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 载入API
	public void loadData() {
		try {
			// The request URL is apiUrl with the cid query string appended.
			String json = getContent(apiUrl + cid);
			JSONObject jo = new JSONObject(json);
			pageUrl = jo.getString("url");
			System.out.println(pageUrl + "sssssssssss");
			// getString throws on a missing key, so if "title" is absent, pageUrl is already set
			// but title stays null.
			title = jo.getString("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 创建菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, R.string.menu_exit);
		// add()方法的四个参数，依次是：
		// 1、组别，如果不分组的话就写Menu.NONE,
		// 2、Id，这个很重要，Android根据这个Id来确定不同的菜单
		// 3、顺序，那个菜单现在在前面由这个参数的大小决定
		// 4、文本，菜单的显示文本

		return super.onCreateOptionsMenu(menu);
	}

	/* 菜单事件处理 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Matches the item id 0 added in onCreateOptionsMenu.
		case 0:
			System.exit(0);
			break;
		default:
			break;
		}

		return false;
	}

	/* 按下返回键的处理 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// A held back key has a repeat count above zero, so it skips history and reaches the
			// exit prompt.
			if (webHome.canGoBack()
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				webHome.goBack();
				return true;
			}else if(keyCode==KeyEvent.KEYCODE_BACK) {
                this.ConfirmExit();
                return true;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.onKeyDown(keyCode, event);
	}

	/* 退出确认 */
	public void ConfirmExit() {

		AlertDialog.Builder ad = new AlertDialog.Builder(MainAct.this);

		ad.setIcon(0);
		ad.setTitle(R.string.btn_title);
		ad.setMessage(R.string.btn_text);

		ad.setPositiveButton(R.string.btn_ok_text,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						MainAct.this.finish();
					}

				});

		// A null listener means Cancel only closes the dialog.
		ad.setNegativeButton(R.string.btn_cancel_text, null);

		ad.show();
	}

	/**
	 * Returns the whole body decoded as UTF-8, with every line ending in "\n", or an empty string
	 * when the response has no entity; the status code is not checked.
	 */
	private String getContent(String url) throws Exception {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		// 配置http请求超时
		HttpParams httpParams = client.getParams();
		// Allows 3 seconds to connect and 5 seconds between reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			// 这里可以使用getStatusCode这个方法，200为正常
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// 获取字符流
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						entity.getContent(), "UTF-8"), 8192);
				for (String s = reader.readLine(); s != null; s = reader.readLine()) {
					builder.append(s + "\n");
				}
				reader.close();
			}
		} finally {
			// Runs even when execute or reading throws, releasing this call's own client before
			// the exception reaches loadData.
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}

}
