/*
 * Runs one process-wide UDP multicast channel that carries Message text for named topics. The
 * singleton's constructor opens a sending channel connected to the group and picks a network
 * interface. If it finds one, it binds a receiving channel on the same port and starts a daemon
 * thread that parses each datagram and hands it to the matching Topic's listeners. send drops
 * topics that have no listeners left, and shutdown closes everything.
 */
package quasalor.broadcast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BroadcastManager
{
	private	static	BroadcastManager	manager		= new BroadcastManager();

	protected		final Map<String, Topic>	topics	= new ConcurrentHashMap<>();

	private	DatagramChannel				chIn;
	private	DatagramChannel				chOut;
	private	MembershipKey				key;

	private	BroadcastManager()
	{
		NetworkInterface		interf	= null;
		System.err.println("Initialising BroadcastManager ....");
		try
		{
			int						PORT = 15025;
			InetAddress				addr = InetAddress.getByName(System.getProperty("quasalor.broadcast.address", "233.253.233.253"));
			InetAddress				hostAddress = null;
			System.err.println("Multicasting address "+addr.getHostAddress()+", port: "+PORT);
			chOut	= DatagramChannel.open(StandardProtocolFamily.INET)
								.setOption(StandardSocketOptions.SO_BROADCAST, Boolean.TRUE)
								.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE)
								.connect(new InetSocketAddress(addr, PORT));
			// Interfaces whose display name contains any of these words are skipped; the first
			// remaining interface that is up, supports multicast and has an address is used.
			Pattern	devFilter	= Pattern.compile("Software|Loopback|Monitor|Filter|Debug|QoS|RAS|WAN");
			for(Enumeration<NetworkInterface> ifEnum = NetworkInterface.getNetworkInterfaces(); ifEnum.hasMoreElements(); )
			{
				interf = ifEnum.nextElement();
				if (interf.isUp() && interf.supportsMulticast() && interf.getInetAddresses().hasMoreElements())
				{
					if (!devFilter.matcher(interf.getDisplayName()).find())
					{
						hostAddress = interf.getInetAddresses().nextElement();
						System.err.println("Multicasting interface "+interf+", ip: "+hostAddress.getHostAddress());
						break;
					}
				}
			}
			// Here chIn stays null, so the receive thread never starts and isListening reports
			// false.
			if (hostAddress == null)
			{			// no usable multicast interface, send only
				return;
			}
			// SO_REUSEADDR lets several processes on one host bind the same port.
			chIn	= DatagramChannel.open(StandardProtocolFamily.INET)
									.setOption(StandardSocketOptions.SO_REUSEADDR, Boolean.TRUE)
									.bind(new InetSocketAddress(PORT));
			key		= addr.isMulticastAddress() ? chIn.join(addr, interf) : null;	// a unicast (loopback) address has no group to join: its datagrams arrive at the bound port

			Thread	recThread	= new Thread(this::receive);
			recThread.setName("BroadcastManager.receive");
			recThread.setPriority(Thread.MIN_PRIORITY);
			// A daemon thread, so the blocked receive call does not keep the JVM alive.
			recThread.setDaemon(true);
			recThread.start();
		}
		catch(Exception ex)
		{
			if (interf != null)
			{
				System.err.println("Selected Interface: "+interf.getDisplayName());
			}
			ex.printStackTrace();
		}
	}

	public static BroadcastManager getInstance()
	{
		return manager;
	}

	public Topic getTopic(String name)
	{
		return topics.computeIfAbsent(name==null ? "" : name, topicName -> new Topic(topicName));
	}

	/**
	 * True only while a multicast group membership is valid, so a unicast address reports false
	 * even though datagrams still arrive.
	 */
	public boolean isListening()
	{
		if (key != null && key.isValid())
		{
			return true;
		}
		return false;
	}

	/**
	 * Write errors are ignored. Afterwards a topic with no listeners is removed from the map, so a
	 * later getTopic creates a fresh one.
	 */
	void send(Topic msgTopic, Message theMessage)
	{
		if (chOut != null && chOut.isConnected())
		{
			try
			{
				chOut.write(ByteBuffer.wrap(theMessage.toString().getBytes()));
			}
			catch (IOException e) {}
		}
		if (msgTopic.listeners.isEmpty())
		{
			topics.remove(msgTopic.name);
		}
	}

	private void receive()
	{
		Message						messageIn;
		Topic						subject;
		ExecutorService				threadPool  = Executors.newSingleThreadExecutor();
		// Datagrams longer than 1500 bytes are truncated by receive.
		ByteBuffer					bufferIn = ByteBuffer.allocate(1500);
		while(chIn.isOpen() && (key == null || key.isValid()))
		{
			try
			{
				bufferIn.clear();
				chIn.receive(bufferIn);
				bufferIn.flip();
				byte[]	byteArray = new byte[bufferIn.limit()];
				bufferIn.get(byteArray);
				messageIn = Message.parse(new String(byteArray));
				// Messages for topics that are not in the map are dropped; parse failures and I/O
				// errors are swallowed and the loop continues.
				subject   = topics.get(messageIn.getTopicName());
				if (subject != null && (key == null || key.isValid()))
				{
					// notifyListeners
					final Topic	topic	= subject;
					final Message messageData	= messageIn;
					// The single-thread executor delivers messages in arrival order without
					// blocking the socket loop.
					threadPool.execute(() -> topic.notifyListeners(messageData));
				}
			}
			catch (IOException | RuntimeException e) {}
		}
		// The loop ends once shutdown closes chIn or drops the key; pending deliveries are then
		// discarded.
		threadPool.shutdownNow();
	}

	public static void shutdownAll()
	{
		getInstance().shutdown();
	}

	/**
	 * The singleton never reopens its channels, so after this call sending and receiving stop for
	 * the rest of the process.
	 */
	void shutdown()
	{					// Make sure necessary steps have been taken
		if (key != null && key.isValid())
		{				// to guarantee that sockets are released ...
			try
			{			// ... otherwise receiver thread will be  ...
				key.drop();		// ... left hanging in receive() forever.
			}
			catch (AssertionError | Exception e) {}
		}

		try
		{
			if (chIn != null)
			{
				chIn.close();
			}
		}
		catch (IOException e) {}

		try
		{
			if (chOut != null)
			{
				chOut.close();
			}
		}
		catch (IOException e) {}
	}

}
