/*
 * Holds one titled entry's text, three resource paths, a level and a cost.
 */
package unnamed;

public final class InfoRecord {
	
	public String title;
	public String description;
	public String iconPath;
	public String soundPath;
	public String effectPath;
	public int level;
	public int cost;
}
