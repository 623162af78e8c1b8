/*
 * Writes an uncaught exception to a dated log file and then ends the process. For a non-null
 * throwable, uncaughtException starts a toast thread, stores the package version and the readable
 * Build fields in infos, saves the log, waits three seconds and kills the process. infos is shared
 * state that only grows; each save prints all of its entries as key=value lines, then the stack
 * trace, then the exception message.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashLogger implements Thread.UncaughtExceptionHandler {
    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Created eagerly when the class loads, so it is never null.
     */
    public static CrashLogger instance = new CrashLogger();

    public Map<String, String> infos = new HashMap<String, String>();
    /**
     * The last throwable written; saveCrashLog compares against it by identity.
     */
    private Throwable savedThrowable;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        boolean handle = false;
        if (throwable != null) {
            handle = true;

            // The toast runs on its own thread with its own Looper, so it can show while this
            // thread sleeps below.
            new Thread(new ToastRunnable(this)).start();

            Context applicationContext = this.context.getApplicationContext();
            try {
                PackageInfo pi = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    // A missing version name is stored as the text "null" so the appended line
                    // never fails.
                    String versionName = pi.versionName == null ? "null" : pi.versionName;
                    String versionCode = pi.versionCode + "";
                    infos.put("versionName", versionName);
                    infos.put("versionCode", versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Build fields are static, so get(null) reads them; a field that is null fails at
            // toString and the empty catch skips it.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    infos.put(field.getName(), field.get(null).toString());
                } catch (Exception e) {
                }
            }
            saveCrashLog(throwable);
        }
        if ((!handle) && (this.defaultHandler != null)) {
            this.defaultHandler.uncaughtException(thread, throwable);
        } else {
            System.out.println("uncaughtException--->" + throwable.getMessage());
            saveCrashLog(throwable);
            try {
                // The three-second pause gives the toast time to appear before the process is
                // killed.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            Process.killProcess(Process.myPid());
        }
    }

    public final void saveCrashLog(Throwable throwable) {
        // uncaughtException saves a handled crash from both of its blocks; it is written once.
        if (throwable == this.savedThrowable) {
            return;
        }
        this.savedThrowable = throwable;
        StringBuffer sb = new StringBuffer();
        // HashMap iteration order is unspecified, so the key=value lines appear in no fixed order.
        for (Map.Entry<String, String> entry : this.infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        // Each stack frame goes on its own line after the info lines.
        for (int ite = 0; ite < throwable.getStackTrace().length; ite++) {
            sb.append(throwable.getStackTrace()[ite].toString()).append("\n");
        }
        // Without external storage the log goes under the app's own files folder.
        String path = context.getFilesDir().getPath();
        File external = context.getExternalFilesDir("");
        String extp = external == null ? path : external.getPath();
        File externalCache = context.getExternalCacheDir();
        String extc = externalCache == null ? null : externalCache.getPath();
        String targetPath = extp + "/logs/";
        Log.d("Logs", "Save Path : " + targetPath);
        File targetPathFile = new File(targetPath);
        if (!targetPathFile.exists()) {
            Log.d("Logs", "TargetPath isn't exist");
            targetPathFile.mkdirs();
        }
        // The file name holds only the day, so every crash on the same day goes into one
        // log-yyyyMMdd.txt file.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        String logFileName = targetPathFile + "/log-" + date + ".txt";
        Log.d("Logs", "logFileName : " + logFileName);
        File logFile = new File(logFileName);
        FileOutputStream out = null;
        try {
            // Opened in append mode, so earlier crashes in the file are kept.
            out = new FileOutputStream(logFile, true);
            // The message is written after "exception：" with no trailing newline, so the next
            // appended entry starts on the same line.
            out.write((sb.toString() + "exception：" + throwable.getLocalizedMessage()).getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so a failed write still releases the file.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }
}
