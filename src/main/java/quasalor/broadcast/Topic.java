/*
 * Holds one named topic's listeners and passes published text to BroadcastManager. Incoming
 * messages reach it through notifyListeners, and removing its last listener unregisters it from
 * the manager.
 */
package quasalor.broadcast;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Topic
{
	protected	String			name;
	protected	Map<String, MessageListener>	listeners	= new ConcurrentHashMap<>();

	protected	Topic(String name)
	{
		this.name	= name;
	}

	public String addMessageListener(MessageListener listener)
	{
		// The key is the listener's hashCode, so two listeners with equal hash codes replace each
		// other, and the same listener added twice is stored once.
		String	listenerID = listener.hashCode()+"";
		listeners.put(listenerID, listener);
		return listenerID;
	}

	public void publish(String data)
	{
		BroadcastManager.getInstance().send(this, new Message(name, data));
	}

	public void removeMessageListener(String id)
	{
		if (id != null)
		{
			listeners.remove(id);
			if (listeners.isEmpty())
			{
				BroadcastManager.getInstance().topics.remove(name);
			}
		}
	}

	void notifyListeners(Message messageIn)
	{
		for(Iterator<MessageListener> iterator = listeners.values().iterator(); iterator.hasNext();)
		{
			try
			{
				iterator.next().onMessage(messageIn);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
