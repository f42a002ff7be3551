/*
 * Scene node type for a die, built only from a mesh.
 */
package com.calvorio.games.popdice.dice;

import com.calvorio.games.popdice.graphics.Mesh;
import com.calvorio.games.popdice.graphics.SceneNode;

public class Die extends SceneNode {
	public Die(Mesh mesh) {
		super(mesh);
	}
}
