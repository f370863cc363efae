package unnamed;

final class ObjectEntry {
	int x;
	int y;
	String name;
	public ObjectEntry(MapApiHandler maphandler, String name, int x, int y) {
		this.name = name;
		this.x = x;
		this.y = y;
	}
}
