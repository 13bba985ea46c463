/**
 * Shows a scrollable help page on a 128×128 canvas. setText word-wraps text into the lines vector,
 * keyPressed moves scrollOffset by a page and repaints, and paint draws the title bar, the scroll
 * arrows and thumb, and the visible slice of lines. visibleLines is fixed from the font height
 * when the object is built.
 */
public class HelpScreen extends com.hellomoto.fullscreen.FullCn {

	private String title;
    private java.util.Vector lines = new java.util.Vector();
	private javax.microedition.lcdui.Command command = null;
	private javax.microedition.lcdui.CommandListener commandListener = null;
	private int scrollOffset = 0;
	private javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(
		javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_MEDIUM);
	private int lineHeight = font.getHeight();
	private int width = 128;
	private int height = 128;
	/**
	 * These are the rows left below the title bar; with a 15-pixel font, (128 - 6 - 21) / 15 = 6.
	 */
	private int visibleLines = (height - 6 - (lineHeight + 6) - 0) / lineHeight;

	public HelpScreen(String title) {
		this.title = title;
	}
	
	public void keyPressed(int keyCode) {
		
		// '8' key or down soft key scrolls down, '2' key or up soft key scrolls up
		if (keyCode == 56 || keyCode == -2) {
			if (scrollOffset + visibleLines - 1 < lines.size()) {
				scrollOffset += visibleLines;
				if (scrollOffset > lines.size() - visibleLines + 1)
					scrollOffset = lines.size() - visibleLines + 1;
				repaint();
			}
		} else if (keyCode == 50 || keyCode == -1) {
			if (scrollOffset > 0) {
				scrollOffset -= visibleLines;
				if (scrollOffset < 0)
					scrollOffset = 0;
				repaint();
			}

		}
	}

	public void paint(javax.microedition.lcdui.Graphics g) {
		
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xFF9F00);
		g.fillRect(1, 1, width - 2, 13);
		g.setColor(0x000000);
		g.drawString(title, 3, 2, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);

		if (command != null)
			g.drawString(command.getLabel(), width - 3, height - 3, javax.microedition.lcdui.Graphics.RIGHT | javax.microedition.lcdui.Graphics.BOTTOM);
		
		g.setColor(0xFF9F00);
		// Orange column for the scroll bar, with an arrow mark at the top and bottom and a track
		// from y 26 to 113 between the divider lines.
		g.fillRect(width - 7 - 3, 15, 6 + 3, 109);
		g.setColor(0x000000);
		g.drawLine(width - 8, 20, width - 6, 18);
		g.drawLine(width - 6, 18, width - 4, 20);
		g.drawLine(width - 7 - 3, 24, width - 2, 24);
		g.drawLine(width - 7 - 3, height - 14, width - 2, height - 14);

		g.drawLine(width - 8, height - 10, width - 6, height - 8);
		g.drawLine(width - 6, height - 8, width - 4, height - 10);

		int totalHeight = 87;
		int scrollBarHeight = totalHeight;
		int scrollBarY = 0;
		// The thumb height scales with the shown share of lines, at least 23 pixels; with 20 lines
		// and 6 rows it is 87 * 6 / 20 = 26, and offset 15 puts it at 15 * 61 / 15 = 61, touching
		// the bottom.
		if ((scrollBarHeight = Math.max(23, (scrollBarHeight * visibleLines) / lines.size())) < totalHeight)
			scrollBarY = (scrollOffset * (totalHeight - scrollBarHeight)) / (lines.size() - visibleLines + 1);
		
		// Black is painted above and below the thumb, so the orange column shows through only as
		// the thumb.
		g.fillRect(width - 7 - 2, 26, 7, scrollBarY);
		g.fillRect(width - 7 - 2, 26 + (scrollBarY + scrollBarHeight),
			7, totalHeight - scrollBarHeight - scrollBarY);
		
		g.setColor(0xFF9F00);
		// Text starts one font line plus 9 pixels down, below the title bar.
		int y = lineHeight + 6 + 3;
		for ( int i = scrollOffset; i < scrollOffset + visibleLines && i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 3, y, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
			y += lineHeight;
		}
    }
	
	/**
	 * Appends the wrapped lines to those already held; nothing here clears the vector.
	 */
	public void setText(String text) {
		wrapText(text);
	}
	
	private void wrapText(String text) {
		
		javax.microedition.lcdui.Font font = this.font;
		// Text drawn from x 3 ends by x 116, left of the scroll column at x 118.
		int width = 113;
		
		// start is the index of the break that began the current line and end is the last break
		// seen after it; -1 stands for the start of the text.
		int start = -1;
		int end = -1;
		
		// The end of the text counts as a space, so the last word is measured too.
		for (int i = 0; i <= text.length(); i++) {
			
			char c = i < text.length() ? text.charAt(i) : ' ';
			
			if (c != ' ' && c != '\n')
				continue;
			
			// A break right after start is skipped, so a blank line between two newlines adds no
			// empty row.
			if (start + 1 < i) {
				// When the text up to this break is too wide, the line ends at the previous break;
				// a word wider than a line, with none before it, has the line to itself.
				if (end > start && font.stringWidth(text.substring(start + 1, i)) > width) {
					lines.addElement(text.substring(start + 1, end));
					start = end;
				}
				if (c == '\n') {
					lines.addElement(text.substring(start + 1, i));
					start = i;
				}
				end = i;
			}
		}
		
		// The text after the last used break always becomes the final line, so even empty text
		// yields one line.
		lines.addElement(text.substring(start + 1, text.length()));
	}
}
