package unnamed;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlBuilder
{	
	public static String urlEncode(String str)
    {
        // Uses the platform default charset form of URLEncoder.encode.
        return URLEncoder.encode(str);
    }
    
    public static String buildUrl(String scheme, String domain, String path, String queryString)
    {
        StringBuffer buf = new StringBuffer("");
        
        buf.append(scheme);
        buf.append(domain);
        buf.append(path);
        buf.append("?");
        buf.append(queryString);
        
        return buf.toString();
    }
    
    public static String toQueryString(HashMap params)
    {
        StringBuffer buf = new StringBuffer("");
        HashMap copy = new HashMap();
        copy.putAll(params);
        
        // Order follows HashMap iteration and is not fixed.
        for (Map.Entry entry : (Set<Map.Entry>)copy.entrySet())
        {
            // Every pair ends with "&", including the last one, and keys are not encoded.
            buf.append((String)entry.getKey()).append("=").append(urlEncode((entry.getValue()).toString())).append("&");
        }
        
        return buf.toString();
    }
}
