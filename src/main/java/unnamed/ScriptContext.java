/*
 * Loads one compiled script from a binary stream and keeps its tables: script names, value cells
 * with matching symbol entries, names, strings, and code blocks of raw byte arrays. When debugMode is
 * set, the bytes come from a ResourceArchive chosen from the script path; otherwise they come from
 * a classpath resource at that path. After parsing, each scriptNames entry is passed to
 * ScriptManager2.acquireScript as "/entry.s", so referenced scripts load recursively. activeCount
 * tracks handles issued by createHandle, and ScriptManager2 frees the slot when it drops to zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ScriptContext {
    private static boolean debugMode = true;
    public int scriptId;
    /**
     * Raised by createHandle, lowered by release, forced to 1 by activate.
     */
    private int activeCount;
    public String scriptPath;
    private InputStream scriptStream;
    private DataInputStream scriptData;
    public String scriptNames[];
    public CachedValue variables[];
    /**
     * Parallel to variables: entry k holds the label and count belonging to cell k.
     */
    private NpcData symbols[];
    /**
     * Read from the script and copied into each new handle's stackPointer.
     */
    private int initialStackPointer;
    private String names[];
    public FrameData blocks[];
    public String strings[];

    public ScriptContext()
    {
        activeCount = 0;
    }
    
    public final int getActiveCount(){
        return activeCount;
    }
    
    public final void activate(int count) {
        // The argument is ignored; the count always becomes exactly 1.
        activeCount = 1;
    }
    
    public final void release() {
        activeCount--;
    }

    public final void load(String path){

        if(debugMode) {
            String scriptName = path;
            System.out.println((new StringBuffer()).append(" obj ").append(scriptName).toString());


        // scriptPath is set before any reading so that recursive acquireScript calls for this same
        // path, as when two scripts name each other, find this slot instead of loading it again.
        this.scriptPath = scriptName;
        ByteArrayInputStream byteStream = null;

        try
        {
        try
        {
            // Searching from index 1 skips the leading slash, so a path with one slash, such as
            // "/a.s", reads from the shared archive "/ss.rc".
            int index = scriptName.indexOf('/', 1);

            String archivePath = null;
            if(index == -1)
            {
                archivePath = "/ss.rc";
            } else
            {
                // With a second slash, the archive name comes from the split path: the second
                // piece for paths starting with "/map", otherwise the first. "/map" is also
                // stripped from the entry name, and a first piece of "role" always selects
                // "/ss.rc".
                String parts[] =  GameUtil.splitString(scriptName, '/');
                if(scriptName.startsWith("/map"))
                {
                    archivePath = new  StringBuffer().append("/").append(parts[1]).append(".rc").toString();
                    int startIndex = "/map".length();
                    int endIndex = scriptName.length();
                    scriptName = scriptName.substring(startIndex, endIndex);

                } else
                {
                    archivePath = new StringBuffer().append("/").append(parts[0]).append(".rc").toString();
                }

                if(parts[0].equals("role")){
                    archivePath = "/ss.rc";
                }
            }

            ResourceArchive archive = null;

            byte bytes[] = null;
            try {
                System.out.println((new StringBuffer()).append(" rcPackName ").append(archivePath).toString());

                // An open failure is swallowed and leaves archive null.
                archive = ResourceArchive.open(archivePath);

            } catch(Exception exception) {

            }

            if(archive != null) {

                System.out.println(scriptName);

                if((bytes =archive.readBytes(scriptName)) != null) {

                    System.out.println((new StringBuffer()).append("ScriptName:").append(scriptName).toString());
                    System.out.println(bytes.length);

                }


            // The archive is closed once its bytes have been copied into memory.
            archive.close();
            byteStream = new ByteArrayInputStream(bytes);

            }

        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
            return;
        }

            this.scriptData = new DataInputStream(byteStream);
            if(byteStream == null)
            {
                System.out.println((new StringBuffer()).append("\u811A\u672C").append(scriptName).append("\u6CA1\u6709\u627E\u5230").toString());
                return;
            }
            // Layout, read through DataInputStream in exactly this order: a counted list of UTF
            // script names; a counted list of symbols, each a label and an int; the initial stack
            // pointer int; counted names; counted strings; then counted blocks, each a name, an int
            // and a count of byte arrays.
            int i = this.scriptData.readInt();
            this.scriptNames = new String[i];
            for(int j = 0; j < i; j++)
                this.scriptNames[j] = this.scriptData.readUTF();

            i = this.scriptData.readInt();
            this.variables = new CachedValue[i];
            this.symbols = new NpcData[i];
            for(int k = 0; k < i; k++)
            {
                this.variables[k] = new CachedValue();
                // Each symbol keeps a reference back to this context.
                this.symbols[k] = new NpcData(this);
                this.symbols[k].label = this.scriptData.readUTF();
                this.symbols[k].count = this.scriptData.readInt();
            }

            this.initialStackPointer = this.scriptData.readInt();
            i = this.scriptData.readInt();
            this.names = new String[i];
            for(int l = 0; l < i; l++)
                this.names[l] = this.scriptData.readUTF();

            i = this.scriptData.readInt();
            this.strings = new String[i];
            for(int i1 = 0; i1 < i; i1++)
                this.strings[i1] = this.scriptData.readUTF();

            i = this.scriptData.readInt();
            this.blocks = new FrameData[i];
            for(int j1 = 0; j1 < i; j1++)
            {
                this.blocks[j1] = new FrameData();
                this.blocks[j1].name = this.scriptData.readUTF();
                this.blocks[j1].count = this.scriptData.readInt();
                int arrayCount = this.scriptData.readInt();
                this.blocks[j1].data = new byte[arrayCount][];
                for(int i2 = 0; i2 < arrayCount; i2++)
                {
                    // Each array is a length followed by that many bytes: a count of 2 with
                    // lengths 3 and 5 gives arrays of 3 and 5 bytes.
                    int length = this.scriptData.readInt();
                    this.blocks[j1].data[i2] = new byte[length];
                    for(int i3 = 0; i3 < length; i3++)
                        this.blocks[j1].data[i2][i3] = this.scriptData.readByte();

                }

            }

            byteStream.close();
            this.scriptData = null;
        }
        catch(Exception exception2)
        {
            // A parse error is printed and leaves the script with no functions.
            exception2.printStackTrace();
            this.blocks = new FrameData[0];
            return;
        }

        int count = this.scriptNames.length;
            // Each entry names another script: "foo" is requested as "/foo.s".
            for(int j2 = 0; j2 < count; j2++)
            {
                ScriptManager2.acquireScript((new StringBuffer()).append("/").append(this.scriptNames[j2]).append(".s").toString());
            }

            return;
        }
        // Reads the same layout from a classpath resource instead of an archive.
        this.scriptPath = path;
        try {
            scriptStream = getClass().getResourceAsStream(path);
            scriptData = new DataInputStream(scriptStream);
            if(scriptStream == null) {
                Log.log((new StringBuffer()).append("\u811A\u672C").append(path).append("\u6CA1\u6709\u627E\u5230").toString());
                return;
            }
            int i = scriptData.readInt();
            scriptNames = new String[i];
            for(int j = 0; j < i; j++)
            {
                scriptNames[j] = scriptData.readUTF();
                System.out.println((new StringBuffer()).append("eeeeeeeeeeeeeeeeeeeeeee =").append(scriptNames[j]).toString());
            }
            i = scriptData.readInt();
            variables = new CachedValue[i];
            symbols = new NpcData[i];
            for(int k = 0; k < i; k++)
            {

                variables[k] = new CachedValue();

                symbols[k] = new NpcData(this);

                symbols[k].label = scriptData.readUTF();
                symbols[k].count = scriptData.readInt();
            }

            initialStackPointer = scriptData.readInt();
            i = scriptData.readInt();
            names = new String[i];
            for(int l = 0; l < i; l++)
                names[l] = scriptData.readUTF();

            i = scriptData.readInt();
            strings = new String[i];
            for(int i1 = 0; i1 < i; i1++)
                strings[i1] = scriptData.readUTF();

            i = scriptData.readInt();
            blocks = new FrameData[i];
            for(int j1 = 0; j1 < i; j1++)
            {
                blocks[j1] = new FrameData();
                blocks[j1].name = scriptData.readUTF();
                blocks[j1].count = scriptData.readInt();
                int arrayCount = scriptData.readInt();
                blocks[j1].data = new byte[arrayCount][];
                for(int i2 = 0; i2 < arrayCount; i2++)
                {
                    int length = scriptData.readInt();
                    blocks[j1].data[i2] = new byte[length];
                    for(int i3 = 0; i3 < length; i3++)
                        blocks[j1].data[i2][i3] = scriptData.readByte();

                }

            }

            scriptStream.close();
            scriptData = null;
            scriptStream = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            try {
                scriptStream.close();
            } catch(Exception e) {
            }
            blocks = new FrameData[0];
            return;
        }

        int count = scriptNames.length;
        for(int j2 = 0; j2 < count; j2++)
        {
            ScriptManager2.acquireScript((new StringBuffer()).append("/").append(scriptNames[j2]).append(".s").toString());
        }

    }
    
    public final ApiCall createHandle(ApiHandler callback) {
        // Each handle raises activeCount, is tagged with this context's slot id, and after reset
        // receives initialStackPointer as its starting stackPointer.
        activeCount++;
        ApiCall handle = new ApiCall(callback);
        handle.scriptIndex = scriptId;
        handle.reset();
        handle.stackPointer = initialStackPointer;
        return handle;
    }
    
    /**
     * Returns the first block whose name matches exactly, or -1.
     */
    public final int findBlockIndex(String name)  {
        int i = -1;
        for(int j = 0; j < blocks.length; j++)
        {
            if(!blocks[j].name.equals(name))
                continue;
            i = j;
            break;
        }

        return i;
    }
    
    /**
     * Returns the symbol's count rather than its position, or -1 when no label matches; a stored
     * count of -1 looks the same as a miss.
     */
    public final int findSymbolId(String label)  {
        int i = -1;
        for(int j = 0; j < symbols.length; j++)
        {
            if(!symbols[j].label.equals(label))
                continue;
            i = symbols[j].count;
            break;
        }

        return i;
    }    
}
