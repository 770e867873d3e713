/*
 * Holds a topic name and message text; toString writes them joined by a "< / >" marker, and parse
 * reads back either that form or a tagged form.
 */
package quasalor.broadcast;

import java.util.regex.Pattern;

public class Message
{
	private String			topicName;
	private String			message;

	public Message() {}

	public Message(String name, String data)
	{
		topicName	= name==null ? "" : name;
		message		= data;
	}

	public String getMessageData()
	{
		return message;
	}

	public void setMessageData(String data)
	{
		message	= data;
	}

	public String getTopicName()
	{
		return topicName;
	}

	public void setTopicName(String name)
	{
		topicName	= name;
	}

	@Override
	public String toString()
	{
		return topicName+"< / >"+message;
	}

	private static Pattern	PARSER	= Pattern.compile("<( / |/?messageData|/?topicName)>");

	static Message parse(String data)
	{
		// "t< / >m" splits to [t, m], while "<messageData>m</messageData><topicName>t</topicName>"
		// splits to ["", m, "", t], so a fourth part means the tagged layout.
		String[]	part	= PARSER.split(data);
		return new Message(part[part.length>3 ? 3 : 0], part[1]);
	}
}
