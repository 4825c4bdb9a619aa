package com.galdatra.main;

import android.content.Context;
import android.webkit.WebView;

public final class AppWebView extends WebView {
		
	public DocumentView overlay;
	public ImageItem pageState;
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
    	pageState.pageStarted = false;
    	pageState.loading = true;
        if (overlay.isEditing()) overlay.invalidate();
        client.loadFailed = false;
        super.loadUrl(url);
    }
    
}
