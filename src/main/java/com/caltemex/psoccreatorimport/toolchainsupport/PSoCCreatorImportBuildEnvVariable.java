package com.caltemex.psoccreatorimport.toolchainsupport;

import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;

/**
 * class PSoCCreatorImportBuildEnvVariable
 * 
 * A class to be used by the PSoC Creator Eclipse IDE to remember the 
 * environmental variables needed by the toolchain.
 * 
 *
 */
public class PSoCCreatorImportBuildEnvVariable implements
		IBuildEnvironmentVariable {

	/**
	 * m_name - The variable's name
	 */
	private String m_name;
	
	/**
	 * m_value - The variable's value
	 */
	private String m_value;
	
	/**
	 * Constructor
	 * 
	 * Sets the incoming information into the local members.
	 * 
	 * @param name
	 * @param value
	 */
	public PSoCCreatorImportBuildEnvVariable (String name, String value) {
		// The values are stored as given, with no checks.
		m_name  = name;
		m_value = value;
	}
	
	/**
	 * getDelimiter
	 * 
	 * For this implementation, no delimiter is used.
	 */
	public String getDelimiter() {
		// With no delimiter, the value is treated as one piece and never split.
		return null;
	}

	/**
	 * getName
	 * 
	 * Returns the member that holds the name
	 * 
	 * @return String
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * getOperation
	 * 
	 * Returns the fixed operation ENVVAR_APPEND.
	 */
	public int getOperation() {
		// Every instance reports the same operation, whatever its name.
		return ENVVAR_APPEND;
	}

	/**
	 * getValue
	 * 
	 * Returns the member that holds the variable value.
	 * 
	 * @return String
	 */
	public String getValue() {
		return m_value;
	}
}
