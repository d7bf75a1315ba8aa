/*
 * Holds the current language as static state: an index and a code. They are set independently, so
 * nothing here keeps them matched.
 */
package unnamed;

public class LanguageSettings
{
    private static int index = 0;
    private static String languageCode = "jp";

    public static int getIndex()
    {
        return index;
    }

    public static void setIndex(int index)
    {
        LanguageSettings.index = index;
    }

    public static void setLanguageCode(String languageCode)
    {
        LanguageSettings.languageCode = languageCode;
    }

    public static String getLanguageCode()
    {
        return languageCode;
    }

    public static String[] getLanguages()
    {
        // A new array is built on each call, so a caller can change the result without affecting
        // later calls.
        return new String[]
        {
            "jp", "en", "cn", "kr", "tw"
        };
    }
};
