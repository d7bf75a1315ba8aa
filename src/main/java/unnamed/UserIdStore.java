package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class UserIdStore {
    private FileHelper fileHelper = new FileHelper();

    protected String readUserId(Context context) throws IOException {
        String currentUserId = null;
        InstalledAppLister installedAppLister = new InstalledAppLister();
        String publicUserIdPath = Environment.getExternalStorageDirectory().toString() + "/" +
                "usri.txt";
        try {
            currentUserId = fileHelper.readFirstLine(publicUserIdPath);
        } catch (FileNotFoundException e) {
            if (context != null) {
                String appPackageName = context.getPackageName();
                String privateUserIdPath;
                try {
                    privateUserIdPath = String.format("/data/data/%s/files/usri.txt",
                            appPackageName);
                    currentUserId = fileHelper.readFirstLine(privateUserIdPath);
                } catch (FileNotFoundException e1) {
                    // look for a copy kept in the private files of other installed apps
                    List packageNames = installedAppLister.getInstalledPackageNames(context);
                    if (packageNames != null) {
                        Iterator iterator = packageNames.iterator();
                        while (iterator.hasNext()) {
                            String packageName = (String) iterator.next();
                            try {
                                privateUserIdPath = String.format(
                                        "/data/data/%s/files/usri.txt", packageName);
                                currentUserId = fileHelper.readFirstLine(privateUserIdPath);
                                if (currentUserId != null)
                                    saveUserId(currentUserId, context);
                            } catch (FileNotFoundException e3) {
                            }
                        }
                    }
                }
            }
        }
        return currentUserId;
    }

    protected void saveUserId(String userId, Context context) throws IOException {
        if (userId != null && userId.length() > 0) {
            try {
                fileHelper.writeExternalFile("usri.txt", userId);
            } catch (FileNotFoundException e) {
                fileHelper.writeInternalFile(context, "usri.txt",
                        userId, Context.MODE_WORLD_READABLE);
            }
        }
    }
}
