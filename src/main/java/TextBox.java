/*
 * Lays out and draws a rectangle of text in screen coordinates. layout measures the text with
 * GameFont, wraps it into lines when it is wider than the box, and then fits the box to the widest
 * line. setBounds turns negative arguments into full-screen or centered defaults and derives the
 * text anchor from the alignment bits. paint draws the background, an optional icon and each line
 * at a fixed line step. setIcon adjusts the current bounds, so it belongs after construction.
 */
import javax.microedition.lcdui.Graphics;

public class TextBox
{
	// visible box attributes
	public int x;
	public int y;
	public int width;
	public int height;

	// text attributes
	public String text;
	private String[] lines = null;
	private int font;
	private int style;
	private int alignment;
	private int icon = -1;

	private int padding;
	/**
	 * These text anchor offsets are relative to the box origin, and setBounds recomputes them.
	 */
	private int textX;
	private int textY;
	private boolean visible = true;

	// create text box with auto-wrap
	public TextBox(String str, int fontId, int styleId, int alignType, int x, int y, int width, int height, boolean visible)
	{
		padding = 1;
		layout(str, fontId, styleId, alignType, x, y, width, height, visible);
	}

	// create centered text box sized to its text
	public TextBox(String str)
	{
		padding = 4;
		// 17 has bit 1 set, so setBounds centers the text horizontally. The -1 bounds start from
		// the full screen, centered.
		layout(str, 0, 0, 17, -1, -1, -1, -1, true);
	}

	private void layout(String str, int fontId, int styleId, int alignType, int x, int y, int width, int height, boolean visible)
	{
		this.font = fontId;
		this.style = styleId;
		this.alignment = alignType;
		this.text = str;

		if (str == null)
		{
			// A null string yields a 10x10 box centered on screen, e.g. x = (176-10)/2 = 83 on the
			// narrow screen.
			setBounds(-1,-1,10,10);
			return;
		}

		try
		{
			// set bounds
			setBounds(x,y,width,height);

			// size horizontally
			width = GameFont.stringWidth(fontId, str);
			// Wrapping uses the width allowed by setBounds minus padding on both sides.
			if (width + 2*padding > this.width)
			{
				// break up text
				lines = GameFont.wrapLines(fontId, str, this.width - 2*padding);

				width = 0;

				// find widest line
				for (int i=0; i<lines.length; i++)
				{
					if (GameFont.stringWidth(fontId, lines[i]) > width)
						width = GameFont.stringWidth(fontId, lines[i]);
				}
			}
			else
			{
				// single line of text
				lines = new String[1];
				lines[0] = str;
			}

			// size vertically
			if (visible)
				setBounds(x,y,width + 2 * padding, lines.length * (GameFont.getLineHeight(fontId)+2) - 2 + 2 * padding);
		}
		catch (Exception e)
		{
		}
	}

	public void setHeightForLines(int numLines)
	{
		this.height = (numLines * (GameFont.getLineHeight(font)+2) - 2) + 2 * padding;
	}

	public void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		// For negative values, the screen size less 8 is used. On the narrow screen, width becomes
		// 168, and x = -1 then centers it at (176-168)/2 = 4.
		if (width < 0)
			this.width = (SystemData.wideScreen ? 220 : 176) - 8; // 8 := 4px margins

		if (height < 0)
			this.height = (SystemData.wideScreen ? 166 : 210) - 8; // 8 := 4px margins

		if (x < 0)
			this.x = ((SystemData.wideScreen ? 220 : 176) - this.width) / 2;

		if (y < 0)
			this.y = ((SystemData.wideScreen ? 166 : 210)-  this.height) / 2;

		textX = padding;
		textY = padding;

		// horizontal alignment around text
		if ((alignment & 1) != 0)
		{
			textX = this.width/2 ;
			if (icon >= 0)
				textX += 5;
		}
		else if ((alignment & 8) != 0)
		{
			textX = this.width - padding;
		}
		else
		{
			if (icon >= 0)
				textX += 10;
		}

		// vertical alignment around text
		if ((alignment & 2) != 0)
		{
			textY = this.height/2;
		}
		else if ((alignment & 0x20) != 0)
		{
			textY = this.height - padding;
		}
	}

	public void setIcon(int icon)
	{
		this.icon = icon;

		// adjust for icon
		x -= 5;
		width += 10;

		if (height < 8)
		{
			y -= 4;
			height += 8;
		}

		setBounds(x,y,width,height);
	}

	public void setText(String str)
	{
		// Leaves the size unchanged; wrapAndCenter refits the box to the new text.
		text = str;
		lines = new String[1];
		lines[0] = str;
	}

	public void setLines(String[] lines)
	{
		this.lines = lines;
		// Only the height is refit; width and text anchors keep their previous values.
		setHeightForLines(lines.length);
	}

	public void setStyle(int style)
	{
		this.style = style;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void paint(Graphics g)
	{
		try
		{
			if (!visible)
				return;

			// background
			GameFont.drawBox(style, g, x, y, width, height);

			// draw icon
			if (icon >= 0)
				GameFont.drawIcon(icon, g, x+padding, y + (height-8)/2);

			// draw text
			if (lines != null)
			{
				if (lines.length == 1)
				{
					GameFont.drawString(font, lines[0], g, x + textX, y + textY, alignment);
				}
				else
				{
					// handle line breaks
					for (int i=0; i<lines.length; i++)
					{
						// The line step matches the spacing used when the height was computed.
						GameFont.drawString(font, lines[i], g, x + textX, y + textY + i*(GameFont.getLineHeight(font)+2), alignment);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	// wrap text to screen width and center on screen
	public void wrapAndCenter()
	{
		// The full screen width, without margins, is the wrap limit here.
		this.width = SystemData.wideScreen ? 220 : 176;

		try
		{
			// size horizontally
			int width = GameFont.stringWidth(font, text);
			if (width + 2*padding > this.width)
			{
				// break up text
				lines = GameFont.wrapLines(font, text, this.width - 2*padding);

				width = 0;

				// find widest line
				for (int i=0; i<lines.length; i++)
				{
					if (GameFont.stringWidth(font, lines[i]) > width)
						width = GameFont.stringWidth(font, lines[i]);
				}
			}
			else
			{
				// single line of text
				lines = new String[1];
				lines[0] = text;
			}

			// Passing -1 for x and y centers the refit box.
			setBounds(-1,-1,width + 2 * padding, lines.length * (GameFont.getLineHeight(font)+2) - 2 + 2 * padding);

		}
		catch (Exception e)
		{
		}

		// reposition
		x = (((SystemData.wideScreen ? 220 : 176) - this.width) / 2);
		y = (((SystemData.wideScreen ? 166 : 210) - this.height) / 2);
	}
}
