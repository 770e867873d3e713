/*
 * Shows the references held by VisionsMap in a selectable JavaFX list and forwards each selection
 * change to the selection listeners. Typing in the filter field narrows the list to references
 * whose surname contains the text, and F5 re-runs that filter with refresh set to true. The Delete
 * key or the context menu deletes the selected reference after a yes/no confirmation. When
 * updated() is called, it refilters and then selects the given reference by binary search, so the
 * list order must match referenceComparator.
 */
package quasalor.admedfx.reference;

import java.util.Collections;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.IconManager;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.SelectionViewAbstract;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;

public class ReferenceList extends SelectionViewAbstract<Reference,Reference> implements EditorUpdateListener<Object> {

   @FXML
   VBox       rootNode;
   @FXML
   TextField refFilter;
   @FXML
   public ListView<Reference> refList;
   @FXML
   public Button        okBut;

   @FXML
   void initialize() {
      // Passes true for refresh, as F5 and updated() do; typing in the filter passes false.
      refList.setItems( FXCollections.observableList( VisionsMap.getReferencesList(true)));
      // A cleared selection is forwarded too, as a null reference.
      refList.getSelectionModel().selectedItemProperty().addListener((ov, prevRef, newRef) -> notifySelectionListeners(newRef));

      refList.setOnKeyPressed( key -> {
         if ( key.getCode() == KeyCode.DELETE)
            delete();
      });

      MenuItem deleteItem = new MenuItem( "Delete", IconManager.getIconFor( IconManager.IconType.DELETE));
      refList.setContextMenu( new ContextMenu( deleteItem));
      deleteItem.setOnAction( AE -> delete());
      
      refFilter.textProperty().addListener(( (ObservableValue<? extends String> ov, String oldValue, String newValue) -> {
           filter(oldValue, newValue, false);
           // Moves the caret to the end of the text after each change.
           refFilter.end();
        }
     ));
   }
   
   private void delete() {
      Reference delRef = refList.getSelectionModel().getSelectedItem();
      if ( delRef == null)
         return;
      StringBuilder question = new StringBuilder("Delete ");
      question.append( delRef.getFormalName().trim()).append( "  -  Are you sure ?");      
      Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), 
               null, question.toString(), 
               "Delete Reference", DialogWrapper.YES_NO);      
      if ( response == DialogAction.YES) {
         // The delete call runs on its own thread, and the list entry is removed at once without
         // waiting for it.
         new Thread( () -> delRef.delete()).start();
         
         refList.getItems().remove(delRef);
      }      
   }
   
   @FXML
   void handleFilterInput( KeyEvent KE) {
      switch ( KE.getCode()) {
         case PAGE_DOWN:
         case DOWN:
              // Down or Page Down moves focus from the filter field into the list.
              refList.requestFocus();
              break;
         case F5:
              String value = refFilter.getText();
              // Old and new values are equal here, so the reset branch in filter is skipped and
              // the current text is matched against a refreshed list.
              filter(value, value, true);
              break;
         default:
              break;
      }
   }

   @Override
   public void updated(Object newData, NotifyType type) {
      String value = refFilter.getText();
      filter(value,value,true);
      setData( (Reference) newData);
   }

   @Override
   public void setData( Reference person) {
      if ( refList.getItems().isEmpty()) {
         return;
      }
      // The binary search assumes the items are sorted by referenceComparator. If there is no
      // match, the result is negative: for Adams, Brown, Clark, searching Baker gives -2.
      int ndx = Collections.binarySearch(refList.getItems(), person, this::referenceComparator);
      refList.scrollTo(ndx);
      refList.getSelectionModel().clearAndSelect(ndx);
      // Focus moves to the list only when a match was found.
      if ( ndx > -1) {
         refList.requestFocus();
      }
   }

   @Override
   public String getTitle() {
      return "Reference List";
   }

   @Override
   public Node getView() {
      return rootNode;
   }

   private void filter( String oldValue, String newValue, boolean refresh) {
      // Clearing the field, for example from "sm" to "", restores the whole list instead of
      // filtering on empty text.
      if ((oldValue.isBlank()==false) && (newValue.isBlank())) {
         refList.setItems( FXCollections.observableList( VisionsMap.getReferencesList(refresh)));
         return;
      }
      newValue = newValue.toLowerCase();
      ObservableList<Reference> filteredList = FXCollections.observableArrayList();
      for ( Reference ref : VisionsMap.getReferencesList(refresh)) {
         String surname = ref.getSurname();
         // Matching is a case-insensitive substring test, and references with a null surname never
         // match.
         if (( surname != null) && (surname.toLowerCase().contains(newValue))) {
            filteredList.add(ref);
         }
      }
      // If nothing matches, the items already shown stay in place.
      if ( filteredList.size() > 0)  {
         refList.setItems(filteredList);
      }
   }

   /**
    * Sorts by surname ignoring case, with a null surname counted as empty, then breaks ties by
    * initials with a case-sensitive comparison.
    */
   private int referenceComparator(Reference ref1, Reference ref2) {
      int retVal = 0;
      String ref1Surname = ref1.getSurname() == null ? "" : ref1.getSurname();
      String ref2Surname = ref2.getSurname() == null ? "" : ref2.getSurname();
      retVal = ref1Surname.compareToIgnoreCase(ref2Surname);
      if (retVal == 0) {
         String ref1Initials = ref1.getInitials();
         if (ref1Initials == null) {
            ref1Initials = "";
         }
         String ref2Initials = ref2.getInitials();
         if (ref2Initials == null) {
            ref2Initials = "";
         }
         retVal = ref1Initials.compareTo(ref2Initials);
      }
      return retVal;
   }
}
