/*
 * Registers a JCE provider with java.security.Security by loading it as a class; a null, empty or
 * SunJCE name adds nothing.
 */
package com.obvetec.crypto.symmetric;

import java.security.Provider;
import java.security.Security;

public class ProviderHandler {
	
	public static void addSunJCEProvider() throws Exception { }
    
    public static void addJCEProvider(String p) throws Exception
    {
    	try
    	{
			// These cases register nothing, since addSunJCEProvider has an empty body.
			if(null == p || 1 > p.length() || p.endsWith("SunJCE"))
			{
				addSunJCEProvider();
				return;
			}
            
			// p is first looked up as a provider name and then loaded as a class name; the class
			// is created with its no-argument constructor only when no provider of that name is
			// registered.
			if(null == Security.getProvider(p))
			{
				Security.addProvider((Provider)loadProviderClass(p).newInstance());
			}
    	}
    	catch(Throwable t)
    	{
    		throw new Exception("Failed to add crypto provider (" + p + "). " + t.getMessage());
    	}
    }

	// load a provider class by name, falling back to Class.forName.
	@SuppressWarnings("unchecked")
	private static Class loadProviderClass(String className) throws Exception
	{
		try
		{
			Class c = null;
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			try
			{
				c = cl.loadClass(className);
			}
			catch(Throwable e)
			{
				c = Class.forName(className);
			}
			return c;
		}
		catch(Throwable t)
		{
			throw new Exception("Failed to load class: " + t.getMessage());
		}
	}
	
}
