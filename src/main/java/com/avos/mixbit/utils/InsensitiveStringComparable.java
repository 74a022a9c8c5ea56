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
        // Upper-casing keeps the hash equal for values that are equal ignoring case.
        return this.val.toUpperCase().hashCode();
    }
}
