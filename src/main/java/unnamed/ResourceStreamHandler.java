package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceStreamHandler extends StreamOpener{
	
	/**
	 * For each attribs entry i, the file _scratchpad_%03d is made exactly attribs[i] bytes long:
	 * created zero-filled if missing, padded with zeros by appending if short, or truncated if
	 * long. Example: with attribs {1024}, an existing 600-byte _scratchpad_000 gets 424 zero bytes
	 * appended, and a 1500-byte one is cut to 1024. Existing bytes within the size are kept.
	 */
	public ResourceStreamHandler() throws IOException{
		for (int i=0;i<GlEngine.instance.attribs.length;i++) {
			String name = String.format("_scratchpad_%03d", i);
			
			File file = DojaSystem.activity.getFileStreamPath(name);
			if(!file.exists()) {
				FileOutputStream os = DojaSystem.activity.openFileOutput(name, Activity.MODE_PRIVATE);
				try {
					os.write(new byte[GlEngine.instance.attribs[i]]);
				} finally {
					os.close();
				}
			}else if(file.length() != GlEngine.instance.attribs[i]) {
					FileOutputStream os = DojaSystem.activity.openFileOutput(name, Context.MODE_APPEND);
					try {
						if(file.length() < GlEngine.instance.attribs[i]) {
							os.write(new byte[GlEngine.instance.attribs[i] - (int)file.length()]);
						} else {
							os.getChannel().truncate(GlEngine.instance.attribs[i]);
						}
					} finally {
						os.close();
					}
			}
		}
	}


	@Override
	public InputStream openResourceStream(String url){
		try {
		InputStream inputStream = null;
		
		// The path after the scheme is prefixed with GlEngine.instance.resourcePath. A null stream
		// becomes FileNotFoundException, and ResourceNotFoundException becomes an IOException with
		// no message.
		if(url.startsWith("resource:///")) {
			try {
				// makes the checked catch below legal
				if (false) {
					throw (ResourceNotFoundException) null;
				}
				inputStream = DojaSystem.instance().resourceArchive.openStream(GlEngine.instance.resourcePath + url.substring("resource:///".length()));
				if (inputStream == null) {
					throw new FileNotFoundException(url);
				}
			} catch (ResourceNotFoundException e) {
				throw new IOException();
			}		
			
		}else if(url.startsWith("scratchpad:///")) {
     		Pattern p = Pattern.compile("^scratchpad:///(\\d+);?(?:pos=)?(\\d*)");
     		Matcher m = p.matcher(url);
     		if(!m.find()){
     			throw new IllegalArgumentException("IllegarScratchPadParam:" + url);
     		}
     		int attr = Integer.parseInt(m.group(1));
     		int position = 0;
     		if (m.groupCount() >= 2 && m.group(2).length() > 0) {
     			position = Integer.parseInt(m.group(2));
     		}
			  		
			String name = String.format("_scratchpad_%03d", attr);
			FileInputStream is = DojaSystem.activity.openFileInput(name);
     	    is.skip(position);
     	    inputStream = is;
		}else if(url.startsWith("dojamodoki://")) {
     		//Scheme "dojamodoki://" 
     		String op = url.substring("dojamodoki://".length());

     		// The operation's result is written with DataOutputStream into memory and returned as
     		// a ByteArrayInputStream; an unknown operation yields an empty stream.
     		ByteArrayOutputStream boutput = new ByteArrayOutputStream();
     		DataOutputStream output = new DataOutputStream(boutput);
     		
     		final IOException[] ioException = new IOException[1];
     		final RuntimeException[] runtimeException = new RuntimeException[1];
     		ioException[0] = null;
     		runtimeException[0] = null;
     		
     		try {
     			if (op.equals("GetGoogleAccountList")) {
     				Context app = DojaSystem.activity;
     				AccountManager m = AccountManager.get(app);
     				Account[] accounts = m.getAccountsByType("com.google");
     				
     				// Format: the account count as an int, then each name written with writeUTF (a
     				// two-byte length followed by modified UTF-8).
     				output.writeInt(accounts.length);
     				for (int i = 0; i < accounts.length; i++) {
     					output.writeUTF(accounts[i].name);
     				}
     			} else if (op.startsWith("LoadBinTry?")) {
     				String filename = op.replace("LoadBinTry?", "");
     	            
    	            File file = resolveFilesDirEntry(filename);
    	            
     	            // A missing file gives an empty stream, not an error.
     	            if (!(file.exists())) {
     	            } else {
         				byte[] buffer = new byte[1024];
         				InputStream in = new FileInputStream(file);
         				try {
         					while (true){
         						int len = in.read(buffer);
         						if (len < 0)
         							break;
         						output.write(buffer, 0, len);
         					}
         				} finally {
         					in.close();
         				}
     				
     	            }
     			} else if (op.startsWith("AuthGoogle?")) {
     				String accountName = op.replace("AuthGoogle?", "");
     				output.writeUTF(AuthTokenProvider.fetchGoogleToken(DojaSystem.activity, accountName, true));  
     			} else if (op.startsWith("AuthGoogleGalnenia?")) {
     				String accountName = op.replace("AuthGoogleGalnenia?", "");
     				output.writeUTF(AuthTokenProvider.fetchServiceToken(DojaSystem.activity, accountName));
     			}
     		} catch (final IOException e) {
     		    ioException[0] = e;
     		} catch (final java.lang.RuntimeException e) {
     		    runtimeException[0] = e;
     		} catch (final Exception e) {
     		    runtimeException[0] = new RuntimeException(e);
     		}
     		
     		if (runtimeException[0] != null){
     			throw runtimeException[0];
     		}
     		if (ioException[0] != null){
     			throw ioException[0];
     		}
     		
     		inputStream = new ByteArrayInputStream(boutput.toByteArray());
     	}else {
			inputStream = super.openResourceStream(url);
		}
		return inputStream;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}
	@Override
	public OutputStream openResourceOutput(String url) throws IOException{
		OutputStream os;
		// Uses the same URL parsing as the read side. The file is opened in append mode so its
		// contents are kept, and the channel position is set to the parsed offset.
		if(url.startsWith("scratchpad:///")) {
     		Pattern p = Pattern.compile("^scratchpad:///(\\d+);?(?:pos=)?(\\d*)");
     		Matcher m = p.matcher(url);
     		if(!m.find()){
     			throw new IllegalArgumentException("IllegarScratchPadParam:" + url);
     		}
     		int attr = Integer.parseInt(m.group(1));
     		int position = 0;
     		if (m.groupCount() >= 2 && m.group(2).length() > 0) {
     			position = Integer.parseInt(m.group(2));
     		}
     		String name = String.format("_scratchpad_%03d", attr);
     		
     		FileOutputStream fos = DojaSystem.activity.openFileOutput(name, Activity.MODE_APPEND);
     		fos.getChannel().position(position);
     		os = fos;
		} else if (url.startsWith("dojamodoki://")) {
     		String op = url.substring("dojamodoki://".length());
			
     		// The named file under the files directory is created if needed and opened with append
     		// false, so any earlier contents are replaced.
     		if (op.startsWith("SaveBin")) {
   				String filename = op.replace("SaveBin?", "");
	            
	            File file = resolveFilesDirEntry(filename);
	            file.createNewFile();
	            os = new FileOutputStream(file, false);

	        } else {
	        	os = super.openResourceOutput(url);
	        }
		}else {
			os = super.openResourceOutput(url);
		}
		return os;
	}

	// resolves a name below the app files directory
	private static File resolveFilesDirEntry(String filename) throws IOException {
		File base = DojaSystem.activity.getFilesDir();
		File file = new File(base, filename);
		// Canonical paths resolve '..' and symbolic links, so the entry must lie strictly under
		// the files directory: 'saves/a.bin' passes, while '../x' or the directory itself throws
		// FileNotFoundException.
		String basePath = base.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new FileNotFoundException(filename);
		}
		return file;
	}

	// lets checked exceptions pass through a method that does not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
