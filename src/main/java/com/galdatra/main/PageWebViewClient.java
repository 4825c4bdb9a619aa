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
 * Follows loads for webView.pageState: a success saves a thumbnail, a failure with no thumbnail
 * removes the shortcut.
 */
public final class PageWebViewClient extends WebViewClient {
		
	public AppWebView webView;
	public boolean loadFailed;
	
	/**
	 * A weak reference, so this client does not keep the activity from being collected.
	 */
	protected WeakReference activityRef;

	public PageWebViewClient(Activity a) {
    	activityRef = new WeakReference(a);
	}

    @Override public final void onPageFinished(WebView view, String url) {
    	ImageItem imageItem = webView.pageState;
		imageItem.loading = false;
        DocumentView overlay = webView.overlay;
        if (overlay.isEditing()) overlay.invalidate();
    	// pageStarted is set only in onPageStarted.
    	if (imageItem.pageStarted) {
        	if (loadFailed) {
        		File f = new File(imageItem.thumbnailPath);
        		// A failed load keeps the shortcut when an older thumbnail exists.
        		if (!f.exists()) {
        			GaldatraStorage.removeShortcut(overlay.getContext(), imageItem);
        			GaldatraStorage.showPictureToast(R.drawable.icon_invalid, overlay.getContext());
        		}
        	}
	    	else {
		    	Picture current = view.capturePicture();
		    	if (current != null) {
			        int width = current.getWidth();
			        int height = current.getHeight();
			        // Skips empty pictures.
			        if (width * height > 0) {
			        	Bitmap snapshot;
			        	try {
					        // Height is capped at the width, so the snapshot is at most square,
					        // taken from the top of the page. On OutOfMemoryError no thumbnail is
					        // saved and the flags stay unchanged.
					        snapshot = Bitmap.createBitmap(width, width < height ? width : height, Bitmap.Config.ARGB_8888);
			        	} catch (OutOfMemoryError e) {
			        		return;
			        	}
			            Canvas c = new Canvas(snapshot);
			            current.draw(c);
			            GaldatraStorage.saveBitmap(snapshot, imageItem.thumbnailPath);
			            webView.clearView();
			            imageItem.thumbnailSaved = imageItem.thumbnailChanged = true;
			        }
		    	}
		    	if (overlay.isEditing()) overlay.invalidate();
	    	}
    	}
    }

    @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    	webView.pageState.pageStarted = true;
    }

    @Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	// Only flags the error; onPageFinished acts on it.
    	loadFailed = true;
	}

    // Links are opened outside the app
    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Returning true keeps this view from loading the link. A RuntimeException, such as no app
    	// to handle it, is ignored.
    	try {		
            Activity a = (Activity)activityRef.get();
            if (a != null) a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    	} catch (RuntimeException e) {
    	}
        return true;
    }
    
}
