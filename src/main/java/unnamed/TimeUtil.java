package unnamed;

import java.util.Calendar;

public class TimeUtil
{	
	public static long nowMillis()
    {
        return Calendar.getInstance().getTimeInMillis();
    }
	
	public static long elapsedSeconds(long baseTime)
    {
        // Whole seconds, truncated toward zero.
        return (nowMillis() - baseTime) / 1000;
    }
	
	public static long elapsedSecondsFromString(String baseTime)
    {
        long result = 0;
        
        try
        {
            // An unparsable value yields 0.
            result = elapsedSeconds(Long.valueOf(baseTime).longValue());
        }
        catch (Exception e)
        {
        }
        
        return result;
    }
}
