/*
 * Recursive-descent parser that turns script text into an AST tree, pulling tokens one at a time
 * from a shared ScriptLexer. Each method expects the lexer to be on the first token of its
 * construct and leaves it on the first token after it. Statements go through command(), which
 * falls back to expression(). Expressions descend through the logic, comparison, additive,
 * multiplicative, unary and member-access levels, so lower methods bind tighter. parse() loads the
 * first token and collects the top-level statements, and compile() wires a new lexer and parser
 * together.
 */
package pl.veldevex.globalservice.scripting.compiler;

import java.util.ArrayList;

import pl.veldevex.globalservice.scripting.ast.AST;
import pl.veldevex.globalservice.scripting.ast.AST.ASTNode;

public class ScriptParser {
	
	
	private final ScriptLexer lexer;
	
	public ScriptParser(ScriptLexer lexer) {
		this.lexer = lexer;
	}
		
	/**
	 * True only when the current token is an identifier equal to the given non-empty text; the
	 * lexer is not advanced.
	 */
	public boolean isIdentifier(final String identifier) {
		if (identifier == null || identifier.length() == 0) {
			return false;
		}
		if (lexer.getType() != ScriptLexer.TYPE_IDENTIFIER) {
			return false;
		}
		return identifier.equals(lexer.getValue());
	}

	/**
	 * Both helpers record the lexer's current position, which lies just past the offending token.
	 */
	private ScriptParseException exception(final String message) {
		return new ScriptParseException(lexer.getInput(), lexer.getPos(), message);
	}
	
	private ScriptParseException exceptionExpected(final String what) {
		return new ScriptParseException(lexer.getInput(), lexer.getPos(), "Expected \"" + what + "\" but got \"" + lexer.getToken() + "\"");
	}
	
	/**
	 * Parses a parenthesized, comma-separated list of identifier names: "(a, b)" gives [a, b], and
	 * "()" gives an empty array.
	 */
	private String[] getArgNames() {
		final ArrayList args = new ArrayList();	
		if (!lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
			throw exceptionExpected(ScriptLexer.OP_LEFT_BRACKET);
		}
		lexer.next();
		boolean first = true;
		loop: while (true) {
			if (lexer.isOp(ScriptLexer.OP_RIGHT_BRACKET)) {
				lexer.next();
				break loop;
			}
			if (!first) {
				if (!lexer.isOp(ScriptLexer.OP_COMMA)) {
					throw exceptionExpected(ScriptLexer.OP_COMMA + ScriptLexer.OP_RIGHT_BRACKET);
				}
				lexer.next();
			}
			if (!lexer.is(ScriptLexer.TYPE_IDENTIFIER)) {
				throw exceptionExpected("function parameter name");
			}
			args.add(lexer.getToken());
			lexer.next();
			first = false;
		}
		final String res[] = new String[args.size()];
		args.toArray(res);
		return res;
	}
	

	/**
	 * Works like getArgNames, but each argument is a full expression with assignments included, so
	 * "f(x = 1)" parses x = 1 as a store.
	 */
	private ASTNode[] getParams() {
		final ArrayList params = new ArrayList();
		if (!lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
			throw exceptionExpected(ScriptLexer.OP_LEFT_BRACKET);
		}
		lexer.next();
		boolean first = true;
		loop: while (true) {
			if (lexer.isOp(ScriptLexer.OP_RIGHT_BRACKET)) {
				lexer.next();
				break loop;
			}
			if (!first) {
				if (!lexer.isOp(ScriptLexer.OP_COMMA)) {
					throw exceptionExpected(ScriptLexer.OP_COMMA + ScriptLexer.OP_RIGHT_BRACKET);
				}
				lexer.next();
			}
			params.add(expression());
			first = false;
		}
		final ASTNode[] res = new ASTNode[params.size()];
		params.toArray(res);
		return res;
	}
	
	/**
	 * Reads a single operand. null, true and false are checked before generic identifiers. A name
	 * directly followed by '(' becomes a call with no target object; otherwise it becomes a
	 * variable load.
	 */
	private ASTNode valExp() {
		if (lexer.is(ScriptLexer.TYPE_FLOAT)) {
			final float val = ((Number) lexer.getValue()).floatValue();
			lexer.next();
			return AST.op_const(val);
		}
		if (lexer.is(ScriptLexer.TYPE_INTEGER)) {
			final int val = ((Number) lexer.getValue()).intValue();
			lexer.next();
			return AST.op_const(val);
		}
		if (lexer.is(ScriptLexer.TYPE_STRING)) {
			final String val = (String) lexer.getValue();
			lexer.next();
			return AST.op_const(val);
		}
		if (lexer.isId("null")) {
			lexer.next();
			return AST.op_const_obj(null);
		}
		if (lexer.isId("true")) {
			lexer.next();
			return AST.op_const(true);
		}
		if (lexer.isId("false")) {
			lexer.next();
			return AST.op_const(false);
		}
		if (lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
			return bracketExpression();
		}
		if (lexer.is(ScriptLexer.TYPE_IDENTIFIER)) {
			final String name = lexer.getToken();
			lexer.next();
			if (lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
				ASTNode params[] = getParams();
				return AST.call(null, name, params);
			} else {
				return AST.op_load(name);
			}
		}
		throw exception("Expected expression but got: " + lexer.getToken());
	}
	
	/**
	 * Applies any chain of .name suffixes from left to right: a.b(1).c gives get(call(a, b, [1]),
	 * c). ".name = expr" builds a field set, and the loop continues after the right-hand
	 * expression.
	 */
	private ASTNode objExp() {
		ASTNode n = valExp();
		while (lexer.isOp(ScriptLexer.OP_DOT)) {
			lexer.next();
			if (!lexer.is(ScriptLexer.TYPE_IDENTIFIER)) {
				throw exception("Expected field name or method name!");
			}
			final String name = lexer.getToken();
			lexer.next();
			if (lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
				final ASTNode params[] = getParams();
				n = AST.call(n, name, params);
			} else if (lexer.isOp(ScriptLexer.OP_ASSING)){
				lexer.next();
				final ASTNode exp = expression();
				n = AST.op_set(n, name, exp);
			} else {
				n = AST.get(n, name);
			}
		}		
		return n;
	}
	
	/**
	 * Unary operators apply only to an objExp, so -a*b parses as (0-a)*b. Unary plus and minus
	 * become 0+x and 0-x. The operators do not nest, so --a is rejected.
	 */
	private ASTNode simpleExp() {
		if (lexer.isOp(ScriptLexer.OP_PLUS)) {
			lexer.next();
			return AST.op_add(AST.op_const(0), objExp());
		}
		if (lexer.isOp(ScriptLexer.OP_MINUS)) {
			lexer.next();
			return AST.op_sub(AST.op_const(0), objExp());
		}
		if (lexer.isOp(ScriptLexer.OP_NOT)) {
			lexer.next();
			return AST.op_not(objExp());
		}
		return objExp();		
	}
	
	/**
	 * Left-associative loop: 8/4/2 builds div(div(8,4),2).
	 */
	private ASTNode math1Expression() {
		ASTNode exp = simpleExp();
		while (true) {
			if (lexer.isOp(ScriptLexer.OP_MUL)) {
				lexer.next();
				exp = AST.op_mul(exp, simpleExp());
			} else if (lexer.isOp(ScriptLexer.OP_DIV)) {
				lexer.next();
				exp = AST.op_div(exp, simpleExp());
			} else if (lexer.isOp(ScriptLexer.OP_MOD)) {
				lexer.next();
				exp = AST.op_mod(exp, simpleExp());
			} else {
				return exp;
			}
		}
	}

	/**
	 * Additive level built on math1Expression, so 1+2*3 gives add(1, mul(2,3)).
	 */
	private ASTNode math2Expression() {
		ASTNode exp = math1Expression();
		while (true) {
			if (lexer.isOp(ScriptLexer.OP_PLUS)) {
				lexer.next();
				exp = AST.op_add(exp, math1Expression());
			} else if (lexer.isOp(ScriptLexer.OP_MINUS)) {
				lexer.next();
				exp = AST.op_sub(exp, math1Expression());
			} else {
				return exp;
			}
		}
	}

	/**
	 * At most one comparison is taken, so in a<b<c the second '<' is left for the caller.
	 */
	private ASTNode logicCmp() {
		ASTNode exp = math2Expression();
		if (lexer.isOp(ScriptLexer.OP_GTE)) {
			lexer.next();
			return AST.op_egt(exp, math2Expression());
		}
		if (lexer.isOp(ScriptLexer.OP_LTE)) {
			lexer.next();
			return AST.op_elt(exp, math2Expression());
		}
		if (lexer.isOp(ScriptLexer.OP_EQ)) {
			lexer.next();
			return AST.op_eq(exp, math2Expression());
		}
		if (lexer.isOp(ScriptLexer.OP_NEQ)) {
			lexer.next();
			return AST.op_neq(exp, math2Expression());
		}
		if (lexer.isOp(ScriptLexer.OP_GT)) {
			lexer.next();
			return AST.op_gt(exp, math2Expression());
		}
		if (lexer.isOp(ScriptLexer.OP_LT)) {
			lexer.next();
			return AST.op_lt(exp, math2Expression());
		}
		
		return exp;
	}


	/**
	 * && binds tighter than ||: a||b&&c gives or(a, and(b,c)), and chains of || recurse to the
	 * right.
	 */
	private ASTNode logicExpression() {
		ASTNode exp = logicCmp();
		while (lexer.isOp(ScriptLexer.OP_LOGIC_AND)) {
			lexer.next();
			exp = AST.op_and(exp, logicCmp());
		}
		if (lexer.isOp(ScriptLexer.OP_LOGIC_OR)) {
			lexer.next();
			return AST.op_or(exp, logicExpression());
		}
		return exp;		
	}

	/**
	 * Peeks one token past an identifier to detect assignment; if that token is not '=', back()
	 * restores the identifier so the normal chain parses it again. x = y = 3 nests as store(x,
	 * store(y, 3)).
	 */
	private ASTNode expression() {
		if (lexer.is(ScriptLexer.TYPE_IDENTIFIER)) {
			final String var = lexer.getToken();
			lexer.next();
			if (lexer.isOp(ScriptLexer.OP_ASSING)) {
				lexer.next();
				return AST.op_store(var, expression());
			} else {
				lexer.back();		
			}
		}
		return logicExpression();
	}

	
	private ASTNode bracketExpression() {
		if (!lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
			throw exceptionExpected(ScriptLexer.OP_LEFT_BRACKET);
		}
		lexer.next();
		final ASTNode res = expression();
		if (!lexer.isOp(ScriptLexer.OP_RIGHT_BRACKET)) {
			throw exceptionExpected(ScriptLexer.OP_RIGHT_BRACKET);
		}
		lexer.next();		
		return res;
	}

	/**
	 * Called after the for keyword. A missing init or step becomes a no-op, and a missing
	 * condition becomes constant true, so for(;;) gets a true condition.
	 */
	private ASTNode forExp() {
		if (!lexer.isOp(ScriptLexer.OP_LEFT_BRACKET)) {
			throw exceptionExpected(ScriptLexer.OP_LEFT_BRACKET);
		}
		lexer.next();
		
		ASTNode init,exp, inc;
		if (lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
			init = AST.op_nop();
			lexer.next();
		} else {
			init = command();
			if (!lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
				throw exceptionExpected(ScriptLexer.OP_SEMICOLON);
			}
			lexer.next();
		}
		if (lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
			exp = AST.op_const(true);
			lexer.next();
		} else {
			exp = expression();
			if (!lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
				throw exceptionExpected(ScriptLexer.OP_SEMICOLON);
			}
			lexer.next();			
		}
		if (lexer.isOp(ScriptLexer.OP_RIGHT_BRACKET)) {
			lexer.next();
			inc = AST.op_nop();
		} else {
			inc = command();			
			if (!lexer.isOp(ScriptLexer.OP_RIGHT_BRACKET)) {
				throw exceptionExpected(ScriptLexer.OP_RIGHT_BRACKET);
			}
			lexer.next();
		}
		
		ASTNode code = command();
		
		return AST.op_for(init, exp, inc, code);
	}
	
	/**
	 * Parses one statement without consuming a trailing ';'; separators are handled by the
	 * enclosing block or by parse(). A lone ';' yields a no-op and is left unconsumed.
	 */
	private ASTNode command() {
		if (lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
			return AST.op_nop();
		}
		if (lexer.isId("if")) {
			lexer.next();
			ASTNode exp = bracketExpression();
			// The inner command checks for else first, so a dangling else attaches to the nearest
			// if.
			ASTNode ifTrue = command();
			if (lexer.isId("else")) {
				lexer.next();
				return AST.op_if(exp, ifTrue, command());
			} else {
				return AST.op_if(exp, ifTrue);
			}
		}
		if (lexer.isId("for")) {
			lexer.next();
			return forExp();
		}
		if (lexer.isId("while")) {
			lexer.next();
			return AST.op_while(bracketExpression(), command());
		}
		if (lexer.isId("break")) {
			lexer.next();
			return AST.op_break();
		}
		if (lexer.isId("continue")) {
			lexer.next();
			return AST.op_continue();
		}
		if (lexer.isId("return")) {
			lexer.next();
			return AST.op_return(expression());
		}
		if (lexer.isId("function")) {
			lexer.next();
			
			if (!lexer.is(ScriptLexer.TYPE_IDENTIFIER)) {
				throw exception("Expected function name, but got: " + lexer.getToken());
			}
			
			final String fname = lexer.getToken();
			lexer.next();
			
			final String args[] = getArgNames();

			ASTNode code = command();
			
			return AST.op_function(fname, args, code);
		}
		// A block needs ';' between statements, except after a statement whose last token was '}',
		// which is detected through the lexer's snapshot of the previous token. A trailing ';'
		// before '}' is allowed.
		if (lexer.isOp(ScriptLexer.OP_LEFT_MUSTACHE)) {
			lexer.next();
			ArrayList code = new ArrayList();
			boolean first = true;
			loop: while (true) {
				if (lexer.isOp(ScriptLexer.OP_RIGHT_MUSTACHE)) {
					lexer.next();
					break loop;
				}
				if (!first) {
					if (!lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
						final ScriptLexer.Token lt = lexer.getLastToken();
						if (lt == null || lt.type != ScriptLexer.TYPE_OPERATOR || !ScriptLexer.OP_RIGHT_MUSTACHE.equals(lt.token)) {
							throw exception("Expected " + ScriptLexer.OP_SEMICOLON + " or "+ ScriptLexer.OP_RIGHT_MUSTACHE +" but got " + lexer.getToken());
						}
					} else {
						lexer.next();
						if (lexer.isOp(ScriptLexer.OP_RIGHT_MUSTACHE)) {
							lexer.next();
							break loop;
						}
					}
				}
				
				code.add(command());
				first = false;
			}
			// An empty block becomes a no-op, and a single statement is returned unwrapped instead
			// of inside a one-element code node.
			if (code.size() == 0) {
				return AST.op_nop();
			}
			if (code.size() == 1) {
				return (ASTNode) code.get(0);
			}
			final ASTNode lines[] = new ASTNode[code.size()];
			code.toArray(lines);
			return AST.code(lines);
		}
		return expression();
	}
	
	/**
	 * Must be called once on a fresh lexer, since it loads the first token itself. Top-level
	 * statements follow the same separator rules as a block, with end of input in place of '}'.
	 */
	public ASTNode parse() {
		lexer.next();
		ArrayList code= new ArrayList();
		boolean first = true;
		while (!lexer.is(ScriptLexer.TYPE_EOF)) {
			if (!first) {
				if (!lexer.isOp(ScriptLexer.OP_SEMICOLON)) {
					final ScriptLexer.Token lt = lexer.getLastToken();
					if (lt == null || lt.type != ScriptLexer.TYPE_OPERATOR || !ScriptLexer.OP_RIGHT_MUSTACHE.equals(lt.token)) {
						throw exception("Expected ; or end of code, but got " + lexer.getToken());
					}
				} else {
					lexer.next();
				}
				if (lexer.is(ScriptLexer.TYPE_EOF)) {
					break;
				}
			}
			code.add(command());
			first = false;
		}
		if (code.size() == 0) {
			return AST.op_nop();
		}		
		if (code.size() == 1) {
			return (ASTNode) code.get(0);
		}
		
		final ASTNode lines[] = new ASTNode[code.size()];
		code.toArray(lines);
		
		return AST.code(lines);
	}
	
	/**
	 * Entry point that lexes and parses a whole script; syntax errors surface as
	 * ScriptParseException.
	 */
	public static ASTNode compile(final String script) {
		ScriptLexer lexer = new ScriptLexer(script);
		ScriptParser parser = new ScriptParser(lexer);
		return parser.parse();
	}
}
