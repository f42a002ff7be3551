/*
 * Wraps a JBullet point-to-point constraint behind the neutral Constraint type; JBPhysicsManager
 * sets it on creation and reads it back to remove it.
 */
package com.calvorio.games.popdice.physics.impl;

import com.bulletphysics.dynamics.constraintsolver.Point2PointConstraint;
import com.calvorio.games.popdice.physics.Constraint;

public class JBConstraintBallSocket extends Constraint {
	private Point2PointConstraint mConstraint;
	
	public JBConstraintBallSocket(){}

	// getters/setters
	public Point2PointConstraint getConstraint() {
		return mConstraint;
	}
	public void setConstraint(Point2PointConstraint mConstraint) {
		this.mConstraint = mConstraint;
	}

}
