/*
 * Holds one mesh part's lighting colours and texture ids, which Mesh.draw passes to glMaterialfv
 * and resolves through SceneManager. Each colour array defaults to four 0.5 values read as RGBA,
 * and shininess defaults to a single 0.5. The setters keep the caller's array itself, so later
 * changes to that array show through here.
 */
package com.calvorio.games.popdice.graphics;

import java.util.ArrayList;

public class Material {
    private String id;
    private String name;
    private float[] ambient = new float[]{0.5f,0.5f,0.5f,0.5f};
    private float[] diffuse = new float[]{0.5f,0.5f,0.5f,0.5f};
    private float[] specular = new float[]{0.5f,0.5f,0.5f,0.5f};
    private float[] emission = new float[]{0.5f,0.5f,0.5f,0.5f};
    /**
     * One element only, since GL_SHININESS takes a single value.
     */
    private float[] shininess = new float[]{0.5f};
    /**
     * Texture ids, not file names; SceneManager.getTextureIndex maps each one to a GL texture
     * name.
     */
    private ArrayList<String> textures = new ArrayList<String>();

    public Material()
    {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAmbient(float[] ambient) {
        this.ambient = ambient;
    }

    public float[] getAmbient() {
        return ambient;
    }

    public void setDiffuse(float[] diffuse) {
        this.diffuse = diffuse;
    }

    public float[] getDiffuse() {
        return diffuse;
    }

    public void setSpecular(float[] specular) {
        this.specular = specular;
    }

    public float[] getSpecular() {
        return specular;
    }

    public void setEmission(float[] emission) {
        this.emission = emission;
    }

    public float[] getEmission() {
        return emission;
    }

    public void setShininess(float[] shininess) {
        this.shininess = shininess;
    }

    public float[] getShininess() {
        return shininess;
    }

    public void addTexture(String text)
    {
        this.textures.add(text);
    }

    public ArrayList<String> getTextures() {
        return textures;
    }
}
