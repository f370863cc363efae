package unnamed;

import javax.microedition.lcdui.Image;

final class ObjectEntry {
	int x;
	int y;
	String name;
	// set only for image-cache entries (MapApiHandler.getImage)
	Image image;
	public ObjectEntry(String name, int x, int y) {
		this.name = name;
		this.x = x;
		this.y = y;
	}

	public ObjectEntry() {
	}
}
