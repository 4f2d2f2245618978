/*
 * Full-screen canvas base that draws a title bar over a command list and forwards key presses to
 * that list. The list's height and the screen size are read once in the constructor, fixing
 * listTop for the canvas's lifetime. Key presses repaint only when the list reports that it
 * handled the key. drawWrappedText is a static helper that paints text in fixed-width chunks over
 * a background band and returns the height it used.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import dornelin.ui.MainCanvas;

public abstract class BaseCanvas extends GameCanvas {

  protected String title;
  private final CommandOptions listView;
  protected final int screenWidth, titleHeight;
  private final int halfWidth;
  private int screenHeight;
  protected final int listTop;
  private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  protected BaseCanvas(String title, CommandOptions listView) {
    super(false);
    // The title bar is the font height plus 2 pixels above and 2 below the text.
    titleHeight = titleFont.getHeight() + 4;
    this.title = title;
    this.listView = listView;
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    halfWidth = screenWidth / 2;
    // The list's height is taken from the bottom of the screen once, so later size changes do not
    // move it.
    listTop = screenHeight - listView.getHeight();
  }

  public void show() {
    // Full-screen mode is set again on each show, because other displayables may have been current
    // in between.
    setFullScreenMode(true);
    repaint();
    MainCanvas.display.setCurrent(this);
  }
  
  protected final boolean dispatchKey(int keyCode, int actionCode) {
    return listView.handleKey(keyCode, actionCode);
  }

  public void setTitle(String title) {
    this.title = title;
  }
  
  public String getTitle() {
    return title;
  }

  public void setListener(CommandListener2 listener) {
    listView.setListener(listener);
  }

  public void paint(Graphics g) {
    g.setColor(0x006699);
    g.fillRect(0, 0, screenWidth, titleHeight);
    g.setColor(0xFFFFFF);
    g.setFont(titleFont);
    g.drawString(title, halfWidth, 2, Graphics.TOP | Graphics.HCENTER);
    listView.render(g, screenWidth, screenHeight);
  }

  protected void keyPressed(int keyCode) {
    if (dispatchKey(keyCode, getGameAction(keyCode)))
      repaint();
  }

  protected static final int drawWrappedText(Graphics g, String message, Font textFont, 
                                       int x, int xOffset, int yOffset, int width, int availableHeight,
                                       int availableWidth, int bgColour, int fgColour) {
    int messageWidth  = textFont.stringWidth(message);
    int textHeight = textFont.getHeight();
    g.setFont(textFont);
    // Example: width 120 leaves 117 pixels for text.
    width -= 3; // Substract margins
    if (messageWidth < width) {
      g.setColor(bgColour);
      g.fillRect(0, yOffset, availableWidth, textHeight + 6);
      g.setColor(fgColour);
      g.drawString(message, xOffset+3, yOffset+3, Graphics.TOP | Graphics.LEFT);
      return textHeight + 6;
    } else {
      int messageLen = message.length();
      // Characters per line come from the average character width. Example: 50 characters 300
      // pixels wide average 6, giving 117 / 6 = 19 per line.
      int charsPerLine = (width) / (messageWidth / messageLen);
      int startPos = 0;
      int endPos = 0;
      int y = yOffset + 3;
      // With 50 characters and 19 per line, this draws 0–19 and 19–38, then stops because 38 + 19
      // is not below 50.
      while (startPos + charsPerLine < messageLen) {
        g.setColor(bgColour);
        g.fillRect(0, y, availableWidth, textHeight + 6);
        g.setColor(fgColour);
        g.drawString(message.substring(startPos, endPos = startPos + charsPerLine), xOffset+3, y+3, Graphics.TOP | Graphics.LEFT);
        y += textHeight + 3;
        startPos = endPos;
      }
      // Message length is less than the charsPerLine variable
      // Or remaining message
      if (endPos != messageLen) {
        g.setColor(bgColour);
        g.fillRect(0, y, availableWidth, textHeight + 6);
        g.setColor(fgColour);
        g.drawString(message.substring(endPos), xOffset+3, y+3, Graphics.TOP | Graphics.LEFT);
        y += textHeight + 3;
      }

      // Height used, counted from yOffset: the 3-pixel top margin plus textHeight + 3 for each
      // line.
      return y - yOffset;
    }
  }
}
