/*
 * One reversible user action: undo, its label, and its activity.
 */
package com.garvetro.backspin;

public interface UndoAction {

	public void undo();

	public String getName();

	public void setActivity(MainActivity activity);
}
