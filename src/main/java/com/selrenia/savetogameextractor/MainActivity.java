/*
 * Starts the restore flow when the activity is created. On first run a one-time explanation dialog
 * appears, and its button records that it was seen. Then, if the assets hold a modded package, the
 * user chooses between the modded and the plain one, and the choice goes to SavesRestoring.Start.
 * Dialogs do not block, so onCreate returns, and the SvmfeiWS call runs, before the user answers.
 */
package com.selrenia.savetogameextractor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.example.myapplication.R;

import savegame.SavesRestoring;

import unnamed.SvmfeiWS;

public class MainActivity extends Activity {

    /**
     * Set in onCreate before any dialog is built, so the anonymous listeners can reach the
     * activity; calling ChooseApkAndRestore before that assignment would hit a null field.
     */
    Activity myActivity;
    void ChooseApkAndRestore() {
        final AssetManager assetManager = myActivity.getAssets();
        try {
            // ExistsInArray matches by substring, so any asset name containing install_mod.bin
            // enables the choice. If listing the assets throws, the exception is logged and the
            // plain package is started at the end of the method.
            if (SavesRestoring.ExistsInArray(assetManager.list(""), "install_mod.bin")) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.choose_message)).setCancelable(false).setPositiveButton(R.string.choose_button_mod, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SavesRestoring.Start(myActivity, assetManager, true);
                    }
                }).setNegativeButton(R.string.choose_button_original, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SavesRestoring.Start(myActivity, assetManager, false);
                    }
                }).create().show();
                // Returning here keeps the fallback call below from starting a second restore
                // while the dialog waits for an answer.
                return;
            }
        } catch (Exception e) {
            Log.e(getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();
        }
        SavesRestoring.Start(this, assetManager, false);
    }

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        myActivity = this;

        // The flag defaults to false, so a fresh install shows the dialog. Only the positive
        // button sets it, and the dialog cannot be cancelled, so the restore starts only after
        // that press.
        if(!getSharedPreferences("savegame", Context.MODE_PRIVATE).getBoolean("show_permissions_info", false))
        {
            new AlertDialog.Builder(this).setTitle(R.string.permission_reason_title).setMessage(Html.fromHtml(getString(R.string.permission_reason_message))).setCancelable(false).setPositiveButton(R.string.permission_reason_button, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    myActivity.getSharedPreferences("savegame",Context.MODE_PRIVATE).edit().putBoolean("show_permissions_info", true).apply();
                    dialog.dismiss();
                    ChooseApkAndRestore();
                }
            }).create().show();
        }
        else
        {
            ChooseApkAndRestore();
        }

        SvmfeiWS.vmirFSIRtmZqENkkFMestq(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// The settings item is consumed here without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
