/*
 * Lazily loads pdi.ini into a string map once per JVM and answers lookups by key through
 * getProperty, the only public entry point. The first call picks the folder: PDI_HOME if it is
 * set, else HOMEDRIVE+HOMEPATH+"/pdi", where a missing drive becomes "C:" and a missing path
 * becomes "". Each line is split on '=', and only lines that yield exactly two parts are kept,
 * trimmed. File.separator joins the path. After a failed load the next call loads again.
 */
package com.ellaria.pdi.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/***
 * Read pdi.ini file, create map, allow to get property by name.
 */
public class PDITokenConfig
{
    private static final Logger msLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    /**
     * Read and written only inside the synchronized getInstance, so the file is parsed by one
     * thread.
     */
    private static volatile PDITokenConfig m_instance = null;

    private Map<String, String> res = new HashMap<String, String>();


    /**
     * Rethrows read errors to getInstance and ignores errors on close, so close always runs after
     * the reader was opened.
     */
    private void ParseConfigFile(String fname) throws IOException
	{
		BufferedReader br = null;
		try
		{
			String line = null;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
			while ((line = br.readLine()) != null)
			{
				// "a = b" is kept as ("a","b"). "a=b=c" gives three parts and "a=" gives one part
				// (split drops trailing empties), so both are skipped.
				String []sA = line.split("=");
				if (sA == null || sA.length != 2)
					continue;
				// A key that appears more than once keeps its last value.
				res.put(sA[0].trim(), sA[1].trim());
			}	
		}
		catch (final IOException xep)
		{
			throw xep;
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
    
	private static synchronized PDITokenConfig getInstance() throws PDIException
	{
		msLogger.info(String.format("+PDITokenConfig.getInstance"));
		
		String drive, path, configDir;
		if (m_instance == null)
		{
			m_instance = new PDITokenConfig();
			drive = null; path = null; configDir = null;
			try
			{
				// getenv may throw a SecurityException. The catch logs it, and the defaults below
				// then apply.
				configDir = System.getenv("PDI_HOME");
				if (configDir == null)
				{
				    drive = System.getenv("HOMEDRIVE");
				    path = System.getenv("HOMEPATH");
				}
			}
			catch (final Exception xerr)
			{
			    msLogger.info(String.format("PDITokenConfig.getInstance: getenv exception ignored: <" + xerr + ">"));
			}

			try
			{
			    if (configDir == null)
			    {
    				if (drive == null)
    				    drive = "C:";
    				if (path == null)
    				    path = "";
    				configDir = drive + path + File.separator + "pdi";
			    }
				String configFileName = configDir + File.separator + "pdi.ini";
				
				msLogger.info(String.format("PDITokenConfig.getInstance: configFileName: <" + configFileName + ">"));
		
				m_instance.ParseConfigFile(configFileName);
			}
			catch (final IOException e)
			{
				// Only the message of the IOException is kept; the IOException is not attached as
				// the cause. The half-built instance is dropped, so the next call reads the file again.
				m_instance = null;
				throw new PDIException(e.getMessage());
			}
		}
		msLogger.info(String.format("-PDITokenConfig.getInstance"));
		
		return m_instance;
	}
	
	public static String getProperty(String name) throws PDIException
	{
	    msLogger.info(String.format("PDITokenConfig.getProperty: " + name));
	
	    // Returns null for a key that is not in the file.
	    return PDITokenConfig.getInstance().res.get(name);
	}
}
