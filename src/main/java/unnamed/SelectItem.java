package unnamed;

/**
 * One row of a SelectMenu: its box on screen and its text.
 */
public final class SelectItem {
	public int x;
	public int y;
	public int width;
	public int height;
	public String text;

	public SelectItem(SelectMenu owner, int x, int y, int width, int height, String text) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.text = text;
	}
}
