/*
 * Exposes a host object's methods and fields to scripts by name.
 */
package pl.veldevex.globalservice.scripting.ast;

public interface ASTObject {

	public Object call(String name, Object args[]);

	public Object getField(String name);

	public Object setField(String name, Object value);

}
