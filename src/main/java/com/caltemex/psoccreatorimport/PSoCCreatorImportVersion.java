package com.caltemex.psoccreatorimport;

public class PSoCCreatorImportVersion {

    private int m_major;
    private int m_minor;
    private static String SEP = ".";
    
    public PSoCCreatorImportVersion(int major, int minor) {
        m_major = major;
        m_minor = minor;
    }
    
    /**
     * Splits on the first dot only, so "3.0.1" leaves "0.1" as the minor part. That fails to parse
     * and makes the version -1.-1, as does any non-numeric part or a missing minor part.
     */
    public PSoCCreatorImportVersion(String version) {
        String[] version_split = version.split("\\" + SEP, 2);
        
        try {
            m_major = Integer.parseInt(version_split[0]);
            m_minor = Integer.parseInt(version_split[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // -1.-1 compares lower than any version made of non-negative numbers.
            m_major = -1;
            m_minor = -1;
        }
            
    }
    
    // -1 if less than
    // 0 if equal
    // 1 if greater than
    public int compare(PSoCCreatorImportVersion other) {
        // Major decides first, then minor. For example, 3.1 against 3.0 gives 1, and 2.9 against
        // 3.0 gives -1.
        int ret = -1;
        if (m_major == other.m_major && m_minor == other.m_minor) {
            ret = 0;
        } else if (m_major < other.m_major ||
                (m_major == other.m_major && m_minor < other.m_minor)) {
            ret = -1;
        } else {
            ret = 1;
        }
        return ret;
    }
    
    public String toString() {
        return new StringBuilder().append(m_major).append(SEP).append(m_minor).toString();
    }
}
