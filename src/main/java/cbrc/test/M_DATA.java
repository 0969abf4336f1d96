/*
 * Declares one constant, id, which is always null.
 */
package cbrc.test;

public interface M_DATA  {
	String id = null;
	
}
