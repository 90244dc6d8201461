/*
 * Holds one lazily created instance that gives scenes access to the main Stage and to the
 * localized text bundle.
 */
package ui;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.stage.Stage;

/**
 *
 * @desc This class stores member fields to be shared between the different scenes of the application.
 */
public class SharedData {
    private static SharedData mInstance = null;
    /**
     * The stage is static, so it is shared by any instance.
     */
    private static Stage mStage;
        
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static SharedData getInstance() {
        if (mInstance == null)
            mInstance = new SharedData();
        return mInstance;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }
    
    public Stage getStage() {
        return mStage;
    }

    public ResourceBundle getResourceBundle() {
        // Looks the bundle up for the current default locale on each call.
        ResourceBundle rb = ResourceBundle.getBundle("ui/language", Locale.getDefault());
        return rb;
    }
}
