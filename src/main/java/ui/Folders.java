/*
 * Builds the absolute storage folders for both brands under the user's home Documents folder. Each
 * path is computed once at class load from user.home and the platform separator, so with a home of
 * /home/u and "/" as separator, SAVE_IMAGE_PATH is /home/u/Documents/AramViewer. Each brand has
 * the same layout: a root folder holding Zip and Unzip, with Compare1 and Compare2 nested inside
 * Unzip. None of these folders is created here; callers such as main create them with mkdirs
 * before use.
 */
package ui;

import java.io.File;

public class Folders {
    public static final String SAVE_IMAGE_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "AramViewer";
    public static final String ZIP_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "AramViewer"+File.separator+ "Zip";
    public static final String UNZIP_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "AramViewer"+File.separator+ "Unzip";
    public static final String COMPARE1_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "AramViewer"+File.separator+ "Unzip"+File.separator+"Compare1";
    public static final String COMPARE2_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "AramViewer"+File.separator+ "Unzip"+File.separator+"Compare2";

    public static final String DERMAREADER_SAVE_IMAGE_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "DermaReaderViewer";
    public static final String DERMAREADER_ZIP_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "DermaReaderViewer"+File.separator+ "Zip";
    public static final String DERMAREADER_UNZIP_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "DermaReaderViewer"+File.separator+ "Unzip";
    public static final String DERMAREADER_COMPARE1_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "DermaReaderViewer"+File.separator+ "Unzip"+File.separator+"Compare1";
    public static final String DERMAREADER_COMPARE2_DIRECTORY_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "DermaReaderViewer"+File.separator+ "Unzip"+File.separator+"Compare2";
    
    /**
     * Unlike the other paths, this one ends with a separator, so callers can append a file name
     * directly.
     */
    public static final String DERMAREADER_FOLDER_PATH = System.getProperty("user.home") + File.separator + "Documents" + File.separator + "DermaReaderViewer" + File.separator + "T-View" + File.separator;
}
