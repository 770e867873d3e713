package quasalor.admedfx.tables;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import quasalor.admedfx.tables.auto._User;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.NamedQuery;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

import others.security.PC_User;
import others.security.PasswordHash;

/**
 * The User class paired with Cayenne Model
 */
public class User extends _User implements MessageUserInterface {

    private static NamedQuery topDiagnosisQry;
    private static final long ONE_DAY = 1000 * 60L * 60 * 24;
    private static final long ONE_MONTH = ONE_DAY * 31;
    private MessageSupport supportChat;
    private SelectQuery appointmentsQry, messagesSentQry;
    private SQLTemplate conversationsQry;
    protected String formalName;
    public static final String FORMAL_NAME_PROPERTY = "formalName";

    /**
     * @return whether record is associated with a doctor or medical practitioner
     */
    public boolean isDoctor() {
        String isDoc = getIsDoctor();
        return isDoc != null && !isDoc.isEmpty() && isDoc.charAt(0) == 'Y';
    }

    /**
     * Check if the offering matches the password (PBKD encypted and/or stored) for the user. 
     * @param offer, the unknown candidate password to be checked
     * @return true if password matches; without a stored password the user ID is accepted
     */
    public boolean checkPassword(String offer) {
        String userPass = getPassword();

        if (userPass == null || userPass.isBlank()) {
            return getId().compareTo(offer) == 0;
        }
        return PasswordHash.validatePassword(offer, userPass);
    }

    /**
     *
     * @return true if stored password is a non blank string. Note if the password is not stored the system will resort to the ID of the user
     */
    public boolean hasPassword() {
        String userPass = getPassword();
        return userPass != null && !userPass.isBlank();
    }

    /**
     *
     * @return the full name of the user including appropriate title
     */
    public String getFormalName() {
        if (formalName == null) {
            String surname = getSurname();
            if (surname == null || surname.isBlank()) {
                return getFirstname();
            }
            String withInitials;
            formalName = (getTitle() != null ? getTitle() + "  " : "");

            withInitials = formalName
                    + (getInitials() != null ? getInitials() + "  " : "");
            formalName = withInitials + surname;
        }
        return formalName;
    }

    /**
     * this static function will make a more readable form of a userID
     *
     * @param ID
     *
     * @return formalName
     */
    public static String getFormalName(String ID) {
        String part[] = ID.split("[@\\\\]", 3);
        User result = Cayenne.objectForPK(VisionsMap.getContext(), User.class, part[0]);
        if (result != null) {
            part[0] = result.getFormalName();
        }
        if (part.length > 1) {
            return part[0] + " @ " + part[1];
        }
        return part[0];
    }

    /**
     *
     * @param dayt the day of the appointment
     * @return a list of Appointments for this user on the day requested (expect to be 0, 1 or a few)
     */
    public List<AgendaAppointment> getAppointmentsFor(Date dayt) {
        return getAppointmentsFor(dayt, dayt);
    }

    /**
     * Access the appointments for this doctor Each object returned is an
     * appointment with varied circumstance
     *
     * @param dayt1 the start date of the appointments
     * @param dayt2 the end date of the appointments
     *
     * @return a list of Appointments for this user bewteen on the date range requested (expect to be 0, 1 or a few)
     */
    public synchronized List<AgendaAppointment> getAppointmentsFor(Date dayt1, Date dayt2) {
        if (appointmentsQry == null) {
            appointmentsQry = new SelectQuery(AgendaAppointment.class);
            appointmentsQry.addOrdering(AgendaAppointment.APPOINTMENT_DATE_PROPERTY, SortOrder.ASCENDING);
            appointmentsQry.addOrdering(AgendaAppointment.TIME_FROM_PROPERTY, SortOrder.ASCENDING);
            appointmentsQry.addPrefetch(AgendaAppointment.PATIENT_INFO_PROPERTY);
            appointmentsQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        }
        appointmentsQry.setQualifier(ExpressionFactory.betweenExp(AgendaAppointment.APPOINTMENT_DATE_PROPERTY, dayt1, dayt2));

        if (getId() != null) {
            appointmentsQry.andQualifier(ExpressionFactory.matchExp(AgendaAppointment.SPECIALIST_INFO_PROPERTY, this));
        }
        return VisionsMap.getContext().performQuery(appointmentsQry);
    }

    /**
     * get the booked appointments (by date and time ranges) for the user
     *
     * @param dateFrom the start date of the appointments
     * @param dateTo the end date of the appointments
     *
     * @return list of the appointments
     */
    public List<AgendaAppointment> getAppointmentsFor(Timestamp dateFrom, Timestamp dateTo) {
        HashMap<String, Object> localParam = new HashMap<>(6);
        localParam.put("dateFrom", dateFrom);
        localParam.put("dateTo", dateTo);
        localParam.put("doctor", getId());
        AgendaAppointment fieldTemplate = VisionsMap.getContext().newObject(AgendaAppointment.class);
        String fields = Cayenne.getObjEntity(fieldTemplate)
                .getAttributes()
                .stream()
                .map(oa -> oa.getDbAttributeName())
                .collect(Collectors.joining(", "));
        String select = "select " + fields + " from APPOINTMENT where ";
        String sqlQual = " between #bind($dateFrom 'TIMESTAMP') and #bind($dateTo 'TIMESTAMP')";
        if (getId() != null) {
            sqlQual += " and PERS_ID = #bind($doctor)";
        }
        sqlQual += " and PAR_APPOINT_NO is null order by APPOINT_DATE,TIME_FROM";

        SQLTemplate bookedQry = new SQLTemplate(AgendaAppointment.class, select
                + "timestamp(APPOINT_DATE,TIME_FROM)" + sqlQual);
        bookedQry.setTemplate("org.apache.cayenne.dba.sqlserver.SQLServerAdapter", select
                + "(APPOINT_DATE + cast(TIME_FROM as time))" + sqlQual);
        bookedQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        bookedQry.setParameters(new Map[] {localParam});
        return VisionsMap.getContext().performQuery(bookedQry.createQuery(localParam));
    }
    
    /**
     * Search the messages of this user to match a text filter
     * @param text the filter
     * @return all matching message recieved or sent by user with consideration of the historic time frame
     */
    public List<Message> getMessagesContaining(String text){
        int months = Settings.getValue(Settings.IntValue.MESSAGE_HISTORY_TIMEFRAME);
        Timestamp timeSpan = new Timestamp(System.currentTimeMillis() - months * ONE_MONTH);
        SelectQuery messagesSearchQry = new SelectQuery(Message.class);
        messagesSearchQry.andQualifier(ExpressionFactory.greaterExp(Message.DATE_TIME_PROPERTY, timeSpan));
        messagesSearchQry.andQualifier(ExpressionFactory.matchExp(Message.FROM_USER_ID_PROPERTY, getId())
                .orExp(ExpressionFactory.matchExp(Message.TO_USER_ID_PROPERTY, getId())));
        messagesSearchQry.andQualifier(ExpressionFactory.notInExp(Message.FSTATUS_PROPERTY, new Object[] {
            "D", "D" + getId()})); 
        messagesSearchQry.andQualifier(ExpressionFactory.likeExp(Message.MESSAGE_PROPERTY, "%" + text + "%"));
        messagesSearchQry.addOrdering(Message.DATE_TIME_PROPERTY, SortOrder.ASCENDING);
        messagesSearchQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        return VisionsMap.getContext().performQuery(messagesSearchQry);
    } 

    /**
     * Identify contacts of this user that sent messages within the setting timespan.
     * @return the latest message received from each contact, plus all unread received messages
     */
    public List<Message> getMessageConversations() {
        if (conversationsQry == null) {
            int months = Settings.getValue(Settings.IntValue.MESSAGE_HISTORY_TIMEFRAME);
            Timestamp timeSpan = new Timestamp(System.currentTimeMillis() - months * ONE_MONTH);
            HashMap<String, Object> messageParam = new HashMap<>(4);
            messageParam.put("monthsAgo", timeSpan);
            messageParam.put("userId", getId());
            messageParam.put("deletedForUser", "D" + getId());
            String allMsg = "select max(MES_ID) from MESSAGES where MES_DATE > #bind($monthsAgo) and PERS_ID = #bind($userId)"
                    + " and FSTATUS not in ('D',#bind($deletedForUser)) group by PERS_ID_FROM";
            String unreadMsg = "select MES_ID from MESSAGES where MES_DATE > #bind($monthsAgo) and PERS_ID = #bind($userId)"
                    + " and PERS_ID_FROM != #bind($userId) and MES_READSTATE = 'N' and FSTATUS not in ('D',#bind($deletedForUser))";
            String sql = "select * from MESSAGES where MES_ID in (" + allMsg + ") or MES_ID in ("
                    + unreadMsg + ") order by MES_DATE";
            conversationsQry = new SQLTemplate(Message.class, sql);
            conversationsQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
            conversationsQry.setParameters(new Map[] {messageParam});
        }
        return VisionsMap.getContext().performQuery(conversationsQry);
    }

    /**
     * Access the messages this user sent to others
     */
    public List<Message> getMessagesSent() {
        if (messagesSentQry == null) {
            int months = Settings.getValue(Settings.IntValue.MESSAGE_HISTORY_TIMEFRAME);
            Timestamp timeSpan = new Timestamp(System.currentTimeMillis() - months * ONE_MONTH);
            messagesSentQry = new SelectQuery(Message.class);
            messagesSentQry.andQualifier(ExpressionFactory.greaterExp(Message.DATE_TIME_PROPERTY, timeSpan));
            messagesSentQry.andQualifier(ExpressionFactory.matchExp(Message.FROM_USER_ID_PROPERTY, getId()));
            messagesSentQry.andQualifier(ExpressionFactory.notInExp(Message.FSTATUS_PROPERTY, new Object[] {"D", "D" + getId()}));
            messagesSentQry.addOrdering(Message.DATE_TIME_PROPERTY, SortOrder.DESCENDING);
            messagesSentQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        }
        return VisionsMap.getContext().performQuery(messagesSentQry);
    }

    /**
     *
     * @return the signature of the user or null if this is not a doctor
     */
    public byte[] getSignature() {
        if (!isDoctor()) {
            return null;
        }
        return getLetterDecorations().getSignature();
    }

    /**
     * Access the user chat to support.
     *
     * @return the MessageSupport class instance
     */
    public MessageSupport getSupportChat() {
        if (supportChat == null || supportChat.isNew() || supportChat.isClosed()) {
            SelectQuery qry = new SelectQuery(MessageSupport.class);
            qry.andQualifier(ExpressionFactory.matchExp(MessageSupport.USER_PROPERTY, getId()));
            supportChat = (MessageSupport) Cayenne.objectForQuery(VisionsMap.getContext(), qry);
            if (supportChat == null) {
                supportChat = MessageSupport.createNew(this);
            }
        }
        return supportChat;
    }

    /**
     * Static function running the named query "getTopDiagnosis"
     *
     * @return the top diagnoses, or an empty list when there is no database
     */
    public static List<Diagnosis> getTopDiagnosis() {
        if (topDiagnosisQry == null) {
            if (VisionsMap.NO_DB) {
                return Collections.emptyList();
            }
            topDiagnosisQry = new NamedQuery("getTopDiagnosis");
        }
        return VisionsMap.getContext().performQuery(topDiagnosisQry);
    }

    /**
     *
     * @return the signature the user will present when messaging others
     */
    @Override
    public String getTopicSignature() {
        return "From:" + this.getId() + "@" + PC_User.getComputerName();
    }

    /**
     * Change the password when there is none yet or the old password matches.
     *
     * @return true if the new password was saved
     */
    public boolean changePassword(String oldPassword, String newPassword) {
        if (!hasPassword() || checkPassword(oldPassword)) {
            try {
                UserAccount account = Cayenne.objectForPK(VisionsMap.getContext(),
                        UserAccount.class, getId());
                if (account.getWorkstation() == null
                        || account.getWorkstation().isBlank()) {
                    account.setWorkstation(PC_User.getComputerNameAndUser());
                }
                account.setPassword(PasswordHash.createHash(newPassword));
                account.save();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

}
