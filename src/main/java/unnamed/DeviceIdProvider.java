package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdProvider
{	
	protected Context context;
	
    public DeviceIdProvider(Context context)
    {
        this.context = context;
    }
    
    /**
     * Requires str to be at least 11 chars, or substring throws.
     */
    private String insertSalt(String str, String salt)
    {
        StringBuffer buf = new StringBuffer("");
        buf.append(str.substring(0, 11)).append(salt).append(str.substring(11));
        return buf.toString();
    }
    private String getDeviceId2()
    {
    	TelephonyManager manager = (TelephonyManager)context.getSystemService("phone");
    	String did = manager.getDeviceId();
    	if (did == null)
        {
    		WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    		// Falls back to the Wi-Fi MAC with colons replaced by zeros.
    		did = wifiInfo.getMacAddress().replaceAll(":", "0");
        }
    	return did;    	
    }
    /**
     * Returns "%s" if any step fails, such as a null MAC or an ID shorter than 11 chars.
     */
    public String getHashedDeviceId()
    {
        String result = "%s";
        
        try
        {
            String deviceId = getDeviceId2();
            String saltStr = "SALT_PLACEHOLDER";
            String str = insertSalt(deviceId, saltStr);
            byte[] bytes = str.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(bytes);
            // Lowercase hex of the 20-byte SHA-1, 40 chars long.
            result = QueryPatterns.toHex(md.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        catch (NullPointerException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (UnsupportedEncodingException e)
        {
        }
        
        return result;
    }    
}
