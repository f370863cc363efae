/*
 * Holds a count and label; the constructor leaves both at their defaults.
 */
package unnamed;

public final class NpcData {
    public int count;
    public String label;

    public NpcData(ScriptContext ctx) {
        
    }
}
