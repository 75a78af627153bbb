/*
 * Stores script variables in a chain of scopes: each context owns its own map and may have a
 * parent. Reads and updates search outward through the parents, while add always writes to the
 * current scope. Log calls go to an optional ASTLog and are dropped when it is null; a child
 * context takes its parent's log.
 */
package pl.veldevex.globalservice.scripting.ast;

import java.util.HashMap;

public class ASTContext {

	private final ASTContext parent;
	private final ASTLog     log;
	private final HashMap    data;

	public ASTContext() {
		parent = null;
		log = null;
		data = new HashMap();
	}

	public ASTContext(final HashMap data) {
		this.parent   = null;
		this.log      = null;
		this.data     = data;
	}

	public ASTContext(final ASTLog log) {
		this .log   = log;
		parent      = null;
		data        = new HashMap();
		
	}
	public ASTContext(final HashMap data, final ASTLog log) {
		this.log      = log;
		this.parent   = null;
		this.data     = data;
	}

	/**
	 * Starts an empty nested scope; parent must not be null, since its log is read here.
	 */
	public ASTContext(final ASTContext parent) {
		this.log    = parent.log;
		this.parent = parent;
		data        = new HashMap();
	}

	public Object get(final String name) {
		if (data.containsKey(name)) {
			return data.get(name);
		}
		if (parent != null) {
			return parent.get(name);
		}
		return null;
	}

	private boolean recSet(final String name, final Object val) {
		if (data.containsKey(name)) {
			data.put(name, val);
			return true;
		}
		if (parent != null) {
			return parent.recSet(name, val);
		}
		return false;
	}

	/**
	 * Updates the nearest scope that already holds the name, and creates the name locally only if
	 * no scope does, so assigning to an outer variable never shadows it.
	 */
	public void set(final String name, final Object val) {
		if (data.containsKey(name)) {
			data.put(name, val);
			return;
		}
		if (parent != null && parent.recSet(name, val)) {
			return;
		}
		data.put(name, val);
	}

	public void add(final String name, final Object val) {
		data.put(name, val);
	}

	public void trace(final String message) {
		if (log != null) {
			log.trace(message);
		}
	}
	
	public void info(final String message) {
		if (log != null) {
			log.info(message);
		}
	}

	public void error(final String message) {
		if (log != null) {
			log.error(message);
		}
	}
	
}
