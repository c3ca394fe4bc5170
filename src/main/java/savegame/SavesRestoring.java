/*
 * Unpacks and installs on a background AsyncTask. Start builds a RestoreSave, fills its fields
 * from the activity and assets, and executes it. The task first restores the bundled save and
 * cache archives, but only while the notfirst preference is unset. It then copies the chosen
 * embedded package to install.apk in the app's files directory. A progress dialog follows each
 * stage through publishProgress, whose argument count selects the kind of update, and on success
 * the package view is opened and the calling activity finished.
 */
package savegame;

import android.app.Activity;
import android.app.ProgressDialog;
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

    /**
     * Every field must be set before execute, because doInBackground reads only these fields and
     * ignores the arguments passed to execute. isOrigInstaller is true only when the running
     * package name equals the fixed value here, and it decides where the OBB archive goes.
     */
    private void Do(Activity myActivity, AssetManager assetManager, boolean doModInstaller) {
        try {

            RestoreSave load = new RestoreSave();
            load.context = myActivity;

            load.assetManager = assetManager;

            load.assetsList = assetManager.list("");
            load.packageName = myActivity.getPackageName();
            load.targetPackageName = "com.ovilex.taxisim2016";
            load.isOrigInstaller = load.packageName.equals("com.androeed.installer");
            load.unpackMod = doModInstaller;
            load.execute(myActivity, myActivity.getAssets(), myActivity.getPackageName());

        } catch (Exception e) {
            Log.e(myActivity.getPackageName() + ":savemessages", "Message: " + e.getMessage());
            e.printStackTrace();
        }

    }

    public static void Start(Activity myActivity, AssetManager assetManager, boolean doModInstaller)
    {
        // A new SavesRestoring is made only to reach the inner RestoreSave class; it is never
        // started as an activity.
        new SavesRestoring().Do(myActivity, assetManager, doModInstaller);
    }

    /**
     * Returns true when any element contains item as a substring, not only on an exact match: for
     * subject {"zdata_old"} and item "zdata" the result is true. An empty array gives false.
     */
    public static boolean ExistsInArray(String[] subject, String item)
    {
        for (String s: subject)
        {
            if (s.contains(item))
                return true;
        }
        return false;
    }

    public class RestoreSave extends AsyncTask<Object , Object, Integer> {
        public Activity context;
        public AssetManager assetManager;
        String[] assetsList;
        public String packageName;
        public String targetPackageName;
        public boolean isOrigInstaller ;
        public boolean unpackMod ;
        public static final String apkModName = "install_mod.bin";
        public static final String apkOriginalName = "install.bin";

        public RestoreSave()
        {
            this.isOrigInstaller = false;
            this.unpackMod = false;
        }


        private ProgressDialog pg;

        /**
         * Depth-first: children go before their directory, because File.delete fails on a
         * non-empty directory. listFiles returns null for a plain file or a missing path, which
         * skips the loop and deletes just that path.
         */
        void deleteRecursive(File fileOrDirectory) {
            File[] children = fileOrDirectory.listFiles();
            if (fileOrDirectory.isDirectory() && children != null)
                for (File child : children)
                    deleteRecursive(child);

            fileOrDirectory.delete();
        }



        private void unZipIt(InputStream in, String targetLocation, String msg) throws Exception{
            ZipInputStream zin = new ZipInputStream(in);

            // Three values set the dialog message; two reset progress and set the maximum to what
            // the raw stream reports as available.
            publishProgress(msg, null, null);
            publishProgress(in.available(), null);


            byte[] buffer = new byte[4096];

            File folder = new File(targetLocation);
            folder.mkdirs();
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    // For "a/b/c.txt" lastIndexOf gives 3, so "a/b" is created before the file is
                    // opened. A top-level "c.txt" gives -1, clamped to 0, so the empty substring
                    // only recreates targetLocation.
                    int indexOf = ze.getName().lastIndexOf('/');
                    if (indexOf < 0) indexOf = 0;
                    new File(targetLocation + "/" + ze.getName().substring(0, indexOf)).mkdirs();
                    FileOutputStream fout = new FileOutputStream(new File(targetLocation + "/" + ze.getName()), false);
                    int count;
                    // Each chunk adds its length to the progress bar.
                    while((count = zin.read(buffer))>0){
                        this.publishProgress(count);
                        fout.write(buffer, 0 , count);
                    }
                    fout.close();
                }
            }
            zin.closeEntry();
            zin.close();

        }


        private void CopyFromAssets (InputStream assets, String to) throws IOException {
            // The two-value call resets progress to 0 before any chunk is added, so the bar counts
            // from empty for this copy.
            publishProgress(assets.available(), null);
            publishProgress("Extracting apk...", null, null);
            byte[] buffer = new byte[4096];
            File of = new File(to);
            of.getParentFile().mkdirs();
            FileOutputStream fout = new FileOutputStream(of, false);
            int count;
            // With a 4096-byte buffer, read returns at least one byte or -1 at end of stream, so
            // the loop ends only at end of stream.
            while((count=assets.read(buffer))>-1) {
                this.publishProgress(count);
                fout.write(buffer, 0 , count);
            }
            fout.close();
            assets.close();
            // ownerOnly is false, so every user may read the file; the installer opened later from
            // a file URI has to read the package out of this app's private files directory.
            of.setReadable(true, false);
        }

        
        
        private void SmartDataRestoreForYou() throws Exception{
            // The whole restore runs at most once. notfirst is written at the end even when a step
            // failed, since each failure is caught, logged and shown only as a message.
            if (!context.getSharedPreferences("savegame", Context.MODE_PRIVATE).getBoolean("notfirst", false)) {


                // Installer mode puts the OBB archive under the shared external storage path of
                // the target package. Otherwise it goes under this app's own OBB directory, and
                // the zdata archive goes to this app's private data directory.
                if (isOrigInstaller) {
                    
                    if (SavesRestoring.ExistsInArray(assetsList, "exobb.bin")) {
                        try {
                            String obbtarget = Environment.getExternalStorageDirectory() + "/Android/obb/" + targetPackageName + '/';
                            // The old folder is removed first so files missing from the archive do
                            // not linger; unZipIt recreates it with mkdirs.
                            deleteRecursive(new File(obbtarget));
                            unZipIt(assetManager.open("exobb.bin"), obbtarget, "Restoring cache...");
                        } catch (Exception e) {
                            Log.e(packageName, "exobb.bin: Message: " + e.getMessage());
                            e.printStackTrace();
                            publishProgress("Can't restore external cache", null, null);
                        }
                    }
                } else {
                    
                    if (SavesRestoring.ExistsInArray(assetsList, "zdata")) {
                        try {
                            unZipIt(assetManager.open("zdata"), "/data/data/" + packageName, "Restoring save...");
                        } catch (Exception e) {
                            Log.e(packageName, "zdata: Message: " + e.getMessage());
                            e.printStackTrace();
                            publishProgress("Can't restore save", null, null);
                        }
                    }
                    if (SavesRestoring.ExistsInArray(assetsList, "exobb.bin")) {
                        try {

                            String obbtarget = context.getObbDir().getAbsolutePath() + '/';
                            deleteRecursive(new File(obbtarget));
                            unZipIt(assetManager.open("exobb.bin"), obbtarget, "Restoring cache...");
                        } catch (Exception e) {
                            Log.e(packageName, "exobb.bin: Message: " + e.getMessage());
                            e.printStackTrace();
                            publishProgress("Can't restore external cache", null, null);
                        }
                    }
                }

                // Runs in both modes and has no deleteRecursive step, so existing files there are
                // overwritten or kept as they are.
                if (SavesRestoring.ExistsInArray(assetsList, "extdata")) {
                    try {
                        unZipIt(assetManager.open("extdata"), Environment.getExternalStorageDirectory() + "/Android/data/" + targetPackageName + '/', "Restoring external data...");
                    } catch (Exception e) {
                        Log.e(packageName, "extdata: Message: " + e.getMessage());
                        e.printStackTrace();
                        publishProgress("Can't restore external data", null, null);
                    }
                }




                context.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).apply();
            }
        }
        
        
        
        @Override
        protected Integer doInBackground(Object... params) {
            try {
                // Restore runs before the copy. Its per-archive failures are caught inside, so
                // result 1 nearly always means the package could not be opened or copied.
                SmartDataRestoreForYou();
                String aname;
                if (this.unpackMod)
                    aname = apkModName;
                else
                    aname = apkOriginalName;
                // The output is named install.apk whichever asset is chosen, and onPostExecute
                // relies on that name.
                CopyFromAssets(assetManager.open(aname), new File(context.getFilesDir(), "install.apk").getAbsolutePath());
            } catch (Exception e)
            {
                e.printStackTrace();
                return 1;
            }
            return 0;
        }
        
        
        
        @Override
        protected void onPreExecute() {

            // Built on the UI thread before doInBackground starts; onProgressUpdate and
            // onPostExecute use this same dialog.
            pg = new ProgressDialog(context);pg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pg.setMessage("");
            pg.setCancelable(false);
            pg.show();

        }

        @Override
        protected void onPostExecute(final Integer result) {

            // The dialog is closed in both outcomes before the result is reported.
            pg.cancel();
            if (result != 0) {
                Toast.makeText(context, "Can't extract apk", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir(), "install.apk")), "application/vnd.android.package-archive");
                context.startActivity(intent);
                // finish runs only if startActivity did not throw; otherwise the error message is
                // shown and the activity stays open.
                context.finish();
            }
            catch (Exception e)
            {
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        }

        // One value adds to the progress, two values reset it and set the maximum, three show a message
        @Override
        protected void onProgressUpdate(final Object... values) {
            // The casts assume the shapes published above: an Integer first for one or two values,
            // a String first for three.
            if (values.length == 1)
            pg.setProgress((Integer)values[0] + pg.getProgress());
            else if (values.length == 2)
            {
                pg.setProgress(0);
                pg.setMax((Integer)values[0]);
            }
            else if (values.length == 3)
            pg.setMessage((String)values[0]);
        }


    }

}
