/*
 * Creates and saves online support chat records: createNew registers a new object in the shared
 * context with the OnlineSupport attribute, the user's id and status N.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._MessageSupport;

public class MessageSupport extends _MessageSupport
{
public static MessageSupport createNew(User fromWhom)
{
MessageSupport newSupport = VisionsMap.getContext().newObject(MessageSupport.class);
newSupport.setAttribute("OnlineSupport");
newSupport.setUser(fromWhom.getId());
newSupport.setChatStatus("N"); // new
return newSupport;
}//createNew


public boolean isClosed()
{
// Status is checked by first letter only, so any value starting with C counts as closed.
return getChatStatus().startsWith("C"); // closed
}//isClosed()

public boolean isNew()
{
return getChatStatus().startsWith("N"); //New
}//isNew()



/**
 * Commits every pending change in this object's context, not only this record.
 */
public void save()
{
getObjectContext().commitChanges();
}
}
