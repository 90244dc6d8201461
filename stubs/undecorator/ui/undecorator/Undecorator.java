/*
 * Stand-in for the outside undecorated-stage helper, which no registry serves. It only holds the
 * application's root inside a plain frame (styled by ui/undecorator/skin/undecorator.css) and lets
 * a chosen node drag the stage; it draws no title bar or window buttons of its own.
 */
package ui.undecorator;

import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class Undecorator extends StackPane {

    private double mOffsetX;
    private double mOffsetY;

    public Undecorator(Stage stage, Region root) {
        getStyleClass().add("undecorator-frame");
        getChildren().add(root);
    }

    /**
     * Pressing the node keeps the pointer's offset from the stage corner, and dragging it moves
     * the stage by that offset.
     */
    public void setAsStageDraggable(Stage stage, Node node) {
        node.setOnMousePressed(event -> {
            mOffsetX = event.getScreenX() - stage.getX();
            mOffsetY = event.getScreenY() - stage.getY();
        });
        node.setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - mOffsetX);
            stage.setY(event.getScreenY() - mOffsetY);
        });
    }
}
