package com.calvorio.games.popdice.media;

import android.util.Log;

import com.calvorio.games.popdice.graphics.Material;
import com.calvorio.games.popdice.graphics.SceneManager;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler collecting one COLLADA file's positions, normals, UVs, per-material triangle
 * indices, materials and up axis. Element state lives in the in* flags, so startElement and
 * endElement must test matching conditions in matching order.
 */
public class ColladaHandler extends DefaultHandler{
	private float[] vertices;
	private float[] normals;
	private float[] uvs;
	private char[] indices;
	private String indexName;
	private HashMap<String, char[]> triIndices = new HashMap<String, char[]>();
	private HashMap<String, Material> materialMap = new HashMap<String, Material>();
	private Material currentMaterial;

    private String textId;

	private int[] upAxis = new int[3];

	private boolean inEffect = false;
	private boolean inEmission = false;
	private boolean inAmbient = false;
	private boolean inDiffuse = false;
	private boolean inSpecular = false;
	private boolean inShininess = false;
	private boolean inColor = false;
	
	private boolean inAxis = false;
	
	private boolean inVertices = false;
	private boolean inNormals = false;
	private boolean inUV = false;
	private boolean inTriangles = false;
	private boolean inP = false;
	
	private boolean inSurface = false;
	private boolean inInitFrom = false;

    private boolean inImage = false;

	private StringBuffer buffer;

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		super.startElement(uri, localName, name, atts);
		if (localName.equalsIgnoreCase("effect")){
			// this begins a new material
			inEffect = true;
			// get the ID and name
			currentMaterial = new Material();
			// replace removes every "-fx" occurrence. A missing id or name attribute throws here,
			// and parseFile then returns false.
			currentMaterial.setId(atts.getValue("id").replace("-fx", ""));
			currentMaterial.setName(atts.getValue("name").replace("-fx", ""));
		} else if (localName.equalsIgnoreCase("emission") && inEffect){
			// we want emission channel
			inEmission = true;
		} else if (localName.equalsIgnoreCase("ambient") && inEffect){
			// we want ambient channel
			inAmbient = true;
		} else if (localName.equalsIgnoreCase("diffuse") && inEffect){
			// we want diffuse channel
			inDiffuse = true;
		} else if (localName.equalsIgnoreCase("specular") && inEffect){
			// we want specular channel
			inSpecular = true;
		} else if (localName.equalsIgnoreCase("shininess") && inEffect){
			// we want shininess channel
			inShininess = true;
		} else if (localName.equalsIgnoreCase("surface") && inEffect){
			inSurface = true;
		} else if (localName.equalsIgnoreCase("image")){
            inImage = true;
            textId = atts.getValue("id");
        } else if ((localName.equalsIgnoreCase("color") || localName.equalsIgnoreCase("float")) && inEffect){
			// we want the color values
			inColor = true;
		} else if (localName.equalsIgnoreCase("init_from")){
			// we want the texture file name
			inInitFrom = true;
		} else if (localName.equalsIgnoreCase("float_array") && atts.getValue("id").contains("osition-array")){
			// then we want the geometry position array to come
			inVertices = true;
			// One array's text may arrive over several characters calls, so it is collected here
			// and parsed at the closing tag.
			buffer = new StringBuffer();
	        Log.d("ColladaHandler", "Loading geometery position array...");
		} else if (localName.equalsIgnoreCase("float_array") && atts.getValue("id").contains("ormals-array")){
			// then we want the geometry normals array to come
			inNormals = true;
			buffer = new StringBuffer();
	        Log.d("ColladaHandler", "Loading geometery normals array...");
		} else if (localName.equalsIgnoreCase("float_array") && atts.getValue("id").contains("UV-array")){
			// we want the UV array
			inUV = true;
			buffer = new StringBuffer();
	        Log.d("ColladaHandler", "Loading UV array...");
		} else if (localName.equalsIgnoreCase("triangles") && vertices != null){
			// get the triangle element
			inTriangles = true;
			// get the material ID
			indexName = atts.getValue("material");
			if (indexName == null){
				// no material attribute: use a default key
				indexName = "default";
			}
		} else if (localName.equalsIgnoreCase("p") && inTriangles){
			// get the indices list
			inP = true;
			buffer = new StringBuffer();
	        Log.d("ColladaHandler", "Loading tirangle indices...");
		} else if (localName.equalsIgnoreCase("up_axis")){
			inAxis = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (inEffect && localName.equalsIgnoreCase("effect")){
			inEffect = false;
			materialMap.put(currentMaterial.getId(), currentMaterial); // store the material
		} else if (localName.equalsIgnoreCase("emission") && inEffect){
			inEmission = false;
		} else if (localName.equalsIgnoreCase("ambient") && inEffect){
			inAmbient = false;
		} else if (localName.equalsIgnoreCase("diffuse") && inEffect){
			inDiffuse = false;
		} else if (localName.equalsIgnoreCase("specular") && inEffect){
			inSpecular = false;
		} else if (localName.equalsIgnoreCase("shininess") && inEffect){
			inShininess = false;
		} else if (localName.equalsIgnoreCase("surface") && inEffect){
			inSurface = false;
		} else if (localName.equalsIgnoreCase("image")) {
            inImage = false;
        } else if ((localName.equalsIgnoreCase("color") || localName.equalsIgnoreCase("float")) && inEffect){
			inColor = false;
		} else if (localName.equalsIgnoreCase("init_from")){
			inInitFrom = false;
		} else if (inVertices && localName.equalsIgnoreCase("float_array")){
			// create the vertices float array
			inVertices = false;
			// Tokens are split on single spaces. Positions are scaled by 0.18, so 10.0 becomes
			// 1.8. Normals and UVs are not scaled.
			String[] temp = buffer.toString().split(" ");
			vertices = new float[temp.length];
			for (int i=0; i<vertices.length; i++){
				vertices[i] = Float.parseFloat(temp[i])*0.18f; // scale the positions
			}
            Log.d("ColladaHandler", "Finished loading position array.");
		} else if (inNormals && localName.equalsIgnoreCase("float_array")){
			// create the normals float array
			inNormals = false;
			String[] temp = buffer.toString().split(" ");
			normals = new float[temp.length];
			for (int i=0; i<normals.length; i++){
				normals[i] = Float.parseFloat(temp[i]);
			}
            Log.d("ColladaHandler", "Finished loading normals array.");
		} else if (inUV && localName.equalsIgnoreCase("float_array")){
			// create the UV float array
			inUV = false;
			String[] temp = buffer.toString().split(" ");
			uvs = new float[temp.length];
			for (int i=0; i<uvs.length; i++){
				uvs[i] = Float.parseFloat(temp[i]);
			}
            Log.d("ColladaHandler", "Finished loading UV array.");
		} else if (localName.equalsIgnoreCase("triangles") && vertices != null){
			inTriangles = false;
		} else if (localName.equalsIgnoreCase("p") && inTriangles){
			// create the index array
			inP = false;
			String[] temp = buffer.toString().split(" ");
			indices = new char[temp.length];
			for (int i=0; i<temp.length; i++){
				// char keeps the low 16 bits, so values 0..65535 survive and 70000 becomes 4464.
				indices[i] = (char)Integer.parseInt(temp[i]);
			}
			// throw into hash map
			triIndices.put(indexName, indices);
			// Clearing indices lets the next <p> collect text again.
			indices = null;
            Log.d("ColladaHandler", "Finished loading triangle indices.");
		} else if (localName.equalsIgnoreCase("up_axis")){
			inAxis = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		String text = new String(ch, start, length);
		if (inEffect && inColor){
			// get color values
            Log.d("ColladaHandler", "Color values " + text);
			// Values go to every channel whose flag is set.
			String[] temp = text.split(" ");
			float[] values = new float[temp.length];
			for (int i=0; i<values.length; i++){
				values[i] = Float.parseFloat(temp[i]);
			}
			if (inEmission){
				currentMaterial.setEmission(values);
			}
			if (inAmbient){
				currentMaterial.setAmbient(values);
			}
			if (inDiffuse){
				currentMaterial.setDiffuse(values);
			}
			if (inSpecular){
				currentMaterial.setSpecular(values);
			}
			if (inShininess){
				currentMaterial.setShininess(values);
			}
		} else if (inEffect && inSurface){
			if (inInitFrom){
				// get the texture file name
				currentMaterial.addTexture(text);
			}
        } else if (inImage){
            if (inInitFrom){
                // get the texture file name
                SceneManager.getSingleton().addTexture(textId, text);
            }
		} else if (inVertices && vertices == null){
			buffer.append(text);
		} else if (inNormals && normals == null){
			buffer.append(text);
		} else if (inUV && uvs == null){
			buffer.append(text);
		} else if (inP && text.length() > 1 && indices == null){
			buffer.append(text);
		} else if (inAxis){
			// Sets the flag for the axis letter: "X_UP" gives 0, "Y_UP" gives 1, "Z_UP" gives 2.
			upAxis[text.charAt(0) - 'X'] = 1;
		}
	}
	
	/**
	 * Parses the collada file and stores all the mesh data
	 * @param input - the input stream.
	 * @return true if collada file parsed successfully, false otherwise.
	 */
	public boolean parseFile(InputStream input){
		// empty all the member variables
		vertices = null;
		normals = null;
		uvs = null;
		upAxis = new int[3];
		triIndices = new HashMap<String, char[]>();
		materialMap = new HashMap<String, Material>();

		inEffect = false;
		inEmission = false;
		inAmbient = false;
		inDiffuse = false;
		inSpecular = false;
		inShininess = false;
		inColor = false;
		inAxis = false;
		inVertices = false;
		inNormals = false;
		inUV = false;
		inTriangles = false;
		inP = false;
		inSurface = false;
		inInitFrom = false;
        inImage = false;

		// create SAXParser factory and parse the collada file
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches on localName, which a parser fills in only with namespaces on.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(this);
			reader.parse(new InputSource(input));
			return true;
		} catch (Exception e) {
			Log.e("ColladaHandler", e.toString() + "\n" + e.getMessage());
			return false;
		}
		
	}
	
	/**
	 * Get method for mesh vertices
	 */
	public float[] getVertices(){
		// Getters return the internal arrays and maps, not copies.
		return vertices;
	}
	
	/**
	 * Get method for mesh normals
	 */
	public float[] getNormals(){
		return normals;
	}
	
	/**
	 * Get method for mesh UVs
	 */
	public float[] getUVs(){
		return uvs;
	}
	
	/**
	 * Get method for mesh indices
	 */
	public HashMap<String, char[]> getIndices(){
		return triIndices;
	}
	
	/**
	 * Get method for up axis
	 */
	public int[] getUpAxis(){
		return upAxis;
	}

	/**
	 * Get method for materials
	 */
	public HashMap<String, Material> getMaterials(){
		return materialMap;
	}
}
