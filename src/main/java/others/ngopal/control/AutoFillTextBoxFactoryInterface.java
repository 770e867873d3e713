package others.ngopal.control;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;

/**
 * Contract for a text control paired with a suggestion list. The master data given to setData is
 * kept apart from what the list view shows, which may be a filtered subset capped by the list
 * limit. Filter mode decides whether empty text refills the list with the master data.
 */
public interface AutoFillTextBoxFactoryInterface<T> {
    
    /**
     * Sets the data for the list
     * @param data 
     */
     public void setData(ObservableList<T> data);
     
     /**
      * This gets the master set of data for the list
      * @return 
      */
     public ObservableList<T> getData();
     
     /**
      * This gets the listview used in this control
      * @return 
      */
     public ListView<T> getListview();
     
     /**
      * This gets the textfield used in this control
      * @return 
      */
     public TextInputControl getTextField();
    
     /**
      * Sets the length limit of the number of elements to
      * display in the list
      * @param number 
      */
     public void setListLimit(int number);
     
     /**
      * Gets the length limit of the number of elements to
      * display in the list
      * @return 
      */
     public int getListLimit();
     
     /**
      * If set to true, then whenever the text control has no 
      * values, the list will filled with the master list of elements
      * passed in @see setData(ObservableList data)
      * 
      * @param filter 
      */
     public void setFilterMode(boolean filter);
     
     /**
      * If set to true, then whenever the text control has no 
      * values, the list will filled with the master list of elements
      * passed in @see setData(ObservableList data)
      * 
      * @return 
      */
     public boolean getFilterMode();
     
}
