/*
 * A user's message topic is MessagesFor: plus its id, e.g. id 7 gives MessagesFor:7.
 */
package quasalor.admedfx.tables;

import quasalor.broadcast.SendsMessage;

public interface MessageUserInterface extends SendsMessage
{

public String getId();


@Override
default public String getTopicID()
{
return "MessagesFor:" + getId();
}



}
