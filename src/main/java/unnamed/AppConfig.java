package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppConfig
{
	protected Context context;
	
	public AppConfig(Context context)
	{
        this.context = context;
    }
	
    private String getMetaString(int counterId)
    {
        String str = "";
        
        try
        {
            Bundle metaData = getAppInfo().metaData;

            if (metaData == null)
            {
                return str;
            }

            // Missing keys give an empty string, never null.
            str = metaData.getString(ParamKeys.getCounterName(counterId));

            if (str == null)
            {
                str = "";
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            str = "";
        }
        
        return str;
    }
    
    private int getMetaInt(int counterId) throws Exception
    {
        int i = -1;
        
        try
        {
            // A missing key gives -1; a null metaData bundle throws NullPointerException out of
            // here.
            i = getAppInfo().metaData.getInt(ParamKeys.getCounterName(counterId), -1);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw (new Exception());
        }
        
        return i;
    }

    private ApplicationInfo getAppInfo() throws PackageManager.NameNotFoundException
    {
        // 128 is PackageManager.GET_META_DATA, needed for metaData to be filled.
        return this.context.getPackageManager().getApplicationInfo(getPackageName(), 128);
    }

    private String getPackageName()
    {
        return this.context.getPackageName();
    }

    public int getSiteId()
    {
        int siteId;
        
        siteId = 0;
        
        try
        {
            // Values of zero or below, or any failure, leave siteId at 0.
            if (getMetaInt(11) > 0)
            {
                siteId = getMetaInt(11);
            }
        }
        catch(Exception e)
        {
        }
        
        return siteId;
    }
    
    public String getScheme()
    {
        String result;
        
        result = "http://";
        
        // Only "https", ignoring case, switches the scheme.
        if (getMetaString(20).equalsIgnoreCase("https"))
        {
            result = "https://";
        }
        
        return result;
    }
    
    public String getDomain()
    {
        String result;
        
        result = "norvolia.jp";
        
        if (!getMetaString(21).equals(""))
        {
            result = getMetaString(21);
        }
        
        return result;
    }
     
    /**
     * Returns 101 for "off", 102 for "development", otherwise 103.
     */
    public int getMode()
    {
        int result;

        result = 103;
        
        if (getMetaString(100).equalsIgnoreCase("off"))
        {
            result = 101;
        }
        else if (getMetaString(100).equalsIgnoreCase("development"))
        {
            result = 102;
        }

        return result;
    }
    
    public String getInstallCourse()
    {
        String result;
        
        result = getMetaString(23);
        
        return result;
    }
    
    public int getInstallPrice()
    {
        int result;
        
        result = -1;
        
        try
        {
            result = getMetaInt(24);
        }
        catch(Exception e)
        {
            
        }  
        
        return result;
    }    
}
