/*
 * Base class for scrollable list screens. Subclasses supply the items, labels, icons and count.
 * This class draws the items below the title, tracks the selected index and the first visible
 * index, and sends its command label to the listener when FIRE is pressed. Keys go to the base
 * canvas first; UP and DOWN move the selection and keep it inside the list. paint draws the list
 * before the base canvas paints its own parts.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ListScreen extends BaseCanvas {

	private final static Font font =
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final int lineHeight = font.getHeight();

    private int firstVisible = 0;

	private CommandListener2 listener = null;

	protected int currentSelection = 0;

	private final String commandLabel;


	protected ListScreen(final String title,
                         final String command,
                         final CommandOptions options) {
		super(title, options);
		this.commandLabel = command;
	}

	public final void setListener(final CommandListener2 listener) {
		super.setListener(listener);
		this.listener = listener;
	}

	protected abstract Enumeration getItems();

	protected abstract Image getIcon(Object item);

	protected abstract String getLabel(Object item);

	protected abstract int getItemCount();

	/**
	 * Walks a fresh enumeration up to currentSelection. Returns null when the selection is -1 or
	 * past the last item.
	 */
	protected final Object getSelectedItem() {
			int i = -1;
			if (currentSelection == -1) {
				return(null);
			}
			final Enumeration e = getItems();
			Object item;
			while (e.hasMoreElements()) {
				i++;
				item = e.nextElement();
				if (i == currentSelection) {
					return item;
				}
			}
			return null;
    }

	protected void keyPressed(int keyCode) {
		final int action = super.getGameAction(keyCode);
		if (super.dispatchKey(keyCode, action)) {
			// handled by the base canvas
		} else if (action == Canvas.UP) {
			currentSelection--;
			if (currentSelection < 0) {
				currentSelection = 0;
	        }
			// Moving up past the first visible row scrolls back one row; scrolling down happens
			// inside drawItems.
			if (firstVisible > currentSelection) {
				firstVisible--;
			}

   		} else if (action == Canvas.DOWN) {
			currentSelection++;
            if (currentSelection >= getItemCount()) {
            	// On an empty list this sets the selection to -1, which getSelectedItem treats as
            	// no selection.
            	currentSelection = getItemCount()-1;
            }
		} else if (action == Canvas.FIRE) {
			listener.onCommand(commandLabel);
		}
		repaint();
	}

	public void paint(final Graphics g) {
		drawItems(g);
		super.paint(g);
	}

	// Draws visible items; scrolls down and redraws while the selection does not fit.
	private final void drawItems(final Graphics g) {
		Image icon;
		String label;
		Enumeration all;
		Object item;
		int iconWidth, y;
		int counter = -1;
		boolean selected;
		int top = titleHeight;
		all = getItems();
		g.setColor( 0xFF<<16 | 0xFF<<8 | 0xFF);
		g.fillRect(0, titleHeight, screenWidth, listTop-titleHeight);
		while (all.hasMoreElements()) {
 	 	   counter++;
		   item = all.nextElement();
           if (counter < firstVisible) {
        	   continue;
           }
		   selected = (counter == currentSelection);
		   icon = getIcon(item);
		   y = top;
		   int bg = 0xFF<<16 | 0xFF<<8 | 0xFF;
		   int fg = 0x00;
		   if (selected) {
			   // The selected row is drawn one pixel lower, with a blue background and white text,
			   // and framed; it then takes two extra pixels.
			   y++;
			   bg = 0x99CC;
			   fg = 0xFF<<16 | 0xFF<<8 | 0xFF;
		   }
		   iconWidth = icon != null ? icon.getWidth()+ 3 : 0;
           label = getLabel(item);
           int height = drawWrappedText(g, label, font, 3, iconWidth, y, screenWidth-iconWidth, 0, screenWidth, bg, fg);
		   if (icon != null) {
			   g.drawImage(icon, 3, y+ 3, Graphics.TOP|Graphics.LEFT);
	       }
	       if (selected) {
	    	   g.setColor( 0x66<<8 | 0x99);
	    	   g.drawRect(0, y, screenWidth, height);
	       }
           top += selected ? (height+ 2) : (height);
           // When the row runs past listTop, or leaves less than a line plus 3 pixels, and the
           // selection is at or after this row, one more row is scrolled off the top and the list
           // is redrawn recursively until the selection fits. Otherwise drawing stops.
           if (top > listTop) {
        	   if (currentSelection >= counter && firstVisible < currentSelection) {
        		   firstVisible++;
        		   drawItems(g);
        		   return;
        	   }
        	   break;
           } else if (top+lineHeight+ 3 >= listTop) {
        	   if (currentSelection >= counter && firstVisible < currentSelection) {
        		   firstVisible++;
        		   drawItems(g);
        		   return;
        	   }
        	   break;
           }
        }
    }

}
