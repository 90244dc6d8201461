/*
 * Draws measurement results on a resizable JavaFX canvas. One or two values appear as points on
 * concentric discs, and three or more appear as a layered radar chart. setData turns the incoming
 * JSON array into a flat list of entries holding Mode, Result and Title, then calls updateView.
 * Along the way it splits each Skin Sensor entry into hydration and elasticity and merges SebumT
 * and SebumU into one Sebum entry. updateView repaints everything from that shared list and the
 * current size. Size changes trigger it at once and again 300 ms later through a restartable
 * timeline.
 */
package ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Log;

/**
 * This custom class renders graphics
 *
 * It is necessary to subclass Canvas and override isResizable(), prefWidth(double)
 * and prefHeight(double) to make the Canvas resize behave correctly during
 * stage resize
 */
public class ResultGraphCanvas extends Canvas {
        /**
         * Simple class name, used as the log tag inside updateView.
         */
        private final String TAG = this.getClass().getSimpleName();


    public ResultGraphCanvas() {
                        // Any change to the layout bounds repaints at once with the new size. JSON
                        // errors are logged rather than thrown because ChangeListener.changed
                        // cannot declare the checked JSONException.
                        layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                try {
                    updateView();
                } catch (JSONException ex) {
                    Logger.getLogger(ResultGraphCanvas.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The timeline is a field initializer and exists before the constructor body runs.
                // Stopping and replaying it restarts the 300 ms delay, so a burst of size changes
                // yields one extra redraw 300 ms after the last change.
                if (timeoutWorker != null) {
                    timeoutWorker.stop();
                    timeoutWorker.setCycleCount(1);
                    timeoutWorker.play();
                }
            }
        });
    }

                // Redraws once more shortly after a resize
                Timeline timeoutWorker = new Timeline(new KeyFrame(Duration.millis(300), new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        // Runs when the single key frame ends and handles JSON errors the same way
                        // as the layout listener.
                        try {
                            updateView();
                        } catch (JSONException ex) {
                            Logger.getLogger(ResultGraphCanvas.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }));

    /**
     * Flattened entries that updateView draws, in drawing order. It stays null until setData runs,
     * and until then only the black background is painted.
     */
    private JSONArray mDatas = null;

    /**
     * Every element must be an object with a string Mode. A Skin Sensor Result must split on
     * comma-space into hydration (first piece) and elasticity (last piece), each longer than four
     * characters with the remainder parsing as a long; a one-piece Result serves for both.
     * Otherwise a JSONException, StringIndexOutOfBoundsException or NumberFormatException
     * escapes. The list is rebuilt from scratch on each call, so earlier data is dropped.
     */
    public void setData(JSONArray array) throws JSONException {
        mDatas = new JSONArray();
        JSONObject sebumT = null;
        JSONObject sebumU = null;
        long uvalue = -1;
        // The order of the input array decides the order of points and axes in the chart.
        for(int loop = 0; loop < array.length(); loop++) {
            JSONObject obj = array.getJSONObject(loop);
            Log.e("MIR", "obj : " + obj);

            String name = obj.getString("Mode");
            if (name.equals("Skin Sensor")) {
                String result = obj.getString("Result");
                String[] splits = result.split(", ");

                String hydResult = splits[0];
                String elaResult = splits[splits.length - 1];

                JSONObject hyd = new JSONObject();
                // Drops the first four characters of the piece and stores the rest as a number.
                // For example, a piece whose text from the fifth character on reads 57 gives
                // Result 57.
                hyd.put("Result", Long.parseLong(hydResult.substring(4)));
                hyd.put("Mode", "Hydration");

                // Uses the caller's Title when present, otherwise the fixed label.
                if (obj.has("Title") && obj.getString("Title") != null) {
                    hyd.put("Title", obj.getString("Title"));
                } else {
                    hyd.put("Title", "Hydration");
                }
                mDatas.put(hyd);
                // The elasticity entry is added unless HideEla is present and true.
                if (!obj.has("HideEla") || obj.getBoolean("HideEla") == false) {
                    JSONObject ela = new JSONObject();
                    ela.put("Result", Long.parseLong(elaResult.substring(4)));
                    ela.put("Mode", "Elasticity");
                    if (obj.has("SubTitle") && obj.getString("SubTitle") != null) {
                        ela.put("Title", obj.getString("SubTitle"));
                    } else {
                        ela.put("Title", "Elasticity");
                    }
                    mDatas.put(ela);
                }
            } else if (name.equals("SebumT")) {
                // SebumT and SebumU arrive as separate entries. A combined Sebum entry is appended
                // only once both have been seen, at the position of whichever came second.
                sebumT = obj;
                JSONObject sebum = checkSebum(sebumT, sebumU);
                if (sebum != null) {
                    mDatas.put(sebum);
                }
            } else if (name.equals("SebumU")) {
                sebumU = obj;
                JSONObject sebum = checkSebum(sebumT, sebumU);
                if (sebum != null) {
                    mDatas.put(sebum);
                }
            } else {
                mDatas.put(obj);
            }
        }
        updateView();
    }

    /**
     * Returns null until both halves exist. Otherwise it builds a Sebum entry whose Result is
     * fixed at 0, titled from SebumT's GrpTitle; without a GrpTitle, getTitleString later falls
     * back to the Mode text.
     */
    private JSONObject checkSebum(JSONObject sebumT, JSONObject sebumU) throws JSONException {
        if (sebumT == null || sebumU == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("Result", 0);
        result.put("Mode", "Sebum");
        if (sebumT.has("GrpTitle") && sebumT.getString("GrpTitle") != null) {
            result.put("Title", sebumT.getString("GrpTitle"));
        }
        return result;
    }


    @Override public boolean isResizable() {
        return true;
    }

    @Override public double prefWidth(double width) {
        return getWidth();
    }

    @Override public double prefHeight(double height) {
        return getHeight();
    }

    private static final int MARGIN = 20;

    private int getStarCount(JSONObject mode) throws JSONException {
        String resultString = mode.getString("Result");

        int result = Integer.parseInt(resultString);

        if (result > 80)
            return 90;
        if (result > 60)
            return 70;
        if (result > 40)
            return 50;
        if (result > 20)
            return 30;

        return 10;
    }

    /**
     * Reads Result as an int, and org.json converts stored numbers and numeric strings alike. The
     * value is treated as a percentage of the radius: 0 sits at the centre and 100 on the outer
     * ring.
     */
    private int getValue(JSONObject mode) throws JSONException {
        return mode.getInt("Result");
    }

    /**
     * Returns empty text for null, otherwise Title if present, else Mode. getString throws if Mode
     * is missing as well.
     */
    private String getTitleString(JSONObject obj) throws JSONException {
        String titleString;

        if (obj == null) {
            return "";
        }
        if (obj.has("Title") && obj.getString("Title") != null) {
            titleString = obj.getString("Title");
        } else {
            titleString = obj.getString("Mode");
        }
        return titleString;
    }

    /**
     * Repaints the whole canvas from mDatas and the current size on every call; nothing drawn in
     * an earlier frame survives.
     */
    private void updateView() throws JSONException {
        GraphicsContext graphic2D = getGraphicsContext2D();
        double width = getWidth();
        double height = getHeight();

        // The background is filled before the early return, so a zero-width canvas or one without
        // data still shows plain black.
        graphic2D.setFill(Color.BLACK);
        graphic2D.fillRect(0, 0, width, height);

        // Writing the test as !(width > 0) also rejects a NaN width.
        if (!(width > 0) || (mDatas == null)) {
            return;
        }

        double min = Math.min(width,height);

        graphic2D.setLineWidth(3);

        // Leaves 40 px beyond the chart, measured on the shorter side, for labels. For example, a
        // 600x400 canvas gives min 400, r 160 and centre (300, 200).
        double r = min / 2 - 40;
        double cx = width / 2;
        double cy = height / 2;

        // An empty list matches no branch, so only the background is drawn.
        double count = mDatas.length();
        if (count == 1) {
            drawCircle(graphic2D, cx, cy, r);

            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.rgb(193, 189, 183));
            graphic2D.strokeLine(cx, cy, cx, cy - r);
            graphic2D.setFill(Color.YELLOW);
            // An angle of -90 degrees points straight up, so the point lies on the vertical line
            // at value percent of r. With r 160 and value 50, it sits 80 px above the centre.
            double x = (float) (cx + (r/100) * getValue(mDatas.getJSONObject(0)) * Math.cos(Math.toRadians(-90)));
            double y = (float) (cy + (r/100) * getValue(mDatas.getJSONObject(0)) * Math.sin(Math.toRadians(-90)));
            graphic2D.fillOval(x - 1, y - 1, 3, 3);
            
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(18));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setFill(Color.GREEN);
            String title = getTitleString(mDatas.getJSONObject(0));
            if (title == null)
                title = "";
            graphic2D.fillText(title, cx, cy - r - 20);
            

        } else if (count == 2) {
            drawCircle(graphic2D, cx, cy, r);

            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.rgb(193, 189, 183));
            graphic2D.strokeLine(cx, cy-r, cx, cy+r);

            graphic2D.setFill(Color.YELLOW);
            double x = (float) (cx + (r/100) * getValue(mDatas.getJSONObject(0)) * Math.cos(Math.toRadians(-90)));
            double y = (float) (cy + (r/100) * getValue(mDatas.getJSONObject(0)) * Math.sin(Math.toRadians(-90)));
            graphic2D.fillOval(x - 1, y - 1, 3, 3);

            // The second value uses +90 degrees, straight down, so the two entries share the
            // vertical diameter and their titles sit above and below the disc.
            x = (float) (cx + (r/100) * getValue(mDatas.getJSONObject(1)) * Math.cos(Math.toRadians(90)));
            y = (float) (cy + (r/100) * getValue(mDatas.getJSONObject(1)) * Math.sin(Math.toRadians(90)));
            graphic2D.fillOval(x - 1, y - 1, 3, 3);
            
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(18));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setFill(Color.GREEN);
            graphic2D.setStroke(Color.GREEN);
            graphic2D.fillText(getTitleString(mDatas.getJSONObject(0)), cx, cy - r - 20);
            graphic2D.fillText(getTitleString(mDatas.getJSONObject(1)), cx, cy + r + 20);
        }

        count = mDatas.length();


        // Radar chart for three or more values
        if (count > 2) {

            // Axes are spaced evenly and start at the top. For example, count 5 gives 72 degrees,
            // with axes at -90, -18, 54, 126 and 198 degrees. Because count is a double, the
            // division is not truncated.
            double degree = 360 / count;
            // An odd count moves the centre 25 px lower, and every later point, spoke and label in
            // this branch uses the shifted cy.
            if (count % 2 != 0) {
                cy += 25;
            }
            double nr = r;

            double[] xPos = new double[mDatas.length()];
            double[] yPos = new double[mDatas.length()];
            xPos[0] = cx;
            yPos[0] = cy - nr;
            graphic2D.setFill(Color.valueOf("#cccccc"));
            Log.e(TAG, "update-1");

            // Three filled polygons at radii r, 2r/3 and r/3 form the grid bands, drawn largest
            // first in lighter shades. xPos and yPos are reused for each band.
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }

                graphic2D.fillPolygon(xPos, yPos, xPos.length);

            graphic2D.setFill(Color.valueOf("#e0e0e0"));
            nr = (r / 3) * 2;
            xPos[0] = cx;
            yPos[0] = cy - nr;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);

            graphic2D.setFill(Color.valueOf("#ffffff"));
            nr = (r / 3);
            xPos[0] = cx;
            yPos[0] = cy - nr;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);

            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.valueOf("#f2f2f280"));
            // Spokes run from the centre to each outer vertex.
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + r * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + r * Math.sin(Math.toRadians((degree * loop) - 90)));
                graphic2D.strokeLine(cx, cy, x, y);
            }

            graphic2D.setFill(Color.valueOf("#ff9900"));
            // Each value is placed along its own axis at value percent of r and marked with an 8
            // px dot. The positions overwrite xPos and yPos so the value outline can be drawn
            // next.
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + ((r/100) * getValue(mDatas.getJSONObject(loop))) * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + ((r/100) * getValue(mDatas.getJSONObject(loop))) * Math.sin(Math.toRadians((degree * loop) - 90)));
                if (loop == 0) {
                    xPos[0] = x;
                    yPos[0] = y;
                } else {
                    xPos[loop] = x;
                    yPos[loop] = y;
                }
                graphic2D.fillOval(x - 4, y - 4, 8, 8);
            }

            // The outline still uses the spoke stroke colour, and the translucent orange fill lets
            // the grid show through.
            graphic2D.setFill(Color.valueOf("#ff990032"));
            graphic2D.strokePolygon(xPos, yPos, xPos.length);
            graphic2D.fillPolygon(xPos, yPos, xPos.length);

            
            
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(18));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            graphic2D.setFill(Color.GREEN);
            // Labels sit 20 px beyond the outer ring, and their baseline is moved 5 px down from
            // the computed point.
            nr = r + 20;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                y = y + 5;
                graphic2D.fillText(getTitleString(mDatas.getJSONObject(loop)), x, y);
            }
            
        }

    }

    /**
     * Doubles r into a diameter and fills three concentric discs with radii r, 2r/3 and r/3,
     * darkest outside, matching the thirds of the value scale. For example, r 160 gives diameters
     * 320, about 213 and about 107.
     */
    private void drawCircle(GraphicsContext graphics2D, double cx, double cy, double r) {
        r = r * 2;
        graphics2D.setFill(Color.rgb(163, 158, 150));
        graphics2D.fillOval(cx - r/2, cy - r/2 , r, r);
        graphics2D.setFill(Color.rgb(201, 197, 192));
        graphics2D.fillOval(cx - r/3, cy - r/3 , (r / 3 * 2), (r / 3 * 2));
        graphics2D.setFill(Color.rgb(218,216,210));
        graphics2D.fillOval(cx - ((r / 3) / 2), cy - ((r / 3) / 2) , (r / 3), (r / 3));
    }
}
