package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RequestLogStore
{
	protected Context context;
	
	public RequestLogStore(Context context)
	{
        this.context = context;
    }
	
    private String getUrlField(String[] requestConf)
    {
        return requestConf[0];
    }
    
    private String getBaseTimeField(String[] requestConf)
    {
        return requestConf[1];
    }
    
    private String getInvokeCountField(String[] requestConf)
    {
        return requestConf[2];
    }
    
    private void writeFile(StringBuffer serializedRequests)
    {
        try
        {
            // Mode 0 overwrites the file rather than appending.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(openLogOutput("adcRequest.log"), "UTF-8"));
            writer.append((CharSequence)serializedRequests);
            writer.close();
        }
        catch (IOException e)
        {
        }
    }
    
    private boolean isValid(HashMap request)
    {
        return (request.get(ParamKeys.getStatKey(90)) != null && request.get(ParamKeys.getStatKey(91)) != null );
    }
    
    private InputStream openLogInput() throws FileNotFoundException
    {
        return this.context.openFileInput("adcRequest.log");
    }

    private OutputStream openLogOutput(String filename) throws FileNotFoundException
    {
        return this.context.openFileOutput(filename, 0);
    }
    
    public ArrayList loadRequests()
    {
        ArrayList requests = new ArrayList();
        
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openLogInput(), "UTF-8"));
            
            while (true)
            {
                String reqState = reader.readLine();
            
                if (reqState == null)
                {
                    reader.close();
                    break;
                }
            
                HashMap request = new HashMap();
                String[] requestConf = reqState.split(",");
            
                // Each line is url,baseTime[,invokeCount]; a line without a comma still adds an
                // empty map.
                if (requestConf.length > 1)
                {
                    request.put(ParamKeys.getStatKey(90), getUrlField(requestConf));
                    request.put(ParamKeys.getStatKey(91), getBaseTimeField(requestConf));
                    
                    if (requestConf.length > 2)
                    {
                        request.put(ParamKeys.getStatKey(10), getInvokeCountField(requestConf));
                    }
                }
            
                // Empty maps are kept here and dropped later by isValid on save.
                requests.add(request);
            }
        }
        catch (IOException e)
        {
        }
        
        return requests;
    }

    public void saveParams(String serializedParams)
    {
        try
        {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(openLogOutput("adcSerializedParams.log"), "UTF-8"));
            writer.append((CharSequence)new StringBuffer(serializedParams));
            writer.close();
        }
        catch (IOException e)
        {
        }
    }

    public void saveRequests(ArrayList requests)
    {
        StringBuffer serializedRequests = new StringBuffer("");
        
        // An empty list still writes the file, truncating it.
        if (requests.size() > 0)
        {
            Iterator iter = requests.iterator();

            while (iter.hasNext())
            {
                HashMap request = (HashMap)iter.next();

                // Entries without url or baseTime are not written.
                if (isValid(request))
                {
                    serializedRequests.append(request.get(ParamKeys.getStatKey(90)));
                    serializedRequests.append(",");
                    serializedRequests.append(request.get(ParamKeys.getStatKey(91)));
                    
                    if ( request.containsKey(ParamKeys.getStatKey(10)))
                    {
                        serializedRequests.append(",");
                        serializedRequests.append(request.get(ParamKeys.getStatKey(10)));
                    }
                    
                    serializedRequests.append("\n");
                }
            }
        }

        writeFile(serializedRequests);
    }

    public void clear()
    {
        writeFile(new StringBuffer(""));
    }

    public boolean hasLog()
    {
        boolean result;
        
        result = false;
        
        try
        {
            result = this.context.getFileStreamPath("adcRequest.log").exists();
        }
        catch (NullPointerException e)
        {
        }
        
        return result;
    }
}
