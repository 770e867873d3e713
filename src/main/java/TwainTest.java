/*
 * With no arguments, prints the count and names of available scanners and opens a selection
 * dialog; with an argument, selects that scanner by name and starts an acquisition.
 */
import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerIOException;

public class TwainTest{

  public static void main(String[] args){
    Scanner scanner     = Scanner.getDevice();
    try{
      if(args.length==0){
        String[] devList=scanner.getDeviceNames();
        System.out.println("Available Scanners: "+devList.length);
        for(String name:devList) System.out.println(name);
        scanner.select(); //user selects scanner from gui
      }else{
        scanner.select(args[0]);
        // Runs only if select did not throw; any ScannerIOException from either step is caught
        // below and its stack trace printed.
        scanner.acquire();
      }
    }catch(ScannerIOException EX){EX.printStackTrace();}
  }

}
