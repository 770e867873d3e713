package quasalor.admedfx.comparison;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;

import quasalor.admedfx.tables.Patient;

/**
 * A POJO intended to hold all that is required to properly print out a 'comparison data grid'.
 */
class ComparisonPrintData
{
    /**
     * Formal name of patient
     */
    private final String ptName;
    /**
     * dynamically built top left section of the grid: scene graph exclusive
     */
    private GridPane headerLabels;
    /**
     * dynamically built top section of the grid : scene graph exclusive
     */
    private GridPane headerGrid;
    /**
     * dynamically built left section of the grid : scene graph exclusive
     */
    private GridPane labelGrid;
    /**
     * dynamically built holds the comparison data : scene graph exclusive
     */
    private GridPane mainGrid;
    /**
     * The four grids packaged together inside a standalone scene for printing
     */
    private BorderPane prnPane;
    /**
     * number of columns in the grid
     */
    private final int numOfCol;

    public ComparisonPrintData(Patient patientInfo, int gridColCnt, int rowCount)
    {
        ptName = patientInfo.getFormalName();
        numOfCol = gridColCnt;
    }

    /**
     * Set the header labels and patient name
     */
    public void setHeaderLabels(GridPane grid)
    {
        headerLabels = grid;
        for(Node node : grid.getChildren())
        {
            // Cells with no row or column index set give null and are skipped.
            Integer row = GridPane.getRowIndex(node);
            Integer col = GridPane.getColumnIndex(node);
            // Only the top-left cell gets the patient name, and that cell must be a Label.
            if(row != null && row == 0 && col != null && col == 0)
            {
                node.getStyleClass().add("top-row");              // NON-NLS
                ((Label) node).setContentDisplay(ContentDisplay.TEXT_ONLY);
                ((Label) node).setText(ptName);
                break;
            }
        }
    }

    public void setHeaderGrid(GridPane grid)
    {
        headerGrid = grid;
    }

    public void setLabelGrid(GridPane grid)
    {
        labelGrid = grid;
        // ComparisonPrint clears this style when its view closes.
        labelGrid.setStyle("-fx-background-color: white;");   // NON-NLS
    }

    public void setMainGrid(GridPane grid)
    {
        mainGrid = grid;
    }

    public GridPane getHeaderLabels()
    {
        return headerLabels;
    }

    public GridPane getHeaderGrid()
    {
        return headerGrid;
    }

    public GridPane getLabelGrid()
    {
        return labelGrid;
    }

    public GridPane getMainGrid()
    {
        return mainGrid;
    }

    public int getColumnCount()
    {
        return numOfCol;
    }

    /**
     * Supply the print copy of this pane - designed specifically for print preview/printing (i.e. not scene graph
     * exclusive)
     * @return      the Print Pane
     */
    Pane getPrintPane()
    {
        return prnPane;
    }

    /**
     * Set up the print pane once; later calls only reset it
     */
    void initPrintPane()
    {
        // The grids are wrapped only on the first call; later calls only clear transforms, offsets
        // and clips.
        if(prnPane == null)
        {
            // A JavaFX node has one parent, so adding the grids here takes them out of any parent
            // they had before.
            BorderPane topBP = new BorderPane(getHeaderGrid());
            topBP.setLeft(getHeaderLabels());

            prnPane = new BorderPane(getMainGrid());
            prnPane.getStylesheets().addAll("/styles/base.css", "/styles/comparisonprint.css");  // NON-NLS
            prnPane.setLeft(getLabelGrid());
            prnPane.setTop(topBP);

            // give the print pane its own standalone scene
            new Scene(prnPane);
        }
        else
        {
            reset();
        }
    }

    /**
     * Re-initialise the print pane before building
     */
    void initBuild(PageParameters pages)
    {
        // initPrintPane must already have run, or the print pane is null below.
        reset();

        Scale initScale = null;
        // With repeated labels every page uses SCALE; otherwise the first column starts at
        // FIRST_PG_SCALE.
        if(pages.REPEAT_LABELS)
        {
            initScale = new Scale(pages.SCALE, pages.SCALE, 0,0);
        }
        else
        {
            initScale = new Scale(pages.FIRST_PG_SCALE, pages.FIRST_PG_SCALE, 0,0);
        }
        getPrintPane().getTransforms().add(initScale);
        // The same CLIP instance is used by ComparisonPrint and is moved and resized for each
        // page.
        getPrintPane().setClip(pages.CLIP);
    }

    void reset()
    {
        reset(getHeaderGrid());
        reset(getHeaderLabels());
        reset(getLabelGrid());
        reset(getMainGrid());
        reset(getPrintPane());
    }

    private void reset(Pane pane)
    {
        // Unset grids are skipped, so reset can run before all grids are supplied.
        if(pane == null)
        { return; }
        pane.getTransforms().clear();
        pane.setScaleX(1);
        pane.setScaleY(1);
        pane.setTranslateX(0);
        pane.setTranslateY(0);
        pane.setClip(null);
    }
}
