/*
 * Launches the JavaFX desktop application. init sets system properties, renames the previous error
 * log and points stderr at a fresh log file. start shows a small progress window while a
 * background task loads settings and builds the main scene. When that task succeeds, the main
 * stage appears, a login dialog follows after a delay, and a low-priority daemon thread preloads
 * data; if it fails, the application exits. Ctrl+L closes consult windows and asks for login again
 * once they report closing, and stop releases HTTP, controller and map resources.
 */
package quasalor.admedfx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.util.Collections;
import java.util.regex.Pattern;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import quasalor.admedfx.organizer.AppointmentGenerator;
import quasalor.admedfx.spelling.StyledTextAreaSpellChecker;
import quasalor.admedfx.tables.Product;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.broadcast.Message;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.util.HttpService;
import quasalor.util.email.LogScanner;

import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;
import others.security.PC_User;

/**
 * Main iVory Launch Class
 * @see Settings
 */
public class AdMed extends javafx.application.Application implements ChangeListener<Boolean> {

   private final String title = "iVory";
   /**
    * Takes the part of javafx.version before the first dot, so "8.0.40" gives " 3.8.06c"; it is
    * appended to the title in the log and in both window titles.
    */
   private final String version = " 3." +System.getProperty("javafx.version").split("\\.")[0] + ".06c";

   /**
    * Assigned in start; getServiceHost throws NullPointerException if called before start has run.
    */
   private static Application thisApp;
   private Stage primaryStage;
   private Stage progressStage;
   private DocMain docCtrl;
   /**
    * Property returned by closeAll, kept so this listener can be detached before it is replaced or
    * after it fires.
    */
   private BooleanProperty closing;

   public static void main(String[] args) {
      launch(AdMed.class, args);
   }


   @Override
   public void init() {

      System.setProperty("hsqldb.reconfig_logging", "false");

      // Logging config file is set only in demo mode, i.e. when isNotDemo is false.
      if (!Settings.isNotDemo) {
         System.setProperty("java.util.logging.config.file", "cayenne-Logging");
      }

      System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
      System.setProperty("javafx.userAgentStylesheetUrl", "CASPIAN");

      // Only outside a "JavaDev" working directory and when not in demo mode, the previous
      // ivory.log is renamed to computer_user.log, replacing an older copy. It is then scanned on
      // a minimum-priority thread; if the move throws, the scan thread is never started and the
      // error is ignored.
      if (!System.getProperty("user.dir").contains("JavaDev") && Settings.isNotDemo) {
         try {
            Path logPath = new File("ivory.log").toPath();
            Path prevLog = new File(PC_User.getComputerName() + "_" + PC_User.getUserName() + ".log").toPath();
            Files.move(logPath, prevLog, StandardCopyOption.REPLACE_EXISTING);

            Thread scanLog = new Thread(() -> new LogScanner().process(prevLog));
            scanLog.setPriority(Thread.MIN_PRIORITY);
            scanLog.setName("LogScanner");
            scanLog.start();

         } catch (IOException fnf) {
         }
         try {
            // Must follow the move: opening ivory.log here truncates it, and from now on every
            // System.err line goes to the file.
            System.setErr(new PrintStream("ivory.log"));
         } catch (FileNotFoundException fnf) {
         }
      }


      // Uses the fxloader.version property if set, otherwise the last-modified date of iVory.exe;
      // a missing file gives lastModified 0, so the epoch date is shown.
      String launcherVersion = System.getProperty("fxloader.version", new Date(new File("iVory.exe").lastModified()) + "");
      System.err.println(title + version + "\t\tLauncher: " + launcherVersion);
      System.err.print("Java FX: " + System.getProperty("javafx.runtime.version"));
      System.err.print("\tJava: " + System.getProperty("java.version"));
      System.err.print("\t" + System.getProperty("java.vendor"));
      System.setProperty("ivory.version", version);

      Runtime runtime = Runtime.getRuntime();
      // Long division by 1048576 bytes per MiB happens before widening, so fractions are dropped,
      // e.g. 257 MiB plus a few bytes prints 257.
      double totalMemory = runtime.totalMemory() / 1048576;
      System.err.println("\t\t JVM Memory: " + (int) totalMemory + " MB  (" + PC_User.getArchitecture() + ")");

      Runtime.getRuntime().addShutdownHook(new Thread(() -> System.err.println("JVM Shutdown")));
   }

   @Override
   public void start(Stage stage) throws Exception {
      // Stored for the static getServiceHost.
      thisApp = this;

      primaryStage = stage;
      FXMLLoader fxml = new FXMLLoader(getClass().getResource("/quasalor/Intro.fxml"));
      Parent intro = (Parent) fxml.load();
      ProgressIndicator progress = (ProgressIndicator) intro.lookup("#progress");
      Label message = (Label) intro.lookup("#message");

      Task<?> loadTask = new LoadSceneTask();
      // The bindings pick up the message and progress the task constructor already set, so the
      // intro shows step 1 at once.
      progress.progressProperty().bind(loadTask.progressProperty());
      message.textProperty().bind(loadTask.messageProperty());

      progressStage = new Stage(StageStyle.UTILITY);
      progressStage.setTitle(title + version + " Starting ....");
      progressStage.setScene(new Scene(intro));
      progressStage.centerOnScreen();
      progressStage.show();

      // The task runs off the FX thread; Task calls succeeded or failed back on the FX thread.
      new Thread(loadTask, "AdMed.LoadSceneTask").start();
   }

   private class LoadSceneTask extends Task<Scene> {
      private double workDone;
      /**
       * Progress steps: the constructor, two in call and one in succeeded, so with the defaults
       * workDone ends at 4 of 4. Both start values can be overridden by system properties.
       */
      private double totalWork = Double.parseDouble(System.getProperty("totalWork", "4"));

      public LoadSceneTask() {
         workDone = Double.parseDouble(System.getProperty("workDone", "0"));
         updateMessage("Connecting to Database ");
         updateProgress(++workDone, totalWork);
      }

      @Override
      protected Scene call() throws Exception {
         // Any exception here, such as a database connection failure, fails the task and leads to
         // failed().
         Settings.load(null);
         updateMessage("Building Display ");
         updateProgress(++workDone, totalWork);
         docCtrl = FxmlBase.loadController(DocMain.class);
         Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
         // Caps the size to the screen: 1920x1040 visual bounds gives 1366x760, while 1024x738
         // gives 1024x708.
         double height = Math.min(bounds.getHeight() - 30, 760);
         double width = Math.min(bounds.getWidth(), 1366);

         ((BorderPane) docCtrl.getView()).setBottom(StatusBar.getStatusBar());
         Scene mainScene = new Scene((Parent) docCtrl.getView(), width, height);
         mainScene.getStylesheets().add("/styles/calendarstyle.css");
         mainScene.getStylesheets().add("/styles/base.css");
         mainScene.setFill(Color.LIGHTGREY);
         updateProgress(++workDone, totalWork);
         updateMessage("Opening Display ");
         // An interrupt only yields instead of propagating, so the scene is still returned.
         try {
            Thread.sleep(30);
         } catch (InterruptedException e) {
            Thread.yield();
         }
         return mainScene;
      }

      @Override
      protected void succeeded() {
         primaryStage.setScene(getValue());
         primaryStage.setTitle(title + version);
         primaryStage.getIcons().add(new Image("/icons/ivory.png"));
         primaryStage.setOnCloseRequest(docCtrl);
         primaryStage.setResizable(true);
         primaryStage.show();
         // The progress window stays in front until the delayed block below closes it.
         progressStage.toFront();
         updateProgress(++workDone, totalWork);
         updateMessage("Done ");

         // After one second, on the FX thread: login dialog, new-version listener, Ctrl+L key
         // filter and notifier position. Only then is the progress window closed and nulled.
         DelayedFx.runLater(1000L, () -> {
            showLoginDialog();
            VisionsMap.addMessageListener("NewVersionReleased", (msg) -> newVersionPrompt(msg));
            primaryStage.addEventFilter(KeyEvent.KEY_RELEASED, KE -> ctrl_L4login(KE));
            Notifier.setLocation(primaryStage, Pos.BOTTOM_LEFT);
            Notifier.setOffset_X(35);
            progressStage.close();
            progressStage = null;
         });

         // Daemon, so it never keeps the JVM alive at exit; minimum priority, so the UI comes
         // first.
         Thread dataLoader = new Thread(() -> { // Background run to load data into memory
            if (!Settings.isNotDemo) {
               AppointmentGenerator.createForDemo();
            }
            StyledTextAreaSpellChecker.getInstance().addDictionary(VisionsMap.getLexicon());
            VisionsMap.getDiagnosisForPractice();
            Product.getTopProducts(); // Don't need any thing from it. Just preload method.
         });
         dataLoader.setName("AdMed.LoadSceneTask.dataLoader");
         dataLoader.setPriority(Thread.MIN_PRIORITY);
         dataLoader.setDaemon(true);
         dataLoader.start();
      }

      @Override
      protected void failed() {
         String err = getException().getMessage();
         // A message containing connect, network or time, with either case for its first letter
         // (e.g. "Connection refused"), gets the network dialog. Anything else, including a null
         // message, prints the stack trace; both paths exit the platform.
         if (err != null && Pattern.compile("[Cc]onnect|[Nn]etwork|[Tt]ime").matcher(err).find()) {
            DialogWrapper.showErrorDialog(progressStage, "Please check your Cable and Network settings.\n" +
                                           "Ask IT to check the Server, and DB Service.",
                                           "No Database Server connection could be made !", "Database Connection Failed !");
         } else {
            getException().printStackTrace();
         }
         Platform.exit();
      }
   }

   private void newVersionPrompt(Message MSG) {
      // put returns the previous value. Only a message arriving while no flag is set shows the
      // dialog; messages arriving before the dialog code removes the flag are dropped.
      Object notified = primaryStage.getProperties().put("newVersion", Boolean.TRUE);
      if (notified == null) {
         Platform.runLater(() -> {
            DialogWrapper.showWarningDialog(primaryStage, null, "Just to let you know a new version of iVory is available.\n" +
                                             "Please restart iVory at your earliest convenience.",
                                             "iVory Update", Collections.singletonList(new DialogAction("Thanks, Got It")));

            primaryStage.getProperties().remove("newVersion");
         });
      }
   }

   /**
    * LogIn On demand.
    */
   private void ctrl_L4login(KeyEvent KE) {
      // Detaching from the previous property first keeps an older close sequence from also opening
      // a login dialog.
      if (KE.getCode() == KeyCode.L && KE.isControlDown()) {
         if (closing != null) {
            closing.removeListener(this);
         }
         // A null result means nothing is pending, so login is shown at once; otherwise login
         // waits for the property to change.
         closing = docCtrl.consultWinController.closeAll();
         if (closing != null) {
            closing.addListener(this);
         } else {
            this.showLoginDialog();
         }
      }
   }

   @Override
   public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
      // Any change, whatever the new value, detaches the listener and shows login once; the field
      // itself is not cleared.
      if (closing != null) {
         closing.removeListener(this);
         this.showLoginDialog();
      }
   }

   /**
    * The undecorated dialog is window-modal over the main stage. A successful login sets the
    * status text, passes the user to the document controller and closes the dialog.
    */
   private void showLoginDialog() {
      Stage passStage = new Stage(StageStyle.UNDECORATED);
      passStage.initModality(Modality.WINDOW_MODAL);
      passStage.initOwner(primaryStage);

      LoginView login = new LoginView();
      login.addSelectionListener(authenticatedUser -> {
         StatusBar.setText("Logged in as " + authenticatedUser.getFirstname());
         docCtrl.setData(authenticatedUser);
         passStage.close();
      });

      TitledPane loginPane = new TitledPane("Authentication", login.getView());
      loginPane.setGraphic(IconManager.getIconFor(IconManager.IconType.LOCKED));
      loginPane.setCollapsible(false);

      Scene loginScene = new Scene(loginPane);
      loginScene.getStylesheets().add("/styles/base.css");
      passStage.setScene(loginScene);
      passStage.show();
      // Moved only after show, when the stage has a position: 14 right and 38 up.
      passStage.setX(passStage.getX() + 14);
      passStage.setY(passStage.getY() - 38);
   }

   @Override
   public void stop() {
      // HTTP client, document controller and map resources are released before the shutdown line
      // is logged.
      HttpService.closeHttpClient();
      if (docCtrl != null) {
         docCtrl.dispose();
      }
      primaryStage.setIconified(true);
      VisionsMap.shutdown();
      System.err.println("iVory Shutdown");
      if (Settings.isNotDemo && !System.getProperty("user.dir").contains("JavaDev")) {
         return;
      }
      throw new RuntimeException("Fake");
   }

   /**
    * Valid only after start has set thisApp.
    */
   public static HostServices getServiceHost() {
      return thisApp.getHostServices();
   }

}
