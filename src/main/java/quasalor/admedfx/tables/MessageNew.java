package quasalor.admedfx.tables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._MessageNew;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.access.Transaction;
import org.apache.cayenne.query.SQLTemplate;

import others.security.PC_User;

/**
 * A message row written with a raw SQL insert instead of a Cayenne commit. Sender and receiver can
 * also be given directly, outside the stored relations.
 */
public class MessageNew extends _MessageNew implements MessageInterface
{

private final transient List<MessageAttachment> attachmentList = new ArrayList<>();
private transient MessageUserInterface sender, reciever;
private transient boolean localMessage = true;

private transient Object pkVal;


/**
 * Call this before save if this object is intended to send a message between two mutli-user programs
 *
 * @param from
 * @param to
 */
public void setFromToSupport(MessageUserInterface from, MessageUserInterface to)
{
sender = from;
reciever = to;
// Non-local messages skip notifyOthers.
localMessage = false;
// Status "H" makes isPinned return false.
setFstatus( "H" );
setTitle( "" );
}//setFromToSupport()


@Override
public void setToWhom(MessageUser toWhom)
{
// The related object must belong to this object's own context before Cayenne can link it, and
// localObject supplies that copy.
super.setToWhom(getObjectContext().localObject(toWhom));
}


@Override
public void setFromWhom(User fromUser)
{
super.setFromWhom(getObjectContext().localObject(fromUser));
}


public void addAttachment(MessageAttachment attachment)
{
if (attachment != null) attachmentList.add(attachment);
}//addAttachment()

@SuppressWarnings("ConstantConditions")
public void save()
{
final String newMsgSql
        = "insert into MESSAGES (FDATE,FSTATUS,FUSER,MES_DESC,MES_IMP,MES_TITLE,PERS_ID,PERS_ID_FROM)" +
        " values (CURRENT_TIMESTAMP,#bind($status),#bind($user),#bind($msgText),#bind($priority),#bind($title),#bind($persTo)" +
        ",#bind($persFrom))";

SQLTemplate newMsg = new SQLTemplate(MessageNew.class, newMsgSql);

Map<String, Object> parameters = new HashMap<>(); //create a Map with query parameters;
parameters.put("persTo", getToUserID());
parameters.put("persFrom", getFromUserID());
parameters.put("priority", getImportance());
parameters.put("title", getTitle());
parameters.put("msgText", getMessage());
// FUSER joins the current user's ID and the computer name and user with "@".
parameters.put("user", VisionsMap.getCurrentUser().getId() + "@" + PC_User.getComputerNameAndUser());
parameters.put( "status", getFstatus() );

newMsg.setParameters(parameters); //pass query parameters to the query;

saveTransaction(newMsg);

// The insert stamps the row with the database's CURRENT_TIMESTAMP, which is not read back here, so
// the local date is set separately.
setFdate(new Date(System.currentTimeMillis()));

notifyOthers(); // send this object as a message to any other program instances that might be waiting for a message from the current user
}

private void saveTransaction( final SQLTemplate newMsg )
{

DataContext ctx = VisionsMap.getContext();
Transaction save = ctx.getParentDataDomain().createTransaction();
// Binding the transaction to the thread makes both inserts below run in it. The finally block
// unbinds it so later work on this thread is not caught in it.
Transaction.bindThreadTransaction(save);

try
{
    int[] response = ctx.performNonSelectingQuery(newMsg);

    // The new row's key, read on the same connection right after the insert, is kept for setPinned.
    SQLTemplate newKey = new SQLTemplate(MessageNew.class, "select IDENTITY() as MES_ID from (values(0))");
    newKey.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", "select @@IDENTITY as MES_ID");
    newKey.setTemplate("org.apache.cayenne.dba.mysql.MySQLAdapter", "select LAST_INSERT_ID() as MES_ID");
    newKey.setFetchingDataRows(true);
    pkVal = ((DataRow) ctx.performQuery(newKey).get(0)).get("MES_ID");

    // Attachment links are inserted only when the message insert reports exactly one row.
    if (response[0] == 1 && attachmentList.size() > 0)
    {
        String attachSql = "insert into MESSAGE_LINKS (FDATE,FSTATUS,FUSER,MES_ID,MES_L_TYPE,MES_L_ATT_ID) values ";
        // Each dialect reads the identity made by the message insert above, so this must run on
        // the same connection right after it.
        String msSQL = "(CURRENT_TIMESTAMP,'I','',@@IDENTITY,#bind($linkType),#bind($linkID))"; //SQL Server
        String mysql = "(CURRENT_TIMESTAMP,'I','',LAST_INSERT_ID(),#bind($linkType),#bind($linkID))"; //MySQL
        String hsqldb = "(CURRENT_TIMESTAMP,'I','',IDENTITY(),#bind($linkType),#bind($linkID))"; //HSQLDB

        // HSQLDB is the default template, and the adapters named below override it.
        SQLTemplate addNewAttachment = new SQLTemplate(MessageNew.class, attachSql + hsqldb);
        addNewAttachment.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", attachSql + msSQL);
        addNewAttachment.setTemplate("org.apache.cayenne.dba.mysql.MySQLAdapter", attachSql + mysql);

        final Map<String, String> parameters = new HashMap<>();
        MessageAttachment attachment = getAttachments().get(0);
        parameters.put("linkType", attachment.getTypeName());
        parameters.put("linkID", attachment.getTypePK());
        addNewAttachment.setParameters(parameters);
        ctx.performNonSelectingQuery(addNewAttachment);
    }
    save.commit();
}
catch (Exception EX)
{
    // A failure is printed, rolled back and rethrown, so save() does not set the date or notify.
    EX.printStackTrace();
    ctx.rollbackChanges();
    try
    {
        save.rollback();
    }
    catch (Exception rollbackEX)
    {
        rollbackEX.printStackTrace();
    }
    throw new RuntimeException(EX);
}
finally
{
    Transaction.bindThreadTransaction(null);
}
}//saveTransaction()

@Override
protected void onPostAdd()
{
FDataSetter.onPostAdd(this);
}//onPostAdd


@Override
protected void onPrePersist()
{
FDataSetter.onPrePersist(this);
}//onPrePersist()

@Override
protected void onPreUpdate()
{
FDataSetter.onPreUpdate(this);
}//onPreUpdate()

@Override
protected void onPostPersist()
{
notifyOthers();
}//onPostPersist()

@Override
protected void onPostUpdate()
{
notifyOthers();
}

/**
 * Messages set up by setFromToSupport skip this. Local ones need both getToWhom and getFromWhom to
 * be non-null.
 */
private void notifyOthers()
{
if (localMessage) VisionsMap.notifyOthers(getToWhom().getTopicID(), getFromWhom().getTopicSignature()); //notify other instances and exclude it from this instance
}//notifyOthers()


@Override
public Date getDateTime()
{
return getFdate();
}//getDateTime()

@Override
public String getFromUserID()
{
// A sender given to setFromToSupport takes precedence over the stored relation.
return (sender != null ? sender : getFromWhom()).getId();
}//getFromUserID()

@Override
public String getToUserID()
{
return (reciever != null ? reciever : getToWhom()).getId();
}//getToUserID()

@Override
public boolean isImportant()
{
return getImportance().startsWith("Y");
}//isImportant()

@Override
public boolean isPinned()
{
// Any status not starting with "H" counts as pinned, and setPinned writes only "U" or "H".
return !getFstatus().startsWith("H");
}//isPinned()

@Override
public void setPinned(boolean pin)
{
// Writes the row directly, then this object's own status field.
final String updateSql = "update MESSAGES set FSTATUS='" + (pin ? "U" : "H") + "' where MES_ID = " + pkVal;

SQLTemplate updateQry = new SQLTemplate(getClass(), updateSql);
getObjectContext().performGenericQuery(updateQry);
writePropertyDirectly("fstatus", pin ? "U" : "H");
}//setPinned()

@Override
public List<MessageAttachment> getAttachments()
{
return attachmentList;
}
}
