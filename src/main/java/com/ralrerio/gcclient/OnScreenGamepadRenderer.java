package com.ralrerio.gcclient;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.SparseArray;

import java.nio.Buffer;

/**
 * Draws each GamepadItem as a textured four-vertex triangle strip with one shared shader program.
 * It also keeps a reference count of textures per resource id, so several items can share one GL
 * texture.
 */
public class OnScreenGamepadRenderer {
	
	public static final int BYTES_PER_FLOAT = 4;
	
	// How many bytes per vertex.
	private static final int STRIDE_BYTES = 5 * BYTES_PER_FLOAT;
	// Offset of the position data.
    //   position = 3 floats
    private static final int POSITION_OFFSET = 0;
    /**
     * Each vertex holds 5 floats, 3 for position and 2 for texture coordinates, so STRIDE_BYTES is
     * 5 * 4 = 20. Changing either size means changing the stride as well.
     */
    private static final int POSITION_DATA_SIZE = 3;
    // Offset of the texture coordinate data.
    // position=3 float followed by 2 floats for textures
    private static final int TEXTURE_POSITION_OFFSET = 3;
    private static final int TEXTURE_POSITION_SIZE = 2;  
    
    private int mModelMatrixHandle;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mAlphaValueHandle;
    private int mTextureHandle;
    private int mProgramHandle;

    // Used to hold the current transformation matrix
    private float[] mModelMatrix = new float[16];
    
    protected int mScreenWidth = 0;
    protected int mScreenHeight = 0;
    
    // Used to adjust the alpha channel of all pixels, without modifying the image,
    // so it can be changed dynamically at runtime.
    private float mGlobalAlphaValue = 1.0f;
    
    // List of textures that have already been loaded.
    protected SparseArray<Integer> mTextures = new SparseArray<Integer>();
    // List of items associated with a texture.
    protected SparseArray<Integer> mTextureAssociations = new SparseArray<Integer>();
    
    /**
     * Must run on the GL thread with a current context. It throws RuntimeException if either
     * shader fails to compile or the program fails to link. It also clears the texture tables,
     * because textures from a lost context are no longer valid.
     */
    public void InitRenderer() {
        final String vertexShader =
            "uniform mat4 u_MVPMatrix; \n" +
            "attribute vec4 a_Position; \n" +
            "attribute vec2 a_texCoords; \n" +
            "attribute float a_alphaValue; \n" +
            "varying vec2 v_texCoords; \n" +
            "varying float v_alphaValue; \n" +
            "void main() \n" +
            "{ \n" +            
            "  v_texCoords = a_texCoords; \n" +
            "  v_alphaValue = a_alphaValue; \n" +
            "  gl_Position = u_MVPMatrix * a_Position; \n" +
            "} \n"; 
        
        final String fragmentShader =
            "precision mediump float; \n" +
            "varying vec2 v_texCoords; \n" +
            "varying float v_alphaValue; \n" +
            "uniform sampler2D u_texId; \n" +
            "void main() \n" +
            "{ \n" +
            "  vec4 color = texture2D(u_texId, v_texCoords); \n" +
            "  color.a *= v_alphaValue; \n" +
            "  gl_FragColor = color; \n" +
            "} \n";
        
        // Load in the vertex shader.
        int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        if (vertexShaderHandle != 0) {
            // Pass in the shader source.
        	GLES20.glShaderSource(vertexShaderHandle, vertexShader);

            // Compile the shader.
        	GLES20.glCompileShader(vertexShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(vertexShaderHandle);
                vertexShaderHandle = 0;
            }
        }

        // A handle of 0 means either creation or compilation failed, since a failed compile
        // deletes the shader and resets the handle to 0.
        if (vertexShaderHandle == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        // Load in the fragment shader
        int fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        if (fragmentShaderHandle != 0) {
            // Pass in the shader source.
            GLES20.glShaderSource(fragmentShaderHandle, fragmentShader);

            // Compile the shader.
            GLES20.glCompileShader(fragmentShaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(fragmentShaderHandle);
                fragmentShaderHandle = 0;
            }
        }

        if (fragmentShaderHandle == 0) {
            GLES20.glDeleteShader(vertexShaderHandle);
            throw new RuntimeException("Error creating fragment shader.");
        }

        // Create a new program and bind the vertex and fragment shaders.
        mProgramHandle = GLES20.glCreateProgram();
        
        if (mProgramHandle != 0) {
            GLES20.glAttachShader(mProgramHandle, vertexShaderHandle);
            GLES20.glAttachShader(mProgramHandle, fragmentShaderHandle);

            // Attribute locations are bound before glLinkProgram because bindings take effect only
            // at link time. The locations are still read back after linking, so the fields use
            // whatever the linker assigned.
            GLES20.glBindAttribLocation(mProgramHandle, 0, "a_Position");
            GLES20.glBindAttribLocation(mProgramHandle, 1, "a_texCoords");
            GLES20.glBindAttribLocation(mProgramHandle, 2, "u_texId");
            GLES20.glBindAttribLocation(mProgramHandle, 3, "a_alphaValue");            

            // Link the two shaders together into a program.
            GLES20.glLinkProgram(mProgramHandle);

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(mProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
            	GLES20.glDeleteProgram(mProgramHandle);
            	mProgramHandle = 0;
            }
        }

        // A linked program keeps its shaders, so the shader objects are released here.
        GLES20.glDeleteShader(vertexShaderHandle);
        GLES20.glDeleteShader(fragmentShaderHandle);

        if (mProgramHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }
        
        // Set program handles.
        mModelMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_texCoords");
        mTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_texId");  
        mAlphaValueHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_alphaValue");
        
        // Enable alpha blending.
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard non-premultiplied blending, so the alpha scaled in the fragment shader fades
        // each item over whatever is behind it.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        int glError = GLES20.glGetError();

        // Drains every pending GL error so that later checks do not report stale errors. Each
        // error is only logged, never thrown.
        while(glError > 0)
        {
            Log.d("GCClient", "glError: " + Integer.toString(glError));
            glError = GLES20.glGetError();
        }
        
        mTextures.clear();
        mTextureAssociations.clear();
    }
    
    /**
     * Stores the surface size. Nothing in this class reads it, so subclasses use the protected
     * fields.
     */
    public void updateRenderer(int w, int h) {
    	mScreenWidth = w;
    	mScreenHeight = h;
    }
    
    /**
     * Multiplies the alpha only of items whose mObeyGlobalAlpha is set. Items that ignore it keep
     * their own mAlphaValue.
     */
    public void setGlobalAlphaLevel(float alpha) {
    	mGlobalAlphaValue = alpha;
    }
    
    /**
     * Expects mItemVertices to hold 4 interleaved vertices for GL_TRIANGLE_STRIP, and mModelMatrix
     * to be filled in already by renderItem.
     */
    private void drawElement(GamepadItem item) {
    	// Pass in the position data.
    	((Buffer) item.mItemVertices).position(POSITION_OFFSET);
    	GLES20.glVertexAttribPointer(mPositionHandle, POSITION_DATA_SIZE, GLES20.GL_FLOAT, false,
    			STRIDE_BYTES, item.mItemVertices);
    	GLES20.glEnableVertexAttribArray(mPositionHandle);
        
    	// Pass in the texture coordinate data.
    	((Buffer) item.mItemVertices).position(TEXTURE_POSITION_OFFSET);
    	GLES20.glVertexAttribPointer(mTexCoordHandle, TEXTURE_POSITION_SIZE, GLES20.GL_FLOAT, false,
    			STRIDE_BYTES, item.mItemVertices);
    	GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        
        float alphaLevel = item.mAlphaValue;
        
        if (item.mObeyGlobalAlpha)
        	alphaLevel *= mGlobalAlphaValue;
        
        // Alpha is a constant vertex attribute rather than a uniform. Its array is never enabled,
        // so this one value applies to all 4 vertices.
        GLES20.glVertexAttrib1f(mAlphaValueHandle, alphaLevel);
    	
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.mGLTexIdx);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureHandle, 0);
            
        GLES20.glUniformMatrix4fv(mModelMatrixHandle, 1, false, mModelMatrix, 0);

        // Draw the item.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
    
    /**
     * Builds the item's matrix and then draws it. Because the program is reselected on every call,
     * other GL drawing may happen between items.
     */
    public void renderItem(GamepadItem item) {
        
    	// Add program to OpenGL ES environment.
    	GLES20.glUseProgram(mProgramHandle);
        
        // Order matters: translating and then scaling places the scaled quad at (mX, mY). For
        // example, mX=0.5 with mScaleX=0.2 maps local x=1 to 0.7.
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, item.mX, item.mY, 0.0f);
        Matrix.scaleM(mModelMatrix, 0, item.mScaleX, item.mScaleY, -1.0f);
        
        int glError = GLES20.glGetError();

        while(glError > 0)
        {
            Log.d("GCClient", "glError: " + Integer.toString(glError));
            glError = GLES20.glGetError();
        }
        
        drawElement(item);
    }
    
    /**
     * Returns 0 for an unknown resource id, which callers cannot tell apart from a real texture id
     * of 0.
     */
    public int getLoadedTexture(int resourceId) {
    	if (mTextures.get(resourceId) == null)
    		return 0;
    	else
    		return mTextures.get(resourceId);
    }
    
    /**
     * Returns true if the resource was already registered. In that case texIndex is ignored and
     * only the association count goes up, so the caller keeps using the stored texture.
     */
    public boolean addTexture(int resourceId, int texIndex) {
    	boolean result = false;
    	
    	if (mTextures.get(resourceId) == null) {
    		mTextures.put(resourceId, texIndex);
    		mTextureAssociations.put(resourceId, 1);
    		result = false; // texture was not present
    	} else {
    		// texture is already present, just increment number of associations
    		mTextureAssociations.put(resourceId, mTextureAssociations.get(resourceId) + 1);
    		result = true; // texture is already present
    	}
    	
    	return result;
    }
    
    /**
     * Decrements the association count and drops the texture entry when the count reaches 0. Only
     * the table entries are removed, and no GL texture is deleted here. The method returns true in
     * every case, even for unknown ids.
     */
    public boolean removeTexture(int resourceId) {
    	if (mTextures.get(resourceId) == null) {
    		// No texture id registered while removing. Remove association if exists
    		if (mTextureAssociations.get(resourceId) != null)
    			mTextureAssociations.delete(resourceId);
    	} else {
    		if (mTextureAssociations.get(resourceId) == null) {
    			// There was no association with this resourceId. Hence, should also remove texture though it
    			// should not happen at all (the texture should always have at least one association).
    			mTextures.delete(resourceId);
    		} else {
    			int numAssociations = mTextureAssociations.get(resourceId);
    			numAssociations--;
    			
    			if (numAssociations < 1) {
    				mTextureAssociations.delete(resourceId);
    				mTextures.delete(resourceId);
    			} else {
    				mTextureAssociations.put(resourceId, numAssociations);
    			}
    		}
    	}
    	
    	return true;
    }
}
