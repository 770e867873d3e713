/*
 * E-mail metadata row whose body is held in a separate EmailClob row with the same primary key and
 * whose attachments are queried on demand.
 */
package quasalor.admedfx.tables;

import java.sql.SQLException;
import java.util.List;

import quasalor.admedfx.tables.auto._EmailMeta;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

public class EmailMeta extends _EmailMeta implements EmailInterface
{
	private EmailClob emailClob;

	@Override
	public String getEmailBody() throws SQLException
	{
		// The clob is fetched once and kept, and each later call invalidates it so the body is
		// read from the database again.
		if (emailClob == null)
			emailClob = Cayenne.objectForPK( getObjectContext(), EmailClob.class, Cayenne.longPKForObject(this));
		else getObjectContext().invalidateObjects(emailClob);
		return emailClob.getBody();
	}

	@Override
	public List<EmailAttachment> getAttachmentList()
	{
		// Runs a fresh query on every call, so the list is never cached here.
		SelectQuery attachmentQuery = new SelectQuery(EmailAttachment.class, ExpressionFactory.matchExp(this) );
		return getObjectContext().performQuery(attachmentQuery);
	}
}
