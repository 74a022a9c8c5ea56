package com.avos.mixbit.utils;

/**
 * Wraps a string so equality and hashing ignore case.
 */
public class InsensitiveStringComparable
{
    private final String val;

    public InsensitiveStringComparable(String val)
    {
        this.val = val;
    }

    @Override
    public boolean equals(Object x)
    {
        boolean retval = false;

        if (x == this)
        {
            retval = true;
        }
        else if (x != null)
        {
            if (x instanceof InsensitiveStringComparable)
            {
                retval = ((InsensitiveStringComparable) x).val.equalsIgnoreCase(this.val);
            }
            else if (x instanceof String)
            {
                // Also equal to a plain String with the same letters in any case.
                retval = this.val.equalsIgnoreCase((String) x);
            }
        }
        return retval;
    }

    @Override
    public int hashCode()
    {
        // Folds each char as equalsIgnoreCase compares it, without the device locale, so values
        // equal ignoring case get the same hash on any device ("i" and "I" on a Turkish one too).
        int hash = 0;
        for (int i = 0; i < this.val.length(); i++)
        {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.val.charAt(i)));
        }
        return hash;
    }
}
