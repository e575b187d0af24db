/*
 * Callback that receives the EditText named residualDamageLicense when a license is informed.
 */
package br.com.fenrora.events;

import android.widget.EditText;

public interface OnInformLicenseListener {

    void onInformLicense(EditText residualDamageLicense);
}
