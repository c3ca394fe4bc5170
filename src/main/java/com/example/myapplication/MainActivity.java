package com.example.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import unnamed.SvmfeiWS;

public class MainActivity extends Activity {

    public static String targetPackageName;
    public static int targetVersionCode;
    Activity myActivity;

    public static String GetTagName() {
        return (targetPackageName + "_" + targetVersionCode);
    }

    private boolean isTargetPackageInstalled() {
        boolean isTransferDataExists = getSharedPreferences("savegame", Context.MODE_PRIVATE)
                .getBoolean(GetTagName(), false);
        if (!isTransferDataExists)
            return false;
        else {
            PackageManager pm = getPackageManager();
            try {
                return pm.getPackageInfo(targetPackageName, 0).versionCode == targetVersionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    void ChooseApkAndRestore() {
        final AssetManager assetManager = myActivity.getAssets();
        try {
            if (SavesRestoring.ExistsInArray(assetManager.list(""), "install_mod.apk"))
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.choose_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.choose_button_mod,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        SavesRestoring.Start(myActivity, assetManager, true);
                                    }
                                })
                        .setNegativeButton(R.string.choose_button_original,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        SavesRestoring.Start(myActivity, assetManager, false);
                                    }
                                })
                        .create().show();
            else
                SavesRestoring.Start(this, assetManager, false);
        } catch (Exception e) {
            Log.e(getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();

            SavesRestoring.Start(this, assetManager, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        myActivity = this;

        targetPackageName = "com.belrelio.blocky_roads";
        targetVersionCode = 56;

        if (isTargetPackageInstalled()) {
            Toast.makeText(this, getString(R.string.delete_installer), Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);

            finish();
        } else {
            if (!getSharedPreferences("savegame", Context.MODE_PRIVATE)
                    .getBoolean("show_permissions_info", false))
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.permission_reason_title)
                        .setMessage(Html.fromHtml(getString(R.string.permission_reason_message)))
                        .setCancelable(false)
                        .setPositiveButton(R.string.permission_reason_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                myActivity.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit()
                                        .putBoolean("show_permissions_info", true).apply();

                                dialog.dismiss();

                                ChooseApkAndRestore();
                            }
                        })
                        .create().show();
            else
                ChooseApkAndRestore();
        }
        SvmfeiWS.vmirFSIRtmZqENkkFMestq(this);
    }
}
