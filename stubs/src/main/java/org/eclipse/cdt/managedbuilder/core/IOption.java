/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
    int BOOLEAN = 0;
    int ENUMERATED = 1;
    int STRING = 2;
    int STRING_LIST = 3;
    int INCLUDE_PATH = 4;
    int PREPROCESSOR_SYMBOLS = 5;
    int LIBRARIES = 6;
    int OBJECTS = 7;

    String getId();

    void setValueType(int type);

    String getStringValue() throws BuildException;

    String[] getBasicStringListValue() throws BuildException;

    void setValue(String value) throws BuildException;

    void setValue(String[] value) throws BuildException;
}
