/*
 * Note text row that is stamped through FDataSetter before an update and recorded through
 * FDataAudit on update.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._NoteClob;

public class NoteClob extends _NoteClob
{
@Override
protected void onPreUpdate()
{
FDataSetter.onPreUpdate(this);
}//onPreUpdate()

@Override
protected void auditUpdate()
{
FDataAudit.auditUpdate(this);
}//auditUpdate()

}
