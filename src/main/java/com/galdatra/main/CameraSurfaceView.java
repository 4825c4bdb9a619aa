/*
 * Hosts a camera preview surface whose lifecycle callbacks open, attach and release the device
 * camera kept in the shared static preview object. surfaceCreated opens the camera and binds it to
 * this surface's holder, surfaceChanged passes the new size to preview.setupPreview, and
 * surfaceDestroyed stops any running preview and releases the camera. The static preview field
 * must be set before the surface is created, since every callback dereferences it.
 * findBestPreviewSize is a static helper that picks a size from a list of camera sizes.
 */
package com.galdatra.main;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

final class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Never assigned in this class, yet all three surface callbacks dereference it, so it must be
     * set before the surface appears.
     */
    public static CameraPreview preview;
    SurfaceHolder holder;

    CameraSurfaceView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        // The surface type camera preview draws into.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    // Prefers sizes within 0.05 of the target aspect ratio with the closest height,
    // otherwise falls back to the closest height alone.
    public static Camera.Size findBestPreviewSize(List list, int width, int height) {
        double bestDiff = Double.MAX_VALUE;
        // Example: a 800x480 target gives a ratio of about 1.667, so a 640x480 size (1.333) is
        // rejected in the first pass while 800x480 is accepted; a null or empty list returns null.
        double targetRatio = (double)width / height;
        Camera.Size size = null;
        if (list != null) {
            double heightDiff = Double.MAX_VALUE;
            size = null;
            
            final Iterator iterator = list.iterator();
            
            while (iterator.hasNext()) {
                final Camera.Size candidate = (Camera.Size)iterator.next();
                // The negated > test accepts a ratio difference of exactly 0.05, and the strict <
                // keeps the first of several equally close heights.
                if (!(Math.abs((double)candidate.width / candidate.height - targetRatio) > 0.05) && Math.abs(candidate.height - height) < heightDiff) {
                    heightDiff = Math.abs(candidate.height - height);
                    size = candidate;
                }
            }
            
            if (size == null) {
                final Iterator iterator2 = list.iterator();
                while (iterator2.hasNext()) {
                    final Camera.Size candidate = (Camera.Size)iterator2.next();
                    if (Math.abs(candidate.height - height) < bestDiff) {
                        bestDiff = Math.abs(candidate.height - height);
                        size = candidate;
                    }
                }
            }
        }
        return size;
    }

    public final void showToast(int resId) {
        Toast.makeText(getContext(), (String)getResources().getText(resId), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        preview.setupPreview(width, height);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Camera.open returns null when there is no back camera, and throws when another app holds
        // it. Both, and a failed setPreviewDisplay, are handled the same way: no_camera toast, then
        // preview.cancel().
        try {
            preview.camera = Camera.open();
        } catch (RuntimeException ex) {
            preview.camera = null;
        }
        if (preview.camera != null) {
            try {
                preview.camera.setPreviewDisplay(holder);
            }
            catch (IOException ex) {
                // The camera is released before the field is nulled, and that null then drives the
                // toast and cancel below.
                preview.camera.release();
                preview.camera = null;
            }
        }
        if (preview.camera == null) {
            showToast(R.string.no_camera);
            preview.cancel();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (preview.previewing) {
            preview.camera.stopPreview();
        }
        // Cleared unconditionally so a later surface never thinks a preview is still running.
        preview.previewing = false;
        if (preview.camera != null) {
            preview.camera.release();
            preview.camera = null;
        }
    }
}
