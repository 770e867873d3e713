/*
 * Prints each TestMyGuid row's key next to its name three ways: as a PrimaryKey built from
 * Cayenne's raw id, as that raw id, and as the entity's own id getter returns it.
 */
package others.mongo;

import quasalor.admedfx.tables.TestMyGuid;

import org.apache.cayenne.Cayenne;

public class TestGuid {
    
    public static void main(String[] args) {
        for (TestMyGuid tg : TestMyGuid.getItems()) {
            Object id = Cayenne.pkForObject(tg);
            // The cast assumes Cayenne reports this entity's key as a byte array.
            PrimaryKey pkObj = new PrimaryKey((byte[]) id);
            System.out.println(pkObj + "  ->  " + tg.getName());
            id = Cayenne.pkForObject(tg);
            System.out.println(id + "  ->  " + tg.getName());
            pkObj = tg.getId();
            System.out.println(pkObj + "  ->  " + tg.getName());
        }
        
    }

}
