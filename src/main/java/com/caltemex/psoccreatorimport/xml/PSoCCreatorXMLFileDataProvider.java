package com.caltemex.psoccreatorimport.xml;

import com.caltemex.psoccreatorimport.sync.PSoCCreatorSyncCommand;

import java.util.Hashtable;

import org.eclipse.core.resources.IProject;

/**
 * This singleton class holds the data loaded from the PSoC Creator XML file 
 * for each project.
 */
public class PSoCCreatorXMLFileDataProvider
{
	/** Singleton instance of the XML file data provider */
	private static PSoCCreatorXMLFileDataProvider s_singleton = null;
	
	 /** Hashtable holding XML file data for all known projects */
	private Hashtable<IProject, PSoCCreatorXMLFileData> m_dataTable = null;
	
	  /**
	   * Returns the singleton instance accessor for the XML file data provider
	   * 
	   * @return The singleton accessor for the XML file data provider
	   */
	  public static synchronized PSoCCreatorXMLFileDataProvider getDataProvider()
	  {
		// The single instance is created on the first call and reused afterwards.
		if(s_singleton == null)
		{
			s_singleton = new PSoCCreatorXMLFileDataProvider();
		}
		return s_singleton;
	  }
		
	  /**
	   * Only the singleton getter instantiates us
	   *
	   */
		private PSoCCreatorXMLFileDataProvider()
		{
			m_dataTable = new Hashtable<IProject, PSoCCreatorXMLFileData >();
		}

	  /** Returns the associated XML data for the project, updating the project
	   * if no data is present yet.
	   * 
	   * @param t_project The project to get the data for
	   * @return The XML data read in for the project, could be null
	   */	  
	  public synchronized PSoCCreatorXMLFileData getData(IProject t_project)
	  {
		  //update to only update when asked for it, or it is not present
		  return this.getData(t_project, false);
	  }
	  
	/**
		   * Returns the associated XML data for the project. The project is updated
		   * if no data is present or if the caller forces the update.
		   * 
		   * @param t_project The project to get the data for
		   * @param t_ForceUpdate Whether to force the update of the data
		   * @return The XML data read in for the project, could be null
		   */	  
	public synchronized PSoCCreatorXMLFileData getData(IProject t_project, boolean t_ForceUpdate)
	  {
		  PSoCCreatorXMLFileData tRetval = m_dataTable.get(t_project);
		  // Cached data is reused unless it is absent or the caller forces a reload.
		  if(tRetval == null || t_ForceUpdate)
		  {
				  // The table is read again after the update. Data is returned only if the update
				  // stored it through setData; otherwise this returns null.
				  PSoCCreatorSyncCommand.UpdateProject(t_project, false);
				  tRetval = m_dataTable.get(t_project);
		  }


		  return tRetval;
	  }

	
	/**
	 * Stores the data for the project.
	 * 
	 * @param t_project The project the data belongs to
	 * @param t_data  The associated data class object
	 */
	public synchronized void setData(IProject t_project, PSoCCreatorXMLFileData t_data)
	{
		// Hashtable rejects a null project or null data with a NullPointerException. Storing again
		// for the same project replaces the old data.
		m_dataTable.put(t_project, t_data);
	}
	
	public  void remove(IProject t_project)
	{
		m_dataTable.remove(t_project);
	}
	
}
