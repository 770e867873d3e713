/*
 * Sets the shared bookkeeping columns on any entity. fstatus becomes 'I' on creation and 'U' on
 * update, unless it already starts with 'D'. Every hook stamps fuser with the current user and
 * computer, and fdate with the current time.
 */
package quasalor.admedfx.tables;

import java.sql.Timestamp;

import org.apache.cayenne.DataObject;

import others.security.PC_User;

class FDataSetter {

    static void onPostAdd(DataObject entity) {
        entity.writeProperty("fstatus", "I");
        common(entity);
    }

    static void onPrePersist(DataObject entity) {
        common(entity);
    }

    static void onPreUpdate(DataObject entity) {
        String stat = "";
        Object obj = entity.readPropertyDirectly("fstatus");
        if (obj != null) {
            stat = obj.toString();
        }
        // A blank or missing status is overwritten with 'U'.
        if (!stat.isBlank() && stat.charAt(0) == 'D') {//will not override 'D' to 'U'.

        } else {
            entity.writeProperty("fstatus", "U");
        }
        common(entity);
    }

    private static void common(DataObject entity) {
        entity.writeProperty("fuser", VisionsMap.getCurrentUser().getId()+"@"+PC_User.getComputerNameAndUser());
        Timestamp dayt = new Timestamp(System.currentTimeMillis());
        // For example, 123456789 ns becomes 120000000 ns.
        dayt.setNanos(Math.floorDiv(dayt.getNanos(), 10000000)*10000000);//truncate to hundredths of a second
        entity.writeProperty("fdate", dayt);
    }
}
