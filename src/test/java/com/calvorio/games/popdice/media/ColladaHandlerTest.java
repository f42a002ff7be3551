/*
 * Robolectric tests for ColladaHandler that feed COLLADA XML to parseFile as a UTF-8 byte stream.
 * They check the parsed positions, normals, per-material triangle indices, phong effect values and
 * up axis, and that incomplete or malformed input makes parseFile return false. A final test loads
 * three die assets through SceneManager and compares the red channel of their diffuse colour.
 */
package com.calvorio.games.popdice.media;

import com.calvorio.games.popdice.graphics.Mesh;
import com.calvorio.games.popdice.graphics.SceneManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ColladaHandlerTest {

	/**
	 * Holds four vertices and two triangle lists: "Red" has one triangle and "Blue" has two. The
	 * effect "Red-fx" supplies Red's colour and shininess.
	 */
	private static final String MESH = "<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\">"
			+ "<asset><up_axis>Z_UP</up_axis></asset><library_effects>"
			+ "<effect id=\"Red-fx\" name=\"Red-fx\"><profile_COMMON><technique><phong>"
			+ "<diffuse><color>0.8 0.1 0.1 1</color></diffuse><shininess><float>12</float></shininess>"
			+ "</phong></technique></profile_COMMON></effect></library_effects>"
			+ "<library_geometries><geometry><mesh>"
			+ "<source><float_array id=\"T-position-array\">0 0 0 10 0 0 0 10 0 0 0 10</float_array></source>"
			+ "<source><float_array id=\"T-normals-array\">0 0 1 0 0 1 0 0 1 1 0 0</float_array></source>"
			+ "<triangles material=\"Red\"><p>0 1 2</p></triangles>"
			+ "<triangles material=\"Blue\"><p>0 2 3 1 2 3</p></triangles>"
			+ "</mesh></geometry></library_geometries></COLLADA>";

	private static boolean parse(ColladaHandler handler, String xml) {
		return handler.parseFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void aMeshParsesIntoPositionsNormalsTrianglesPerMaterialAndEffects() {
		ColladaHandler handler = new ColladaHandler();
		assertTrue(parse(handler, MESH));
		// Four vertices of three floats each give 12 values.
		assertEquals(12, handler.getVertices().length);
		// Index 3 is the x of the second vertex; the source value 10 is expected as 1.8, so
		// positions are not returned as written.
		assertEquals(1.8f, handler.getVertices()[3], 1e-6f);
		// Index 9 is the x of the fourth normal, expected exactly as written.
		assertEquals(1f, handler.getNormals()[9], 0f);
		// Indices are kept as char arrays, keyed by the material attribute of each triangles
		// element.
		assertArrayEquals(new char[] { 0, 1, 2 }, handler.getIndices().get("Red"));
		assertArrayEquals(new char[] { 0, 2, 3, 1, 2, 3 }, handler.getIndices().get("Blue"));
		// The effect with id "Red-fx" is found under the key "Red".
		assertArrayEquals(new float[] { 0.8f, 0.1f, 0.1f, 1f }, handler.getMaterials().get("Red").getDiffuse(), 0f);
		assertArrayEquals(new float[] { 12f }, handler.getMaterials().get("Red").getShininess(), 0f);
		// Z_UP is expected as the unit vector along z.
		assertArrayEquals(new int[] { 0, 0, 1 }, handler.getUpAxis());
	}

	@Test
	public void aFileMissingWhatItNeedsIsRefused() {
		ColladaHandler handler = new ColladaHandler();
		// Dropping the effect's id alone is enough for parsing to fail.
		assertFalse("an effect without an id", parse(handler, MESH.replace(" id=\"Red-fx\"", "")));
		assertFalse("not XML", parse(handler, "<COLLADA><mesh>"));
	}

	@Test
	public void theDiceMeshesGiveTheMaterialThatDiceFactoryReads() {
		// The asset manager is set before getSingleton().loadMesh, which reads the die files from
		// the test assets.
		SceneManager.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
		String[] files = { "die_std_white.xml", "die_std_red.xml", "die_std_black.xml" };
		float[] red = new float[3];
		for (int i = 0; i < files.length; i++) {
			Mesh mesh = SceneManager.getSingleton().loadMesh(files[i], 0.5f);
			red[i] = mesh.getMaterial("Material").getDiffuse()[0];
		}
		// The red channel of the "Material" diffuse colour must fall from white to red to black.
		assertTrue("white, red and black differ", red[0] > red[1] && red[1] > red[2]);
	}
}
