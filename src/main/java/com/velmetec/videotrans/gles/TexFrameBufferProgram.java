/*
 * Draws one video frame from an external OES texture into whatever framebuffer is currently bound,
 * using one of two GLES 2.0 shader programs picked by ProgramType. FILTER_NORMAL samples the frame
 * and can stretch it to full range. FILTER_LUT also recolours the frame through a 2D-tiled 3D
 * lookup texture. The constructor compiles the program and caches its attribute and uniform
 * locations. setOpenRange and setLut3DSize store values that each draw uploads, and drawTexture
 * (client-side arrays) or drawTextureVBO (buffers built on the first call) bind textures, draw a
 * triangle strip and then reset the GL state.
 */
package com.velmetec.videotrans.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class TexFrameBufferProgram {
    private static final String TAG = "TexFrameBufferProgram";
    /**
     * Set to 0 by a failed GlUtil.createProgram, which the constructor rejects, and to -1 once the
     * program is deleted; the release methods test for a value above 0.
     */
    int ProgramHandle;
    int PositionLoc;
    int TextureCoordLoc;
    int MVPMatrixLoc;
    int TexMatrixLoc;
    int OpenFullRangeLoc;//全范围输出
    /**
     * These stay at -1 when a location is never looked up, as all four LUT locations are for
     * FILTER_NORMAL, and the draw methods test for a value of 0 or more to skip the matching
     * binding.
     */
    int TextureLoc = -1;
    int lutTexureLoc = -1;
    int lut3DSizeLoc = -1;
    int lut3DquadXNumLoc = -1;
    int lut3DquadYNumLoc = -1;

    ProgramType programType;
    private int mTextureTarget;
    /**
     * Holds 1 or 0 from setOpenRange and is passed to the shader's int openRange uniform by
     * drawTexture.
     */
    int openFullRange;
    boolean debug = true;
    static final String Tag = "TexFrameBufferProgram";

    /**
     * Every call here is a GL call, so the constructor must run on a thread with a current EGL
     * context, and the program belongs to that context.
     */
    public TexFrameBufferProgram(ProgramType type) {
        programType = type;
        switch (type) {

            case FILTER_NORMAL:

                // With openRange set to 1, each colour channel is stretched about 0.5 by 1.1643
                // and not clamped; for example 0.9 becomes (0.9 - 0.5) * 1.1643 + 0.5 = 0.96572,
                // and 0.1 becomes 0.03428.
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                ProgramHandle = GlUtil.createProgram(
                        "uniform mat4 uMVPMatrix;\n" +
                                "uniform mat4 uTexMatrix;\n" +
                                "attribute vec4 aPosition;\n" +
                                "attribute vec4 aTextureCoord;\n" +
                                "varying vec2 vTextureCoord;\n" +
                                "void main() {\n" +
                                "    gl_Position = uMVPMatrix * aPosition;\n" +
                                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                                "}\n",
                        "#extension GL_OES_EGL_image_external : require\n" +
                                "precision mediump float;\n" +
                                "varying vec2 vTextureCoord;\n" +
                                "uniform samplerExternalOES sTexture;\n" +
                                "uniform int openRange;\n"+//设置是否视频范围转全范围
                                "void main() {\n" +
                                "    vec4 pixelColor = texture2D(sTexture, vTextureCoord);\n" +
                                "   if(openRange==1){" +
                                "            pixelColor = vec4((pixelColor.rgb -vec3(0.5))*1.1643 + vec3(0.5), pixelColor.a);\n" +
                                "   }\n"+
                                "    gl_FragColor =  pixelColor ;\n" +
                                "}\n"
                );
                break;
            case FILTER_LUT:
                // After the same optional stretch, the fragment shader clamps r, g and b to 0..1
                // and treats blue as a slice index into lut3DSize slices laid out quadXNum across
                // and quadYNum down. With lut3DSize 64 and an 8 by 8 grid, blue 0.5 gives position
                // 31.5: slice 31 is tile (7,3) and slice 32 is tile (0,4). Red and green pick a
                // point inside each tile that is inset by half a texel, so r 0 maps to x 7/8 +
                // 0.5/512. The two samples are mixed by fract 0.5, and the output is 80% LUT
                // colour and 20% original.
                mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
                ProgramHandle = GlUtil.createProgram(
                        "uniform mat4 uMVPMatrix;\n" +
                                "uniform mat4 uTexMatrix;\n" +
                                "attribute vec4 aPosition;\n" +
                                "attribute vec4 aTextureCoord;\n" +
                                "varying vec2 vTextureCoord;\n" +
                                "void main() {\n" +
                                "    gl_Position = uMVPMatrix * aPosition;\n" +
                                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                                "}\n",
                        "#extension GL_OES_EGL_image_external : require\n" +
                                "precision mediump float;\n" +
                                "varying vec2 vTextureCoord;\n" +
                                " uniform   samplerExternalOES sTexture;\n" +
                                " uniform   float lut3DSize;\n" +
                                " uniform sampler2D   sTexture2;\n" +
                                "uniform   float quadXNum;\n" +
                                "uniform   float quadYNum;\n" +
                                "uniform int   openRange;\n" +
                                "    void main() {\n" +
                                "        vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                                "        if(openRange == 1){\n" +
                                "textureColor = vec4((textureColor.rgb -vec3(0.5))*1.1643 + vec3(0.5), textureColor.a);\n" +
                                "}\n" +
                                " if(textureColor.r>1.0){ textureColor.r = 1.0; }\n" +
                                "if(textureColor.g>1.0){ textureColor.g = 1.0; }\n" +
                                "if(textureColor.b>1.0){ textureColor.b = 1.0; }\n" +
                                "if(textureColor.r<0.0){ textureColor.r = 0.0; }\n" +
                                "if(textureColor.g<0.0){ textureColor.g = 0.0; }\n" +
                                "if(textureColor.b<0.0){ textureColor.b = 0.0; }\n" +
                                "float uMaxIndex = lut3DSize - 1.0;\n" +
                                "float texWid    = lut3DSize * quadXNum;\n" +
                                "float texHei    = lut3DSize * quadYNum;\n" +
                                "float xUnit     = 1.0/quadXNum;\n" +
                                "float xminUnit  = 1.0/texWid;\n" +
                                "float yUnit     = 1.0/quadYNum;\n" +
                                "float yminUnit  = 1.0/texHei;\n" +
                                "float blueColorPos = textureColor.b * uMaxIndex;\n" +
                                "float ceilBlueVal  = ceil(blueColorPos);\n" +
                                "float floorBlueVal = floor(blueColorPos);\n" +

                                "vec2 quad1;\n" +
                                "quad1.y = floor(floorBlueVal / quadXNum);\n" +
                                "quad1.x = floorBlueVal - quad1.y * quadXNum;\n" +
                                "quad1.y = min(quad1.y, quadYNum-1.0);\n" +
                                "quad1.x = min(quad1.x, quadXNum-1.0);\n" +
                                "vec2 texPos1;\n" +
                                "texPos1.x = (quad1.x+textureColor.r)*xUnit+(0.5-textureColor.r)*xminUnit;\n" +
                                "texPos1.y = (quad1.y+textureColor.g)*yUnit+(0.5-textureColor.g)*yminUnit;\n" +

                                "vec2 quad2;\n" +
                                "quad2.y = floor(ceilBlueVal/quadXNum) ;\n" +
                                "quad2.x = ceil(blueColorPos-quad2.y*quadXNum);\n" +
                                "quad2.y = min(quad2.y, quadYNum-1.0);\n" +
                                "quad2.x = min(quad2.x, quadXNum-1.0);\n" +
                                "vec2 texPos2;\n" +
                                "texPos2.x = (quad2.x+textureColor.r)*xUnit+(0.5-textureColor.r)*xminUnit;\n" +
                                "texPos2.y = (quad2.y+textureColor.g)*yUnit+(0.5-textureColor.g)*yminUnit;\n" +

                                "vec4 newColor1 = texture2D(sTexture2, texPos1);\n" +
                                "vec4 newColor2 = texture2D(sTexture2, texPos2);\n" +
                                "vec4 newColor = mix(newColor1, newColor2, fract(blueColorPos));\n" +
                                "gl_FragColor = mix(textureColor, vec4(newColor.rgb, textureColor.w), 0.8);\n" +
                                "}"
                );
                break;
            default:
                throw new RuntimeException("Unhandled type " + programType);
        }

        // A program handle of 0 means compile or link failed, and nothing below could look up
        // locations in it.
        if(ProgramHandle == 0){
            throw new RuntimeException("Unable to create program");
        }

        // get locations of attributes and uniforms
        PositionLoc = GLES20.glGetAttribLocation(ProgramHandle, "aPosition");
        GlUtil.checkLocation(PositionLoc, "aPosition");
        TextureCoordLoc = GLES20.glGetAttribLocation(ProgramHandle, "aTextureCoord");
        GlUtil.checkLocation(TextureCoordLoc, "aTextureCoord");
        MVPMatrixLoc = GLES20.glGetUniformLocation(ProgramHandle, "uMVPMatrix");
        GlUtil.checkLocation(MVPMatrixLoc, "uMVPMatrix");
        TexMatrixLoc = GLES20.glGetUniformLocation(ProgramHandle, "uTexMatrix");
        GlUtil.checkLocation(TexMatrixLoc, "uTexMatrix");
        TextureLoc = GLES20.glGetUniformLocation(ProgramHandle, "sTexture");
        GlUtil.checkLocation(TextureLoc, "sTexture");

        OpenFullRangeLoc = GLES20.glGetUniformLocation(ProgramHandle,"openRange");
        GlUtil.checkLocation(OpenFullRangeLoc,"openRange");

        // Only the LUT shader declares these four uniforms, so FILTER_NORMAL leaves their
        // locations at -1.
        if(type == ProgramType.FILTER_LUT){
            Log.d(TAG, "TexFrameBufferProgram, load filter_lut");
            lutTexureLoc = GLES20.glGetUniformLocation(ProgramHandle, "sTexture2");
            GlUtil.checkLocation(lutTexureLoc, "sTexture2");
            lut3DSizeLoc = GLES20.glGetUniformLocation(ProgramHandle, "lut3DSize");
            GlUtil.checkLocation(lut3DSizeLoc, "lut3DSize");
            lut3DquadXNumLoc= GLES20.glGetUniformLocation(ProgramHandle, "quadXNum");
            GlUtil.checkLocation(lut3DquadXNumLoc, "quadXNum");
            lut3DquadYNumLoc= GLES20.glGetUniformLocation(ProgramHandle, "quadYNum");
            GlUtil.checkLocation(lut3DquadYNumLoc, "quadYNum");
        }
    }

    /**
     * Marks the program for deletion.
     */
    public void releaseTextureProgram(){
        // The guard and the reset to -1 make repeated calls delete the program only once.
        if(ProgramHandle > 0){
            GLES20.glDeleteProgram(ProgramHandle);
            ProgramHandle = -1;
        }
    }
    /**
     * Uses the same guard and reset as releaseTextureProgram, so calling either one, in any order,
     * deletes the program once.
     */
    public void clear(){
        if(ProgramHandle > 0 ){
            GLES20.glDeleteProgram(ProgramHandle);
            ProgramHandle = -1;
        }
    }

    /**
     * Copies the floats from the buffer's position to its limit into a new static GL array buffer
     * and returns its name. The size is in bytes, 4 per float, so 16 floats give 64.
     */
    public int createVBO(FloatBuffer vertFloatBuffer) {
        int[] vbos = new int[]{-1};
        GLES20.glGenBuffers(1, vbos, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbos[0]);
        // glBufferData expects the size in bytes
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertFloatBuffer.remaining() * 4, vertFloatBuffer, GLES20.GL_STATIC_DRAW);
        // Unbinding matters because, while an array buffer is bound, glVertexAttribPointer reads
        // its pointer argument as an offset into that buffer, which would break the client-side
        // arrays that drawTexture uses.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return vbos[0];
    }

    /**
     * The indices are single bytes, so the buffer's remaining count is already its size in bytes.
     */
    public int createIBO(ByteBuffer indexByteBuffer) {
        int[] ibos = {-1};
        GLES20.glGenBuffers(1, ibos, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibos[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexByteBuffer.remaining(), indexByteBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        return ibos[0];
    }

    /**
     * Creates a texture on this program's target, which is the external OES target for both
     * program types, with nearest filtering, and leaves the target unbound on the active unit.
     */
    public int createTextureObject(){
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");

        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

        // Clamp-to-edge is the only wrap mode that GLES allows on external OES textures.
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        GlUtil.checkGlError("glTexParameter");
        GLES20.glBindTexture(mTextureTarget, 0);
        return texId;
    }

    /**
     * Stores the LUT layout that each draw uploads; until this is called, all three values are 0.
     * For a 64-slice table tiled 8 by 8, pass 64, 8 and 8.
     */
    public void setLut3DSize(float lut3DSize, float quadXNum, float quadYNum){
        this.lut3DSize = lut3DSize;
        this.quadXNum = quadXNum;
        this.quadYNum = quadYNum;
    }

    float lut3DSize;
    float quadXNum;
    float quadYNum;

    /**
     * Draws vertexCount vertices as a triangle strip, starting at firstVertex, from client-side
     * arrays. Positions use coordsPerVertex floats and vertexStride bytes per vertex, and texture
     * coordinates always use 2 floats with texStride bytes. The frame is bound on unit 0 and the
     * LUT on unit 1, and the method then disables its attributes, unbinds textures and clears the
     * current program.
     */
    public void drawTexture(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount, int coordsPerVertex, int vertexStride,
                            float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride,int lutTextureId ) {
        GlUtil.checkGlError("draw start");

        GLES20.glUseProgram(ProgramHandle);
        GlUtil.checkGlError("glUseProgram");
        // This binds the frame texture on the external OES target directly, so textureId must be
        // an external texture such as a SurfaceTexture output.
        if(TextureLoc >= 0 ) {
            if(debug) Log.d(Tag, "load texure form surface, surfaceOutTextureId=" + textureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            GLES20.glUniform1i(TextureLoc, 0);
        }

        // Runs only for FILTER_LUT; the three layout floats come from the last setLut3DSize call.
        if(lutTexureLoc >= 0) {
            if(debug) Log.d(Tag,  "lut TextureId =" + lutTextureId +",lut3DSize=" + lut3DSize + ",quadXNum=" + quadXNum + ",quadYNum=" + quadYNum);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);
            GLES20.glUniform1i(lutTexureLoc,1);
            GLES20.glUniform1f(lut3DSizeLoc, lut3DSize);
            GLES20.glUniform1f(lut3DquadXNumLoc,quadXNum);
            GLES20.glUniform1f(lut3DquadYNumLoc, quadYNum);
        }

        // This is the only place openRange is uploaded. A uniform keeps its value inside the
        // program, so drawTextureVBO relies on it too.
        if(OpenFullRangeLoc >= 0){//视频范围转全范围
            if(debug) Log.d(Tag,  "openFullRange " + openFullRange);
            GLES20.glUniform1i(OpenFullRangeLoc,openFullRange);
        }

        GLES20.glUniformMatrix4fv(MVPMatrixLoc, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(TexMatrixLoc, 1, false, texMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        //第一步，启用顶点Position
        GLES20.glEnableVertexAttribArray(PositionLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // 准备顶点坐标数据
        GLES20.glVertexAttribPointer(PositionLoc, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStride , vertexBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        //第二步，启用纹理坐标
        GLES20.glEnableVertexAttribArray(TextureCoordLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // Texture coordinates are read as two floats (s, t) per vertex, whatever coordsPerVertex
        // is.
        GLES20.glVertexAttribPointer(TextureCoordLoc, 2,
                GLES20.GL_FLOAT, false, texStride, texBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");

        //第三步，以三角形带绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GlUtil.checkGlError("glDrawArrays");

        //第四步 禁用顶点数组
        GLES20.glDisableVertexAttribArray(PositionLoc);
        GLES20.glDisableVertexAttribArray(TextureCoordLoc);

        // Unbinding the textures and the program afterwards stops later GL code on this context
        // from picking up this program's bindings.
        if(TextureLoc >= 0) {
            GLES20.glBindTexture(mTextureTarget, 0);
        }

        if(lutTexureLoc >= 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glUseProgram(0);
    }
    /**
     * GL buffer names from glGenBuffers are never negative, so -1 marks a buffer that has not been
     * created yet. Both buffers are made on the first drawTextureVBO call and reused after that.
     */
    int vboID = -1;
    int iboID = -1;
    ByteBuffer iboIndexBuffer = null;
    /**
     * Draws a quad from buffer objects instead of client-side arrays. The vertex data is uploaded
     * once, from the vertexBuffer of the first call, and must be interleaved as x, y, s, t floats
     * for four vertices. Unlike drawTexture, it does not upload openRange, so the shader uses the
     * value drawTexture last set, or 0 after linking.
     */
    public void drawTextureVBO(float[] mvpMatrix,FloatBuffer vertexBuffer, int firstVertex, int vertexCount, int coordsPerVertex, int vertexStride,
                               float[] texMatrix, int textureId, int texStride,int lutTextureId){
        if (vboID < 0) {
            vboID = createVBO(vertexBuffer);
            if (debug) Log.d(Tag, "vboID=" + vboID);
        }
        // Indices 0 to 3 drawn as a triangle strip make two triangles covering the four vertices.
        if(iboID < 0){
            byte[] indexDate = {0,1,2,3};
            iboIndexBuffer = GlUtil.createByteBuffer(indexDate);
            iboID = createIBO(iboIndexBuffer);
            if(debug) Log.d(Tag,"iboID=" + iboID);
        }
        GlUtil.checkGlError("draw start");
        GLES20.glUseProgram(ProgramHandle);
        GlUtil.checkGlError("glUseProgram");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        // The frame is bound on this program's own target, without a TextureLoc check, because
        // both shaders declare sTexture.
        GLES20.glUniform1i(TextureLoc, 0);

        if(lutTexureLoc >= 0){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);
            GLES20.glUniform1i(lutTexureLoc,1);
            GLES20.glUniform1f(lut3DSizeLoc,lut3DSize);
            GLES20.glUniform1f(lut3DquadXNumLoc,quadXNum);
            GLES20.glUniform1f(lut3DquadYNumLoc, quadYNum);
        }

        GLES20.glUniformMatrix4fv(MVPMatrixLoc, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        GLES20.glUniformMatrix4fv(TexMatrixLoc, 1, false, texMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");

        // the VBO must be bound before the offset-based attribute pointers are set
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID);

        GLES20.glEnableVertexAttribArray(PositionLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // With a stride of 16 bytes (4 floats), the position is the first 2 floats at offset 0 and
        // the texture coordinate is the next 2 floats at offset 8.
        GLES20.glVertexAttribPointer(PositionLoc, 2, GLES20.GL_FLOAT, false, 16, 0);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(TextureCoordLoc);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(TextureCoordLoc, 2, GLES20.GL_FLOAT, false, 16, 8);
        GlUtil.checkGlError("glVertexAttribPointer");

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iboID);
        // The final 0 is a byte offset into the bound element buffer, so the element buffer must
        // be bound first, as it is on the line above.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, 4, GLES20.GL_UNSIGNED_BYTE, 0);

        GlUtil.checkGlError("glDrawElements");
        // Unbinding both buffers here keeps the pointer arguments in drawTexture's client-side
        // calls from being read as offsets into these buffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES20.glDisableVertexAttribArray(PositionLoc);
        GLES20.glDisableVertexAttribArray(TextureCoordLoc);

        GLES20.glBindTexture(mTextureTarget, 0);
        if(lutTexureLoc >= 0){
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        GLES20.glUseProgram(0);
    }

    public ProgramType getProgramType() {
        return programType;
    }

    public void setOpenRange(boolean openFullRange) {
        this.openFullRange = openFullRange ? 1 : 0;
    }

    public int loadSharder(String source){
        int vertextShaderObj = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertextShaderObj, source);
        GLES20.glCompileShader(0);
        int[] status = new int[1];
        GLES20.glGetShaderiv(0, GLES20.GL_COMPILE_STATUS, status,0);

        int pragram = GLES20.glCreateProgram();

        GLES20.glAttachShader(pragram, 0);
        GLES20.glLinkProgram(pragram);

        int[] uniformMBid = new int[1];
        GLES20.glGenTextures(1, uniformMBid, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uniformMBid[0]);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, null,0);


        return 0;
    }
}
