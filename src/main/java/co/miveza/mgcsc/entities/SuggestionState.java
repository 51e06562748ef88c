/*
 * Groups the current movement state, the display suggestion, an untyped payload and flags for
 * processing, reset, auto taking and holding.
 */
package co.miveza.mgcsc.entities;

public class SuggestionState {
	public Object payload;
	public MovementSuggestion movement;
	public SuggestionItem suggestion;
	public boolean processing;
	public boolean resetNeeded;
	public boolean autoTaking;
	public boolean keepHolding;
}
