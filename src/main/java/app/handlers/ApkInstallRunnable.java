package app.handlers;

import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.zensavia.core.MainActivity;
import com.zensavia.core.RootApplication;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Opens the package installer for an APK file. Mode 0 waits for a result; any other mode starts
 * the installer without one.
 * Mode 0 takes a MainActivity, any other mode any context (e.g. the DreamService).
 */
public final class ApkInstallRunnable implements Runnable {

    public final int mode;

    public final ContextWrapper activity;
    public final File file;


    public ApkInstallRunnable(ContextWrapper activity, File file, int mode) {
        this.mode=mode;
        this.activity=activity;
        this.file=file;
    }



    @Override
    public final void run() {
        switch (mode){
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                File file = this.file;
                int defaultCode = MainActivity.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(file, "$to");
                mainActivity.copyStartTime=0;
                Intent intent = new Intent("android.intent.action.VIEW");
                // The authority must be packageName + ".provider", matching the declared
                // FileProvider, or no content URI can be built for the file.
                intent.setDataAndType(FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".provider", file), "application/vnd.android.package-archive");
                // new task, clear top, grant read URI permission
                intent.setFlags(335544321);
                // Request code 199 lets the activity recognise the installer's result when it
                // returns.
                mainActivity.startActivityForResult(intent, 199);
                return;
            default:
                ContextWrapper mainActivity1 = activity;
                File file1 = this.file;
                Intrinsics.checkNotNullParameter(mainActivity1, "this$0");
                Intrinsics.checkNotNullParameter(file1, "$to");
                // Stores the launch time, as epoch milliseconds in a string, before the installer
                // opens.
                RootApplication.instance.setValue("permissionIntent", String.valueOf(System.currentTimeMillis()));
                Intent intent2 = new Intent("android.intent.action.VIEW");
                intent2.setDataAndType(FileProvider.getUriForFile(mainActivity1, mainActivity1.getApplicationContext().getPackageName() + ".provider", file1), "application/vnd.android.package-archive");
                // Same flags as mode 0.
                intent2.setFlags(335544321);
                mainActivity1.startActivity(intent2);
                return;
        }
    }
}
