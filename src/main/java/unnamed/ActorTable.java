/*
 * Receives registration calls from scripts and fills static lookup tables for actor types, plus a
 * second, smaller "tk" set of tables. A "...Total" call must come first: it replaces the arrays
 * with new ones of the given size. Each following "reg..." call then writes one row at the index
 * the script supplies. The indexOf methods search these tables, or the MapApiHandler arrays, by
 * numeric id and return the first matching position or -1. An instance can also hold an ApiCall and
 * forward function calls to it by name.
 */
package unnamed;

public final class ActorTable implements ApiHandler {

    /**
     * Row count set by the latest regActorTotal call.
     */
    private static int actorCount = 0;
    public static String actorScripts[];
    public static String actorImages[];
    public static int  actorIds[];
    public static String actorSprites[];
    public static String actorSkins[];
    private static String actorTitles[];
    private static String actorKeys[];
    private static int tkActorCount = 0;
    /**
     * Only value kept from initActor; every initialising actor overwrites this same static.
     */
    public static String actorName;
    public static int tkActorIds[];
    public static String tkScripts[];
    public static String tkImages[];
    public static String tkSprites[];
    public static String tkSkins[];

    private ApiCall actor;
    
    public final void setActor(ApiCall apirequest)   {
        actor = apirequest;
    }

    /**
     * setActor must have been called first, since actor starts null.
     */
    public final void forwardCall(String name)   {
        actor.callFunctionByName(name);
    }
    
    public final void callApi(ApiCall apirequest, String api)  {
        System.out.println((new StringBuffer()).append("Actor callAPI :").append(api).toString());
        if(api.equals("initActor")) {

            // The pops must follow the order the script pushed its values: six ints, the name,
            // then one more int. Only the name is kept.
            apirequest.readInt();
            apirequest.readInt();
            apirequest.readInt();
            apirequest.readInt();
            apirequest.readInt();
            apirequest.readInt();
            actorName = apirequest.readString();
            apirequest.readInt();

        } else  if(api.equals("initKSpriteX")) {

        } else  if(api.equals("addActor")){

            // Hands this listener object to BoxStore; the log line then prints the size of
            // BoxStore.actors.
            BoxStore.addActor(this);
            System.out.println((new StringBuffer()).append("legn = ").append(BoxStore.actors.size()).toString());
        } else if(api.equals("appendActor")) {


        } else if(api.equals("regActorTotal")) {

            // Earlier rows are discarded along with the old arrays. A count of 0 yields empty
            // arrays.
            actorCount = apirequest.readInt();
            actorScripts = null;
            actorImages = null;
            actorIds = null;
            actorSprites = null;
            actorSkins =null;
            actorTitles =null;
            actorKeys =null;
            actorScripts = new String[actorCount];
            actorImages = new String[actorCount];
            actorIds = new int[actorCount];
            actorSprites = new String[actorCount];
            actorSkins = new String[actorCount];
            actorTitles = new String[actorCount];
            actorKeys = new String[actorCount];
        } else if(api.equals("regActor"))
        {
            // The first popped int selects the row and the rest fill it in a fixed order, so the
            // id is popped last. A row index of 3 writes element 3 of all seven arrays.
            int i = apirequest.readInt();
            actorKeys[i] = apirequest.readString();
            actorTitles[i] = apirequest.readString();
            actorSkins[i] = apirequest.readString();
            actorSprites[i] = apirequest.readString();
            actorImages[i] = apirequest.readString();
            actorScripts[i] = apirequest.readString();
            actorIds[i] = apirequest.readInt();
        } else if(api.equals("regTkActorTotal"))
        {
            // Same pattern for the tk tables, which have five columns and no titles or keys.
            tkActorCount = apirequest.readInt();
            tkScripts = null;
            tkImages = null;
            tkActorIds = null;
            tkSprites = null;
            tkSkins = null;
            tkScripts = new String[tkActorCount];
            tkImages = new String[tkActorCount];
            tkActorIds = new int[tkActorCount];
            tkSprites = new String[tkActorCount];
            tkSkins = new String[tkActorCount];
        } else if(api.equals("regTkActor"))
        {
            int index = apirequest.readInt();
            tkSkins[index] = apirequest.readString();
            tkSprites[index] = apirequest.readString();
            tkImages[index] = apirequest.readString();
            tkScripts[index] = apirequest.readString();
            tkActorIds[index] = apirequest.readInt();
        }
    }

    /**
     * Linear search in which the lowest index wins among duplicate ids. actorIds is null until
     * regActorTotal runs.
     */
    public static int indexOfActorId(int id)
    {
        int index = -1;
        int length = actorIds.length;
        for(int i = 0; i < length; i++)
        {
            if(id != actorIds[i])
                continue;
            index = i;
            break;
        }

        return index;
    }
    
    /**
     * Matches each soldier's getId(); returns -1 when no soldier array is set.
     */
    public static int indexOfStageActor(int id)
    {
        if(MapApiHandler.soldierArray == null) return -1;
        int index = -1;
        int length = MapApiHandler.soldierArray.length;
        for(int i = 0; i < length; i++)
        {
            if(id != MapApiHandler.soldierArray[i].getId())
                continue;
            index = i;
            break;
        }
        return index;
    }

    /**
     * Compares the type id of each MapApiHandler role; MapApiHandler.roles must already be set.
     */
    public static int indexOfBlock(int id)
    {
        int index = -1;
        int length = MapApiHandler.roles.length;
        for(int i = 0; i < length; i++)
        {
            if(id != MapApiHandler.roles[i].getId())
                continue;
            index = i;
            break;
        }

        return index;
    }

    /**
     * tkActorIds is null until regTkActorTotal runs.
     */
    public static int indexOfTkActorId(int id)
    {
        int index = -1;
        int length = tkActorIds.length;
        for(int i = 0; i < length; i++)
        {
            if(id != tkActorIds[i])
                continue;
            index = i;
            break;
        }

        return index;
    }
}
