/*
 * A message user with a JavaFX online flag, a topic signature of From: plus its id, and a display
 * name built from first name and surname.
 */
package quasalor.admedfx.tables;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.auto._MessageUser;

public class MessageUser extends _MessageUser implements MessageUserInterface
{
private transient String name;
private final transient BooleanProperty onLineProp = new SimpleBooleanProperty();

public BooleanProperty onLineProperty()
{
return onLineProp;
}

public boolean isOnline()
{
return onLineProp.get();
}


@Override
public String getTopicSignature()
{
return "From:" + getId();
}

@Override
public String toString()
{
// The name is built on the first call and cached, so later name changes do not show; a blank first
// name is dropped, e.g. null first name and surname Smith gives Smith.
if (name == null)
{
    String surname = getSurname();
    String first = getFirstname();
    name = (first != null && !first.isBlank() ? first + " " : "");

    if (surname != null) name += surname;

    name = name.trim();
}
return name;
}
}
