package com.torvilor.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A reusable class to assist in creating zip files
 */
public class ZipUtils {
	private static final String TAG = "ZipUtils";
	private static final int BUFFER = 1024;

	private static ZipUtils instance;
	
	public static ZipUtils getInstance() {
		if(instance == null){
			instance = new ZipUtils();
		}
		return instance;
	}
	
    /**
     * Given a directory and an output zip file path, create a zip from all the files in the directory.
     * 
     * @param directory directory to zip
     * @param zipFilename output zip
     * @return true upon success, false on failure
     */
    public boolean zipDirectory(String directory, String zipFilename) {
    	boolean success = true;
    	try {
    		File directoryFile = new File(directory);
    		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilename));
    		try {
    			addDir(directoryFile, zos, directoryFile);
    		} finally {
    			zos.close();
    		}
    	}
    	catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
    	
    	return success;
    }
	
	/**
	 * Recursively adds the contents of a directory to the zip stream,
	 * with entry names relative to the given root directory.
	 */
	private void addDir(File dirObj, ZipOutputStream out, File absoluteDir) throws IOException 
	{
	    File[] files = dirObj.listFiles();
	    if (files == null) {
	        throw new IOException("Cannot list directory " + dirObj.getAbsolutePath());
	    }
	    byte[] tmpBuf = new byte[BUFFER];

	    if (files.length == 0) {
            String dirName = getRelativePath(dirObj, absoluteDir);
            ZipEntry zae = new ZipEntry(dirName.endsWith("/") ? dirName : dirName + "/");
            out.putNextEntry(zae);
	    } 
	    else {
	    	 for (int i = 0; i < files.length; ++i) {
	             
	    		 File currentFile = files[i];
	    		 
	             if(currentFile.isDirectory()) {
	                 // if the File object is a directory, call this
	                 // function again to add its content recursively
	            	 addDir(currentFile, out, absoluteDir);
	                 continue;
	             }
	             
	             // Create stream to read from the current file
	             FileInputStream in = new FileInputStream(currentFile.getAbsolutePath());
	             try {
	    
	             // Create a ZipEntry
	             ZipEntry ze = new ZipEntry(getRelativePath(currentFile, absoluteDir));
	    
	             // Place the ZipEntry in the output stream
	             out.putNextEntry(ze);
	    
	             // now write the content of the file into the ZipOutputStream
	             int len = 0;
	             while((len = in.read(tmpBuf)) > 0) {
	                 out.write(tmpBuf, 0, len);
	             }
	    
	             // and close the current streams
	             out.closeEntry();
	             } finally {
	                 in.close();
	             }
	        }
	    }
	}
	
	/**
	 * A simple trick to create relative filenames
	 */
	private String getRelativePath(File currentFile, File absoluteDir) {
		String relative = currentFile.getAbsolutePath().replace(absoluteDir.getAbsolutePath(), "");
		
		if(!absoluteDir.getName().endsWith(File.separator) && !relative.startsWith(File.separator)){
			relative = File.separator + relative; 
		}
		
		return absoluteDir.getName() + relative;
	}
	
}
