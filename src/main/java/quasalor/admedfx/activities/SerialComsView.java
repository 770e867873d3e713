package quasalor.admedfx.activities;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextArea;

import quasalor.javafx.StatusBar;
import quasalor.javafx.viewers.IView;

/**
 * Generic serial port reader.
 * <p>
 * The port number, Data rate and comms params must be set in the ini file. <br>
 * IMPORTANT: If serial processing is to be done before the serial port is closed,
 * make sure you call getSerialData before unloading this view
 */
public class SerialComsView implements IView<Properties> {

	private TextArea view = new TextArea();

	private SerialPort port;

	@Override
	public void setData(final Properties props) {

		// A non-empty portName takes precedence over portNo.
		String portName = props.getProperty("portName", "");

		if (!portName.isEmpty()) {
			port = SerialPort.getCommPort(portName);
		} else {
			// Only the first character of portNo is read, so only indexes 0 to 9 can be chosen;
			// the default "*" means none was given.
			final char portNo = props.getProperty("portNo", "*").charAt(0);
			final SerialPort[] portList = SerialPort.getCommPorts();

			if (Character.isDigit(portNo) && portNo - '0' < portList.length) {
				port = portList[portNo - '0'];
				portName = port.toString();
			} else {
				if (portList.length == 0) {
					view.setText("No ports are available !?");
					return;
				}
				// A lone port is taken automatically only when no portNo is set; a digit that is
				// out of range lists the ports instead.
				if (portList.length == 1 && !Character.isDigit(portNo)) {
					port = portList[0];
				} else {
					view.setText("Available serial ports:");
					for (int num = 0; num < portList.length; ++num) {
						view.appendText("\n" + num + " : " + portList[num]);
					}
					if (!Character.isDigit(portNo)) {
						view.appendText("\n\nPlease specify a valid \"portNo\" or \"portName\" in ini file.");
					} else {
						view.appendText("\n\nPortNo: " + portNo
								+ " was not found !?\nPlease check the cable connections.");
					}
					return;
				}
			}
		}

		final int baud = Integer.parseInt(props.getProperty("baudRate", "19200"));
		final int data = Integer.parseInt(props.getProperty("dataBits", "8"));
		final int stop = Integer.parseInt(props.getProperty("stopBits", "1"));
		final int parity = Integer.parseInt(props.getProperty("parity", "0"));
		port.setComPortParameters(baud, data, stop, parity);
		port.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
		// The listener is registered before the port is opened.
		port.addDataListener(new MessageListener());
		if (!port.openPort()) {
			view.setText("\n" + portName + " not opened ?!");
		} else {
			StatusBar.setText(port + " is open ...");
		}
	}

	/** Implements serial port interface as producer, and view manager as consumer */
	private class MessageListener implements SerialPortMessageListener {

		/**
		 * Incoming data is split into messages at each EOT byte, and the delimiter marks the end
		 * of a message.
		 */
		private final byte[] EOT = { (byte) '\004' };

		@Override
		public int getListeningEvents() {
			return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
		}

		@Override
		public byte[] getMessageDelimiter() {
			return EOT;
		}

		@Override
		public boolean delimiterIndicatesEndOfMessage() {
			return true;
		}

		@Override
		public void serialEvent(final SerialPortEvent event) {
			// trim() also strips the trailing EOT, a control character; CRLF and lone CR are both
			// turned into LF. This runs on the port's reader thread, so the view is updated on the
			// JavaFX thread.
			String message = new String(event.getReceivedData()).trim().replaceAll("\r\n?", "\n");
			Platform.runLater(() -> {
				view.appendText(message);
				view.appendText("\n");
			});
		}
	}

	/**
	 * Returns all view text, including any port listing or error messages.
	 */
	public String getSerialData() {
		return view.getText();
	}

	@Override
	public String getTitle() {
		return "Serial Port Reader";
	}

	@Override
	public Node getView() {
		return view;
	}

	@Override
	public void dispose() throws Exception {
		view.clear();
		// No port is set when setData found none to use
		if (port != null) {
			port.closePort();
		}
		port = null;
	}
}
