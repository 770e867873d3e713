/*
 * Test application that shows a local CKEditor page in a WebView and routes some keyboard input to
 * JavaScript functions defined in that page. Before the application launches, main rewrites the
 * bundled ckeditor.js on disk by replacing known minified snippets, and writes the file back only
 * if at least one snippet was found. getWebView builds the view and can be reused on its own: it
 * loads the page from the working directory and installs key filters for typed characters and
 * shortcut copy and paste. start adds error and alert logging and, after a delay, puts the page's
 * version() result in the window title.
 */
package quasalor.javafx.editors;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Callback;

import quasalor.javafx.DelayedFx;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * WebView based CkEditor test application.
 *
 */
public class CkEditor extends Application {

 public static void main(String[] args) {
  // The script is patched before launch so that the page loads the modified file.
  patchCkEditor();
  launch(args);
 }

 @Override
 public void start(Stage primaryStage) {
   WebView web = getWebView("/html/note_editor.html", null);
   web.getEngine().setOnError((event)->System.err.println(event.getMessage()));
   web.getEngine().setOnAlert((event)->System.out.println(event.getData()));

   // The page must have loaded its scripts before version() can be called, hence the delayed call.
   DelayedFx.runLater(1500, ()->{
    System.out.println(web.getEngine().getUserAgent());
    String ckVersion = web.getEngine().executeScript("version()").toString();
    primaryStage.setTitle(ckVersion);
    System.out.println(ckVersion);
   });
   primaryStage.setScene(new Scene(web, 870, 500));

  primaryStage.show();
 }

 public static WebView getWebView(String htmlPage, Callback<PromptData, String> promptHandler) {
  WebView htmlEditor = new WebView();
  WebEngine engine = htmlEditor.getEngine();
  engine.setPromptHandler(promptHandler);

  // Prepend path for html page
  String htmlPath = new StringBuilder("file:")
   .append(System.getProperty("user.dir"))
   .toString();
  // The page path is appended to the working directory, so a directory of /home/app and
  // "/html/note_editor.html" load "file:/home/app/html/note_editor.html".
  engine.load(new StringBuilder(htmlPath).append(htmlPage).toString());

  htmlEditor.addEventFilter(KeyEvent.KEY_TYPED,
  keyEvent -> {
   // Each of the two code points checked here inserts a fixed HTML snippet through the page's
   // insertHtml function, and the event is consumed so the character itself is not typed.
   if (keyEvent.getCharacter().codePointAt(0) == 324) {
    htmlEditor.getEngine().executeScript("insertHtml(\"'n\")");
    keyEvent.consume();
   } else if (keyEvent.getCharacter().codePointAt(0) == 9) {
    htmlEditor.getEngine().executeScript("insertHtml(\"&emsp;\")");
    keyEvent.consume();
   }
  });

  htmlEditor.addEventFilter(KeyEvent.ANY,
  keyEvent -> {
   // All shortcut+C and shortcut+V events of every type are consumed so the WebView's own copy and
   // paste never run, but the clipboard work is done only on KEY_PRESSED so it happens once per
   // keystroke.
   if (keyEvent.isShortcutDown()) {
    if (keyEvent.getCode() == KeyCode.C) {
     if (keyEvent.getEventType() == KeyEvent.KEY_PRESSED) {
      String html = (String) htmlEditor.getEngine().executeScript("getSelectedHtml()");
      String text = (String) htmlEditor.getEngine().executeScript("getSelectedText()");
      Clipboard cb = Clipboard.getSystemClipboard();
      Map<DataFormat, Object> contents = new HashMap<>(3);
      // Both plain text and HTML are put on the clipboard, so targets without HTML support still
      // get the selected text.
      contents.put(DataFormat.PLAIN_TEXT, text);
      contents.put(DataFormat.HTML, html);
      cb.setContent(contents);
     }
     keyEvent.consume();
    } else if (keyEvent.getCode() == KeyCode.V) {
     if (keyEvent.getEventType() == KeyEvent.KEY_PRESSED) {
         String text = null;
         Clipboard cb = Clipboard.getSystemClipboard();
         // HTML content is preferred over plain text when the clipboard offers both.
         if (cb.hasHtml()) {
             text = cb.getHtml();
         } else if (cb.hasString()) {
             text = cb.getString();
         }

         // This return skips consume, so a blank or empty clipboard leaves the event to default
         // handling.
         if (text == null || text.isBlank()) return;
         // The text is escaped for a JavaScript string literal because it is spliced between
         // single quotes in the script.
         htmlEditor.getEngine().executeScript(new StringBuilder("insertHtml('").append(StringEscapeUtils.escapeJavaScript(text)).append("')").toString());
     }
     keyEvent.consume();
    }
   }
  });

  return htmlEditor;
 }

 private static void patchCkEditor() {
  try {
   int patched = 0;
   // Resolved against the working directory, like the page URL in getWebView.
   Path ckPath = Paths.get("html", "ckeditor", "ckeditor.js");
   StringBuilder js = new StringBuilder(new String(Files.readAllBytes(ckPath)));

   patched += patchProtectAttributes(js);
   patched += patchOnContextMenu(js);
   patched += patchEditable(js);
   patched += patchSelection(js);

   if (patched > 0) {
       Files.write(ckPath, js.toString().getBytes());
   }
  } catch (IOException e) {
   e.printStackTrace();
  }
  System.out.println();
 }

 private static int patchProtectAttributes(StringBuilder js) {
  String match = "B.test(b)&&-1==c.indexOf(\"data-cke-saved-\"+b)?\" data-cke-saved-\"+a+\" data-cke-\"+CKEDITOR.rnd+\"-\"+a:";
  String[] patch = new String[] {
   "",
   "replace(D,function(a,b){return a})+\"\\x3e\"})"
  };
  // Each search starts at a fixed fraction of the file length to skip most of the file; for a
  // 1,000,000-character file it starts at 242,000. The empty first patch entry deletes the match,
  // and the second is text expected to remain afterwards.
  return applyPatch(js, (int) (js.length() * 0.242), match, patch, "ProtectAttributes");
 }

 private static int patchOnContextMenu(StringBuilder js) {
  // The context-menu handler header is replaced by a mouseup handler that returns early unless the
  // button is 2 and the target is a TD element.
  String match = "\"contextmenu\",function(a){a=a.data;";
  String[] patch = new String[] {
   "\"mouseup\",function(a){a=a.data;if(a.$.button!=2||a.getTarget().$.tagName!=\"TD\") return;"
  };
  return applyPatch(js, (int) (js.length() * 0.639), match, patch, "ContextMenu");
 }

 private static int patchImage2Plugin(StringBuilder js) {
  String match = "a.height=Math.max(\"natural\"===a.height?c.height:a.height,15);";
  String[] patch = new String[] {
   "if(a.height==='natural')a.height=Math.max(c.height,15);else if(a.height==='scaled')a.height=Math.max(a.width/c.width*c.height,15);else a.height=Math.max(a.height,15);",
  };
  return applyPatch(js, (int) (js.length() * 0.77), match, patch, "Image2 plugin");
 }

 private static int patchEditable(StringBuilder js) {
  String match = "getSelection().selectElement(c),c.is(\"input\",\"textarea\",\"select\")&&b.data.preventDefault";
  String[] patch = new String[] {
   "getSelection().selectElement(c),c.is(\"textarea\",\"select\")&&b.data.preventDefault",
  };
  return applyPatch(js, (int) (js.length() * 0.297), match, patch, "Input selection");
 }

 private static int patchSelection(StringBuilder js) {
  String match = "(a.getSelection().fake(d),c.data.preventDefault(),c.cancel())";
  String[] patch = new String[] {
   "(a.getSelection().fake(d),c.data.preventDefault())",
  };
  return applyPatch(js, (int) (js.length() * 0.337), match, patch, "Input delete");
 }

 private static int applyPatch(StringBuilder js, int startPos, String match, String[] patch, String description) {
  // A match is applied only at a position greater than zero; the printed delta is how far past the
  // start fraction it was found.
  int foundPos = js.indexOf(match, startPos);
  if (foundPos > 0) {
      js.replace(foundPos, foundPos + match.length(), patch[0]);
      System.out.println(new StringBuilder(description).append(" patched successfully. Delta: ").append(foundPos - startPos).toString());
      // With a second patch entry, the result is checked to contain that text and a warning is
      // printed if it does not.
      if (patch.length > 1 && js.indexOf(patch[1], startPos) < 0) System.err.println(new StringBuilder("However patch doesn't produce: ").append(patch[1]).toString());
  } else {
      // When the original text is absent, finding the last patch entry means an earlier run
      // already applied it.
      if (js.indexOf(patch[patch.length-1], startPos) > 0) {
       System.out.println(new StringBuilder(description).append(" is already patched.").toString());
      } else {
       System.err.println(new StringBuilder("Patching ").append(description).append(" failed !?").toString());
      }
  }
  // Returns 1 when the match text was found and 0 otherwise; the caller sums these to decide
  // whether to write the file.
  return foundPos < 0 ? 0 : 1;
 }
}
