package com.caltemex.psoccreatorimport.xml;

import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an IDE export XML file into a PSoCCreatorXMLFileData. Problems are collected as error
 * messages rather than thrown.
 */
public class PSoCCreatorIDEXMLFileReader {
	private PSoCCreatorXMLFileData m_fileData = null;
	private String m_projectPath = null;
	
	// Schema validation values
	private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	private static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

	// List of error messages as they happen
	private List<String> m_errors = null;

	
	public PSoCCreatorIDEXMLFileReader(PSoCCreatorXMLFileData fileData) {
		m_fileData = fileData; 
		m_errors = new ArrayList<String>();
	}
	
	public boolean hasErrors() {
		boolean hasErrors = false;
		if(m_errors.size()>0) {
			hasErrors = true;
		}
		return hasErrors;
	}
	
	private void addError(String msg) {
		m_errors.add(msg);
		PSoCCreatorImportPlugin.logError(msg);
	}
	
	/**
	 * The caller's list replaces the one made in the constructor, so every message lands there.
	 * m_fileData is returned even when parsing fails or the file is absent.
	 */
	public PSoCCreatorXMLFileData parse(String buildName, String projectPath, String path, List<String> errors) {
		m_errors = errors;
		m_projectPath = projectPath;
		// Parse the document
		try {
			SAXParserFactory sf = SAXParserFactory.newInstance();
			sf.setNamespaceAware(true);
			// Must set this to true, in order for setting the schema source further down to work 
			sf.setValidating(true);
			// Do not resolve external entities
			sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser elParser = sf.newSAXParser();
			// The flags carry state from a start tag to the character data and end tag that follow
			// it.
			DefaultHandler handler = new DefaultHandler() {
				boolean inFile = false;
				boolean inFileExclude = false;
				boolean inStrictFolder = false;
				boolean inSelectedToolchain = false;
				boolean inLinkerFile = false;
				String folderRoot = "";
				// The text of a File or LinkerFile element, which may come in several parts
				StringBuilder elementText = null;
		        public void startElement(String namespaceURI,
		                String localName,
		                String qName, 
		                Attributes atts)
		              throws SAXException 
                {
                String attribute = null;

                // A missing attribute adds an error, but the null value is still stored (a Folder without
                // a Path is skipped).
                if ( qName.equals("Device") ) {
                    attribute = atts.getValue("Part");
                    if(null == attribute) {
                        addError("Missing 'Part' attribute in 'Device' node");
                    }
                    String devicePart = attribute;
                    
                    attribute = atts.getValue("Processor");
                    if(null == attribute) {
                        addError("Missing 'Processor' attribute in 'Device' node");
                    }
                    m_fileData.setDevicePart(devicePart);
                    m_fileData.setDeviceProcessor(attribute);

                }
                else if (qName.equals("Project")) {
                    attribute = atts.getValue("Version");
                    if(null == attribute) {
                        addError("Missing 'Version' attribute in 'Project' node");
                    }
                    m_fileData.setProjectVersion(attribute);
                }
                else if (qName.equals("LinkerFile")) {
						elementText = new StringBuilder();
						attribute = atts.getValue("Toolchain");
						if(null == attribute) {
							addError("Missing 'Toolchain' attribute in 'File' node");
						}
                        // The selected toolchain name is set while reading a Toolchain element, so
                        // it must appear before any LinkerFile or File element for their toolchain
                        // check to match.
                        if(fileIsForSelectedForBuild(attribute)) {
							inLinkerFile = true;
						}

                }
                else if (qName.equals("Toolchain")) {
                    String attrToolchainName = atts.getValue("Name");
					if(null == attrToolchainName) {
						addError("Missing 'Name' attribute in 'Toolchain' node");
					}
					attribute = atts.getValue("Selected");
					if(null == attribute) {
						addError("Missing 'Selected' attribute in 'Toolchain' node");
					}
					// Only the exact text "True" selects a toolchain.
					if("True".equals(attribute) ){
						// Store the toolchain name for later use with the 'Tool' section values
						m_fileData.setSelectedToolchainName(attrToolchainName);
						inSelectedToolchain = true;
					}
                }
                else if (qName.equals("Tool")) {
					// Tool options are kept only inside the selected toolchain, because the flag
					// is cleared at that Toolchain's end tag.
					if(inSelectedToolchain) {
						// Get the 'Name' attribute of this tool
						String toolName = atts.getValue("Name");
						if(null == toolName) {
							addError("Missing 'Name' attribute in 'Tool' node");
						}
						
						// Get the 'Options' attribute of this tool
						String toolOptions = atts.getValue("Options");
						if(null == toolOptions) {
							addError("Missing 'Options' attribute in 'Tool' node");
						}
	                	if((toolName!=null)&&(toolOptions!=null)){
	                		m_fileData.addToolOptions(toolName, toolOptions);
	                	}
					}
                } else if ( qName.equals("File")) {
						inFile = true;
						elementText = new StringBuilder();
						// Get the 'BuildType' attribute of this file
						attribute = atts.getValue("BuildType");
						if(null == attribute) {
							addError("Missing 'BuildType' attribute in 'File' node");
						}
						String fileBuildType = attribute;

						// Get the 'Toolchain' attribute of this file
						attribute = atts.getValue("Toolchain");
						if(null == attribute) {
							addError("Missing 'Toolchain' attribute in 'File' node");
						}
						// A file is excluded when its BuildType is "Exclude" in any case, or when
						// it belongs to another toolchain.
						inFileExclude = "Exclude".equalsIgnoreCase(fileBuildType) || !fileIsForSelectedForBuild(attribute);
                } else if (qName.equals("Files")) {
						// Get the 'Root' attribute of this file help
						folderRoot = atts.getValue("Root");
                } else if (qName.equals("Folder")) {
						// Get the 'BuildType' attribute for this folder
						String buildType = atts.getValue("BuildType");
						if(null == buildType) {
							addError("Missing 'BuildType' attribute in 'Folder' node");
						}

						// Get the 'Path' attribute for this folder
						attribute = atts.getValue("Path");
						if(null == attribute) {
							addError("Missing 'Path' attribute in 'Folder' node");
							return;
						}
						String folderPath = attribute;
						IPath ipath = new Path(folderPath);
						// Folder build types are compared case-sensitively, unlike the File build
						// type.
						if( "EXCLUDE".equals(buildType) ) {
							m_fileData.addExcludeFolder(ipath.toPortableString());
						}
						if( "STRICT".equals(buildType) ) {
							m_fileData.addStrictFolder(ipath.toPortableString());
							inStrictFolder = true;

							// We need the 'Location' of this folder
							IPath sourceFolderLocation = new Path(folderPath);
							IPath destFolderLocation = new Path(folderPath);
							// Turns the folder path into a project-relative path. For example,
							// "C:/w/App.cydsn/Gen" against the project "C:/w/App.cydsn" shares 2
							// segments and leaves "Gen". The device is then dropped, and an empty
							// result becomes ".".
							int projectLocationSegments = sourceFolderLocation.matchingFirstSegments(new Path(m_projectPath));
							if(projectLocationSegments > 0){
					            destFolderLocation = destFolderLocation.removeFirstSegments(projectLocationSegments);
					            destFolderLocation = destFolderLocation.setDevice(null);
								if(destFolderLocation.toString().length() == 0){
									destFolderLocation = new Path(".");
								}
							} else if(m_projectPath.contains("junittests")) {
					            // For junit test only!
					            int idx = folderPath.lastIndexOf(".cydsn");
					            if(idx > 0){
									destFolderLocation = new Path("." + folderPath.substring(idx + 6));
					            }
							}
							// Exclude the other files of this folder, except the linker script files
							File dir = new File(sourceFolderLocation.toString());
							File[] files = dir.listFiles();
							if(files!=null) {
								String projectScatterName = m_fileData.getLinkerFile();
								for(int i=0;i<files.length;i++){
									if(files[i].isFile()) {
										String tmpFile = null;
										String exFile = destFolderLocation.toPortableString();
										if((exFile.length()>1) || (!exFile.equalsIgnoreCase(".")) ) {
											IPath fullPath = (new Path(exFile)).addTrailingSeparator().append(files[i].getName());
											tmpFile = fullPath.toPortableString();
										} else {
											IPath fullPath = new Path(files[i].getName());
											tmpFile = fullPath.toPortableString();
										}
										boolean isaLinkerScatterLinkedFile = tmpFile.equals(projectScatterName);
										if((isaLinkerScatterLinkedFile==false)&&isAccessoryLinkerScriptFile(tmpFile)==false) {
											m_fileData.addExcludedFile(tmpFile);
										}
									}
								}
								return;
							}
						}
				} 
		        }
				
				// Case-insensitive suffix match on the two cycodeshare linker scripts.
				private boolean isAccessoryLinkerScriptFile(String fileName) {
					boolean isAnAccesoryFile = false;

					String str = fileName.toLowerCase();
					if(str.endsWith("cycodeshareexport.ld")){
						isAnAccesoryFile = true;
					} else if(str.endsWith("cycodeshareimport.ld")){
						isAnAccesoryFile = true;
					}

					return isAnAccesoryFile;
				}
				// An empty toolchain name matches any selection. The short default name also
				// matches the full default name.
				private boolean fileIsForSelectedForBuild(String toolchainName){
					// A missing Toolchain attribute, already reported, matches no selection.
					if(toolchainName == null) {
						return false;
					}
					String selectedToolName = m_fileData.getSelectedToolchainName();
					boolean isForToolchain = toolchainName.equalsIgnoreCase(selectedToolName);

					// If this is a PSoC toolchain, we're likely talking about PSoCCreatorGCC toolchain 
					if(toolchainName.equals(PSoCCreatorImportUtils.PSoCCreatorDefaultToolchainShort)
						&& selectedToolName.equals(PSoCCreatorImportUtils.PSoCCreatorDefaultToolchain)) {
							isForToolchain = true;
					}
					// If there is no toolchain, this is a file for sure
					if(toolchainName.length()==0) {
						isForToolchain=true;
					}
					return isForToolchain;
				}

		        public void endElement(String namespaceURI,
		                String localName,
		                String qName)
		              throws SAXException 
		        {
					// End tags clear the flags that their start tags set.
					if( qName.equals("Folder")) {
						// If we leave the strict folder, then it's not strict anymore
						inStrictFolder = false;
					} else if( qName.equals("Files")) {
						folderRoot = "";
					} else if( qName.equals("Toolchain")) {
						inSelectedToolchain = false;
					} else if( (qName.equals("File") || qName.equals("LinkerFile")) && (elementText != null)) {
						// The whole text is handled once, at the end tag
						char[] text = elementText.toString().toCharArray();
						elementText = null;
						if(text.length > 0) {
							characters(text, 0, text.length);
						}
					}
		        	}
		        
		        
		        // The text of a File or LinkerFile element is collected until its end tag, which
		        // hands it back here whole. The flag is cleared at the end of that call.
		        public void characters(char ch[], int start, int length)
				      throws SAXException 
		        {
					if(elementText != null) {
						elementText.append(ch, start, length);
					} else if(inFile == true) {
						String thisFile = new String(ch, start, length);
						boolean projectRelativePath = false;
						// A leading ".\" marks a project-relative file, and such a file never
						// becomes a linked resource.
						if(thisFile.startsWith(".\\")) {
							thisFile = thisFile.substring(2);
							projectRelativePath = true;
						}
						// Get the full path of this file
						IPath fullPath = new Path(thisFile);
						// The folder portion of the path
						String folderPortion = new Path(thisFile).removeLastSegments(1).removeTrailingSeparator().toPortableString();
						IPath fullFolder = new Path(folderRoot);
						if( folderPortion.length()>0 ) {
							fullFolder = fullFolder.addTrailingSeparator().append(folderPortion);
						}
						// Check to see if this file belongs to an excluded folder. 
						if(m_fileData.getExcludeFolders().contains(folderPortion)) {
							String relPath = fullPath.toPortableString();
							m_fileData.addExcludedFile(relPath);
						} else {
							if(inFileExclude) {
								String relPath = fullPath.toPortableString();
								m_fileData.addExcludedFile(relPath);
						 	} else {
						 		// Files named inside a strict folder are taken back out of the
						 		// exclusions added by the folder scan.
						 		if((inStrictFolder)&&m_fileData.getStrictFolders().contains(fullFolder.toString())){
									// This is a file, so folderRoot is probably the folder's parent, and the actual filename is here
						 			String filePath = fullPath.toPortableString();
						 			// Drops a leading "./" so the path matches the form stored by
						 			// the folder scan.
						 			if(fullPath.segmentCount() == 2) {
						 				if(filePath.startsWith("./")) {
						 					filePath = filePath.substring(2);
						 				}
						 			}
									HashSet<String> hs = m_fileData.getExcludedFileData();
									if(hs.contains(filePath)) {
										hs.remove(filePath);
									}
						 			if(filePath.endsWith(".s")) {
										m_fileData.addAsmFile(filePath);
										// Since the file is added to the assembly list, then it's not excluded anymore.
										// So, we need to take it out of the excluded data
										String replacement = filePath.substring(0, filePath.length() - 2) + ".S";
										hs.remove(replacement);
									}
						 		} else {
	                                // Any other file is linked, using its last segment as the name
	                                // and the raw text as the location.
	                                if(!projectRelativePath) {
							 		// If we're not in exclude or strict mode, then this file is a linked resource
								 		String fileName = fullPath.lastSegment();
								 		String location = thisFile;
								 		m_fileData.addLinkedFileResource(new PSoCCreatorLinkedResourcePair(fileName, location));
									}
						 		}
						 	}
						}
						inFile=false;
						inFileExclude=false;
					} else if(inLinkerFile == true) {
						String linkerFile = new String(ch, start, length);
						if(linkerFile.startsWith(".\\")) {
							linkerFile = linkerFile.substring(2);
						}
						// Get the full path of this file
						IPath fullPath = new Path(linkerFile);
						m_fileData.setLinkerFile(fullPath.toPortableString());
						inLinkerFile=false;
					}
		        }
				
				// Validation errors are recorded, and the parser continues.
				public void error(SAXParseException exception) {
					int lineNumber = exception.getLineNumber();
					String errorMsg = exception.getMessage()+" at line "+lineNumber;
					addError(errorMsg);				}
				
				public void fatalError(SAXParseException exception) {
					int lineNumber = exception.getLineNumber();
					String errorMsg = exception.getMessage()+" at line "+lineNumber;
					addError(errorMsg);
				}
		    };
		    
		    // If the file exists
		    File projectFile = new File(path);
			// A missing file or a directory is not parsed, and no error is added.
			if( (projectFile.exists()) && (projectFile.isDirectory()==false) ) {
				// Now go find the schema validation document
				File schemaFile = null;
		        Bundle b = Platform.getBundle(PSoCCreatorImportPlugin.PLUGIN_ID);
				if(b!=null) {
			        URL url = FileLocator.toFileURL(b.getEntry("misc/cyideexport.xsd"));
			        schemaFile = new File(url.getFile());
			    }
		
				// If the schema validation file exists, then use it
				if((schemaFile!=null)&&schemaFile.exists()&&schemaFile.isFile()){
					elParser.setProperty(SCHEMA_LANGUAGE, XML_SCHEMA);
				    elParser.setProperty(SCHEMA_SOURCE, schemaFile);
				}
				// Parse the document, check for validation errors, if any
				elParser.parse(path, handler);
			}
		}
		catch(Exception ex) {
			// Catch all exceptions, so we can report them to the caller
			String errorMsg = ex.getMessage();
			addError(errorMsg);
		}
		return m_fileData;
	}
}
