/*
 * Builds and runs trees for a small, loosely typed scripting language. Static factory methods put
 * together node objects: constants, name loads and stores, field access, arithmetic, comparisons,
 * logic, if/for/while, calls and function definitions. Each node then evaluates itself against an
 * ASTContext through execute, and execute(ASTContext, ASTNode) is the entry point that publishes
 * the context in a thread-local. Operands are coerced by toBool, toInt, toFloat and convert, and
 * arithmetic picks a String, Float, Long or Integer result from the operand types. Break, continue
 * and return travel as unchecked ASTControlException subclasses; loops, functions and the entry
 * point catch them, while other nodes pass them on unchanged and wrap every other runtime
 * exception with their own text.
 */
package pl.veldevex.globalservice.scripting.ast;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import pl.veldevex.globalservice.utils.ByteArray;
import pl.veldevex.globalservice.utils.LogUtils;
import pl.veldevex.globalservice.utils.SerializationUtils;

public class AST {

	private final static boolean trace = false;

	/**
	 * Truth rules: null is false, a Boolean is its own value, and a String is true when it is
	 * non-empty, so "false" and "0" are both true. Float and Double are compared after narrowing
	 * to float, so a Double of 1e-50 becomes 0F and counts as false. Integer and Long are true
	 * when non-zero, and every other type, including Short, Byte and arbitrary objects, is false.
	 */
	public static boolean toBool(Object a) {
		if(a == null) return false;
		if(a instanceof Boolean) {
			return ((Boolean)a).booleanValue();
		}
		if(a instanceof String) {
			return ((String)a).length() > 0;
		}
		if(a instanceof Float || a instanceof Double) {
			return ((Number)a).floatValue() != 0F;
		}
		if(a instanceof Integer) {
			return ((Number)a).intValue() != 0;
		}
		if(a instanceof Long) {
			return ((Number)a).longValue() != 0;
		}
		return false;
	}

	/**
	 * A Number is truncated by intValue, so 3.9 gives 3 and a Long beyond the int range wraps. A
	 * String must parse as a decimal int, so "3.5" or "abc" yields 0. A Boolean maps to 1 or 0,
	 * and null or any other type gives 0.
	 */
	public static int toInt(Object a) {
		if(a == null) return 0;
		if(a instanceof Number) return ((Number)a).intValue();
		if(a instanceof String) {
			try {
				return Integer.parseInt((String)a);
			}
			catch(NumberFormatException e) {
				return 0;
			}
		}
		if(a instanceof Boolean) return ((Boolean)a).booleanValue() ? 1: 0;
		return 0;
	}

	/**
	 * Numbers keep their full 64-bit value here, but everything else goes through toInt, so the
	 * String "5000000000" becomes 0 because Integer.parseInt rejects it.
	 */
	private static long toLong(Object a) {
		if(a instanceof Number) return ((Number)a).longValue();
		return toInt(a);
	}

	/**
	 * Same shape as toInt. Unparsable strings become 0F, booleans become 1F or 0F, and null or
	 * other types give 0F.
	 */
	public static float toFloat(Object a) {
		if(a == null) return 0F;
		if(a instanceof Number) return ((Number)a).floatValue();
		if(a instanceof String) {
			try {
				return Float.parseFloat((String)a);
			}
			catch(NumberFormatException e) {
				return 0F;
			}
		}
		if(a instanceof Boolean) return ((Boolean)a).booleanValue() ? 1F: 0F;
		return 0F;
	}

	/**
	 * Coerces a script value to the parameter type a reflective call needs. isInstance is always
	 * false for primitive classes, so primitive targets always take a conversion branch, and a
	 * null passed for int.class becomes Integer 0 instead of null. Examples: convert(int.class,
	 * "42") gives Integer 42, and convert(Double.class, x) goes through toFloat, so the result
	 * carries only float precision.
	 */
	public static Object convert(Class req, Object in) {
		if(req.isInstance(in)) return in;
		// Only boxed wrapper and String targets keep null as null. Primitive targets fall through
		// to the conversions below.
		if(in == null && (
			req == Long.class
			|| req == Integer.class
			|| req == Short.class
			|| req == Byte.class
			|| req == Float.class
			|| req == Double.class
			|| req == String.class
			|| req == Boolean.class
		)) return null;
		// Long.parseLong is tried before toInt, so "5000000000" keeps its value. A string that
		// fails both parses falls back to toInt and ends as 0.
		if(req == Long.class || req == long.class) {
			if(in instanceof Number) return new Long(((Number)in).longValue());
			if(in instanceof String) {
				try {
					return new Long(Long.parseLong((String)in));
				}
				catch(NumberFormatException e) {
				}
			}
			return new Long(toInt(in));
		}
		else if(req == Integer.class || req == int.class) return new Integer(toInt(in));
		else if(req == Short.class || req == short.class) return new Short((short)toInt(in));
		else if(req == Byte.class || req == byte.class) return new Byte((byte)toInt(in));
		else if(req == Float.class || req == float.class) return new Float(toFloat(in));
		else if(req == Double.class || req == double.class) return new Double(toFloat(in));
		else if(req == Boolean.class || req == boolean.class) return new Boolean(toBool(in));
		else if(req == String.class) return String.valueOf(in);
		else {
			// try a single-argument constructor whose parameter the value can be converted to
			Constructor[] cc = req.getConstructors();
			// For any other class, each public one-argument constructor is tried with the value
			// converted to that constructor's parameter type. getConstructors has no defined
			// order, so the first constructor that succeeds wins. Constructor failures are
			// swallowed so the next candidate is tried, and when none works the input is returned
			// unchanged, which leaves any mismatch for Method.invoke to reject.
			for(int i = 0; i < cc.length; i++) {
				Constructor c = cc[i];
				Class[] params = c.getParameterTypes();
				if(params.length != 1) continue;
				Class param = params[0];
				// A constructor taking req itself is skipped. Converting to req would re-enter
				// this same branch and recurse without end.
				if(req == param) continue;
				Object conv = convert(param, in);
				// isInstance is false for primitive parameter types, so only constructors whose
				// parameter is a reference type can pass this check.
				if(param.isInstance(conv)) {
					try {
						return c.newInstance(new Object[] { conv });
					}
					catch(Exception e) {
					}
				}
			}
			return in;
		}
	}

	/**
	 * Every node evaluates against a context and returns a value, which is null for statements.
	 * Being Serializable lets whole trees be stored, so every object a node holds, such as a
	 * constant's value, has to be serializable as well.
	 */
	public interface ASTNode extends Serializable {
		public Object execute(ASTContext c);
		public String toString();
	}

	/**
	 * Code blocks and for loops use this helper so that the names they add with let go into a new
	 * context object rather than the caller's.
	 */
	private static ASTContext sub(ASTContext c) {
		return new ASTContext(c);
	}

	public static ASTNop nop() {
		return new ASTNop();
	}

	public static ASTNop op_nop() {
		return new ASTNop();
	}

	/**
	 * Shared by the binary factories to fill the package-private operand fields. The left operand
	 * is always evaluated first.
	 */
	static void init(ASTBinaryOp op, ASTNode a, ASTNode b) {
		op.a = a;
		op.b = b;
	}

	/**
	 * Factories come in pairs, a plain name and an op_ name, that build identical nodes, so either
	 * spelling can be used by whatever constructs trees.
	 */
	public static ASTLoad load(String name) {
		ASTLoad l = new ASTLoad();
		l.name = name;
		return l;
	}

	public static ASTLoad op_load(String name) {
		return load(name);
	}

	public static ASTGet get(ASTNode obj, String field) {
		ASTGet g = new ASTGet();
		g.obj = obj;
		g.field = field;
		return g;
	}

	public static ASTGet op_get(ASTNode obj, String field) {
		return get(obj, field);
	}

	public static ASTSet set(ASTNode obj, String field, ASTNode val) {
		ASTSet g = new ASTSet();
		g.obj = obj;
		g.field = field;
		g.value = val;
		return g;
	}

	public static ASTSet op_set(ASTNode obj, String field, ASTNode val) {
		return set(obj, field, val);
	}

	/**
	 * The stored object is returned as is on every execution, so a mutable constant is shared by
	 * all runs of the tree.
	 */
	static ASTConst newConst(Object val) {
		ASTConst c = new ASTConst();
		c.value = val;
		return c;
	}

	public static ASTConst op_const(Boolean value) {
		return newConst(value);
	}

	/**
	 * The primitive overloads box the value so that execute always returns an object.
	 */
	public static ASTConst op_const(boolean value) {
		return newConst(new Boolean(value));
	}

	public static ASTConst op_const(String value) {
		return newConst(value);
	}

	public static ASTConst op_const(Integer value) {
		return newConst(value);
	}

	public static ASTConst op_const(int value) {
		return newConst(new Integer(value));
	}

	public static ASTConst op_const(Float value) {
		return newConst(value);
	}

	public static ASTConst op_const(float value) {
		return newConst(new Float(value));
	}

	/**
	 * Accepts any object as a literal. serialize only succeeds if that object can be serialized.
	 */
	public static ASTConst op_const_obj(Object value) {
		return newConst(value);
	}

	/**
	 * Store evaluates its expression and hands it to the context's set, while let hands it to add,
	 * so the two differ only in which context method receives the binding.
	 */
	public static ASTStore op_store(String name, ASTNode val) {
		ASTStore s = new ASTStore();
		s.name = name;
		s.exp = val;
		return s;
	}

	public static ASTStore store(String name, ASTNode val) {
		return op_store(name, val);
	}

	/**
	 * Wraps evaluation errors with the local's name. See ASTLet.
	 */
	public static ASTLet op_let(String name, ASTNode val) {
		ASTLet l = new ASTLet();
		l.name = name;
		l.exp = val;
		return l;
	}

	// ----------------------------------------- Binary Op -----------------------------------------

	public static ASTAdd op_add(ASTNode a, ASTNode b) {
		// The binary factories below all differ only in the node class they create and hand to
		// init.
		ASTAdd op = new ASTAdd();
		init(op, a, b);
		return op;
	}

	public static ASTAdd add(ASTNode a, ASTNode b) {
		return op_add(a, b);
	}

	public static ASTSub op_sub(ASTNode a, ASTNode b) {
		ASTSub op = new ASTSub();
		init(op, a, b);
		return op;
	}

	public static ASTSub sub(ASTNode a, ASTNode b) {
		return op_sub(a, b);
	}

	public static ASTMul op_mul(ASTNode a, ASTNode b) {
		ASTMul op = new ASTMul();
		init(op, a, b);
		return op;
	}

	public static ASTMul mul(ASTNode a, ASTNode b) {
		return op_mul(a, b);
	}

	public static ASTDiv op_div(ASTNode a, ASTNode b) {
		ASTDiv op = new ASTDiv();
		init(op, a, b);
		return op;
	}

	public static ASTDiv div(ASTNode a, ASTNode b) {
		return op_div(a, b);
	}

	public static ASTMod op_mod(ASTNode a, ASTNode b) {
		ASTMod op = new ASTMod();
		init(op, a, b);
		return op;
	}

	public static ASTMod mod(ASTNode a, ASTNode b) {
		return op_mod(a, b);
	}

	public static ASTLogicAnd op_and(ASTNode a, ASTNode b) {
		ASTLogicAnd op = new ASTLogicAnd();
		init(op, a, b);
		return op;
	}

	public static ASTLogicAnd and(ASTNode a, ASTNode b) {
		return op_and(a, b);
	}

	/**
	 * Not is unary, so it fills only the single operand.
	 */
	public static ASTLogicNot op_not(ASTNode a) {
		ASTLogicNot op = new ASTLogicNot();
		op.a = a;
		return op;
	}

	public static ASTLogicNot not(ASTNode a) {
		return op_not(a);
	}

	public static ASTLogicOr op_or(ASTNode a, ASTNode b) {
		ASTLogicOr op = new ASTLogicOr();
		init(op, a, b);
		return op;
	}

	public static ASTLogicOr or(ASTNode a, ASTNode b) {
		return op_or(a, b);
	}

	public static ASTEq op_eq(ASTNode a, ASTNode b) {
		ASTEq op = new ASTEq();
		init(op, a, b);
		return op;
	}

	public static ASTEq eq(ASTNode a, ASTNode b) {
		return op_eq(a, b);
	}

	public static ASTNEq op_neq(ASTNode a, ASTNode b) {
		ASTNEq op = new ASTNEq();
		init(op, a, b);
		return op;
	}

	public static ASTNEq neq(ASTNode a, ASTNode b) {
		return op_neq(a, b);
	}

	public static ASTGt op_gt(ASTNode a, ASTNode b) {
		ASTGt op = new ASTGt();
		init(op, a, b);
		return op;
	}

	public static ASTGt gt(ASTNode a, ASTNode b) {
		return op_gt(a, b);
	}

	public static ASTEGt op_egt(ASTNode a, ASTNode b) {
		ASTEGt op = new ASTEGt();
		init(op, a, b);
		return op;
	}

	public static ASTEGt egt(ASTNode a, ASTNode b) {
		return op_egt(a, b);
	}

	public static ASTLt op_lt(ASTNode a, ASTNode b) {
		ASTLt op = new ASTLt();
		init(op, a, b);
		return op;
	}

	public static ASTLt lt(ASTNode a, ASTNode b) {
		return op_lt(a, b);
	}

	public static ASTELt op_elt(ASTNode a, ASTNode b) {
		ASTELt op = new ASTELt();
		init(op, a, b);
		return op;
	}

	public static ASTELt elt(ASTNode a, ASTNode b) {
		return op_elt(a, b);
	}

	/**
	 * Maps operator text to a node by exact string match, so the order of the tests does not
	 * change the result. "!" or "not" builds a unary not and ignores b, and any unrecognised text
	 * throws IllegalArgumentException quoting the operator.
	 */
	public static ASTNode bin_op(String op, ASTNode a, ASTNode b) {
		if("==".equals(op) || "eq".equals(op) || "equal".equals(op) || "equals".equals(op)) return op_eq(a, b);
		else if("!=".equals(op) || "neq".equals(op) || "notEqual".equals(op) || "<>".equals(op)) return op_neq(a, b);
		else if(">=".equals(op)) return op_egt(a, b);
		else if("<=".equals(op)) return op_elt(a, b);
		else if(">".equals(op) || "gt".equals(op)) return op_gt(a, b);
		else if("<".equals(op) || "lt".equals(op)) return op_lt(a, b);
		else if("+".equals(op) || "add".equals(op)) return op_add(a, b);
		else if("-".equals(op) || "sub".equals(op)) return op_sub(a, b);
		else if("/".equals(op) || "div".equals(op)) return op_div(a, b);
		else if("*".equals(op) || "mul".equals(op)) return op_mul(a, b);
		else if("%".equals(op) || "mod".equals(op)) return op_mod(a, b);
		else if("||".equals(op) || "or".equals(op)) return op_or(a, b);
		else if("&&".equals(op) || "and".equals(op)) return op_and(a, b);
		else if("!".equals(op) || "not".equals(op)) return op_not(a);
		else throw new IllegalArgumentException("Invalid operator: '" + op + "'");
	}

	// ----------------------------------------- Control flow -----------------------------------------

	public static ASTIf op_if(ASTNode exp, ASTNode ifTrue, ASTNode ifFalse) {
		// Both branch nodes are required because execute evaluates whichever one the condition
		// picks.
		ASTIf i = new ASTIf();
		i.exp = exp;
		i.ifTrue = ifTrue;
		i.ifFalse = ifFalse;
		return i;
	}

	/**
	 * The missing else becomes a no-op node, so a false condition yields null instead of failing
	 * on a null branch.
	 */
	public static ASTIf op_if(ASTNode exp, ASTNode ifTrue) {
		return op_if(exp, ifTrue, new ASTNop());
	}

	/**
	 * ASTFor executes all four parts unconditionally, so none may be null. Pass nop() for an empty
	 * init, increment or body.
	 */
	public static ASTFor op_for(ASTNode init, ASTNode cond, ASTNode inc, ASTNode code) {
		ASTFor f = new ASTFor();
		f.init = init;
		f.cond = cond;
		f.inc = inc;
		f.code = code;
		return f;
	}

	/**
	 * Unlike for, the loop body runs directly in the caller's context.
	 */
	public static ASTWhile op_while(ASTNode cond, ASTNode code) {
		ASTWhile w = new ASTWhile();
		w.cond = cond;
		w.code = code;
		return w;
	}

	public static ASTBreak op_break() {
		return new ASTBreak();
	}

	public static ASTContinue op_continue() {
		return new ASTContinue();
	}

	/**
	 * Wraps a single statement so it gets the block's own context and error wrapping.
	 */
	public static ASTCodeBlock code(ASTNode line) {
		ASTCodeBlock c = new ASTCodeBlock();
		c.code = new ASTNode[] { line };
		return c;
		
	}

	/**
	 * The array is stored by reference. execute treats a null array as an empty block.
	 */
	public static ASTCodeBlock code(ASTNode[] lines) {
		ASTCodeBlock c = new ASTCodeBlock();
		c.code = lines;
		return c;
	}
	
	// ----------------------------------------- Java Reflection wrapper -----------------------------------------
	
	static Method findMethod(Object o, String name, Object[] args) {
		// The first pass keeps public methods, inherited ones included, whose name and argument
		// count match. Argument types are not checked yet.
		ArrayList match = new ArrayList();
		Method m[] = o.getClass().getMethods();
		for(int i = 0; i < m.length; i++) {
			Method x = m[i];
			if(!x.getName().equals(name)) continue;
			Class param[] = x.getParameterTypes();
			if(param.length != args.length) continue;
			match.add(x);
		}
		// No candidate makes ASTCall report an error, and exactly one candidate is used without
		// any type check.
		if(match.size() == 0) return null;
		if(match.size() == 1) return (Method) match.get(0);
		// With several overloads, the first one whose every parameter accepts its argument by
		// isInstance is chosen. Primitive parameters and null arguments never pass that check.
		// Example: for print(String) and print(Object) with an Integer argument, print(Object) is
		// chosen. When nothing passes, the first candidate in getMethods order is used and convert
		// does its best.
		for(int i = 0; i < match.size(); i++) {
			Method x = (Method) match.get(i);
			Class param[] = x.getParameterTypes();
			boolean v = true;
			for(int p = 0; p < param.length; p++) {
				if(!param[p].isInstance(args[p])) {
					v = false;
					break;
				}
			}
			if(v) return x;
		}
		return (Method) match.get(0);
	}

	/**
	 * A null obj makes this a bare call that ASTCall resolves by name in the context.
	 */
	public static ASTCall call(ASTNode obj, String method, ASTNode[] args) {
		ASTCall c = new ASTCall();
		c.obj = obj;
		c.name = method;
		c.args = args;
		return c;
	}

	/**
	 * Zero-argument form. It uses an empty array so ASTCall can size its argument list without a
	 * null check.
	 */
	public static ASTCall call(ASTNode obj, String method) {
		ASTCall c = new ASTCall();
		c.obj = obj;
		c.name = method;
		c.args = new ASTNode[0];
		return c;
	}

	public static ASTCall call(ASTNode obj, String method, ASTNode arg1) {
		ASTCall c = new ASTCall();
		c.obj = obj;
		c.name = method;
		c.args = new ASTNode[] { arg1 };
		return c;
	}

	public static ASTCall call(ASTNode obj, String method, ASTNode arg1, ASTNode arg2) {
		ASTCall c = new ASTCall();
		c.obj = obj;
		c.name = method;
		c.args = new ASTNode[] { arg1, arg2 };
		return c;
	}

	/**
	 * Without an expression the return carries null.
	 */
	public static ASTReturn op_return() {
		return new ASTReturn();
	}

	public static ASTReturn op_return(ASTNode exp) {
		ASTReturn r = new ASTReturn();
		r.exp = exp;
		return r;
	}

	/**
	 * Building the node does not define anything. The name is bound only when the node is
	 * executed.
	 */
	public static ASTFunction op_function(String name, String[] params, ASTNode code) {
		ASTFunction f = new ASTFunction();
		f.name = name;
		f.params = params;
		f.code = code;
		return f;
	}

	// ----------------------------------------- Execution -----------------------------------------

	private static final ThreadLocal context = new ThreadLocal();

	/**
	 * Returns the context of the execute call currently running on this thread, or null outside
	 * one. A nested execute clears it when it returns instead of restoring the outer context.
	 */
	public static ASTContext getCurrentContext() {
		return (ASTContext) context.get();
	}

	/**
	 * The top-level entry point. A break or continue that reaches here had no enclosing loop, so
	 * it is reported through c.error and the exception object itself is returned as the result. A
	 * return ends the script with its value. Any other Exception is reported and also returned,
	 * while Errors propagate.
	 */
	public static Object execute(ASTContext c, ASTNode code) {
		context.set(c);
		try { 
			return code.execute(c);
		}
		catch(BreakException e) {
			c.error("Break without loop statement!");
			return e;
		}
		catch(ContinueException e) {
			c.error("Continue without loop statement!");
			return e;
		}
		catch(ReturnException e) {
			return e.getRes();
		}
		catch(Exception e) {
			c.error("Got uncaught exception: " + LogUtils.toString(e));
			return e;
		}
		finally {
			// Clearing the thread-local in finally keeps a finished context from staying visible
			// through getCurrentContext on a pooled thread.
			context.set(null);
		}
	}

	// ----------------------------------------- Serialization -----------------------------------------

	public static byte[] serialize(ASTNode c) throws IOException {
		return SerializationUtils.serialize(c);
	}

	/**
	 * The cast throws ClassCastException if the bytes hold some other serialized object.
	 */
	public static ASTNode deserialize(byte[] data) throws IOException {
		return (ASTNode) SerializationUtils.deserialize(data);
	}

// ----------------------------------------- Node types -----------------------------------------

static class ASTNop implements ASTNode {

	/**
	 * Explicit serialVersionUID values keep stored trees readable as long as the node fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 599431038047805704L;

	public Object execute(ASTContext c) {
		return null;
	}

	public String toString() {
		return "nop";
	}

}

/**
 * Evaluates the single operand, then hands its value to op.
 */
abstract static class ASTUnaryOp implements ASTNode {

	private static final long serialVersionUID = -5922129716176053587L;

	ASTNode a;

	protected abstract Object op(Object v);

	public Object execute(ASTContext c) {
		return op(a.execute(c));
	}
}

/**
 * Both operands are always evaluated, left before right, before op runs, so side effects on both
 * sides happen. The logical and and or override execute to short-circuit.
 */
abstract static class ASTBinaryOp implements ASTNode {

	private static final long serialVersionUID = -2315932749781526305L;

	ASTNode a, b;

	protected abstract Object op(Object v1, Object v2);

	public Object execute(ASTContext c) {
		Object v1 = a.execute(c);
		Object v2 = b.execute(c);
		return op(v1, v2);
	}
}

/**
 * Runs its lines in order and discards their values, so a block always yields null. A value can
 * leave a block only through a ReturnException.
 */
public static class ASTCodeBlock implements ASTNode {
	
	private static final long serialVersionUID = -4418998820404764202L;
	ASTNode[] code;

	public Object execute(ASTContext c) {
		if(code != null) {
			// The lines run in a new context, so names added inside with let are added to it
			// rather than to the caller's context.
			c = sub(c);
			for(int i = 0; i < code.length; i++) {
				try {
					code[i].execute(c);
				}
				catch(RuntimeException e) {
					// Control signals pass unchanged so loops and functions can catch them. Other
					// runtime exceptions are wrapped with the failing line's text, so nested
					// blocks build one cause per level.
					if(e instanceof ASTControlException) throw e;
					throw new RuntimeException("Exception while evaluating line: " + code[i].toString(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Renders as braces around lines that each end with a semicolon. Example: a block holding
	 * load("x") prints "{get('x');}".
	 */
	public String toString() {
		String res = "{";
		for(int i = 0; i < code.length; i++) {
			res += code[i] + ";";
		}
		res += "}";
		return res;
	}
}

static class ASTLet implements ASTNode {

	private static final long serialVersionUID = 6144732363747304339L;

	String name;
	ASTNode exp;

	/**
	 * Returns the bound value, so a let can be used as an expression.
	 */
	public Object execute(ASTContext c) {
		Object v;
		try {
			v = exp.execute(c);
		}
		catch(RuntimeException e) {
			// Control signals are rethrown untouched. Anything else is wrapped with the local's
			// name and the node text.
			if(e instanceof ASTControlException) throw e;
			throw new RuntimeException("Exception while evaluating value for local field '" + name + "': " + toString(), e);
		}
		c.add(name, v);
		return v;
	}

	public String toString() {
		return "let('" + name + "', " + exp + ")";
	}
}

static class ASTStore implements ASTNode {

	private static final long serialVersionUID = -655568416036620414L;

	String name;
	ASTNode exp;

	/**
	 * No wrapping happens here, so exceptions from the expression propagate as raised.
	 */
	public Object execute(ASTContext c) {
		Object v = exp.execute(c);
		c.set(name, v);
		return v;
	}

	public String toString() {
		return "put('" + name + "', " + exp + ")";
	}
}

static class ASTConst implements ASTNode {
	
	private static final long serialVersionUID = 6188754125507901297L;
	Object value;

	public Object execute(ASTContext c) {
		return value;
	}

	public String toString() {
		// Strings are quoted to tell them apart from numbers: op_const("a") gives "const('a')" and
		// op_const(3) gives "const(3)".
		if(value instanceof String) return "const('" + value + "')";
		return "const(" + value + ")";
	}
}

static class ASTLoad implements ASTNode {

	private static final long serialVersionUID = -3939471613917495092L;

	String name;

	/**
	 * Lookup is left entirely to the context, including what a missing name yields.
	 */
	public Object execute(ASTContext c) {
		return c.get(name);
	}

	public String toString() {
		return "get('" + name + "')";  
	}
}

static class ASTSet implements ASTNode {

	private static final long serialVersionUID = 7168489091340646942L;

	ASTNode obj;
	String field;
	ASTNode value;

	/**
	 * The target object is evaluated before the value. A null target throws before the value is
	 * evaluated at all.
	 */
	public Object execute(ASTContext c) {
		Object o = obj.execute(c);
		if(o == null) throw new NullPointerException("Cannot set field '" + field + "' on null object!");
		Object val;
		try {
			val = value.execute(c);
		}
		catch(RuntimeException e) {
			if(e instanceof ASTControlException) throw e;
			throw new RuntimeException("Exception while evaluating value to set for field '" + field + "' for object of type " + o.getClass().getName() + ": " + toString(), e);
		}
		// Script objects handle their own fields. Java objects go through getField, which finds
		// only public fields, and the value is passed to Field.set without convert, so a type
		// mismatch becomes an IllegalArgumentException wrapped below.
		if(o instanceof ASTObject) return ((ASTObject)o).setField(field, val);
		try {
			Field f = o.getClass().getField(field);
			f.set(o, val);
			return val;
		}
		catch(NoSuchFieldException e) {
			// A missing field is reported through the context and yields null instead of throwing.
			c.error("Undefined field '" + field + "'");
			return null;
		}
		catch(Exception e) {
			throw new RuntimeException("Exception while trying to set file " + field, e);
		}
	}

	public String toString() {
		return obj + "." + field + "=(" + value + ")";
	}
}

static class ASTGet implements ASTNode {

	private static final long serialVersionUID = 7168489091340646942L;

	ASTNode obj;
	String field;

	public Object execute(ASTContext c) {
		Object o = obj.execute(c);
		// The NullPointerException has no message. Enclosing if, let and block nodes add their own
		// text when they wrap it.
		if(o == null) throw new NullPointerException();
		// Reads mirror ASTSet: script objects answer directly, Java objects expose only public
		// fields, and a missing field is reported and yields null.
		if(o instanceof ASTObject) return ((ASTObject) o).getField(field);
		try {
			Field f = o.getClass().getField(field);
			return f.get(o);
		}
		catch(NoSuchFieldException e) {
			c.error("Undefined field '" + field + "'");
			return null;
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String toString() {
		return obj + "." + field;
	}
}

static class ASTLogicNot extends ASTUnaryOp {

	private static final long serialVersionUID = -2024017807386301612L;

	/**
	 * The result is always a new Boolean, whatever the operand type.
	 */
	protected Object op(Object v) {
		return new Boolean(!toBool(v));
	}

	public String toString() {
		return "(!" + a + ")";
	}
}

static class ASTLogicOr extends ASTBinaryOp {

	private static final long serialVersionUID = -346673104150799121L;

	/**
	 * Short-circuits: a true left side returns TRUE without evaluating b. Otherwise op receives
	 * FALSE, so the result is toBool of the right side. Example: "" || 5 gives TRUE, and the
	 * result is always a Boolean, never the operand itself.
	 */
	public Object execute(ASTContext c) {
		if(toBool(a.execute(c))) return Boolean.TRUE;
		return op(Boolean.FALSE, b.execute(c));
	}

	protected Object op(Object v1, Object v2) {
		return new Boolean(toBool(v1) || toBool(v2));
	}

	public String toString() {
		return "(" + a + " || " + b + ")";
	}
}

public static class ASTLogicXor extends ASTBinaryOp {

	private static final long serialVersionUID = -1452072463560559753L;

	/**
	 * There is no short-circuit, since the inherited execute evaluates both sides.
	 */
	protected Object op(Object v1, Object v2) {
		return new Boolean(toBool(v1) ^ toBool(v2));
	}

	public String toString() {
		return "(" + a + " ^ " + b + ")";
	}
}

static class ASTLogicAnd extends ASTBinaryOp {

	private static final long serialVersionUID = -8353818956747575251L;

	/**
	 * Short-circuits: a false left side returns FALSE without evaluating b. Otherwise the result
	 * is toBool of the right side.
	 */
	public Object execute(ASTContext c) {
		if(!toBool(a.execute(c))) return Boolean.FALSE;
		return op(Boolean.TRUE, b.execute(c));
	}

	protected Object op(Object v1, Object v2) {
		return new Boolean(toBool(v1) && toBool(v2));
	}

	public String toString() {
		return "(" + a + " && " + b + ")";
	}
}

static class ASTMod extends ASTBinaryOp {

	private static final long serialVersionUID = 6296995159093265846L;

	/**
	 * Only Long widens. Floating operands are truncated first, so 7.5 % 2 becomes 7 % 2 = 1. A
	 * zero divisor throws ArithmeticException.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Long || v2 instanceof Long) {
			return new Long(toLong(v1) % toLong(v2));
		}
		return new Integer(toInt(v1) % toInt(v2));
	}

	public String toString() {
		return "(" + a + "%" + b + ")";
	}
}

static class ASTDiv extends ASTBinaryOp {

	private static final long serialVersionUID = 4870333180314536685L;

	/**
	 * Float or Double on either side gives float division, so 7 / 2.0 gives Float 3.5 while 7 / 2
	 * gives Integer 3. Integer or Long division by zero throws ArithmeticException, and float
	 * division gives Infinity or NaN.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Float(toFloat(v1) / toFloat(v2));
		}
		if(v1 instanceof Long || v2 instanceof Long) {
			return new Long(toLong(v1) / toLong(v2));
		}
		return new Integer(toInt(v1) / toInt(v2));
	}

	public String toString() {
		return "(" + a + "/" + b + ")";
	}
}

static class ASTMul extends ASTBinaryOp {

	private static final long serialVersionUID = 7961168958691322750L;

	/**
	 * The same promotion order as division: float first, then long, then int. Int results wrap on
	 * overflow.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Float(toFloat(v1) * toFloat(v2));
		}
		if(v1 instanceof Long || v2 instanceof Long) {
			return new Long(toLong(v1) * toLong(v2));
		}
		return new Integer(toInt(v1) * toInt(v2));
	}

	public String toString() {
		return "(" + a + "*" + b + ")";
	}
}

static class ASTSub extends ASTBinaryOp {

	private static final long serialVersionUID = -6471529753986281211L;

	/**
	 * The same promotion order as division. Non-numeric operands are coerced, so true - 1 gives
	 * Integer 0.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Float(toFloat(v1) - toFloat(v2));
		}
		if(v1 instanceof Long || v2 instanceof Long) {
			return new Long(toLong(v1) - toLong(v2));
		}
		return new Integer(toInt(v1) - toInt(v2));
	}

	public String toString() {
		return "(" + a + "-" + b + ")";
	}
}

static class ASTAdd extends ASTBinaryOp {

	private static final long serialVersionUID = -2966904384822347061L;

	protected Object op(Object v1, Object v2) {
		// A String on either side wins before any numeric check: "a" + 1 gives "a1", "2" + 3 gives
		// "23", and null + "x" gives "nullx".
		if(v1 instanceof String || v2 instanceof String) {
			return String.valueOf(v1) + String.valueOf(v2);
		}
		// Otherwise the usual promotion applies: 1 + 2.5 gives Float 3.5 and Integer + Long gives
		// Long. Booleans count as 1 or 0, so true + 1 gives 2.
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Float(toFloat(v1) + toFloat(v2));
		}
		if(v1 instanceof Long || v2 instanceof Long) {
			return new Long(toLong(v1) + toLong(v2));
		}
		return new Integer(toInt(v1) + toInt(v2));
	}

	public String toString() {
		return "(" + a + "+" + b + ")";
	}

}

static class ASTEq extends ASTBinaryOp {

	private static final long serialVersionUID = 4676498675682024957L;

	/**
	 * The checks run in a fixed order: identity, null, floating point, Integer (compared as long),
	 * Boolean, byte arrays, then equals. The order decides mixed cases. Integer 1 == "1" is true
	 * because toLong parses the string, true == 1 takes the Integer branch and is true, and Long 5
	 * == Short 5 reaches equals and is false.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 == v2) return Boolean.TRUE;
		if(v1 == null || v2 == null) return Boolean.FALSE;
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Boolean(toFloat(v1) == toFloat(v2));
		}
		if(v1 instanceof Integer || v2 instanceof Integer) {
			return new Boolean(toLong(v1) == toLong(v2));
		}
		if(v1 instanceof Boolean || v2 instanceof Boolean) {
			return new Boolean(toBool(v1) == toBool(v2));
		}
		// Byte arrays are compared by content through ByteArray.compare rather than by reference.
		if(v1 instanceof byte[] && v2 instanceof byte[]) {
			return new Boolean(ByteArray.compare((byte[])v1, (byte[])v2) == 0);
		}
		return new Boolean(v1.equals(v2));
	}

	public String toString() {
		return "(" + a + "==" + b + ")";  
	}

}

static class ASTNEq extends ASTBinaryOp {

	private static final long serialVersionUID = -3269734539205664356L;

	/**
	 * The exact mirror of ASTEq with each outcome inverted, so the two always disagree for the
	 * same operands.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 == v2) return Boolean.FALSE;
		if(v1 == null || v2 == null) return Boolean.TRUE;
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Boolean(toFloat(v1) != toFloat(v2));
		}
		if(v1 instanceof Integer || v2 instanceof Integer) {
			return new Boolean(toLong(v1) != toLong(v2));
		}
		if(v1 instanceof Boolean || v2 instanceof Boolean) {
			return new Boolean(toBool(v1) != toBool(v2));
		}
		if(v1 instanceof byte[] && v2 instanceof byte[]) {
			return new Boolean(ByteArray.compare((byte[])v1, (byte[])v2) != 0);
		}
		return new Boolean(!v1.equals(v2));
	}

	public String toString() {
		return "(" + a + "!=" + b + ")";  
	}
}

static class ASTGt extends ASTBinaryOp {

	private static final long serialVersionUID = 7232629596496414181L;

	/**
	 * There is no null check: null coerces to 0 through toLong. Strings are parsed as ints, so
	 * "10" > "9" is true while "b" > "a" compares 0 with 0 and is false.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Boolean(toFloat(v1) > toFloat(v2));
		}
		if(v1 instanceof byte[] && v2 instanceof byte[]) {
			return new Boolean(ByteArray.compare((byte[])v1, (byte[])v2) > 0);
		}
		return new Boolean(toLong(v1) > toLong(v2));
	}

	public String toString() {
		return "(" + a + ">" + b + ")";
	}
}

static class ASTEGt extends ASTBinaryOp {

	private static final long serialVersionUID = 6445228366889125714L;

	/**
	 * Same coercion order as ASTGt, with >= applied.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Boolean(toFloat(v1) >= toFloat(v2));
		}
		if(v1 instanceof byte[] && v2 instanceof byte[]) {
			return new Boolean(ByteArray.compare((byte[])v1, (byte[])v2) >= 0);
		}
		return new Boolean(toLong(v1) >= toLong(v2));
	}

	public String toString() {
		return "(" + a + ">=" + b + ")";  
	}

}

static class ASTLt extends ASTBinaryOp {

	private static final long serialVersionUID = -6354914040453853055L;

	/**
	 * Same coercion order as ASTGt, with < applied.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Boolean(toFloat(v1) < toFloat(v2));
		}
		if(v1 instanceof byte[] && v2 instanceof byte[]) {
			return new Boolean(ByteArray.compare((byte[])v1, (byte[])v2) < 0);
		}
		return new Boolean(toLong(v1) < toLong(v2));
	}

	public String toString() {
		return "(" + a + "<" + b + ")";
	}
}

static class ASTELt extends ASTBinaryOp {

	private static final long serialVersionUID = -7066482714570584083L;

	/**
	 * Same coercion order as ASTGt, with <= applied.
	 */
	protected Object op(Object v1, Object v2) {
		if(v1 instanceof Float || v2 instanceof Float || v1 instanceof Double || v2 instanceof Double) {
			return new Boolean(toFloat(v1) <= toFloat(v2));
		}
		if(v1 instanceof byte[] && v2 instanceof byte[]) {
			return new Boolean(ByteArray.compare((byte[])v1, (byte[])v2) <= 0);
		}
		return new Boolean(toLong(v1) <= toLong(v2));
	}

	public String toString() {
		return "(" + a + "<=" + b + ")";  
	}
}

static class ASTIf implements ASTNode {

	private static final long serialVersionUID = -514514459601423445L;

	ASTNode exp;
	ASTNode ifTrue;
	ASTNode ifFalse;

	/**
	 * Runs in the caller's context and returns the chosen branch's value.
	 */
	public Object execute(ASTContext c) {
		try {
			boolean v = toBool(exp.execute(c));
			if(v) {
				return ifTrue.execute(c);
			}
			else {
				return ifFalse.execute(c);
			}
		}
		catch(RuntimeException e) {
			// The wrap also covers exceptions from the branches, so each enclosing if adds its own
			// text to the message.
			if(e instanceof ASTControlException) throw e;
			throw new RuntimeException("Exception while evaluating: " + toString(), e);
		}
	}

	public String toString() {
		return "if(" + exp + ") " + ifTrue + " else " + ifFalse;
	}
}

static class ASTFor implements ASTNode {

	private static final long serialVersionUID = -2989418988773172145L;

	ASTNode init;
	ASTNode cond;
	ASTNode inc;
	ASTNode code;

	public Object execute(ASTContext c) {
		// Init runs in a new context, so a let in init is added there, and the condition, body and
		// increment all share it.
		c = sub(c);
		init.execute(c);
		// Example: init let i = 0, condition i < 3, increment i = i + 1 runs the body for 0, 1 and
		// 2. A break ends the loop at once and skips the increment. A continue still reaches the
		// increment. A return propagates out of the loop.
		while(toBool(cond.execute(c))) {
			try {
				code.execute(c);
			}
			catch(BreakException e) {
				return null;
			}
			catch(ContinueException e) {
				;
			}
			inc.execute(c);
		}
		return null;
	}

	public String toString() {
		return "for(" + init + ";" + cond + ";" + inc + ") " + code;
	}
}

static class ASTWhile implements ASTNode {

	private static final long serialVersionUID = -3645863118747346170L;

	ASTNode cond;
	ASTNode code;

	public Object execute(ASTContext c) {
		// A continue goes straight back to re-evaluating the condition, and a break returns null.
		while(toBool(cond.execute(c))) {
			try {
				code.execute(c);
			}
			catch(BreakException e) {
				return null;
			}
			catch(ContinueException e) {
				;
			}
		}
		return null;
	}

	public String toString() {
		return "while(" + cond + ") " + code;
	}
}

static class ASTContinue implements ASTNode {

	private static final long serialVersionUID = 428734988876397219L;

	/**
	 * The exception unwinds to the nearest loop. If there is none, AST.execute reports it.
	 */
	public Object execute(ASTContext c) {
		throw new ContinueException();
	}

	public String toString() {
		return "continue";
	}
}

static class ASTBreak implements ASTNode {
	private static final long serialVersionUID = 7624033594718747596L;

	public Object execute(ASTContext c) {
		throw new BreakException();
	}

	public String toString() {
		return "break";
	}
}

/**
 * Break and continue are private, so only nodes in this class raise or catch them.
 */
private static class ContinueException extends ASTControlException {
	private static final long serialVersionUID = -1509125911058714780L;
}

private static class BreakException extends ASTControlException {
	private static final long serialVersionUID = 5804206087635331047L;
}

/**
 * Public, so a Java method invoked from a script can throw it to return a value from the enclosing
 * script function. ASTCall unwraps it from the reflective call.
 */
public static class ReturnException extends ASTControlException {
	private static final long serialVersionUID = -4191745346098300444L;
	
	private Object res;

	public ReturnException(Object res) {
		this.res = res;
	}

	public Object getRes() {
		return res;
	}
}

/**
 * Unchecked so it can pass through execute, which declares no exceptions. Wrapping nodes test for
 * it so these signals are never wrapped.
 */
private static class ASTControlException extends RuntimeException {
	private static final long serialVersionUID = 250821237775239325L;
}

static class ASTReturn implements ASTNode {
	private static final long serialVersionUID = 3344645157828916965L;
	
	ASTNode exp;

	public Object execute(ASTContext c) {
		// The expression is evaluated before the signal is thrown, so its own exceptions escape
		// first.
		if(exp == null) throw new ReturnException(null);
		else throw new ReturnException(exp.execute(c));
	}

	public String toString() {
		return "return(" + exp + ")";
	}
}

static class ASTCall implements ASTNode {
	private static final long serialVersionUID = -1817373622950208859L;

	ASTNode obj;
	String name;
	ASTNode args[];

	public Object execute(ASTContext c) {
		Object o;
		// A bare call looks the name up first. If it is missing or is neither a script function
		// nor a script object, the value named "window" becomes the target and the name is called
		// as a method on it. Example: print(x) with no script function print turns into a call of
		// print on window.
		if(obj == null) {
			o = c.get(name);
			if(o == null || !(o instanceof ASTFunction) && !(o instanceof ASTObject)) {
				o = c.get("window");
				if(o == null) {
					c.error("No function with name '" + name + "' in code context");
					return null;				
				}
			}
		}
		else {
			// For a null target the arguments are never evaluated.
			o = obj.execute(c);
			if(o == null) {
				c.error("Calling method '" + name + "' on null object!");
				return null;
			}
		}
		// Arguments are evaluated left to right, after the target is resolved.
		Object arg[] = new Object[args.length];
		for(int i = 0; i < arg.length; i++) {
			arg[i] = args[i].execute(c);
		}
		//-- invoke script function
		if(o instanceof ASTObject) return ((ASTObject)o).call(name, arg);
		if(o instanceof ASTFunction) return ((ASTFunction) o).invoke(c, arg);
		//-- invoke Java method by reflection
		Method m = findMethod(o, name, arg);
		if(m == null) {
			c.error("Couldn't find method '" + name + "' in class " + o.getClass().getName() + " for " + args.length + " arguments");
			return null;
		}
		Class req[] = m.getParameterTypes();
		
		// findMethod matched on arity, so req and arg have the same length here.
		for(int i = 0; i < req.length; i++) {
			arg[i] = convert(req[i], arg[i]);
		}

		try {
			return m.invoke(o, arg);
		}
		catch(IllegalAccessException e) {
			c.error("Illegal Access Exception while calling " + o.getClass().getName() + "." + m.getName() + ": " + e.toString());
			return null;
		}
		catch(IllegalArgumentException e) {
			String params = "(";
			String argsTypes = "(";
			for(int i = 0; i < req.length; i++) {
				if(i > 0) {
					params += ", ";
					argsTypes += ", ";
				}
				params += req[i].getName();
				if(arg[i] == null) argsTypes += "null";
				else argsTypes += arg[i].getClass().getName();
			}
			params += ")";
			argsTypes += ")";
			c.error("Illegal Argument Exception while calling " + o.getClass().getName() + "." + m.getName() + params + " with " + argsTypes + ": " + e.toString());
			return null;
		}
		catch(InvocationTargetException e) {
			// A ReturnException from the invoked method is rethrown so a Java callback can end the
			// enclosing script function. Any other failure is reported and yields null.
			if(e.getTargetException() instanceof ReturnException) throw (ReturnException) e.getTargetException();
			c.error("Caught exception on invoked function " + o.getClass().getName() + "." + m.getName() + ": " + e.getTargetException().toString());
			return null;
		}
	}

	public String toString() {
		String a = "";
		for(int i = 0; i < args.length; i++) {
			if(i > 0) a += ", ";
			a += args[i];
		}
		// Bare calls print without a receiver, as in "f(x)".
		if(obj == null) {
			return name + "(" + a + ")";
		}
		return obj + "." + name + "(" + a + ")";
	}
}

	
static class ASTFunction implements ASTNode {
	private static final long serialVersionUID = -4551522404054632583L;

	String name;
	String[] params;
	ASTNode code;

	/**
	 * Executing a definition only binds this node under its name, and the body runs later through
	 * invoke.
	 */
	public Object execute(ASTContext c) {
		c.add(name, this);
		return null;
	}

	public Object invoke(ASTContext c, Object[] args) {
		// The new context is built over the context passed in, which ASTCall supplies from the
		// call site rather than from the place where the function was defined.
		ASTContext fc = new ASTContext(c);
		for(int i = 0; i < params.length; i++) {
			// Missing arguments become null and extra ones are dropped from the named parameters.
			// Example: f(a, b) called with (1) binds a = 1 and b = null.
			fc.add(params[i], i < args.length ? args[i]: null);
		}
		// Every passed value is also available in order through "arguments", including those
		// beyond the declared parameters.
		ArrayList all = new ArrayList(args.length);
		for(int i = 0; i < args.length;i++) {
			all.add(args[i]);
		}
		fc.add("arguments", all);
		// A return yields its value. Falling off the end yields the body's own value, which is
		// null for a code block.
		try {
			return code.execute(fc);
		}
		catch(ReturnException e) {
			return e.res;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("function ").append(name).append("(");
		for(int i=0;i<params.length;i++) {
			if(i>0) sb.append(", ");
			sb.append(params[i]);
		}
		sb.append(") ");
		sb.append(code);
		return sb.toString();
	}
}
	
}
