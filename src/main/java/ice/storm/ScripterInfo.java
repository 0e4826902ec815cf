package ice.storm;

import java.net.URL;

/**
 * Script engine description.
 */

public class ScripterInfo 
{
	/**
	 * Scripter name.
	 */
	String name;

	/**
	 * Scripter version.
	 */
	String version;
	
	/**
	 * Scripter author.
	 */
	String author;
	
	/**
	 * Scripter description.
	 */
	String description;
	
	/**
	 * Scripter codeBaseURLs.
	 */
	URL[] codeBaseURLs;
	
	/**
	 * Scripter class name.
	 */
	String className;
	
	/**
	 * Scripter aliases.
	 */
	String[] aliases;
	
	/**
	 * Scripter class loader.
	 */
	ClassLoader cl;

	/**
	 * Scripter class loaded flag.
	 */
	boolean loaded = false;
	
	/**
	 * Scripter enabled flag.
	 */
	boolean enabled = true;


	/**
	 * Returns this name of the scripter.
	 */

	public String getName()
	{
		// Fields stay null until their setter runs, and no setter checks its argument.
		return name;
	}


	/**
	 * Returns this version of the scripter.
	 */

	public String getVersion()
	{
		return version;
	}


	/**
	 * Returns author of the scripter.
	 */

	public String getAuthor()
	{
		return author;
	}


	/**
	 * Returns description of the scripter.
	 */

	public String getDescription()
	{
		return description;
	}


	/**
	 * Returns aliases of the scripter.
	 */

	public String[] getAliases()
	{
		// Returns the stored array itself, so changes made by the caller show through here.
		return aliases;
	}

		
	/**
	 * Return scripter loaded state.
	 */
	
	public boolean isLoaded()
	{
		return loaded;
	}
	
	
	/**
	 * Return scripter enabled state.
	 */
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	
	/**
	 * Set scripter enabled state.
	 */
	
	public void setEnabled(boolean value)
	{
		enabled = value;
	}


	/** 
	 * Set this name of the scripter.
	 */

	public void setName(String value)
	{
		name = value;
	}


	/**
	 * Set this version of the scripter.
	 */

	public void setVersion(String value)
	{
		version = value;
	}


	/** 
	 * Set author of the scripter.
	 */

	public void setAuthor(String value)
	{
		author = value;
	}


	/** 
	 * Set description of the scripter.
	 */

	public void setDescription(String value)
	{
		description = value;
	}


	/** 
	 * Set aliases of the scripter.
	 */

	public void setAliases(String[] value)
	{
		// Keeps the caller's array rather than a copy.
		aliases = value;
	}

		
	/** 
	 * Set scripter codeBaseURLs.
	 */

	public void setCodeBaseURLs(URL[] value)
	{
		// Keeps the caller's array rather than a copy. The field has no getter in this class.
		codeBaseURLs = value;
	}
	
	
	/** 
	 * Set scripter class name.
	 */

	public void setClassName(String value)
	{
		className = value;
	}
}
