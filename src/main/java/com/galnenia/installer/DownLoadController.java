/*
 * Downloads the file named by the DOWNLOAD_URL extra through a DownloadTask and offers it to the
 * package installer. onCreate finishes at once when the extra is missing. installApk opens a given
 * file as an APK, or shows string 3 as a toast when given null.
 */
package com.galnenia.installer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import unnamed.DownloadTask;
import unnamed.LocalizedStrings;

public class DownLoadController extends Activity{
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
     	String url = intent.getStringExtra("DOWNLOAD_URL");
     	if (url == null) {
     		finish();
     	} else {
    	    DownloadTask downloadTask = new DownloadTask(this, this);
    		downloadTask.execute(new String[]{url});
     	}
    }
    
    public void installApk(File apkFile) {
    	if (apkFile != null) { 
        	String sApkName = apkFile.getPath();
System.out.println("ファイルパス:" + sApkName);
        	File f = new File(sApkName);
        	Intent in = new Intent(Intent.ACTION_VIEW);
        	in.setDataAndType(Uri.fromFile(f),
        	    "application/vnd.android.package-archive");
        	startActivity(in);
    	} else {
    		Toast.makeText(this, LocalizedStrings.getString(3), Toast.LENGTH_LONG).show();
    	}
	    // Reached on both paths, so the activity always closes after an install attempt or an
	    // error.
	    finish();
    }
}
