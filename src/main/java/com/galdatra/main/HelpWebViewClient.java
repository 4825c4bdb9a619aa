/*
 * Watches resources requested by the help web view; when one of two fixed addresses is requested,
 * loading stops and a matching page opens in an external viewer through an ACTION_VIEW intent.
 * Each finished page URL is stored in GaldatraStorage.lastHelpUrl.
 */
package com.galdatra.main;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class HelpWebViewClient extends WebViewClient {
	final WebView1 owner;
	
	HelpWebViewClient(WebView1 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onLoadResource(WebView webview, String url) {
        boolean isHome = url.equals("http://www.vendor.example/");
        if (isHome || url.equals("http://translation-help.example/")) {
            // Stopping first keeps the redirected page out of the in-app view.
            owner.webView.stopLoading();
            Uri uri = Uri.parse(isHome ? "http://www.vendor.example/" : "http://vendor.example/help_2_en.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            owner.startActivity(intent);
            Log.e("--------", "found");
        }
    }

    @Override
    public final void onPageFinished(WebView webview, String url) {
        // The last finished URL is kept in GaldatraStorage.lastHelpUrl.
        GaldatraStorage.lastHelpUrl = url;
    }
}
