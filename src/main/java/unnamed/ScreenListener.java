/*
 * Callback told which screen has become current after a change.
 */
package unnamed;

public interface ScreenListener {

  public void onScreenChanged(Display2 newScreen);
}
