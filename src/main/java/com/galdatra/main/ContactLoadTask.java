/*
 * Reads one contact from the first Uri passed to execute, off the UI thread, then adds its phone
 * and email as items to PhoneMail.view. When mail.isContactResult is set and the contact has a
 * photo, that photo becomes the icon: iconFile is pointed at pix.jpg in filesDir, any old file is
 * deleted, rotation is reset and the bitmap is saved there. Outside a contact result, a missing
 * phone for contactType 0 or a missing email for contactType 1 shows a toast and returns before
 * the redraw.
 */
package com.galdatra.main;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

final class ContactLoadTask extends AsyncTask {
	final PhoneMail mail;
	
	ContactLoadTask(PhoneMail mail) {
		this.mail = mail;
	}

	@Override
	protected final Object doInBackground(Object... params) {
	    Uri[] uris = (Uri[]) params;
	    return PhoneMail.readContact(this.mail.getContentResolver(), uris[0]);
	}

	@Override
	protected final void onPostExecute(Object result) {
	    boolean defaultFlag = false;
	    ItemData item = (ItemData) result;
	    if (item == null) {
	        PhoneMail.showToast(this.mail, R.string.no_contact);
	    } else {
	        if (this.mail.isContactResult && item.getIcon() != null) {
	            this.mail.iconType = 2;
	            this.mail.iconFile = new StringBuilder(String.valueOf(GaldatraStorage.filesDir)).append("/pix.jpg").toString();
	            File file = new File(this.mail.iconFile);
	            if (file.exists()) {
	                file.delete();
	            }
	            this.mail.photoRotation = 0.0F;
	            PhoneMail.view.updatePhoto(item.getIcon());
	            GaldatraStorage.saveBitmap(item.getIcon(), this.mail.iconFile);
	        }
	        String phone = item.getPath();
	        if (phone != null && phone.length() > 0) {
	            String prefix = "";
	            if (item.getTitle() != null) {
	                prefix = item.getTitle();
	                // A title equal to the number is dropped, so the item text becomes just a
	                // newline and the number.
	                if (GaldatraStorage.isSameText(prefix, phone)) {
	                    prefix = "";
	                }
	            }
	            // The flag passed is true whenever this is not a contact result.
	            PhoneMail.view.addItem(new StringBuilder(String.valueOf(prefix)).append("\n").append(phone).toString(), this.mail.phoneInfo,
	                    !this.mail.isContactResult);
	        } else if (!this.mail.isContactResult && this.mail.contactType == 0) {
	            PhoneMail.showToast(this.mail, R.string.no_phone);
	            return;
	        }
	        String email = item.getSubtitle();
	        if (email != null && email.length() > 0) {
	            String emailPrefix = "";
	            if (item.getTitle() != null) {
	                emailPrefix = item.getTitle();
	                if (GaldatraStorage.isSameText(emailPrefix, email)) {
	                    emailPrefix = "";
	                }
	            }
	            // defaultFlag is never changed from false, so this flag is the same
	            // !isContactResult used for the phone.
	            PhoneMail.view.addItem(new StringBuilder(String.valueOf(emailPrefix)).append("\n").append(email).toString(), this.mail.emailInfo,
	                    !this.mail.isContactResult ? true : defaultFlag);
	        } else if (!this.mail.isContactResult && this.mail.contactType == 1) {
	            PhoneMail.showToast(this.mail, R.string.no_email);
	            return;
	        }
	        PhoneMail.view.invalidate();
	    }
	}
}
