/*
 * Holds the name of a received image file, null until set; the mirroring worker hands it to
 * onImageReceiveFile.
 */
package util;

public class ImageFileName {
    private String mFileName = null;

    public ImageFileName()
    {

    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }


}
