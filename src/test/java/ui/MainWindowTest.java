package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    @Test
    void startLoadsMainViewWithBundleAndContentPane() throws Exception {
        Stage stage = FxApp.start();
        FxApp.fx(() -> {
            assertTrue(stage.isShowing());
            assertEquals("Aram Viewer", stage.getTitle());
            assertFalse(stage.getIcons().isEmpty());
            assertTrue(stage.getScene().lookup("#contentPane") instanceof StackPane);
            assertEquals(stage.getScene().getRoot(), FxApp.contentPane());
            assertEquals("PROGRAMMED BY EXAMPLE CO.,LTD", ((Label) FxApp.node("productLabel")).getText());
            FxApp.button("Start");
            FxApp.button("History");
            return null;
        });
    }
}
