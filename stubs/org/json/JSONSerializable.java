/*
 * Stand-in for the JSON library's interface of objects that give their own JSON form;
 * no served org.json package holds it. Only the one method its implementers define.
 */
package org.json;

public interface JSONSerializable
{
	public Object toJSON();
}
