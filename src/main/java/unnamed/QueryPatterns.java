package unnamed;

public class QueryPatterns
{
	public static CharSequence getPlaceholderPattern()
    {
        StringBuffer buf = new StringBuffer("");
        
        buf.append(ParamKeys.getParamName(13)).append("=").append(UrlBuilder.urlEncode("%s"));
        return buf.subSequence(0, buf.length());
    }
	
    public static String replacePlaceholder(String url, String eu)
    {
        StringBuffer buf = new StringBuffer("");
        
        buf.append(ParamKeys.getParamName(13)).append("=").append(eu);
        // The pattern is treated as a regex, so escapes in the encoded "%s" matter.
        return url.replaceFirst(getPlaceholderPattern().toString(), buf.toString());
    }
    
    public static String toHex(byte[] bytes)
    {
        StringBuilder buf = new StringBuilder();
        
        for (int i = 0 ; i < bytes.length ; i++)
        {
            // The mask keeps negative bytes from sign-extending.
            String pattern = Integer.toHexString(bytes[i] & 0xFF);
        
            // Pads to two digits; 0x0a gives "0a".
            if (pattern.length() == 1)
            {
                buf.append("0");
            }
        
            buf.append(pattern);
        }
        
        return buf.toString();
    }
    
    public static String replaceTime(String url, String time)
    {
        StringBuffer buf = new StringBuffer("");
        
        // Only the first elapsed=<digits> is replaced.
        buf.append(ParamKeys.getParamName(15)).append("=[0-9]+");
        
    	StringBuffer buf2 = new StringBuffer("");
        
        buf2.append(ParamKeys.getParamName(15)).append("=").append(TimeUtil.elapsedSecondsFromString(time));
        
        return url.replaceFirst(buf.toString(), buf2.toString());
    }
}
