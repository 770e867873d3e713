/*
 * Persistent resource entity whose add, persist and update callbacks all hand the object to
 * FDataSetter.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._Resource;

public class Resource extends _Resource {

    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

}
