package com.zalvilor.mymusic.tool;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvilor.mymusic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class BugTool {
    private SharedPreferences sp;
    String dexPath;
    String storageDir;
    Context context;
    String fixMess="";

    public BugTool(Context context) {
        this.sp = context.getSharedPreferences("pms", Context.MODE_PRIVATE);
        this.storageDir = context.getFilesDir().getAbsolutePath() + "/";
        this.context=context;
        // The one path that downloads overwrite and hashing reads; a missing file hashes to "", so
        // it counts as different from any non-empty published hash.
        this.dexPath = this.storageDir + "dex.bin";
    }
    public void needFix(){
        // Runs the network check off the calling thread; each call starts a new, independent
        // thread.
        new HotFixChecker().start();
    }
    private String getAppVersion() {
        String app_version = "";
        try {
            // Any lookup failure leaves "", and the checker then skips the download because it
            // requires a non-empty version.
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            app_version = packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return app_version;

    }
class HotFixChecker extends Thread{
    @Override
    public void run() {
        try {
            String json=HttpTool.getHtml("http://api.example:1029/app/HotFix.php");
            String appVersion=new JSONObject(json).getString("appVersion");
            String newMd5=new JSONObject(json).getString("md5");
            String newDexDownUrl=new JSONObject(json).getString("url");
            String needFix=new JSONObject(json).getString("needFix");
            fixMess=new JSONObject(json).getString("fixMessage");
            // The raw JSON is stored under "FixData" before the version check, so it is saved even
            // when no download follows; commit blocks only this background thread.
            sp.edit().putString("FixData",json).commit();
            String mAppVersion = getAppVersion();
            // Example: endpoint appVersion "1.2" with installed versionName "1.2" proceeds, while
            // an installed "1.3" skips, so only the advertised build is patched.
            if(!mAppVersion.equals("")&&appVersion.equals(mAppVersion)) {
                String localMd5 = getDexMd5(dexPath);
                // Downloads only when the hashes differ and needFix is exactly "yes"; "Yes" or
                // "no" leave the file alone. Any exception, such as a missing JSON key, ends the
                // check silently.
                if (!localMd5.equals(newMd5)&&needFix.equals("yes")) {
                    //如果不相等 ， 需要修复！
                    downDex(newDexDownUrl, newMd5);
                }
            }
        }catch (Exception e){

        }

    }}
    public void downDex(String dexUrl, String MD5) {
        File file = new File(storageDir);
        if (!file.exists()) {
            // mkdir creates only the last directory; storageDir comes from getFilesDir, whose
            // parent exists.
            file.mkdir();
        }
        try {
            URL url = new URL(dexUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try (InputStream is = conn.getInputStream();
                 FileOutputStream ops = new FileOutputStream(new File(dexPath))) {
                byte[] b = new byte[1024];
                int len;
                while ((len = is.read(b)) != -1) {
                    ops.write(b, 0, len);
                }
                ops.flush();
            } finally {
                conn.disconnect();
            }
            // Hashes the bytes as written to disk rather than the stream, so the comparison covers
            // exactly the stored file.
            String newDexMd5 = getDexMd5(dexPath);
            if (newDexMd5.equals(MD5)) {
                // The empty Message carries no data; its arrival alone makes the handler show the
                // dialog.
                handler.sendMessage(new Message());
            }
        } catch (Exception e) {


        }
    }
    /**
     * Each byte becomes two lowercase hex digits, high nibble first: 0x3F gives "3f", and -1 gives
     * "ff" because the masks drop sign extension before the shift.
     */
    public static String toHexString(byte b[]) {//二进制转字符串
        char hexDigit[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        StringBuilder buf = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            buf.append(hexDigit[(b[i] & 0xf0) >>> 4]);
            buf.append(hexDigit[b[i] & 0x0f]);
        }

        return buf.toString();
    }
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * BugTool, so the dialog runs there; constructing on a thread without a Looper throws.
     */
    Handler handler = new RebootHandler();
    class RebootHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            rebootdialog();
            super.handleMessage(msg);
        }
    }
    /**
     * Returns 32 lowercase hex characters for a readable file, or "" when it is missing or reading
     * fails.
     */
    public String getDexMd5(String dexPath)  {
        InputStream fis=null;
        byte[] buffer = new byte[1024];
        try{
            fis =new FileInputStream(dexPath);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int length=-1;
            while((length=fis.read(buffer))>0){
                md5.update(buffer,0,length);
            }
            fis.close();

            return(toHexString(md5.digest()));
        }catch (Exception e){
            System.out.println("error");
        }
        return "";
    }
    public void copyFile(String oldPath, String newPath) {
        try {
            // A missing source returns quietly without creating the target.
            if (!new File(oldPath).exists()) {
                return;
            }
            InputStream inStream = new FileInputStream(oldPath);
            File newFile=new File(newPath);

            // An existing target is deleted and a new one created first; either way the
            // FileOutputStream below produces a fresh file. Errors are printed and swallowed.
            if (newFile.exists()) {
                newFile.delete();
            }
            else{
                newFile.createNewFile();
            }
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, length);
            }
            fs.flush();
            fs.close();
            inStream.close();
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }
    public void rebootdialog(){
        Dialog dialog = new Dialog(context,R.style.dialog);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // show is called before setContentView, so the window exists when content is attached;
        // with no title and no cancel, the user can only press the restart button.
        dialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog,null);
        dialog.setContentView(view);

        TextView dialogTextView1 = view.findViewById(R.id.dialogTextView1);
        TextView dialogTextView2 = view.findViewById(R.id.dialogTextView2);
        Button dialogButton1 = view.findViewById(R.id.dialogButton1);
        Button dialogButton2 = view.findViewById(R.id.dialogButton2);

        dialogButton1.setText("立即重启");
        // Hiding the second button leaves restart as the only visible action.
        dialogButton2.setVisibility(View.GONE);
        dialogTextView2.setText("热修复提示");
        dialogTextView1.setText("应用程序有更改，请重启应用程序，更改日志：\n\n" + fixMess);
        dialogButton1.setOnClickListener(new ExitClickListener());
        dialogButton2.setOnClickListener(new DismissClickListener(dialog));
    }
    class ExitClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Ends the process at once instead of finishing activities.
            System.exit(0);

        }
    }
    class DismissClickListener implements View.OnClickListener{
        private Dialog dismissDialog;
        DismissClickListener(Dialog dialog){
            dismissDialog = dialog;
        }
        @Override
        public void onClick(View v) {
            dismissDialog.dismiss();
        }
    }
}
