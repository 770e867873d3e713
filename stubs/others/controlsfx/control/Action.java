/*
 * Stand-in for the ControlsFX library's Action (as this project's copy of it was used),
 * written from its callers in this project: a named choice that a dialog button stands for
 * and that Dialog.show() returns. Callers compare actions by identity.
 */
package others.controlsfx.control;

public class Action
{
    private final String text;

    public Action( String text )
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
