/*
 * Tracks each load started by AppWebView.loadPage. loadPage clears pageStarted and loadFailed,
 * onPageStarted sets pageStarted, and onReceivedError sets loadFailed. onPageFinished then reads
 * both flags for the shortcut held by webView. webView must be set before any callback, because
 * every callback reads its shortcut. Link taps never navigate inside the WebView and go to an
 * outside viewer through the activity.
 */
package com.galdatra.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Follows loads for webView.shortcut: a success saves a thumbnail, a failure with no thumbnail
 * removes the shortcut.
 */
public final class PageWebViewClient extends WebViewClient {
		
	public AppWebView webView;
	public boolean loadFailed;
	
	/**
	 * Held weakly so the client does not keep the activity reachable. Once it is collected, links
	 * are ignored.
	 */
	protected WeakReference activityRef;

	public PageWebViewClient(Activity activity) {
    	activityRef = new WeakReference(activity);
	}

    @Override public final void onPageFinished(WebView view, String url) {
    	ImageItem imageItem = webView.shortcut;
		imageItem.loading = false;
        DocumentView documentView = webView.documentView;
        if (documentView.isDesktopShown()) documentView.invalidate();
    	// pageStarted is set only in onPageStarted.
    	if (imageItem.pageStarted) {
        	if (loadFailed) {
        		File thumbnailFile = new File(imageItem.thumbnailPath);
        		// An existing thumbnail keeps the shortcut even when the load failed.
        		if (!thumbnailFile.exists()) {
        			GaldatraStorage.removeShortcut(documentView.getContext(), imageItem);
        			GaldatraStorage.showPictureToast(R.drawable.icon_invalid, documentView.getContext());
        		}
        	}
	    	else {
		    	Picture picture = view.capturePicture();
		    	if (picture != null) {
			        int width = picture.getWidth();
			        int height = picture.getHeight();
			        // Skips empty pictures, where either side is 0.
			        if (width * height > 0) {
			        	Bitmap snapshot;
			        	try {
					        // Keeps a square from the top of the page, width by the smaller side.
					        // A 1080x3000 page gives a 1080x1080 thumbnail.
					        snapshot = Bitmap.createBitmap(width, width < height ? width : height, Bitmap.Config.ARGB_8888);
			        	} catch (OutOfMemoryError e) {
			        		// Gives up without a thumbnail. loading is already cleared above.
			        		return;
			        	}
			            picture.draw(new Canvas(snapshot));
			            GaldatraStorage.saveBitmap(snapshot, imageItem.thumbnailPath);
			            webView.clearView();
			            imageItem.thumbnailSaved = imageItem.thumbnailChanged = true;
			        }
		    	}
		    	if (documentView.isDesktopShown()) documentView.invalidate();
	    	}
    	}
    }

    @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    	webView.shortcut.pageStarted = true;
    }

    @Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	loadFailed = true;
	}

    // Links are opened outside the app
    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    	try {		
            Activity activity = (Activity)activityRef.get();
            if (activity != null) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    	} catch (RuntimeException e) {
    	}
        // Returning true stops the WebView from loading the link itself. A failure to start the
        // outside viewer, such as no app for the link, is ignored.
        return true;
    }
    
}
