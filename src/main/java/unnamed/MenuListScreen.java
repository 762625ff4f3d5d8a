/*
 * A tabbed form: a TabBar header above one ItemContainer per tab, where the container held in
 * activeContainer is the one shown. Key navigation and focusItem both switch tabs through
 * selectTab. Tab 0 reuses the container the parent form created, and the rest are built here with
 * the same style. Pressing star returns home through the midlet given to setMidlet.
 */
package unnamed;

import com.moderati.j2me.FakerMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class MenuListScreen extends Form2 {

    private FakerMidlet midlet;
   private final TabBar tabHeader;
    private final ItemContainer[] tabs;
    private int selectedIndex;
    public int imageCount;

   public MenuListScreen(String title, String[] labels, Image[] images, TextElement style) {
        super(title, style);
       tabHeader = new TabBar(labels, images);
        // images must not be null, since its length is read before labels is checked.
        imageCount = images.length;
        // The tab count comes from labels when given, otherwise from the number of images.
        int tabCount = (labels != null ? labels.length : imageCount);
        tabs = new ItemContainer[tabCount];
        // The first tab reuses the form's own container, so tabCount must be at least one.
        tabs[0] = activeContainer;
        for (int i = 1; i < tabCount; i++) {
              ItemContainer tab = new ItemContainer(null, false, null, 20, contentWidth, false);
            tab.setStyle(style, true);
            tab.screen = this;
            tabs[i] = tab;
        }
        append(tabHeader);
    }

    public void setTabContent(int tabIndex, BaseItem2 item) {
        tabs[tabIndex].addItem(item);
    } 

    public void setTabLayout(int tabIndex, int layout, BaseItem2 item) {
        tabs[tabIndex].insertItem(layout, item);
    }

    public void refreshTab(int tabIndex) {
        tabs[tabIndex].invalidate();
    }

    public void selectTab(int tabIndex) {
        // The outgoing tab's focused item is blurred before switching, but only when that
        // container is flagged needsLayout.
        if (activeContainer.needsLayout) {
            activeContainer.blur(activeContainer.focusedIndex);
        }

        selectedIndex = tabIndex;
        tabHeader.select(tabIndex);
        ItemContainer tab = tabs[tabIndex];
        tab.setVerticalBounds(contentTop, contentTop + contentHeight);
        if (!tab.needsLayout) {
          tab.layout(inset, inset);
        }
        if (tab.scrollOffset != 0){
            tab.scrollTo(tab.focusedIndex, 0);
        }
        tab.anchorItem = null;
        tab.targetItem = null;
        // The new tab becomes active only after its bounds, layout and scroll are set, so
        // listeners and repaint see it ready.
        activeContainer = tab;
        if (changeListener != null) {
            changeListener.onScreenChanged(this);
        }
        if (isShown()) {
            repaint();
        }
    }

    public String getFormType() {
        return "tabbedform";
    }

    public boolean handleKey(int keyCode, int action) {
        // Keys go first to the focused item, looking one level into a nested container, and only
        // unhandled LEFT or RIGHT keys switch tabs.
        BaseItem2 focusedItem = activeContainer.focusedItem;
        if (focusedItem instanceof ItemContainer) {
            focusedItem = ((ItemContainer) focusedItem).focusedItem;
        }
        if (focusedItem != null && focusedItem.keyPressed(keyCode, action)) {
            return true;
        }
        // RIGHT advances and LEFT goes back; with three tabs, RIGHT on index 2 goes to 0 and LEFT
        // on 0 goes to 2.
        if (action == Canvas.RIGHT && selectedIndex < tabs.length - 1) {
            selectTab(++selectedIndex);
            return true;
        }
        // wrap around from the last tab to the first
        if (action == Canvas.RIGHT && selectedIndex == tabs.length - 1) {
            selectedIndex = 0;
            selectTab(selectedIndex);
            return true;
        }
        if (action == Canvas.LEFT && selectedIndex > 0) {
            selectTab(--selectedIndex);
            return true;
        }
        // wrap around from the first tab to the last
        if (action == Canvas.LEFT && selectedIndex == 0) {
            selectedIndex = tabs.length-1;
            selectTab(selectedIndex);
            return true;
        }  

        // Any other unhandled key falls through to the form's default handling.
        return super.handleKey(keyCode, action);
    }

    /**
     * An item that belongs to no tab is ignored and never reaches super.focusItem.
     */
    public void focusItem(BaseItem2 item) {
        // The first tab whose item list contains the item wins, and that tab is selected before
        // focusing so the item sits in the active container.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].itemList.contains(item)) {
                if (i != selectedIndex) {
                    selectTab(i);
                }
                super.focusItem(item);
                return;
            } 
        }
    } 

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        // setMidlet must have been called before this key arrives.
        if (keyCode == Canvas.KEY_STAR) {
            midlet.showHome();
        }
    }
    public void setMidlet(FakerMidlet midlet) {
        this.midlet = midlet;
    }    
}
