/*
 * Draws a list or choice entry as text, with a state icon in front for radio and check types.
 * measure picks or builds the selected and unselected icons, reserves an icon column left of the
 * text and works out vertical offsets. paintContent then draws the current icon and shifts the
 * text by those offsets. applyStyle can replace the radio icon or switch it off and sets the
 * border colour, while setSelected and toggle choose which icon is drawn.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends IconItem {

	/**
	 * Built icons are cached in these static fields and shared by every instance, so each is drawn
	 * once, with the border colour of the item that first needs it.
	 */
	private static Image radioSelectedIcon, radioIcon;
	private static Image checkSelectedIcon, checkIcon;

	private boolean checkbox;
	private Image selectedImage, unselectedImage;
	public boolean selected;
	private Image currentImage;
	private int iconColumnWidth, topOffset;
	public boolean isChoice;
	private int choiceType;
	private int borderColor;
	private boolean noImage;
	private int alignOffset;

	public ChoiceItem(String title, Image choiceImage, int choiceType, TextElement parent) {
		super(title, choiceImage, parent);
		// Only EXCLUSIVE and MULTIPLE get an icon column; the other types measure and paint as
		// plain icon text.
		this.isChoice = (choiceType == Choice.EXCLUSIVE) || (choiceType == Choice.MULTIPLE);
		this.choiceType = choiceType;
		this.checkbox = choiceType == Choice.MULTIPLE;
		this.layoutMode = 3;
	}

	public String getTypeName() {
		if (choiceType == Choice.EXCLUSIVE) {
			return "radiobox";
		} else if (choiceType == Choice.MULTIPLE) {
			return "checkbox";
		} else if (choiceType == Choice.IMPLICIT) {
			return "listitem";
		} else {
			return "popup";
		}
	}

	public void measure(int firstLineWidth, int lineWidth) {

		if (!this.isChoice) {
			super.measure(firstLineWidth, lineWidth);
			return;
		}

		if (selectedImage == null) {
			selectedImage = createSelectedIcon();
		}

		// With noImage set, the unselected image stays null and is left out of the size, so an
		// unselected item of this kind draws no icon.
		if (unselectedImage == null && !noImage) {
			unselectedImage = createIcon();
		}

		int iconColumn = selectedImage.getWidth();
		if (!noImage && unselectedImage.getWidth() > iconColumn) {
			iconColumn = unselectedImage.getWidth();
		}

		// Example: 12-pixel icons and a gapY of 2 give a 14-pixel column. The text is measured in
		// the width that is left, and the column is then added back to contentWidth.
		iconColumn += gapY;
		this.iconColumnWidth = iconColumn;

		int iconHeight = selectedImage.getHeight();
		if (!noImage && unselectedImage.getHeight() > iconHeight) {
			iconHeight = unselectedImage.getHeight();
		}

		super.measure(firstLineWidth - iconColumn, lineWidth - iconColumn);

		this.contentWidth += iconColumn;

		// A taller icon grows the item and pushes the text down: an icon 12 high with text 10 high
		// gives topOffset 2 and height 12. A taller text keeps the icon at the top under flag
		// 0x10, at the bottom under 0x20, and centered otherwise: text 20 and icon 12 give
		// alignOffset 4.
		if (contentHeight < iconHeight) {
			this.topOffset = iconHeight - contentHeight;
			this.contentHeight = iconHeight;
			alignOffset = 0;
		} else {
			if ((((BaseItem2) this).flags & 0x10) == 0x10) {
				alignOffset = 0;
			} else if ((((BaseItem2) this).flags & 0x20) == 0x20) {
				alignOffset = contentHeight - iconHeight;
			} else { // centered
				alignOffset = (contentHeight - iconHeight) / 2;
			}
			this.topOffset = 0;
		}

		if (selected) {
			currentImage = selectedImage;
		} else {
			currentImage = unselectedImage;
		}
	}

	private Image createSelectedIcon() {
		if (checkbox) {
			if (checkSelectedIcon == null) {
				checkSelectedIcon = Image.createImage(12, 12);
				Graphics g = checkSelectedIcon.getGraphics();
				g.setColor(this.borderColor);
				g.drawRect(0, 0, 11, 11);
				g.drawRect(1, 1, 9, 9);
				g.drawLine(0, 0, 11, 11);
				g.drawLine(11, 0, 0, 11);
			}
			return checkSelectedIcon;
		} else {
			if (radioSelectedIcon == null) {
				radioSelectedIcon = Image.createImage(11, 11);
				Graphics g = radioSelectedIcon.getGraphics();
				g.setColor(this.borderColor);
				g.fillRect(0, 0, 12, 12);
				g.setColor(0xFFFFFF);
				g.fillArc(1, 1, 9, 9, 0, 360);
				g.setColor(this.borderColor);
				g.fillArc(3, 3, 5, 5, 0, 360);
			}
			return radioSelectedIcon;
		}
	}

	private Image createIcon() {
		if (checkbox) {
			if (checkIcon == null) {
				checkIcon = Image.createImage(12, 12);
				Graphics g = checkIcon.getGraphics();
				g.setColor(this.borderColor);
				g.drawRect(0, 0, 11, 11);
				g.drawRect(1, 1, 9, 9);
			}
			return checkIcon;
		} else {
			if (radioIcon == null) {
				radioIcon = Image.createImage(11, 11);
				Graphics g = radioIcon.getGraphics();
				g.setColor(this.borderColor);
				g.fillRect(0, 0, 12, 12);
				g.setColor(0xFFFFFF);
				g.fillArc(1, 1, 9, 9, 0, 360);
			}
			return radioIcon;
		}
	}

	public void paintContent(int contentX, int contentY, int leftBorder,
			int rightBorder, Graphics g) {
		if (this.isChoice) {
			if (currentImage != null) {
				g.drawImage(currentImage, contentX, contentY + alignOffset, Graphics.TOP | Graphics.LEFT);
			}
			// The text is drawn right of the icon column and lowered by topOffset, so it matches
			// the measured layout.
			contentX += this.iconColumnWidth;
			leftBorder += this.iconColumnWidth;
			contentY += this.topOffset;
		}

		super.paintContent(contentX, contentY, leftBorder, rightBorder, g);
	}

	public void applyStyle(TextElement style) {
		super.applyStyle(style);
		if (this.isChoice) {
			if (choiceType == Choice.EXCLUSIVE) {
				// Only radio items read an icon from the style. "none" switches the icon off, and
				// any other value is loaded as the unselected image.
				String image = style.getString(12);
				if ("none".equals(image)) {
					noImage = true;
				} else {
					loadImage(image, true);
				}
			}
			// This colour reaches only icons built after this point, because cached icons are
			// never redrawn.
			Integer borderColor = style.getInteger(8);
			if (borderColor != null) {
				this.borderColor = borderColor.intValue();
			}
		}
	}

	private void loadImage(String imageRef, boolean unselected) {
		// A null reference or a failed load leaves the previous image in place, and measure builds
		// a default only while the field is still null.
		if (imageRef == null) {
			return;
		}
		try {
			if (unselected) {
				this.unselectedImage = ImageLoader.load(imageRef, this, true);
			} else {
				this.selectedImage = ImageLoader.load(imageRef, this, true);
			}
		} catch (IOException e) {
		}
	}

	public void setSelected(boolean selected) {
		// Only the drawn icon changes; the sizes stay as last measured.
		this.selected = selected;
		if (selected) {
			this.currentImage = this.selectedImage;
		} else {
			this.currentImage = this.unselectedImage;
		}
	}
	
	public void toggle() {
		setSelected(!this.selected);
	}
}
