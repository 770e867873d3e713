/*
 * Maps a user account row for Apache Cayenne. It lists every user who is not a status D or X or
 * support placeholder, checks login and name uniqueness against that list, and supplies null-safe
 * names and display text. A letterhead and signature record is lazily tied to the account by
 * shared primary key. Insert and update hooks hand field defaults to FDataSetter.
 */
package quasalor.admedfx.tables;

import java.util.List;

import quasalor.admedfx.tables.auto._UserAccount;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

public class UserAccount extends _UserAccount implements CayenneItem, Comparable<UserAccount> {
	private UserBlobs decorations;

	/**
	 * Excludes status D or X and the two support-name patterns, sorts by first name then surname,
	 * and caches the result in the local context.
	 */
	public static List<UserAccount> getAllUsers() {
		SelectQuery qry = new SelectQuery(UserAccount.class);
		qry.setQualifier(
				ExpressionFactory.notInExp("fstatus", new Object[] { "D", "X" }));
		qry.andQualifier(ExpressionFactory.noMatchExp("firstname", "*** Online"));
		qry.andQualifier(ExpressionFactory.noMatchExp("surname", "Support ***"));
		qry.addOrdering("firstname", SortOrder.ASCENDING);
		qry.addOrdering("surname", SortOrder.ASCENDING);
		qry.setCacheStrategy(QueryCacheStrategy.LOCAL_CACHE);
		return VisionsMap.getContext().performQuery(qry);
	}

	public static boolean isUniqueLogin(final String station) {
		// True when no listed user's workstation equals station, ignoring case; a null station
		// throws NullPointerException.
		return getAllUsers().stream().noneMatch(user -> station.equalsIgnoreCase(user.getWorkstation()));
	}

	public boolean isUniqueFirstLast(String firstname, String surname) {
		if (firstname == null)
			firstname = "";
		if (surname == null)
			surname = "";
		String newFirstLast = firstname + surname;
		// Skips this account by id so it never clashes with itself, and compares plain
		// concatenations, so "Ann"+"Lee" clashes with "An"+"nLee".
		return getAllUsers().stream().filter(user -> !user.getId().equals(getId()))
				.map(user -> user.getFirstname() + user.getSurname())
				.noneMatch(firstLast -> firstLast.equalsIgnoreCase(newFirstLast));
	}

	@Override
	public String getFirstname() {
		String name = super.getFirstname();
		return name == null ? "" : name;
	}

	@Override
	public String getSurname() {
		String name = super.getSurname();
		return name == null ? "" : name;
	}
	/**
	 * @return true if the doctor flag starts with 'Y', false if not.
	 */
	public boolean isDoctor() {
		final String isDoc = getIsDoctor();
		if (isDoc != null && !isDoc.isEmpty() && isDoc.charAt(0) == 'Y') {
			return true;
		}
		return false;
	}

	@Override
	public String getId() {
		Object pk = readProperty("id");
		return pk == null ? null : pk.toString();
	}

	/**
	 * Before an id exists, returns a detached new holder that collects edits; afterwards it looks
	 * up the record sharing this account's primary key.
	 */
	public UserBlobs getLetterDecorations() {
		if (decorations == null) {
			Object pk = readProperty("id");
			if (pk == null) {
				decorations = new UserBlobs();
			} else {
				decorations = Cayenne.objectForPK(getObjectContext(), UserBlobs.class, pk);
			}
		}
		return decorations;
	}

	@Override
	public SaveResult save() {
		getObjectContext().commitChanges();
		return SaveResult.SUCEEDED;
	}

	@Override
	public void rollbackChanges() {
		getObjectContext().rollbackChanges();
	}

	@Override
	protected void onPostAdd() {
		FDataSetter.onPostAdd(this);
	}

	@Override
	protected void onPrePersist() {
		FDataSetter.onPrePersist(this);
	}

	@Override
	protected void onPostPersist() {
		// After the first commit the id exists, so any temporary holder is swapped for the stored
		// record, its letterhead and signature copied over, and committed again.
		UserBlobs dummyBlob = decorations;
		decorations = null;
		if (dummyBlob != null && getLetterDecorations() != null) {
			decorations.setLetterHead(dummyBlob.getLetterHead());
			decorations.setSignature(dummyBlob.getSignature());
			getObjectContext().commitChanges();
		}
	}

	@Override
	protected void onPreUpdate() {
		FDataSetter.onPreUpdate(this);
	}

	public void updateResource() {
		// intentionally does nothing
	}

	@Override
	public int compareTo(UserAccount other) {
		// Case-sensitive; surname breaks ties on equal first names.
		int retVal = getFirstname().compareTo(other.getFirstname());
		return retVal != 0 ? retVal : getSurname().compareTo(other.getSurname());
	}

	@Override
	public String toString() {
		String surname = getSurname();
		// With no surname only the first name shows; a title gives "Title Initials Surname", else
		// "Ann" and "Lee" give "Ann Lee".
		if (surname.isBlank())
			return getFirstname();
		String formalName = getTitle() != null ? (getTitle() + " ") : "";
		if (formalName.isBlank())
			formalName = getFirstname() + " ";
		else
			formalName += (getInitials() != null ? getInitials() + " " : "");
		formalName += surname;
		return formalName.trim();
	}
}
