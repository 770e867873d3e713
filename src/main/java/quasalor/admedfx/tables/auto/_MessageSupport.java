/*
 * Stores a chat record: its ID, status, timestamp, last message text, user and attribute. Each is
 * a plain column read and written by name through Cayenne's readProperty and writeProperty. There
 * are no relationships, so the user is kept as a String rather than a linked object. The key
 * column is DV_PK.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;

import org.apache.cayenne.CayenneDataObject;

public abstract class _MessageSupport extends CayenneDataObject  {

	public static final String ATTRIBUTE_PROPERTY = "attribute";
	public static final String CHAT_DATE_PROPERTY = "chatDate";
	public static final String CHAT_ID_PROPERTY = "chatID";
	public static final String CHAT_STATUS_PROPERTY = "chatStatus";
	public static final String LAST_MESSAGE_PROPERTY = "lastMessage";
	public static final String USER_PROPERTY = "user";
       
    public static final String DV_PK_PK_COLUMN = "DV_PK";

    public void setAttribute(String attribute) {
        writeProperty(ATTRIBUTE_PROPERTY, attribute);
    }
    public String getAttribute() {
        return (String)readProperty(ATTRIBUTE_PROPERTY);
    }
    
    /**
     * chatDate takes java.sql.Timestamp, so a caller holding a java.util.Date must convert it
     * before calling.
     */
    public void setChatDate(Timestamp chatDate){
    	writeProperty(CHAT_DATE_PROPERTY,chatDate);
    }
    public Timestamp getChatDate() {
    	return (Timestamp)readProperty(CHAT_DATE_PROPERTY);
    }
    
    public void setChatID(String chatID){
    	writeProperty(CHAT_ID_PROPERTY,chatID);
    }
    public String getChatID(){
    	return (String)readProperty(CHAT_ID_PROPERTY);
    }
    
    public void setChatStatus(String chatStatus){
    	writeProperty(CHAT_STATUS_PROPERTY,chatStatus);
    }
    public String getChatStatus(){
    	return (String)readProperty(CHAT_STATUS_PROPERTY);
    }
    
    public void setLastMessage(String lastMessage){
    	writeProperty(LAST_MESSAGE_PROPERTY,lastMessage);
    }
    public String getLastMessage(){
    	return (String)readProperty(LAST_MESSAGE_PROPERTY);
    }
    
    /**
     * user is only a String, so changing it does not touch any related object.
     */
    public void setUser(String user) {
        writeProperty(USER_PROPERTY, user);
    }
    public String getUser() {
        return (String)readProperty(USER_PROPERTY);
    }

}
