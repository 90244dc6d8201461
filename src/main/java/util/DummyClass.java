/*
 * Holds one file name, null until set, and hands it back through its getter.
 */
package util;

public class DummyClass {
    private String mFileName = null;

    public DummyClass()
    {

    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }


}
