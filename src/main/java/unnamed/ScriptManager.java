/*
 * Runs scripts as a stack of caller/callee ViewPairs. loadMapScript and toSubScript pause the
 * calling script, load the named script, push the pair and call its main function; returnScript
 * pops the top pair and sets its caller running again. The constructor sets the static instance
 * and a fresh empty stack, so it must run before popScript or callApi.
 */
package unnamed;

import java.util.Vector;

public final class ScriptManager implements ApiHandler {

    public static String currentScript;
    private static String previousScript;
    public static Vector scriptStack;
    public static ScriptManager instance;

    public ScriptManager() {
        ScriptManager.instance = this;
        ScriptManager.scriptStack = new Vector();
    }

    /**
     * Removes and returns the most recently pushed pair, or null when the stack is empty.
     */
    public static ViewPair popScript() {
        final int size;
        if ((size = ScriptManager.scriptStack.size()) < 1) {
            return null;
        }
        final ViewPair pair = (ViewPair) ScriptManager.scriptStack.elementAt(size - 1);
        ScriptManager.scriptStack.removeElementAt(size - 1);
        return pair;
    }

    public final void callApi(final ApiCall apiCall, final String name) {
        System.out.println(new StringBuffer().append("temp callApi:").append(name).toString());
        if (name.equals("loadMapScript")) {
            final String scriptName = apiCall.readString();
            // The caller stays stopped until returnScript pops this pair.
            apiCall.setRunning(false);
            final ViewPair pair;
            (pair = new ViewPair()).caller = apiCall;
            pair.callee = ResourceLoader.loadScript(new StringBuffer().append("").append(scriptName).toString(), pair);
            ScriptManager.scriptStack.addElement(pair);
            pair.callee.callFunctionByName("main");
            // Example: with currentScript "A", loading "B" sets previousScript to "A" and
            // currentScript to "B"; a returnScript then restores "A".
            ScriptManager.previousScript = ScriptManager.currentScript;
            ScriptManager.currentScript = scriptName;
        } else if (name.equals("toSubScript")) {
            final String scriptName = apiCall.readString();
            apiCall.setRunning(false);
            final ViewPair pair;
            (pair = new ViewPair()).caller = apiCall;
            pair.callee = ResourceLoader.loadScript(new StringBuffer().append("").append(scriptName).toString(), pair);
            ScriptManager.scriptStack.addElement(pair);
            pair.callee.callFunctionByName("main");
            // currentScript is not changed here, so previousScript becomes the current name and a
            // later returnScript leaves currentScript as it was.
            ScriptManager.previousScript = ScriptManager.currentScript;
        } else if (name.equals("returnScript")) {
            final ViewPair popped;
            if ((popped = popScript()) != null) {
                ScriptManager.currentScript = ScriptManager.previousScript;
                popped.caller.setRunning(true);
            }
        }
    }
}
