package unnamed;

public interface ScreenCallback extends ResultListener, CommandSink
{
    InfoScreen getScreen();
    
    /**
     * Arguments: entered text, chosen index, the dialog's result code, and whether the user
     * accepted.
     */
    void onResult(final String p0, final int p1, final int p2, final boolean p3);
    
    void dismiss();
}
