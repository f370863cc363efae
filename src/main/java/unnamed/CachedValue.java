/*
 * Holds one value as an int, a second int or a string, as selected by mode, and converts it to
 * text on demand.
 */
package unnamed;

public final class CachedValue {
    int mode;
    volatile int intValue;
    volatile int otherIntValue;
    volatile String stringValue;
    
    public CachedValue()
    {
    }
    
    public final String asString()
    {
        String string = "";
        if(mode == 0)
        {
            string = (new StringBuffer()).append(string).append(intValue).toString();
        } else
        if(mode == 1)
        {
            string = (new StringBuffer()).append(string).append(otherIntValue).toString();
        } else
        if(mode == 2)
            string = (new StringBuffer()).append(string).append(stringValue).toString();
        // The cell switches to string mode after any call: intValue 7 in mode 0 yields "7", and
        // later changes to intValue are no longer seen.
        mode = 2;
        stringValue = string;
        return string;
    }
}
