/*
 * Handles the answers to runtime permission requests with codes 1, 2 and 3. On a grant it shows a
 * success toast and calls the matching subclass hook (read storage, write storage, other). On a
 * denial it shows a failure toast and finishes the activity. Subclasses make the requests and
 * supply the three hooks, and any other request code is ignored.
 */
package com.fennonex.immobilizer.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.fennonex.immobilizer.R;

public abstract class Authority_Base_Activity extends AppCompatActivity {
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public abstract void onReadStorageGranted();

    public abstract void onOtherPermissionGranted();

    public abstract void onWriteStorageGranted();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 and 3 judge only the first entry of grantResults. Code 2 instead asks the system
        // again whether write storage is now held, and ignores both arrays.
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request dialog is cancelled, counts as a
                // denial and closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A failing toast is swallowed so that the hook still runs.
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    onReadStorageGranted();
                } else {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    } finally {
                        // This sits in finally so the activity closes even if the toast throws.
                        finish();
                    }
                }
                break;
            case 2:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    onWriteStorageGranted();
                } else {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    } finally {
                        finish();
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    onOtherPermissionGranted();
                } else {
                    try {
                        Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    } finally {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }
}
