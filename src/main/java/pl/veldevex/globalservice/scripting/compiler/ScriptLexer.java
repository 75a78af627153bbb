/*
 * Splits script source into tokens one at a time. next() skips whitespace and comments, then reads
 * a number, quoted string, identifier or operator, and stores its text, decoded value and type as
 * the current token. The parser reads that state through the getters and the is/isOp checks. It
 * can undo exactly one next() with back(), which restores a snapshot taken at the start of each
 * next().
 */
package pl.veldevex.globalservice.scripting.compiler;

public final class ScriptLexer {

	/**
	 * Returned by now() past the end of input, so a literal zero character in the source also
	 * reads as end of input.
	 */
	public final static char EOF = (char) 0x0;

	public final static int TYPE_UNDEFINED = 0;
	public final static int TYPE_IDENTIFIER = 1;
	public final static int TYPE_INTEGER = 2;
	public final static int TYPE_FLOAT = 3;
	public final static int TYPE_STRING = 4;
	public final static int TYPE_OPERATOR = 5;
	public final static int TYPE_EOF = 6;

	public final static String OP_EQ = "==";
	public final static String OP_GTE = ">=";
	public final static String OP_LTE = "<=";
	public final static String OP_NEQ = "!=";
	public final static String OP_LOGIC_OR = "||";
	public final static String OP_LOGIC_AND = "&&";
	public final static String OP_PLUS = "+";
	public final static String OP_MINUS = "-";
	public final static String OP_MUL = "*";
	public final static String OP_DIV = "/";
	public final static String OP_MOD = "%";
	public final static String OP_GT = ">";
	public final static String OP_LT = "<";
	public final static String OP_LEFT_BRACKET = "(";
	public final static String OP_RIGHT_BRACKET = ")";
	public final static String OP_DOT = ".";
	public final static String OP_COMMA = ",";
	public final static String OP_SEMICOLON = ";";
	public final static String OP_ASSING = "=";
	public final static String OP_LEFT_MUSTACHE = "{";
	public final static String OP_RIGHT_MUSTACHE = "}";
	public final static String OP_LEFT_SQUARE = "[";
	public final static String OP_RIGHT_SQUARE = "]";
	public final static String OP_NOT = "!";

	/**
	 * Searched in order and the first match wins, so two-character operators come before their
	 * one-character prefixes; otherwise "==" would be read as two "=" tokens.
	 */
	private static final String OPERATORS[] = { OP_EQ, OP_GTE, OP_LTE, OP_NEQ, OP_LOGIC_OR, OP_LOGIC_AND, OP_PLUS, OP_MINUS, OP_MUL, OP_DIV, OP_MOD, OP_GT,
			OP_LT, OP_LEFT_BRACKET, OP_RIGHT_BRACKET, OP_DOT, OP_COMMA, OP_SEMICOLON, OP_ASSING, OP_LEFT_MUSTACHE, OP_RIGHT_MUSTACHE, OP_LEFT_SQUARE,
			OP_RIGHT_SQUARE, OP_NOT };

	private String input;

	private int pos;

	public static class Token {
		public final String token;
		public final Object value;
		public final int type;
		public final int pos;

		public Token(int pos, String token, Object value, int type) {
			this.pos = pos;
			this.token = token;
			this.value = value;
			this.type = type;
		}
	}

	private String token = null;
	private Object value = null;
	private int type = TYPE_UNDEFINED;

	/**
	 * Snapshot of the token state before the latest next(); back() uses it up and leaves it null.
	 */
	private Token lastToken;

	public ScriptLexer(String input) {
		this.input = input;
		pos = 0;
	}

	private char now() {
		if (pos >= input.length()) {
			return EOF;
		}
		return input.charAt(pos);
	}

	private char now(int a) {
		if (pos + a >= input.length()) {
			return EOF;
		}
		return input.charAt(pos + a);
	}

	private void skipWhitespace() {
		while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
			pos++;
		}
	}

	private boolean skipUntil(char e) {
		while (pos < input.length() && input.charAt(pos) != e) {
			pos++;
		}
		return pos < input.length();
	}

	/**
	 * Once end of input is reached, every later call returns null without moving.
	 */
	public String next() {
		if (type == TYPE_EOF) {
			return token;
		}
		lastToken = new Token(pos, token, value, type);
		skipWhitespace();
		char n = now();
		if (n == EOF) {
			type = TYPE_EOF;
			token = null;
			value = null;
			return token;
		}
		// Line comment: the newline itself is left for skipWhitespace, and the recursive call then
		// reads the real token.
		if (n == '/' && now(1) == '/') {
			skipUntil('\n');
			return next();
		}
		// Block comment: each '*' not followed by '/' is stepped over, and an unterminated comment
		// consumes the rest of the input.
		if (n == '/' && now(1) == '*') {
			pos += 2;
			while (skipUntil('*')) {
				if (now(1) == '/') {
					pos += 2;
					break;
				}
				pos++;
			}
			return next();
		}

		// A dot after the digits makes a float even with no fraction digits: "12." gives 12.0,
		// while "12" gives Integer 12.
		if (Character.isDigit(n)) { // reading number
			int ds = pos++;
			while (Character.isDigit(now())) {
				pos++;
			}
			if (now() == '.') {
				pos++;
				while (Character.isDigit(now())) {
					pos++;
				}
				type = TYPE_FLOAT;
				token = input.substring(ds, pos);
				value = new Float(Float.parseFloat(token));
			} else {
				type = TYPE_INTEGER;
				token = input.substring(ds, pos);
				value = new Integer(Integer.parseInt(token));
			}
		} else if (n == '"') { // reading string
			int ds = pos++;
			String res = "";
			char s = EOF;
			char e = EOF;
			while (true) {
				s = now();
				if (s == EOF) {
					break;
				}
				if (s == '"') {
					++pos;
					break;
				}
				if (s == '\\') {
					e = now(1);
					switch (e) {
					case '\\':
						res += '\\';
						break;
					case 'n':
						res += '\n';
						break;
					case 'r':
						res += '\r';
						break;
					case 't':
						res += '\t';
						break;
					default:
						res += "\\" + e;
					}
					pos += 2;
				} else {
					res += s;
					++pos;
				}
			}
			type = TYPE_STRING;
			token = input.substring(ds, pos);
			value = res;
		} else if (Character.isJavaIdentifierStart(n)) { // reading identifier
			int ds = pos++;
			while (pos < input.length() && Character.isJavaIdentifierPart(now())) {
				++pos;
			}
			type = TYPE_IDENTIFIER;
			value = token = input.substring(ds, pos);
		} else { // reading operator
			char o1 = n;
			char o2 = now(1);

			String res = null;
			for (int i = 0; i < OPERATORS.length; ++i) {
				String op = OPERATORS[i];
				if (op.length() == 1) {
					if (o1 == op.charAt(0)) {
						res = op;
						break;
					}
				} else if (op.length() == 2) {
					if (o1 == op.charAt(0) && o2 == op.charAt(1)) {
						res = op;
						break;
					}
				} else {
					throw new IllegalStateException();
				}
			}
			if (res != null) {
				type = TYPE_OPERATOR;
				pos += res.length();
				value = token = res;
			} else {
				type = TYPE_UNDEFINED;
				value = null;
				token = input.substring(pos, pos + 1);
				++pos;
			}
		}
		return token;
	}

	/**
	 * Undoes only the latest next(); calling it twice with no next() in between throws, because
	 * the snapshot has been cleared.
	 */
	public void back() {
		if (lastToken == null) {
			throw new IllegalStateException();
		}
		pos = lastToken.pos;
		type = lastToken.type;
		token = lastToken.token;
		value = lastToken.value;
		lastToken = null;
	}

	public Token getLastToken() {
		return lastToken;
	}

	public String getInput() {
		return input;
	}

	public int getPos() {
		return pos;
	}

	public String getToken() {
		return token;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public boolean is(int type) {
		return type == this.type;
	}

	/**
	 * Matches when the types agree and the values are both null or equal by equals().
	 */
	public boolean is(final int type, final Object value) {
		if (this.type != type) {
			return false;
		}
		if (this.value == value) {
			return true;
		}
		if (this.value != null && value != null) {
			return value.equals(this.value);
		}
		return false;
	}

	public boolean isId(String value) {
		return type == TYPE_IDENTIFIER && value.equals(this.value);
	}

	public boolean isOp(String op) {
		return type == TYPE_OPERATOR && (op == value || op.equals(value));
	}

	public String toString() {
		return "Lexer at " + pos + " type=" + type + ", token='" + token + "', value: " + value;
	}
}
