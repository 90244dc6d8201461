/*
 * Draws a WritableImage on a canvas that its parent may resize, either stretched to fill it or
 * scaled by aspect ratio, centered and framed by black bars. Each change of layout bounds redraws
 * at once and then restarts a 300 ms timeline, which draws the image once more after the resizing
 * has settled.
 */
package ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import util.Utils;

public class ResizableCanvas extends Canvas {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Drawn only on the next bounds change or timer tick; setImage does not draw it.
     */
    private WritableImage image;
    private boolean isUseRatio = false;

    public ResizableCanvas() {
        // Instance field initializers run before the constructor body, so timeoutWorker already
        // exists when this listener is added.
        layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                if (isUseRatio) {
                    if (image != null) {
                        // The ratio is height over width, for example 480 / 640 = 0.75 for a
                        // 640x480 image.
                        Rectangle rect = Utils.getRecommendBoundsByRatio(getWidth(), getHeight(), image.getHeight() / image.getWidth());
                        GraphicsContext graphic2D = getGraphicsContext2D();
                        graphic2D.setFill(Color.BLACK);
                        // The whole canvas is cleared to black first, so the parts the scaled
                        // image does not cover form the bars.
                        graphic2D.fillRect(0, 0, getWidth(), getHeight());
                        // The returned rectangle is centered: if it is 800x600 on a 1000x600
                        // canvas, the image is drawn at x = 100, y = 0.
                        graphic2D.drawImage(image, (getWidth() - rect.getWidth()) / 2, (getHeight() - rect.getHeight()) / 2, rect.getWidth(), rect.getHeight());
                    }
                } else {
                    if (image != null) {
                        GraphicsContext graphic2D = getGraphicsContext2D();
                        // In stretch mode the image covers the whole canvas, so no background fill
                        // is needed.
                        graphic2D.drawImage(image, 0, 0, getWidth(), getHeight());
                    }
                }
                // Redraw once more after the resizing has settled
                if (timeoutWorker != null) {
                    // Stopping and then playing restarts the 300 ms countdown, so a burst of
                    // resize events leads to one extra redraw, 300 ms after the last event.
                    timeoutWorker.stop();
                    timeoutWorker.setCycleCount(1);
                    timeoutWorker.play();
                }
            }
        });
    }

    /**
     * The ratio flag picks between letterboxed and stretched drawing at the next redraw.
     */
    public void setImage(WritableImage img, boolean useRatio) {
        this.image = img;
        this.isUseRatio = useRatio;
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public double prefWidth(double width) {
        return getWidth();
    }

    @Override
    public double prefHeight(double height) {
        return getHeight();
    }
    

    /**
     * This single-cycle timeline repeats the listener's drawing once the canvas has settled.
     */
    Timeline timeoutWorker = new Timeline(new KeyFrame(Duration.millis(300), new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            if (isUseRatio) {
                if (image != null) {
                    Rectangle rect = Utils.getRecommendBoundsByRatio(getWidth(), getHeight(), image.getHeight() / image.getWidth());
                    GraphicsContext graphic2D = getGraphicsContext2D();
                    graphic2D.setFill(Color.BLACK);
                    graphic2D.fillRect(0, 0, getWidth(), getHeight());
                    graphic2D.drawImage(image, (getWidth() - rect.getWidth()) / 2, (getHeight() - rect.getHeight()) / 2, rect.getWidth(), rect.getHeight());
                }
            } else {
                if (image != null) {
                    GraphicsContext graphic2D = getGraphicsContext2D();
                    graphic2D.drawImage(image, 0, 0, getWidth(), getHeight());
                }
            }
        }
    }));
}
