/*
 * Holds one shader uniform location and its value type. Values are uploaded either at once by the
 * typed setters, or stored by setValue and uploaded later by update, and the upload goes to the
 * program in use on the current GL context.
 */
package com.renlenex.effects.gles2;

import android.opengl.GLES20;

public class GLUniform {

	public enum UniformType {
		i1, f1, fv2
	}

	public UniformType type;
	public int id;
	private Object value;

	public GLUniform(int id, UniformType type) {
		this.type = type;
		this.id = id;
	}
	
	public GLUniform(int programId, String name, UniformType type) {
		this.type = type;
		this.id = GLES20.glGetUniformLocation(programId, name);
	}
	
	public void setValue(Object value){
		this.value = value;
	}
	
	/**
	 * The cast follows the type, so the stored value must be an Integer for i1, a Float for f1, or
	 * a float array of at least two elements for fv2.
	 */
	public void update() {

		switch (type) {
		case i1:
			GLES20.glUniform1i(id, (Integer)value);
			break;
		case f1:
			GLES20.glUniform1f(id, (Float)value);
			break;
		case fv2:
			GLES20.glUniform2fv(id, 1, (float[])value, 0);
			break;
		}
	}
	
	public void set(float value) {
		GLES20.glUniform1f(id, value);
	}
	
	public void set(int value) {
		GLES20.glUniform1i(id, value);
	}
	
	public void setVec2(float[] array) {
		GLES20.glUniform2fv(id, 1, array,0);
	}
	
	@Override
	public String toString() {
		return "Uniform Location = " + this.id;
	}
}
