/*
 * Contract a dialog reports through: results, dismissal and access to its InfoScreen.
 */
package unnamed;

public interface ScreenCallback extends ResultListener, CommandSink
{
    InfoScreen getScreen();
    
    void onResult(final String text, final int index, final int code, final boolean ok);
    
    void dismiss();
}
