/*
 * Holds sound bytes and writes them to a temp file under the app's files directory in sndtmp,
 * where AudioPresenter reads them through getFile. The constructor only wraps the bytes in a
 * stream. addChild or update writes the file and marks the sound loaded, start deletes the file
 * and clears loaded, and stop disposes the sound once. clearTempFiles empties the whole temp
 * directory.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempFileSound implements Script2 {
	public String soundName;
	File tempFile;
	boolean discard; // ロード後にデータを破棄するか
	private byte[] data;
	private boolean cleared;
	private boolean loaded;
	public InputStream input = null;
	String path;
	private boolean disposed;

	/**
	 * @param bdata サウンドのバイナリデータ
	 * 
	 * @throws NullPointerException
	 */
	public TempFileSound(byte[] bdata) {

		// Null data is refused here rather than when it is loaded.
		if (bdata == null) {
			throw new NullPointerException();
		}
		disposed = false;
		input = new ByteArrayInputStream(bdata);
	}

	/**
	 * 一時ファイル置き場をクリア.
	 */
	public static void clearTempFiles() {
		// Removes the contents of sndtmp but not the directory itself.
		File tempDir = new File(DojaSystem.activity.getFilesDir().getPath() + "/sndtmp");
		if (tempDir.exists()) {
			deleteRecursive(tempDir.getPath());
			Log.v("AndroidMediaSound", "\u4e00\u6642\u30d5\u30a1\u30a4\u30eb\u30c7\u30a3\u30ec\u30af\u30c8\u30ea="
					+ tempDir
					+ "\u524a\u9664\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a\uff1a");
		}
	}

	private static void deleteRecursive(String path) {

		String[] fileNames = new File(path).list();
		int idx1 = 0;

		for (; idx1 < fileNames.length; idx1++) {
			File newFile = new File(path + "/" + fileNames[idx1]);
			if (newFile.isDirectory()) {
				deleteRecursive(newFile.getPath());
			}
			newFile.delete();

		}

	}

	@Override
	public String getAttribute(String name) {
		return null; // ATTRIBUTE指定はできない。
	}

	/**
	 * サウンドデータを一時ファイルに書き出してロードする.
	 */
	@Override
	public void addChild(Node snd, boolean josoSeed) {
		// Runs once per load: after loaded is set, further calls do nothing until start clears it.
		if (!loaded)
		{
			if (snd != null)
			{
				
				// A different TempFileSound may be passed; its own temp file is deleted through
				// start before this one loads.
				if (snd == this) {
					throw new IllegalArgumentException();
				}
				if (!(snd instanceof TempFileSound)) {
					throw new ClassCastException();
				}
				snd.start();
			}
			try {
	
				int roughSize;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads in chunks sized by available(); for the ByteArrayInputStream made by the
				// constructor, that is the whole remainder in one pass.
				while ((roughSize = input.available()) > 0) {
					byte[] buffer = new byte[roughSize];
					int bytesRead = input.read(buffer);
					if (bytesRead < 0) {
						break;
					}
					bos.write(buffer);
				}
				input.close();
				input = null;
				data = bos.toByteArray();
				
				File tempDir = new File(
						DojaSystem.activity.getFilesDir().getPath()
								+ "/sndtmp");
				if (!tempDir.exists()){
					tempDir.mkdirs();
				}
				try {
					// createTempFile picks a unique name with prefix snd and suffix .snd, so
					// sounds never overwrite each other's files.
					tempFile = File.createTempFile("snd", ".snd", tempDir);
				} catch (IOException e) {
					System.out.println("サウンド一時ファイルの作成に失敗しました.");
					e.printStackTrace();
				}
				
				FileOutputStream os = null;
				try
				{
					os = new FileOutputStream(tempFile);
					os.write(data);
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println("サウンド一時ファイルの作成に失敗しました.");
					e.printStackTrace();
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	
				bos.close();
	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				Log.e("DebugMessage", "メモリサイズが足りません。");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("サウンド一時ファイルの作成に失敗しました.");
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
						input = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A true flag drops the in-memory copy, leaving only the temp file.
			discard = josoSeed;
			if (discard) {
				data = null;// 回収処理
			}
			loaded = true;
			cleared = false;
		}
	}

	protected File getFile(){
		return tempFile;
	}
	
	protected boolean isLoaded()
	{
		return loaded;
	}

	@Override
	public void update(){
		// Loads with no other sound given and keeps the in-memory copy.
		addChild(null, false);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void start() {
		// Deletes the temp file and clears loaded, so AudioPresenter.onScript refuses this sound
		// afterwards.
		if( tempFile != null )
		{
			if( tempFile.exists() )
			{
				tempFile.delete();
			}
			tempFile = null;
		}
		cleared = true;
		loaded = false;
	}


	@Override
	public void stop() {
		Log.d("AndroidSound", "AndroidMediaPlayer dispose path :"+path+"delete "+(tempFile != null && tempFile.exists()) );
		// Runs once; later calls only log. It deletes the temp file unless start already did.
		if(!disposed)
		{
			if( !cleared )
			{
				start();
			}
		
			data = null;
			disposed = true;
		}
	
	}
}
