/*
 * Gathers the window size constants, the stylesheet URLs and the string keys shared across the UI.
 */
package ui;

public class Define {

    public static final int MINIMUM_STAGE_WIDTH = 640;
    public static final int MINIMUM_STAGE_HEIGHT = 480;
    public static final int PREFER_STAGE_WIDTH = 1024;
    public static final int PREFER_STAGE_HEIGHT = 768;
    /**
     * The stylesheet URLs are resolved relative to AramViewerFx once, when Define is first loaded,
     * and are turned into the string form that getStylesheets accepts.
     */
    public static final String ARAM_THEME_URL = AramViewerFx.class.getResource("fxml/css/style.css").toExternalForm();
    public static final String READM_THEME_URL = AramViewerFx.class.getResource("fxml/css/style_readm.css").toExternalForm();
    public static final String TITLE_BAR_URL = AramViewerFx.class.getResource("undecorator/skin/undecorator.css").toExternalForm();

    /**
     * String keys under which results are stored and looked up.
     */
    public class ResultKey {

        public static final String MODE = "Mode";
        public static final String RESULT = "Result";
        public static final String FILENAME = "FileName";
        public static final String CONVERTED_FILENAME = "ConvertedFileName";
        public static final String WV_FILENAME = "WithViewName";
        public static final String TITLE = "Title";
        
        
    }
    
    public class Mode {
        /**
         * The label used for the skin sensor mode.
         */
        public static final String MODE_SKIN_SENSOR = "Skin Sensor";
    }
}
