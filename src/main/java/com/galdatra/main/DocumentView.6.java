package com.galdatra.main;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class DocumentView extends View {

   final Galdatra activity;
   int currentFrameIndex;
   private float anchor;
   private float downX;
   private float downY;
   private float lastX;
   private float lastY;
   public float scaleFactor;
   private boolean dragging;
   private int tapX;
   private int tapY;
   private int touchMode;
   private int layoutMode;
   float pointerX;
   float pointerY;
   private Canvas overlayCanvas;
   private float pivotX;
   private float pivotY;
   int rangeEnd;
   int rangeStart;
   boolean moved;
   public Item[] items;


   /**
    * Writes the document to a temporary file first and only then replaces outName, so a failed
    * write never truncates the existing file. Returns false if writing or the final rename fails.
    */
   private boolean saveFile(String outName) {
      String tmpName = GaldatraStorage.filesDir+"tmpfile.hwo";
      boolean ok=false;
      try {
         File fHwo=new File(tmpName); fHwo.delete();
         FileOutputStream streamOut=new FileOutputStream(fHwo);
         DataOutputStream os=new DataOutputStream(streamOut);
         // Format version. loadFile accepts this value and 300000005, which lacks the per-frame
         // layerIndex. Any field added, removed or reordered below must be mirrored in loadFile in
         // the same order.
         os.writeInt(300000006);
         // write frames:
         int i, count=activity.frames.size();
         os.writeInt(count);
         for (i=0;i<count;i++) {
            ElementStyle frame=activity.frames.get(i);
            ArrayList<Stroke> pathvec=frame.points;
            int id,pathCount=pathvec.size();
            os.writeInt(pathCount); // path vector
            for(id=0;id<pathCount;id++) {
               Stroke elements=pathvec.get(id);
               ArrayList<TextBlockGroup> vec=elements.points;
               int idn,vecCount=vec.size();
               os.writeInt(vecCount); // point vector
               for(idn=0;idn<vecCount;idn++) {
                  TextBlockGroup line=vec.get(idn);
                  ArrayList<FloatPoint> vlist=line.elements;
                  int idv,nc=vlist.size();
                  os.writeInt(nc); // element vector
                  for(idv=0;idv<nc;idv++) {
                     FloatPoint g=vlist.get(idv);
                     os.writeFloat(g.x);
                     os.writeFloat(g.y);
                  }
                  os.writeInt(line.pageIndex); // page index
               }
               os.writeInt(elements.kind); // symbol type
               os.writeFloat(elements.scaleY); // symbol scale along y axis
               os.writeFloat(elements.scaleX); // symbol scale along x axis
               os.writeFloat(elements.rotation); // symbol tilt
            }
            os.writeFloat(frame.scale); // element scale
            os.writeFloat(frame.tilt); // element tilt
            os.writeFloat(frame.fontSize); // element font size
            os.writeFloat(frame.spacing); // element font spacing
            os.writeInt(frame.styleIndex); // cursor index
            os.writeInt(frame.colorIndex); // element color index
            os.writeInt(frame.fillMode); // element background color
            os.writeInt(frame.strokeStyle);
            // A non-empty label is stored without its GaldatraStorage.dataDir prefix, which
            // loadFile adds back. This assumes every non-empty label starts with that prefix.
            int nc = frame.label.length();
            String text=frame.label;
            if (nc>0) {
               text=frame.label.substring(GaldatraStorage.dataDir.length(), nc);
               nc=text.length();
            }
            os.writeInt(nc);
            // writeBytes emits one byte per char, matching the count written above and the byte
            // read in loadFile.
            os.writeBytes(text); // element path
            RectF rc=frame.bounds; os.writeFloat(rc.left); os.writeFloat(rc.top); os.writeFloat(rc.right); os.writeFloat(rc.bottom);
            os.writeInt(frame.layerIndex);
         }
         os.writeInt(activity.selectedIndex);
         os.writeBoolean(activity.snapToGrid);
         os.writeBoolean(activity.vertical);
         os.writeBoolean(activity.reversed);
         os.writeInt(currentFrameIndex);
         os.writeInt(activity.backgroundColor);
         streamOut.close(); os.close();
         activity.modified = false;
         activity.currentFile = GaldatraStorage.stripExtension(outName);
         ok=true;
      } catch(IOException e) {}
      if(!ok) {
         File fHwo=new File(tmpName); if(fHwo.exists()) fHwo.delete();
         ok=false;
      } else { 
         // The target is deleted before the rename so the temporary file can take its name.
         File fHwo=new File(outName); if(fHwo.exists()) fHwo.delete();
         ok=GaldatraStorage.renameFile(tmpName, outName);         
      }
      return ok;
   }

   /**
    * Returns a string resource id describing the failure, or -1 once the document is loaded.
    * activity.frames is cleared before the frames are read.
    */
   private int loadFile(String name) {
      try {
         String fp=name+".hwo";
         File fHwo=new File(fp);
         if(!fHwo.exists()) return R.string.filenotfound; 
         FileInputStream streamIn=new FileInputStream(fHwo);
         BufferedInputStream bstream=new BufferedInputStream(streamIn);
         DataInputStream is=new DataInputStream(bstream);
         int ver=is.readInt(); // version code
         if(ver!=300000006 && ver!=300000005) return R.string.badversion;
         activity.frames.clear();
         ArrayList<ElementStyle> burst=new ArrayList<ElementStyle>();
         // load frames :
         int i, n=is.readInt();
         for(i=0;i<n;i++) {
            activity.frames.add(activity.currentFrame=new ElementStyle());
            ArrayList<Stroke> pathvec=activity.currentFrame.points;
            int id,nc;
            nc=is.readInt(); // number of strokes
            for(id=0;id<nc;id++) {
               Stroke elements=new Stroke(0); pathvec.add(elements);
               ArrayList<TextBlockGroup> vec=elements.points;
               int idn,dots=is.readInt(); // number of dots
               for(idn=0;idn<dots;idn++) {
                  TextBlockGroup line=new TextBlockGroup(null, 0); vec.add(line);
                  ArrayList<FloatPoint> vlist=line.elements;
                  int idv,ndots=is.readInt(); // number of elements
                  for(idv=0;idv<ndots;idv++) {
                     FloatPoint g=new FloatPoint(is.readFloat(), is.readFloat());
                     vlist.add(g);
                  }
                  line.pageIndex=is.readInt(); // get page index
               }
               elements.kind=is.readInt(); // symbol type
               elements.scaleY=is.readFloat(); // symbol scale along y axis
               elements.scaleX=is.readFloat(); // symbol scale along x axis
               elements.rotation=is.readFloat(); // symbol tilt
            }
            activity.currentFrame.scale=is.readFloat(); // element scale
            activity.currentFrame.tilt=is.readFloat(); // element tilt
            activity.currentFrame.fontSize=is.readFloat(); // element font size
            activity.currentFrame.spacing=is.readFloat(); // element font spacing
            activity.currentFrame.styleIndex=is.readInt(); // cursor index
            activity.currentFrame.colorIndex=is.readInt();
            activity.currentFrame.fillMode=is.readInt();
            activity.currentFrame.strokeStyle=is.readInt();
            nc=is.readInt(); // label size
            // Caps the label length at 2000 bytes so a corrupt count cannot allocate a huge
            // buffer.
            if(nc<0 || nc>2000) return R.string.cant_read_file; // unlikely
            byte[] pb=new byte[nc]; is.read(pb); activity.currentFrame.label = new String(pb);
            if(activity.currentFrame.label.length()>0) {
               activity.currentFrame.label=GaldatraStorage.dataDir+activity.currentFrame.label;
               // drop frames whose picture file is missing :
               if(!(new File(activity.currentFrame.label+".jpg")).exists()) burst.add(activity.currentFrame);
            }
            // element bounds :
            setRectF(activity.currentFrame.bounds, is.readFloat(), is.readFloat(), is.readFloat(), is.readFloat());
            // Version 300000005 files have no layerIndex, so the field keeps its default.
            if(ver!=300000005) activity.currentFrame.layerIndex=is.readInt();
         }
         // Frames are removed only after the loop because their bytes must still be consumed to
         // keep the stream aligned for the fields that follow.
         for(i=0,n=burst.size();i<n;i++) activity.frames.remove(burst.get(i));
         activity.selectedIndex=is.readInt();
         activity.snapToGrid=is.readBoolean();
         activity.vertical=is.readBoolean();
         activity.reversed=is.readBoolean();
         currentFrameIndex=is.readInt();
         activity.backgroundColor=is.readInt();
         streamIn.close(); bstream.close(); is.close();
         // An empty frame is added when the file held none or all were dropped, because later code
         // needs a current frame.
         if(activity.frames.size()==0) activity.frames.add(activity.currentFrame=new ElementStyle());
         activity.modified = false;
         activity.currentFile = name;
         activity.colorIndex=activity.currentFrame.colorIndex;
         String fpath;
         File fJpg=new File(fpath=(name+"_back.jpg"));
         if(fJpg.exists()) {
            loadBitmap(false,fpath,activity.dialogMode,activity.cropOffsetY);
         } else {
            Galdatra.recycleBitmap(activity.backgroundBitmap);
            activity.backgroundBitmap=null; activity.statusText="";
         }
         // A stored index that is out of range, for example after frames were dropped, falls back
         // to the first frame.
         if(currentFrameIndex<0 || currentFrameIndex>=activity.frames.size()) currentFrameIndex=0;
         activity.currentFrame=activity.frames.get(currentFrameIndex);
      } catch(IOException e) {
         return R.string.cant_read_file;
      }
      // An empty document with no background picture leaves nothing worth keeping, so its storage
      // is removed.
      if(isDocumentEmpty() && !(new File(activity.currentFile+"_back.jpg")).exists()) {
         GaldatraStorage.deleteRecursive(activity.currentFile);
      }
      return -1; // means -> done
   }      

   // Paste clipboard:
   final void pasteClipboard() {
      // The background is cleared even when there is no clipboard picture to paste.
      clearBackground();
      File ffpath=new File(GaldatraStorage.filesDir+"clipboard.jpg");
      if(ffpath.exists()) {
         trimFrames();
         loadBitmap(true,ffpath.getPath(),activity.dialogMode,activity.cropOffsetY);
         activity.modified = true;
         startTransition(true);
      }
   }

   /**
    * Moves the frame's angle by the pointer travel since the last anchor. Vertical layout follows
    * y; horizontal follows x, with the sign flipped when reversed.
    */
   private void scrollBy(float x, float y) {
      float dx=0;
      if(activity.vertical) {
         dx=anchor-y; anchor=y;
      } else {
         if(activity.reversed) dx=anchor-x; else dx=x-anchor;
         anchor=x;
      }
      activity.currentFrame.angle+=dx;
      isWithinBounds();
      redrawFrame(null, false, -1);
   }

   private void setMode(int newPhase) {
      boolean transit=true;
      // Any range selection is dropped on every mode change.
      activity.previousPhase=activity.phase; rangeEnd=rangeStart=-1;
      if(newPhase!=2 && activity.previousPhase==2 && activity.selection.active) stopRefresh();
      if(newPhase == 0) {
         if(activity.currentFrame.styleIndex<0) activity.currentFrame.styleIndex=0;
         if(activity.previousPhase==3 && activity.currentFrame.label.length()>0) {
            selectEmptyPage();
         }
         layoutRects();
      } else if(newPhase == 1) {
         activity.selectedLayer=-1; transit=false;
      } else if(newPhase==3) {
         if(activity.currentFrame.points.size()==0 && activity.currentFrame.label.length()==0 && activity.frames.size()==1) {
            if(isDocumentEmpty()) return;
            else removePage();
         }
         if(activity.statusText.length()==0) {
            tapX=activity.frameWidth; tapY=activity.frameHeight;
         }
         // Phase 3 sets the phase and refreshes by itself, skipping the shared transition below.
         switchPage();
         activity.phase=newPhase; refreshState(true,false);
         return;
      } else if(newPhase==4) {
         // Saves the angle so that returning from phase 4 to phase 2 restores it.
         activity.savedAngle=activity.currentFrame.angle;
         Galdatra.options.backPressed=true;
      } else if(newPhase==2) {
         if(isDocumentEmpty()) activity.currentFile="";
         if(activity.previousPhase==3) {
            activity.phase=2;
            switchMode(2,true);
            return;
         } else if(activity.previousPhase==4) {
            activity.currentFrame.angle=activity.savedAngle; activity.phase=2;
            scheduleAction(2); return;
         } else transit=false;
      }
      activity.phase=newPhase;
      startTransition(transit);
   }

   // delete the current file, or report that it could not be deleted:
   static void deleteDocument(DocumentView view) {
      // With no current file there is nothing on disk, so the document is just reset. A failed
      // delete keeps the document and shows a message.
      if(view.activity.currentFile.length()!=0 && !GaldatraStorage.deleteRecursive(view.activity.currentFile)) {
         view.activity.showMessage(R.string.cant_del_file);
      } else view.resetDocument();
   }

   // step the selected range forward or back:
   private void setStepState(boolean nextState) {
      if(nextState) { // step forward
         // Stepping forward remembers the old start in downSlot so that stepping back can restore
         // it.
         rangeEnd=selectionStart;
         rangeStart=activity.currentFrame.styleIndex;
         downSlot=rangeStart;
         redrawFrame(null, true, -1);
      } else { // step back
         rangeEnd=activity.currentFrame.styleIndex-1;
         selectionStart=rangeEnd;
         rangeStart=downSlot;
      }
      if(!hasSelection()) {
         GaldatraStorage.showPictureToast(R.drawable.icon_check_transp,getContext());
      }
      redrawFrame(null, true, -1);
   }   

   private int selectionStart;
   private int downSlot;
   Bitmap backBuffer;
   private Canvas cacheCanvas;
   private Canvas backCanvas;
   private int bufferWidth,bufferHeight;

   /**
    * The back buffer is reallocated only when the frame size changes. Otherwise it is cleared to
    * fully transparent.
    */
   private void resetBuffer() {
      if(activity.frameWidth!=bufferWidth || activity.frameHeight!=bufferHeight) {
         Galdatra.recycleBitmap(backBuffer);
         backBuffer=Bitmap.createBitmap(activity.frameWidth,activity.frameHeight,Bitmap.Config.ARGB_8888);
         backCanvas=new Canvas(backBuffer);
         bufferWidth=activity.frameWidth;
         bufferHeight=activity.frameHeight;
      } else backCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
   }

   private float delta;
   private PointF touchPoint;

   /**
    * Same as scrollBy, except phase 4 also follows y, and it redraws through the cache instead of
    * redrawFrame.
    */
   private void dragBy(float x, float y) {
      if(activity.vertical || activity.phase==4) {
         delta=(anchor-y); anchor=y;
      } else {
         delta=anchor-x;
         if(!activity.reversed) delta=-delta;
         anchor=x;
      }
      activity.currentFrame.angle+=delta;
      isWithinBounds();
      renderCache(); invalidate();
   }

   private void stepBy(int step) {
      int n=activity.currentFrame.points.size(); 
      // The index is clamped to 0..n inclusive, so it may sit one past the last stroke. With n=5,
      // styleIndex=4 and step=3, it ends at 5.
      int rangeIndex=activity.currentFrame.styleIndex+step;
      if(rangeIndex<0) rangeIndex=0;
      else if(rangeIndex>n) rangeIndex=n;
      rangeStart=-1;
      activity.currentFrame.styleIndex=rangeIndex;
      // Passes 0 only when the index reaches the start, and -1 otherwise.
      redrawFrame(null, true, rangeIndex==0?rangeIndex:-1);
   }

   private void handleBack(boolean saveBeforeReturn) {
      // A file equal to previousFile is treated as unsaved.
      if(GaldatraStorage.isSameText(activity.currentFile,activity.previousFile)) activity.currentFile="";
      if(activity.phase!=2 || activity.currentFile.length()!=0 || !isDocumentEmpty() || GaldatraStorage.shortcuts==null) {
         if(!saveBeforeReturn && activity.currentFile.length()!=0) {
            activity.pendingIndex=-1; loadFromPath("");
         } else {
            // -10 asks item 8 to save before returning, and -1 does not.
            selectItem(8,saveBeforeReturn?-10:-1,null);
         }
      }
   }

   Bitmap cacheBitmap;
   private int cacheWidth,cacheHeight;

   /**
    * Rebuilds the cached frame image: background colour, background picture, then page content.
    */
   final void renderCache() {
      if(activity.frameWidth!=cacheWidth || activity.frameHeight!=cacheHeight) {
         Galdatra.recycleBitmap(cacheBitmap);
         cacheBitmap=Bitmap.createBitmap(activity.frameWidth,activity.frameHeight,Bitmap.Config.ARGB_8888);
         cacheCanvas=new Canvas(cacheBitmap);
         cacheWidth=activity.frameWidth;
         cacheHeight=activity.frameHeight;
      } else {
         // Resets the clip left by the last call, which ends by narrowing it, before filling with
         // opaque black.
         cacheCanvas.clipRect(0,0,activity.frameWidth,activity.frameHeight,Region.Op.REPLACE);
         cacheCanvas.drawColor(0xFF000000);
      }
      // The frame's own fill is used only before phase 2 and only when non-zero. Otherwise the
      // document background colour is used.
      int bkgd=(activity.currentFrame.fillMode!=0) && activity.phase<2 ? activity.currentFrame.fillMode : activity.backgroundColor;
      if(bkgd!=0) {
         cacheCanvas.drawColor(bkgd);
      }
      if(activity.backgroundBitmap!=null) {
         float dx=0,dy=0;
         if(activity.vertical || activity.phase==4) {
            dy=-activity.currentFrame.angle; 
         } else {
            // Horizontal offset: reversed layout shifts by -angle; normal layout shifts by angle
            // minus the page gap.
            dx=activity.reversed?-(activity.currentFrame.angle):activity.currentFrame.angle-activity.pageGap; 
         }
         if(!activity.backgroundBitmap.isRecycled()) {
            cacheCanvas.drawBitmap(activity.backgroundBitmap, dx, dy, null);
         }
      }
      // Pages are drawn only once the frame has a real width.
      if(activity.frameWidth>1) {
         boolean validBuffer=(activity.cachedBitmap!=null && activity.cachedPhase == activity.phase && activity.cachedState==activity.phaseValues[activity.phase]);
         if(activity.phase<=1) {
            // Gives codes 0 to 3: reversed 2, normal 3, minus 2 when vertical. For example,
            // vertical and reversed gives 0. A changed code invalidates the cached pages.
            layoutMode=activity.reversed?2:3;
            if(activity.vertical) {
               layoutMode-=2;
            }
            if(layoutMode!=activity.cachedLayout) {
               activity.cachedLayout=layoutMode; validBuffer=false;
            }
         }
         if(!validBuffer) renderPages();
         if(activity.phase==0) cacheCanvas.drawBitmap(activity.cachedBitmap,activity.cachedX,activity.cachedY,null);
         // This clip stays on cacheCanvas for later drawing until the next call resets it.
         cacheCanvas.clipRect(0,0,activity.dialogMode,activity.cropOffsetY,Region.Op.REPLACE);
      }
   }

} // END DocumentView
