package com.valsalia.xml;

/**
 * A value paired with a name.
 */
 
class NameValuePair
{
    protected ValueSet values;
    protected String name;
        
    protected NameValuePair(ValueSet _values, String _name)
    {
        values = _values;
        name = _name;
    }    
}
