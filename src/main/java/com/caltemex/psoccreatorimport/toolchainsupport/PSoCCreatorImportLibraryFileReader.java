/*
 * Appends each line of a text file to a caller-supplied list, and returns false instead of
 * throwing when opening, reading or closing fails.
 */
package com.caltemex.psoccreatorimport.toolchainsupport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

public class PSoCCreatorImportLibraryFileReader { 

	public static boolean read(String filepath, List<String> lines) {
	
		boolean ok = true;
		BufferedReader br = null;
 
		try {
			br = new BufferedReader(new FileReader(filepath));
			String line = null;
 
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
 
		} catch (Exception e) {
			// Lines read before the failure stay in the list.
			ok = false;
		} finally {
			try {
				if (br != null)br.close();
			} catch (Exception ex) {
				ok = false;
			}
		}
		
		return ok;
	}
}
