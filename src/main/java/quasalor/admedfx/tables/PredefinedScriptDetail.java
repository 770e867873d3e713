/*
 * Stores one product line of a predefined script; its add, insert and update callbacks all hand
 * the object to FDataSetter.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PredefinedScriptDetail;

public class PredefinedScriptDetail extends _PredefinedScriptDetail {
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
