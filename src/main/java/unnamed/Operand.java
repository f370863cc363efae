/*
 * One decoded instruction operand, filled by ApiCall's read*Operand methods and read by its
 * load and store methods. Which fields count depends on type.
 */
package unnamed;

final class Operand {
	//operand type byte
	int type;
	//literal int (type 1)
	int intValue;
	//literal string (type 3)
	String stringValue;
	//absolute stack slot (types 4, 5)
	int localIndex;
	//index added to localIndex (type 5)
	int localVarIndex;
	//global cell (types 6, 7)
	int globalIndex;
	//index added to globalIndex (type 7)
	int globalVarIndex;
	//distance below the stack pointer (types 8, 9, 20)
	int stackDepth;
	//index added to stackDepth (type 9)
	int stackVarDepth;
	//script name (types 10, 11)
	String scriptName;
	//member name in that script (type 10)
	String methodName;
	//function index (type 12)
	int funcIndex;
	//host API name (type 18)
	String callName;
	//instruction index to jump to (type 19)
	int jumpTarget;

	Operand(ApiCall owner) {
	}
}
