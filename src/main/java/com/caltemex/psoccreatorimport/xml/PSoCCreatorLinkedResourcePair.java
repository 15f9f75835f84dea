/*
 * Holds a linked file's name and its location exactly as given, with read-only accessors for both.
 */
package com.caltemex.psoccreatorimport.xml;

public class PSoCCreatorLinkedResourcePair {
	private String m_file;
	private String m_location;
	
	public PSoCCreatorLinkedResourcePair(String fileName, String location) {
		m_file = fileName;
		m_location = location;
	}
	
	public String getFile() {
		return m_file;
	}
	
	public String getLocation() {
		return m_location;
	}
}
