/*
 * Immutable holder of six strings: a title, a mode name, a result and three file paths. All are
 * set once in the constructor, and each is read back through its own getter.
 */
package ui.controller;

public class ResultInfo {
    private String title;
    private String modeName;
    private String result;
    private String originalFilePath;
    private String convertFilePath;
    private String wvFilePath;

    /**
     * Arguments are stored as given, with no checks, so any of them may be null.
     */
    public ResultInfo(String title, String modeName, String result, String originalFilePath, String convertFilePath, String wvFilePath) {
        this.title = title;
        this.modeName = modeName;
        this.result = result;
        this.originalFilePath = originalFilePath;
        this.convertFilePath = convertFilePath;
        this.wvFilePath = wvFilePath;
    }

    public String getTitle() {
        return title;
    }

    public String getModeName() {
        return modeName;
    }

    public String getResult() {
        return result;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public String getConvertFilePath() {
        return convertFilePath;
    }

    public String getWvFilePath() {
        return wvFilePath;
    }
}
