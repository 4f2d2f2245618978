/*
 * Draws a soft-key bar along the bottom of a canvas and, when open, a popup list of items above
 * it, and turns key presses into onCommand calls on the listener. When closed, the select key
 * opens the list if there are several items, fires the only item directly if there is one, and is
 * not consumed if items is null. The cancel key fires actionLabel. When open, up and down move the
 * highlight, fire or select fires the highlighted item and closes the list, and cancel only closes
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//custom options display, similar to standard soft key system
public final class CommandOptions {
	private final String title;
	private final String actionLabel;

	private final String[] items;
	
	/**
	 * Shared by all instances and loaded once.
	 */
	private static final Font smallFont, titleFont;
	static {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}
	
	private final int smallFontHeight = smallFont.getHeight();
	private final int titleFontHeight = titleFont.getHeight();
	
	/**
	 * Three pixels of padding above and below the text, so a 12 px font gives 18 px rows.
	 */
	private final int itemHeight = smallFontHeight + 6;
	private final int titleBarHeight = titleFontHeight + 6;
	
	// cached size values of popup options list
	private int maxItemWidth = -1;
	/**
	 * Starts at -1 and gains itemHeight per item when the popup first opens, so three 18 px rows
	 * give 53.
	 */
	private int menuHeight = -1;
	
	private boolean open = false;
	
	private int selectedIndex = 0;
	
	private CommandListener2 listener;
	
	private int selectKey = -6;
	private int cancelKey = -7;
	
	protected CommandOptions(final String title, final String actionLabel, final String[] items) {
		if (title == null) {
			this.title = "Options";
		} else {
			this.title = title;
		}
		
		this.actionLabel = actionLabel;
		this.items = items;
	}
	
	protected final void render(final Graphics g, final int w, final int h) {
		if (!open) {
			// Several items show the title, a single item shows its own label, and null shows
			// nothing.
			this.drawSoftKeys(g, w, h, items == null ? null : items.length > 1 ? title : items[0], actionLabel);
		} else {
			this.drawSoftKeys(g, w, h, "Select", "Cancel");
			
			if (items != null) {
				// Sizes are measured once, on the first render while open, and then reused.
				if (maxItemWidth == -1) {
					int width;
					
					for (int i = 0; i < items.length; ++i) {
						if ((width = smallFont.stringWidth(items[i])) > maxItemWidth) {
							maxItemWidth = width;
						}
						
						menuHeight += itemHeight;
					}
					
					maxItemWidth += 6;
				}
				
				// draw box and border
				int y = h - titleBarHeight - menuHeight - 1;
				
				g.setColor(0xffffff);
				g.fillRect(0, y, maxItemWidth, menuHeight);
				g.setColor(0xcccccc);
				g.drawRect(0, y, maxItemWidth, menuHeight);
				
				// draw options list items and highlight
				g.setFont(smallFont);
				
				for (int i = 0; i < items.length; ++i) {
					if (i != selectedIndex) {
						g.setColor(0x000000);
					} else {
						g.setColor(0x99cc);
						g.fillRect(0, y, maxItemWidth, itemHeight);
						g.setColor(0x6699);
						g.drawRect(0, y, maxItemWidth, itemHeight);
						g.setColor(0xffffff);
					}
					
					// Each row advances by 3 + font height + 3, which equals itemHeight, matching
					// the measured menu.
					y += 3;
					
					g.drawString(items[i], 3, y, Graphics.TOP | Graphics.LEFT);
					
					y += 3 + smallFontHeight;
				}
			}
		}
	}
	
	private final void drawSoftKeys(final Graphics g, final int w, final int h, final String leftKey, final String rightKey) {
		g.setColor(0x6699);
		g.fillRect(0, h - titleBarHeight, w, h);
		g.setFont(titleFont);
		g.setColor(0xffffff);
		if (leftKey != null) {
			g.drawString(leftKey, 3, h - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightKey != null) {
			g.drawString(rightKey, w - 3, h - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	protected final int getHeight() {
		return itemHeight;
	}
	
	/**
	 * Returns true when the key was consumed and false to let the caller handle it.
	 */
	protected final boolean handleKey(int keycode, int action) {
		if (open) {
			if (keycode == cancelKey) {
				open = false;
			} else if (action == Canvas.UP) {
				selectedIndex = selectedIndex - 1;
				
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
			} else if (action == Canvas.DOWN) {
				selectedIndex = selectedIndex + 1;
				
				if (selectedIndex >= items.length) {
					selectedIndex = items.length - 1;
				}
			} else if (action == Canvas.FIRE || keycode == selectKey) {
				listener.onCommand(items[selectedIndex]);
				
				open = false;
			}
		} else {
			if (keycode == selectKey) {
				if (items == null) {
					return false;
				} else if (items.length != 1) {
					selectedIndex = 0;
	
					open = true;
				} else if (listener != null) {
					listener.onCommand(items[0]);
				}
			} else if (keycode == cancelKey) {
				if (listener != null) {
					// The right soft key always fires actionLabel.
					listener.onCommand(actionLabel);
				}
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	protected final void setListener(CommandListener2 listener) {
		this.listener = listener;
	}
}
