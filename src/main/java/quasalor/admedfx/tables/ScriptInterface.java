/*
 * Contract for a script that exposes its item lines as a list.
 */
package quasalor.admedfx.tables;

import java.util.List;

public interface ScriptInterface {

    public List<? extends ScriptItemInterface> getItems();
}
