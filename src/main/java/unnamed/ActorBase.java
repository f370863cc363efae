/*
 * Abstract base for saved game objects, holding shared public fields. Subclasses supply two
 * separate read/write pairs: GameSaveManager stores goods through saveState/loadState and equips
 * through saveDetails/loadDetails.
 */
package unnamed;

import java.io.IOException;

public abstract class ActorBase {
	
	public int id;
	/** Item: its use (column 2 of the item tables); ProgressState: its part type */
	public int type;
	public int kind;
	public int value;
	public String description;
	public String name;
	public int price;
	public int count;
	public int stack;
	public int slot;
	public int rare;
	public int flag;

	/**
	 * Sets placeholder text so that name and description start out non-null.
	 */
	public ActorBase() {
		description = "这是信息";
		name = "物品名字";
		stack = 0;
	}

	public abstract void loadState(RecordDataStream in)
			throws IOException;

	public abstract void saveState(RecordDataStream out)
			throws IOException;

	public abstract void loadDetails(RecordDataStream in)
			throws IOException;

	public abstract void saveDetails(RecordDataStream out)
			throws IOException;
}
