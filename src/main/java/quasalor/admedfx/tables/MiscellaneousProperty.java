/*
 * Named setting value belonging to a MiscellaneousField, whose add, pre-insert and pre-update
 * callbacks each pass this object to FDataSetter.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._MiscellaneousProperty;

public class MiscellaneousProperty extends _MiscellaneousProperty  implements CayenneInterface
{
@Override
protected void onPostAdd()
{
FDataSetter.onPostAdd(this);
}//onPostAdd


@Override
protected void onPrePersist()
{
FDataSetter.onPrePersist(this);
}//onPrePersist

@Override
protected void onPreUpdate()
{
FDataSetter.onPreUpdate(this);
}//onPreUpdate
}
