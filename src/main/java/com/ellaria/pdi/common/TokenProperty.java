/*
 * Reads configuration values from pdi.ini, with each enum constant naming a key. getValue looks up
 * the constant's name in a static map that is filled on the first lookup. The file is pdi.ini in
 * PDI_HOME when PDI_HOME is set, else in HOMEDRIVE+HOMEPATH+"/pdi" (File.separator joins), with no
 * defaults, and the environment values are printed to standard output. A file that cannot be read
 * gives a PDIException, and the next lookup tries it again.
 */
package com.ellaria.pdi.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/***
 * Read pdi.ini file, create map, allow to get property by name.
 */
public enum TokenProperty
{
	P11Lib;

	public String getValue() throws PDIException
	{
		// The enum's toString() is its constant name, so P11Lib reads the key "P11Lib".
		return getProperty(this.toString());
	}
	
	/**
	 * Null means "not loaded yet" (or the last load failed). Once built, it is reused even if it is
	 * empty.
	 */
	private static Map<String, String> res = null;

	private static synchronized String getProperty(String key) throws PDIException
	{
		if (res == null)
		{
			res = new HashMap<String, String>();
			String fname = null;
		    if (System.getenv("PDI_HOME") != null)
		    {
		        System.out.println("PDI_HOME is defined, value: '" + System.getenv("PDI_HOME") + "'");
		        fname = System.getenv("PDI_HOME") + File.separator + "pdi.ini";
		    }
		    else
		    {
		        System.out.println("HOMEDRIVE value: '" + System.getenv("HOMEDRIVE") + "' HOMEPATH value: '" + System.getenv("HOMEPATH") + "'" );
		        fname = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH") + File.separator + "pdi" + File.separator + "pdi.ini";
		    }
		    
			BufferedReader br = null;
			try
			{
				String line = null;
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
				while ((line = br.readLine()) != null)
				{
					// Same rule as PDITokenConfig: only lines of exactly one '=' with text on both
					// sides are kept, trimmed.
					String []sA = line.split("=");
					if (sA == null || sA.length != 2)
						continue;
					res.put(sA[0].trim(), sA[1].trim());
				}	
			}
			catch (final IOException xep)
			{
				res = null;
				throw new PDIException(xep.getMessage());
			}
			finally
			{
				if (br != null)
				{
					try
					{
						br.close();
					}
					catch (final IOException xep2)
					{
					}
				}
			}
		}
		return res.get(key) ;
	}
}
