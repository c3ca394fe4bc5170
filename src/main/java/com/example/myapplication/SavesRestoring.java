package com.example.myapplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SavesRestoring extends Activity {

    private void Do(Activity context_, AssetManager assetManager_, boolean unpackMod_) {
        try {
            RestoreSave task = new RestoreSave();

            task.context = context_;
            task.assetManager = assetManager_;
            task.assetsList = assetManager_.list("");
            task.packageName = context_.getPackageName();
            task.isOrigInstaller = task.packageName.equals("com.androeed.installer");

            if (task.isOrigInstaller)
                Toast.makeText(context_, context_.getString(R.string.delete_installer), Toast.LENGTH_LONG).show();

            task.unpackMod = unpackMod_;

            task.execute(context_, context_.getAssets(), context_.getPackageName());
        } catch (Exception e) {
            Log.e(context_.getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void Start(Activity context_, AssetManager assetManager_, boolean unpackMod_) {
        new SavesRestoring().Do(context_, assetManager_, unpackMod_);
    }

    public static boolean ExistsInArray(String[] subject, String item) {
        for (String x : subject)
            if (x.contains(item))
                return true;
        return false;
    }

    public class RestoreSave extends AsyncTask<Object, Object, Integer> {
        public static final String apkOriginalName = "install.apk";
        public static final String apkModName = "install_mod.apk";

        public boolean isOrigInstaller = false;

        public String packageName;
        public AssetManager assetManager;
        public boolean unpackMod = false;
        public Activity context;
        private ProgressDialog progressDialog;
        String[] assetsList;

        private void CopyFromAssets(InputStream is, String to) throws IOException {
            publishProgress(is.available(), null);
            publishProgress("Extracting apk...", null, null);

            byte[] buffer = new byte[4096];

            File file = new File(to);
            file.getParentFile().mkdirs();

            FileOutputStream fos = new FileOutputStream(file, false);

            int length;

            while ((length = is.read(buffer)) > -1) {
                publishProgress(length);
                fos.write(buffer, 0, length);
            }

            fos.close();
            is.close();
            file.setReadable(true, false);
        }

        private void SmartDataRestoreForYou() throws Exception {
            String externalCacheName = MainActivity.targetPackageName + ".zip";

            if (isOrigInstaller) {
                if (ExistsInArray(assetsList, externalCacheName))
                    try {
                        String path = Environment.getExternalStorageDirectory() + "/Android/obb/" + MainActivity.targetPackageName + "/";

                        deleteRecursive(new File(path));

                        unZipIt(assetManager.open(externalCacheName),
                                path, "Restoring cache...");
                    } catch (Exception e) {
                        Log.e(packageName, externalCacheName + ": Message: " + e.getMessage());
                        e.printStackTrace();

                        publishProgress("Can't restore external cache", null, null);
                    }
            } else {
                if (ExistsInArray(assetsList, "zdata"))
                    try {
                        unZipIt(assetManager.open("zdata"), "/data/data/" + packageName, "Restoring save...");
                    } catch (Exception e) {
                        Log.e(packageName, "zdata: Message: " + e.getMessage());
                        e.printStackTrace();

                        publishProgress("Can't restore save", null, null);
                    }

                if (ExistsInArray(assetsList, externalCacheName))
                    try {
                        String path = context.getObbDir().getAbsolutePath() + "/";

                        deleteRecursive(new File(path));

                        unZipIt(assetManager.open(externalCacheName),
                                path, "Restoring cache...");
                    } catch (Exception e) {
                        Log.e(packageName, externalCacheName + ": Message: " + e.getMessage());
                        e.printStackTrace();

                        publishProgress("Can't restore external cache", null, null);
                    }
            }

            if (ExistsInArray(assetsList, "extdata"))
                try {
                    unZipIt(assetManager.open("extdata"),
                            Environment.getExternalStorageDirectory() + "/Android/data/" + MainActivity.targetPackageName + "/",
                            "Restoring external data...");
                } catch (Exception e) {
                    Log.e(packageName, "extdata: Message: " + e.getMessage());
                    e.printStackTrace();

                    publishProgress("Can't restore external data", null, null);
                }

            context.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit()
                    .putBoolean(MainActivity.GetTagName(), true).apply();
        }

        private void unZipIt(InputStream is, String path, String unzipMessage) throws Exception {
            ZipInputStream zipIS = new ZipInputStream(is);
            ZipEntry zipEntry;

            publishProgress(unzipMessage, null, null);
            publishProgress(is.available(), null);

            byte[] buffer = new byte[4096];
            new File(path).mkdirs();
            while ((zipEntry = zipIS.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    int pos = zipEntry.getName().lastIndexOf('/');
                    if (pos < 0)
                        pos = 0;
                    new File(path + "/" + zipEntry.getName().substring(0, pos)).mkdirs();

                    FileOutputStream fos = new FileOutputStream(new File(path + "/" + zipEntry.getName()), false);

                    int len;
                    while ((len = zipIS.read(buffer)) > 0) {
                        publishProgress(len);
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                }
            }

            zipIS.closeEntry();
            zipIS.close();
        }

        void deleteRecursive(File fileOrDirectory)
        {
            File[] children = fileOrDirectory.listFiles();
            if (fileOrDirectory.isDirectory() && children != null)
                for (File child : children)
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }

        protected Integer doInBackground(Object... rawData) {
            try {
                SmartDataRestoreForYou();

                String apkName = unpackMod ? apkModName : apkOriginalName;

                CopyFromAssets(assetManager.open(apkName),
                        new File(context.getFilesDir(), apkOriginalName).getAbsolutePath());
            } catch (Exception w) {
                w.printStackTrace();
                return 1;
            }
            return 0;
        }

        // One argument adds processed bytes, two arguments reset the bar with a new maximum, three show a message
        protected void onProgressUpdate(Object... progress) {
            if (progress.length == 1)
                progressDialog.setProgress(((int) progress[0]) + progressDialog.getProgress());
            else if (progress.length == 2) {
                progressDialog.setProgress(0);
                progressDialog.setMax((int) progress[0]);
            } else if (progress.length == 3)
                progressDialog.setMessage((String) progress[0]);
        }

        protected void onPostExecute(Integer result) {
            progressDialog.cancel();

            if (result != 0) {
                Toast.makeText(context, context.getString(R.string.extract_failed), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir(), apkOriginalName)),
                        "application/vnd.android.package-archive");
                context.startActivity(intent);
                context.finish();
                Toast.makeText(context, context.getString(R.string.install_success), Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException d) {
                Toast.makeText(context, context.getString(R.string.install_failed), Toast.LENGTH_LONG).show();
            } catch (Exception d) {
                Toast.makeText(context, d.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
