package com.galdatra.main;

import android.content.Context;
import android.webkit.WebView;

public final class AppWebView extends WebView {
		
	public DocumentView documentView;
	public ImageItem shortcut;
	public PageWebViewClient client;

	public AppWebView(Context context) {
		super(context);
        client = new PageWebViewClient(GaldatraStorage.app);
	    client.webView = this;
        setWebViewClient(client);
	}

	/**
	 * The flags are set before loading; onPageStarted sets pageStarted again and onPageFinished
	 * clears loading. loadFailed is reset so an earlier error does not carry over.
	 */
	public final void loadPage(String url) {
    	shortcut.pageStarted = false;
    	shortcut.loading = true;
        if (documentView.isDesktopShown()) documentView.invalidate();
        client.loadFailed = false;
        super.loadUrl(url);
    }
    
}
