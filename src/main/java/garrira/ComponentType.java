/*
 * Lets a component report the type name it is registered under.
 */
package garrira;

public interface ComponentType
{
	public String getType();
}
