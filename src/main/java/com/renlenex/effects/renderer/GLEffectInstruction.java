/*
 * Base for quad passes whose subclasses supply the fragment shader and feed it named uniforms.
 * setUniform keeps one GLUniform per name, built against the current program, and bindData calls
 * update on each stored uniform after the base binding.
 */
package com.renlenex.effects.renderer;

import com.renlenex.effects.gles2.GLUniform;
import com.renlenex.effects.utils.Debug;

import java.util.HashMap;

public abstract class GLEffectInstruction extends GLQuadInstruction {
    public GLEffectInstruction(GLView.GLExecutor executor) {
        super(executor);
    }

    @Override
    public void load(){
        super.load();
    }

    private HashMap<String, GLUniform> uniforms = new HashMap<String, GLUniform>();


    @Override
    public void bindData() {
        super.bindData();
        for (GLUniform uniform : uniforms.values()) {
            uniform.update();
        }
        Debug.GLError("uniform update");
    }

    /**
     * Loads first so that a program exists for a new GLUniform; a later call with the same name
     * only changes the value, and the type given then is ignored.
     */
    public void setUniform(String name, Object value, GLUniform.UniformType type) {
        if (!isLoaded()) {
            load();
        }
        if (uniforms.containsKey(name)) {
            uniforms.get(name).setValue(value);
        } else {
            GLUniform uniform = new GLUniform(program, name, type);
            uniform.setValue(value);
            uniforms.put(name, uniform);
            Debug.GLError("Adding uniform to effect instruction");
        }
    }

    @Override
    protected abstract String getFragmentShader();
}
