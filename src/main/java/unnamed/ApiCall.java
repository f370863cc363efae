/*
 * Runs compiled script functions as a bytecode interpreter that the caller advances in slices, one
 * call to execute at a time. Each instruction is an opcode byte followed by typed operands. The
 * read*Operand methods decode the operands into Operand records. loadLeftOperand and
 * loadRightOperand copy the referenced values into working CachedValues, the opcode computes its
 * result in rightOperand, and storeRightOperand writes that result to the place the first operand
 * names. Calls push a three-slot return frame plus the callee's local slots onto the variables
 * array, and returns unwind them. Script code, strings and globals live in the static tables of
 * ScriptManager2, while the pushed-value stack and the halted flag are static and so shared by
 * every instance.
 */
package unnamed;

import java.util.Vector;

/**
 * The state field is 1 during a timed wait, 2 while instructions run and 3 when idle, and execute
 * acts only on 1 and 2. For each nested call the stack holds the saved instruction pointer,
 * function index and script id in three slots, followed by the callee's count local slots, and
 * stackPointer rests on the last local. scriptIndex selects the script whose globals operand types
 * 6 and 7 use, while scriptId selects the string and name tables and follows calls into other
 * scripts.
 */
public final class ApiCall {
	//Handler for calls that name no script
    private ApiHandler host = null;
    
    //Stack size for the script program.
    private int stackSize = 60;
    //When set, stops every script virtual machine
    public static boolean halted = false;
    //current state of the scrpt machine
    private int state;
    //start time of the current wait
    private long startTime;
    //length of the current wait in milliseconds
    private int delayMillis;
    //integer value of the scrcpt to look for
    public int scriptIndex;
    //ScriptManager2 actor slot this VM occupies, stored for the caller
    private int actorSlot;
    //stack of local variables and saved call frames
    private CachedValue[] variables;
    //reference to the top of the stack
    public int stackPointer;
    //index of the script whose function is running
    private int scriptId;
    //index of the current running function
    private int funcIndex;
    //current execution position
    private int instrPointer;
    //number of instructions in the current function
    private int codeLength;
    //depth of nested function calls
    private int callDepth;
    //stack slots used by the current function
    private int frameSize;
	//temporary var instead of a stack
	private CachedValue scratchA = new CachedValue();
	//temporary var instead of a stack
	private CachedValue scratchB = new CachedValue();
	//var that stores the value handed back to the script
	private CachedValue resultValue = new CachedValue();
	//Ref to the current function
	private FrameData currentFunc;
	//bytes of the instruction being executed
	private byte[] code;
	//where the current position of read is
	private int codeOffset;
	//var used as left operand for an operation
	private CachedValue leftOperand = new CachedValue();
	//var used as right operand for an operation
	private CachedValue rightOperand = new CachedValue();
	//data structure that defines an operand (see Operand.java)
	private Operand firstOp = new Operand(this);    
	//data structure that defines an operand (see Operand.java)
	private Operand secondOp = new Operand(this);
	//data structure that defines an operand (see Operand.java)
	private Operand thirdOp = new Operand(this);
	//tells if the vm should be working or not
	private boolean running;
	//cleared whenever execution resumes
	private boolean yielded;
	//stack of pushed values
	private static Vector valueStack = new Vector();
	
	/**
	 * Leaves variables unallocated, state at 0, running false and host null, so execute does
	 * nothing until reset is called.
	 */
	public ApiCall() {
		
	}
	
	public ApiCall(ApiHandler host) {
        // The host receives every opcode 30 call whose name contains no underscore.
        this.host = host;
        // Allocates the stack and puts the machine in idle state 3, so a function must be started
        // before execute has work.
        reset();
    }						

	
	
	/**
	 * Sets or unsets the running state of this script
	 */
	public final void setRunning(boolean running) {
		// execute checks this flag before every instruction, so clearing it stops the loop after
		// the current instruction and keeps the position and state 2. Setting it again lets the
		// next execute continue from the same place.
		this.running = running;
	}
	
	/**
	 * Sets the ScriptManager2 actor slot of this VM
	 */
	public final void setActorSlot(int actorSlot) {
		// The code in this class reads the value back only through getActorSlot; it is a slot for
		// the caller to use.
		this.actorSlot = actorSlot;
	}
	
	/**
	 * Gets the ScriptManager2 actor slot of this VM
	 */
	public final int getActorSlot() {
		return this.actorSlot;	
	}

	
	/**
	 * Sets the internal integer representation of this script
	 */
	public final void setScriptIndex(int scriptIndex) {
		// Global reads and writes look this index up on every access, so changing it during a run
		// redirects operand types 6 and 7 at once. It also selects the script that callFunction
		// and callFunctionByName start.
		this.scriptIndex = scriptIndex;
	}

	/**
	 * Gets the internal integer representation of this script
	 */
	public final int getScriptIndex() {
		return this.scriptIndex;
	}

	
	/**
	 * Executes the ScriptVM
	 */
	public final void execute() {
	    // State 1 only polls the clock and state 2 runs instructions. Any other state, 3 when idle
	    // or 0 before reset, returns without doing any work.
	    switch (state) {
	        case 1:
	            // The wait ends only once the elapsed time strictly exceeds delayMillis, and this
	            // call just switches to state 2 and returns, so the next instruction runs on the
	            // following execute. Example: a 500 ms wait begun at time 1000 is still waiting at
	            // 1500 and switches at 1501 or later.
	            if (System.currentTimeMillis() - startTime > delayMillis) {
	                state = 2;
	            }
	            return;
	        case 2: {
	            yielded = false;
	            // Instructions run until a wait, a final return or the end of the code leaves
	            // state 2, until running is cleared, or until the shared halted flag is set. Every
	            // one of these exits after the current instruction has finished.
	            while (running && state == 2 && !halted) {
	                if (instrPointer < codeLength) {
	                    // Each entry of data is one encoded instruction, so instrPointer counts
	                    // instructions rather than bytes, and codeOffset restarts at 0 for each
	                    // one.
	                    code = currentFunc.data[instrPointer];
	                    codeOffset = 0;
	                    // Two-operand opcodes follow one pattern. The first operand is both the
	                    // left input and the destination, the second is the right input, and the
	                    // result is computed in rightOperand.
	                    switch (readByte()) {
		                    case 6:
		                        break;
		                    // Move: copies the second operand's value, including its mode, into
		                    // the first operand's place.
		                    case 0:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadRightOperand();
		                        storeRightOperand();
		                        break;
		                    case 1:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // Concatenates the asString forms of both sides when either side
		                        // is in string mode 2, and otherwise adds the integers. With 3 in
		                        // the first operand and 4 in the second, 7 is stored into the
		                        // first.
		                        if (leftOperand.mode == 2) {
		                            rightOperand.stringValue = leftOperand.asString() + rightOperand.asString();
		                        } else if (rightOperand.mode == 2) {
		                        	rightOperand.stringValue = leftOperand.asString() + rightOperand.asString();
		                        } else {
		                        	rightOperand.intValue += leftOperand.intValue;
		                        }
		                        storeRightOperand();
		                        break;
		                    case 2:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // Computes first minus second, so first 10 and second 3 store 7
		                        // into the first. Division and remainder below use the same
		                        // operand order.
		                        rightOperand.intValue = leftOperand.intValue - rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 3:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        rightOperand.intValue *= leftOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 4:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // Java integer division truncates toward zero, so -7 / 2 stores
		                        // -3, and a zero second operand throws ArithmeticException out of
		                        // execute.
		                        rightOperand.intValue = leftOperand.intValue / rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 5:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // The remainder takes the sign of the first operand, so -7 % 2
		                        // stores -1, and a zero second operand throws ArithmeticException.
		                        rightOperand.intValue = leftOperand.intValue % rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 7:
		                        readFirstOperand();
		                        // Single-operand forms alias secondOp to firstOp so that
		                        // loadRightOperand reads the same place storeRightOperand will
		                        // write. Giving secondOp a fresh Operand afterwards stops later
		                        // decoding from writing into firstOp through the alias. Example: 5
		                        // becomes -6.
		                        secondOp = firstOp;
		                        loadRightOperand();
		                        secondOp = new Operand(this);
		                        rightOperand.intValue = ~ rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 8:
		                        readFirstOperand();
		                        secondOp = firstOp;
		                        loadRightOperand();
		                        secondOp = new Operand(this);
		                        // Increments in place, so 9 becomes 10; the decrement opcode that
		                        // follows mirrors this.
		                        rightOperand.intValue++;
		                        storeRightOperand();
		                        break;
		                    case 9:
		                        readFirstOperand();
		                        secondOp = firstOp;
		                        loadRightOperand();
		                        secondOp = new Operand(this);
		                        rightOperand.intValue--;
		                        storeRightOperand();
		                        break;
		                    case 10:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // Bitwise AND, OR and XOR use the same operand order: 12 & 10
		                        // stores 8, 12 | 10 stores 14 and 12 ^ 10 stores 6.
		                        rightOperand.intValue = leftOperand.intValue & rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 11:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        rightOperand.intValue = leftOperand.intValue | rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 12:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        rightOperand.intValue = leftOperand.intValue ^ rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 13:
		                        readFirstOperand();
		                        secondOp = firstOp;
		                        loadRightOperand();
		                        secondOp = new Operand(this);
		                        rightOperand.intValue = ~ rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 14:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // Java uses only the low five bits of an int shift count, so a
		                        // count of 33 shifts by 1. Example: 1 << 3 stores 8.
		                        rightOperand.intValue = leftOperand.intValue << rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    case 15:
		                        readFirstOperand();
		                        readSecondOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // The arithmetic shift keeps the sign, so -16 >> 2 stores -4.
		                        rightOperand.intValue = leftOperand.intValue >> rightOperand.intValue;
		                        storeRightOperand();
		                        break;
		                    // These opcodes decode no operands and only advance to the next
		                    // instruction, as do opcodes 6 and 32.
		                    case 16:
		                        break;
		                    case 17:
		                        break;
		                    case 18:
		                        break;
		                    case 19:
		                        readFirstOperand();
		                        loadLeftOperand();
		                        // Operand type 19 loads the target as an integer. The decrement
		                        // cancels the increment after the switch, so the target
		                        // instruction runs next: target 5 becomes 4, then 5.
		                        instrPointer = leftOperand.intValue;
		                        --instrPointer;
		                        break;
		                    // Opcodes 20 to 25 compare the integers of the first two operands with
		                    // ==, !=, >, <, >= and <= in that order. When the test holds they jump
		                    // to the third operand's target using the same decrement; otherwise
		                    // execution falls through to the next instruction.
		                    case 20:
		                        readFirstOperand();
		                        readSecondOperand();
		                        readThirdOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        if (leftOperand.intValue == rightOperand.intValue) {
		                            instrPointer = thirdOp.jumpTarget;
		                            --instrPointer;
		                        }
		                        break;
		                    case 21:
		                        readFirstOperand();
		                        readSecondOperand();
		                        readThirdOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        if (leftOperand.intValue != rightOperand.intValue) {
		                            instrPointer = thirdOp.jumpTarget;
		                            --instrPointer;
		                        }
		                        break;
		                    case 22:
		                        readFirstOperand();
		                        readSecondOperand();
		                        readThirdOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        // These are signed comparisons in first-then-second order: with
		                        // first 2 and second 5, opcode 23 jumps and opcode 22 falls
		                        // through.
		                        if (leftOperand.intValue > rightOperand.intValue) {
		                            instrPointer = thirdOp.jumpTarget;
		                            --instrPointer;
		                        }
		                        break;
		                    case 23:
		                        readFirstOperand();
		                        readSecondOperand();
		                        readThirdOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        if (leftOperand.intValue < rightOperand.intValue) {
		                            instrPointer = thirdOp.jumpTarget;
		                            --instrPointer;
		                        }
		                        break;
		                    case 24:
		                        readFirstOperand();
		                        readSecondOperand();
		                        readThirdOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        if (leftOperand.intValue >= rightOperand.intValue) {
		                            instrPointer = thirdOp.jumpTarget;
		                            --instrPointer;
		                        }
		                        break;
		                    case 25:
		                        readFirstOperand();
		                        readSecondOperand();
		                        readThirdOperand();
		                        loadLeftOperand();
		                        loadRightOperand();
		                        if (leftOperand.intValue <= rightOperand.intValue) {
		                            instrPointer = thirdOp.jumpTarget;
		                            --instrPointer;
		                        }
		                        break;
		                    case 26: {
		                        readFirstOperand();
		                        loadLeftOperand();
		                        CachedValue source = leftOperand;
		                        // Pushes a field copy because every instruction reuses
		                        // leftOperand, and pushing it directly would let later loads
		                        // rewrite the stacked value. valueStack is static, so any ApiCall
		                        // instance can pop what is pushed here.
		                        CachedValue copy = new CachedValue();
		                        copy.mode = source.mode;
		                        copy.intValue = source.intValue;
		                        copy.otherIntValue = source.otherIntValue;
		                        copy.stringValue = source.stringValue;
		                        valueStack.addElement(copy);
		                        break;
		                    }
		                    case 27:
		                        readFirstOperand();
		                        // Pops the most recently pushed value into the first operand's
		                        // place. An empty valueStack makes elementAt(-1) throw
		                        // ArrayIndexOutOfBoundsException.
		                        rightOperand = popValue();
		                        storeRightOperand();
		                        break;
		                    case 28:
		                        readFirstOperand();
		                        // Calls a function of this VM's own script by the index that
		                        // operand type 12 gives. callFunction sets instrPointer to 0, and
		                        // the decrement plus the loop's increment make the callee start at
		                        // instruction 0.
		                        callFunction(firstOp.funcIndex);
		                        --instrPointer;
		                        break;
		                    case 29: {
		                        callDepth--;
		                        // Leaving the outermost call ends the run: state 3 stops the loop,
		                        // and the pointers are reset for the next call from outside.
		                        if (callDepth < 1) {
		                            state = 3;
		                            instrPointer = 0;
		                            codeLength = 0;
		                            stackPointer = 3;
		                        } else {
		                            // restore the caller's frame saved on the stack
		                            stackPointer -= frameSize;
		                            // Removing frameSize locals leaves stackPointer on the saved
		                            // script id, with the function index and instruction pointer
		                            // in the two slots below. Example: a caller at stackPointer 4
		                            // calls a function with 2 locals, which fills slots 5 to 7 and
		                            // gives 9. The return goes from 9 to 7, reads slots 7, 6 and
		                            // 5, and ends at 4.
		                            int savedScript = variables[stackPointer].intValue;
		                            int savedFunc = variables[stackPointer - 1].intValue;
		                            int savedPointer = variables[stackPointer - 2].intValue;
		                            stackPointer -= 3;
		                            currentFunc = ScriptManager2.scripts[savedScript].blocks[savedFunc];
		                            frameSize = currentFunc.count;
		                            scriptId = savedScript;
		                            funcIndex = savedFunc;
		                            // The saved pointer is the caller's call instruction, so
		                            // adding 1 resumes after it; the decrement below and the
		                            // loop's increment cancel out.
		                            instrPointer = savedPointer + 1;
		                            codeLength = ScriptManager2.scripts[savedScript].blocks[savedFunc].data.length;
		                            state = 2;
		                        }
		                        --instrPointer;
		                        break;
		                    }
		                    case 30: {
		                        readFirstOperand();
		                        int separator;
		                        // Splits at the first underscore into a script name and a call
		                        // name, so "ui_show_all" sends call "show_all" to script "ui".
		                        if ((separator = firstOp.callName.indexOf("_")) == -1) {
		                        	// no script prefix: handled by the host
		                            host.callApi(this, firstOp.callName);
		                        } else {
		                            String targetScript = firstOp.callName.substring(0, separator);
		                            String targetCall = firstOp.callName.substring(separator + 1, firstOp.callName.length());
		                            ScriptManager2.getInstance().dispatchCall(this, targetScript, targetCall);
		                        }
		                        break;
		                    }
		                    case 31: {
		                        readFirstOperand();
		                        loadLeftOperand();
		                        // Switches to state 1 with the loaded integer as milliseconds. The
		                        // loop then exits because state is no longer 2, and a later
		                        // execute resumes at the next instruction once the time has
		                        // passed.
		                        state = 1;
		                        startTime = System.currentTimeMillis();
		                        delayMillis = leftOperand.intValue;
		                        break;
		                    }
		                    case 32:
		                        break;
		                    case 38: {
		                        readFirstOperand();
		                        // Calls a function of another script by name. Operand type 10
		                        // supplies the script and function names, and ScriptManager2 looks
		                        // them up on every call. Frames are saved as in callFunction.
		                        // scriptId becomes the callee's script, so its string and name
		                        // tables apply, while scriptIndex, and with it the globals of
		                        // types 6 and 7, stays on this VM's script.
		                        String targetScript = firstOp.scriptName;
		                        String targetFunction = firstOp.methodName;
		                        if (callDepth > 0) {
		                        	stackPointer += 3;
			                        variables[stackPointer].intValue = scriptId;
			                        variables[stackPointer - 1].intValue = funcIndex;
			                        variables[stackPointer - 2].intValue = instrPointer;
		                        }
		                        int scriptIdx = ScriptManager2.findScript(targetScript);
		                        int functionIdx = ScriptManager2.scripts[scriptIdx].findBlockIndex(targetFunction);
		                        currentFunc = ScriptManager2.scripts[scriptIdx].blocks[functionIdx];
		                        // Reserves the callee's local slots above the saved frame;
		                        // frameSize records their count for the return.
		                        stackPointer += currentFunc.count;
		                        scriptId = scriptIdx;
		                        frameSize = currentFunc.count;
		                        callDepth++;
		                        scriptId = scriptIdx;
		                        funcIndex = functionIdx;
		                        instrPointer = 0;
		                        codeLength = ScriptManager2.scripts[scriptIdx].blocks[functionIdx].data.length;
		                        state = 2;
		                        --instrPointer;
		                        break;
		                    }
		                    default:
		                        // An unknown opcode is logged and skipped. Its operand bytes
		                        // cannot misalign anything, since the next instruction is a
		                        // separate array entry.
		                        Log.log("没有此命令");
	                    }
	                } else {
	                    // Running past the end of the current function's code sets idle state 3.
	                    // The continue skips the increment, so instrPointer stays at codeLength.
	                    state = 3;
	                    continue;
	                }
	                ++instrPointer;
	            }
	        }
        }
	}

	/**
	 * Reads a byte and updates the offset of the code
	 * @return value of the byte
	 */
	private byte readByte() {
		// Returns a signed byte, so 128 to 255 would come back negative; every opcode and type
		// code handled here is below 128.
		byte value = code[codeOffset] ;
	    codeOffset++;
	    return value;
	}

	/**
	 * Reads a big-endian unsigned short and updates the offset of the code
	 * @return value of the short
	 */
	private int readShort() {
		byte high = code[codeOffset] ;
	    byte low = code[codeOffset + 1] ;
	    codeOffset += 2;
	    // Masking with 0xFF stops sign extension, so bytes 0x01 0x2C give 300 and 0xFF 0xFF give
	    // 65535, never a negative number.
	    return ((high & 0xFF) << 8) +  (low & 0xFF)  ;
	}

	public final void reset() {
        // Every slot gets its own CachedValue because loads and stores touch slot fields directly
        // and would throw NullPointerException on an empty slot. An index beyond the stackSize
        // slots throws ArrayIndexOutOfBoundsException.
        this.variables = new CachedValue[this.stackSize];

        for (int vari = 0; vari < this.stackSize; vari++) {
        	this.variables[vari] = new CachedValue();
        }

        // Depth 0 means the next callFunction starts an outermost call, saves no frame, and can
        // therefore end the run with its return.
        this.state = 3;
        this.callDepth = 0;
        this.running = true;
        // halted is static, so resetting any one VM also releases every other VM it had stopped.
        halted = false;
    }
	/**
	 * copy all the values from some variable to the second operand of an operation
	 */
	private void loadRightOperand() {
		// Copies fields instead of the reference so that arithmetic on rightOperand never changes
		// the source variable before storeRightOperand writes the result. Type 1 is an integer
		// literal in mode 0, type 2 sets mode 1 with otherIntValue 0, and type 3 is a string
		// constant in mode 2.
		switch (this.secondOp.type) {
			case 1 :
				this.rightOperand.mode = 0;
				this.rightOperand.intValue = this.secondOp.intValue;
				return;
			// Only the mode and otherIntValue change here; intValue and stringValue keep whatever
			// the previous load left.
			case 2 :
				this.rightOperand.mode = 1;
				this.rightOperand.otherIntValue = 0;
				return;
			case 3 :
				this.rightOperand.mode = 2;
				this.rightOperand.stringValue = this.secondOp.stringValue;
				return;
			case 4 :
				// Type 4 addresses an absolute stack slot; type 5 does the same with an index that
				// decoding has already added.
				this.rightOperand.mode = this.variables[this.secondOp.localIndex].mode;
				this.rightOperand.intValue = this.variables[this.secondOp.localIndex].intValue;
				this.rightOperand.otherIntValue = this.variables[this.secondOp.localIndex].otherIntValue;
				this.rightOperand.stringValue = this.variables[this.secondOp.localIndex].stringValue;
				return;
			case 5 :
				this.rightOperand.mode = this.variables[this.secondOp.localVarIndex].mode;
				this.rightOperand.intValue = this.variables[this.secondOp.localVarIndex].intValue;
				this.rightOperand.otherIntValue = this.variables[this.secondOp.localVarIndex].otherIntValue;
				this.rightOperand.stringValue = this.variables[this.secondOp.localVarIndex].stringValue;
				return;
			case 6 :
				// Types 6 and 7 read globals through scriptIndex rather than scriptId, so during a
				// cross-script call they still refer to this VM's own script.
				this.rightOperand.mode = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalIndex].mode;
				this.rightOperand.intValue = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalIndex].intValue;
				this.rightOperand.otherIntValue = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalIndex].otherIntValue;
				this.rightOperand.stringValue = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalIndex].stringValue;
				return;
			case 7 :
				this.rightOperand.mode = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalVarIndex].mode;
				this.rightOperand.intValue = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalVarIndex].intValue;
				this.rightOperand.otherIntValue = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalVarIndex].otherIntValue;
				this.rightOperand.stringValue = ScriptManager2.scripts[this.scriptIndex].variables[this.secondOp.globalVarIndex].stringValue;
				return;
			case 8 :
			case 20 :
				// Types 8 and 20 count down from stackPointer, so depth 0 is the topmost slot;
				// with stackPointer 9, depth 1 reads slot 8.
				this.rightOperand.mode = this.variables[this.stackPointer - this.secondOp.stackDepth].mode;
				this.rightOperand.intValue = this.variables[this.stackPointer - this.secondOp.stackDepth].intValue;
				this.rightOperand.otherIntValue = this.variables[this.stackPointer - this.secondOp.stackDepth].otherIntValue;
				this.rightOperand.stringValue = this.variables[this.stackPointer - this.secondOp.stackDepth].stringValue;
				return;
			case 9 :
				this.rightOperand.mode = this.variables[this.stackPointer - this.secondOp.stackVarDepth].mode;
				this.rightOperand.intValue = this.variables[this.stackPointer - this.secondOp.stackVarDepth].intValue;
				this.rightOperand.otherIntValue = this.variables[this.stackPointer - this.secondOp.stackVarDepth].otherIntValue;
				this.rightOperand.stringValue = this.variables[this.stackPointer - this.secondOp.stackVarDepth].stringValue;
				return;
			case 10 : {
				// Named variables are resolved through findScript and findSymbolId on every
				// access, and the results are used directly as array indexes.
				int scriptIdx = ScriptManager2.findScript(this.secondOp.scriptName);
				int varIdx = ScriptManager2.scripts[scriptIdx].findSymbolId(this.secondOp.methodName);
				this.rightOperand.mode = ScriptManager2.scripts[scriptIdx].variables[varIdx].mode;
				this.rightOperand.intValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].intValue;
				this.rightOperand.otherIntValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].otherIntValue;
				this.rightOperand.stringValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].stringValue;
				return;
			}
			case 11 : {
				int scriptIdx = ScriptManager2.findScript(this.secondOp.scriptName);
				int varIdx = ScriptManager2.scripts[scriptIdx].findSymbolId(this.secondOp.methodName);
				this.rightOperand.mode = ScriptManager2.scripts[scriptIdx].variables[varIdx].mode;
				this.rightOperand.intValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].intValue;
				this.rightOperand.otherIntValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].otherIntValue;
				this.rightOperand.stringValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].stringValue;
				return;
			}
			// Types 12 and 13, and any type without a case, leave rightOperand as the previous
			// load left it.
			case 12 :
				return;
			case 13 :
				return;
			case 15 :
				// Types 15 and 16 read the two scratch registers, which stores with the same types
				// fill.
				this.rightOperand.mode = this.scratchA.mode;
				this.rightOperand.intValue = this.scratchA.intValue;
				this.rightOperand.otherIntValue = this.scratchA.otherIntValue;
				this.rightOperand.stringValue = this.scratchA.stringValue;
				return;
			case 16 :
				this.rightOperand.mode = this.scratchB.mode;
				this.rightOperand.intValue = this.scratchB.intValue;
				this.rightOperand.otherIntValue = this.scratchB.otherIntValue;
				this.rightOperand.stringValue = this.scratchB.stringValue;
				return;
			case 17 :
				// Type 17 reads the result value that returnInt, returnBoolean, returnString
				// or a store of type 17 last wrote.
				this.rightOperand.mode = this.resultValue.mode;
				this.rightOperand.intValue = this.resultValue.intValue;
				this.rightOperand.otherIntValue = this.resultValue.otherIntValue;
				this.rightOperand.stringValue = this.resultValue.stringValue;
				break;
		}
	}
	
	/**
	 * Copy all the values from some variable to the left operand
	 */
	private void loadLeftOperand() {
		// Mirrors loadRightOperand but reads firstOp into leftOperand, adds type 19, and logs
		// unrecognised types while leaving leftOperand unchanged.
		switch (this.firstOp.type) {
			case 1 :
				this.leftOperand.mode = 0;
				this.leftOperand.intValue = this.firstOp.intValue;
				return;
			case 2 :
				this.leftOperand.mode = 1;
				this.leftOperand.otherIntValue = 0;
				return;
			case 3 :
				this.leftOperand.mode = 2;
				this.leftOperand.stringValue = this.firstOp.stringValue;
				return;
			case 4 :
				this.leftOperand.mode = this.variables[this.firstOp.localIndex].mode;
				this.leftOperand.intValue = this.variables[this.firstOp.localIndex].intValue;
				this.leftOperand.otherIntValue = this.variables[this.firstOp.localIndex].otherIntValue;
				this.leftOperand.stringValue = this.variables[this.firstOp.localIndex].stringValue;
				return;
			case 5 :
				this.leftOperand.mode = this.variables[this.firstOp.localVarIndex].mode;
				this.leftOperand.intValue = this.variables[this.firstOp.localVarIndex].intValue;
				this.leftOperand.otherIntValue = this.variables[this.firstOp.localVarIndex].otherIntValue;
				this.leftOperand.stringValue = this.variables[this.firstOp.localVarIndex].stringValue;
				return;
			case 6 :
				this.leftOperand.mode = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].mode;
				this.leftOperand.intValue = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].intValue;
				this.leftOperand.otherIntValue = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].otherIntValue;
				this.leftOperand.stringValue = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].stringValue;
				return;
			case 7 :
				this.leftOperand.mode = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].mode;
				this.leftOperand.intValue = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].intValue;
				this.leftOperand.otherIntValue = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].otherIntValue;
				this.leftOperand.stringValue = ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].stringValue;
				return;
			case 8 :
			case 20 :
				this.leftOperand.mode = this.variables[this.stackPointer - this.firstOp.stackDepth].mode;
				this.leftOperand.intValue = this.variables[this.stackPointer - this.firstOp.stackDepth].intValue;
				this.leftOperand.otherIntValue = this.variables[this.stackPointer - this.firstOp.stackDepth].otherIntValue;
				this.leftOperand.stringValue = this.variables[this.stackPointer - this.firstOp.stackDepth].stringValue;
				return;
			case 9 :
				this.leftOperand.mode = this.variables[this.stackPointer - this.firstOp.stackVarDepth].mode;
				this.leftOperand.intValue = this.variables[this.stackPointer - this.firstOp.stackVarDepth].intValue;
				this.leftOperand.otherIntValue = this.variables[this.stackPointer - this.firstOp.stackVarDepth].otherIntValue;
				this.leftOperand.stringValue = this.variables[this.stackPointer - this.firstOp.stackVarDepth].stringValue;
				return;
			case 10 : {
				int scriptIdx = ScriptManager2.findScript(this.firstOp.scriptName);
				int varIdx = ScriptManager2.scripts[scriptIdx].findSymbolId(this.firstOp.methodName);
				this.leftOperand.mode = ScriptManager2.scripts[scriptIdx].variables[varIdx].mode;
				this.leftOperand.intValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].intValue;
				this.leftOperand.otherIntValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].otherIntValue;
				this.leftOperand.stringValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].stringValue;
				return;
			}
			case 11 : {
				int scriptIdx = ScriptManager2.findScript(this.firstOp.scriptName);
				int varIdx = ScriptManager2.scripts[scriptIdx].findSymbolId(this.firstOp.methodName);
				this.leftOperand.mode = ScriptManager2.scripts[scriptIdx].variables[varIdx].mode;
				this.leftOperand.intValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].intValue;
				this.leftOperand.otherIntValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].otherIntValue;
				this.leftOperand.stringValue = ScriptManager2.scripts[scriptIdx].variables[varIdx].stringValue;
				return;
			}
			case 12 :
				return;
			case 13 :
				return;
			case 15 :
				this.leftOperand.mode = this.scratchA.mode;
				this.leftOperand.intValue = this.scratchA.intValue;
				this.leftOperand.otherIntValue = this.scratchA.otherIntValue;
				this.leftOperand.stringValue = this.scratchA.stringValue;
				return;
			case 16 :
				this.leftOperand.mode = this.scratchB.mode;
				this.leftOperand.intValue = this.scratchB.intValue;
				this.leftOperand.otherIntValue = this.scratchB.otherIntValue;
				this.leftOperand.stringValue = this.scratchB.stringValue;
				return;
			case 17 :
				this.leftOperand.mode = this.resultValue.mode;
				this.leftOperand.intValue = this.resultValue.intValue;
				this.leftOperand.otherIntValue = this.resultValue.otherIntValue;
				this.leftOperand.stringValue = this.resultValue.stringValue;
				return;
			case 19 :
				this.leftOperand.mode = 0;
				// A jump target becomes an integer in mode 0, which is how opcode 19 gets its
				// destination.
				this.leftOperand.intValue = this.firstOp.jumpTarget;
				return;
			default :
				Log.log("createVarFirst()" + this.firstOp.type);
				return;
		}
	}
	/**
	 * Copies the right operand into the location named by the first operand
	 */
	private void storeRightOperand() {
		// Only place types can be written. Literals, strings, function indexes, call names and
		// jump targets fall to the default, which logs and drops the value. Fields are copied so
		// the destination never shares rightOperand, which the next instruction overwrites.
		switch (this.firstOp.type) {
			case 4 :
				this.variables[this.firstOp.localIndex].mode = this.rightOperand.mode;
				this.variables[this.firstOp.localIndex].intValue = this.rightOperand.intValue;
				this.variables[this.firstOp.localIndex].otherIntValue = this.rightOperand.otherIntValue;
				this.variables[this.firstOp.localIndex].stringValue = this.rightOperand.stringValue;
				return;
			case 5 :
				this.variables[this.firstOp.localVarIndex].mode = this.rightOperand.mode;
				this.variables[this.firstOp.localVarIndex].intValue = this.rightOperand.intValue;
				this.variables[this.firstOp.localVarIndex].otherIntValue = this.rightOperand.otherIntValue;
				this.variables[this.firstOp.localVarIndex].stringValue = this.rightOperand.stringValue;
				return;
			case 6 :
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].mode = this.rightOperand.mode;
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].intValue = this.rightOperand.intValue;
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].otherIntValue = this.rightOperand.otherIntValue;
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalIndex].stringValue = this.rightOperand.stringValue;
				return;
			case 7 :
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].mode = this.rightOperand.mode;
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].intValue = this.rightOperand.intValue;
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].otherIntValue = this.rightOperand.otherIntValue;
				ScriptManager2.scripts[this.scriptIndex].variables[this.firstOp.globalVarIndex].stringValue = this.rightOperand.stringValue;
				return;
			case 8 :
			case 20 :
				// Uses the same stackPointer-relative address as the matching load, so load and
				// store hit one slot as long as stackPointer does not move in between.
				this.variables[this.stackPointer - this.firstOp.stackDepth].mode = this.rightOperand.mode;
				this.variables[this.stackPointer - this.firstOp.stackDepth].intValue = this.rightOperand.intValue;
				this.variables[this.stackPointer - this.firstOp.stackDepth].otherIntValue = this.rightOperand.otherIntValue;
				this.variables[this.stackPointer - this.firstOp.stackDepth].stringValue = this.rightOperand.stringValue;
				return;
			case 9 :
				this.variables[this.stackPointer - this.firstOp.stackVarDepth].mode = this.rightOperand.mode;
				this.variables[this.stackPointer - this.firstOp.stackVarDepth].intValue = this.rightOperand.intValue;
				this.variables[this.stackPointer - this.firstOp.stackVarDepth].otherIntValue = this.rightOperand.otherIntValue;
				this.variables[this.stackPointer - this.firstOp.stackVarDepth].stringValue = this.rightOperand.stringValue;
				return;
			case 10 : {
				// Looks the script and variable up again rather than reusing the load's result, so
				// the write goes to whatever the names resolve to now.
				int scriptIdx = ScriptManager2.findScript(this.firstOp.scriptName);
				int varIdx = ScriptManager2.scripts[scriptIdx].findSymbolId(this.firstOp.methodName);
				ScriptManager2.scripts[scriptIdx].variables[varIdx].mode = this.rightOperand.mode;
				ScriptManager2.scripts[scriptIdx].variables[varIdx].intValue = this.rightOperand.intValue;
				ScriptManager2.scripts[scriptIdx].variables[varIdx].otherIntValue = this.rightOperand.otherIntValue;
				ScriptManager2.scripts[scriptIdx].variables[varIdx].stringValue = this.rightOperand.stringValue;
				return;
			}
			case 11 : {
				int scriptIdx = ScriptManager2.findScript(this.firstOp.scriptName);
				int varIdx = ScriptManager2.scripts[scriptIdx].findSymbolId(this.firstOp.methodName);
				ScriptManager2.scripts[scriptIdx].variables[varIdx].mode = this.rightOperand.mode;
				ScriptManager2.scripts[scriptIdx].variables[varIdx].intValue = this.rightOperand.intValue;
				ScriptManager2.scripts[scriptIdx].variables[varIdx].otherIntValue = this.rightOperand.otherIntValue;
				ScriptManager2.scripts[scriptIdx].variables[varIdx].stringValue = this.rightOperand.stringValue;
				return;
			}
			case 15 :
				// Scratch registers persist across instructions and calls because they belong to
				// the VM, not to a stack frame.
				this.scratchA.mode = this.rightOperand.mode;
				this.scratchA.intValue = this.rightOperand.intValue;
				this.scratchA.otherIntValue = this.rightOperand.otherIntValue;
				this.scratchA.stringValue = this.rightOperand.stringValue;
				return;
			case 16 :
				this.scratchB.mode = this.rightOperand.mode;
				this.scratchB.intValue = this.rightOperand.intValue;
				this.scratchB.otherIntValue = this.rightOperand.otherIntValue;
				this.scratchB.stringValue = this.rightOperand.stringValue;
				return;
			case 17 :
				this.resultValue.mode = this.rightOperand.mode;
				this.resultValue.intValue = this.rightOperand.intValue;
				this.resultValue.otherIntValue = this.rightOperand.otherIntValue;
				this.resultValue.stringValue = this.rightOperand.stringValue;
				return;
			default :
				Log.log("moveVarSecondToVarFirst()" + this.firstOp.type);
				return;
		}
	}
	/**
	 * Reads the first operand
	 */
	private void readFirstOperand() {
		// Each operand is a type byte followed by a payload whose length depends on the type. The
		// whole payload must be consumed so that the next operand starts at the right offset. Type
		// 1 literals are unsigned 16-bit, so they range from 0 to 65535.
		this.firstOp.type = this.readByte();
		  switch (this.firstOp.type) {
		     case 1 :
		        this.firstOp.intValue = this.readShort();
		        return;
		     case 2 :
		        return;
		     case 3 : {
		        int stringIdx = this.readShort();
		        // Strings and names come from the tables of scriptId, the script whose function is
		        // running.
		        this.firstOp.stringValue = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
		        return;
		     }
		     case 4 :
		        this.firstOp.localIndex = this.readShort();
		        return;
		     case 5 :
		        this.firstOp.localVarIndex = this.readShort();
		        // Indexed forms add a second encoded index to the base read here: base 2 plus a
		        // scratchA of 3 gives slot 5.
		        this.firstOp.localVarIndex = this.firstOp.localVarIndex + this.readOperandValue();
		        return;
		     case 6 :
		        this.firstOp.globalIndex = this.readShort();
		        return;
		     case 7 :
		        this.firstOp.globalVarIndex = this.readShort();
		        this.firstOp.globalVarIndex = this.firstOp.globalVarIndex + this.readOperandValue();
		        return;
		     case 8 :
		     case 20 :
		        this.firstOp.stackDepth = this.readShort();
		        return;
		     case 9 :
		        this.firstOp.stackVarDepth = this.readShort();
		        this.firstOp.stackVarDepth = this.firstOp.stackVarDepth + this.readOperandValue();
		        return;
		     case 10 : {
		        // A scriptNames index for the script comes first, then one byte that is read and
		        // ignored, then a strings index for the member name.
		        int nameIdx = this.readShort();
		        this.firstOp.scriptName = ScriptManager2.scripts[this.scriptId].scriptNames[nameIdx];
		        this.readByte();
		        int stringIdx = this.readShort();
		        this.firstOp.methodName = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
		        return;
		     }
		     case 11 : {
		        // Takes the script name from the strings table, skips one byte and one short, and
		        // stores the trailing index operand in globalVarIndex.
		        int stringIdx = this.readShort();
		        this.firstOp.scriptName = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
		        this.readByte();
		        this.readShort();
		        this.firstOp.globalVarIndex = this.readOperandValue();
		        return;
		     }
		     case 12 :
		        // The function index used by opcode 28.
		        this.firstOp.funcIndex = this.readShort();
		        return;
		     case 15 :
		        return;
		     case 16 :
		        return;
		     case 17 :
		        return;
		     case 18 : {
		        // The call name that opcode 30 routes to the host or to another script.
		        int stringIdx = this.readShort();
		        this.firstOp.callName = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
		        return;
		     }
		     case 19 :
		        this.firstOp.jumpTarget = this.readShort();
		        return;
		     default :
		        // An unknown type consumes only its type byte.
		        Log.log("OPFIRST TYPE UNKONW");
		        return;
		  }
	}

	/**
	 * Reads the second operand
	 */
	private void readSecondOperand() {
		// Uses the same encoding as readFirstOperand and decodes into secondOp, which opcodes 7 to
		// 9 and 13 may have replaced with a fresh Operand.
		secondOp.type = this.readByte();
	    switch (secondOp.type) {
	        case 1:
	            secondOp.intValue = this.readShort();
	            return;
	        case 2:
	            return;
	        case 3: {
	            int stringIdx = this.readShort();
	            secondOp.stringValue = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
	            return;
	        }
	        case 4:
	            secondOp.localIndex = this.readShort();
	            return;
	        case 5:
	            secondOp.localVarIndex = this.readShort();
	            secondOp.localVarIndex = secondOp.localVarIndex + this.readOperandValue();
	            return;
	        case 6:
	            secondOp.globalIndex = this.readShort();
	            return;
	        case 7:
	            secondOp.globalVarIndex = this.readShort();
	            secondOp.globalVarIndex = secondOp.globalVarIndex + this.readOperandValue();
	            return;
	        case 8:
	        case 20:
	            secondOp.stackDepth = this.readShort();
	            return;
	        case 9:
	            secondOp.stackVarDepth = this.readShort();
	            secondOp.stackVarDepth = secondOp.stackVarDepth + this.readOperandValue();
	            return;
	        case 10: {
	            int nameIdx = this.readShort();
	            secondOp.scriptName = ScriptManager2.scripts[this.scriptId].scriptNames[nameIdx];
	            this.readByte();
	            int stringIdx = this.readShort();
	            secondOp.methodName = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
	            return;
	        }
	        case 11: {
	            int stringIdx = this.readShort();
	            secondOp.scriptName = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
	            this.readByte();
	            this.readShort();
	            secondOp.globalVarIndex = this.readOperandValue();
	            return;
	        }
	        case 12:
	            secondOp.funcIndex = this.readShort();
	            return;
	        case 15:
	            return;
	        case 16:
	            return;
	        case 17:
	            return;
	        case 18: {
	            int stringIdx = this.readShort();
	            secondOp.callName = ScriptManager2.scripts[this.scriptId].strings[stringIdx];
	            return;
	        }
	        case 19:
	            secondOp.jumpTarget = this.readShort();
	            return;
	        default:
	            Log.log("OPSECOND TYPE UNKONW");
	            return;
	    }
	}
	/**
	 * Reads the third operand
	 */
	private void readThirdOperand() {
		// Only type 19 is accepted, since branch opcodes 20 to 25 use the third operand solely as
		// their target.
		this.thirdOp.type = this.readByte();
        switch (this.thirdOp.type) {
            case 19:
                this.thirdOp.jumpTarget = this.readShort();
                return;
            default:
            	Log.log("OPTHIRD TYPE UNKONW");
                return;
        }
	}

	/**
	 * Reads an index operand from the code
	 * @return its integer value, or -1 for an unknown kind
	 */
	private int readOperandValue() {

        int kind;
        // Kinds 15 to 17 read a scratch or result register and have no payload; every other kind
        // consumes a two-byte index. Kind 1 uses the index as a literal, 4 as an absolute stack
        // slot, 6 as a global of scriptIndex's script and 8 as a depth below stackPointer, and any
        // other kind yields -1. Example: bytes 08 00 02 with stackPointer 10 return
        // variables[8].intValue.
        switch (kind = readByte()) {
            case 15: {
                return this.scratchA.intValue;
            }
            case 16: {
                return this.scratchB.intValue;
            }
            case 17: {
                return this.resultValue.intValue;
            }
            default: {
                int idx = readShort();
                return (kind == 1 ? idx : (kind == 4 ? this.variables[idx].intValue : (kind == 6 ? ScriptManager2.scripts[this.scriptIndex].variables[idx].intValue : (kind == 8 ? this.variables[this.stackPointer - idx].intValue : -1))));
            }
        }

	}

    /**
     * Calls a function of the running script
     * @param functionIndex index of the function in the script
     */
    private void callFunction(int functionIndex) {
    	// At depth 0 nothing is saved, which lets the matching return end the run. A nested call
    	// stores the instruction pointer, function index and script id in the next three slots.
    	if (this.callDepth > 0) {
	        this.stackPointer += 3;
	        this.variables[this.stackPointer].intValue = this.scriptId;
	        this.variables[this.stackPointer - 1].intValue = this.funcIndex;
	        this.variables[this.stackPointer - 2].intValue = this.instrPointer;
	    }
	    // Always runs a function of scriptIndex's script and makes that script the scriptId, so
	    // string constants once again come from this VM's script.
	    this.currentFunc = ScriptManager2.scripts[this.scriptIndex].blocks[functionIndex];
	    this.stackPointer += this.currentFunc.count;
	    this.scriptId = this.scriptIndex;
	    this.frameSize = this.currentFunc.count;
	    this.callDepth++;
	    this.funcIndex = functionIndex;
	    // Sets up the function without running any of it: code runs on the next execute, or on the
	    // next loop pass when opcode 28 makes the call.
	    this.instrPointer = 0;
	    this.codeLength = ScriptManager2.scripts[this.scriptIndex].blocks[functionIndex].data.length;
	    this.state = 2;
    }
    
    /**
     * calls a function by the name passed as a parameter
     * @param functionName name of the function to be executed
     */
    public final void callFunctionByName(String functionName) {
        int functionIndex = -1;
        int functionCount = ScriptManager2.scripts[this.scriptIndex].blocks.length;
        // A linear search that trims both names and takes the first match, so " init" finds a
        // function named "init ".
        for (int f = 0; f < functionCount; f++) {
            if (ScriptManager2.scripts[this.scriptIndex].blocks[f].name.trim().equals(functionName.trim())) {
                functionIndex = f;
                break;
            }
        }
        // An unknown name logs and returns with state unchanged, so any run in progress carries on
        // undisturbed.
        if (functionIndex == -1) {
        	Log.log("脚本没有这个方法" + functionName
        			 + "ownScriptIndex =" + this.scriptIndex + " scriptName =" + ScriptManager2.scripts[this.scriptIndex].scriptPath);
            return;
        }
        this.callFunction(functionIndex);
    }

    /**
     * Removes the top of the stack and returns a copy of it
     */
    private static CachedValue popValue() {
        // Last in, first out over the shared static valueStack; an empty stack makes elementAt(-1)
        // throw ArrayIndexOutOfBoundsException.
        int topIdx = valueStack.size() - 1;
        CachedValue stackTop = (CachedValue)valueStack.elementAt(topIdx);
        valueStack.removeElementAt(topIdx);
        CachedValue copy = new CachedValue();
        copy.mode = stackTop.mode;
        copy.intValue = stackTop.intValue;
        copy.otherIntValue = stackTop.otherIntValue;
        copy.stringValue = stackTop.stringValue;
        return copy;
    }
    /**
     * Gives the top of the stack as an integer
     */
    public final int readInt() {
        // Returns intValue whatever the mode, so a value in string mode yields whatever intValue
        // it carried. Replacing rightOperand is harmless because every instruction that reads it
        // loads it first.
        this.rightOperand = popValue();
        return this.rightOperand.intValue;
    }
    /**
     * Gives the top of the stack as a boolean
     */
    public final boolean readBoolean() {
        this.rightOperand = popValue();
        // Any nonzero integer counts as true: 2 gives true and 0 gives false.
        if (this.rightOperand.intValue == 0) {
            return false;
        }
        return true;
    }
    /**
     * Gives the top of the stack as a string
     */
    public final String readString() {
        this.rightOperand = popValue();
        // Modes 0 and 1 are rendered as decimal text of intValue or otherIntValue, so 42 gives
        // "42"; mode 2 returns stringValue as stored.
        if (this.rightOperand.mode == 0) {
        	this.rightOperand.stringValue = this.rightOperand.intValue + "";
        } else if (this.rightOperand.mode == 1) {
        	this.rightOperand.stringValue = this.rightOperand.otherIntValue + "";
        }
        return this.rightOperand.stringValue;
    }
    
    public final void returnInt(int value) {
    	// Scripts read this value through operand type 17 and readOperandValue kind 17;
    	// stringValue and otherIntValue keep their old contents.
    	this.resultValue.mode = 0;
    	this.resultValue.intValue = value;
    }


    public final void returnBoolean(boolean value) {
    	// Stores the boolean as 1 or 0 in integer mode, which matches the nonzero test in
    	// readBoolean.
    	this.resultValue.mode = 0;
        if (value) {
        	this.resultValue.intValue = 1;
        } else {
        	this.resultValue.intValue = 0;
        }
    }

    public final void returnString(String value) {
        // Sets string mode 2 and leaves intValue alone, so integer reads of the result still see
        // the previous number.
        this.resultValue.mode = 2;
        this.resultValue.stringValue = value;
    }


}
