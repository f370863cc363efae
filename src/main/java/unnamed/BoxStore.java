/*
 * Keeps the ids of the treasure boxes the player has opened, for every map, and saves them with
 * the map save. It also holds the actor registry that ActorTable fills while /regActor.s runs,
 * and is the "event" API handler.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import basic.BeginMidlet;

public final class BoxStore implements ApiHandler {

	public static Vector actors = new Vector();

	// Integer ids of the opened boxes
	private static Vector openBoxes = new Vector();

	public static void clearActors() {
		actors.removeAllElements();
	}

	public static void addActor(Object actor) {
		actors.addElement(actor);
	}

	// loads the registration script and runs its main at once, so the ActorTable tables are
	// filled before any map needs them
	public static void start(String path) {
		ActorTable table = new ActorTable();
		ApiCall script = BeginMidlet.loadScript(path, table);
		if (script == null) {
			return;
		}
		table.setActor(script);
		table.forwardCall("main");
		script.execute();
	}

	// a new game starts with every box closed
	public static void reset() {
		openBoxes.removeAllElements();
	}

	public static void openBox(int id) {
		if (!isBoxOpen(id)) {
			openBoxes.addElement(new Integer(id));
		}
	}

	public static void closeBox(int id) {
		openBoxes.removeElement(new Integer(id));
	}

	public static boolean isBoxOpen(int id) {
		return openBoxes.contains(new Integer(id));
	}

	// the count, then each id
	public static void save(RecordDataStream out) throws IOException {
		out.writeInt(openBoxes.size());
		for (int i = 0; i < openBoxes.size(); i++) {
			out.writeInt(((Integer) openBoxes.elementAt(i)).intValue());
		}
	}

	public static void load(RecordDataStream in) throws IOException {
		openBoxes.removeAllElements();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			openBoxes.addElement(new Integer(in.readInt()));
		}
	}

	public final void callApi(ApiCall call, String name) {
		System.out.println((new StringBuffer()).append("event callApi:").append(name).toString());
	}
}
