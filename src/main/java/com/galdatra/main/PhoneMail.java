/*
 * Runs a contact-entry screen: a KeypadView collects phone numbers, e-mail addresses and tags for
 * one folder, along with an icon image, and hands contact and image picks to other activities.
 * onCreate reads the intent extras and resets every field to its default. It then calls
 * loadPreferences, which either restores the last saved session from "phonemailprefs" or, when the
 * saved mMode is -1, loads the folder's own flags and contact lists. onActivityResult routes each
 * result by request code: codes 0 and 3 go to ContactLoadTask, while codes 1 and 2 set imagePath
 * and pendingAction 7. The static view field is shared by all the static helpers, so they need
 * onCreate to have run first. onStop writes the session back as counts plus indexed keys, in the
 * same form loadPreferences reads.
 */
package com.galdatra.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PhoneMail extends Activity implements OptionSelectedListener {
    /**
     * Shared by the static helpers and replaced on each onCreate; the helpers that use it assume
     * an activity has already created it.
     */
    static KeypadView view;
    boolean isCreate;
    boolean isHidden;
    boolean isContact;
    boolean isLandscape;
    boolean isContactResult;
    boolean isNonSquare;
    /**
     * Lists of strings, written to preferences in onStop as a count plus indexed entries. simInfo
     * stays null until it is loaded from preferences or set elsewhere.
     */
    ArrayList phoneInfo;
    ArrayList emailInfo;
    ArrayList tagInfo;
    ArrayList simInfo;
    RefreshHandler2 actionHandler;
    Bitmap photo;
    Bitmap previewBitmap;
    Bitmap pendingPhoto;
    Resources resources;
    float flingVelocity;
    float flingDeceleration;
    float photoRotation;
    long lastTouchTime;
    long previousTouchTime;
    RectF alignStartRect;
    RectF alignCenterRect;
    RectF fitRect;
    RectF alignEndRect;
    int viewWidth;
    int centerX;
    int viewHeight;
    int keyLayoutIndex;
    String folder;
    String number;
    String iconFile;
    String folderName;
    String imagePath;
    /**
     * A saved value of -1 makes loadPreferences load from the folder and then reset this to 0.
     * While it is 1, the back key is consumed in onKeyDown and handled in onKeyUp.
     */
    int mode;
    /**
     * Set to 5 by the D-pad center key and to 7 once an image path is ready, and in both cases the
     * view is invalidated.
     */
    int pendingAction;
    int dispatchType;
    int selectedPosition;
    private int errorResId;
    /**
     * Two orderings of the same 15 keys.
     */
    static final char[][] keyLayouts = new char[][]{
        {'1', '2', '3', '*', '+', '4', '5', '6', '#', 'V', '7', '8', '9', '0', '<'}, {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#', '+', 'V', '<'}};
    static UpdateHandler flingHandler = new UpdateHandler();
    int iconType;
    int saveBarRow;
    int previewSize;
    int iconSize;
    int contactType;
    /**
     * One preferences file, shared by loadPreferences, onCreateDialog (SIM list) and onStop.
     */
    private static String prefsName = "phonemailprefs";
    int openMode;
    int imageRequestCode;
    int alignment;
    boolean isDragging;
    
    static void clearPendingPhoto(PhoneMail mail) {
        mail.pendingPhoto = null;
    }
    
    /**
     * The pick returns through onActivityResult with code 1, which resolves the returned Uri to a
     * file path.
     */
    static void pickGalleryImage(PhoneMail mail) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // request code 1: picture from the gallery
        mail.startActivityForResult(intent, 1);
    }
    
    /**
     * selectedPosition must index the current list; the -1 set in onCreate, or any stale index,
     * shows nothing. The boolean argument is true when the view is taller than it is wide.
     */
    static void showItemOptions(PhoneMail mail) {
        ArrayList list = mail.currentList();
        if (mail.selectedPosition >= 0 && mail.selectedPosition < list.size()) {
            new IconOptionsDialog(mail, mail, 3, null, mail.viewHeight > mail.viewWidth, false, false, false).show();
        }
    }
    
    /**
     * decodeFile returns null for a file it can't decode. On OutOfMemoryError this also returns
     * null, after first showing the no_mem error dialog, so callers need only the null check.
     */
    Bitmap loadBitmap(String path) {
        Bitmap result;
        try {
            result = BitmapFactory.decodeFile(path);
            return result;
        } catch (OutOfMemoryError e) {
            showError(R.string.no_mem);
            result = null;
            return result;
        }
    }
    
    /**
     * Callers pass 0 or 3, the two codes that onActivityResult sends to ContactLoadTask; any other
     * code would be ignored there.
     */
    static void pickContact(PhoneMail mail, int requestCode) {
        mail.startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI), requestCode);
        view.invalidate();
    }
    
    /**
     * Uses the same mapping that contactType has in preferences, so an out-of-range type falls
     * through to the tag list.
     */
    final ArrayList currentList() {
        // 0: phone, 1: email, otherwise tags
        return contactType == 0 ? phoneInfo : contactType == 1 ? emailInfo : tagInfo;
    }
    
    /**
     * Builds the item with three queries on the contact. The display name becomes the title; the
     * primary e-mail, looked up a second time in ContactMethods by its id, becomes the subtitle;
     * and the first phone number, sorted with the primary one first, becomes the path. A null or
     * empty cursor leaves that field unset, while a null e-mail id gives an empty subtitle. The
     * icon falls back to the question-mark drawable when the contact has no photo.
     */
    static ItemData readContact(ContentResolver cr, Uri contactUri) {
        ItemData item = new ItemData();
        Cursor cursor = cr.query(contactUri, new String[] {Contacts.People.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item.setTitle(cursor.getString(0).trim());
                }
            } finally {
                cursor.close();
            }
        }
        item.setIcon(Contacts.People.loadContactPhoto(GaldatraStorage.appContext, contactUri, R.drawable.icon_questionmark, null));
        cursor = cr.query(contactUri, new String[] {Contacts.People.PRIMARY_EMAIL_ID}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String emailId = cursor.getString(0);
                    String emailAddr = "";
                    if (emailId != null) {
                        Cursor emailCursor = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods._ID + " = ?", new String[] {emailId}, null);
                        if (emailCursor != null) {
                            if (emailCursor.moveToNext()) {
                                emailAddr = emailAddr + emailCursor.getString(emailCursor.getColumnIndex(Contacts.ContactMethods.DATA));
                            }
                            emailCursor.close();
                        }
                    }
                    item.setSubtitle(emailAddr.trim());
                }
            } finally {
                cursor.close();
            }
        }
        cursor = cr.query(Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY), new String[] {Contacts.PhonesColumns.NUMBER}, null, null, Contacts.PhonesColumns.ISPRIMARY + " DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item.setPath(cursor.getString(0).trim());
                }
            } finally {
                cursor.close();
            }
        }
        return item;
    }
    
    /**
     * Removing the dialog first makes onCreateDialog build it again, so it shows current state
     * such as errorResId or simInfo instead of a cached instance.
     */
    void refreshDialog(int dialogId) {
        removeDialog(dialogId);
        showDialog(dialogId);
    }
    
    static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            System.gc();
        }
    }
    
    /**
     * The view is invalidated before the task starts, so it redraws while the SIM list loads.
     */
    static void loadSimContactsInBackground(PhoneMail mail) {
        view.invalidate();
        new ContactListLoadTask(mail).execute(new Void[0]);
    }
    
    /**
     * errorResId must be set before the refresh, because dialog 4 reads it only when it is built.
     */
    final void showError(int resId) {
        errorResId = resId;
        // 4: error dialog
        refreshDialog(4);
    }
    
    /**
     * Loads the file at imagePath and, when it loads, sets iconType 2 and iconFile to that path.
     * For camera results (code 2) the file is first rotated on disk and then read again:
     * cameraOrientation 1 gives 90 degrees, 2 gives -90, 3 skips rotation, and any other value
     * gives 180. The first bitmap is recycled before the rotation because it is replaced by the
     * re-read. If the file is missing, the rotation fails or a decode fails, the bitmap is null
     * and nothing but the redraw happens.
     */
    static void loadPickedImage(PhoneMail mail) {
        Bitmap bitmap;
        if (new File(mail.imagePath).exists()) {
            bitmap = mail.loadBitmap(mail.imagePath);
            if (bitmap != null) {
                boolean loaded;
                if (mail.imageRequestCode == 2) {
                    if (GaldatraStorage.cameraOrientation == 3) {
                        loaded = true;
                    } else {
                        float degrees = GaldatraStorage.cameraOrientation == 1 ? 90.0F : GaldatraStorage.cameraOrientation == 2 ? -90.0F : 180.0F;
                        recycleBitmap(bitmap);
                        if (!GaldatraStorage.rotateImageFile(mail.imagePath, degrees)) {
                            loaded = false;
                            bitmap = null;
                        } else {
                            bitmap = mail.loadBitmap(mail.imagePath);
                            loaded = bitmap != null;
                        }
                    }
                } else {
                    loaded = true;
                }
                if (loaded) {
                    mail.iconType = 2;
                    mail.iconFile = mail.imagePath;
                }
            }
        } else {
            bitmap = null;
        }
        if (bitmap != null) {
            // While the view is in displayState 0, the bitmap is only stored in photo; otherwise
            // it goes straight to the view with the rotation reset.
            if (view.displayState == 0) {
                mail.photo = bitmap;
            } else {
                mail.photoRotation = 0.0F;
                view.updatePhoto(bitmap);
            }
        }
        view.invalidate();
    }
    
    /**
     * Appends to lists that onCreate has already made empty, so it must run after them.
     */
    private void loadPreferences() {
        boolean hasTags = false;
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        mode = prefs.getInt("mMode", 0);
        if (mode == -1) {
            // In create mode there is no folder data to read, so only mode is reset.
            if (!isCreate) {
                alignment = 0;
                
                String flagsInfo = GaldatraStorage.readFlagsInfo(folder);
                boolean hasPhone = false;
                boolean hasEmail = false;
                // The flags string needs at least 5 chars, or the defaults stay. For example,
                // "21013" gives dispatchType 2, phone on, e-mail off, tags on and alignment 3.
                // Digits are taken as char minus '0'.
                if (flagsInfo.length() >= 5) {
                    dispatchType = flagsInfo.charAt(0) - 0x30;
                    hasPhone = flagsInfo.charAt(1) == '1';
                    hasEmail = flagsInfo.charAt(2) == '1';
                    hasTags = flagsInfo.charAt(3) == '1';
                    alignment = flagsInfo.charAt(4) - 0x30;
                }
                // Both a cover image next to the folder and a hidden folder give icon type 3.
                if (new File(folder + ".jpg").exists() || isHidden) {
                    iconType = 3;
                } else {
                    iconType = -1;
                }
                // Contact lists are read from the folder only when at least one of the three flags
                // is set.
                if (hasPhone || hasEmail || hasTags) {
                    GaldatraStorage.readContactInfo(folder, phoneInfo, emailInfo, tagInfo);
                }
            }
            mode = 0;
        } else {
            dispatchType = prefs.getInt("curtype", 0);
            number = prefs.getString("strNumber", "");
            contactType = prefs.getInt("displayContactType", 0);
            iconType = prefs.getInt("curicontype", -1);
            // Same rule as in onCreate: a background bitmap turns "no icon" (-1) into type 0.
            if ((iconType == -1) && (GaldatraStorage.backgroundBitmap != null)) {
                iconType = 0;
            }
            iconFile = prefs.getString("curiconfile", "");
            
            int i = 0;
            int count = prefs.getInt("numInfoListPhone", 0);
            if (count > 0) {
                // The count > 0 guard makes the do-while run exactly count times, reading keys
                // infoListPhone0 to infoListPhone(count-1).
                do {
                    phoneInfo.add(prefs.getString("infoListPhone" + i, ""));
                    i++;
                } while (i < count);
            }
            
            i = 0;
            count = prefs.getInt("numInfoListEmail", 0);
            if (count > 0) {
                do {
                    emailInfo.add(prefs.getString("infoListEmail" + i, ""));
                    i++;
                } while (i < count);
            }
            
            i = 0;
            count = prefs.getInt("numInfoListTag", 0);
            if (count > 0) {
                do {
                    tagInfo.add(prefs.getString("infoListTag" + i, ""));
                    i++;
                } while (i < count);
            }
            
            i = 0;
            count = prefs.getInt("numSimInfo", 0);
            if (count > 0) {
                // simInfo is created only when a SIM count was saved, so it stays null otherwise
                // and onCreateDialog tries again later.
                simInfo = new ArrayList();
                do {
                    simInfo.add(prefs.getString("SimInfo" + i, ""));
                    i++;
                } while (i < count);
            }
        }
    }
    
    final void cancelAndFinish() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
    
    /**
     * Reads the SIM's ADN entries and returns each one as "name\nnumber". The list is empty when
     * the provider returns no cursor.
     */
    final ArrayList loadSimContacts() {
        ArrayList result = new ArrayList();
        Intent intent = new Intent();
        intent.setData(Uri.parse("content://icc/adn"));
        Uri adnUri = intent.getData();
        Cursor cursor = getContentResolver().query(adnUri, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(cursor.getColumnIndex(Contacts.People.NAME)) + "\n" + cursor.getString(cursor.getColumnIndex(Contacts.People.NUMBER)));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
    
    static void showToast(PhoneMail mail, int resId) {
        Toast.makeText(mail.getApplicationContext(), (String) mail.getResources().getText(resId), Toast.LENGTH_LONG).show();
    }
    
    @Override
    public final void onOptionSelected(int optionId) {
        // Only option 0 (remove the selected item) has an effect; every other id is ignored.
        if (optionId == 0) {
            view.removeSelectedItem();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely, so any earlier imagePath or
        // pendingAction stays as it was.
        if (resultCode == RESULT_OK) {
            // Also cleared by any OK result with a code other than 3.
            isContactResult = requestCode == 3;
            // request codes 0 and 3 return a contact, 1 and 2 an image
            if (isContactResult || (requestCode == 0)) {
                Uri contactUri = data.getData();
                new ContactLoadTask(this).execute(new Uri[] {contactUri});
            } else if ((requestCode == 1) || (requestCode == 2)) {
                // An empty path means the gallery Uri could not be resolved. Then pendingAction is not set
                // to 7, and no image load is requested.
                imagePath = "";
                if (requestCode == 1) {
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        imagePath = GaldatraStorage.getPathFromUri(getContentResolver(), imageUri);
                    }
                } else {
                    // A camera result is always read from the fixed clipboard.jpg in filesDir.
                    imagePath = GaldatraStorage.filesDir + "clipboard.jpg";
                }
                // Kept so that loadPickedImage rotates only camera images (code 2).
                this.imageRequestCode = requestCode;
                if (imagePath.length() > 0) {
                    pendingAction = 7;
                }
                view.invalidate();
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Skipped when the major version is 3; otherwise the "nonotifbar" setting is read from a
        // different preferences file and defaults to full screen.
        if (GaldatraStorage.androidMajorVersion != 3) {
            GaldatraStorage.hideNotificationBar = getSharedPreferences("fngpaintprefs", MODE_PRIVATE).getBoolean("nonotifbar", true);
            if (GaldatraStorage.hideNotificationBar) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        setContentView(R.layout.main);
        resources = getResources();
        Bundle extras = getIntent().getExtras();
        folder = extras.getString("folder");
        isCreate = extras.getBoolean("create");
        isContact = extras.getBoolean("iscontact");
        openMode = extras.getInt("openphonemail");
        // Takes what follows the parent directory and one separator. If parentDir returns "/a" for
        // "/a/_x", folderName is "_x", and isHidden is then true unless the screen is in create
        // mode.
        folderName = folder.substring(GaldatraStorage.parentDir(folder).length() + 1);
        isHidden = !isCreate && (folderName.charAt(0) == '_');
        number = "";
        contactType = 0;
        alignment = 0;
        pendingAction = 0;
        dispatchType = 0;
        phoneInfo = new ArrayList();
        emailInfo = new ArrayList();
        tagInfo = new ArrayList();
        actionHandler = new RefreshHandler2();
        saveBarRow = -1;
        iconType = -1;
        selectedPosition = -1;
        if (GaldatraStorage.backgroundBitmap != null) {
            iconType = 0;
        }
        iconFile = "";
        previewBitmap = null;
        photo = null;
        alignEndRect = null;
        fitRect = null;
        alignCenterRect = null;
        alignStartRect = null;
        isNonSquare = false;
        photoRotation = 0;
        // Runs after the defaults are set, so saved values replace them.
        loadPreferences();
        // Open mode 0 starts in keypad mode (mode 1); mode 1 opens the e-mail dialog. The extra is
        // then set to -1, so later reads of this intent no longer ask for the dialog.
        if (((openMode >= 0) && (openMode < 2))) {
            contactType = openMode;
            if (openMode == 0) {
                mode = 1;
            } else {
                showDialog(2);
                getIntent().putExtra("openphonemail", -1);
            }
        }
        // Created after all state is set. displayState 0 makes loadPickedImage store new images in
        // photo rather than pass them to the view.
        view = new KeypadView(this, this);
        view.displayState = 0;
        setContentView(view);
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // 1: SIM contacts, 2: e-mail entry, 20: new tag, 4: error
        if (dialogId == 1) {
            CharSequence[] array;
            // Lazily fills simInfo from the SIM entries saved in preferences, and only from them.
            if (simInfo == null) {
                SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                int count = prefs.getInt("numSimInfo", 0);
                if (count > 0) {
                    simInfo = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        simInfo.add(prefs.getString("SimInfo" + i, ""));
                    }
                }
            }
            int size = (simInfo != null) ? simInfo.size() : 0;
            array = new CharSequence[size];
            int i = 0;
            while (i < size) {
                array[i] = (CharSequence)simInfo.get(i);
                i++;
            }
            // Entries are "name\nnumber", so sorting orders them by name. The listener gets this
            // same sorted array, so a clicked index matches the row shown.
            Arrays.sort(array);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.select_contact).setItems(array, new PhoneMailItemListener(this, array)).create();
        } else if ((dialogId == 2) || (dialogId == 20)) {
            View input = LayoutInflater.from(this).inflate(R.layout.folder_name_entry, null);
            EditText editText = (EditText)input.findViewById(R.id.username_edit);
            // The two entry dialogs share one layout and differ only in title and in the id passed
            // to the OK listener.
            int titleResId = dialogId == 20 ? R.string.new_tag : R.string.enter_email;
            dialog = new AlertDialog.Builder(this).setTitle(titleResId).setView(input).setPositiveButton(R.string.button_ok, new ContactInputListener(this, editText, dialogId)).setNegativeButton(R.string.button_cancel, new SelectionResetClickListener(this)).setOnCancelListener(new SelectionResetCancelListener(this)).create();
        } else if (dialogId == 4) {
            // This local view hides the static keypad view inside this branch.
            View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
            TextView text = (TextView)view.findViewById(R.id.username_view);
            text.setText(errorResId);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setView(view).setPositiveButton(R.string.button_ok, null).create();
        } else {
            dialog = new AlertDialog.Builder(this).create();
        }
        return dialog;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (mode == 1 && keyCode == KeyEvent.KEYCODE_BACK) {
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            view.scrollByItems(-1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            view.scrollByItems(1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            pendingAction = 5;
            view.invalidate();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (mode == 1 && keyCode == KeyEvent.KEYCODE_BACK) {
            if (openMode == 0) {
                cancelAndFinish();
            } else {
                number = "";
                mode = 0;
                getIntent().putExtra("openphonemail", -1);
                view.invalidate();
            }
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }
    
    @Override
    protected void onStop() {
        SharedPreferences.Editor editor = getSharedPreferences(prefsName, MODE_PRIVATE).edit();
        editor.putInt("mMode", mode);
        editor.putInt("curtype", dispatchType);
        editor.putString("strNumber", number);
        editor.putInt("displayContactType", contactType);
        editor.putInt("curicontype", iconType);
        editor.putString("curiconfile", iconFile);
        
        int i = 0;
        // A null list is stored as count 0.
        int count = phoneInfo != null ? phoneInfo.size() : 0;
        editor.putInt("numInfoListPhone", count);
        while (i < count) {
            editor.putString("infoListPhone" + i, (String)phoneInfo.get(i));
            i++;
        }
        
        i = 0;
        count = emailInfo != null ? emailInfo.size() : 0;
        editor.putInt("numInfoListEmail", count);
        while (i < count) {
            editor.putString("infoListEmail" + i, (String)emailInfo.get(i));
            i++;
        }
        
        i = 0;
        count = tagInfo != null ? tagInfo.size() : 0;
        editor.putInt("numInfoListTag", count);
        while (i < count) {
            editor.putString("infoListTag" + i, (String)tagInfo.get(i));
            i++;
        }
        
        i = 0;
        count = simInfo != null ? simInfo.size() : 0;
        editor.putInt("numSimInfo", count);
        while (i < count) {
            editor.putString("SimInfo" + i, (String)simInfo.get(i));
            i++;
        }
        
        // commit writes synchronously, so the state is saved before super.onStop runs.
        editor.commit();
        super.onStop();
    }
}
