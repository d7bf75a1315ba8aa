package unnamed;

public class ParamKeys
{
	/**
	 * Unlisted types fall back to "/as"; 2 and 4 share "/a".
	 */
	public static String getAdPath(int adType)
	{
	    String result = "";
	    
	    switch (adType)
	    {
		    case 1:
		    	result = "/thx/thx.html";
		    	break;
		    case 2:
		    case 4:
		    	result = "/a";
		    	break;
		    case 3:
		    	result = "/w";
		    	break;
		    default:
		    	result = "/as";
		    	break;
	    }
	    
	    return result;
	}
	
	/**
	 * Unknown types yield an empty string.
	 */
	public static String getParamName(int paramType)
	{
	    String result = "";
	    
	    switch (paramType)
	    {
		    case 11:
		    	result = "site_id";
		    	break;
		    case 12:
		    	result = "link_back";
		    	break;	   
		    case 16:
		    	result = "serialized_params";
		    	break;
		    case 13:
		    	result = "eu";
		    	break;
		    case 23:
		    	result = "c";
		    	break;
		    case 24:
		    	result = "price";
		    	break;
		    case 10:
		    	result = "n";
		    	break;
		    case 14:
		    	result = "u";
		    	break;
		    case 15:
		    	result = "elapsed";
		    	break;
	    }
	    
	    return result;
	}
	
	/**
	 * Names are the manifest meta-data keys read by AppConfig; unknown ids give an empty string.
	 */
	public static String getCounterName(int counterId)
	{
	    String result = "";
	    
	    switch (counterId)
	    {
		    case 11:
		    	result = "ADCOUNTER_SITE_ID";
		    	break;
		    case 12:
		    	result = "ADCOUNTER_LINK_BACK";
		    	break;
		    case 20:
		    	result = "ADCOUNTER_REQUEST_SCHEME";
		    	break;
		    case 21:
		    	result = "ADCOUNTER_REQUEST_DOMAIN";
		    	break;
		    case 100:
		    	result = "ADCOUNTER_SDK_MODE";
		    	break;
		    case 22:
		    	result = "ADCOUNTER_THX_PAGE";
		    	break;
		    case 23:
		    	result = "ADCOUNTER_INSTALL_COURSE";
		    	break;
		    case 24:
		    	result = "ADCOUNTER_INSTALL_PRICE";
		    	break;
		    case 25:
		    	result = "ADCOUNTER_THX_PAGE_CONFIG";
		    	break;
	     }
	    
	    return result;
	}
	
	public static String getStatKey(int statKeyType)
	{
	    String result = "";
	    
	    switch (statKeyType)
	    {
		    case 10:
		    	result = "invokeCount";
		    	break;
		    case 90:
		    	result = "url";
		    	break;
		    case 91:
		    	result = "baseTime";
		    	break;
	    }
	    
	    return result;
	}	
	
	/**
	 * 103 is what AppConfig.getMode returns by default.
	 */
	public static boolean isProductionMode(int modeType)
	{
	    return modeType == 103;
	}
	
	public static boolean isDevelopmentMode(int modeType)
	{
	    return modeType == 102;
	}
}
