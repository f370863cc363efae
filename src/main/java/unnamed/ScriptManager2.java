/*
 * Keeps fixed pools of loaded scripts and running actors, and routes named calls from scripts to
 * registered listeners. createActor calls acquireScript so that all actors of one script path
 * share a single ScriptContext. It then takes the first free actor slot and stamps both slot
 * indexes onto the handle; releaseActor reads them back to free the actor slot, and frees the
 * script once its active count reaches zero. The slot arrays are static but are only allocated by
 * the private constructor, so getInstance must run before any static method touches them.
 * updateActors steps every live actor once per call.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptManager2 {
   
    /**
     * Created lazily on the first getInstance call; creating it also allocates the static pools.
     */
    private static ScriptManager2 instance;
    /**
     * Maps an API name to its listener; registering a second listener under the same name replaces
     * the first.
     */
    private Hashtable handlers;
    private static int scriptSlots = 50;
    public static boolean  scriptUsed[];
    public static ScriptContext   scripts[];
    
    private static int actorSlots = 100;
    public static boolean actorUsed[];
    public static ApiCall   actors[];

    
    private ScriptManager2(){
        // Every script slot starts with an empty context whose scriptPath is null, and scriptUsed
        // stays false, so acquireScript sees all slots as free.
        scripts = new ScriptContext[scriptSlots];
        scriptUsed = new boolean[scriptSlots];
        for(int i = 0; i < scriptSlots; i++)
        {
            scripts[i] =  new ScriptContext(); 
        }
        actors = new ApiCall[actorSlots];
        actorUsed = new boolean[actorSlots];
        for(int i = 0; i < actorSlots; i++)
        {
            actorUsed[i] = false;
            actors[i] = null;
        }
        handlers = new Hashtable();
    }
     
    public static ScriptManager2 getInstance(){
        if(instance == null){
            instance = new ScriptManager2();
        }
        return instance;
    }

    public final void register(ApiHandler handler, String name){
        handlers.put(name, handler);
    }
        
    public final void unregisterHandler(String name)
    {
        handlers.remove(name);
    }
        
    public final void dispatchCall(ApiCall call, String scriptName, String callName)
    {
        ApiHandler handler;
        // A name with no registered listener is ignored, so the script's call has no effect.
        if((handler = (ApiHandler)handlers.get(scriptName)) != null)
            handler.callApi(call, callName);
    }
    
    public final ApiCall createActor(String path, ApiHandler handler)
    {
        int scriptSlot;
        scriptSlot = acquireScript(path);
        int slotIndex = -1;
        // Takes the lowest free actor slot; with slots 0 and 1 in use, the new actor goes to slot
        // 2.
        for(int k = 0; k < actorSlots; k++)
        {
            if(actorUsed[k])
                continue;
            slotIndex = k;
            break;
        }

        actorUsed[slotIndex] = true;
        // createHandle raises the script's active count, which releaseActor lowers again. The
        // actor slot is stored with setActorSlot and the script slot as the script index.
        actors[slotIndex] = scripts[scriptSlot].createHandle(handler);
        actors[slotIndex].setActorSlot(slotIndex);
        actors[slotIndex].setScriptIndex(scriptSlot);
        return actors[slotIndex];
    }
    
    public static void updateActors()
    {

        for(int i = 0; i < actorSlots; i++)
        {
            // Slots freed by releaseActor are both unused and null, so they are skipped.
            if(actorUsed[i] && actors[i] != null)
                actors[i].execute();
        }

    }
    
    // Returns the slot already holding this script, otherwise loads it into the first free slot
    public static int acquireScript(String path)
    {
        boolean found = false;

        // Paths must match exactly, including the leading slash and ".s" suffix that callers add;
        // findScript builds the same "/name.s" form.
        for(int i = 0; i < scriptSlots; i++)
            if(scripts[i] != null && scripts[i].scriptPath != null && scripts[i].scriptPath.equals(path))
            {
                found = true;
                break;
            }

        if(found)
        {
            for(int i = 0; i < scriptSlots; i++)
                if(scripts[i] != null && scripts[i].scriptPath.equals(path))
                    return i;

        }
        int freeSlot = -1;
        // Reuse is checked before allocation, so asking twice for one path yields one slot. With
        // all 50 slots taken, it returns -1 without loading anything.
        for(int i1 = 0; i1 < scriptSlots; i1++)
        {
            if(scriptUsed[i1])
                continue;
            freeSlot = i1;
            break;
        }

        if(freeSlot == -1) return -1;
        scripts[freeSlot] = new ScriptContext();
        scripts[freeSlot].scriptId = freeSlot;
        // The slot is marked used before load runs because load calls acquireScript for each name
        // in its string table, and those nested calls must not take this slot.
        scriptUsed[freeSlot] = true;
        scripts[freeSlot].load(path);
        return freeSlot;
    }
    
    public static int findScript(String name)
    {
        // For example, "intro" is looked up as "/intro.s". Unused slots are skipped, so nulled
        // slots are never dereferenced.
        name = (new StringBuffer()).append("/").append(name).append(".s").toString();
        for(int i = 0; i < scriptSlots; i++)
        {
            if(!scriptUsed[i])
                continue;
            if(scripts[i].scriptPath.equals(name))
                return i;
        }

        return -1;
    }
    
    public static void releaseActor(ApiCall call)
    {
        int scriptSlot = call.getScriptIndex();
        int actorSlot = call.getActorSlot();
        // The actor slot is always freed, but the script slot only when its last handle is gone:
        // with two actors on one script, the script stays loaded after the first release.
        actorUsed[actorSlot] = false;
        actors[actorSlot] = null;
        if(scripts[scriptSlot] != null)
        {
            scripts[scriptSlot].release();
            if(scripts[scriptSlot].getActiveCount() == 0)
            {
                scriptUsed[scriptSlot] = false;
                scripts[scriptSlot] = null;
            }
        }
    }
    
    public static void releaseOthers(ApiCall call)
    {
        // Clears every script and actor slot except the two this request occupies.
        for(int i = 0; i < scripts.length; i++)
        {
            if(call.getScriptIndex() != i)
            {
                scriptUsed[i] = false;
                scripts[i] = null;
            }
        }

        for(int i = 0; i < actors.length; i++)
        {
            if(call.getActorSlot() != i)
            {
                actorUsed[i] = false;
                actors[i] = null;
            }
        }

        // activate ignores its argument and sets the count to exactly 1, so a single later
        // releaseActor frees the kept script.
        scripts[call.getScriptIndex()].activate(1);
    }
    
}
